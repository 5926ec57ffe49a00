/*
 * The app's callback, given a PageInformation after each page move.
 */
package com.syrevan.epub;

public interface PageMovedListener {
    void onPageMoved(PageInformation pageInformation);
}
