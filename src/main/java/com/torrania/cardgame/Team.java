/*
 * Two teams; Side assigns each seat at the table to one of them.
 */
package com.torrania.cardgame;

public enum Team {
	Red, Green
}
