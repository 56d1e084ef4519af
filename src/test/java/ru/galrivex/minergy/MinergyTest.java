/*
 * End-to-end tests of the Minergy command line. Each test builds a workspace root whose group
 * folder holds .minergy descriptors, runs actions such as download, update, index, bunch and
 * report, and checks the HTML report written beside the root as <root>.report. The helpers here
 * create git and svn repositories through external commands, capture what an in-process main call
 * prints, and find the single bunch page; other test classes import them. Runs that need their own
 * JVM system properties start a separate java process instead.
 */
package ru.galrivex.minergy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.galrivex.minergy.SingleProjectTest.METHOD_A;
import static ru.galrivex.minergy.SingleProjectTest.METHOD_B;
import static ru.galrivex.minergy.SingleProjectTest.read;
import static ru.galrivex.minergy.SingleProjectTest.write;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MinergyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static final String CLASS_A = "package a;\n\npublic class A {\n" + METHOD_A + "}\n";
    public static final String CLASS_B = "package b;\n\npublic class B {\n    int n;\n\n" + METHOD_B + "}\n";

    /**
     * Runs the command in dir with stderr merged into stdout. All output is read before waiting,
     * so the process can't block on a full pipe. A non-zero exit code fails the test, with the
     * output as the message.
     */
    public static String exec(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    /** A git repository in the given folder, with one commit of the given file. */
    public static File gitRepository(File repo, String path, String text) throws Exception {
        // The file is written before git init, so the first commit already holds it. write also
        // creates the repo folder and any parents.
        write(new File(repo, path), text);
        exec(repo, "git", "init", "-q");
        commit(repo);
        return repo;
    }

    public static void commit(File repo) throws Exception {
        exec(repo, "git", "add", "-A");
        // The name and email are given per command with -c, so the commit works without a global
        // git identity.
        exec(repo, "git", "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "change");
    }

    /**
     * Writes <group>/<name>.minergy as key-value lines. project.group is taken from the folder's
     * own name, so descriptor and folder always agree.
     */
    public static void describe(File group, String name, String type, String url) throws IOException {
        write(new File(group, name + ".minergy"), "project.group " + group.getName() + "\nproject.name " + name
                + "\nproject.repository.type " + type + "\nproject.repository " + url + "\n");
    }

    public static String minergy(String... args) {
        // Runs Minergy.main in this JVM and returns what it printed to System.out.
        return SingleProjectTest.run(() -> Minergy.main(args));
    }

    /** A root whose group holds a git project and an svn project that share one method. */
    File root() throws Exception {
        // The git origin lives outside root, so download has to clone it into root/grp/gitp.
        File git = gitRepository(new File(tmp.getRoot(), "origin-git"), "src/a/A.java", CLASS_A);
        File svnSource = tmp.newFolder("svn-source");
        write(new File(svnSource, "src/b/B.java"), CLASS_B);
        exec(tmp.getRoot(), "svnadmin", "create", "svn-repo");
        String svnUrl = new File(tmp.getRoot(), "svn-repo").toURI().toString().replace("file:/", "file:///") + "trunk";
        exec(svnSource, "svn", "import", "-q", "-m", "init", ".", svnUrl);
        // root/grp doesn't exist yet; describe's write creates it. The method returns its parent,
        // root, which the actions take as their folder.
        File group = new File(tmp.getRoot(), "root/grp");
        describe(group, "gitp", "git", git.getPath());
        describe(group, "svnp", "svn", svnUrl);
        return group.getParentFile();
    }

    @Test
    public void usageWithoutArguments() {
        assertTrue(minergy().startsWith("Usage: minergy <dir> <action>..."));
    }

    @Test
    public void downloadIndexBunchReport() throws Exception {
        File root = root();
        minergy(root.getPath(), "download", "index", "bunch", "report");
        // download puts each working copy in a folder named after its descriptor, inside the
        // group.
        assertTrue(new File(root, "grp/gitp/.git").isDirectory());
        assertTrue(new File(root, "grp/svnp/.svn").isDirectory());
        File report = new File(root.getPath() + ".report");
        String files = read(new File(report, "files.html"));
        assertTrue(files, files.contains("href='files/src/a/A.java.html'>A.java</a>"));
        assertTrue(files, files.contains("href='files/src/b/B.java.html'>B.java</a>"));
        String bunch = bunchPage(report);
        // In every assertion here, the #L anchor is the block's first line minus three. For
        // example, 4-15 gives L1 and 6-17 gives L3.
        assertTrue(bunch, bunch.contains("f=grp/gitp//src/a/A.java#L1'>&lt;&lt;</a> A.java 4-15 "));
        assertTrue(bunch, bunch.contains("f=grp/svnp//src/b/B.java#L3'>&lt;&lt;</a> B.java 6-17 "));
    }

    /** The one bunch page of a report. */
    public static String bunchPage(File report) throws IOException {
        List<File> pages = new ArrayList<>();
        // Pages sit under bunches/<size>/. Only the size folders are scanned, which skips the
        // bunches/<size>.html list files beside them.
        for (File size : new File(report, "bunches").listFiles(File::isDirectory)) {
            pages.addAll(List.of(size.listFiles()));
        }
        // Requiring exactly one page stops a test from quietly reading an arbitrary page if more
        // bunches appear.
        assertEquals(1, pages.size());
        return read(pages.get(0));
    }

    @Test
    public void updatePullsAndIndexesAgain() throws Exception {
        File root = root();
        minergy(root.getPath(), "download");
        String out = minergy(root.getPath(), "update", "index", "bunch", "report");
        // Updating twice with no upstream change must report neither project as updated.
        assertFalse(out, out.contains("gitp: updated"));
        assertFalse(out, out.contains("svnp: updated"));

        File origin = new File(tmp.getRoot(), "origin-git");
        write(new File(origin, "src/a/A.java"), "// moved down\n" + CLASS_A);
        commit(origin);
        out = minergy(root.getPath(), "update", "index", "bunch", "report");
        assertTrue(out, out.contains("gitp: updated"));
        assertFalse(out, out.contains("svnp: updated"));
        String bunch = bunchPage(new File(root.getPath() + ".report"));
        assertTrue(bunch, bunch.contains("f=grp/gitp//src/a/A.java#L2'>&lt;&lt;</a> A.java 5-16 "));
    }

    @Test
    public void singleGroupIsTheGivenFolder() throws Exception {
        File group = tmp.newFolder("data", "grp");
        write(new File(group, "p/src/a/A.java"), CLASS_A);
        write(new File(group, "p/src/b/B.java"), CLASS_B);
        // There is no download, because the sources already sit in grp/p, so the url given to
        // describe is never read.
        describe(group, "p", "git", "unused");
        // Started in the root with the group's bare name, which has no parent of its own.
        exec(group.getParentFile(), System.getProperty("java.home") + "/bin/java", "-Dminergy.single.group=true",
                "-cp", System.getProperty("java.class.path"), Minergy.class.getName(), "grp", "bunch", "report");
        // The report lands beside the data folder, as data.report, even though the group folder
        // was the argument.
        String bunch = bunchPage(new File(group.getParent() + ".report"));
        assertTrue(bunch, bunch.contains("f=grp/p//src/b/B.java#L3'>&lt;&lt;</a> B.java 6-17 "));
    }

    @Test
    public void indexProjectMaxLimitsTheProjectCount() throws Exception {
        File group = tmp.newFolder("root", "grp");
        for (String name : new String[] {"p1", "p2"}) {
            // A field makes p2's files differ from p1's, which would be skipped as duplicates.
            String field = name.equals("p1") ? "{" : "{\n    long f;";
            // replaceFirst targets the first brace, which opens the class body, so the field goes
            // at the top of the class. For p1 the replacement "{" leaves the text unchanged.
            write(new File(group, name + "/src/a/" + name + "A.java"), CLASS_A.replaceFirst("\\{", field));
            write(new File(group, name + "/src/b/" + name + "B.java"), CLASS_B.replaceFirst("\\{", field));
            describe(group, name, "git", "unused");
        }
        // The setting is read once per JVM, so this run has one of its own.
        exec(tmp.getRoot(), new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dminergy.index.project.max=1", "-cp", System.getProperty("java.class.path"),
                Minergy.class.getName(), "root", "bunch", "report");
        String files = read(new File(tmp.getRoot(), "root.report/files.html"));
        // split yields one more piece than there are links. With the max at 1, only one project's
        // two files reach the list; both projects would give four.
        assertEquals(files, 2, files.split("<a target='top'").length - 1);
    }
}
