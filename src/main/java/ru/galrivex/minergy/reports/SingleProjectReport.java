/*
 * Builds a static HTML report of the duplicate-code results held in a Storage and a BunchStorage,
 * along with a small PHP page that shows highlighted Java source. The constructor does all the
 * work: it creates the report directory, writes java.php and copies its GeSHi resources, and
 * writes the frameset pages. It then writes the per-file pages and the per-size bunch pages.
 * index.html names its frames 'top', 'left' and 'right', and the generated links target those
 * names, so two matching fragments open side by side. Files are ordered through FileBunches,
 * largest duplicated token total first.
 */
package ru.galrivex.minergy.reports;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Collection;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;

import ru.galrivex.minergy.core.Bunch;
import ru.galrivex.minergy.core.BunchBlock;
import ru.galrivex.minergy.core.BunchStorage;
import ru.galrivex.minergy.core.Digest;
import ru.galrivex.minergy.core.JavaFile;
import ru.galrivex.minergy.core.Project;
import ru.galrivex.minergy.core.ProjectGroup;
import ru.galrivex.minergy.core.Storage;

/**
 * Class for generating report about one project.
 */
public class SingleProjectReport {
    /**
     * The offset of the fragment start to display.
     */
    private static final int OFFSET = 3;
    /**
     * Report dir name.
     */
    private String reportDirName;
    /**
     * Storage.
     */
    private Storage storage;
    /**
     * Bunch storage.
     */
    private BunchStorage bunchStorage;
    /**
     * Telemetry.
     */
    private ru.galrivex.minergy.core.Telemetry telemetry;

    /**
     * Constructor.
     *
     * @param projectName project name
     * @param javaDirName java dir name
     * @param reportDirName report dir name
     * @param storage storage
     * @param bunchStorage bunch storage
     * @param telemetry telemetry
     * @throws IOException exception
     */
    public SingleProjectReport(String projectName, String javaDirName, String reportDirName, Storage storage,
                               BunchStorage bunchStorage, ru.galrivex.minergy.core.Telemetry telemetry) throws IOException {
        // The fields are set before any page is written because every generate method reads
        // reportDirName and the storages, and mkdirs runs first so the PrintStreams below can open
        // files inside the directory.
        this.reportDirName = reportDirName;
        this.storage = storage;
        this.bunchStorage = bunchStorage;
        this.telemetry = telemetry;
        new File(reportDirName).mkdirs();

        // java.php is written with the source root embedded in it, so the fragment links built
        // later resolve their f parameter against javaDirName.
        initPhpFiles(javaDirName);

        // summary.html lists only the stages that the telemetry has recorded by the time this
        // runs.
        generateIndex();
        generateSummary(telemetry);
        generateLeft();
        generateRight();

        // The per-file pages need this sorted list, whereas generateBunchesList reads its sizes
        // straight from the bunch storage.
        SortedSet<FileBunches> fileBunches = buildFileBunchList();
        generateFileBunchesList(fileBunches);
        generateBunchesList();
    }

    /**
     * Builds and returns file bunch list.
     *
     * @return file bunch list
     */
    public SortedSet<FileBunches> buildFileBunchList() {

        // Walks every group, project and Java file in the storage, so a file with no bunches is
        // still added with size 0; an entry that compares equal to one already in the set is not
        // added again.
        SortedSet<FileBunches> fileBunches = new TreeSet<>();

        for (ProjectGroup group : storage.getProjectGroups()) {
            for (Project project : storage.getProjects(group)) {
                for (JavaFile javaFile : storage.getJavaFiles(project)) {
                    SortedMap<Integer, Bunch> bunches = bunchStorage.getBunches(javaFile);
                    // Sums the token sizes of the bunches keyed by start position in this file, so
                    // two bunches of 40 and 25 tokens give 65.
                    int size = 0;
                    for (int start : bunches.keySet()) {
                        size += bunches.get(start).getSize();
                    }
                    fileBunches.add(new FileBunches(size, javaFile, bunches));
                }
            }
        }
        return fileBunches;
    }

