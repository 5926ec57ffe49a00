/*
 * Holds text for the host reader with a loaded flag, starting empty and not loaded.
 */
package com.syrevan.epub;

final class PendingText {
    String text;
    boolean loaded;
    final EpubReaderView host;

    PendingText(EpubReaderView host) {
        this.host = host;
        text = "";
        loaded = false;
    }

    public String getCode() {
        return "GJI";
    }
}
