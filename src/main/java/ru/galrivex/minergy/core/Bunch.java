/*
 * Groups blocks that share one size and hash, and records how widely they are spread: within one
 * file, one project, or across projects. Blocks enter through addBlock, which skips a block
 * already present, adds the file's name hash to a running fileHash, and widens the level by
 * comparing the new block with the first block held. contains compares two bunches block by block
 * in list order, so both lists should be sorted the same way first.
 */
package ru.galrivex.minergy.core;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Bunch implements Iterable<BunchBlock> {
    /**
     * Shared instance with size 0 and hash 0.
     */
    public static final Bunch EMPTY = new Bunch(0, 0);

    private final int size;
    private final long hash;

    /**
     * Sum of the name hashes of the files passed to addBlock, one term per accepted block.
     */
    protected long fileHash;
    protected List<BunchBlock> blockList = new ArrayList<>();

    public enum Level {
        FILE, PROJECT, WORKSPACE;

        @Override
        public String toString() {
            // One-letter codes; the trailing empty string is only reached if a constant has no
            // case here.
            switch (this) {
                case FILE:
                    return "F";
                case PROJECT:
                    return "P";
                case WORKSPACE:
                    return "W";
            }
            return "";
        }
    }

    private Level level = Level.FILE;

    /**
     * A block counts as already present when its first digest is the same object as the first
     * digest of a held block; offsets are not compared. The level only widens. FILE becomes
     * PROJECT when the file object differs from the first block's file. Any level below WORKSPACE
     * becomes WORKSPACE when the project object differs. Both checks compare references with ==.
     */
    public synchronized boolean addBlock(BunchBlock block, JavaFile javaFile) {
        for (BunchBlock b : blockList) {
            if (b.iterator().next() == block.iterator().next()) {
                return false;
            }
        }
        // Summed before the block is added, so the result does not depend on arrival order; two
        // blocks from one file add that file's name hash twice.
        fileHash += javaFile.getNameHash();
        if (blockList.size() > 0) {
            BunchBlock block0 = blockList.get(0);
            if (level == Level.FILE && block0.getJavaFile() != block.getJavaFile()) {
                level = Level.PROJECT;
            }
            if (level != Level.WORKSPACE && block0.getJavaFile().getProject() != block.getJavaFile().getProject()) {
                level = Level.WORKSPACE;
            }
        }
        blockList.add(block);
        return true;
    }

    public int getBlockCount() {
        return blockList.size();
    }

    public BunchBlock getBlock(int i) {
        return blockList.get(i);
    }

    /**
     * True only when both bunches have the same block count and each block here contains the block
     * at the same index there by offsets; e.g. [0,100] against [10,50] passes, but [10,50] against
     * [0,100] fails.
     */
    public boolean contains(Bunch bunch) {
        if (getBlockCount() != bunch.getBlockCount()) {
            return false;
        }
        for (int k = 0; k < getBlockList().size(); k++) {
            BunchBlock block1 = getBlock(k);
            BunchBlock block2 = bunch.getBlock(k);
            if (!block1.contains(block2)) {
                return false;
            }
        }
        return true;
    }

    public String getHashString() {
        return Digest.getHashString(getHash());
    }

    @Override
    public Iterator<BunchBlock> iterator() {
        return blockList.iterator();
    }

    public void sort(Comparator<BunchBlock> comparator) {
        Collections.sort(blockList, comparator);
    }

    @Override
    public String toString() {
        return "hash: " + hash + ", size: " + size + ", fileHash: " + fileHash + ", blockListSize: " + blockList.size();
    }

    @ConstructorProperties({"size", "hash"})
    public Bunch(int size, long hash) {
        this.size = size;
        this.hash = hash;
    }

    public int getSize() {
        return size;
    }

    public long getHash() {
        return hash;
    }

    public long getFileHash() {
        return fileHash;
    }

    public List<BunchBlock> getBlockList() {
        return blockList;
    }

    public Level getLevel() {
        return level;
    }
}
