/*
 * Analyses one project directory end to end in memory: it indexes the directory, searches it for
 * bunches, and writes a report into the given report directory. It then prints the commands for
 * viewing that report with PHP's built-in web server. Only the index flag is passed to the
 * Indexer, so nothing is downloaded or updated, and nothing outlives the run except the report
 * files.
 */
package ru.galrivex.minergy;

import java.io.File;
import java.io.IOException;

import ru.galrivex.minergy.buncher.Buncher;
import ru.galrivex.minergy.core.BunchStorage;
import ru.galrivex.minergy.core.HashFactory;
import ru.galrivex.minergy.core.ProjectGroup;
import ru.galrivex.minergy.core.Storage;
import ru.galrivex.minergy.core.Telemetry;
import ru.galrivex.minergy.hash.Hash31Factory;
import ru.galrivex.minergy.indexer.Indexer;
import ru.galrivex.minergy.reports.SingleProjectReport;
import ru.galrivex.minergy.storage.memory.MemoryBunchStorage;
import ru.galrivex.minergy.storage.memory.MemoryStorage;

/**
 * Single project analyze
 *
 * Use property settings for configuration.
 * Launch with no parameters for details.
 *
 */
public class SingleProject {
    private static final String INDEX_ACTION = "index";
    private static final String BUNCH_ACTION = "bunch";
    private static final String REPORT_ACTION = "report";

    public static void main(final String[] args) throws IOException, InterruptedException {
        // Exactly two arguments are required; any other count prints help and exits without doing
        // work.
        if (args.length != 2) {
            System.out.println("Minergy: single project analyzer");
            System.out.println("Usage: msp <project_dir> <report_dir>");
            System.out.println("Properties:");
            System.out.println("  minergy.bunch.workers.count - count of worker threads used during bunch searching.");
            System.out.println("   Can improve performance if set to number of CPU cores/threads (Default: 1 )");
            System.out.println("  minergy.bunch.digest.size.min - minimum digest size taken into account (Default: 12)");
            System.out.println("  minergy.bunch.size.min - minimum bunch size taken into account (Default: 32)");
            System.out.println("  minergy.telemetry.level - log level (Default: 1)");
            return;
        }

        String rootDirName = args[0];
        File rootDir = new File(rootDirName);
        // The canonical file is used so that a relative argument such as "." still yields the real
        // directory name as the project name.
        String projectName = rootDir.getCanonicalFile().getName();

        Telemetry telemetry = new ru.galrivex.minergy.reports.Telemetry();
        HashFactory hashFactory = new Hash31Factory();

        Storage storage = new MemoryStorage();
        BunchStorage bunchStorage = new MemoryBunchStorage();

        telemetry.stageStart(INDEX_ACTION, 1);
        // The download and update flags are false, so the project is only indexed from what is
        // already on disk.
        Indexer indexer = new Indexer(storage, hashFactory, telemetry, false, false, true);
        // The project is placed in a group with an empty name whose path is the project's parent
        // directory, the same parent that is later passed to the report.
        ProjectGroup projectGroup = storage.storeProjectGroup("");
        projectGroup.setPath(rootDir.getCanonicalFile().getParentFile());
        indexer.processProject(projectGroup, projectName, rootDir.getCanonicalFile(), false);
        telemetry.stageFinish(INDEX_ACTION, 1);

        telemetry.stageStart(BUNCH_ACTION, 1);
        Buncher buncher = new Buncher(storage, bunchStorage, hashFactory, telemetry);
        buncher.findBunches();
        telemetry.stageFinish(BUNCH_ACTION, 1);

        telemetry.stageStart(REPORT_ACTION, 1);
        String reportDir = args[1];
        // The report receives the same project name and parent directory used during indexing, so
        // it can locate the indexed files.
        new SingleProjectReport(projectName, rootDir.getCanonicalFile().getParent(), reportDir, storage, bunchStorage, telemetry);
        telemetry.stageFinish(REPORT_ACTION, 1);

        System.out.println();
        System.out.println("How to view report:");
        System.out.println("cd " + reportDir);
        System.out.println("php -S 127.0.0.1:8888");
        System.out.println("Open in browser: http://127.0.0.1:8888/index.html");
    }
}
