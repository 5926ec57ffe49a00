package com.syrevan.epub;

/**
 * Told when the pages are being restored (a preview is shown) and when they are ready again.
 */
public interface StateListener {
    void onPreview();

    void onPageReady();
}
