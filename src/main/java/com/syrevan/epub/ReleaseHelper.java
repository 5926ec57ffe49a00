package com.syrevan.epub;

/**
 * Run when the view is detached, after its servers, pages and player are let go.
 */
class ReleaseHelper {
    /**
     * Asks the runtime to reclaim the memory of the page bitmaps and views just released.
     */
    void release() {
        System.gc();
    }
}
