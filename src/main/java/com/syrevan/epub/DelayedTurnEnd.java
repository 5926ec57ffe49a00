package com.syrevan.epub;

/**
 * Ends a curl turn: the web view and the touch layer come back in front of the curl view.
 */
class DelayedTurnEnd implements Runnable {
    final EpubReaderView host;

    DelayedTurnEnd(EpubReaderView host) { this.host = host; }

    public void run() {
        host.startBringTask();
    }
}
