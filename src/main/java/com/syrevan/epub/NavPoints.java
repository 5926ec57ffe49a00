package com.syrevan.epub;

import java.util.ArrayList;

/**
 * The book's table of contents in reading order: each entry's title and href (the page's URL).
 */
public class NavPoints extends ArrayList<ChapterEntry> {
}
