package com.syrevan.epub;

import android.os.Handler;
import android.os.Message;

class BringHandler extends Handler {
    final EpubReaderView host;

    BringHandler(EpubReaderView host) { this.host = host; }

    /**
     * The first message stops the task and brings the controls to the front; the view is NORMAL
     * again.
     */
    public void handleMessage(Message message) {
        if (host.bringStopped) return;
        host.stopBringTask();
        host.bringControlsToFront();
    }
}
