package com.syrevan.epub;

/**
 * A highlight of the reflowable view; HighlightRange and HighlightList refer to it by identity.
 */
public class Highlight {
}
