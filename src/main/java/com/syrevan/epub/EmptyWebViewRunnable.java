/*
 * Defers a call to the host BookView's sendEmptyToWebView until run.
 */
package com.syrevan.epub;

class EmptyWebViewRunnable implements Runnable {
    final BookView host;

    EmptyWebViewRunnable(BookView host) { this.host = host; }

    public void run() { this.host.sendEmptyToWebView(); }
}
