package com.syrevan.epub;

import android.graphics.Bitmap;

/**
 * Receives the page images that startCaching() makes; spine indices throughout.
 */
public interface CacheListener {
    void onCachingStarted(int numberOfUncachedPages);

    void onCached(int index, Bitmap bitmap, double progress);

    void onCachingFinished(int count);

    boolean cacheExist(int index);
}
