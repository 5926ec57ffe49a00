/*
 * Answers requests from the reader's local content source: serves built-in pages and the script
 * from the host's fields, and when another spine document is requested, schedules the host to open
 * it.
 */
package com.syrevan.epub;

class LocalConnectionListener implements ConnectionListener {
    final EpubReaderView host;

    LocalConnectionListener(EpubReaderView host) { this.host = host; }

    public String getBuiltInContent(String url)
    {
        // Matching is by substring in the order below, so the first name found wins; unknown URLs
        // yield null.
        String result = null;
        if(url.contains("blank.html"))
        {
            result = host.htmlContent;
        }
        else if(url.contains("fixedPages.html"))
        {
            result = host.extraUrl;
        }
        else if(url.contains("jumpPages.html"))
        {
            result = host.extraTitle;
        }
        else if(url.contains("fixedScript.js"))
        {
            result = ResourceLoader.getScriptContent();
            // The host's custom script, when set, is appended after the bundled script.
            if (host.customScript != null) result += host.customScript;
        }
        return result;
    }

    public void connectionRequested(String url) {
        // URLs containing "-normal" and anything that is not an HTML document are ignored.
        if (url.contains("-normal")) return;
        if (!(url.contains("xhtml") || url.contains("html") || url.contains("htm"))) return;
        if (!host.isCurrentPage(url)) {
            host.pendingPageIndex = host.findSpineIndex(url);
            // a document that is not part of the spine opens nothing
            if (host.pendingPageIndex != host.noPageIndex) {
                host.delayHandler.postDelayed(host.pageRunnable, 1);
            }
        }
    }

}
