/*
 * Rectangle of one highlight on a page of the chapter, with its Highlight and its selected and
 * dirty flags.
 */
package com.syrevan.epub;

import android.graphics.Rect;

class HighlightRange {
    int left;
    int top;
    int right;
    int bottom;
    int page;
    Highlight highlight;
    boolean selected;
    boolean dirty;

    public HighlightRange() {}

    public Rect toRect() {
        return new Rect(this.left, this.top, this.right, this.bottom);
    }
}
