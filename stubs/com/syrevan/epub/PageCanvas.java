// Stand-in: part of the plain View that takes the place of the OpenGL page-curl renderer here.
package com.syrevan.epub;

import android.graphics.Bitmap;

/**
 * What a PageSource draws a curl page with: side 1 is the left (or only) page, side 2 the right.
 */
interface PageCanvas {
    void setPageBitmap(Bitmap bitmap, int side);

    void setPageColor(int color, int side);
}
