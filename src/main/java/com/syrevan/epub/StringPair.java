/*
 * Mutable key/value pair of strings with public fields.
 */
package com.syrevan.epub;

class StringPair {
    public String key;
    public String value;

    public StringPair() {
    }
}
