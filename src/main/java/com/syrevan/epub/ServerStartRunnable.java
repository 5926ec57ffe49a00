/*
 * Loads the book; on failure shows a toast, refreshes the page layer and logs the exception
 * message.
 */
package com.syrevan.epub;

class ServerStartRunnable implements Runnable {
    final BookView host;

    ServerStartRunnable(BookView host) { this.host = host; }

    public void run() {
        try {
            this.host.loadBook();
        } catch (Exception e) {
            this.host.showToast("Failed to Connect to Internal Server");
            this.host.refreshPageLayer();
            this.host.logError(e.getMessage());
        }

    }
}
