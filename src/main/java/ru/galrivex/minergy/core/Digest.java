/*
 * A hashed region for one unit of source; isBlock returns false here and true in BlockDigest.
 * HASH_COMPARATOR sorts by hash and breaks ties by start offset, so digests with equal hashes line
 * up in source order; e.g. hash@start pairs 7@30, 7@5 and 3@90 sort as 3@90, 7@5, 7@30.
 */
package ru.galrivex.minergy.core;

import java.util.Comparator;

public class Digest extends HashedRegion {
    public Digest(int start, int end, int startLine, int endLine, int size, long hash) {
        super(start, end, startLine, endLine, size, hash);
    }

    public boolean isBlock() {
        return false;
    }

    public static final Comparator<Digest> START_COMPARATOR = new Comparator<Digest>() {
        @Override
        public int compare(Digest d1, Digest d2) {
            return Long.compare(d1.getStart(), d2.getStart());
        }
    };

    public static final Comparator<Digest> HASH_COMPARATOR = new Comparator<Digest>() {
        @Override
        public int compare(Digest d1, Digest d2) {
            int res = Long.compare(d1.getHash(), d2.getHash());
            if (res != 0) {
                return res;
            }
            return START_COMPARATOR.compare(d1, d2);
        }
    };
}
