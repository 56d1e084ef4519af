/*
 * Keeps bunches in memory in a two-level map from size to hash to bunch, with sizes ordered
 * largest first, and answers lookups by size, hash, file hash and java file. Two per-file-hash
 * indexes are built lazily from that map on first use and then kept: fileHash2Bunch groups bunches
 * by file hash, and fileBunches groups file hashes by the summed size of their bunches. Nothing
 * resets these indexes, so every bunch should be stored or removed before the first file-hash
 * query.
 */
package ru.galrivex.minergy.storage.memory;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import ru.galrivex.minergy.core.BlockDigest;
import ru.galrivex.minergy.core.Bunch;
import ru.galrivex.minergy.core.BunchBlock;
import ru.galrivex.minergy.core.BunchStorage;
import ru.galrivex.minergy.core.Digest;
import ru.galrivex.minergy.core.JavaFile;
import ru.galrivex.minergy.utils.Utils;

public class MemoryBunchStorage implements BunchStorage {

    /**
     * Settings read once from system properties when the class loads, falling back to the defaults
     * shown.
     */
    public static final int WORKERS_COUNT =
            Integer.getInteger("minergy.bunch.workers.count", 4);
    public static final int MIN_DIGEST_SIZE =
            Integer.getInteger("minergy.bunch.digest.size.min", 24);
    public static final int BUNCH_SIZE_THRESHOLD =
            Integer.getInteger("minergy.bunch.size.min", 48);
    public static final String PROJECT_BUNCH_FILTER =
            System.getProperty("minergy.bunch.filter.project");
    public static final String GROUP_BUNCH_FILTER =
            System.getProperty("minergy.bunch.filter.group");
    public static final boolean CACHE_INTERSECTIONS =
            Boolean.getBoolean("minergy.cache.intersections");
    public static final boolean CACHE_EMPTY_INTERSECTIONS =
            Boolean.getBoolean("minergy.cache.empty.intersections");

    /**
     * Outer keys descend, so getBunchSizes and every walk over bunches meet the biggest bunches
     * first; inner keys ascend by hash.
     */
    private SortedMap<Integer, SortedMap<Long, Bunch>> bunches = new TreeMap<Integer, SortedMap<Long, Bunch>>(MemoryStorage.REVERSE_INTEGER_COMPARATOR);

    @Override
    public synchronized Bunch storeBunch(int size, long hash) {
        Bunch bunch = new Bunch(size, hash);
        SortedMap<Long, Bunch> bunchMap = bunches.get(size);
        if (bunchMap == null) {
            bunchMap = new TreeMap<Long, Bunch>();
            bunches.put(size, bunchMap);
        }
        if (bunchMap.containsKey(hash)) {
            System.err.println("bunch already exists. size=" + size + ", hash=" + hash);
        }
        bunchMap.put(hash, bunch);
        return bunch;
    }

    @Override
    public void removeBunch(Bunch bunch) {
        SortedMap<Long, Bunch> bunchMap = bunches.get(bunch.getSize());
        bunchMap.remove(bunch.getHash());
        if (bunchMap.size() == 0) bunches.remove(bunch.getSize());
    }

    @Override
    public Bunch findBunch(int size, long hash) {
        Map<Long, Bunch> bunchMap = bunches.get(size);
        if (bunchMap == null) return null;
        return bunchMap.get(hash);
    }

    /**
     * Orders bunches largest size first; equal sizes compare as equal.
     */
    public static final Comparator<Bunch> SIZE_REVERSE_COMPARATOR = new Comparator<Bunch>() {
        @Override
        public int compare(Bunch b1, Bunch b2) {
            return Integer.compare(b2.getSize(), b1.getSize());
        }
    };

    /**
     * Descending integer order, the same ordering MemoryStorage.REVERSE_INTEGER_COMPARATOR gives.
     */
    public static final Comparator<Integer> INTEGER_REVERSE_COMPARATOR = new Comparator<Integer>() {
        @Override
        public int compare(Integer i, Integer j) {
            return -Integer.compare(i, j);
        }
    };

