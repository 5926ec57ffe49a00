/*
 * Drives ReaderActivity through a scripted session and keeps the main looper paused between steps.
 * It builds the activity with extras that point at example/book, forces a layout, and fakes the
 * host page finishing its load. It then turns forward twice. After each step it prints only the
 * loadContentTo and bringDivToFront scripts that FrameLog caught.
 */
package com.syrevan.epub.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs ReaderActivity under Robolectric on the sample book, standing in for the web engine, and
 * prints what the view asks into its frames as it opens the book and turns two pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameLog.class)
public class RunExample {
    @Test
    public void run() {
        Intent intent = new Intent()
                .putExtra("baseDirectory", new File("example/book").getAbsolutePath())
                .putExtra("bookName", "sample");
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        ReaderActivity activity = controller.get();
        activity.reader.requestLayout();
        // idleFor moves the paused main looper's clock ahead and runs every task posted within
        // that many milliseconds, delayed runnables included.
        idle(1000);
        System.out.println("host page: " + shadowOf(activity.reader.webView).getLastLoadedUrl());
        // Robolectric's web view never finishes a load by itself, so the client's onPageFinished
        // is called by hand to let the view go on and open the book.
        shadowOf(activity.reader.webView).getWebViewClient().onPageFinished(activity.reader.webView, "blank.html");
        idle(2000);
        print("opened \"" + activity.reader.getBook().title + "\"");
        activity.reader.curlToRight();
        idle(1000);
        print("turned forward");
        activity.reader.curlToRight();
        idle(1000);
        print("turned forward");
        controller.pause().stop().destroy();
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void print(String step) {
        System.out.println(step + ":");
        for (String script : FrameLog.scripts) {
            if (script.startsWith("loadContentTo") || script.startsWith("bringDivToFront")) System.out.println("  " + script);
        }
        // FrameLog.scripts is static and shared by all views, so clearing it after printing limits
        // each block to the scripts sent since the previous step.
        FrameLog.scripts.clear();
    }
}
