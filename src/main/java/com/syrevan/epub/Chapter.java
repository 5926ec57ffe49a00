package com.syrevan.epub;

/**
 * A chapter of the larger program, referred to by ChapterEntry.
 */
public class Chapter {
}
