/*
 * Tests the github action and GitHubRepositoryDownloader against a local HTTP service, started as
 * a separate java process from stubs/github/GitHubApi.java. The service serves three git
 * repositories made in a temp folder. Its base URL reaches the code under test through the
 * minergy.github.url system property, which @Before sets and @After clears along with the start-id
 * property. The tests check which descriptors are written, that download clones them and reports
 * their shared method, that a start id skips earlier repositories, and what the downloader prints.
 */
package ru.galrivex.minergy.repos.github;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.galrivex.minergy.MinergyTest.CLASS_A;
import static ru.galrivex.minergy.MinergyTest.CLASS_B;
import static ru.galrivex.minergy.MinergyTest.minergy;
import static ru.galrivex.minergy.SingleProjectTest.read;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galrivex.minergy.MinergyTest;
import ru.galrivex.minergy.SingleProjectTest;

/**
 * Lists repositories through the GitHub API stand-in of stubs/github, started on a free port.
 */
public class GitHubTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Process api;
    File repos;

    @Before
    public void startApi() throws Exception {
        repos = tmp.newFolder("repos");
        // Two repositories hold the shared method; the third has only a README and must get no
        // descriptor.
        MinergyTest.gitRepository(new File(repos, "alice/one"), "src/a/A.java", CLASS_A);
        MinergyTest.gitRepository(new File(repos, "bob/two"), "src/b/B.java", CLASS_B);
        MinergyTest.gitRepository(new File(repos, "carol/docs"), "README.md", "No code here\n");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // java runs the single source file directly, given the repos folder and the port. The
        // relative path needs the project folder as working directory. Output goes to a log so the
        // pipe never fills.
        api = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/github/GitHubApi.java", repos.getPath(), "" + port)
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "api.log")).start();
        String url = "http://127.0.0.1:" + port;
        // Waits, through get's retries, until the service answers.
        SingleProjectTest.get(url + "/api/v3/repositories");
        System.setProperty("minergy.github.url", url);
    }

    @After
    public void stopApi() {
        api.destroy();
        System.clearProperty("minergy.github.url");
        System.clearProperty("minergy.github.start.id");
    }

    @Test
    public void githubWritesDescriptorsOfJavaRepositoriesThatDownloadClones() throws Exception {
        File root = tmp.newFolder("root");
        minergy(root.getPath(), "github");
        // The descriptor records the id and the clone path. The name keeps its owner/repo slash,
        // so the file lands one folder deeper under github.
        assertEquals("project.group github\nproject.name alice/one\nproject.id 1\nproject.repository.type git\n"
                + "project.repository " + new File(repos, "alice/one").getPath() + "\n",
                read(new File(root, "github/alice/one.minergy")));
        assertTrue(new File(root, "github/bob/two.minergy").isFile());
        // A repository without Java files gets no folder at all.
        assertFalse(new File(root, "github/carol").exists());

        minergy(root.getPath(), "download", "index", "bunch", "report");
        assertTrue(new File(root, "github/alice/one/src/a/A.java").isFile());
        String bunch = MinergyTest.bunchPage(new File(root.getPath() + ".report"));
        assertTrue(bunch, bunch.contains("f=github/alice/one//src/a/A.java#L1'>&lt;&lt;</a> A.java 4-15 "));
        assertTrue(bunch, bunch.contains("f=github/bob/two//src/b/B.java#L3'>&lt;&lt;</a> B.java 6-17 "));
    }

    @Test
    public void startIdLeavesEarlierRepositoriesOut() throws Exception {
        File root = tmp.newFolder("root");
        // Start id 1 skips the repository with id 1 itself, so the start id is exclusive.
        System.setProperty("minergy.github.start.id", "1");
        minergy(root.getPath(), "github");
        assertFalse(new File(root, "github/alice").exists());
        assertTrue(new File(root, "github/bob/two.minergy").isFile());
    }

    @Test
    public void downloaderPrintsEachJavaRepository() {
        String out = SingleProjectTest.run(() -> {
            try {
                // The two arguments are passed as credentials. Each printed line is two numbers,
                // then the full name, then the clone path.
                GitHubRepositoryDownloader.main(new String[] {"user", "password"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("1 1 alice/one " + new File(repos, "alice/one").getPath() + "\n"
                + "2 2 bob/two " + new File(repos, "bob/two").getPath() + "\n", out);
    }
}
