/*
 * Checks Bunch.addBlock and the level it keeps. Blocks from one file give FILE, a second file of
 * the same project gives PROJECT, and a file of another project gives WORKSPACE. A later block
 * from the first file doesn't narrow the level again. The file hash adds each accepted block's
 * file name hash.
 */
package ru.galrivex.minergy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class BunchTest {
    /**
     * Wraps one digest in a BunchBlock, the form addBlock takes.
     */
    static BunchBlock block(JavaFile file, Digest digest) {
        return new BunchBlock(file, List.of(digest));
    }

    @Test
    public void levelWidensFromFileToProjectToWorkspace() {
        ProjectGroup group = new ProjectGroup("g");
        Project p1 = new Project(group, "p1");
        JavaFile f1 = new JavaFile(p1, "A.java", 1, 1);
        JavaFile f2 = new JavaFile(p1, "B.java", 1, 2);
        JavaFile f3 = new JavaFile(new Project(group, "p2"), "A.java", 1, 3);
        Digest d1 = new Digest(0, 10, 1, 2, 5, 7);
        Bunch bunch = new Bunch(5, 7);
        assertTrue(bunch.addBlock(block(f1, d1), f1));
        assertTrue(bunch.addBlock(block(f1, new Digest(20, 30, 3, 4, 5, 7)), f1));
        assertEquals(Bunch.Level.FILE, bunch.getLevel());
        // A block whose first digest is already held is refused.
        assertFalse(bunch.addBlock(block(f2, d1), f2));
        assertEquals(Bunch.Level.FILE, bunch.getLevel());
        // A new Digest with the same values is accepted, so the held-digest check goes by identity
        // here, not by equal fields.
        assertTrue(bunch.addBlock(block(f2, new Digest(0, 10, 1, 2, 5, 7)), f2));
        assertEquals(Bunch.Level.PROJECT, bunch.getLevel());
        assertTrue(bunch.addBlock(block(f3, new Digest(0, 10, 1, 2, 5, 7)), f3));
        assertEquals(Bunch.Level.WORKSPACE, bunch.getLevel());
        assertTrue(bunch.addBlock(block(f1, new Digest(40, 50, 5, 6, 5, 7)), f1));
        assertEquals(Bunch.Level.WORKSPACE, bunch.getLevel());
        // f1 gave three accepted blocks and the refused f2 block adds nothing, giving 3*f1 + f2 +
        // f3.
        assertEquals(3 * f1.getNameHash() + f2.getNameHash() + f3.getNameHash(), bunch.getFileHash());
    }
}
