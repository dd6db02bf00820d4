package org.xx.armory.ofs.client;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.http.HttpUtils;
import org.xx.armory.ofs.FileObject;
import org.xx.armory.ofs.IdAndHash;
import org.xx.armory.ofs.client.httpclient.OfsWebRequest;

/**
 * A client for OFS which can work with a web-based OFS server.
 */
public abstract class OfsRequest {
    /**
     * Guards the one-time load of the base URL from configuration. An empty string means it is not
     * loaded yet.
     */
    private final static Object baseUrlLocker;
    private static String baseUrl;
    static {
        baseUrlLocker = new Object();
        baseUrl = "";
    }

    private final Logger logger = LoggerFactory.getLogger(OfsRequest.class);

    /**
     * Each call returns a new client. Instances share nothing except the cached base URL.
     */
    public static OfsRequest getInstance() {
        return new OfsWebRequest();
    }
    /**
     * Builds the address of a directory or file. An id of 0 selects the root form, which needs
     * positive objectId and fileType: 7 and 2 give base + "/root?object-id=7&file-type=2". Any
     * other id needs a non-blank hash and ignores objectId and fileType, giving base + "/15/ab".
     */
    protected final String url(long objectId, long fileType, long id, String hash) {
        Validators.greaterThanOrEqual(id, "id", 0L);

        // Ensure base-url has loaded.
        String baseUrl_ = baseUrl;
        if (baseUrl_.isEmpty()) {
            synchronized(baseUrlLocker) {
                // Re-read under the lock so that only one thread loads from configuration.
                // Repeating the trim and prefix steps on an already loaded value leaves it
                // unchanged.
                baseUrl_ = baseUrl;
                if (baseUrl_.isEmpty()) {
                    baseUrl_ = ConfigurationManager.getConfiguration().getApp().getString("ofs.url");
                }

                baseUrl_ = StringUtils.trimToEmpty(baseUrl_);
                if (!baseUrl_.startsWith("http://") && !baseUrl_.startsWith("https://")) {
                    baseUrl_ = "http://" + baseUrl_;
                }

                baseUrl = baseUrl_;
            }
        }

        if (id == 0) {
            Validators.greaterThan(objectId, "objectId", 0L);
            Validators.greaterThan(fileType, "fileType", 0L);

            return baseUrl + "/root?object-id=" + objectId + "&file-type=" + fileType;
        } else {
            hash = Validators.notBlank(hash, "hash").trim();

            return baseUrl + "/" + id + "/" + hash;
        }
    }
    /**
     * Appends parameters with "&" if url already has a query, and "?" otherwise. A blank url
     * yields "". Null or empty parameters leave url unchanged apart from trimming.
     */
    protected final String normalizeUrl(String url, Map<String, String> parameters) {
        url = StringUtils.trimToEmpty(url);
        if (url.isEmpty()) return "";

        if (parameters != null && parameters.size() != 0) {
            String queryString = "";
            try {
                queryString = HttpUtils.encodeFormEncoded(parameters);
            } catch (UnsupportedEncodingException ex) {
                logger.warn("cannot encode form", ex);
            }

            if (url.contains("?")) {
                return url + "&" + queryString;
            } else {
                return url + "?" + queryString;
            }
        } else {
            return url;
        }
    }

    /**
     * List files or directories in a directory.
     *
     * @param objectId The object ID.
     * @param fileType The file type.
     * @param id       The file ID, the root directory is 0.
     * @param hash     The object security key, must match while {@code id} is not 0.
     * @return All files or directories under the specific directory.
     * @throws org.xx.armory.ofs.FileSystemException If any error occurred.
     */
    public abstract Collection<FileObject> list(long objectId, long fileType, long id, String hash);
    /**
     * Makes directory.
     *
     * @param objectId The object ID.
     * @param fileType The file type.
     * @param parentId The parent file ID, the root directory is 0.
     * @param hash     The object security key, must match while {@code parentId} is not 0.
     * @param name     The directory name.
     * @return Id and hash of new created file.
     * @throws org.xx.armory.ofs.FileSystemException If any error occurred.
     */
    public abstract IdAndHash mkdir(long objectId, long fileType, long parentId, String hash, String name);
    /**
     * Uploads file.
     *
     * @param objectId          The object ID.
     * @param fileType          The file type.
     * @param parentId          The parent file ID, the root directory is 0.
     * @param hash              The object security key, must match while {@code parentId} is not 0.
     * @param fileName          The file name without path.
     * @param description       The file description.
     * @param fileContentStream Will read file content from this stream.
     * @return Id and hash of new created file.
     * @throws org.xx.armory.ofs.FileSystemException If any error occurred.
     */
    public abstract IdAndHash upload(long objectId, long fileType, long parentId, String hash, String fileName,
                                     String description, InputStream fileContentStream);
    /**
     * Removes files or directories.
     *
     * @param objectId The object ID.
     * @param fileType The file type.
     * @param id       The file ID, the root directory is 0.
     * @param hash     The object security key, must match while {@code id} is not 0.
     * @return Id and hash returned by the server.
     */
    public abstract IdAndHash delete(long objectId, long fileType, long id, String hash);
    /**
     * Downloads file.
     *
     * @param id   The file ID.
     * @param hash The object security key.
     * @return A temporary file holding the file content.
     * @throws org.xx.armory.ofs.FileSystemException If any error occurred.
     */
    public abstract File download(long id, String hash);
}
