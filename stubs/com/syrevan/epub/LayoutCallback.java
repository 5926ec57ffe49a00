// Stand-in: part of the plain View that takes the place of the OpenGL page-curl renderer here.
package com.syrevan.epub;

/**
 * Told how a drag on the curl view ends. movedToNext and movedToPrev come while getCurrentIndex()
 * still gives the index before the move.
 */
interface LayoutCallback {
    boolean curlAvailable(boolean isLeft);

    void moveCancelled();

    void moveDone();

    void movedToNext();

    void movedToPrev();
}
