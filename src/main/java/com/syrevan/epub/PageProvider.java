/*
 * Supplies the curl view with its page count and with a bitmap or plain colour for each side of a
 * curl page. A curl page maps to book page indices, two in double-page mode and one in single-page
 * mode, whose captures come from the host's cache unless the configuration has changed. Missing or
 * recycled captures and non-curl transitions fall back to the host's background colour, and before
 * initialization both sides are plain colour.
 */
package com.syrevan.epub;

import android.graphics.Bitmap;

class PageProvider implements PageSource
{
    final EpubReaderView host;

    PageProvider(EpubReaderView host) { this.host = host; }

    public int getPageCount()
    {
        // Before the host is initialized a fixed two pages are reported.
        if(!host.initialized) return 2;
        int halfPart = host.getPageCount();
        int pc = 0;
        // Rounds the page count up to whole spreads; e.g. 7 pages give 4 spreads, and the 2 added
        // below make 6.
        if (halfPart % 2 == 0) {
            pc = halfPart / 2;
        }
        else {
            pc = (halfPart+1)/2;
        }
        pc += 2;

        if(host.isSinglePaged())
        {
            // In single-page mode the spread count is discarded and the spine size plus one is
            // used instead.
            pc = host.book.spine.size() + 1;
        }

        return pc;
    }
    public void drawPages(PageCanvas canvas, int width, int height, int pageIndex)
    {
        int leftPageIndex;
        int rightPageIndex;

        int bgColor = host.backColor;

        if(!host.initialized)
        {
            canvas.setPageColor(bgColor, 1);
            canvas.setPageColor(bgColor, 2);
            return;
        }
        else
        {
            // In double-page mode each curl page carries two book pages
            if(!host.isSinglePaged())
            {
                // E.g. curl page 3 shows book pages 4 and 5, while curl page 0 gives -2 and -1.
                leftPageIndex = 2*pageIndex -2;
                rightPageIndex = leftPageIndex + 1;
            }
            else
            {
                // E.g. curl page 3 gives book page 3 and curl page 2 gives book page 1; no right
                // page is shown.
                leftPageIndex = pageIndex*2 -3;
                rightPageIndex = -1;
            }

            Bitmap leftBitmap = null;
            Bitmap rightBitmap = null;

            // After a configuration change the cache is skipped, so both sides get the background
            // colour.
            if(!host.configChanged)
            {
                leftBitmap = host.getCachedBitmap(leftPageIndex);
                if(!host.isSinglePaged()) {
                    rightBitmap = host.getCachedBitmap(rightPageIndex);
                }

            }

            if(leftBitmap != null)
            {
                if(!leftBitmap.isRecycled())
                {
                    // Only the curl transition draws the bitmap; other transitions show the
                    // colour.
                    if(host.pageTransition == PageTransition.Curl) {
                        canvas.setPageBitmap(leftBitmap, 1);
                    }
                    else
                    {
                        canvas.setPageColor(bgColor, 1);
                    }
                }
                else
                {
                    canvas.setPageColor(bgColor, 1);
                }
            }
            else
            {
                canvas.setPageColor(bgColor, 1);
            }

            if(rightBitmap != null)
            {
                if(!rightBitmap.isRecycled() && !host.isSinglePaged())
                {
                    if(host.pageTransition == PageTransition.Curl) {
                        // The right page's bitmap is flipped before it is set on side 2.
                        rightBitmap = host.flipBitmap(rightBitmap);
                        canvas.setPageBitmap(rightBitmap, 2);
                    }
                    else
                    {
                        canvas.setPageColor(bgColor, 2);
                    }
                }
                else
                {
                    canvas.setPageColor(bgColor, 2);
                }
            }
            else
            {
                canvas.setPageColor(bgColor, 2);
            }

        }
    }
}
