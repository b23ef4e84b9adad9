package com.fenvevo.merchant.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the bytes of a stream. */
public class InputStreamUtil {

    /** All the bytes left in the stream. */
    public static byte[] getBytesFromInputStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** The next count bytes of the stream, fewer where it ends first. */
    public static byte[] getBytesFromInputStream(InputStream stream, int count) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[Math.min(count, 8192)];
        int left = count;
        int read;
        while (left > 0 && (read = stream.read(buffer, 0, Math.min(left, buffer.length))) != -1) {
            out.write(buffer, 0, read);
            left -= read;
        }
        return out.toByteArray();
    }
}
