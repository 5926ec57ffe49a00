/*
 * Handler bound to a BookView that receives messages and ignores every one.
 */
package com.syrevan.epub;

import android.os.Handler;
import android.os.Message;

class DataMessageHandler extends Handler {
    final BookView host;

    DataMessageHandler(BookView host) { this.host = host; }

    public void handleMessage(Message msg) {}
}
