package com.syrevan.epub;

import android.webkit.ValueCallback;

/**
 * Receives what a script run with evaluateJavascript returns; the view needs none of it.
 */
class JsResultCallback implements ValueCallback<String> {
    final EpubReaderView host;

    JsResultCallback(EpubReaderView host) { this.host = host; }

    public void onReceiveValue(String value) {}
}
