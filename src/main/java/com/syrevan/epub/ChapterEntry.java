/*
 * Plain holder linking a table-of-contents title and href to its Chapter.
 */
package com.syrevan.epub;

public class ChapterEntry {
    public String title;
    public Chapter chapter;
    public String href;

    public ChapterEntry() {}
}
