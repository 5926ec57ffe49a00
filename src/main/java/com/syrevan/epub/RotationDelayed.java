package com.syrevan.epub;

/**
 * The API 19+ rotation path: reloads at the saved page, as the older path in startRotation does.
 */
class RotationDelayed implements Runnable {
    final EpubReaderView host;

    RotationDelayed(EpubReaderView host) { this.host = host; }

    public void run() {
        host.configChanged = false;
        host.restartLoadingAtCurrentPage();
    }
}
