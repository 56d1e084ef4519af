/*
 * Connects to a GitHub API endpoint and hands out iterators over its Java repositories. The
 * two-argument constructor builds a client with credentials, optionally aimed at another host, and
 * wraps it in the RepositoryService that every iterator from this site shares.
 */
package ru.galrivex.minergy.repos.github;

import java.net.URI;
import java.util.Iterator;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.RepositoryService;

import ru.galrivex.minergy.repos.Repository;
import ru.galrivex.minergy.repos.RepositorySite;

public class GithubRepositorySite implements RepositorySite {

    public static final String ID = "github";
    GitHubClient client;
    RepositoryService service;

    /**
     * Uses a RepositoryService with that service's default client; the client field stays null
     * here.
     */
    public GithubRepositorySite() {
        service = new RepositoryService();
    }

    /**
     * The minergy.github.url setting, such as http://127.0.0.1:8090, points the client at another
     * API location than api.github.com.
     */
    public GithubRepositorySite(String username, String password) {
        String url = System.getProperty("minergy.github.url");
        if (url == null) {
            this.client = new GitHubClient();
        }
        else {
            URI uri = URI.create(url);
            this.client = new GitHubClient(uri.getHost(), uri.getPort(), uri.getScheme());
        }
        this.client.setCredentials(username, password);
        service = new RepositoryService(this.client);
    }

    @Override
    public Iterator<Repository> iterator() {
        // Each call starts a fresh listing from the configured start id, so a second loop over the
        // site repeats all the requests.
        return new GithubRepositoryIterator(service);
    }

    @Override
    public String getName() {
        return ID;
    }
}
