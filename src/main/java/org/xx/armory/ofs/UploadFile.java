package org.xx.armory.ofs;

import java.io.InputStream;

/**
 * A file to be uploaded, closed once it is sent.
 */
public interface UploadFile extends AutoCloseable {
    String getFileName();

    InputStream openForRead();
}
