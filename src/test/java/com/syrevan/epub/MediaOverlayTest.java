/*
 * Reads aloud page index 2 of the sample, page3.xhtml, whose overlay has three parallels w1, w2
 * and w3, and records each callback as text. idle() advances time, so the player's position
 * reports drive the moves from parallel to parallel.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaOverlayTest extends ReaderTestBase {
    final List<String> heard = new ArrayList<>();
    Parallel started;

    void openAt(int spineIndex) {
        create("sample").setMediaOverlayListener(new MediaOverlayCallback() {
            public void onParallelStarted(Parallel parallel) {
                started = parallel;
                heard.add("start " + parallel.hash);
            }

            public void onParallelEnded(Parallel parallel) { heard.add("end " + parallel.hash); }

            public void onParallelsEnded() { heard.add("all ended"); }
        });
        open();
        // the device's part: the clip's length at its URL
        Uri clip = Uri.parse(reader.book.opfDir + "/audio/page3.wav");
        // Registers the clip's length, 3000 ms, under its URL so that the shadow player can play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
        reader.goToPage(spineIndex);
        idle(100);
    }

    @Test
    public void readsThePageAloudParallelByParallel() {
        openAt(2);
        assertTrue(reader.isMediaOverlayAvailable());
        reader.playFirstParallel();
        assertEquals(3, reader.parallelCount());
        assertEquals(reader.book.opfDir + "/audio/page3.wav", started.audio.file);
        // The third parallel covers 2000 to 2500 ms of the clip.
        assertEquals(2000, reader.getParallelByIndex(2).audio.begin);
        assertEquals(2500, reader.getParallelByIndex(2).audio.end);
        assertTrue(reader.isPlayingStarted());
        assertFalse(reader.isPlayingPaused());
        // 1150 ms in, w2 is the parallel being read, so started names w2 below.
        idle(1150);
        scripts();
        reader.changeElementColor("#FFFF00", started.hash, 3);
        assertEquals("changeElementColor('w2','#FFFF00',true);", scripts().get(0));
        idle(1500);
        // The last parallel's end is reported as all ended, with no end w3 before it; playback
        // then stands paused.
        assertEquals(List.of("start w1", "end w1", "start w2", "end w2", "start w3", "all ended"), heard);
        assertTrue(reader.isPlayingPaused());
    }

    @Test
    public void readingThePageAgainReadsEachParallelOnce() {
        openAt(2);
        reader.playFirstParallel();
        // 2650 ms reaches past the last clip end at 2500 ms and one more 100 ms position report.
        idle(2650);
        List<String> firstReading = new ArrayList<>(heard);
        heard.clear();
        reader.playFirstParallel();
        // Playing again keeps the count at three, and the second reading's callbacks match the
        // first's.
        assertEquals(3, reader.parallelCount());
        idle(2650);
        assertEquals(firstReading, heard);
    }

    @Test
    public void movesBetweenParallelsAndPausesAndResumes() {
        openAt(2);
        reader.playParallelByIndex(2);
        reader.playPrevParallel();
        reader.playPrevParallel();
        reader.playPrevParallel();
        reader.pausePlayingParallel();
        assertTrue(reader.isPlayingPaused());
        idle(500);
        reader.resumePlayingParallel();
        assertFalse(reader.isPlayingPaused());
        reader.playNextParallel();
        reader.playNextParallel();
        reader.playNextParallel();
        // Trace: index 2 starts w3, and two back steps reach w1; the third back step, taken at the
        // first parallel, adds nothing, and neither do the 500 ms spent paused; three forward
        // steps end w1, then w2, then run past w3, which reports only all ended.
        assertEquals(List.of("start w3", "end w3", "start w2", "end w2", "start w1", "end w1", "start w2", "end w2", "start w3", "all ended"),
                heard);
        reader.stopPlayingParallel();
        assertFalse(reader.isPlayingStarted());
    }

    @Test
    @Config(qualifiers = "land")
    public void startsAtTheFirstParallelOfTheSpreadsRightPage() {
        openAt(2);
        reader.playFirstParallel();
        assertEquals(List.of("start w1"), heard);
        // In landscape, reading begins on page index 2, the spread's right page, at its first
        // parallel w1.
        assertEquals(2, started.pageIndex);
    }

    @Test
    public void aSpreadWithoutOverlayReadsNothing() {
        // Page index 1 has no overlay, so the play calls are ignored and no callback fires.
        openAt(1);
        reader.playFirstParallel();
        reader.playNextParallel();
        assertFalse(reader.isMediaOverlayAvailable());
        assertFalse(reader.isPlayingStarted());
        assertEquals(0, reader.parallelCount());
        assertTrue(heard.isEmpty());
    }
}
