package com.syrevan.epub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syrevan.epub.example.FrameLog;
import com.syrevan.epub.example.ReaderActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Puts the sample book on screen as the example's Activity does, and stands in for the web engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameLog.class)
public abstract class ReaderTestBase {
    ActivityController<ReaderActivity> controller;
    EpubReaderView reader;
    final List<Integer> moves = new ArrayList<>();

    /** The Activity is created and laid out once; the view starts on its second layout pass. */
    EpubReaderView create(String bookName) {
        return create(new File("example/book").getAbsolutePath(), bookName);
    }

    EpubReaderView create(String baseDirectory, String bookName) {
        FrameLog.scripts.clear();
        Intent intent = new Intent()
                .putExtra("baseDirectory", baseDirectory)
                .putExtra("bookName", bookName);
        controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        reader = controller.get().reader;
        reader.setPageMovedListener(info -> moves.add(info.pageIndex));
        return reader;
    }

    /** Second layout pass, then the host page reported finished, as the engine would. */
    EpubReaderView open() {
        reader.requestLayout();
        idle(1000);
        shadowOf(reader.webView).getWebViewClient().onPageFinished(reader.webView, shadowOf(reader.webView).getLastLoadedUrl());
        idle(2000);
        return reader;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets a turn end: its delayed steps, then the bring timer's tick. */
    static void settle() {
        idle(1500);
        waitForTimers();
    }

    /** The view's java.util.Timer tasks tick in real time and post to the main looper. */
    static void waitForTimers() {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle(100);
    }

    /** The scripts sent to the web view since the last call. */
    static List<String> scripts() {
        List<String> sent = new ArrayList<>(FrameLog.scripts);
        FrameLog.scripts.clear();
        return sent;
    }

    /** Status code, a space and the body of a GET on the loopback address. */
    static String get(int port, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        int status = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            in.transferTo(body);
        }
        return status + " " + body;
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }
}
