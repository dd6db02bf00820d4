/*
 * Wraps an HTTP response by reading its status and whole UTF-8 body at construction time. Later
 * calls can therefore parse the content without touching the connection again. Each as method
 * first rejects non-2xx responses with an IllegalStateException that carries the status and body.
 * It then parses the body with Jackson into untyped maps and converts them field by field into
 * FileObject or IdAndHash. Missing or mistyped fields become zero or an empty string instead of
 * failing.
 */
package org.xx.armory.ofs.client.httpclient;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.SysUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.ofs.FileObject;
import org.xx.armory.ofs.IdAndHash;
import org.xx.armory.ofs.client.Result;

final class ResultImpl implements Result {
    /**
     * Created once and shared by all instances; it is used only for reads after the static block
     * runs.
     */
    private static final ObjectMapper JSON_MAPPER;
    /**
     * LinkedHashMap keeps JSON keys in document order, with values left as Jackson's generic
     * objects.
     */
    private static final MapType STRING_MAP_TYPE;
    private static final CollectionType STRING_MAP_LIST_TYPE;

    static {
        JSON_MAPPER = createObjectMapper();
        STRING_MAP_TYPE = JSON_MAPPER.getTypeFactory().constructMapType(
            LinkedHashMap.class, String.class, Object.class);
        STRING_MAP_LIST_TYPE = JSON_MAPPER.getTypeFactory().constructCollectionType(
            ArrayList.class, STRING_MAP_TYPE);
    }

    private static ObjectMapper createObjectMapper() {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private final Logger logger = LoggerFactory.getLogger(ResultImpl.class);

    private final int statusCode;
    private final String statusText;
    /**
     * True only for statuses 200 to 299.
     */
    private final boolean ok;
    private final String content;

    ResultImpl(HttpResponse httpResponse) {
        Validators.notNull(httpResponse, "httpResponse");

        StatusLine statusLine = httpResponse.getStatusLine();
        // A response without a status line is treated as failed, with code 0 and empty text and
        // content.
        if (statusLine == null) {
            statusCode = 0;
            statusText = "";
            content = "";
            ok = false;
        } else {
            statusCode = statusLine.getStatusCode();
            statusText = statusLine.getReasonPhrase();
            String content = "";
            try {
                if (httpResponse.getEntity() != null) {
                    // The body is read eagerly so the entity is consumed here. A read failure is
                    // rethrown unchecked, and OfsWebRequest's catch-all wraps it as a
                    // FileSystemException.
                    content = SysUtils.readString(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8);
                }
            } catch (IOException ex) {
                logger.error("cannot read content from response", ex);
                throw new UncheckedIOException(ex);
            }
            this.content = content;
            ok = (statusCode >= 200 && statusCode < 300);
        }
    }

    /**
     * For example, a 404 with body x gives {status_code=404,status_text=Not Found,response=x}.
     */
    private String formatStatusError() {
        if (ok) return "";
        return "{status_code=" + statusCode +
            ",status_text=" + statusText +
            ",response=" + content + "}";
    }
    /**
     * Fractional JSON numbers are truncated, so 12.7 becomes 12. Strings such as "12", as well as
     * missing keys and JSON null, all yield 0.
     */
    private long longValue(Map<String, Object> map, String key) {
        Validators.notNull(map, "map");
        Validators.notBlank(key, "key");

        Object value = map.get(key);

        if (value != null) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            } else {
                return 0L;
            }
        } else {
            return 0L;
        }
    }
    /**
     * ORs the numeric elements of a JSON array into one bit set; [1, 4] gives 5. Non-numeric
     * elements count as 0, and a non-array value gives 0.
     */
    private long fileAttributes(Map<String, Object> map, String key) {
        Validators.notNull(map, "map");
        Validators.notBlank(key, "key");

        Object value = map.get(key);

        if (value instanceof Collection) {
            return ((Collection<?>) value).stream()
                .mapToLong(r -> (r instanceof Number) ? ((Number) r).longValue() : 0L)
                .reduce(0L, (r, i) -> r | i);
        } else {
            return 0L;
        }
    }
    /**
     * Non-string values are converted with String.valueOf, so 5 becomes "5". A missing key or JSON
     * null gives an empty string.
     */
    private String stringValue(Map<String, Object> map, String key) {
        Validators.notNull(map, "map");
        Validators.notBlank(key, "key");

        Object value = map.get(key);

        return (value != null) ? String.valueOf(value) : "";
    }
    private FileObject mapToFileObject(Map<String, Object> map) {
        if (map != null) {
            return new FileObject(
                longValue(map, "id"),
                longValue(map, "objectId"),
                longValue(map, "fileType"),
                longValue(map, "parentId"),
                stringValue(map, "name"),
                longValue(map, "size"),
                new Date(longValue(map, "lastModifiedTime")),
                stringValue(map, "description"),
                null,
                fileAttributes(map, "attributes"),
                stringValue(map, "hash")
            );
        } else {
            // Reached when the parsed JSON value is null.
            return null;
        }
    }
    private IdAndHash mapToIdAndHash(Map<String, Object> map) {
        if (map != null) {
            return new IdAndHash(longValue(map, "id"), stringValue(map, "hash"));
        } else {
            return null;
        }
    }

    @Override
    public FileObject asFileObject() {
        if (!ok) {
            throw new IllegalStateException(formatStatusError());
        }

        Map<String, Object> map;
        try {
            map = JSON_MAPPER.readValue(content, STRING_MAP_TYPE);
        } catch (IOException ex) {
            throw new IllegalStateException("cannot parse content as json object", ex);
        }

        return mapToFileObject(map);
    }
    @Override
    public IdAndHash asIdAndHash() {
        if (!ok) {
            throw new IllegalStateException(formatStatusError());
        }

        Map<String, Object> map;
        try {
            map = JSON_MAPPER.readValue(content, STRING_MAP_TYPE);
        } catch (IOException ex) {
            throw new IllegalStateException("cannot parse content as json object", ex);
        }

        return mapToIdAndHash(map);
    }
    @Override
    public List<FileObject> asFileObjectList() {
        if (!ok) {
            throw new IllegalStateException(formatStatusError());
        }

        List<Map<String, Object>> values;
        try {
            // Each array element becomes a map. A null element maps to a null entry in the
            // returned list.
            values = JSON_MAPPER.readValue(content, STRING_MAP_LIST_TYPE);
        } catch (IOException ex) {
            throw new IllegalStateException("cannot parse content as json array", ex);
        }

        return values.stream().map(this::mapToFileObject).collect(Collectors.toList());
    }
}
