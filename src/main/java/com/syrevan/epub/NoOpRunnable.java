/*
 * Runnable bound to a BookView whose run does nothing.
 */
package com.syrevan.epub;

class NoOpRunnable implements Runnable {
    final BookView host;

    NoOpRunnable(BookView host) { this.host = host; }

    public void run() {}
}
