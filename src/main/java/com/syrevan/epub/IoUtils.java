/*
 * Stream helpers: copy an input stream to an output in 4096-byte chunks, read a stream fully into
 * a byte array, and expose the platform file and line separators.
 */
package com.syrevan.epub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class IoUtils {
    public static final char FILE_SEPARATOR = File.separatorChar;
    public static final String LINE_SEPARATOR;

    public IoUtils() {
    }

    public static int copy(InputStream input, OutputStream output) throws IOException {
        long count = copyLong(input, output);
        // A count past Integer.MAX_VALUE is reported as -1, although every byte was still copied.
        return count > Integer.MAX_VALUE ? -1 : (int)count;
    }

    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    public static long copyLong(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];

        long count;
        int n;
        // Stops only when read returns -1; neither stream is closed here.
        for(count = 0L; -1 != (n = input.read(buffer)); count += (long)n) {
            output.write(buffer, 0, n);
        }

        return count;
    }

    static {
        // The line separator is whatever PrintWriter.println writes on this platform.
        StringWriter writer = new StringWriter(4);
        PrintWriter printWriter = new PrintWriter(writer);
        printWriter.println();
        LINE_SEPARATOR = writer.toString();
    }
}
