package org.xx.armory.ofs;

import java.util.Date;

/**
 * A file or directory of the object file system.
 */
public final class FileObject {
    private final long id;
    private final long objectId;
    private final long fileType;
    private final long parentId;
    private final String name;
    private final long size;
    private final Date lastModifiedTime;
    private final String description;
    private final String owner;
    private final long attributes;
    private final String hash;

    /**
     * @param owner      Who owns the file, not carried by the web server's answers.
     * @param attributes Bit flags of the file.
     */
    public FileObject(long id, long objectId, long fileType, long parentId, String name, long size,
                      Date lastModifiedTime, String description, String owner, long attributes, String hash) {
        this.id = id;
        this.objectId = objectId;
        this.fileType = fileType;
        this.parentId = parentId;
        this.name = name;
        this.size = size;
        this.lastModifiedTime = lastModifiedTime;
        this.description = description;
        this.owner = owner;
        this.attributes = attributes;
        this.hash = hash;
    }

    public long getId() {
        return id;
    }

    public long getObjectId() {
        return objectId;
    }

    public long getFileType() {
        return fileType;
    }

    public long getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public Date getLastModifiedTime() {
        return lastModifiedTime;
    }

    public String getDescription() {
        return description;
    }

    public String getOwner() {
        return owner;
    }

    public long getAttributes() {
        return attributes;
    }

    public String getHash() {
        return hash;
    }
}
