/*
 * Tests the single-project entry point, which takes a project folder and a report folder. The
 * class also provides fixtures and helpers that other tests import: the METHOD_A/METHOD_B pair,
 * file read and write, capture of System.out, and an HTTP GET with retries. One test checks the
 * generated files and bunch pages. Another serves the report with PHP's built-in server and checks
 * the highlighted source page and the refusal of a path outside it.
 */
package ru.galrivex.minergy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SingleProjectTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static final String METHOD_A = "    public int sum(int[] values) {\n"
            + "        int total = 0;\n"
            + "        for (int i = 0; i < values.length; i++) {\n"
            + "            if (values[i] > 0) {\n"
            + "                total += values[i] * 2;\n"
            + "            } else {\n"
            + "                total -= values[i];\n"
            + "            }\n"
            + "        }\n"
            + "        System.out.println(\"total \" + total);\n"
            + "        return total;\n"
            + "    }\n";

    /** The same method as METHOD_A with other names. */
    public static final String METHOD_B = METHOD_A.replace("values", "items").replace("total", "result")
            .replace("sum(", "count(").replace("(int i", "(int k").replace("[i]", "[k]").replace("i++", "k++")
            .replace("i <", "k <");

    /**
     * Creates missing parent folders first, so callers can write deep paths into fresh temp
     * folders. Files.writeString writes UTF-8 and replaces any existing content.
     */
    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Reads the whole file as UTF-8, matching write.
     */
    public static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    /**
     * Swaps System.out for an autoflushing buffer while main runs. finally restores the old stream
     * even when main throws, so later tests print normally. An exception from main propagates, and
     * the captured text is then lost.
     */
    public static String run(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /** A project whose A.java (lines 4-15) and B.java (lines 9-20) hold one method twice. */
    File project() throws IOException {
        File project = tmp.newFolder("proj");
        write(new File(project, "src/a/A.java"), "package a;\n\npublic class A {\n" + METHOD_A + "}\n");
        write(new File(project, "src/a/B.java"), "package a;\n\npublic class B {\n"
                + "    private String name;\n\n    public String getName() {\n        return name;\n    }\n"
                + METHOD_B + "}\n");
        return project;
    }

    File msp(File project) throws Exception {
        // The report folder isn't created here; SingleProject.main gets a path that doesn't exist
        // yet.
        File report = new File(tmp.getRoot(), "report");
        SingleProject.main(new String[] {project.getPath(), report.getPath()});
        return report;
    }

    @Test
    public void usageOnWrongArgumentCount() {
        // main declares checked exceptions, which a Runnable can't throw, so they are wrapped.
        String out = run(() -> {
            try {
                SingleProject.main(new String[] {"only-one"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(out, out.contains("Usage: msp <project_dir> <report_dir>"));
    }

    @Test
    public void reportsTheMethodSharedByTwoFiles() throws Exception {
        File report = msp(project());
        for (String name : new String[] {"index.html", "summary.html", "java.php", "geshi/geshi.php",
                "geshi/geshi/java.php", "geshi/geshi/java5.php", "report.bat", "files/src/a/A.java.html"}) {
            assertTrue(name, new File(report, name).isFile());
        }
        assertTrue(read(new File(report, "index.html")).contains("<frame src='files.html'"));
        String files = read(new File(report, "files.html"));
        assertTrue(files, files.contains("href='files/src/a/A.java.html'>A.java</a>"));
        assertTrue(files, files.contains("href='files/src/a/B.java.html'>B.java</a>"));

        // The nested blocks the method holds are filtered out: one bunch of one size remains.
        File[] sizes = new File(report, "bunches").listFiles((dir, name) -> name.endsWith(".html"));
        assertEquals(1, sizes.length);
        // The list file's name without .html is the size, which bunches.html shows with its bunch
        // count of 1.
        String size = sizes[0].getName().replace(".html", "");
        assertTrue(read(new File(report, "bunches.html")).contains("<a href='bunches/" + size + ".html'>" + size + "</a> 1<br/>"));
        File[] bunchPages = new File(report, "bunches/" + size).listFiles();
        assertEquals(1, bunchPages.length);
        String bunch = read(bunchPages[0]);
        // l= carries the range to highlight. f= joins the project path and the file's relative
        // path with a double slash.
        assertTrue(bunch, bunch.contains("href='/java.php?l=4-15&f=/proj//src/a/A.java#L1'>&lt;&lt;</a> A.java 4-15 "));
        assertTrue(bunch, bunch.contains("href='/java.php?l=9-20&f=/proj//src/a/B.java#L6'>&lt;&lt;</a> B.java 9-20 "));
    }

    @Test
    public void phpServesTheHighlightedSourceAndRefusesOtherPaths() throws Exception {
        File report = msp(project());
        int port;
        // Port 0 lets the OS choose a free port. The socket is closed so PHP can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // PHP serves the report folder as its document root. Its output goes to a log file, so no
        // unread pipe can stall it.
        Process php = new ProcessBuilder("php", "-S", "127.0.0.1:" + port).directory(report)
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "php.log")).start();
        try {
            String base = "http://127.0.0.1:" + port;
            // get keeps retrying while the server is still starting.
            String page = get(base + "/java.php?l=4-15&f=/proj//src/a/A.java");
            assertTrue(page, page.contains("<span style=\"color: #000000; font-weight: bold;\">class</span> A"));
            Set<Integer> marked = new TreeSet<>();
            // Highlighted lines carry the #ffc background and an id L-<n>. The regex gathers those
            // numbers, which must be exactly 4 to 15, the range given in l=.
            Matcher m = Pattern.compile("background-color: #ffc;\" id=\"L-(\\d+)\"").matcher(page);
            while (m.find()) {
                marked.add(Integer.valueOf(m.group(1)));
            }
            Set<Integer> expected = new TreeSet<>();
            for (int line = 4; line <= 15; line++) {
                expected.add(line);
            }
            assertEquals(expected, marked);

            // A path that climbs out with ../ must get exactly this text and nothing else.
            assertEquals("Illegal parameter", get(base + "/java.php?l=1&f=../../../../../../etc/passwd"));
        } finally {
            // destroy runs even when an assertion fails, so the server never outlives the test.
            php.destroy();
        }
    }

    /**
     * Retries failed connections every 100 ms. The counter first passes 50 on the 52nd failure, so
     * after about five seconds of sleeps the last IOException is rethrown.
     */
    public static String get(String url) throws Exception {
        for (int i = 0; ; i++) {
            try (InputStream in = new URL(url).openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
