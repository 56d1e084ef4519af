/*
 * Turns a repository site listing into one small key/value file per repository, and clones or
 * updates the checkouts those files describe. process walks the site's iterator and writes each
 * new repository's group, name, id, type and URL as space-separated lines under repoRootDir/<site
 * name>, skipping repositories whose file already exists. download and update run git or svn
 * through exec, which merges the tool's output streams and echoes them. The github site name is
 * the only one recognised; any other name makes process do nothing.
 */
package ru.galrivex.minergy.repos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import ru.galrivex.minergy.repos.github.GithubRepositorySite;

public class RepositoryDownloader {
    private static final String GIT_REPOSITORY_TYPE = "git";
    private static final String SVN_REPOSITORY_TYPE = "svn";

    /**
     * Caps how many repositories process counts, existing and new alike; 0 or less means no cap.
     * With a cap of 3, the third repository yields count 3, the test 3 < 3 fails and the loop
     * stops.
     */
    public static final int PROJECT_MAX_COUNT = Integer.getInteger("minergy.download.project.max", 0);

    public static void process(String repoRootDir, String repoSiteName) {
        RepositorySite repoSite = null;
        if (GithubRepositorySite.ID.equals(repoSiteName)) {
            repoSite = new GithubRepositorySite(
                    System.getProperty("minergy.github.user"),
                    System.getProperty("minergy.github.password")
            );
            int repoCount = 0;
            for(Repository repo : repoSite) {
                File repoSiteDir = new File(repoRootDir, repoSite.getName());
                File repoFile = new File(repoSiteDir, repo.getName() + ".minergy");
                // The parent is taken from the file rather than the site directory because a name
                // may hold a slash: owner/name gives github/owner/name.minergy, whose owner folder
                // mkdirs then creates.
                File repoParentDir = repoFile.getParentFile();
                if (repoFile.exists()) {
                    System.out.println(++repoCount + " " + repo.getName() + ": already exists");
                    // Repositories whose file already exists use up the cap just like new ones.
                    if (PROJECT_MAX_COUNT <= 0 || repoCount < PROJECT_MAX_COUNT) {
                        continue;
                    }
                    break;
                }
                else {
                    System.out.println(++repoCount + " " + repo.getName() + ": new, creating");
                    repoParentDir.mkdirs();
                }
                PrintWriter out;
                try {
                    out = new PrintWriter(new FileWriter(repoFile));
                }
                catch (IOException e) {
                    System.err.println("Can't write file: " + repoFile);
                    // A file that cannot be opened is skipped with nothing written, but its number
                    // has already been used.
                    continue;
                }
                out.println("project.group " + repoSite.getName());
                out.println("project.name " + repo.getName());
                out.println("project.id " + repo.getId());

                out.println("project.repository.type " + repo.getRepositoryType());
                out.println("project.repository " + repo.getRepositoryUrl());

                // Closing flushes the lines; PrintWriter does not throw on write errors, so a
                // failed write is not reported here.
                out.close();
                if (PROJECT_MAX_COUNT <= 0 || repoCount < PROJECT_MAX_COUNT) {
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Clones into projectDirName relative to the current working directory, since exec gets no
     * directory; an unknown type does nothing.
     */
    public static void download(String repositoryType, String repositoryUrl, String projectDirName) {
        if (GIT_REPOSITORY_TYPE.equals(repositoryType)) {
            System.out.println("git clone " + repositoryUrl + " " + projectDirName);
            exec(new String[] {"git", "clone", repositoryUrl, projectDirName}, null);
        }
        else if (SVN_REPOSITORY_TYPE.equals(repositoryType)) {
            System.out.println("svn checkout " + repositoryUrl + " " + projectDirName);
            exec(new String[] {"svn", "checkout", repositoryUrl, projectDirName}, null);
        }
    }

    /**
     * Returns true when the tool output lacks git's "up to date" or svn's "At revision", so an
     * error message from exec also counts as changed.
     */
    public static boolean update(String repositoryType, File projectDir) {
        if (GIT_REPOSITORY_TYPE.equals(repositoryType)) {
            String result = exec(new String[] {"git", "pull"}, projectDir);
            return !result.contains("up to date");
        }
        else if (SVN_REPOSITORY_TYPE.equals(repositoryType)) {
            String result = exec(new String[] {"svn", "update"}, projectDir);
            return !result.contains("At revision");
        }
        return false;
    }

    /**
     * Runs the command and returns all of its output lines joined with no separator, printing each
     * line as it arrives. On IOException or interruption it returns the exception message instead,
     * which callers read as if it were tool output.
     */
    private static String exec(String[] command, File dir) {
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(dir);
            // Merging stderr into stdout lets one reader drain everything, so the child cannot
            // stall on a full error pipe, and error text reaches the checks in update.
            pb.redirectErrorStream(true);

            Process process = pb.start();

            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                StringBuilder res = new StringBuilder();
                String line = null;
                while ((line = in.readLine()) != null) {
                    res.append(line);
                    System.out.println(line);
                }
                // Waits only after the output reaches end of file; the exit code is not examined.
                process.waitFor();
                return res.toString();
            }
        }
        catch (IOException | InterruptedException e) {
            return e.getMessage();
        }
    }
}
