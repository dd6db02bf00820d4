package org.xx.armory.ofs;

/**
 * Thrown when an operation of the object file system fails.
 */
public class FileSystemException extends RuntimeException {
    public FileSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
