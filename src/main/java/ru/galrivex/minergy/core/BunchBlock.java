/*
 * A region of one file covering a consecutive run of digests, used as a member of a Bunch and
 * iterable over those digests. Its comparator orders by the file's full name and then by start
 * offset, the same ordering BlockDigest uses.
 */
package ru.galrivex.minergy.core;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BunchBlock extends Region implements Iterable<Digest> {
    public static final Comparator<BunchBlock> COMPARATOR = new Comparator<BunchBlock>() {
        @Override
        public int compare(BunchBlock b1, BunchBlock b2) {
            int res = b1.getJavaFile().getFullName().compareTo(b2.getJavaFile().getFullName());
            if (res != 0) {
                return res;
            }
            return Integer.compare(b1.getStart(), b2.getStart());
        }
    };

    protected JavaFile javaFile;
    protected List<Digest> digests;

    public BunchBlock(JavaFile javaFile, List<Digest> digests) {
        // The span runs from the first digest's start and start line to the last digest's end and
        // end line. The list must therefore be non-empty and ordered by position; an empty list
        // throws IndexOutOfBoundsException.
        super(digests.get(0).getStart(), digests.get(digests.size() - 1).getEnd(), digests.get(0).getStartLine(), digests.get(digests.size() - 1).getEndLine());
        this.javaFile = javaFile;
        this.digests = digests;
    }

    /**
     * Leaves javaFile and digests null, so iterator, getDigestCount and toString throw
     * NullPointerException on a block built this way.
     */
    public BunchBlock(int start, int end, int startLine, int endLine) {
        super(start, end, startLine, endLine);
    }

    @Override
    public Iterator<Digest> iterator() {
        return digests.iterator();
    }

    public int getDigestCount() {
        return digests.size();
    }

    @Override
    public String toString() {
        return super.toString() + " " + javaFile.toString();
    }

    public JavaFile getJavaFile() {
        return javaFile;
    }

    public List<Digest> getDigests() {
        return digests;
    }
}
