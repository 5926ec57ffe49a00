package com.syrevan.epub;

/**
 * Consulted by LocalServer for each request path, before the content provider.
 */
interface ConnectionListener {
    /** Content the view makes itself for this path, or null when the book has to serve it. */
    String getBuiltInContent(String url);

    void connectionRequested(String url);
}
