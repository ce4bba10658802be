/*
 * The four seats in turn order. next wraps East back to South by taking the ordinal plus one,
 * modulo 4.
 */
package com.torrania.cardgame.service.offline;

public enum Position { South, West, North, East;
  public final Position next() {
    return Position.values()[(this.ordinal()+1)%4];
  }
}
