package com.syrevan.epub;

import java.util.ArrayList;

/**
 * The media overlay (SMIL) of one page: its parallels in document order.
 */
class MediaOverlay {
    private final ArrayList parallels = new ArrayList();

    ArrayList getParallels() {
        return parallels;
    }
}
