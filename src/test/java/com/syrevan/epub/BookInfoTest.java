/*
 * Checks, on the sample book, what the opened view reports about the book, the scripts it sends to
 * both frames of a landscape spread, and the colours and images it writes into its host page.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class BookInfoTest extends ReaderTestBase {
    @Test
    public void answersFromTheBookThatWasRead() {
        create("sample");
        open();
        String base = reader.book.opfDir + "/";
        NavPoints toc = reader.getNavPoints();
        assertEquals(5, toc.size());
        assertEquals("Read Aloud", toc.get(2).title);
        assertEquals(base + "page3.xhtml", toc.get(2).href);
        assertEquals(base + "images/cover.png", reader.getCoverURL());
        assertEquals(base + "page5.xhtml", reader.getChapterURL(4));
        // The book has five chapters, indexes 0 to 4, so index 5 is past the end and yields null.
        assertEquals(null, reader.getChapterURL(5));
        assertEquals(5, reader.getNumberOfChaptersInBook());
        assertSame(reader.book, reader.getBook());
        assertFalse(reader.isHeavyBook());
    }

    @Test
    @Config(qualifiers = "land")
    public void sendsPageScriptsToBothFramesOfTheSpread() {
        create("sample");
        open();
        // Clears the scripts sent while opening, so the list below holds only those of the
        // following calls.
        scripts();
        reader.executeJavascript("go()");
        reader.executeJavascript("left()", true);
        reader.startPage(2);
        reader.stopPage(2);
        reader.executeJavascript("say('it\\'s');\nend()", false);
        // One entry per call: with no flag, and for startPage and stopPage, a script goes to both
        // frames, true first; the quote, backslash and newline of the last script arrive escaped
        // inside its single-quoted argument.
        assertEquals(List.of("execute('go()',true); execute('go()',false); ", "execute('left()',true); ",
                "start(2,true); start(2,false); ", "stop(2,true); stop(2,false); ",
                "execute('say(\\'it\\\\\\'s\\');\\nend()',false); "), scripts());
    }

    @Test
    @Config(qualifiers = "land")
    public void showsColoursAndImagesInTheHostPage() {
        create("sample");
        reader.changeBackgroundColor(0xFF112233);
        reader.changeWindowColor(0xFF445566);
        reader.setPagesCenterImage(Bitmap.createBitmap(6, 8, Bitmap.Config.ARGB_8888));
        reader.setPagesStackImage(Bitmap.createBitmap(6, 8, Bitmap.Config.ARGB_8888));
        open();
        // Colours set before open() appear in the host page it builds, with the alpha byte
        // dropped: 0xFF112233 becomes #112233.
        assertTrue(reader.htmlContent.contains("background:#112233"));
        assertTrue(reader.htmlContent.contains("background:#445566"));
        // Both images are embedded as base64 PNG data URIs, one quoted with double quotes and one
        // with single quotes.
        assertTrue(reader.htmlContent.contains("<img src=\"data:image/png;base64,"));
        assertTrue(reader.htmlContent.contains("<img src='data:image/png;base64,"));
    }
}
