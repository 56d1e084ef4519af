/*
 * A digest that also keeps its source file and the list of smaller digests it spans, and can be
 * iterated over that list; isBlock returns true to tell it apart from a plain Digest. Its size and
 * hash are passed in rather than computed from the list.
 */
package ru.galrivex.minergy.core;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BlockDigest extends Digest implements Iterable<Digest> {
    protected JavaFile javaFile;
    protected final List<Digest> digests;

    /**
     * Orders blocks by the file's full name (project name, "//", file name) and then by start
     * offset within that file; e.g. two blocks in one file starting at 40 and 12 sort as 12, 40.
     */
    public static final Comparator<BlockDigest> COMPARATOR = new Comparator<BlockDigest>() {
        @Override
        public int compare(BlockDigest b1, BlockDigest b2) {
            int res = b1.getJavaFile().getFullName().compareTo(b2.getJavaFile().getFullName());
            if (res != 0) {
                return res;
            }
            return Integer.compare(b1.getStart(), b2.getStart());
        }
    };

    public BlockDigest(JavaFile javaFile, List<Digest> digests, int start, int end, int startLine, int endLine, int size, long hash) {
        super(start, end, startLine, endLine, size, hash);
        this.javaFile = javaFile;
        this.digests = digests;
    }

    @Override
    public Iterator<Digest> iterator() {
        return digests.iterator();
    }

    public int getDigestCount() {
        return digests.size();
    }

    @Override
    public boolean isBlock() {
        return true;
    }

    public JavaFile getJavaFile() {
        return javaFile;
    }

    public List<Digest> getDigests() {
        return digests;
    }
}
