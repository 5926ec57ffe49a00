/*
 * Parses an unpacked EPUB; fileName must be set and parseXML must run first, because it stores the
 * port and the OPF folder that every later URL and read uses. It finds the OPF through
 * META-INF/container.xml and fills title, manifest and spine from it. It also flags PubCoder
 * output and reads the NCX into navMap. getCoverURL and parseMediaOverlay later reuse that folder
 * and the manifest. Every path becomes a localhost URL on the content server, and reads go either
 * through that URL or straight to the file.
 */
package com.syrevan.epub;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An unpacked EPUB below baseDirectory/fileName: its package (OPF), table of contents and media
 * overlays, read through the content server or, with directRead, from the disk.
 */
public class Book {
    public String fileName;
    public String baseDirectory;
    public String title;
    public ArrayList manifest = new ArrayList();
    public ArrayList spine = new ArrayList();
    /** The URL of the folder that holds the OPF, without a closing slash. */
    public String opfDir;
    public NavPoints navMap = new NavPoints();
    public boolean isPubCoder;
    public int fixedWidth;
    public int fixedHeight;
    public float fixedRatio;
    private final boolean directRead;
    private int port;
    private String opfFolder;

    public Book(boolean directRead) {
        this.directRead = directRead;
    }

    /** Reads the container, the OPF and the NCX; throws IllegalStateException when they can't be read. */
    public void parseXML(int port) {
        this.port = port;
        try {
            Element rootfile = first(read("META-INF/container.xml"), "rootfile");
            String opfPath = rootfile.getAttribute("full-path");
            // For an OPF path such as OEBPS/content.opf the folder is OEBPS/ with its slash kept,
            // so hrefs can be appended directly; an OPF at the root gives an empty folder.
            opfFolder = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
            String folderUrl = url(opfFolder);
            opfDir = folderUrl.substring(0, folderUrl.length() - 1);
            Document opf = read(opfPath);
            Element titleElement = first(opf, "title");
            // Only the first title element in document order counts, trimmed; a book without one
            // gets an empty title rather than null.
            title = titleElement == null ? "" : titleElement.getTextContent().trim();
            NodeList metas = opf.getElementsByTagNameNS("*", "meta");
            for (int i = 0; i < metas.getLength(); i++) {
                Element meta = (Element) metas.item(i);
                // Any meta whose name is generator and whose content contains PubCoder sets the
                // flag, and nothing resets it, so one match suffices.
                if (meta.getAttribute("name").equals("generator") && meta.getAttribute("content").contains("PubCoder")) isPubCoder = true;
            }
            NodeList items = opf.getElementsByTagNameNS("*", "item");
            for (int i = 0; i < items.getLength(); i++) {
                Element element = (Element) items.item(i);
                Item item = new Item();
                item.identifier = element.getAttribute("id");
                item.href = element.getAttribute("href");
                item.mediaType = element.getAttribute("media-type");
                item.properties = element.getAttribute("properties");
                // Kept as null rather than the empty string getAttribute would give, so the spine
                // loop can test for an overlay with a null check.
                item.mediaOverlay = element.hasAttribute("media-overlay") ? element.getAttribute("media-overlay") : null;
                manifest.add(item);
            }
            NodeList refs = opf.getElementsByTagNameNS("*", "itemref");
            for (int i = 0; i < refs.getLength(); i++) {
                ItemRef ref = new ItemRef();
                ref.idref = ((Element) refs.item(i)).getAttribute("idref");
                ref.item = findItem(ref.idref);
                // An itemref whose idref matches no manifest item is dropped, so spine indices
                // count only resolvable pages.
                if (ref.item == null) continue;
                ref.fullPath = url(opfFolder + ref.item.href);
                // An overlay counts only if the id it names is also in the manifest, which
                // parseMediaOverlay relies on when it looks the SMIL up.
                ref.hasMediaOverlay = ref.item.mediaOverlay != null && findItem(ref.item.mediaOverlay) != null;
                spine.add(ref);
            }
            // A toc id that matches no manifest item leaves navMap empty.
            Item ncx = findItem(first(opf, "spine").getAttribute("toc"));
            if (ncx != null) parseNavMap(ncx);
        } catch (Exception e) {
            // Any failure, such as a missing container, malformed XML or a failed read, is wrapped
            // with the book's fileName and keeps its cause.
            throw new IllegalStateException("cannot read the book " + fileName, e);
        }
    }

