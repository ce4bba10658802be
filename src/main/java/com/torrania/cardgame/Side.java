/*
 * Table seats relative to the local player; opposite seats, South and North or West and East,
 * share a team.
 */
package com.torrania.cardgame;

import org.json.JSONObject;

public enum Side {

	South(Team.Red),
	West(Team.Green),
	North(Team.Red),
	East(Team.Green);

	public Team team;

	private Side(Team team) {
		this.team = team;
	}

	public static Side fromPlayerPosition(int owner, JSONObject player) {
		int position = player.optInt("position");
		return fromSeatOffset(owner, position);
	}

	// Seat position relative to the owner's seat, wrapped around the table
	public static Side fromSeatOffset(int owner, int position) {
		// Example: owner 3 and position 1 give -2, which wraps to 2, so the seat is North.
		int i = position - owner;
		if (i < 0) {
			i += 4;
		}
		return Side.values()[i];
	}

}
