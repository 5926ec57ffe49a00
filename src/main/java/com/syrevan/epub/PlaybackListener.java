/*
 * OverlayPlayer's reports: the position every 100 ms while playing, and a completion that stop()
 * did not cause.
 */
package com.syrevan.epub;

interface PlaybackListener {
    void onPositionChanged(int position);

    void onPlaybackEnded();
}
