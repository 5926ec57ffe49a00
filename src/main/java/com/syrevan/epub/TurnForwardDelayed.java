package com.syrevan.epub;

/**
 * Finishes the drag that animateTurnForward began on the right, by lifting it on the left.
 */
class TurnForwardDelayed implements Runnable {
    final EpubReaderView host;

    TurnForwardDelayed(EpubReaderView host) { this.host = host; }

    public void run() {
        host.dispatchCurlUp(releaseX(), host.curlView.getHeight() / 3);
        host.isTurning = false;
        // without the curl nothing was put in front, and the turn is over
        if (host.pageTransition != PageTransition.Curl) host.bringControlsToFront();
    }

    int releaseX() {
        return host.touchStartX;
    }
}
