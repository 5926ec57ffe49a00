/*
 * Builds the reader view from the launching intent's two extras and makes it the activity's whole
 * content. Its content provider reads each requested path straight from disk. Its listener prints
 * the page index and chapter page count on each move.
 */
package com.syrevan.epub.example;

import android.app.Activity;
import android.os.Bundle;

import com.syrevan.epub.ContentProvider;
import com.syrevan.epub.EpubReaderView;
import com.syrevan.epub.PageInformation;
import com.syrevan.epub.PageMovedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the unpacked book named by the extra "bookName" in the folder "baseDirectory", and prints
 * each page move.
 */
public class ReaderActivity extends Activity {
    public EpubReaderView reader;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reader = new EpubReaderView(this);
        reader.baseDirectory = getIntent().getStringExtra("baseDirectory");
        reader.bookName = getIntent().getStringExtra("bookName");
        reader.setContentProvider(new ContentProvider() {
            public InputStream getInputStream(String path) throws IOException {
                // A missing path, or one that names a folder, gives null rather than an exception,
                // and the content server answers that with 404.
                return new File(path).isFile() ? new FileInputStream(path) : null;
            }
        });
        reader.setPageMovedListener(new PageMovedListener() {
            public void onPageMoved(PageInformation info) {
                System.out.println("moved to page " + info.pageIndex + " of " + info.numberOfPagesInChapter);
            }
        });
        setContentView(reader);
    }
}
