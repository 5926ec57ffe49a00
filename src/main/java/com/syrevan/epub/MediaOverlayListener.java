/*
 * Lets the controller obtain parallels and a start page, and reports each parallel's start and
 * completion and the list's end.
 */
package com.syrevan.epub;

import java.util.ArrayList;

interface MediaOverlayListener {
    void makeParallels(ArrayList parallels);

    void onParallelStart(Parallel parallel);

    void onParallelCompleted(Parallel parallel);

    void onParallelsCompleted();

    int getPageIndexForMediaOverlay();
}
