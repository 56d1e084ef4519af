/*
 * Storage for bunches. It creates or finds a bunch by size and hash, attaches blocks to a bunch,
 * and records which pair of block digests has already been placed in a bunch. It also lists
 * bunches by size, by fileHash, or for one file.
 */
package ru.galrivex.minergy.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

public interface BunchStorage {
    public Bunch storeBunch(int size, long hash);
    public BunchBlock addBlock(Bunch bunch, JavaFile file, List<Digest> digests);
    public Bunch alreadyBunched(BlockDigest blockDigest1, BlockDigest blockDigest2);
    public void addBunch(BlockDigest blockDigest1, BlockDigest blockDigest2, Bunch bunch);
    public Bunch findBunch(int size, long hash);
    public Integer[] getBunchSizes();
    public Collection<? extends Bunch> getBunches(int size);
    public Iterator<Long> getBunchFileHashIterator();
    public List<Bunch> getBunches(long fileHash);
    public void removeBunch(Bunch bunch);

    public Collection<Integer> getFileBunchSizes();
    public List<Long> getFileBunchHashes(int size);
    public SortedMap<Integer, Bunch> getBunches(JavaFile file);
}
