package com.syrevan.epub;

/**
 * Where the reader is, handed to PageMovedListener after each move.
 */
public class PageInformation {
    public int chapterIndex;
    public int numberOfChaptersInBook;
    public int pageIndex;
    public int numberOfPagesInChapter;
    public float pagePositionInBook;
    public float pagePositionInChapter;
}
