/*
 * Runs the full command line against a MariaDB database instead of memory storage. Before each
 * test some tables are emptied and minergy.db is set to the JDBC URL; after each test the property
 * is cleared. The tests check that a later report-only run rebuilds identical pages from stored
 * data, that update rebuilds one project's index without duplicating rows, and that bunches.html
 * lists each size once.
 */
package ru.galrivex.minergy.storage.jdbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.galrivex.minergy.MinergyTest.CLASS_A;
import static ru.galrivex.minergy.MinergyTest.CLASS_B;
import static ru.galrivex.minergy.MinergyTest.bunchPage;
import static ru.galrivex.minergy.SingleProjectTest.read;
import static ru.galrivex.minergy.SingleProjectTest.write;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galrivex.minergy.MinergyTest;

/**
 * Runs Minergy with minergy.db on the MariaDB database that minergy.test.db names (see the README).
 */
public class JDBIStorageTest {
  /**
   * The URL comes from the minergy.test.db property, with a local default.
   */
  static final String DB = System.getProperty("minergy.test.db",
      "jdbc:mariadb://localhost/minergy_test?user=minergy&password=minergy");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void emptyDatabase() throws Exception {
    // Everything else goes with its group or bunch.
    sql("DELETE FROM `group`", "DELETE FROM `bunch`", "DELETE FROM `package`");
    // With minergy.db set, the in-process Minergy.main stores into the database.
    System.setProperty("minergy.db", DB);
  }

  @After
  public void memoryAgain() {
    // Clearing the property keeps later tests in the same JVM on memory storage.
    System.clearProperty("minergy.db");
  }

  /**
   * Runs the statements in order on one connection. For each statement that returns rows, the
   * first column of its first row is kept, so the last query's value is returned. If no statement
   * returns rows, the result is 0.
   */
  static int sql(String... statements) throws Exception {
    try (Connection connection = DriverManager.getConnection(DB); Statement statement = connection.createStatement()) {
      int res = 0;
      for (String sql : statements) {
        if (statement.execute(sql)) {
          ResultSet rs = statement.getResultSet();
          rs.next();
          res = rs.getInt(1);
        }
      }
      return res;
    }
  }

  @Test
  public void laterRunReportsFromTheDatabase() throws Exception {
    File root = tmp.newFolder("root");
    write(new File(root, "grp/p/src/a/A.java"), CLASS_A);
    write(new File(root, "grp/p/src/b/B.java"), CLASS_B);
    MinergyTest.describe(new File(root, "grp"), "p", "git", "unused");
    File report = new File(root.getPath() + ".report");
    // No download runs, because the sources are written in place.
    MinergyTest.minergy(root.getPath(), "index", "bunch", "report");
    String files = read(new File(report, "files.html"));
    String bunch = bunchPage(report);
    String fileA = read(new File(report, "files/src/a/A.java.html"));
    assertTrue(bunch, bunch.contains("href='/java.php?l=4-15&f=grp/p//src/a/A.java#L1'>&lt;&lt;</a> A.java 4-15 "));
    assertTrue(bunch, bunch.contains("href='/java.php?l=6-17&f=grp/p//src/b/B.java#L3'>&lt;&lt;</a> B.java 6-17 "));
    assertTrue(fileA, fileA.contains("<A target='left' href='/java.php?l=4-15&f=grp/p//src/a/A.java#L1'>4-15</a>"));

    // The next run reads index and bunches back instead of making them.
    org.apache.commons.io.FileUtils.deleteDirectory(report);
    // With the report deleted and only report run, the pages must come from the stored index and
    // bunches. Equal text proves the round trip.
    MinergyTest.minergy(root.getPath(), "report");
    assertEquals(files, read(new File(report, "files.html")));
    assertEquals(bunch, bunchPage(report));
    assertEquals(fileA, read(new File(report, "files/src/a/A.java.html")));
  }

  @Test
  public void updateRebuildsTheProjectIndex() throws Exception {
    File origin = MinergyTest.gitRepository(new File(tmp.getRoot(), "origin"), "src/a/A.java", CLASS_A);
    File root = tmp.newFolder("root");
    MinergyTest.describe(new File(root, "grp"), "p", "git", origin.getPath());
    MinergyTest.minergy(root.getPath(), "download", "index");
    // The digest count after the first index, which holds only A.java.
    int digests = sql("SELECT COUNT(*) FROM `digest`");
    assertEquals(1, sql("SELECT COUNT(*) FROM `file`"));

    write(new File(origin, "src/b/B.java"), CLASS_B);
    MinergyTest.commit(origin);
    String out = MinergyTest.minergy(root.getPath(), "update", "index");
    // The update prints that it clears p's index before rebuilding it.
    assertTrue(out, out.contains("p: clear index"));
    assertEquals(1, sql("SELECT COUNT(*) FROM `project`"));
    assertEquals(2, sql("SELECT COUNT(*) FROM `file`"));
    // A.java's digests after reindexing equal the earlier total, so the old ones were not kept
    // alongside the new.
    assertEquals(digests, sql("SELECT COUNT(*) FROM `digest`,`file` WHERE `file_id`=`file`.`id` AND `file`.`name`='src/a/A.java'"));
  }

  @Test
  public void bunchesOfOneSizeAreListedOnce() throws Exception {
    File root = tmp.newFolder("root");
    // A second method of the same size and another shape: a name where A prints a string literal.
    String classC = CLASS_A.replace("class A", "class C").replace("\"total \" + total", "total + total");
    write(new File(root, "grp/p/src/a/A.java"), CLASS_A);
    write(new File(root, "grp/p/src/b/B.java"), CLASS_B);
    write(new File(root, "grp/p/src/c/C.java"), classC);
    // D adds a field, so its text differs from C's.
    write(new File(root, "grp/p/src/d/D.java"), classC.replace("class C {", "class D {\n    int d;"));
    MinergyTest.describe(new File(root, "grp"), "p", "git", "unused");
    MinergyTest.minergy(root.getPath(), "index", "bunch", "report");
    String list = read(new File(root.getPath() + ".report/bunches.html"));
    // The backreference requires the link text to equal the size in the href. Group 2 is that
    // size's bunch count.
    Matcher size = Pattern.compile("<a href='bunches/(\\d+).html'>\\1</a> (\\d+)<br/>").matcher(list);
    assertTrue(list, size.find());
    // The first entry, the largest size, holds both bunches: A with B and C with D.
    assertEquals(list, "2", size.group(2));
    String largest = size.group(1);
    while (size.find()) {
      // No later entry may repeat that size.
      assertTrue(list, !size.group(1).equals(largest));
    }
  }
}
