package com.syrevan.epub;

/**
 * Runs after onConfigurationChanged has rebuilt the views for the new size.
 */
class ConfigDelayed implements Runnable {
    final EpubReaderView host;

    ConfigDelayed(EpubReaderView host) { this.host = host; }

    public void run() {
        host.startRotation();
    }
}
