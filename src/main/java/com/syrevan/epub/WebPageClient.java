/*
 * Reacts to page loads in the reader's web views by view id. Before the host is initialized, a
 * finished load in any view other than 108 schedules initialization 1.5 s later; views 102 and 108
 * get the bundled script injected, and view 108 also schedules a capture after the host's capture
 * delay. External http links from views other than 102 are handed to the host instead of loading
 * in place.
 */
package com.syrevan.epub;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebPageClient extends WebViewClient {
    final EpubReaderView host;
    private EpubReaderView activity = null;

    WebPageClient(EpubReaderView host) { this.host = host; }

    public void setActivity(EpubReaderView activity) { this.activity = activity; }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {}

    public void onPageFinished(WebView view, String url) {
        if (!host.initialized) {
            // View 108 never starts initialization; it returns here before the capture steps
            // below.
            if (view.getId() == 108) return;

            Handler handler = new Handler();
            Runnable runnable = new DelayedInitRunnable(this, view);
            handler.postDelayed(runnable, 1500);
        }

        if (view.getId() == 102) {
            String script = ResourceLoader.getScriptContent();
            view.loadUrl("javascript:" + script);
        }
        if (view.getId() == 108) {
            String script = ResourceLoader.getScriptContent();
            view.loadUrl("javascript:" + script);
            view.invalidate();

            Handler handler = new Handler();
            Runnable runnable = new DelayedCaptureRunnable(this, view);
            handler.postDelayed(runnable, host.delayTimeForCapture);
        }
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loopback addresses, non-http schemes and every link in view 102 fall through to the
        // default handling.
        if (view.getId() != 102 && url.startsWith("http") && !url.contains("127.0.0.1") && !url.contains("localhost")) {
            host.openUrl(url);
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
