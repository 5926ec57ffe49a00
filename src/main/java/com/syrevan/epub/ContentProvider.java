package com.syrevan.epub;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hands the content server the files of the book.
 */
public interface ContentProvider {
    /**
     * The stream of the file at path (the base directory followed by the request's path), or null
     * when there is no such file.
     */
    InputStream getInputStream(String path) throws IOException;
}
