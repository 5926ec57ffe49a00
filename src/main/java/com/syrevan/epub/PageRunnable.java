package com.syrevan.epub;

/**
 * Opens the page the view has set as pendingPageIndex; the curl view's index follows it.
 */
class PageRunnable implements Runnable {
    final EpubReaderView host;

    PageRunnable(EpubReaderView host) { this.host = host; }

    public void run() {
        host.openPage(host.pendingPageIndex);
        host.syncCurlView();
    }
}
