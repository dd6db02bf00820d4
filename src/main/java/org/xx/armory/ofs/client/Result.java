package org.xx.armory.ofs.client;

import java.util.List;

import org.xx.armory.ofs.FileObject;
import org.xx.armory.ofs.IdAndHash;

/**
 * Parsed view of one HTTP response. Every accessor first checks for a 2xx status and throws
 * IllegalStateException otherwise, so callers need no separate status check.
 */
public interface Result {
    /**
     * Gets file object from a json object.
     *
     * @return The file object.
     * @throws IllegalStateException If the status code of HTTP is not <em>2xx</em>,
     *                               or any other error occurred while parsing.
     */
    FileObject asFileObject();
    /**
     * Gets ID and hash from a json object.
     *
     * @return ID and hash.
     * @throws IllegalStateException If the status code of HTTP is not <em>2xx</em>,
     *                               or any other error occurred while parsing.
     */
    IdAndHash asIdAndHash();
    /**
     * Gets file object list from a json array.
     *
     * @return The file object list.
     * @throws IllegalStateException If the status code of HTTP is not <em>2xx</em>,
     *                               or any other error occurred while parsing.
     */
    List<FileObject> asFileObjectList();
}
