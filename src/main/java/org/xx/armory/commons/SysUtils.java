package org.xx.armory.commons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

public final class SysUtils {
    private SysUtils() {
    }

    /**
     * Creates a new empty temporary file.
     *
     * @return The new file, which the caller owns.
     * @throws UncheckedIOException If the file cannot be created.
     */
    public static File createTemporaryFile() {
        try {
            return File.createTempFile("armory-", ".tmp");
        } catch (IOException ex) {
            throw new UncheckedIOException("cannot create temporary file", ex);
        }
    }
    /**
     * Reads the whole stream as a string, then closes it.
     */
    public static String readString(InputStream stream, Charset charset) throws IOException {
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), charset);
        }
    }
}
