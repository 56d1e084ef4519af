/*
 * Command-line driver that runs the selected pipeline stages over a directory of project groups:
 * optional repository listing, then download/update/index, then bunch search, then a report.
 * Stages always run in that fixed order, whatever order the actions are given in, and each is
 * wrapped in telemetry stageStart/stageFinish calls. A single Storage and BunchStorage pair is
 * chosen once from system properties and shared by the Indexer, the Buncher and the report, so
 * later stages read what earlier ones wrote. Configuration beyond the directory and action names
 * comes only from system properties.
 */
package ru.galrivex.minergy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import ru.galrivex.minergy.buncher.Buncher;
import ru.galrivex.minergy.core.BunchStorage;
import ru.galrivex.minergy.core.HashFactory;
import ru.galrivex.minergy.core.Storage;
import ru.galrivex.minergy.core.Telemetry;
import ru.galrivex.minergy.hash.Hash31Factory;
import ru.galrivex.minergy.indexer.Indexer;
import ru.galrivex.minergy.reports.SingleProjectReport;
import ru.galrivex.minergy.repos.RepositoryDownloader;
import ru.galrivex.minergy.storage.jdbi.JDBIStorage;
import ru.galrivex.minergy.storage.memory.MemoryBunchStorage;
import ru.galrivex.minergy.storage.memory.MemoryStorage;

/**
 * Minergy analyzer
 *
 * Use property settings for configuration.
 * Launch with no parameters for details.
 *
 */
public class Minergy {
    /**
     * Action words are compared exactly against every argument after the first; an unknown word is
     * silently ignored.
     */
    private static final String SOURCEFORGE_REPOSITORY_SITE = "sourceforge";
    private static final String GITHUB_REPOSITORY_SITE = "github";
    private static final String DOWNLOAD_ACTION = "download";
    private static final String UPDATE_ACTION = "update";
    private static final String INDEX_ACTION = "index";
    private static final String BUNCH_ACTION = "bunch";
    private static final String REPORT_ACTION = "report";

