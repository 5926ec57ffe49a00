package com.syrevan.epub;

/**
 * Ends a restore: the pages are captured for the curl view and the StateListener hears that they
 * are ready.
 */
class RotationRestorer extends DelayedTurnAlt {
    RotationRestorer(EpubReaderView host) { super(host); }

    public void run() {
        host.restoringPage = false;
        super.run();
        host.postSecondRefresh();
    }
}
