package com.syrevan.epub;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Timer;

/**
 * The web view that shows the host page with the spreads. While the reader's book is open it
 * keeps the curl view's rectangle in step with its zoom and scroll.
 */
public class FixedWebView extends WebView {
    EpubReaderView readerView;
    int scrollOffsetX;
    int scrollOffsetY;
    final Handler handler = new Handler();
    final FixedWebViewUpdater updater = new FixedWebViewUpdater(this);
    private final Timer timer = new Timer();
    private boolean userInteractionEnabled = true;

    public FixedWebView(Context context) {
        super(context);
        timer.schedule(new ReadyCheckTask(this), 500L, 500L);
    }

    void refresh() {
        readerView.calcGlFactors();
    }

    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        scrollOffsetX = left;
        scrollOffsetY = top;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return userInteractionEnabled && super.onTouchEvent(event);
    }

    int getCurrentScrollX() {
        return getScrollX();
    }

    int getCurrentScrollY() {
        return getScrollY();
    }

    int getScrollRangeX() {
        return computeHorizontalScrollRange();
    }

    int getScrollRangeY() {
        return computeVerticalScrollRange();
    }

    /** The width of the page's content, in pixels at the current zoom. */
    int getContentWidthPx() {
        return getScrollRangeX();
    }

    void resetState() {
        scrollTo(0, 0);
        scrollOffsetX = 0;
        scrollOffsetY = 0;
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cleanup();
    }

    void cleanup() {
        timer.cancel();
        handler.removeCallbacks(updater);
    }

    void setUserInteractionEnabled(boolean enabled) {
        userInteractionEnabled = enabled;
    }
}
