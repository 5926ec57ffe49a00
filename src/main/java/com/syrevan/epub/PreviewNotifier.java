package com.syrevan.epub;

/**
 * Tells the StateListener that the pages are being restored and a preview is shown.
 */
class PreviewNotifier implements Runnable {
    final EpubReaderView host;

    PreviewNotifier(EpubReaderView host) { this.host = host; }

    public void run() {
        if (host.stateListener != null) host.stateListener.onPreview();
    }
}
