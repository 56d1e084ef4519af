/*
 * Finds pairs of Java source blocks whose sorted digest lists share enough hash-and-size matches,
 * and records each such match as a bunch. Worker threads draw digest sizes from one shared
 * iterator through the synchronized size(). For each size they walk every digest hash, intersect
 * each pair of blocks that share it, and find or store the resulting bunch keyed by total size and
 * combined hash. After all workers have been joined, filterBunches drops bunches that are
 * contained in a larger bunch with the same file hash.
 */
package ru.galrivex.minergy.buncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import ru.galrivex.minergy.core.BlockDigest;
import ru.galrivex.minergy.core.Bunch;
import ru.galrivex.minergy.core.BunchBlock;
import ru.galrivex.minergy.core.BunchStorage;
import ru.galrivex.minergy.core.Digest;
import ru.galrivex.minergy.core.Hash;
import ru.galrivex.minergy.core.HashFactory;
import ru.galrivex.minergy.core.JavaFile;
import ru.galrivex.minergy.core.Storage;
import ru.galrivex.minergy.core.Telemetry;

/**
 * Finds blocks in Java sources those compiled from the same block in binary,
 * using block digest intersections.
 *
 */
public class Buncher {

    /**
     * A value of 0 or less starts no workers, so no new bunches are found and only filtering runs.
     */
    public static final int WORKERS_COUNT = Integer.getInteger("minergy.bunch.workers.count", 1);
    /**
     * Digest size for filtering in bunching
     */
    public static final int MIN_DIGEST_SIZE = Integer.getInteger("minergy.bunch.digest.size.min", 12);
    /**
     * Find only bunches for specified project. Takes all projects if null
     */
    public static final String PROJECT_BUNCH_FILTER = System.getProperty("minergy.bunch.filter.project");
    /**
     * Find only bunches for specified project group. Takes all groups if null
     */
    public static final String GROUP_BUNCH_FILTER = System.getProperty("minergy.bunch.filter.group");
    /**
     * Skip bunches smaller than this size
     */
    public static final int BUNCH_SIZE_THRESHOLD = Integer.getInteger("minergy.bunch.size.min", 32);

    /**
     * Use cache to avoid repeating of block intersection computing.
     */
    public static final boolean CACHE_INTERSECTIONS = Boolean.getBoolean("minergy.cache.intersections");

    /**
     * Cache empty intersections (according to BUNCH_SIZE_THRESHOLD)
     */
    public static final boolean CACHE_EMPTY_INTERSECTIONS = Boolean.getBoolean("minergy.cache.empty.intersections");

    /**
     * Input digest storage
     */
    protected final Storage storage;

    /**
     * Output store for bunches and their blocks, and also the pair cache used when the caching
     * flags are on.
     */
    protected final BunchStorage bunchStorage;

    /**
     * Source for hash functions
     */
    protected final HashFactory hashFactory;

    protected final Telemetry telemetry;

    /**
     * Shared by all workers and touched only inside the synchronized size(), so each digest size
     * goes to exactly one worker.
     */
    private Iterator<Integer> digestSizeIterator;

    public Buncher(final Storage storage, final BunchStorage bunchStorage, final HashFactory hashFactory, final Telemetry telemetry) {
        this.storage = storage;
        this.bunchStorage = bunchStorage;
        this.hashFactory = hashFactory;
        this.telemetry = telemetry;
    }

    /**
     * Blocks until every worker has joined, so filterBunches sees all bunches stored during this
     * call.
     */
    public void findBunches() {
        digestSizeIterator = storage.getDigestSizeIterator();

        Thread[] workers = new Thread[WORKERS_COUNT];
        for (int i = 0; i < WORKERS_COUNT; i++) {
            workers[i] = new Thread(new Worker());
            workers[i].start();
        }

        for (int i = 0; i < WORKERS_COUNT; i++) {
            try {
                workers[i].join();
            }
            catch (InterruptedException e) {
            }
        }

        filterBunches();
        fileBunches();
    }

