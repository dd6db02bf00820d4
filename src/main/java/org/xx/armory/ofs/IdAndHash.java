package org.xx.armory.ofs;

/**
 * ID and security key of a file or directory.
 */
public final class IdAndHash {
    private final long id;
    private final String hash;

    public IdAndHash(long id, String hash) {
        this.id = id;
        this.hash = hash;
    }

    public long getId() {
        return id;
    }

    public String getHash() {
        return hash;
    }
}
