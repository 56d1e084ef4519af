/*
 * Supplies Hash instances through newHash, so callers do not depend on a hash implementation.
 */
package ru.galrivex.minergy.core;

public interface HashFactory {
    public Hash newHash();
}
