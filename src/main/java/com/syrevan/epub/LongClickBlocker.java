/*
 * Long-click listener that swallows every long press on the view it is attached to.
 */
package com.syrevan.epub;

import android.view.View;

class LongClickBlocker implements View.OnLongClickListener {
    final EpubReaderView host;

    LongClickBlocker(EpubReaderView host) { this.host = host; }

    /**
     * Returning true marks the long click as consumed, so no default handling follows.
     */
    public boolean onLongClick(View view) { return true; }
}
