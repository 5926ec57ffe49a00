/*
 * Consumes every long click on the view it is attached to by returning true.
 */
package com.syrevan.epub;

import android.view.View;

class LongClickBlocker2 implements View.OnLongClickListener {
    final BookView host;

    LongClickBlocker2(BookView host) { this.host = host; }

    public boolean onLongClick(View view) { return true; }
}
