/*
 * A named source of repositories that a for-each loop can walk.
 */
package ru.galrivex.minergy.repos;

public interface RepositorySite extends Iterable<Repository> {
    String getName();
}
