/*
 * Runnable tied to a FixedWebView whose run does nothing.
 */
package com.syrevan.epub;

class EmptyRunnable implements Runnable {
    final FixedWebView view;

    EmptyRunnable(FixedWebView view) { this.view = view; }

    public void run() {}
}
