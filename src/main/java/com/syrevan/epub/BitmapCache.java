/*
 * Keeps PageBitmap entries in a Vector, looked up by their integer key, and frees their bitmaps
 * either all at once or for keys outside a window around an anchor page.
 */
package com.syrevan.epub;

import java.util.Iterator;
import java.util.Vector;

class BitmapCache {
    Vector entries = new Vector();

    /**
     * Linear scan that returns the first entry with a matching key, or null when none matches;
     * with duplicate keys the earlier entry wins.
     */
    public PageBitmap findByKey(int key) {
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            PageBitmap entry = (PageBitmap)iterator.next();
            if (entry.key == key) {
                return entry;
            }
        }
        return null;
    }

    public void releaseAll() {
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            PageBitmap entry = (PageBitmap)iterator.next();
            // Each bitmap is recycled and its reference dropped before the entry leaves the list.
            entry.bitmap.recycle();
            entry.bitmap = null;
            iterator.remove();
        }
        entries.clear();
    }

    // Recycles every bitmap whose key lies outside anchorKey +/- pageRange
    public void recycleOutside(int anchorKey, int pageRange) {
        int min = anchorKey - pageRange;
        int max = anchorKey + pageRange;
        Iterator iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            PageBitmap entry = (PageBitmap)iterator.next();
            // An entry is kept when it already carries -1000, its bitmap is already recycled, or
            // its key lies in [min, max]; e.g. anchor 10 and range 2 keep keys 8 to 12.
            if (entry.key == -1000 || entry.bitmap.isRecycled() || (entry.key >= min && entry.key <= max)) continue;
            // -1000 marks the entry as released, so the check above skips it on any later pass.
            entry.key = -1000;
            entry.bitmap.recycle();
            entry.bitmap = null;
            iterator.remove();
        }
    }

    public void add(PageBitmap pb) {
        this.entries.add(pb);
    }

    /**
     * Frees every remaining bitmap when the cache itself is garbage collected.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        releaseAll();
    }
}
