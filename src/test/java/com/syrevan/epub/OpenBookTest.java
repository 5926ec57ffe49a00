/*
 * Opens the sample and checks the parsed package, the content server's answers and the first
 * scripts sent to the host page. Other tests load a copy whose first page names an external DTD,
 * open a book that is not there, and confirm that detaching shuts both servers.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;

public class OpenBookTest extends ReaderTestBase {
    @Test
    public void opensTheBookServesItsPagesAndShowsTheStartSpread() throws IOException {
        // The custom script is appended to the served fixedScript.js, as the check on the file's
        // end confirms.
        create("sample").setCustomScript("var custom = 1;");
        open();
        int port = Setting.getPort0();
        String base = "http://localhost:" + port + "/sample/OEBPS/";

        assertEquals("Five Fixed Pages", reader.book.title);
        assertEquals(9, reader.book.manifest.size());
        assertEquals(5, reader.book.spine.size());
        assertEquals(base + "page3.xhtml", ((ItemRef) reader.book.spine.get(2)).fullPath);
        // opfDir is the package directory's URL on the content server, without the trailing slash.
        assertEquals(base.substring(0, base.length() - 1), reader.book.opfDir);
        // The fixed page size, 600 by 800, also sizes the host page that is served as blank.html.
        assertEquals(600, reader.book.fixedWidth);
        assertEquals(800, reader.book.fixedHeight);

        String host = get(port, "/blank.html");
        assertTrue(host.startsWith("200 ") && host.contains("width=\"600\" height=\"800\""));
        assertTrue(get(port, "/sample/OEBPS/page2.xhtml").contains("The sun comes up."));
        // The -normal form of a page's URL is served too, and it is the form the frames load.
        assertTrue(get(port, "/sample/OEBPS/page2.xhtml-normal").startsWith("200 "));
        assertTrue(get(port, "/sample/OEBPS/fixedScript.js").contains("function stopPage()"));
        assertTrue(get(port, "/sample/OEBPS/fixedScript.js").endsWith("var custom = 1;"));
        assertTrue(get(port, "/sample/OEBPS/missing.xhtml").startsWith("404 "));

        List<String> sent = scripts();
        assertTrue(sent.contains("loadContentToLeftFrame(0,'" + base + "page1.xhtml-normal');"));
        // Pages 0 and 1 load into the left frame of divs 0 and 1, and div 0 is brought to the
        // front.
        assertTrue(sent.contains("bringDivToFront(0);"));
        assertTrue(sent.contains("loadContentToLeftFrame(1,'" + base + "page2.xhtml-normal');"));
        assertTrue(reader.initialized);
        assertEquals(1, reader.curlView.getCurrentIndex());
        // There is a single page-moved report, for page index 0.
        assertEquals(List.of(0), moves);
    }

    @Test
    public void readsThePageSizeWithoutFetchingTheDtdThatThePageNames() throws IOException {
        Path sample = Path.of("example/book/sample");
        Path copy = Files.createTempDirectory("books").resolve("sample");
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk lists a directory before its contents, so each directory is created,
            // empty, before the files in it are copied.
            for (Path file : (Iterable<Path>) files::iterator) Files.copy(file, copy.resolve(sample.relativize(file).toString()));
        }
        Path page1 = copy.resolve("OEBPS/page1.xhtml");
        // The first page now names an external DTD file, yet its size must still come out as 600
        // by 800.
        Files.writeString(page1, Files.readString(page1).replace("<!DOCTYPE html>", "<!DOCTYPE html SYSTEM \"xhtml11.dtd\">"));
        create(copy.getParent().toString(), "sample");
        open();
        assertEquals(600, reader.book.fixedWidth);
        assertEquals(800, reader.book.fixedHeight);
    }

    @Test
    public void aBookThatIsNotThereLeavesTheViewEmpty() {
        // No book has this name, so after the second layout pass and 3000 ms the view must still
        // be empty.
        create("nothing").requestLayout();
        idle(3000);
        assertFalse(reader.initialized);
        assertTrue(reader.book.spine.isEmpty());
        assertTrue(scripts().isEmpty());
    }

    @Test
    public void detachingStopsBothServers() throws IOException {
        create("sample").setContentProviderForCache(path -> null);
        open();
        int port0 = Setting.getPort0();
        int port1 = Setting.getPort1();
        // A provider that finds nothing makes the cache server answer 404.
        assertTrue(get(port1, "/sample/OEBPS/page1.xhtml").startsWith("404 "));
        close();
        for (int port : new int[] {port0, port1}) {
            // A connection that opens reaches fail(), whose AssertionError is not caught below, so
            // only a refused connection passes.
            try (Socket socket = new Socket("localhost", port)) {
                fail("port " + port + " still answers");
            } catch (IOException refused) {
            }
        }
    }
}
