/*
 * Lazily walks the GitHub all-repositories listing page by page and keeps only repositories whose
 * language statistics include Java. hasNext and next both call fill, which loads a page through
 * nextPage when nothing is buffered; repoList holds the current page's Java repositories and index
 * points at the next one to return. page is 0 before the first load, counts loaded pages
 * afterwards and becomes -1 once the listing ends or fails. Each repository costs an extra
 * languages request, so both calls can block on network traffic and on hour-long rate-limit
 * sleeps.
 */
package ru.galrivex.minergy.repos.github;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.eclipse.egit.github.core.Repository;
import org.eclipse.egit.github.core.client.NoSuchPageException;
import org.eclipse.egit.github.core.client.PageIterator;
import org.eclipse.egit.github.core.service.RepositoryService;

import ru.galrivex.minergy.repos.RepositoryIterator;

public class GithubRepositoryIterator implements RepositoryIterator {
    RepositoryService service;
    PageIterator<Repository> pageIterator;
    List<ru.galrivex.minergy.repos.Repository> repoList = new ArrayList<>();
    int page = 0;
    int index = 0;

    public GithubRepositoryIterator(RepositoryService service) {
        this.service = service;
        // minergy.github.start.id sets where the listing begins; a non-numeric value makes the
        // constructor throw NumberFormatException.
        int since = Integer.parseInt(System.getProperty("minergy.github.start.id", "0"));
        pageIterator = service.pageAllRepositories(since);
    }

    @Override
    public boolean hasNext() {
        fill();
        return page >= 0;
    }

    @Override
    public ru.galrivex.minergy.repos.Repository next() {
        fill();
        if (page < 0) throw new NoSuchElementException();
        return repoList.get(index++);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private void fill() {
        if (page < 0) return;
        // Page 0 forces the first load; after that a new page is fetched only once every buffered
        // repository has been returned, so repeated hasNext calls skip nothing.
        if (page == 0 || index >= repoList.size()) {
            nextPage();
        }
    }

    private void nextPage() {
        // Loops until a page yields at least one Java repository or the listing ends; pages with
        // no Java repository are passed over by the size check below.
        while (true) {
            if (!pageIterator.hasNext()) {
                page = -1;
                return;
            }
            repoList.clear();
            try {
                for(Repository repo : pageIterator.next()) {
                    checkRateLimit();
                    try {
                        Map<String, Long> languages = service.getLanguages(repo);
                        checkRateLimit();
                        if (!languages.containsKey("Java")) continue;
                    }
                    catch (IOException e) {
                        // A failed languages request abandons the rest of this page but keeps the
                        // repositories already collected from it.
                        break;
                    }
                    repoList.add(new GithubRepository(repo));
                }
            }
            catch (NoSuchPageException e) {
                // A rate-limit refusal sleeps 3,700,000 ms, about 62 minutes, then asks the page
                // iterator again; any other page error ends the iteration.
                if (e.getMessage().startsWith("API rate limit exceeded")) {
                    try {
                        Thread.sleep(3700000);
                    } catch (InterruptedException f) {
                    }
                    continue;
                }
                page = -1;
                return;
            }
            if (repoList.size() == 0) continue;
            page++;
            index = 0;
            return;
        }
    }

    /**
     * Called before and after each languages request. When the client reports zero remaining
     * requests it sleeps the same 3,700,000 ms, and an interruption silently cuts the sleep short.
     */
    private void checkRateLimit() {
        int remainingRequests = service.getClient().getRemainingRequests();
        if (remainingRequests == 0) {
            System.out.println("Rate limit exceeded. Sleeping for 1 hour...");
            try {
                Thread.sleep(3700000);
            } catch (InterruptedException e) {
            }
        }
    }
}
