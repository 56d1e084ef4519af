/*
 * Keeps a running base-31 polynomial hash over strings and long values; value() returns the total
 * and resets it to zero.
 */
package ru.galrivex.minergy.hash;

import ru.galrivex.minergy.core.Hash;

public class Hash31 implements Hash {

  private long value;

  @Override
  public void update(String str) {
    value = value * 31L + str.hashCode();
  }

  @Override
  public void update(long hash) {
    value = value * 31L + hash;
  }

  @Override
  public long value() {
    long v = value;
    value = 0;
    return v;
  }

}
