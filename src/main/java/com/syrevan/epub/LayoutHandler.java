/*
 * On any message, brings the host's content to the front, directly on KitKat or later and through
 * a delayed variant on older versions.
 */
package com.syrevan.epub;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

class LayoutHandler extends Handler {
    final BookView host;

    LayoutHandler(BookView host) { this.host = host; }

    public void handleMessage(Message message) {
        if(this.host.getOSVersion() >= Build.VERSION_CODES.KITKAT) {
            this.host.bringContentFront();
        } else {
            this.host.bringContentFrontDelayed();
        }

    }
}
