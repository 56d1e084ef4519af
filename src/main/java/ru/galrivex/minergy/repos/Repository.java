/*
 * Common view of one source repository: its id, name, version-control type and URL.
 */
package ru.galrivex.minergy.repos;

public interface Repository {
    long  getId();
    String getName();
    String getRepositoryType();
    String getRepositoryUrl();
}
