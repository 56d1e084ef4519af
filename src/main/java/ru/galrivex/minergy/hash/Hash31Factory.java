/*
 * Supplies a fresh Hash31 on each newHash call, so every caller gets its own accumulator starting
 * at zero.
 */
package ru.galrivex.minergy.hash;

import ru.galrivex.minergy.core.Hash;
import ru.galrivex.minergy.core.HashFactory;

public class Hash31Factory implements HashFactory {

  @Override
  public Hash newHash() {
    return new Hash31();
  }

}
