/*
 * Marks a chapter switch as in progress, then refreshes the host's pages.
 */
package com.syrevan.epub;

class StartRunnable implements Runnable {
    final BookView host;

    StartRunnable(BookView host) { this.host = host; }

    public void run() {
        this.host.isChapterSwitching = true;
        this.host.refreshPages();
    }
}
