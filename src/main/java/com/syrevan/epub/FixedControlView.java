package com.syrevan.epub;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The touch layer over the pages. A tap in the left or right navigationAreaWidthRatio of its width
 * turns back or forward, a swipe faster than swipeSpeedForPageTransition (pixels per ms) turns,
 * and any other tap goes to the ClickListener. Every touch also reaches the web view, for its
 * links, scrolling and zoom. While disabled it does nothing.
 */
public class FixedControlView extends View {
    private EpubReaderView readerView;
    private boolean userInteractionEnabled = true;
    private final Rect pageBounds = new Rect();
    private float downX;
    private float downY;
    private long downTime;

    public FixedControlView(Context context) {
        super(context);
    }

    void setReaderView(EpubReaderView readerView) {
        this.readerView = readerView;
    }

    /** Where the pages stand on screen and at which zoom, as the curl view shows them. */
    void updateBounds(Rect bounds, float scale, boolean animated) {
        pageBounds.set(bounds);
    }

    void setUserInteractionEnabled(boolean enabled) {
        userInteractionEnabled = enabled;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!userInteractionEnabled) return true;
        readerView.webView.dispatchTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            downTime = event.getEventTime();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
                onTap((int) event.getX(), (int) event.getY());
            } else {
                double speed = Math.abs(dx) / Math.max(1, event.getEventTime() - downTime);
                if (Math.abs(dx) > Math.abs(dy) && speed > readerView.swipeSpeedForPageTransition) {
                    if (dx < 0) readerView.turnForward();
                    else readerView.turnBackward();
                }
            }
        }
        return true;
    }

    private void onTap(int x, int y) {
        float area = getWidth() * readerView.navigationAreaWidthRatio;
        if (x < area) {
            readerView.turnBackward();
        } else if (x > getWidth() - area) {
            readerView.turnForward();
        } else if (readerView.clickListener != null) {
            readerView.clickListener.onClick(x, y);
        }
    }
}
