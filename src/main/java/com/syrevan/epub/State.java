package com.syrevan.epub;

/**
 * What the view is doing: NORMAL when it takes a turn, BUSY while a turn runs.
 */
public enum State {
    NORMAL,
    BUSY
}
