/*
 * Refreshes its FixedWebView when run; ReadyCheckTask posts it through the view's handler.
 */
package com.syrevan.epub;

class FixedWebViewUpdater implements Runnable
{
    final FixedWebView view;

    FixedWebViewUpdater(FixedWebView view) { this.view = view; }

    public void run() { view.refresh(); }
}
