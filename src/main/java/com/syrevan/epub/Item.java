package com.syrevan.epub;

/**
 * An item of the book's manifest.
 */
public class Item {
    public String identifier;
    public String href;
    public String mediaType;
    public String properties;
    /** The id of the item's media overlay (its SMIL), or null. */
    public String mediaOverlay;
}
