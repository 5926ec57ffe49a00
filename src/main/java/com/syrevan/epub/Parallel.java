package com.syrevan.epub;

import android.util.Log;

/**
 * One par of a media overlay: a text fragment and the audio clip that reads it.
 */
public class Parallel {
    public static class Text {
        /** The page and fragment, such as page3.xhtml#w1. */
        public String src;
    }

    public static class Audio {
        /** The clip's file as the SMIL gives it. */
        public String src;
        /** The URL the player plays. */
        public String file;
        /** Clip begin and end, in milliseconds. */
        public int begin;
        public int end;
    }

    public Text text = new Text();
    public Audio audio = new Audio();
    public int pageIndex;
    public int parallelIndex;
    /** The text fragment's id. */
    public String hash;

    void print() {
        Log.w("EPub", "parallel " + parallelIndex + " page " + pageIndex + " " + text.src + " " + audio.file + " "
                + audio.begin + "-" + audio.end);
    }

    boolean isEqual(Parallel other) {
        return other != null && pageIndex == other.pageIndex && parallelIndex == other.parallelIndex;
    }
}
