package com.syrevan.epub;

/**
 * Tells the StateListener that the restored pages are ready.
 */
class PageReadyNotifier implements Runnable {
    final EpubReaderView host;

    PageReadyNotifier(EpubReaderView host) { this.host = host; }

    public void run() {
        if (host.stateListener != null) host.stateListener.onPageReady();
    }
}
