package com.syrevan.epub;

import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * The larger program's reflowable view, as far as its helpers in this package use it. Nothing in
 * this library creates one; the program that has the reflowable reader extends it.
 */
abstract class BookView extends RelativeLayout {
    WebView currentWebView;
    boolean isSinglePage;
    BitmapCache pageBitmapCache2;
    int pageIndex;
    boolean isChapterSwitching;
    int endCharIndex;
    int offsetXInStart;
    int gapPx;

    BookView(Context context) { super(context); }

    abstract void sendEmptyToWebView();

    abstract void moveToPage(int index);

    abstract int getOSVersion();

    abstract void bringContentFront();

    abstract void bringContentFrontDelayed();

    abstract void setWideViewPort(boolean enabled);

    abstract void refreshWebViews();

    abstract void resizeLayout3(WebView webView, boolean force);

    abstract void setPage(int index);

    abstract void updateCurlPages();

    abstract void showWebView(WebView webView);

    abstract void resetPageAndRedraw();

    abstract void processRotation();

    abstract void loadBook();

    abstract void showToast(String message);

    abstract void refreshPageLayer();

    abstract void logError(String message);

    abstract void refreshPages();

    abstract void initialize();

    abstract int parseIntFromString(String value);

    abstract boolean isRTL();

    abstract int toViewValueX(int value);

    abstract int toViewValueY(int value);

    abstract int getNumberOfPagesInChapter();
}
