/*
 * Single-method function mapping an input of type T to an R.
 */
package com.torrania.cardgame.service;

public interface Transformer<T, R> {
    R apply(T input);
}
