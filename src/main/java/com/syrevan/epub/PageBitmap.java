package com.syrevan.epub;

import android.graphics.Bitmap;

/**
 * A page image of the reflowable view, kept in its BitmapCache under the page's key.
 */
class PageBitmap {
    int key;
    Bitmap bitmap;
}
