/*
 * Receives one result of type R when an asynchronous lookup finishes.
 */
package com.torrania.cardgame;

public interface ResultCallback<R> {
	void onResult(R result);
}
