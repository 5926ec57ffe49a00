/*
 * Drives audio playback of a book's media overlay: the listener fills a list of Parallel entries,
 * each tying a page to an audio file and a begin/end range, and the controller plays them in turn
 * through an OverlayPlayer. start builds the list and seeks to the first parallel of the
 * listener's current page; seekTo, next and previous stop the player, move currentIndex and report
 * completions and starts to the listener. Player position updates switch the current parallel
 * within the same file, and the end of playback advances to the next one. Without a listener set
 * first, start, seekTo, next and previous play nothing.
 */
package com.syrevan.epub;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

class MediaOverlayController implements PlaybackListener {
    OverlayPlayer player;
    ArrayList parallels;
    int currentIndex;
    Parallel currentParallel;
    /**
     * Set in playParallel to the last parallel using the same audio file; isPastLast compares
     * positions against its end.
     */
    public Parallel previousParallel;
    MediaOverlayListener listener;
    Context context;
    /**
     * True from start until clearParallels; position updates are ignored while false.
     */
    boolean active = false;
    boolean paused = false;

    public MediaOverlayController(Context c) {
        this.context = c;
        this.player = new OverlayPlayer(this.context);
        this.player.setListener(this);
        this.parallels = new ArrayList();
    }

    // Index of the first parallel on the given page, or on the nearest earlier page
    private int findParallelIndex(int index) {
        // E.g. with parallels on pages 3 and 5 and index 4, page 4 has none, so the first parallel
        // of page 3 is returned; when no page down to 0 has one, the result falls back to 0.
        for(int i = index; i >= 0; --i) {
            for(int j = 0; j < this.parallels.size(); ++j) {
                Parallel p = (Parallel)this.parallels.get(j);
                if (p.pageIndex == i) {
                    return j;
                }
            }
        }
        return 0;
    }

    public Parallel getParallel(int index) {
        // No bounds check; an index outside the list throws.
        return (Parallel)this.parallels.get(index);
    }

    public Parallel findParallelByFile(String file) {
        // Searches from the end, so the last parallel of that file is returned; the file name
        // match ignores case.
        for(int i = this.parallels.size() - 1; i >= 0; --i) {
            Parallel p = (Parallel)this.parallels.get(i);
            if (p.audio.file.equalsIgnoreCase(file)) {
                return p;
            }
        }
        return null;
    }

    public Parallel findParallelAt(String fileName, int position) {
        for(int i = 0; i < this.parallels.size(); ++i) {
            Parallel p = (Parallel)this.parallels.get(i);
            // Both bounds are exclusive: a position equal to begin or end matches nothing.
            if (p.audio.file.equals(fileName) && position > p.audio.begin && p.audio.end > position) {
                return p;
            }
        }
        return null;
    }

    public void start() {
        if (this.hasListener()) {
            this.active = true;
            // The list is rebuilt from scratch on every start.
            this.parallels.clear();
            this.listener.makeParallels(this.parallels);
            this.currentIndex = this.findParallelIndex(this.listener.getPageIndexForMediaOverlay());
            this.seekTo(this.currentIndex);
        }

    }

    public void playParallel(Parallel parallel) {
        if (this.player != null) {
            this.currentParallel = parallel;
            Uri uri = Uri.parse(parallel.audio.file);
            // Holding the file's last parallel lets isPastLast detect when playback runs beyond
            // the file's final range.
            this.previousParallel = this.findParallelByFile(parallel.audio.file);

            try {
                // Playback errors are swallowed and the listener still receives onParallelStart.
                this.player.play(uri, parallel.audio.begin, parallel.audio.end);
            } catch (Exception ex) {
            }

            this.listener.onParallelStart(parallel);
        }
    }

    public void setListener(MediaOverlayListener listener) {
        this.listener = listener;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        // Pausing clears the player's enabled flag instead of stopping it.
        this.player.enabled = !paused;
    }

    public void next() {
        if (this.player != null) {
            this.player.stop();
        }

        if (this.hasListener()) {
            // At the last index the listener is told the whole list is done and the index stays
            // put; otherwise the current parallel is reported completed and the next one plays.
            if (this.currentIndex < this.parallels.size() - 1) {
                this.listener.onParallelCompleted(this.currentParallel);
                ++this.currentIndex;
                this.seekTo(this.currentIndex);
            } else {
                this.listener.onParallelsCompleted();
            }
        }

    }

    public void seekTo(int index) {
        if (this.player != null) {
            this.player.stop();
        }
        if (this.hasListener()) {
            // An empty list or an index past the end asks the listener for parallels again; an
            // index still out of range then throws in get.
            if (this.parallels.size() == 0 || index > this.parallels.size() - 1) {
                this.listener.makeParallels(this.parallels);
            }

            this.currentIndex = index;
            Parallel newParallel = (Parallel)this.parallels.get(index);
            this.playParallel(newParallel);
        }

    }

    public void previous() {
        if (this.player != null) {
            this.player.stop();
        }

        if (this.hasListener()) {
            // At index 0 nothing is reported or played, though the player has already been
            // stopped.
            if (this.currentIndex != 0) {
                this.listener.onParallelCompleted(this.currentParallel);
                --this.currentIndex;
                this.seekTo(this.currentIndex);
            }
        }

    }

    public boolean isPastLast(int currentPosition) {
        if (this.parallels != null && this.parallels.size() != 0) {
            // With no parallels this reports past-last for any position; otherwise only positions
            // after previousParallel's end count.
            return this.previousParallel != null && this.previousParallel.audio.end < currentPosition;
        } else {
            return true;
        }
    }

    public int size() {
        return this.parallels.size();
    }

    public void onPositionChanged(int position) {
        // Reacts only while active and while the player reports not ready.
        if (this.isActive() && !this.isPlayerReady()) {
            // Running beyond the file's last range logs a warning and advances to the next
            // parallel.
            if (this.isPastLast(position)) {
                Log.w("EPub", "exceedLastParallel detected");
                this.currentParallel.print();
                this.next();
            }

            // The range of the same file that contains the position becomes current and the old
            // one is reported completed; currentIndex is taken from the parallel's own
            // parallelIndex.
            Parallel parallel = this.findParallelAt(this.currentParallel.audio.file, position);
            if (parallel != null && !parallel.isEqual(this.currentParallel)) {
                if (this.currentParallel != null) {
                    this.listener.onParallelCompleted(this.currentParallel);
                }

                this.currentParallel = parallel;
                this.currentIndex = parallel.parallelIndex;
                this.listener.onParallelStart(parallel);
            }
        }

    }

    /**
     * The natural end of a range advances just as next does.
     */
    public void onPlaybackEnded() {
        if (this.hasListener()) {
            this.next();
        }

    }

    public boolean isActive() {
        return this.active;
    }

    public void resumePlayer() {
        this.player.resume();
    }

    public void stopAndReset() {
        this.stopPlayer();
        this.clearParallels();
    }

    public void stopPlayer() {
        // Raises the player's stopRequested flag before stopping it; unlike stopAndReset, the
        // parallels and the active flag are kept.
        this.player.stopRequested = true;
        this.player.stop();
    }

    public void clearParallels() {
        // Also deactivates the controller, so position updates are ignored until the next start.
        this.active = false;
        this.parallels.clear();
    }

    public void releaseAll() {
        // The player is released and nothing here creates a new one.
        this.player.release();
        this.clearParallels();
    }

    public boolean isPlayerReady() {
        return this.player.isReady();
    }

    boolean hasListener() {
        return this.listener != null;
    }

}
