/*
 * Screen rectangle of one drawn highlight, with its index, for testing taps or regions against it.
 */
package com.syrevan.epub;

import android.graphics.Rect;

class HighlightHitArea {
    Highlight highlight;
    int left;
    int top;
    int right;
    int bottom;
    int index;

    public boolean contains2(int x, int y) {
        Rect r = new Rect(this.left, this.top, this.right, this.bottom);
        return r.contains(x, y);
    }

    public boolean intersects(Rect r) {
        // intersect shrinks r2 and returns whether the two overlap; the rect passed in is left
        // unchanged.
        Rect r2 = new Rect(this.left, this.top, this.right, this.bottom);
        return r2.intersect(r);
    }
}
