package com.syrevan.epub;

/**
 * With the curl transition: once the new spread has rendered, its page images are captured anew
 * for the curl view.
 */
class DelayedTurnAlt implements Runnable {
    final EpubReaderView host;

    DelayedTurnAlt(EpubReaderView host) { this.host = host; }

    public void run() {
        host.recycleBitmaps();
        host.captureContent();
        host.curlView.invalidate();
    }
}
