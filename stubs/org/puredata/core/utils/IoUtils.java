/*
 * Stand-in for Pure Data for Android (libpd), which is not on Maven Central: file helpers.
 */
package org.puredata.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Copies the stream into a file of that name in the directory, and closes the stream.
     */
    public static File extractResource(InputStream in, String filename, File directory) throws IOException {
        File file = new File(directory, filename);
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return file;
    }
}
