/*
 * Robolectric tests drive the reader through page turns with each transition, jumps to a page,
 * landscape spreads, link handling, touch gestures and state callbacks. Each test builds the
 * reader with create, opens it, acts, then calls settle or idle so queued work runs before it
 * asserts on the moves list, the curl view's current index and the scripts the reader ran. The tap
 * and drag helpers send a down and up pair to the fixed control view at a fixed y of 100.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class TurnPagesTest extends ReaderTestBase {
    @Test
    public void turnsForwardAndBackWithEveryTransition() {
        // The null entry runs the same checks with no page transition set.
        for (PageTransition transition : Arrays.asList(PageTransition.Curl, PageTransition.Slide, null)) {
            create("sample").setPageTransition(transition, true);
            open();
            for (int turn = 0; turn < 2; turn++) {
                reader.curlToRight();
                settle();
            }
            reader.curlToLeft();
            settle();
            // Appending an empty string turns the transition into the message, so a failure names
            // its pass, with "null" for the last one.
            assertEquals(transition + "", List.of(0, 1, 2, 1), moves);
            assertEquals(2, reader.curlView.getCurrentIndex());
            assertEquals(State.NORMAL, reader.state);
            assertTrue(scripts().contains("loadContentToLeftFrame(1,'" + reader.getChapterURL(1) + "-normal');"));
            close();
            // Clearing moves gives the next transition an empty list to compare against.
            moves.clear();
        }
    }

    @Test
    public void goesToAPageAndStopsAtTheFirstAndLastInPortrait() {
        create("sample");
        open();
        reader.curlToLeft();
        settle();
        reader.goToPage(2);
        idle(100);
        assertEquals(3, reader.curlView.getCurrentIndex());
        reader.turnForward();
        settle();
        reader.turnForward();
        settle();
        reader.turnForward();
        settle();
        // The backward turn on the first page and the third forward turn add no entry, so the list
        // shows that turning stops at both ends.
        assertEquals(List.of(0, 2, 3, 4), moves);
        assertTrue(reader.isLastPage());
    }

    @Test
    @Config(qualifiers = "land")
    public void showsTwoPageSpreadsInLandscape() {
        create("sample");
        open();
        assertTrue(reader.htmlContent.contains("RightPage0"));
        reader.turnBackward();
        settle();
        reader.goToPage(2);
        idle(100);
        assertTrue(scripts().contains("loadContentToRightFrame(1,'" + reader.getChapterURL(2) + "-normal');"));
        reader.turnForward();
        settle();
        reader.turnForward();
        settle();
        // The backward turn right after opening adds no entry.
        assertEquals(List.of(0, 1, 3), moves);
        assertEquals(3, reader.curlView.getCurrentIndex());
    }

    @Test
    public void opensALinkedPageAndSendsWebLinksOut() throws Exception {
        create("sample");
        open();
        get(Setting.getPort0(), "/sample/OEBPS/page4.xhtml");
        idle(100);
        assertEquals(List.of(0, 3), moves);
        assertEquals(4, reader.curlView.getCurrentIndex());

        // A chapter URL stays in the WebView (false), while an outside https link is taken over
        // (true) and sent out as an ACTION_VIEW intent.
        assertFalse(shadowOf(reader.webView).getWebViewClient().shouldOverrideUrlLoading(reader.webView, reader.getChapterURL(1)));
        assertTrue(shadowOf(reader.webView).getWebViewClient().shouldOverrideUrlLoading(reader.webView, "https://example.org/a"));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/a"), intent.getData());
    }

    @Test
    public void theTouchLayerTurnsOnTapsAndSwipesAndPassesOtherTaps() {
        create("sample");
        List<String> clicks = new ArrayList<>();
        reader.setClickListener((x, y) -> clicks.add(x + "," + y));
        open();
        tap(300);
        tap(10);
        tap(160);
        drag(250, 50, 100);
        // In the expected moves, the taps at 300 and 10 turn forward and back, the tap at 160
        // reaches the click listener, the fast drag from 250 to 50 turns forward, and this slow
        // short drag adds no entry.
        drag(200, 150, 2000);
        reader.setUserInteractionEnabled(false);
        // With interaction disabled this tap adds no move.
        tap(300);
        assertEquals(List.of(0, 1, 0, 1), moves);
        assertEquals(List.of("160,100"), clicks);
    }

    @Test
    public void tellsTheStateListenerOfTheRestoreAndItsEnd() {
        List<String> heard = new ArrayList<>();
        create("sample").setPageTransition(PageTransition.Curl, true);
        reader.setStateListener(new StateListener() {
            public void onPreview() { heard.add("preview"); }

            public void onPageReady() { heard.add("ready"); }
        });
        open();
        assertEquals(List.of("preview"), heard);
        // Waiting 6000 ms lets the restore finish, so onPageReady follows onPreview.
        idle(6000);
        assertEquals(List.of("preview", "ready"), heard);
    }

    private void tap(int x) {
        // A tap is a 50 ms drag that starts and ends at the same x.
        drag(x, x, 50);
    }

    private void drag(int fromX, int toX, long ms) {
        long down = SystemClock.uptimeMillis();
        // Both events share the down time, and the up event is stamped down + ms, so ms sets how
        // long the gesture lasts.
        reader.fixedControlView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        reader.fixedControlView.dispatchTouchEvent(MotionEvent.obtain(down, down + ms, MotionEvent.ACTION_UP, toX, 100, 0));
        settle();
    }
}