    private void parseNavMap(Item ncx) throws Exception {
        // NCX src values are relative to the NCX's own folder; e.g. OPF folder OEBPS/, href
        // toc/toc.ncx and src ch1.xhtml give OEBPS/toc/ch1.xhtml on the server.
        String ncxFolder = ncx.href.contains("/") ? ncx.href.substring(0, ncx.href.lastIndexOf('/') + 1) : "";
        NodeList points = read(opfFolder + ncx.href).getElementsByTagNameNS("*", "navPoint");
        // navPoints are taken flat in document order, nested ones included, each taking the first
        // text and content elements below it.
        for (int i = 0; i < points.getLength(); i++) {
            Element point = (Element) points.item(i);
            ChapterEntry entry = new ChapterEntry();
            entry.title = first(point, "text").getTextContent().trim();
            entry.href = url(opfFolder + ncxFolder + first(point, "content").getAttribute("src"));
            navMap.add(entry);
        }
    }

    /** The URL of the manifest item marked cover-image, or null. */
    public String getCoverURL() {
        for (int i = 0; i < manifest.size(); i++) {
            Item item = (Item) manifest.get(i);
            // After parseXML, properties holds an empty string rather than null when absent; the
            // first item whose properties contain cover-image wins.
            if (item.properties != null && item.properties.contains("cover-image")) return url(opfFolder + item.href);
        }
        return null;
    }

    /** The parallels of the spine item's SMIL, in document order, with clip times in ms. */
    public MediaOverlay parseMediaOverlay(ItemRef itemRef) throws Exception {
        MediaOverlay overlay = new MediaOverlay();
        // Meant for spine items with hasMediaOverlay set; the SMIL href is resolved against the
        // OPF folder like every manifest href.
        NodeList pars = read(opfFolder + findItem(itemRef.item.mediaOverlay).href).getElementsByTagNameNS("*", "par");
        for (int i = 0; i < pars.getLength(); i++) {
            Element par = (Element) pars.item(i);
            Element text = first(par, "text");
            Element audio = first(par, "audio");
            // A par that lacks either a text or an audio element is skipped, so every parallel has
            // both.
            if (text == null || audio == null) continue;
            Parallel parallel = new Parallel();
            parallel.text.src = text.getAttribute("src");
            parallel.audio.src = audio.getAttribute("src");
            parallel.audio.begin = parseClock(audio.getAttribute("clipBegin"));
            parallel.audio.end = parseClock(audio.getAttribute("clipEnd"));
            overlay.getParallels().add(parallel);
        }
        return overlay;
    }

    /** A SMIL clock value in ms: a full or partial clock (1:02:03.5, 02:03.5) or a count (3.5s, 500ms, 2min, 1h). */
    static int parseClock(String value) {
        String clock = value.trim();
        // A missing clipBegin or clipEnd reads as an empty string and so becomes 0 ms.
        if (clock.isEmpty()) return 0;
        if (clock.contains(":")) {
            double seconds = 0;
            // Each field multiplies the total so far by 60, so 1:02:03.5 gives (1*60+2)*60+3.5 =
            // 3723.5 s, returned as 3723500 ms.
            for (String part : clock.split(":")) seconds = seconds * 60 + Double.parseDouble(part);
            return (int) Math.round(seconds * 1000);
        }
        // ms is tested before s because 500ms also ends in s; in this order 500ms gives 500 and
        // 2min gives 120000.
        String[][] units = {{"ms", "1"}, {"min", "60000"}, {"h", "3600000"}, {"s", "1000"}};
        for (String[] unit : units) {
            if (clock.endsWith(unit[0])) {
                String number = clock.substring(0, clock.length() - unit[0].length());
                return (int) Math.round(Double.parseDouble(number) * Integer.parseInt(unit[1]));
            }
        }
        // A bare number is seconds, so 3.5 gives 3500.
        return (int) Math.round(Double.parseDouble(clock) * 1000);
    }

    private Item findItem(String id) {
        for (int i = 0; i < manifest.size(); i++) {
            Item item = (Item) manifest.get(i);
            // When ids repeat, the first manifest item with the id wins.
            if (item.identifier.equals(id)) return item;
        }
        return null;
    }

    private String url(String path) {
        // fileName is the first path segment, so the content server, which puts its base directory
        // in front of the request path, looks under baseDirectory/fileName, as directRead does.
        return "http://localhost:" + port + "/" + fileName + "/" + path;
    }

    private Document read(String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // a DOCTYPE's DTD is never fetched
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        // directRead skips the content server and reads baseDirectory/fileName/path from disk;
        // otherwise the same relative path goes through url().
        InputStream in = directRead ? new FileInputStream(new File(baseDirectory + "/" + fileName, path)) : new URL(url(path)).openStream();
        try {
            return builder.parse(in);
        } finally {
            in.close();
        }
    }

    /**
     * Matches by local name in any namespace and at any depth below parent, returning the first in
     * document order, or null when there is none.
     */
    private static Element first(Object parent, String localName) {
        NodeList list = parent instanceof Document ? ((Document) parent).getElementsByTagNameNS("*", localName)
                : ((Element) parent).getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }
}
