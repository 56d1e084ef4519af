/*
 * Tests Buncher on real source. The helper bunch writes each source as the body of class C<i> in
 * package p, indexes the files as one project into memory storage with Hash31Factory, runs
 * findBunches, and returns the bunch storage. One test checks that a bunch covers only the lines
 * two methods share; the other checks that a short shared method gives no bunch.
 */
package ru.galrivex.minergy.buncher;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galrivex.minergy.SingleProjectTest;
import ru.galrivex.minergy.core.Bunch;
import ru.galrivex.minergy.core.BunchBlock;
import ru.galrivex.minergy.core.ProjectGroup;
import ru.galrivex.minergy.core.Telemetry;
import ru.galrivex.minergy.hash.Hash31Factory;
import ru.galrivex.minergy.indexer.Indexer;
import ru.galrivex.minergy.storage.memory.MemoryBunchStorage;
import ru.galrivex.minergy.storage.memory.MemoryStorage;

public class BuncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Seven statement lines, which the test sources place at different offsets inside differing
     * methods.
     */
    static final String SHARED = "        int s = 0;\n"
            + "        for (int i = 0; i < a.length; i++) {\n"
            + "            if (a[i] > 0) {\n"
            + "                s += a[i] * 2;\n"
            + "            }\n"
            + "        }\n"
            + "        System.out.println(\"sum \" + s);\n";

    /** Indexes the given files as one project and finds its bunches, as SingleProject does. */
    MemoryBunchStorage bunch(String... sources) throws Exception {
        File project = tmp.newFolder();
        for (int i = 0; i < sources.length; i++) {
            SingleProjectTest.write(new File(project, "p/C" + i + ".java"), "package p;\npublic class C" + i + " {\n" + sources[i] + "}\n");
        }
        MemoryStorage storage = new MemoryStorage();
        MemoryBunchStorage bunchStorage = new MemoryBunchStorage();
        Telemetry telemetry = new ru.galrivex.minergy.reports.Telemetry();
        Indexer indexer = new Indexer(storage, new Hash31Factory(), telemetry, false, false, true);
        // The group gets an empty name, and its path is the temp folder holding the project
        // folder.
        ProjectGroup group = storage.storeProjectGroup("");
        group.setPath(project.getParentFile());
        indexer.processProject(group, project.getName(), project, false);
        new Buncher(storage, bunchStorage, new Hash31Factory(), telemetry).findBunches();
        return bunchStorage;
    }

    @Test
    public void bunchHoldsOnlyTheIntersectionOfTwoBlocks() throws Exception {
        // Lines 4-10 of C0 and lines 6-12 of C1 are shared; the statements around them differ.
        MemoryBunchStorage bunches = bunch(
                "    void run(int[] a) {\n" + SHARED
                    + "        String t = \"x\" + a.length;\n        if (t.isEmpty()) {\n            throw new IllegalStateException(t);\n        }\n    }\n",
                "    int n;\n    void go(int[] a) {\n        while (a.length > 3) {\n            a = java.util.Arrays.copyOf(a, a.length - 1);\n        }\n"
                    + SHARED + "    }\n");
        Integer[] sizes = bunches.getBunchSizes();
        assertEquals(1, sizes.length);
        Bunch bunch = bunches.getBunches(sizes[0]).iterator().next();
        List<String> blocks = new ArrayList<>();
        for (BunchBlock block : bunch) {
            blocks.add(block.getJavaFile().getShortName() + " " + block.getStartLine() + "-" + block.getEndLine());
        }
        Collections.sort(blocks);
        // C0's block ends at 10, before the differing String t statement. C1's block starts at 8,
        // right after the while loop.
        assertEquals(List.of("C0.java 4-10", "C1.java 8-14"), blocks);
        // Both blocks are in one project but in different files, which gives PROJECT.
        assertEquals(Bunch.Level.PROJECT, bunch.getLevel());
    }

    @Test
    public void sharedBlocksUnderTheThresholdMakeNoBunch() throws Exception {
        // Six lines with one nested if. Both files share it, yet no bunch comes of it.
        String small = "    int twice(int v) {\n        if (v > 0) {\n            return v * 2;\n        }\n        return 0;\n    }\n";
        MemoryBunchStorage bunches = bunch(small, "    int n;\n" + small);
        assertEquals(0, bunches.getBunchSizes().length);
    }
}
