package com.syrevan.epub;

/**
 * A spine entry: a page of the book, in reading order.
 */
public class ItemRef {
    public String idref;
    /** The page's URL on the content server. */
    public String fullPath;
    public boolean hasMediaOverlay;
    Item item;
}
