package com.syrevan.epub;

import android.graphics.Bitmap;

/**
 * Holds one rendered page: its bitmap, a scaled bitmap, its size and the page index it shows.
 */
class PageSlot {
    final EpubReaderView host;
    Bitmap bitmap;
    Bitmap scaledBitmap;
    int width;
    int height;
    int index;

    PageSlot(EpubReaderView host) { this.host = host; }
}
