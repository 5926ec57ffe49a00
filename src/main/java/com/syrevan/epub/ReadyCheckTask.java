/*
 * Timer tick that, once the view's reader and its book are both set, posts the view's updater
 * through its handler.
 */
package com.syrevan.epub;

import java.util.TimerTask;

class ReadyCheckTask extends TimerTask {
    final FixedWebView view;

    ReadyCheckTask(FixedWebView view) { this.view = view; }

    public void run() {
        if (view.readerView != null && view.readerView.book != null) {
            view.handler.postDelayed(view.updater, 1);
        }
    }
}
