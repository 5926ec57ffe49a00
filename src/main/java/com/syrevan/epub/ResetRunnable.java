/*
 * Shows the current web view, resets and redraws the page, then clears the single-page flag.
 */
package com.syrevan.epub;

class ResetRunnable implements Runnable {
    final BookView host;

    ResetRunnable(BookView host) { this.host = host; }

    public void run() {
        this.host.showWebView(this.host.currentWebView);
        this.host.resetPageAndRedraw();
        this.host.isSinglePage = false;
    }
}
