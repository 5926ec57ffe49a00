package com.syrevan.epub;

import android.graphics.Bitmap;

/**
 * One div of the host page: the captured bitmaps of its left and right page, the indices of the
 * pages loaded into it (-100 while empty) and its own index.
 */
class PageSlot {
    final EpubReaderView host;
    Bitmap leftBitmap;
    Bitmap rightBitmap;
    int leftIndex;
    int rightIndex;
    int index;

    PageSlot(EpubReaderView host) { this.host = host; }
}
