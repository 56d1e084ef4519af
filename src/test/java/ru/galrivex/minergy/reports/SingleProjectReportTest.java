/*
 * Tests SingleProjectReport on hand-built memory storage, with no indexing. One test checks how a
 * block's digests become the l= range and the shown span. The other checks that two files sharing
 * a short name and size each get a row and a page.
 */
package ru.galrivex.minergy.reports;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galrivex.minergy.SingleProjectTest;
import ru.galrivex.minergy.core.Bunch;
import ru.galrivex.minergy.core.Digest;
import ru.galrivex.minergy.core.JavaFile;
import ru.galrivex.minergy.core.Project;
import ru.galrivex.minergy.storage.memory.MemoryBunchStorage;
import ru.galrivex.minergy.storage.memory.MemoryStorage;

public class SingleProjectReportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void highlightRangesMergeAdjacentDigests() throws Exception {
        MemoryStorage storage = new MemoryStorage();
        Project project = storage.storeProject(storage.storeProjectGroup("g"), "p");
        JavaFile file = storage.storeJavaFile(project, "a/A.java", "a", 100, 1);
        MemoryBunchStorage bunchStorage = new MemoryBunchStorage();
        // The bunch's two numbers name its page, bunches/60/9.html.
        Bunch bunch = bunchStorage.storeBunch(60, 9);
        bunchStorage.addBlock(bunch, file, List.of(new Digest(10, 20, 5, 6, 20, 1),
            new Digest(21, 30, 7, 8, 20, 2), new Digest(40, 50, 12, 12, 20, 3)));
        File report = tmp.newFolder("r");
        // Constructing the report writes all its pages; no further call is made.
        new SingleProjectReport("p", tmp.getRoot().getPath(), report.getPath(), storage, bunchStorage, new Telemetry());
        String page = SingleProjectTest.read(new File(report, "bunches/60/9.html"));
        // The anchor L2 is again the first line, 5, minus three.
        assertTrue(page, page.contains("href='/java.php?l=5-8,12&f=g/p//a/A.java#L2'>&lt;&lt;</a> A.java 5-12 "));
        String files = SingleProjectTest.read(new File(report, "files/a/A.java.html"));
        assertTrue(files, files.contains("60 1 <A target='left' href='/java.php?l=5-8,12&f=g/p//a/A.java#L2'>5-12</a>"));
    }

    @Test
    public void filesWithOneShortNameAndSizeAreBothListed() throws Exception {
        MemoryStorage storage = new MemoryStorage();
        Project project = storage.storeProject(storage.storeProjectGroup("g"), "p");
        MemoryBunchStorage bunchStorage = new MemoryBunchStorage();
        Bunch bunch = bunchStorage.storeBunch(60, 9);
        for (String name : new String[] {"a/U.java", "b/U.java"}) {
            // Both files have size 100 and short name U.java. Their packages differ, taken from
            // the first letter of each path.
            JavaFile file = storage.storeJavaFile(project, name, name.substring(0, 1), 100, name.hashCode());
            bunchStorage.addBlock(bunch, file, List.of(new Digest(10, 20, 5, 6, 60, 1)));
        }
        File report = tmp.newFolder("r");
        new SingleProjectReport("p", tmp.getRoot().getPath(), report.getPath(), storage, bunchStorage, new Telemetry());
        String files = SingleProjectTest.read(new File(report, "files.html"));
        // Both rows must appear even though the two files match on short name and size.
        assertTrue(files, files.contains("60 1 <a target='top' href='files/a/U.java.html'>U.java</a>"));
        assertTrue(files, files.contains("60 1 <a target='top' href='files/b/U.java.html'>U.java</a>"));
        assertTrue(new File(report, "files/a/U.java.html").isFile() && new File(report, "files/b/U.java.html").isFile());
    }
}
