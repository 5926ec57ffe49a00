/*
 * Runs the host reader's sendStatistics off the main thread as an AsyncTask with no input,
 * progress or result.
 */
package com.syrevan.epub;

import android.os.AsyncTask;

class BackgroundTask extends AsyncTask<Void, Void, Void> {
    final EpubReaderView host;

    BackgroundTask(EpubReaderView host) { this.host = host; }

    protected Void doInBackground(Void... params) {
        host.sendStatistics();
        return null;
    }
}
