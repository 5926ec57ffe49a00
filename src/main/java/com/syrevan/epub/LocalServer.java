/*
 * startServer binds a loopback ServerSocket and runs run() on its own thread, which accepts
 * connections until stopServer closes the socket. Each connection gets its own worker thread. The
 * worker reads one request line, skips the headers, and sends a single response with Connection:
 * close. The threads are daemons only when the six-argument constructor asks for it.
 */
package com.syrevan.epub;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP server on the loopback address that serves the book to the web views. Each GET
 * first asks the ConnectionListener for built-in content (and tells it of the request); else the
 * file comes from the ContentProvider. Errors are sent to the Handler.
 */
class LocalServer implements Runnable {
    private final int port;
    private final Handler handler;
    private final String baseDirectory;
    private final ContentProvider provider;
    private final ConnectionListener connectionListener;
    private final boolean daemon;
    private ServerSocket serverSocket;

    LocalServer(int port, Handler handler, String baseDirectory, ContentProvider provider, ConnectionListener connectionListener, boolean daemon) {
        this.port = port;
        this.handler = handler;
        this.baseDirectory = baseDirectory;
        this.provider = provider;
        this.connectionListener = connectionListener;
        this.daemon = daemon;
    }

    LocalServer(int port, Handler handler, String baseDirectory, ContentProvider provider, ConnectionListener connectionListener) {
        this(port, handler, baseDirectory, provider, connectionListener, false);
    }

    void startServer() throws IOException {
        // The backlog is 50, and the socket is bound to the loopback address alone. A port already
        // in use throws here, before any thread starts.
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "LocalServer:" + port);
        thread.setDaemon(daemon);
        thread.start();
    }

    void stopServer() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            report(e);
        }
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                });
                worker.setDaemon(daemon);
                worker.start();
            } catch (IOException e) {
                // Once stopServer has closed the socket, the accept exception that the close
                // causes is not reported and the loop ends. Other accept failures are reported and
                // accepting goes on.
                if (!serverSocket.isClosed()) report(e);
            }
        }
    }

    private void serve(Socket socket) {
        // try-with-resources closes the socket on every path, including the 405 return and any
        // exception.
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            String line;
            // Headers are read up to the blank line and dropped; only the method and target of the
            // request line are used.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {}
            OutputStream out = s.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            // An empty connection with no request line, or a line with fewer than two fields, also
            // gets 405.
            if (parts.length < 2 || !parts[0].equals("GET")) {
                respond(out, "405 Method Not Allowed", "text/plain", new byte[0]);
                return;
            }
            // getPath drops any query and decodes percent escapes, e.g. /sample/a%20b.xhtml?x=1
            // becomes /sample/a b.xhtml.
            String url = URI.create(parts[1]).getPath();
            // the view marks the URLs it loads into its frames with this suffix
            String path = url.endsWith("-normal") ? url.substring(0, url.length() - "-normal".length()) : url;
            // The listener sees the URL with its suffix and the provider the stripped path. The
            // content type also comes from the stripped path, so ch1.xhtml-normal is served as
            // XHTML.
            byte[] body = content(url, path);
            if (body == null) {
                respond(out, "404 Not Found", "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(out, "200 OK", contentType(path), body);
            }
        } catch (Exception e) {
            report(e);
        }
    }

    /**
     * Both listener calls run on each request, so connectionRequested is told even when built-in
     * content is returned; built-in text is sent as UTF-8.
     */
    private byte[] content(String url, String path) throws IOException {
        if (connectionListener != null) {
            String builtIn = connectionListener.getBuiltInContent(url);
            connectionListener.connectionRequested(url);
            if (builtIn != null) return builtIn.getBytes(StandardCharsets.UTF_8);
        }
        // The provider gets baseDirectory plus the URL path, e.g. /data/books and
        // /sample/OEBPS/ch1.xhtml give /data/books/sample/OEBPS/ch1.xhtml. A null stream or
        // FileNotFoundException means 404, while other IOExceptions reach serve's handler.
        try (InputStream in = provider.getInputStream(baseDirectory + path)) {
            return in == null ? null : IoUtils.readFully(in);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        // Content-Length is the byte array's length, so the client knows where the body ends
        // without chunking.
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String contentType(String path) {
        String name = path.toLowerCase();
        // The part after the last dot, lowercased, picks the type; e.g. /OEBPS/Ch1.XHTML gives
        // xhtml.
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "xhtml": return "application/xhtml+xml; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "xml": case "opf": case "ncx": case "smil": return "application/xml; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "svg": return "image/svg+xml";
            case "mp3": return "audio/mpeg";
            case "m4a": case "mp4": return "audio/mp4";
            case "wav": return "audio/wav";
            default: return "application/octet-stream";
        }
    }

    private void report(Exception e) {
        // Errors reach the handler as a message with what 0 carrying the port and the exception's
        // text; with no handler they are dropped.
        if (handler != null) handler.obtainMessage(0, "LocalServer " + port + ": " + e).sendToTarget();
    }
}
