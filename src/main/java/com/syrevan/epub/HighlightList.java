/*
 * Holds the highlight rectangles of a chapter and builds them from serialized records, turning
 * each record's content coordinates into view coordinates, a page index and page-relative offsets
 * through the BookView. Each field is cut out by its marker, and in right-to-left books the left
 * and right values trade places. Records that are too short or land on a negative page are
 * dropped; beyond parsing, the list only stores, looks up and removes HighlightRange entries.
 */
package com.syrevan.epub;

import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;

class HighlightList {
    BookView reader;
    /**
     * Set by the parsing constructor; records whether the input came from storage and is passed on
     * to parseHighlight.
     */
    boolean fromStorage = false;
    ArrayList highlights = new ArrayList();

    public HighlightList(BookView reader) {
        this.reader = reader;
    }

    /**
     * Parses records separated by "###"; empty records, those parseHighlight rejects and those
     * missing a field marker are skipped.
     */
    public HighlightList(String str, BookView reader, boolean fromStorage) {
        this.reader = reader;
        this.fromStorage = fromStorage;
        String[] strs = str.split("###");

        for(int i = 0; i < strs.length; ++i) {
            if (strs[i] != null && strs[i].length() != 0) {
                HighlightRange h = null;
                try {
                    h = this.parseHighlight(strs[i], fromStorage);
                } catch (StringIndexOutOfBoundsException e) {
                    // a field marker is missing
                }
                if (h != null) {
                    this.add(h);
                }
            }
        }

    }

    /**
     * Returns the text between the first occurrence of from and the first occurrence of end; e.g.
     * from "top=" and end "&right" on "top=40&right=90" give "40". A missing end marker makes
     * substring throw StringIndexOutOfBoundsException, which the constructor catches.
     */
    private String extractBetween(String str, String from, String end) {
        if (str != null && str.length() != 0 && from != null && from.length() != 0 && end != null && end.length() != 0) {
            int index1 = str.indexOf(from);
            int index2 = str.indexOf(end);
            return str.substring(index1 + from.length(), index2);
        } else {
            return null;
        }
    }

    int parseInt(String value) {
        return this.reader.parseIntFromString(value);
    }

    /**
     * Returns null for an empty list or an index at or past the size; the index must not be
     * negative, since that reaches ArrayList.get unchecked.
     */
    public HighlightRange getHighlight(int index) {
        if (this.highlights.size() != 0 && index < this.highlights.size()) {
            return (HighlightRange)this.highlights.get(index);
        } else {
            return null;
        }
    }

    HighlightRange parseHighlight(String str, boolean calledByDatabase) {
        // Records shorter than 20 characters or containing "undefine" are rejected with null.
        if (!str.isEmpty() && str != null && str.length() >= 20 && !str.contains("undefine")) {
            HighlightRange r = new HighlightRange();
            // In right-to-left books the horizontal edges are swapped
            String txt_left = this.extractBetween(str, "left=", "&top");
            if(!this.reader.isRTL())
            {
                r.left = this.parseInt(txt_left);
                r.left = this.reader.toViewValueX(r.left);
            }
            else
            {
                r.right = this.parseInt(txt_left);
                r.right = this.reader.toViewValueX(r.right);
            }

            String txt_top = this.extractBetween(str, "top=", "&right");
            r.top = this.parseInt(txt_top);
            r.top = this.reader.toViewValueY(r.top);

            String txt_right = this.extractBetween(str, "right=", "&bottom");
            if(!this.reader.isRTL())
            {
                r.right = this.parseInt(txt_right);
                r.right = this.reader.toViewValueX(r.right);
            }
            else
            {
                r.left = this.parseInt(txt_right);
                r.left = this.reader.toViewValueX(r.left);
            }

            String txt_bottom = this.extractBetween(str, "bottom=", "&end");
            r.bottom = this.parseInt(txt_bottom);
            r.bottom = this.reader.toViewValueY(r.bottom);
            // toViewValueX(endCharIndex) acts as the page width in view units for the division and
            // remainders below.
            int indexX = this.reader.endCharIndex;
            // Page within the chapter, then coordinates relative to that page
            r.page = r.left / this.reader.toViewValueX(indexX);
            if (this.reader.isRTL()) {
                // Right-to-left books count pages from the end; e.g. 10 pages in the chapter turn
                // computed page 2 into page 7.
                r.page = this.reader.getNumberOfPagesInChapter() - r.page - 1;
            }

            // E.g. with a page width of 500, left 1230 gives page 2 above and left 230 here; right
            // is reduced the same way.
            r.left %= this.reader.toViewValueX(indexX);
            r.right %= this.reader.toViewValueX(indexX);

            // On KitKat and later, records read from storage are shifted left by the reader's
            // start offset.
            if(this.reader.getOSVersion() >= Build.VERSION_CODES.KITKAT) {
                if(calledByDatabase) {
                    r.left -= this.reader.offsetXInStart;
                    r.right -= this.reader.offsetXInStart;
                }
            }

            // The right edge is limited to the view width minus a quarter of the gap; a negative
            // right, one beyond that limit, or one below left is replaced by the limit.
            int newright=this.reader.getWidth() - this.reader.toViewValueX(this.reader.gapPx/4);
            if(r.right<0 || r.right>newright || r.right<r.left)
            {
                r.right=newright;
            }

            // A negative page, e.g. in a right-to-left book a computed page at or beyond the
            // chapter's page count, rejects the record.
            if (r.page >= 0) {
                return r;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    public void clear() {
        this.highlights.clear();
    }

    /**
     * Removes every range whose highlight equals the given one, not just the first.
     */
    public void removeHighlight(Highlight _hl) {
        Iterator itr = this.highlights.iterator();

        while(itr.hasNext()) {
            HighlightRange h = (HighlightRange)itr.next();
            if (h.highlight.equals(_hl)) {
                itr.remove();
            }
        }

    }

    public void add(HighlightRange h) {
        this.highlights.add(h);
    }

    /**
     * Appends the other list's ranges as the same objects, so both lists share them.
     */
    public void addAll(HighlightList hl) {
        if (hl != null && hl.size() != 0) {
            for(int i = 0; i < hl.size(); ++i) {
                this.add(hl.getHighlight(i));
            }
        }
    }

    public int size() {
        return this.highlights.size();
    }

    /**
     * Indices at or past the size are ignored.
     */
    public void removeAt(int index) {
        if (this.highlights.size() != 0 && index < this.highlights.size()) {
            this.highlights.remove(index);
        }
    }
}
