/*
 * Rotates the view by resizing it, and checks that the page on screen survives the switch between
 * single pages and spreads and that locking rotation pins the orientation.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.widget.FrameLayout;

import java.util.List;

import org.junit.Test;

public class RotationTest extends ReaderTestBase {
    @Test
    public void keepsThePageOnScreenWhenTurnedToLandscapeAndBack() {
        create("sample");
        open();
        reader.goToPage(2);
        idle(100);
        rotate(470, 320);
        assertTrue(reader.isDoublePaged());
        // In the spread, page index 2 is loaded into the right frame of div 0.
        assertTrue(scripts().contains("loadContentToRightFrame(0,'" + reader.getChapterURL(2) + "-normal');"));
        reader.turnForward();
        settle();
        rotate(320, 470);
        reader.turnForward();
        settle();
        // Reports: 0 on opening, 2 from goToPage, 1 after the spread forms, 3 after the turn, 3
        // again back in portrait, and 4 after the last turn.
        assertEquals(List.of(0, 2, 1, 3, 3, 4), moves);
    }

    /** As on a device, the view hears of the new configuration, then takes its new size. */
    private void rotate(int width, int height) {
        // Drops earlier scripts so the caller sees only the scripts the rotation sends.
        scripts();
        reader.onConfigurationChanged(reader.getResources().getConfiguration());
        reader.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        idle(1500);
    }

    @Test
    public void lockingRotationFixesTheOrientationAndUnlockingGivesTheSavedOneBack() {
        create("sample");
        open();
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        reader.setRotationLocked(true);
        // Locking replaces the requested sensor portrait with fixed portrait, and unlocking
        // restores the saved orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
        reader.setRotationLocked(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, controller.get().getRequestedOrientation());
    }
}
