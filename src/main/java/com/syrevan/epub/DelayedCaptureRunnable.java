/*
 * Posted by WebPageClient after a page finishes loading; when run, it asks the client's host
 * reader to capture the given WebView.
 */
package com.syrevan.epub;

import android.webkit.WebView;

class DelayedCaptureRunnable implements Runnable {
    final WebPageClient client;
    private final WebView view;

    DelayedCaptureRunnable(WebPageClient client, WebView view) {
        this.client = client;
        this.view = view;
    }

    public void run() {
        client.host.processCapture(view);
    }
}
