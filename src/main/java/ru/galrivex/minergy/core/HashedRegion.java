/*
 * A region that also carries a size and a 64-bit hash, both fixed at construction. Hash strings
 * are plain signed decimal, e.g. -5 becomes "-5". The static form lets Bunch format its own hash
 * the same way.
 */
package ru.galrivex.minergy.core;

public class HashedRegion extends Region {
    private final int size;
    private final long hash;

    public HashedRegion(int start, int end, int startLine, int endLine, int size, long hash) {
        super(start, end, startLine, endLine);
        this.size = size;
        this.hash = hash;
    }

    public static final String getHashString(long hash) {
        return Long.toString(hash);
    }

    public String getHashString() {
        return getHashString(getHash());
    }

    public int getSize() {
        return size;
    }

    public long getHash() {
        return hash;
    }
}