    /**
     * Locks the same Buncher monitor that guards find-or-store in processSize. A return of 0 means
     * the iterator is exhausted and tells the worker to stop.
     */
    private synchronized int size() {
        if (!digestSizeIterator.hasNext()) {
            return 0;
        }

        return digestSizeIterator.next();
    }

    class Worker implements Runnable {

        @Override
        public void run() {
            int size = 0;
            while ((size = size()) > 0) {
                // The worker quits at the first size below the minimum instead of skipping it; any
                // sizes still left are handled only by workers that are still running.
                if (size < MIN_DIGEST_SIZE) {
                    break;
                }
                processSize(size);
            }
        }

        private void processSize(int size) {
            telemetry.stageStart("bunch " + size, 2);
            Iterator<Long> digestHashIterator = storage.getDigestHashIterator(size);
            while (digestHashIterator.hasNext()) {
                long hash = digestHashIterator.next();
                // All blocks that contain a digest with this size and hash; any two of them are
                // candidates for a bunch.
                List<BlockDigest> blockList = storage.getBlocks(size, hash);

                int blockListSize = blockList.size();
                // j starts at i + 1, so each unordered pair is tried once. With three blocks the
                // pairs are (0,1), (0,2) and (1,2).
                for (int i = 0; i < blockListSize - 1; i++) {
                    BlockDigest b1 = blockList.get(i);
                    JavaFile jf1 = b1.getJavaFile();

                    // The project, group and size filters test only the first block; the second
                    // block of a pair may come from any project.
                    if ((PROJECT_BUNCH_FILTER == null || jf1.getProject().getName().equals(PROJECT_BUNCH_FILTER))
                        && (GROUP_BUNCH_FILTER == null || jf1.getProject().getGroup().getName().equals(GROUP_BUNCH_FILTER))
                        && b1.getSize() >= BUNCH_SIZE_THRESHOLD) {

                        for (int j = i + 1; j < blockListSize; j++) {
                            BlockDigest b2 = blockList.get(j);

                            // The same object
                            if (b1 == b2) {
                                continue;
                            }

                            // Fresh lists for each pair, filled by intersect with the matched
                            // digests of each block.
                            List<Digest> r1 = new ArrayList<Digest>();
                            List<Digest> r2 = new ArrayList<Digest>();

                            Hash bunchHash = hashFactory.newHash();
                            Bunch bunch = null;

                            // A cached Bunch.EMPTY is non-null, so a pair recorded as empty skips
                            // intersection without being counted again.
                            if (CACHE_INTERSECTIONS) {
                                bunch = bunchStorage.alreadyBunched(b1, b2);
                            }

                            if (bunch == null) {
                                int bunchSize = intersect(b1, b2, r1, r2, bunchHash);
                                // Pairs whose matched size is below the threshold yield no bunch.
                                if (bunchSize < BUNCH_SIZE_THRESHOLD) {
                                    if (CACHE_EMPTY_INTERSECTIONS) {
                                        bunchStorage.addBunch(b1, b2, Bunch.EMPTY);
                                    }
                                    continue;
                                }

                                JavaFile jf2 = b2.getJavaFile();

                                long bh = bunchHash.value();
                                // Lookup and creation are done under one lock so that two workers
                                // reaching the same size and hash share one bunch instead of
                                // storing two.
                                synchronized (Buncher.this) {
                                    bunch = bunchStorage.findBunch(bunchSize, bh);
                                    if (bunch == null) {
                                        bunch = bunchStorage.storeBunch(bunchSize, bh);
                                    }

                                    if (CACHE_INTERSECTIONS) {
                                        bunchStorage.addBunch(b1, b2, bunch);
                                    }
                                }

                                BunchBlock bb1 = bunchStorage.addBlock(bunch, jf1, r1);
                                BunchBlock bb2 = bunchStorage.addBlock(bunch, jf2, r2);

                                if ((bb1 != null || bb2 != null)
                                    && ((bb1 != null && jf1.getName().endsWith("JSEditor.java") && bb1.getStartLine() >= 331 && bb1.getEndLine() <= 338)
                                        || (bb2 != null && jf2.getName().endsWith("JSEditor.java") && bb2.getStartLine() >= 331 && bb2.getEndLine() <= 338))) {
                                    System.out.println("bunch: " + bunch);
                                    System.out.println("block: " + bb1);
                                    System.out.println("block: " + bb2);
                                }
                            }
                        }
                    }
                }
            }
            telemetry.stageFinish("bunch " + size, 2);
        }
    }

