package com.syrevan.epub;

/**
 * The app's callback for reading aloud: each parallel as it starts and ends, and the end of all.
 */
public interface MediaOverlayCallback {
    void onParallelStarted(Parallel parallel);

    void onParallelEnded(Parallel parallel);

    void onParallelsEnded();
}
