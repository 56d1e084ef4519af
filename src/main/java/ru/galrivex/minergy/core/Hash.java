/*
 * Hash accumulator: feed it strings and longs with update, then read the long result with value.
 */
package ru.galrivex.minergy.core;

public interface Hash {
    public void update(String str);
    public void update(long value);
    public long value();
}
