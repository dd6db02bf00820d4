/*
 * Implements the OFS client over HTTP with Apache HttpClient. Each public operation first builds
 * its address with the inherited url helper. It then runs a GET, POST or DELETE through a private
 * helper that creates a new HttpClient for that one request. The response is wrapped in a
 * ResultImpl and turned into domain objects. Any failure along the way is rethrown as a
 * FileSystemException carrying the request URL. Uploads are sent as multipart bodies whose
 * caller-supplied stream is closed once the request finishes.
 */
package org.xx.armory.ofs.client.httpclient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MinimalField;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.SysUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.ofs.FileObject;
import org.xx.armory.ofs.FileSystemException;
import org.xx.armory.ofs.IdAndHash;
import org.xx.armory.ofs.UploadFile;
import org.xx.armory.ofs.client.OfsRequest;
import org.xx.armory.ofs.client.Result;

/**
 * Client of Object File System (bundled with {@literal Apache HttpComponents Client}).
 */
public final class OfsWebRequest extends OfsRequest {
    /**
     * Shared by every client built in createHttpClient. Values are in milliseconds: 5 s to
     * connect, 2 s to lease a connection and 8 s of socket inactivity.
     */
    private final static RequestConfig REQUEST_CONFIG;

    static {
        REQUEST_CONFIG = RequestConfig.custom()
            .setExpectContinueEnabled(true)
            .setContentCompressionEnabled(true)
            .setConnectTimeout(5_000)
            .setConnectionRequestTimeout(2_000)
            .setSocketTimeout(8_000)
            .build();
    }

    /**
     * Escapes double quotes, backslashes and carriage returns with a backslash so a value can sit
     * inside a quoted header parameter; for example a"b becomes a\"b. Null is returned as null.
     */
    private static String encodeForHeader(String value) {
        if (value == null) return null;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char x = value.charAt(i);

            if (x == '"' || x == '\\' || x == '\r') {
                sb.append("\\");
            }
            sb.append(x);
        }

