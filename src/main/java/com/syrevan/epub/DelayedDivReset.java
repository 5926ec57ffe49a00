package com.syrevan.epub;

/**
 * A div that was loaded as it came to the front had no page script yet to start; once its frames
 * have loaded it is brought to the front again, if it still is the current one.
 */
class DelayedDivReset implements Runnable {
    final EpubReaderView host;
    private final int divIndex;

    DelayedDivReset(EpubReaderView host, int divIndex) {
        this.host = host;
        this.divIndex = divIndex;
    }

    public void run() {
        if (host.currentDivIndex == divIndex) host.bringDivToFront(divIndex);
    }
}
