/*
 * Captures a page index and moves the host BookView to that page when run.
 */
package com.syrevan.epub;

class IndexedRunnable implements Runnable {
    private final int index;

    final BookView host;

    IndexedRunnable(BookView host, int index) {
        this.host = host;
        this.index = index;
    }

    public void run() {
        this.host.moveToPage(this.index);
    }
}
