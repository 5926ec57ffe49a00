package com.syrevan.epub;

/**
 * After a rotation: opens the page the reader was on, and the curl view's index follows it.
 */
class DelayedLoadAtPage extends DelayedLoad {
    DelayedLoadAtPage(EpubReaderView host) { super(host); }

    public void run() {
        super.run();
        host.syncCurlView();
    }
}
