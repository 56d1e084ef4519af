/*
 * Prints a numbered list of the Java repositories found on GitHub, one line each with id,
 * owner/name and page URL. The first two arguments become the username and password of the site's
 * client, and the loop runs until the site's iterator ends, including any rate-limit pauses.
 */
package ru.galrivex.minergy.repos.github;

import java.io.IOException;

import org.eclipse.egit.github.core.client.GitHubClient;

import ru.galrivex.minergy.repos.Repository;
import ru.galrivex.minergy.repos.RepositorySite;

public class GitHubRepositoryDownloader {
    public static void main(String[] args) throws IOException {
        GitHubClient client = new GitHubClient();
        client.setCredentials(args[0], args[1]);

        RepositorySite repoSite = new GithubRepositorySite(
                args[0],
                args[1]
        );

        int index = 0;
        for(Repository repo : repoSite) {
            System.out.println("" + ++index + " " + repo.getId() + " " + repo.getName() + " " + repo.getRepositoryUrl());
        }
    }
}
