package com.syrevan.epub;

/**
 * One caching step: while no page is loading, loads the next uncached page into the media web
 * view, or stops the timer when all are done. Nothing is loaded once caching has stopped.
 */
class CaptureRunnable implements Runnable {
    final EpubReaderView host;

    CaptureRunnable(EpubReaderView host) { this.host = host; }

    public void run() {
        if (host.cacheTimer == null || host.pageLoading) return;
        if (host.cacheCount >= host.uncachedPages.size()) {
            host.stopCacheTimer();
            return;
        }
        host.cacheIndex = (Integer) host.uncachedPages.get(host.cacheCount);
        host.loadPageOnMediaWebView(host.cacheIndex);
    }
}
