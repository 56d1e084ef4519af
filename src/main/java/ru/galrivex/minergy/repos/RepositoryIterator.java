/*
 * Iterator type over repositories; it adds nothing to java.util.Iterator.
 */
package ru.galrivex.minergy.repos;

import java.util.Iterator;

public interface RepositoryIterator extends Iterator<Repository> {

}
