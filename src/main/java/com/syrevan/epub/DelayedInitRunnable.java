/*
 * Posted 1500 ms after a first page load: marks the host initialized, syncs the curl view to it,
 * then redraws the WebView.
 */
package com.syrevan.epub;

import android.webkit.WebView;

class DelayedInitRunnable implements Runnable {
    final WebPageClient client;
    private final WebView view;

    DelayedInitRunnable(WebPageClient client, WebView view) {
        this.client = client;
        this.view = view;
    }

    public void run() {
        client.host.initialized = true;
        client.host.syncCurlView();
        view.invalidate();
    }
}
