package com.syrevan.epub;

import java.io.ByteArrayOutputStream;

/**
 * Collects the bytes written to it, such as a compressed PNG.
 */
class PngByteBuffer extends ByteArrayOutputStream {
    byte[] getBytes() {
        return toByteArray();
    }
}
