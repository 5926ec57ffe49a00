/*
 * Drops every cached page bitmap, sets the current page again and rebuilds the curl pages, in that
 * order.
 */
package com.syrevan.epub;

class ReloadRunnable implements Runnable {
    final BookView host;

    ReloadRunnable(BookView host) { this.host = host; }

    public void run() {
        this.host.pageBitmapCache2.releaseAll();
        this.host.setPage(this.host.pageIndex);
        this.host.updateCurlPages();
    }
}
