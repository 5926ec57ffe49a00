package com.syrevan.epub;

/**
 * The API 19+ start path: once the web view has taken its new settings, loading goes on as on
 * older versions.
 */
class InitDelayed implements Runnable {
    final EpubReaderView host;

    InitDelayed(EpubReaderView host) { this.host = host; }

    public void run() {
        host.restartLoading();
    }
}