        return sb.toString();
    }

    private final Logger logger = LoggerFactory.getLogger(OfsWebRequest.class);

    /**
     * Builds a fresh client on each call, with the standard retry handler and redirect strategy,
     * so no connection state is shared between requests.
     */
    private HttpClient createHttpClient() {
        return HttpClientBuilder.create()
            .setUserAgent(getClass().toString())
            .setRetryHandler(StandardHttpRequestRetryHandler.INSTANCE)
            .setDefaultRequestConfig(REQUEST_CONFIG)
            .setRedirectStrategy(DefaultRedirectStrategy.INSTANCE)
            .build();
    }
    /**
     * The response body is read in full by the ResultImpl constructor before this method returns.
     */
    private Result httpGet(String url, Map<String, String> parameters) throws IOException {
        url = normalizeUrl(url, parameters);
        logger.trace("GET OFS \"{}\"", url);

        HttpClient httpClient = createHttpClient();
        HttpGet httpGet = new HttpGet(url);

        return new ResultImpl(httpClient.execute(httpGet));
    }
    /**
     * Streams the response body straight into the given file instead of buffering it as a string.
     */
    private void httpGetFile(String url, Map<String, String> parameters, File file) throws IOException {
        url = normalizeUrl(url, parameters);
        logger.trace("DOWNLOAD OFS \"{}\"", url);

        HttpClient httpClient = createHttpClient();
        HttpGet httpGet = new HttpGet(url);
        HttpResponse response = httpClient.execute(httpGet);
        StatusLine statusLine = response.getStatusLine();
        // On a non-2xx status the body is consumed first so the connection is released, and then
        // an IOException is thrown; the target file is left untouched in that case.
        if (statusLine.getStatusCode() < 200 || statusLine.getStatusCode() >= 300) {
            EntityUtils.consume(response.getEntity());
            throw new IOException("cannot download, " + statusLine);
        }

        try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
            // A response without an entity still produces the file, which is then empty.
            if (response.getEntity() != null) {
                response.getEntity().writeTo(outputStream);
            }
            outputStream.flush();
        }
    }
    /**
     * Same flow as httpGet, only with the DELETE method.
     */
    private Result httpDelete(String url, Map<String, String> parameters) throws IOException {
        url = normalizeUrl(url, parameters);
        logger.trace("DELETE \"{}\"", url);

        HttpClient httpClient = createHttpClient();
        HttpDelete httpDelete = new HttpDelete(url);

        return new ResultImpl(httpClient.execute(httpDelete));
    }
    @SuppressWarnings("SameParameterValue")
    private Result httpPost(String url, Map<String, String> parameters,
                            Map<String, String> values, Map<String, UploadFile> files) throws IOException {
        url = normalizeUrl(url, parameters);
        logger.trace("POST OFS \"{}\" values={}, files={}", url, values, files);

        HttpClient httpClient = createHttpClient();
        HttpPost httpPost = new HttpPost(url);

        // Tracks whether any field or file part was actually added, so a POST with nothing to send
        // goes out without a body.
        boolean entityIsNotNull = false;
        HttpEntity httpEntity;
        // With no files the body is URL-encoded form data; otherwise a multipart body is built.
        if (files == null || files.size() <= 0) {
            EntityBuilder entityBuilder = EntityBuilder.create()
                .setContentType(ContentType.APPLICATION_FORM_URLENCODED.withCharset(StandardCharsets.UTF_8));
            if (values != null && values.size() > 0) {
                List<NameValuePair> nameValuePairs = values.entrySet().stream()
                    .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList());
                if (!nameValuePairs.isEmpty()) {
                    entityBuilder.setParameters(nameValuePairs);
                    entityIsNotNull = true;
                }
            }

            httpEntity = entityBuilder.build();
        } else {
            // Text fields whose key or value is blank after trimming are skipped rather than sent
            // empty.
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create()
                .setContentType(ContentType.MULTIPART_FORM_DATA)
                .setCharset(StandardCharsets.UTF_8);

            if (values != null && values.size() > 0) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    String key = StringUtils.trimToEmpty(entry.getKey());
                    String value = StringUtils.trimToEmpty(entry.getValue());
                    if (key.isEmpty() || value.isEmpty()) continue;

                    entityBuilder.addTextBody(key, value, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
                    entityIsNotNull = true;
                }
            }

            for (Map.Entry<String, UploadFile> entry : files.entrySet()) {
                String key = StringUtils.trimToEmpty(entry.getKey());
                UploadFile file = entry.getValue();
                // Entries with a blank key or a null file are skipped, but they are still closed
                // in the finally block below unless the file is null.
                if (key.isEmpty() || file == null) continue;

                ContentType mimeType = ContentType.create("application/octet-stream", StandardCharsets.UTF_8);
                FormBodyPart formBodyPart = FormBodyPartBuilder.create(
                    key, new InputStreamBody(file.openForRead(), mimeType, file.getFileName())
                ).build();

                String dispositionHeaderName = "Content-Disposition";
                // The builder's default Content-Disposition is replaced with a filename* parameter
                // that carries the UTF-8 percent-encoded name. URLEncoder turns spaces into '+',
                // so they are rewritten as %20; for example "a b.txt" becomes
                // filename*=UTF-8''a%20b.txt.
                formBodyPart.getHeader().removeFields(dispositionHeaderName);
                String dispositionValue = "form-data; name=\"" + encodeForHeader(key) + "\"; " +
                    "filename*=UTF-8''" + URLEncoder.encode(file.getFileName(), "UTF-8").replace("+", "%20");
                formBodyPart.getHeader().addField(new MinimalField(dispositionHeaderName, dispositionValue));

                entityBuilder.addPart(formBodyPart);
                entityIsNotNull = true;
            }

            httpEntity = entityBuilder.build();
        }

        if (entityIsNotNull) {
            httpPost.setEntity(httpEntity);
        }

        // Closing happens after execute has returned, by which time the entity has been written to
        // the server and ResultImpl has read the reply. Close failures are only logged, so they
        // never hide the result or the original exception.
        try {
            return new ResultImpl(httpClient.execute(httpPost));
        } finally {
            if (files != null && files.size() > 0) {
                for (UploadFile file : files.values()) {
                    if (file == null) continue;

                    try {
                        file.close();
                    } catch (Exception ex) {
                        logger.warn("cannot close upload file: " + file.getFileName());
                    }
                }
            }
        }
    }

    /**
     * A root listing uses id 0 together with a positive objectId and fileType. Non-2xx replies
     * surface from asFileObjectList as IllegalStateException and are wrapped here like I/O errors.
     */
    @Override
    public Collection<FileObject> list(long objectId, long fileType, long id, String hash) {
        String url = url(objectId, fileType, id, hash);

        try {
            return httpGet(url, null).asFileObjectList();
        } catch (Exception ex) {
            throw new FileSystemException("cannot list files of " + url, ex);
        }
    }
    @Override
    public IdAndHash mkdir(long objectId, long fileType, long parentId, String hash, String name) {
        name = Validators.notBlank(name, "name").trim();

        // Validation errors from url and from the name check are thrown before the try block, so
        // they reach the caller unwrapped.
        String url = url(objectId, fileType, parentId, hash);
        Map<String, String> values = new HashMap<>();
        // The server receives the action and directory name as form fields in the POST body, not
        // in the query string.
        values.put("action", "mkdir");
        values.put("name", name);

        try {
            return httpPost(url, null, values, null).asIdAndHash();
        } catch (Exception ex) {
            throw new FileSystemException("cannot make directory " + name + " at " + url, ex);
        }
    }
    @Override
    public IdAndHash upload(long objectId, long fileType, long parentId, String hash,
                        String fileName, String description, InputStream fileContentStream) {
        fileName = Validators.notBlank(fileName, "fileName").trim();
        description = StringUtils.trimToEmpty(description);
        Validators.notNull(fileContentStream, "fileContentStream");

        String url = url(objectId, fileType, parentId, hash);
        Map<String, String> values = new HashMap<>();
        // An empty description is left out of the form entirely.
        if (!description.isEmpty()) {
            values.put("description", description);
        }
        Map<String, UploadFile> files = new HashMap<>();
        // The caller's stream is wrapped under the multipart field "file" and is closed by
        // httpPost when the request ends.
        files.put("file", new StreamUploadFile(fileName, fileContentStream));

        try {
            return httpPost(url, null, values, files).asIdAndHash();
        } catch (Exception ex) {
            throw new FileSystemException("cannot upload file to " + url, ex);
        }
    }
    /**
     * Uses the HTTP DELETE method on the same address that list would use for this id and hash.
     */
    @Override
    public IdAndHash delete(long objectId, long fileType, long id, String hash) {
        String url = url(objectId, fileType, id, hash);

        try {
            return httpDelete(url, null).asIdAndHash();
        } catch (Exception ex) {
            throw new FileSystemException("cannot delete " + url, ex);
        }
    }
    @Override
    public File download(long id, String hash) {
        // The temporary file is created before the URL is validated or the request is sent.
        File result = SysUtils.createTemporaryFile();

        // Passing zero for objectId and fileType means an id of 0 fails the objectId check in url,
        // so only non-root files can be downloaded.
        String url = url(0L, 0L, id, hash);
        try {
            httpGetFile(url, null, result);
        } catch (Exception ex) {
            throw new FileSystemException("cannot download " + url, ex);
        }

        return result;
    }

    /**
     * Adapts a single caller-provided stream to UploadFile. openForRead returns that same stream
     * on each call, so its content can be read only once.
     */
    private static class StreamUploadFile implements UploadFile {
        private String fileName;
        private InputStream stream;

        public StreamUploadFile(String fileName, InputStream stream) {
            this.fileName = Validators.notBlank(fileName, "fileName").trim();
            this.stream = Validators.notNull(stream, "stream");
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public InputStream openForRead() {
            return stream;
        }

        /**
         * Uploads only read their content, so writing is not supported.
         */
        public OutputStream openForWrite() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() throws Exception {
            if (stream != null) {
                stream.close();
            }
        }
    }
}
