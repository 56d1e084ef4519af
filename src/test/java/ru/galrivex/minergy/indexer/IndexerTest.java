/*
 * Checks that the Indexer's digests ignore statement order but not node kinds. Two one-method
 * classes are indexed into memory storage, and the hashes stored for the first digest size are
 * counted; one hash means the methods matched.
 */
package ru.galrivex.minergy.indexer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galrivex.minergy.SingleProjectTest;
import ru.galrivex.minergy.core.ProjectGroup;
import ru.galrivex.minergy.hash.Hash31Factory;
import ru.galrivex.minergy.storage.memory.MemoryStorage;

public class IndexerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Indexes two files, each a class with one method of the given body, and counts the hashes of the largest digests. */
    int largestDigestHashes(String body1, String body2) throws Exception {
        File project = tmp.newFolder();
        // Each body sits inside m(int a, int b), so a and b are in scope for the statements.
        SingleProjectTest.write(new File(project, "A.java"), "class A {\n  void m(int a, int b) {\n" + body1 + "  }\n}\n");
        SingleProjectTest.write(new File(project, "B.java"), "class B {\n  int f;\n  void m(int a, int b) {\n" + body2 + "  }\n}\n");
        MemoryStorage storage = new MemoryStorage();
        ProjectGroup group = storage.storeProjectGroup("g");
        group.setPath(project.getParentFile());
        new Indexer(storage, new Hash31Factory(), new ru.galrivex.minergy.reports.Telemetry(), false, false, true)
            .processProject(group, project.getName(), project, false);
        // Both files must be indexed, or the count below would prove nothing.
        assertEquals(2, storage.getJavaFileCount());
        // The first size the iterator yields is taken as the largest.
        int size = storage.getDigestSizeIterator().next();
        int count = 0;
        // next() runs in the update clause, so the loop only counts the hashes.
        for (Iterator<Long> hashes = storage.getDigestHashIterator(size); hashes.hasNext(); hashes.next()) {
            count++;
        }
        return count;
    }

    @Test
    public void reorderedStatementsGiveTheSameDigest() throws Exception {
        String first = "    System.out.println(a);\n";
        String second = "    if (a > b) {\n      a = b * 2;\n    }\n";
        // Swapping the two statements still leaves a single hash.
        assertEquals(1, largestDigestHashes(first + second, second + first));
        // The same shape with another kind of node differs.
    assertEquals(2, largestDigestHashes(first + second, second + first.replace("(a)", "(\"a\")")));
    }
}
