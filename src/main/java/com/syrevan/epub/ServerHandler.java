package com.syrevan.epub;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Receives the content servers' errors and logs them.
 */
class ServerHandler extends Handler {
    final EpubReaderView host;

    ServerHandler(EpubReaderView host) { this.host = host; }

    public void handleMessage(Message message) {
        Log.w("EPub", String.valueOf(message.obj));
    }
}
