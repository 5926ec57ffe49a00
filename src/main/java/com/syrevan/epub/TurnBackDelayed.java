package com.syrevan.epub;

/**
 * Finishes the drag that animateTurnBackward began on the left, by lifting it on the right.
 */
class TurnBackDelayed extends TurnForwardDelayed {
    TurnBackDelayed(EpubReaderView host) { super(host); }

    int releaseX() {
        return host.curlView.getWidth() - host.touchStartX;
    }
}
