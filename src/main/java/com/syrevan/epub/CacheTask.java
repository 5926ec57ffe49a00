package com.syrevan.epub;

import java.util.TimerTask;

/**
 * Caching timer tick: the next step runs on the view's thread.
 */
class CacheTask extends TimerTask {
    final EpubReaderView host;

    CacheTask(EpubReaderView host) { this.host = host; }

    public void run() {
        host.captureHandler.post(host.captureRunnable);
    }
}
