/*
 * Represents a playing card as a suit and a rank and converts it to and from a short text id. It
 * also builds the deck for a deck type. Equality and hashing use only suit and rank, which
 * buildDeck relies on when it removes cards by value. buildDeck adds the special ranks (the two
 * deuces and both jokers) only with the Spade suit.
 */
package com.torrania.cardgame.service.offline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Card implements Serializable {
    public Rank rank;
    public Suit suit;

    private Card(Suit suit, Rank rank) {
        this.suit = suit;
        this.rank = rank;
    }

    @Override
    public String toString() {
        // The id is the suit initial followed by the rank symbol: Heart and Ten give H10, and a
        // BigJoker of Spades gives SB.
        return suit.toString() + rank.symbol;
    }

    /**
     * The first character is the suit and the rest is the rank, so H10 yields Heart and Ten; an
     * unknown suit or rank throws a RuntimeException.
     */
    public static Card parse(String cardId) {
        Suit suit = Suit.fromSymbol(cardId.substring(0, 1));
        Rank rank = Rank.fromSymbol(cardId.substring(1));
        return new Card(suit, rank);
    }

    public static Card create(Rank rank, Suit suit) {
        return new Card(suit, rank);
    }

    public static List<String> toStrings(List<Card> cards) {
        // A null list gives the immutable empty list from Collections, not a new ArrayList.
        if (cards == null) return Collections.emptyList();

        List<String> c = new ArrayList<String>();
        for (Card card : cards) c.add(card.toString());
        return c;
    }

    /**
     * Starts from the 52 standard cards (13 ranks times 4 suits). Classic swaps the twos of Hearts
     * and Clubs for two jokers. DeucesHigh swaps all four twos for two jokers and the high and low
     * deuces. Every branch keeps 52 cards, and any other type, including null, keeps the plain 52.
     */
    public static List<Card> buildDeck(RobotData.DeckType deckType) {
        List<Card> deck = new ArrayList<Card>();
        for (Suit suit : Suit.values()) {
            for (Rank rank : Rank.values()) {
                boolean standard = !Rank.specialRanks.contains(rank);
                if (standard) deck.add(new Card(suit, rank));
            }
        }
        if (deckType == RobotData.DeckType.Classic) {
            deck.remove(Card.create(Rank.Two, Card.Suit.Heart));
            deck.remove(Card.create(Rank.Two, Card.Suit.Club));
            deck.add(Card.create(Rank.BigJoker, Card.Suit.Spade));
            deck.add(Card.create(Rank.SmallJoker, Card.Suit.Spade));

        } else if (deckType == RobotData.DeckType.DeucesHigh) {
            deck.remove(Card.create(Rank.Two, Card.Suit.Heart));
            deck.remove(Card.create(Rank.Two, Card.Suit.Club));
            deck.remove(Card.create(Rank.Two, Card.Suit.Spade));
            deck.remove(Card.create(Rank.Two, Card.Suit.Diamond));
            deck.add(Card.create(Rank.BigJoker, Card.Suit.Spade));
            deck.add(Card.create(Rank.SmallJoker, Card.Suit.Spade));
            deck.add(Card.create(Rank.HighDeuce, Card.Suit.Spade));
            deck.add(Card.create(Rank.LowDeuce, Card.Suit.Spade));
        }
        return deck;
    }

    public enum Suit {
        Spade, Heart, Club, Diamond;

        @Override
        public final String toString() {
            return Character.toString(this.name().charAt(0));
        }

        public static Suit fromSymbol(String symbol) {
            for (Suit suit : values()) {
                // Each suit's text is its one-letter initial, so a one-letter symbol matches
                // exactly one suit.
                if (suit.toString().startsWith(symbol)) return suit;
            }
            throw new RuntimeException("Unknown suit " + symbol);
        }
    }

    public enum Rank {
        Two("2"), Three("3"), Four("4"), Five("5"), Six("6"), Seven("7"), Eight("8"), Nine("9"),
        Ten("10"), Jack("J"), Queen("Q"), King("K"), Ace("A"), LowDeuce("L"), HighDeuce("H"),
        SmallJoker("S"), BigJoker("B");
        String symbol;

        Rank(String symbol) {
            this.symbol = symbol;
        }

        /**
         * Ranks left out of the standard deck; buildDeck adds them only for some deck types.
         */
        static Set<Rank> specialRanks = null;

        static {
            Set<Rank> set = new HashSet<Rank>();
            set.add(LowDeuce);
            set.add(HighDeuce);
            set.add(SmallJoker);
            set.add(BigJoker);
            specialRanks = set;
        }

        /**
         * Symbols must match exactly, so Ten is parsed only from "10".
         */
        public static Rank fromSymbol(String symbol) {
            for (Rank rank : values()) {
                if (rank.symbol.equals(symbol)) return rank;
            }
            throw new RuntimeException("Unknown rank [" + symbol + "]");
        }
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || ((Card) obj).rank == this.rank && ((Card) obj).suit == this.suit;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal cards hash alike in sets and maps.
        return this.suit.hashCode() * 31 + this.rank.hashCode();
    }
}