    /**
     * args[0] is the root directory and every further argument is an action name.
     */
    public static void main(final String[] args) {
        // With no arguments only the usage text is printed and nothing is opened or created.
        if (args.length == 0) {
            System.out.println("Usage: minergy <dir> <action>...");
            System.out.println("Actions:");
            System.out.println("    minergy.db - database connection string");
            System.out.println("    minergy.single.group - if true, treat <dir> as group (default - each subdir of <dir> is group)");
            System.out.println("  " + GITHUB_REPOSITORY_SITE +" - get list of projects from github and create *.minergy files");
            System.out.println("    minergy.github.user - github username");
            System.out.println("    minergy.github.password - github password");
            System.out.println("    minergy.github.start.id - starting project id for downloading (default - 0)");
            System.out.println("    minergy.github.url - github API location, such as http://127.0.0.1:8090 (default - api.github.com)");
            System.out.println("  " + DOWNLOAD_ACTION + " - download or update projects described by *.minergy files");
            System.out.println("    minergy.download.project.max - number of projects to download (default - 0, not limited)");
            System.out.println("  " + UPDATE_ACTION + " - download or update projects described by *.minergy files");
            System.out.println("  " + INDEX_ACTION + " - create digest index for projects");
            System.out.println("    minergy.index.project.max - number of projects to index (default - 0, not limited)");
            System.out.println("    minergy.verbose.cache - use verbose cache (default - false, use data cache)");
            System.out.println("    minergy.clear.cache - don't use cache (default - false, use cache)");
            System.out.println("  " + BUNCH_ACTION + " - find bunches");
            System.out.println("    minergy.bunch.workers.count - worker thread count (default - 4)");
            System.out.println("    minergy.bunch.digest.size.min - minimal digest size to take into account (default - 24)");
            System.out.println("    minergy.bunch.size.min - minimal bunch size to take into account (default - 48)");
            System.out.println("    minergy.bunch.filter.group - find bunches only for this group");
            System.out.println("    minergy.bunch.filter.project - find bunches only for this project");
            System.out.println("    minergy.cache.intersections - cache intersected blocks ");
            System.out.println("    minergy.cache.empty.intersections - cache compared blocks, even with empty intersection");
            System.out.println("  " + REPORT_ACTION + " - generate report");
            System.out.println("    minergy.report.java.php - java.php file location (default - relative)");
            System.out.println("    minergy.report.bunch.size.min - minimal bunch size to show in report (default - 48)");
            System.out.println("    minergy.report.min.small.file.size - minimal file size to show in report (default - 1024)");
            System.out.println("    minergy.report.min.small.file.count - minimal small file count to show in report (default - 64)");
            return;
        }
        String rootDirName = args[0];

        File rootDir = new File(rootDirName).getAbsoluteFile();
        String group = null;
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. In
        // single-group mode the given directory becomes the group and its parent becomes the root:
        // for /data/github, group is "github" and the root is /data.
        boolean singleGroup = Boolean.getBoolean("minergy.single.group");
        if (singleGroup) {
            group = rootDir.getName();
            rootDirName = rootDir.getParent();
            rootDir = rootDir.getParentFile();
        }

        // A set collapses repeated actions, so "index index" runs indexing once.
        Set<String> actions = new HashSet<String>();
        for (int i = 1; i < args.length; i++) {
            actions.add(args[i]);
        }

        String repoSiteName = null;
        // When both site names are given, github wins and sourceforge is not processed.
        if (actions.contains(GITHUB_REPOSITORY_SITE)) {
            repoSiteName = GITHUB_REPOSITORY_SITE;
        }
        else if (actions.contains(SOURCEFORGE_REPOSITORY_SITE)) {
            repoSiteName = SOURCEFORGE_REPOSITORY_SITE;
        }

        Telemetry telemetry = new ru.galrivex.minergy.reports.Telemetry();
        HashFactory hashFactory = new Hash31Factory();

        Storage storage;
        BunchStorage bunchStorage;
        // Any value of minergy.db, even an empty one, selects the database; one JDBIStorage object
        // then serves as both storages. Without it, two separate in-memory stores are used and
        // hold data only for this run.
        if (System.getProperty("minergy.db") != null) {
            JDBIStorage jdbiStorage = new JDBIStorage();
            storage = jdbiStorage;
            bunchStorage = jdbiStorage;
        }
        else {
            storage = new MemoryStorage();
            bunchStorage = new MemoryBunchStorage();
        }

        // The listing step runs for the whole root, or in single-group mode only when the group
        // directory is named after the site. With /data/github and the sourceforge action, it is
        // skipped.
        if ((repoSiteName != null) && ((group == null) || group.equals(repoSiteName))) {
            telemetry.stageStart(repoSiteName, 1);
            RepositoryDownloader.process(rootDirName, repoSiteName);
            telemetry.stageFinish(repoSiteName, 1);
        }

        boolean downloadAction = actions.contains(DOWNLOAD_ACTION);
        boolean updateAction = actions.contains(UPDATE_ACTION);
        boolean indexAction = actions.contains(INDEX_ACTION);
        boolean bunchAction = actions.contains(BUNCH_ACTION);
        boolean reportAction = actions.contains(REPORT_ACTION);

        // Bunching reads digests through the shared storage, so asking for bunch also turns on
        // indexing.
        if (bunchAction) {
            indexAction = true;
        }

        if (downloadAction || updateAction || indexAction) {
            telemetry.stageStart(DOWNLOAD_ACTION + ", " + UPDATE_ACTION + ", " + INDEX_ACTION, 1);
            // Download, update and index run in one Indexer pass, and the three flags decide which
            // of them it performs.
            Indexer indexer = new Indexer(storage, hashFactory, telemetry, downloadAction, updateAction, indexAction);
            // In single-group mode new File(rootDirName, group) rebuilds the directory the user
            // passed, so only that group is processed.
            if (group == null) {
                indexer.process(rootDir);
            }
            else {
                indexer.processProjectGroup(new File(rootDirName, group));
            }
            telemetry.stageFinish(DOWNLOAD_ACTION + ", " + UPDATE_ACTION + ", " + INDEX_ACTION, 1);
        }

        Buncher buncher = null;
        if (bunchAction) {
            telemetry.stageStart(BUNCH_ACTION, 1);
            buncher = new Buncher(storage, bunchStorage, hashFactory, telemetry);
            buncher.findBunches();
            telemetry.stageFinish(BUNCH_ACTION, 1);
        }

        if (reportAction) {
            telemetry.stageStart(REPORT_ACTION, 1);
            try {
                // The report is written next to the root, to a sibling path ending in ".report".
                // The project name passed is empty.
                new SingleProjectReport("", rootDir.getAbsolutePath(), rootDir.getAbsolutePath() + ".report", storage, bunchStorage, telemetry);
            } catch (FileNotFoundException e) {
                // I/O failures are only printed, so the stage is still reported as finished and
                // main returns normally.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            telemetry.stageFinish(REPORT_ACTION, 1);
        }
    }
}
