/*
 * On each page change, sets the curl view to mode 2 in double-page layout or mode 1 in single-page
 * layout, when a curl view exists.
 */
package com.syrevan.epub;

class PageChangeListener implements PageListener {
    final EpubReaderView host;

    PageChangeListener(EpubReaderView host) { this.host = host; }

    public void onPageChanged(int newp, int oldp) {
        if (host.curlView != null) {
            if (!host.isSinglePaged()) host.curlView.setViewMode(2);
            else host.curlView.setViewMode(1);
        }
    }
}
