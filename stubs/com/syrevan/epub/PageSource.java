// Stand-in: part of the plain View that takes the place of the OpenGL page-curl renderer here.
package com.syrevan.epub;

/**
 * Gives the curl view its page count and draws the page at an index onto a PageCanvas.
 */
interface PageSource {
    int getPageCount();

    void drawPages(PageCanvas canvas, int width, int height, int index);
}
