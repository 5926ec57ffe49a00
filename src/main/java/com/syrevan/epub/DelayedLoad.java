package com.syrevan.epub;

/**
 * Runs once the host page is loading: sets its viewport scale and opens the current spread.
 */
class DelayedLoad implements Runnable {
    final EpubReaderView host;

    DelayedLoad(EpubReaderView host) { this.host = host; }

    public void run() {
        host.applyViewportScale();
        host.openPage(host.currentPageIndex);
    }
}
