// Stand-in: a plain View in the place of the OpenGL page-curl renderer, which is not rebuilt here.
// It keeps the renderer's page index and draws the pages its PageSource hands it, flat.
package com.syrevan.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A drag that starts in the right half and ends in the left half turns forward, the reverse turns
 * back, within the PageSource's page count; any other drag is cancelled.
 */
class ContentSource extends View implements PageCanvas {
    boolean autoCurl;
    boolean evenPageCount;
    private PageSource pageSource;
    private PageListener pageListener;
    private LayoutCallback callback;
    private int currentIndex;
    private int viewMode = 1;
    private final RectF margins = new RectF();
    private final RectF viewRect = new RectF(-1, 1, 1, -1);
    private float downX = -1;
    private final Bitmap[] pageBitmaps = new Bitmap[3];
    private final int[] pageColors = new int[3];
    private final Paint paint = new Paint();

    ContentSource(Context context, boolean translucent) {
        super(context);
    }

    void setPageProvider(PageSource pageSource) {
        this.pageSource = pageSource;
    }

    void setPageChangeListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    void setCurlCallback(LayoutCallback callback) {
        this.callback = callback;
    }

    /** The renderer draws continuously (1) or when asked (0); this view draws when invalidated. */
    void setRenderMode(int mode) {
        invalidate();
    }

    /** 1: one page on the whole view; 2: two pages side by side. */
    void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    /** Margins around the pages, as fractions of the view's width and height. */
    void setMargins(float left, float top, float right, float bottom) {
        margins.set(left, top, right, bottom);
        invalidate();
    }

    /** The part of the page plane that is visible, in the renderer's coordinates. */
    void setViewRect(float left, float right, float bottom, float top) {
        viewRect.set(left, top, right, bottom);
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
        invalidate();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    boolean processTouchEvent(MotionEvent event) {
        int half = getWidth() / 2;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && downX >= 0) {
            boolean fromRight = downX >= half;
            downX = -1;
            if (fromRight && event.getX() < half && currentIndex < pageSource.getPageCount() - 1 && callback.curlAvailable(false)) {
                move(currentIndex + 1);
            } else if (!fromRight && event.getX() >= half && currentIndex > 0 && callback.curlAvailable(true)) {
                move(currentIndex - 1);
            } else {
                callback.moveCancelled();
            }
        }
        return true;
    }

    private void move(int newIndex) {
        int oldIndex = currentIndex;
        if (newIndex > oldIndex) callback.movedToNext();
        else callback.movedToPrev();
        currentIndex = newIndex;
        callback.moveDone();
        if (pageListener != null) pageListener.onPageChanged(newIndex, oldIndex);
        invalidate();
    }

    public void setPageBitmap(Bitmap bitmap, int side) {
        pageBitmaps[side] = bitmap;
    }

    public void setPageColor(int color, int side) {
        pageBitmaps[side] = null;
        pageColors[side] = color;
    }

    protected void onDraw(Canvas canvas) {
        if (pageSource == null || getWidth() == 0) return;
        pageSource.drawPages(this, getWidth() / viewMode, getHeight(), currentIndex);
        float left = margins.left * getWidth();
        float top = margins.top * getHeight();
        float pageWidth = (getWidth() - left - margins.right * getWidth()) / viewMode;
        float bottom = getHeight() - margins.bottom * getHeight();
        for (int side = 1; side <= viewMode; side++) {
            RectF page = new RectF(left + (side - 1) * pageWidth, top, left + side * pageWidth, bottom);
            Bitmap bitmap = pageBitmaps[side];
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, null, page, paint);
            } else {
                paint.setColor(pageColors[side]);
                canvas.drawRect(page, paint);
            }
        }
    }
}