    /**
     * Generates "index.html" file.
     *
     * @throws FileNotFoundException file not found
     */
    private void generateIndex() throws FileNotFoundException {

        // The outer frameset gives 15% of the width to files.html ('list'); the rest gives 10% of
        // the height to summary.html ('top') and splits the remainder between left.html and
        // right.html, whose frame names are the link targets used elsewhere.
        PrintStream out = new PrintStream(new File(reportDirName, "index.html"));
        out.println("<html>");
        out.println("  <frameset rows='*' cols='15%,*'>");
        out.println("    <frame src='files.html' name='list'>");
        out.println("    <frameset rows='10%,*' cols='*'>");
        out.println("      <frame src='summary.html' name='top'>");
        out.println("      <frameset rows='50%,*' cols='*'>");
        out.println("        <frame src='left.html' name='left'>");
        out.println("        <frame src='right.html' name='right'>");
        out.println("      </frameset>");
        out.println("    </frameset>");
        out.println("    </frame>");
        out.println("  </frameset>");
        out.println("</html>");
        out.close();
    }

    /**
     * Generates "summary.html" file.
     *
     * @param telemetry telemetry
     * @throws FileNotFoundException file not found
     */
    private void generateSummary(ru.galrivex.minergy.core.Telemetry telemetry) throws FileNotFoundException {
        PrintStream out = new PrintStream(new File(reportDirName, "summary.html"));
        out.println("<html>");
        // Right-aligns the headers and every cell after the first column, that is, the time
        // values.
        out.println("<head><style> th, td:not(:first-child) { text-align: right; } </style></head>");
        out.println("<body>");
        out.println("<table>");
        out.printf("<tr><th>Stage</th><th>Time</th></tr>");
        // Only level-1 stages are listed; times are stored in milliseconds and printed in seconds
        // with %f, so 2500 ms shows as 2.500000.
        for (ru.galrivex.minergy.core.Telemetry.Stage stage : telemetry.getStages()) {
            if (stage.getLevel() == 1) {
                out.printf("<tr><td>%1$s</td><td>%2$f</td></tr>", stage.getName(), stage.getTime() / 1000.0);
            }
        }
        out.println("</table>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    /**
     * Generates "left.html" file.
     *
     * @throws FileNotFoundException file not found
     */
    private void generateLeft() throws FileNotFoundException {
        // Empty placeholder that fills the 'left' frame until a link with target 'left' replaces
        // it; right.html does the same for the 'right' frame.
        PrintStream out = new PrintStream(new File(reportDirName, "left.html"));
        out.println("<html>");
        out.println("<body>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    /**
     * Generates "right.html" file.
     *
     * @throws FileNotFoundException file not found
     */
    private void generateRight() throws FileNotFoundException {
        PrintStream out = new PrintStream(new File(reportDirName, "right.html"));
        out.println("<html>");
        out.println("<body>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    /**
     * Initializes php files.
     *
     * @param javaDirName java dir name
     * @throws IOException exception
     */
    private void initPhpFiles(String javaDirName) throws IOException {

        // The generated script takes the file path from parameter f and the lines to highlight
        // from parameter l, in the form produced by hilines, such as 10-15,20.
        PrintStream out = new PrintStream(new File(reportDirName, "java.php"));

        out.println("<?php");
        out.println("include_once 'geshi/geshi.php';");
        out.println("$path='" + javaDirName + "/';");
        out.println("$filename=$_GET['f'];");
        out.println("$lines=$_GET['l'];");
        out.println("$hilines = array();");
        out.println("foreach( explode( ',', $lines ) as $r ) {");
        out.println("  $r = explode( '-', $r );");
        out.println("  if( count( $r ) == 1 ) {");
        out.println("    $hilines = array_merge( $hilines, [ $r ] );");
        out.println("  } else {");
        out.println("    $hilines = array_merge( $hilines, range( $r[0], $r[1] ) );");
        out.println("  }");
        out.println("}");
        out.println("// disallow browsing up the directory tree");
        // The root and the requested file are both resolved with realpath, and the script stops
        // unless the resolved file path begins with the root followed by a directory separator.
        out.println("$base = realpath( $path );");
        out.println("$file = realpath( $path.$filename );");
        out.println("if( $base === false || $file === false");
        out.println("    || strpos( $file, rtrim( $base, DIRECTORY_SEPARATOR ) . DIRECTORY_SEPARATOR ) !== 0 ) {");
        out.println("  exit('Illegal parameter');");
        out.println("}");
        out.println("$source=file_get_contents( $file );");
        // GeSHi renders the source as Java with line numbers and element ids and gives the lines
        // listed in l extra highlighting.
        out.println("$geshi = new GeSHi($source, 'Java');");
        out.println("$geshi->enable_line_numbers( GESHI_NORMAL_LINE_NUMBERS, 0);");
        out.println("$geshi->set_overall_id('L');");
        out.println("$geshi->enable_ids();");
        out.println("$geshi->highlight_lines_extra($hilines);");
        out.println("$res = $geshi->parse_code();");
        out.println("echo $res;");
        out.println("?>");
        out.close();

        // The script includes geshi/geshi.php, so the library and its Java language files are
        // copied into the report directory at the same relative paths.
        copyResourceToFile("geshi/geshi.php");
        copyResourceToFile("geshi/geshi/java.php");
        copyResourceToFile("geshi/geshi/java5.php");

        copyResourceToFile("report.bat");
    }

    /**
     * Copies resource to file.
     *
     * @param resourceName name of resource
     * @throws IOException exception
     */
    private void copyResourceToFile(String resourceName) throws IOException {
        // The leading slash makes the lookup absolute on the classpath, and the destination keeps
        // the same relative path, so geshi/geshi/java.php lands at geshi/geshi/java.php under the
        // report directory.
        URL resourceUrl = getClass().getResource("/" + resourceName);
        File dest = new File(reportDirName, resourceName);
        // Commons IO creates any missing parent directories of the destination before copying.
        FileUtils.copyURLToFile(resourceUrl, dest);
    }

    /**
     * Generates "bunches.html" file.
     *
     * @throws FileNotFoundException file not found
     */
    public void generateBunchesList() throws FileNotFoundException {

        // The bunches directory must exist before the per-size pages at bunches/<size>.html are
        // opened.
        new File(reportDirName, "bunches").mkdirs();
        PrintStream out = new PrintStream(new File(reportDirName, "bunches.html"));

        out.println("<html>");
        out.println("<body>");
        out.println("<pre>");
        out.println("<a href='files.html'>FILES</a>&nbsp;&nbsp;<b>BUNCHES</b>");
        out.println("<b>tokens count</b><br/>");

        // Each size gets a line that links to its page and shows how many bunches have that size,
        // and the page itself is written straight away.
        Integer[] sizes = bunchStorage.getBunchSizes();
        for (int i = 0; i < sizes.length; i++) {
            int size = sizes[i];
            Collection<? extends Bunch> bunchesWithSizeList = bunchStorage.getBunches(size);
            out.printf("<a href='bunches/%1$d.html'>%1$d</a> %2$d<br/>", size, bunchesWithSizeList.size());
            // The neighbouring array entries drive the << and >> links, and 0 is passed at either
            // end; for sizes [5, 8, 13], size 8 gets 5 and 13, while size 5 gets 0 and 8.
            generateBunchesWithSizeList(i > 0 ? sizes[i - 1] : 0, size,
                                        i < sizes.length - 1 ? sizes[i + 1] : 0, bunchesWithSizeList);
        }
        out.println("</pre>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    /**
     * Generates bunches with the given size list.
     *
     * @param prev previous bunch size
     * @param size bunch size
     * @param next next bunch size
     * @param bunchList bunch list
     * @throws FileNotFoundException file not found
     */
    public void generateBunchesWithSizeList(int prev, int size, int next,
                                            Collection<? extends Bunch> bunchList) throws FileNotFoundException {

        // This directory holds one page per bunch, written by generateBunch, which cannot open its
        // file until the directory exists.
        new File(reportDirName, "bunches/" + size).mkdirs();
        PrintStream out = new PrintStream(new File(reportDirName, "bunches/" + size + ".html"));
        out.println("<html>");
        out.println("<body>");
        out.println("<pre>");
        out.println("<a href='../files.html'>FILES</a>&nbsp;&nbsp;<a href='../bunches.html'>BUNCHES</a>");
        // The 0 passed for the first and last size suppresses the corresponding link.
        if (prev > 0) {
            out.printf("<a href='%1$d.html'>&lt;&lt;</a> ", prev);
        }
        out.print("<b>" + size + "</b>");
        if (next > 0) {
            out.printf(" <a href='%1$d.html'>&gt;&gt;</a> ", next);
        }
        out.println("<br/>");
        for (Bunch bunch : bunchList) {
            // Each bunch link opens that bunch's page in the 'top' frame and shows its block count
            // after the hash.
            out.printf("<a href='%1$d/%2$s.html' target='top'>%2$s</a> %3$d<br/>",
                    size, bunch.getHashString(), bunch.getBlockCount());
            generateBunch(bunch);
        }
        out.println("</pre>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    /**
     * Generates bunch.
     *
     * @param bunch bunch
     * @throws FileNotFoundException file not found
     */
    public void generateBunch(Bunch bunch) throws FileNotFoundException {
        // The page is written to bunches/<size>/<hash>.html, so the directory made by
        // generateBunchesWithSizeList must already exist, or the PrintStream throws
        // FileNotFoundException.
        PrintStream out = new PrintStream(new File(reportDirName, "bunches/" + bunch.getSize()
                + "/" + bunch.getHashString() + ".html"));
        out.println("<html>");
        out.println("<body>");
        out.println("<pre>");

        out.println("<b>" + bunch.getHashString() + "</b>");
        // Each block gets a << link into the 'left' frame and a >> link into the 'right' frame,
        // both to the same source, so any two blocks of the bunch can be placed side by side.
        for (BunchBlock bunchBlock : bunch) {
            JavaFile javaFile = bunchBlock.getJavaFile();
            out.printf("&nbsp;<A target='left' title='%1$d' " +
                            "href='/java.php?l=%2$s&f=%3$s#L%1$d'>&lt;&lt;</a> %4$s " +
                            "%5$s <A target='right' title='%1$d' " +
                            "href='/java.php?l=%2$s&f=%3$s#L%1$d'>&gt;&gt;</a><br/>",
                    bunchBlock.getStartLine() - OFFSET,
                    hilines(bunchBlock),
                    javaFile.getProject().getGroup().getName() + '/' + javaFile.getFullName(),
                    javaFile.getShortName(),
                    startEndLines(bunchBlock));
        }
        out.println("</pre>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    /**
     * Generates "files.html" file.
     *
     * @param fileBunchesList file bunches list
     * @throws FileNotFoundException file not found
     */
    public void generateFileBunchesList(SortedSet<FileBunches> fileBunchesList) throws FileNotFoundException {

        // Lists each file with its duplicated token total and its number of bunch start positions,
        // and writes that file's own page under files/ as it goes.
        PrintStream out = new PrintStream(new File(reportDirName, "files.html"));

        out.println("<html>");
        out.println("<body>");
        out.println("<pre>");
        out.println("<b>FILES</b>&nbsp;&nbsp;<a href='bunches.html'>BUNCHES</a>");
        out.println("<b>tokens fragments file</b><br/>");

        for (FileBunches fileBunches : fileBunchesList) {
            JavaFile javaFile = fileBunches.getJavaFile();
            // The set is ordered by size, largest first, so once a zero is reached no later entry
            // is larger and the loop stops.
            if (fileBunches.getSize() == 0) {
                break;
            }
            out.printf("%1$d %2$d <a target='top' href='files/%3$s.html'>%4$s</a><br/>\n",
                    fileBunches.getSize(),
                    fileBunches.getStart2bunch().size(),
                    javaFile.getName(),
                    javaFile.getShortName()
            );
            generateFileBunches(fileBunches);
        }
        out.println("</pre>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    /**
     * Generates bunches for file.
     *
     * @param fileBunches bunches for file
     * @throws FileNotFoundException file not found
     */
    public void generateFileBunches(FileBunches fileBunches) throws FileNotFoundException {
        File file = new File(reportDirName, "files/" + fileBunches.getJavaFile().getName() + ".html");
        // Creates files/ together with any subdirectories that the file name implies.
        file.getParentFile().mkdirs();
        PrintStream out = new PrintStream(file);
        out.println("<html>");
        out.println("<body>");
        out.println("<pre>");

        out.printf("<b>%1$s</b><br/>", fileBunches.getJavaFile().getName());
        out.println("<b>tokens count line files</b><br/>");
        // Bunches are visited in ascending order of their start position within this file.
        SortedMap<Integer, Bunch> start2bunch = fileBunches.getStart2bunch();
        for (int start : start2bunch.keySet()) {
            Bunch bunch = start2bunch.get(start);
            out.printf("%1$d %2$d ", bunch.getSize(), bunch.getBlockCount());
            // The first pass prints only the block that belongs to this file at this start, as a
            // link into the 'left' frame, and stops at the first match; a block matches by
            // JavaFile reference and by start value.
            for (BunchBlock bunchBlock : bunch.getBlockList()) {
                JavaFile javaFile = bunchBlock.getJavaFile();
                if (fileBunches.getJavaFile() != bunchBlock.getJavaFile() || start != bunchBlock.getStart()) {
                    continue;
                }
                out.printf(
                        "<A target='left' href='/java.php?l=%3$s&f=%4$s#L%1$d'>%2$s</a>",
                        bunchBlock.getStartLine() - OFFSET,
                        startEndLines(bunchBlock),
                        hilines(bunchBlock),
                        javaFile.getProject().getGroup().getName() + '/' + javaFile.getFullName(),
                        javaFile.getShortName()
                );
                break;
            }
            // The <--> separator divides this file's own block from its counterparts.
            out.print("&nbsp;&nbsp;&lt;--&gt;");
            // The second pass prints every other block of the bunch, each labelled with its file's
            // short name and linked into the 'right' frame.
            for (BunchBlock bunchBlock : bunch.getBlockList()) {
                JavaFile javaFile = bunchBlock.getJavaFile();
                if (fileBunches.getJavaFile() != bunchBlock.getJavaFile() || start != bunchBlock.getStart()) {
                    out.printf(
                            "&nbsp;%5$s&nbsp;<A target='right' title='%1$d' href='/java.php?l=%3$s&f=%4$s#L%1$d'>%2$s</a>",
                            bunchBlock.getStartLine() - OFFSET,
                            startEndLines(bunchBlock),
                            hilines(bunchBlock),
                            javaFile.getProject().getGroup().getName() + '/' + javaFile.getFullName(),
                            javaFile.getShortName()
                    );
                }
            }
            out.println("<br/>");
        }
        out.println("</pre>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    /**
     * Returns string of highlighted lines for the given bunch block.
     *
     * @param bunchBlock bunch block
     * @return string of highlighted lines
     */
    private static String hilines(BunchBlock bunchBlock) {
        // Merges the lines of the block's digests into comma-separated ranges; a start of 0 means
        // that no range is open yet.
        StringBuilder hilines = new StringBuilder();
        int start = 0;
        int end = 0;
        for (Digest digest : bunchBlock) {
            // A gap of more than one line closes the current range; the first digest opens one.
            if (start == 0 || end + 1 < digest.getStartLine()) {
                if (start > 0) appendRange(hilines, start, end);
                start = digest.getStartLine();
            }
            end = digest.getEndLine();
        }
        // The last open range is appended after the loop; for a block with no digests, this
        // appends 0.
        appendRange(hilines, start, end);
        return hilines.toString();
    }

    /**
     * Returns string "start line-end line" for the given bunch block.
     *
     * @param bunchBlock bunch block
     * @return string "start line-end line"
     */
    private static String startEndLines(BunchBlock bunchBlock) {
        return bunchBlock.getStartLine() + "-" + bunchBlock.getEndLine();
    }

    /**
     * Appends range of lines to the string of highlighted lines.
     *
     * @param hilines string of highlighted lines
     * @param start start
     * @param end end
     */
    private static void appendRange(StringBuilder hilines, int start, int end) {
        // Commas go only between ranges, and a range whose start equals its end is written as one
        // number, so (7, 7) gives 7 and (7, 9) gives 7-9.
        if (hilines.length() > 0) {
            hilines.append(',');
        }
        hilines.append(start);
        if (start < end) {
            hilines.append('-');
            hilines.append(end);
        }
    }

    /**
     * File fragments.
     */
    private class FileBunches implements Comparable<FileBunches> {
        /**
         * Size.
         */
        private int size;
        /**
         * Java file.
         */
        private JavaFile javaFile;
        /**
         * Bunches start=>bunch
         */
        private SortedMap<Integer, Bunch> start2bunch;

        public int getSize() {
            return size;
        }

        public JavaFile getJavaFile() {
            return javaFile;
        }

        public SortedMap<Integer, Bunch> getStart2bunch() {
            return start2bunch;
        }

        public FileBunches(int size, JavaFile javaFile, SortedMap<Integer, Bunch> start2bunch) {
            this.size = size;
            this.javaFile = javaFile;
            this.start2bunch = start2bunch;
        }

        /**
         * With sizes 50 and 30, the 50-token file gets -(1) = -1 and is therefore placed before
         * the 30-token one.
         */
        @Override
        public int compareTo(FileBunches fileBunches) {
            // The comparison is negated so that larger sizes sort first; ties are broken by short
            // name, then by full name, so that no two files are taken as equal by the set.
            int res = -Integer.valueOf(getSize()).compareTo(fileBunches.getSize());
            if (res != 0) {
                return res;
            }
            res = javaFile.getShortName().compareTo(fileBunches.getJavaFile().getShortName());
            return res != 0 ? res : javaFile.getFullName().compareTo(fileBunches.getJavaFile().getFullName());
        }
    }

}
