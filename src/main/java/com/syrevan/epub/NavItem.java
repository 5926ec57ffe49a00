/*
 * Named navigation entry holding a list of child items.
 */
package com.syrevan.epub;

import java.util.ArrayList;

class NavItem {
    public String name;
    ArrayList items = new ArrayList();

    public NavItem() {
    }
}
