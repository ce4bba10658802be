/*
 * Immutable holder for one chat line: the constructor stores all four values as given, with no
 * null checks, and callers read the public final fields directly.
 */
package com.torrania.cardgame;

/**
 * One chat line as the table shows it: the speaker's side, the text, the speaker's name and photo
 * URL (null when the seat has none).
 */
public final class ChatMessage {
    public final Side side;
    public final String text;
    public final String playerName;
    public final String photoUrl;

    public ChatMessage(Side side, String text, String playerName, String photoUrl) {
        this.side = side;
        this.text = text;
        this.playerName = playerName;
        this.photoUrl = photoUrl;
    }
}
