/*
 * Drives caching of the sample's five pages: each page the CacheListener does not report as cached
 * is loaded from the cache server, finished in the engine's place, captured and reported with its
 * progress. startCaching wires the listener and a file-backed content provider, and cacheNextPage
 * steps one page through.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class CachingTest extends ReaderTestBase {
    final List<String> heard = new ArrayList<>();
    final List<String> loaded = new ArrayList<>();

    void startCaching(Set<Integer> cached) {
        // Book files reach the cache loads through this provider: a stream for an existing file,
        // null otherwise.
        create("sample").setContentProviderForCache(path -> new File(path).isFile() ? new FileInputStream(path) : null);
        // The 300 ms capture delay is matched by the idle(300) after each finished page.
        reader.setDelayTimeForCapture(300);
        reader.setCacheListener(new CacheListener() {
            public void onCachingStarted(int count) { heard.add("started " + count); }

            public void onCached(int index, Bitmap bitmap, double progress) {
                heard.add("cached " + index + " " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + Math.round(progress * 100) + "%");
            }

            public void onCachingFinished(int count) { heard.add("finished"); }

            public boolean cacheExist(int index) { return cached.contains(index); }
        });
        open();
        reader.startCaching();
    }

    /** Waits for the timer to load the next page, then finishes it in the engine's place. */
    void cacheNextPage() {
        WebView mediaWebView = reader.findViewById(108);
        waitForTimers();
        String url = shadowOf(mediaWebView).getLastLoadedUrl();
        loaded.add(url.substring(url.lastIndexOf('/') + 1));
        // The page must come from the cache server's port, under the book's OEBPS directory.
        assertEquals("http://localhost:" + Setting.getPort1() + "/sample/OEBPS/" + loaded.get(loaded.size() - 1), url);
        shadowOf(mediaWebView).getWebViewClient().onPageFinished(mediaWebView, url);
        idle(300);
        waitForTimers();
    }

    @Test
    public void cachesEachUncachedPageInTurn() {
        startCaching(Set.of(1, 3));
        for (int i = 0; i < 3; i++) cacheNextPage();
        assertEquals(List.of("page1.xhtml", "page3.xhtml", "page5.xhtml"), loaded);
        // Pages 1 and 3 are cached, so indexes 0, 2 and 4 are loaded; progress is pages done over
        // three: 1/3 = 33%, 2/3 = 67%, 3/3 = 100%, and each capture is 600x800, the book's page
        // size.
        assertEquals(List.of("started 3", "cached 0 600x800 33%", "cached 2 600x800 67%", "cached 4 600x800 100%", "finished"), heard);
    }

    @Test
    public void skipsCachedPagesAlsoWhenOneIsLeft() {
        startCaching(Set.of(0, 1, 2, 3));
        cacheNextPage();
        assertEquals(List.of("page5.xhtml"), loaded);
        // With only index 4 uncached, the count is 1 and its single capture reports 100%.
        assertEquals(List.of("started 1", "cached 4 600x800 100%", "finished"), heard);
    }

    @Test
    public void stopCachingLoadsNoFurtherPage() {
        startCaching(Set.of());
        cacheNextPage();
        reader.stopCaching();
        waitForTimers();
        assertEquals("page1.xhtml", loaded.get(0));
        // Five pages to cache and one done gives 1/5 = 20%; stopping still reports finished, and
        // cacheCount stays at 1.
        assertEquals(List.of("started 5", "cached 0 600x800 20%", "finished"), heard);
        assertEquals(1, reader.cacheCount);
    }
}
