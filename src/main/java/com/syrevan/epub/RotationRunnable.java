/*
 * Runs the host's rotation handling and discards any exception it throws.
 */
package com.syrevan.epub;

class RotationRunnable implements Runnable {
    final BookView host;


    RotationRunnable(BookView host) {
        this.host = host;
    }

    public void run() {
        try {
            this.host.processRotation();
        } catch (Exception e) {
        }

    }
}
