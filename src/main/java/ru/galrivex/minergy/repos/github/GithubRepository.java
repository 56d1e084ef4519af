/*
 * Adapts a GitHub API repository to the Repository interface and always reports git as its type.
 */
package ru.galrivex.minergy.repos.github;

import ru.galrivex.minergy.repos.Repository;

public class GithubRepository implements Repository {
    private org.eclipse.egit.github.core.Repository repo;

    public GithubRepository(org.eclipse.egit.github.core.Repository repo) {
        this.repo = repo;
    }

    @Override
    public long getId() {
        return repo.getId();
    }

    @Override
    public String getName() {
        // Gives the owner login, a slash and the repository name, as in owner/name;
        // RepositoryDownloader turns that slash into a subdirectory.
        return repo.getOwner().getLogin() + "/" + repo.getName();
    }

    @Override
    public String getRepositoryType() {
        return "git";
    }

    @Override
    public String getRepositoryUrl() {
        // The page URL is what process writes as project.repository.
        return repo.getHtmlUrl();
    }
}
