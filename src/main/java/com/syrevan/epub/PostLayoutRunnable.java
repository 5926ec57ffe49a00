/*
 * After layout, turns off the wide viewport on KitKat and later, refreshes the web views, then
 * resizes the layout around the current web view.
 */
package com.syrevan.epub;

import android.os.Build;

class PostLayoutRunnable implements Runnable {
    final BookView host;

    PostLayoutRunnable(BookView host) { this.host = host; }

    public void run() {
        if(this.host.getOSVersion() >= Build.VERSION_CODES.KITKAT) {
            this.host.setWideViewPort(false);
        }

        this.host.refreshWebViews();
        this.host.resizeLayout3(this.host.currentWebView, true);
    }
}
