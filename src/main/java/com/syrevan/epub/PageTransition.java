package com.syrevan.epub;

/**
 * How a turn is shown; with none set (null) the new spread simply replaces the old one.
 */
public enum PageTransition {
    Slide,
    Curl
}
