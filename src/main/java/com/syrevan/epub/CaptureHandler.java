package com.syrevan.epub;

import android.os.Handler;

/**
 * Handler of the view's thread, on which each caching step runs.
 */
class CaptureHandler extends Handler {
    final EpubReaderView host;

    CaptureHandler(EpubReaderView host) { this.host = host; }
}