    /**
     * Lazily built indexes, keyed by file hash and by total bunch size; both stay null until first
     * needed.
     */
    private Map<Long, List<Bunch>> fileHash2Bunch;
    private Map<Integer, List<Long>> fileBunches;

    @Override
    public BunchBlock addBlock(Bunch bunch, JavaFile javaFile, List<Digest> digests) {
        BunchBlock block = new BunchBlock(javaFile, digests);
        // Returns null when the bunch declines the block, so callers can tell whether it was
        // added.
        return bunch.addBlock(block, javaFile) ? block : null;
    }

    @Override
    public Bunch alreadyBunched(BlockDigest b1, BlockDigest b2) {
        return null;
    }

    @Override
    public void addBunch(BlockDigest b1, BlockDigest b2, Bunch bunch) {

    }

    @Override
    public Integer[] getBunchSizes() {
        // Sizes come out largest first, following the map's reverse ordering.
        return bunches.keySet().toArray(new Integer[bunches.size()]);
    }

    @Override
    public Collection<? extends Bunch> getBunches(int size) {
        // Returns a live view of one size's bunches; the size should come from getBunchSizes,
        // because a size that is not there has no inner map.
        return bunches.get(size).values();
    }

    /**
     * Besides indexing, this sorts every bunch's blocks with BunchBlock.COMPARATOR, so the block
     * order seen through any bunch may change at the first file-hash query.
     */
    private void initFileHash2Bunch() {
        if (fileHash2Bunch != null) return;
        fileHash2Bunch = new HashMap<Long, List<Bunch>>();
        for(int size : bunches.keySet()) {
            Map<Long, Bunch> sizeBunches = bunches.get(size);
            for (long hash : sizeBunches.keySet()) {
                Bunch bunch = sizeBunches.get(hash);
                bunch.sort(BunchBlock.COMPARATOR);
                Utils.addValue(fileHash2Bunch, bunch.getFileHash(), bunch);
            }
        }
    }

    @Override
    public Iterator<Long> getBunchFileHashIterator() {
        initFileHash2Bunch();
        return fileHash2Bunch.keySet().iterator();
    }

    @Override
    public List<Bunch> getBunches(long fileHash) {
        initFileHash2Bunch();
        return fileHash2Bunch.get(fileHash);
    }

    /**
     * Sums the sizes of all bunches that share a file hash and files the hash under that total:
     * with bunches of sizes 60 and 48, the hash lands under 108. Totals are ordered largest first.
     */
    private void initFileBunches() {
        if (fileBunches != null) return;
        initFileHash2Bunch();
        fileBunches = new TreeMap<Integer, List<Long>>(INTEGER_REVERSE_COMPARATOR);
        for (long fileHash : fileHash2Bunch.keySet()) {
            List<Bunch> bunches = fileHash2Bunch.get(fileHash);
            int size = 0;
            for (Bunch bunch : bunches) size += bunch.getSize();
            Utils.addValue(fileBunches, size, fileHash);
        }
    }

    @Override
    public Collection<Integer> getFileBunchSizes() {
        initFileBunches();
        return fileBunches.keySet();
    }

    @Override
    public List<Long> getFileBunchHashes(int size) {
        initFileBunches();
        return fileBunches.get(size);
    }

    /**
     * Maps each bunch that has a block in javaFile to that block's earliest start, with keys
     * ascending; files are matched by identity. Sizes are walked largest first, so when two
     * bunches begin at the same start the smaller one, seen later, replaces the larger: sizes 60
     * and 48 both starting at 120 leave the 48 bunch under key 120.
     */
    @Override
    public SortedMap<Integer, Bunch> getBunches(JavaFile javaFile) {
        SortedMap<Integer, Bunch> res = new TreeMap<>();
        for(int size : bunches.keySet()) {
            for(Bunch bunch : bunches.get(size).values()) {
                int start = 0;
                for(BunchBlock block : bunch) {
                    if (block.getJavaFile() != javaFile) continue;
                    // A start of 0 doubles as "nothing found yet", and the check below keeps only
                    // positive starts.
                    if (start == 0 || block.getStart() < start) start = block.getStart();
                }
                if (start <= 0) continue;
                res.put(start, bunch);
            }
        }
        return res;
    }
}
