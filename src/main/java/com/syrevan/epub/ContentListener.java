package com.syrevan.epub;

/**
 * The older name of ContentProvider, kept for callers that hand one in with setContentListener.
 */
public interface ContentListener extends ContentProvider {
}
