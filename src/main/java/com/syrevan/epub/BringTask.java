package com.syrevan.epub;

import java.util.TimerTask;

/**
 * Timer tick that asks the view's thread to bring the web view and touch layer to the front.
 */
class BringTask extends TimerTask {
    final EpubReaderView host;

    BringTask(EpubReaderView host) { this.host = host; }

    public void run() {
        if (!host.bringStopped) host.bringHandler.sendEmptyMessage(0);
    }
}
