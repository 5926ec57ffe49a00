package com.syrevan.epub;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;

/**
 * Plays the audio of media overlays and reports the position while it plays; the controller
 * decides from the positions where one parallel ends and the next begins.
 */
class OverlayPlayer implements MediaPlayer.OnCompletionListener, Runnable {
    private static final int REPORT_INTERVAL = 100;
    private final Context context;
    private final Handler handler = new Handler();
    private MediaPlayer mediaPlayer;
    private PlaybackListener listener;
    /** Position reports are sent only while enabled. */
    boolean enabled = true;
    /** Set when playback was stopped on request, so that no end is reported for it. */
    boolean stopRequested;

    OverlayPlayer(Context context) {
        this.context = context;
    }

    void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /** Plays uri from begin (ms); the clip's end is followed by the controller through the positions. */
    void play(Uri uri, int begin, int end) throws IOException {
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setDataSource(context, uri);
        mediaPlayer.prepare();
        mediaPlayer.seekTo(begin);
        resume();
    }

    void stop() {
        handler.removeCallbacks(this);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    void resume() {
        if (mediaPlayer == null || mediaPlayer.isPlaying()) return;
        stopRequested = false;
        mediaPlayer.start();
        scheduleReport();
    }

    void release() {
        handler.removeCallbacks(this);
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
    }

    /** True when nothing is playing. */
    boolean isReady() {
        return mediaPlayer == null || !mediaPlayer.isPlaying();
    }

    public void run() {
        if (isReady()) return;
        if (enabled && listener != null) listener.onPositionChanged(mediaPlayer.getCurrentPosition());
        if (!isReady()) scheduleReport();
    }

    private void scheduleReport() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, REPORT_INTERVAL);
    }

    public void onCompletion(MediaPlayer player) {
        handler.removeCallbacks(this);
        if (!stopRequested && listener != null) listener.onPlaybackEnded();
    }
}
