package com.syrevan.epub;

/**
 * Told of a tap that neither turns a page nor is part of a swipe, at its position in the view.
 */
public interface ClickListener {
    void onClick(int x, int y);
}
