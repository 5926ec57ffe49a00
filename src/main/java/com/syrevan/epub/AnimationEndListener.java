package com.syrevan.epub;

import android.view.animation.Animation;

/**
 * When the slide that takes the old spread away ends, the slide that brings the new one in starts.
 */
class AnimationEndListener implements Animation.AnimationListener {
    final EpubReaderView host;
    private final Animation next;

    AnimationEndListener(EpubReaderView host, Animation next) {
        this.host = host;
        this.next = next;
    }

    public void onAnimationStart(Animation animation) {}

    public void onAnimationEnd(Animation animation) {
        host.webView.startAnimation(next);
    }

    public void onAnimationRepeat(Animation animation) {}
}