    /**
     * Merge-walks both blocks' digests, always advancing the side with the smaller hash. It finds
     * every common hash only if both iterators yield digests in ascending hash order. A hash match
     * counts only when the sizes are also equal, and both sides advance either way. Example:
     * hashes [3,5,9] with sizes [10,20,30] against [5,9,12] with sizes [20,25,40]. Hash 3 is
     * skipped, 5 matches for 20, and 9 is dropped because 30 is not 25. The walk then ends,
     * returning 20. The bunch hash is fed in hash order, so equal matched sets give equal hashes.
     */
    private static int intersect(BlockDigest b1, BlockDigest b2, List<Digest> r1, List<Digest> r2, Hash bunchHash) {
        Iterator<Digest> di1 = b1.iterator();
        Iterator<Digest> di2 = b2.iterator();

        int size = 0;
        Digest d1 = di1.next();
        Digest d2 = di2.next();

        while (d1 != null && d2 != null) {

            if (d1.getHash() < d2.getHash()) {
                d1 = next(di1);
                continue;
            }

            if (d1.getHash() > d2.getHash()) {
                d2 = next(di2);
                continue;
            }

            if (d1.getSize() == d2.getSize()) {
                r1.add(d1);
                r2.add(d2);
                size += d1.getSize();
                bunchHash.update(d1.getHash());
            }

            d1 = next(di1);
            d2 = next(di2);
        }

        // Matched digests are reordered by start position so each result list follows source order
        // rather than hash order.
        Collections.sort(r1, Digest.START_COMPARATOR);
        Collections.sort(r2, Digest.START_COMPARATOR);

        return size;
    }

    /**
     * Uses null as the end-of-sequence marker that stops the merge loop.
     */
    private static Digest next(Iterator<Digest> di) {
        return di.hasNext() ? di.next() : null;
    }

    /**
     * Orders bunches by size, largest first.
     */
    public static final Comparator<Bunch> SIZE_REVERSE_COMPARATOR = new Comparator<Bunch>() {

        @Override
        public int compare(Bunch b1, Bunch b2) {
            return Integer.compare(b2.getSize(), b1.getSize());
        }
    };

    /**
     * Within each group of bunches that share a file hash, larger bunches are compared with every
     * smaller one, and any bunch contained in a larger one is removed from the list and from
     * storage. Groups with fewer than two bunches are skipped. Blocks are sorted first so that
     * contains can compare bunches in a consistent order.
     */
    protected void filterBunches() {
        Iterator<Long> bunchFileHashIterator = bunchStorage.getBunchFileHashIterator();
        while (bunchFileHashIterator.hasNext()) {
            long fileHash = bunchFileHashIterator.next();

            List<Bunch> similarBunches = bunchStorage.getBunches(fileHash);
            if (similarBunches.size() < 2) {
                continue;
            }

            Collections.sort(similarBunches, SIZE_REVERSE_COMPARATOR);
            for (Bunch bunch: similarBunches) {
                bunch.sort(BunchBlock.COMPARATOR);
            }

            for (int i = 0; i < similarBunches.size() - 1; i++) {
                Bunch bunch1 = similarBunches.get(i);
                // j counts down from the end, so removing the bunch at j never shifts an index
                // this loop has still to visit. With sizes [80, 50, 40], i = 0 checks 40 and then
                // 50.
                for (int j = similarBunches.size() - 1; j > i; j--) {
                    Bunch bunch2 = similarBunches.get(j);

                    if (bunch1.contains(bunch2)) {
                        similarBunches.remove(bunch2);
                        bunchStorage.removeBunch(bunch2);
                    }
                }
            }
        }
    }

    protected void fileBunches() {
    }
}
