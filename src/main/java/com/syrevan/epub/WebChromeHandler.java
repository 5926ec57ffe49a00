/*
 * Chrome client that turns JavaScript alerts into toasts and log warnings, and ignores requests to
 * show custom views.
 */
package com.syrevan.epub;

import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebChromeHandler extends WebChromeClient {
    final EpubReaderView host;

    WebChromeHandler(EpubReaderView host) { this.host = host; }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Confirming the result lets the page's script continue, and returning true keeps the
        // default dialog from appearing.
        result.confirm();
        host.showToast(message);
        Log.w("EPub", message);
        return true;
    }

    public void onShowCustomView(View view, CustomViewCallback callback) {}
}
