/*
 * Defers the host BookView's initialize call until the runnable is run.
 */
package com.syrevan.epub;

class UpdateRunnable implements Runnable {
    final BookView host;

    UpdateRunnable(BookView host) { this.host = host; }

    public void run() { this.host.initialize(); }
}
