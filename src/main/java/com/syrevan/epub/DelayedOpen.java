package com.syrevan.epub;

/**
 * Tells the PageMovedListener where the page that was just opened stands.
 */
class DelayedOpen implements Runnable {
    final EpubReaderView host;

    DelayedOpen(EpubReaderView host) { this.host = host; }

    public void run() {
        if (host.pageMovedListener != null) host.pageMovedListener.onPageMoved(host.pageInformation);
    }
}
