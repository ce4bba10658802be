/*
 * Rule helpers for a four-seat trick game in which spades beat every other suit: they pick a
 * trick's winner, restrict a hand to legal plays, count spades sure to win, and filter, group and
 * order cards by suit and rank. getWinningPosition turns seat-keyed cards into ordinal keys for
 * findWinningIndex. assuredSpades merges the hand's spades with the remaining ones and passes a
 * +1/-1 sequence to countAssuredSpades. Most filters go through filterBySuit, so they build new
 * lists. The only state shared between calls is the logger and the rank comparator.
 */
package com.torrania.cardgame.service.offline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for trick and hand logic. The other sort methods reorder the list passed in, while
 * sort and filterBySuit work on a copy.
 */
public class CardUtils {

    private static Logger log = LoggerFactory.getLogger(CardUtils.class);

    /**
     * Private, so the class is only used through its static methods.
     */
    private CardUtils() {
    }

    /**
     * Starts with the lead card at startIndex as the winner and checks keys 0 to 3 in order,
     * skipping absent cards and the lead. A card replaces the winner when it has the winner's suit
     * and a higher rank, or when it is a spade and the winner is not. The card at startIndex must
     * be present, or reading its suit throws. Example: Heart 10 led at 2, Heart King at 0, Spade 3
     * at 3: key 0 beats the 10, then key 3 takes it as a spade, so 3 is returned.
     */
    public static int findWinningIndex(Map<Integer, Card> cardMap, int startIndex) {
        int winningIndex = startIndex;
        Card winningCard = cardMap.get(startIndex);

        for (int i = 0; i < 4; i++) {
            Card card = cardMap.get(i);

            if (card == null || i == startIndex) {
                continue;
            }

            if (card.suit == winningCard.suit) {
                if (card.rank.compareTo(winningCard.rank) > 0) {
                    winningIndex = i;
                    winningCard = card;
                }
            } else if (card.suit == Card.Suit.Spade) {
                winningIndex = i;
                winningCard = card;
            }
        }

        return winningIndex;
    }

    /**
     * Removes non-matching cards through the iterator; matching cards keep their original order,
     * and the result may be empty.
     */
    public static List<Card> filterBySuit(List<Card> cards, Card.Suit suit) {
        cards = new ArrayList<>(cards);
        Iterator<Card> iter = cards.iterator();
        while (iter.hasNext()) {
            Card card = iter.next();
            if (card.suit != suit) {
                iter.remove();
            }
        }
        return cards;
    }

    /**
     * Returns the hand's spades counted as assured. With no spade in remainingCards, every held
     * spade counts, in ascending order. Otherwise all spades are sorted and walked from highest
     * down, marked 1 if myCards contains them and -1 if not. countAssuredSpades turns that
     * sequence into a count n, and the n highest of the hand's spades are returned, highest first.
     */
    public static List<Card> assuredSpades(List<Card> myCards, List<Card> remainingCards) {
        // Sort the cards in the suit from lowest to highest.
        List<Card> assuredSpades = new ArrayList<>();
        List<Card> mySpades = filterBySuit(myCards, Card.Suit.Spade);

        if (!mySpades.isEmpty()) {
            // Within one suit sortBySuit orders by rank ascending, so the last entry is the
            // highest spade; the loop that builds the result relies on this.
            sortBySuit(mySpades);
            List<Card> remainingSpades = filterBySuit(remainingCards, Card.Suit.Spade);

            if (remainingSpades.isEmpty()) {
                // All spades are in my hand
                assuredSpades = new ArrayList<>();
                assuredSpades.addAll(mySpades);
            } else {
                assuredSpades.addAll(mySpades);
                assuredSpades.addAll(remainingSpades);
                sortBySuit(assuredSpades);

                List<Integer> spadePresence = new ArrayList<>();
                // Walking from the end puts the highest spade first, the order countAssuredSpades
                // expects.
                for (int i = assuredSpades.size() - 1; i >= 0; i--) {
                    if (myCards.contains(assuredSpades.get(i))) {
                        spadePresence.add(1);
                    } else {
                        spadePresence.add(-1);
                    }
                }

                log.debug("Spades in hand " + mySpades + ", remaining " + remainingSpades);
                int count = countAssuredSpades(spadePresence);

                // Takes the count highest of the hand's spades, from the top down.
                assuredSpades = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    assuredSpades.add(mySpades.get(mySpades.size() - 1 - i));
                }
                log.debug("Spades assured " + assuredSpades);
            }
        }
        return assuredSpades;
    }

    // Counts the assured spades from the spades ordered highest first, marked 1 when in hand and -1 otherwise
    private static int countAssuredSpades(List<Integer> spadeList) {
        // Stays 0 unless the loop ends on a single non-negative sum.
        int countList = 0;

        // Each pass collapses runs into alternating sums, then cancels each negative run against
        // the run after it, until one sum or nothing is left. Example, highest first [1, 1, -1, 1,
        // -1]: runs give [2, -1, 1, -1]; -1 plus 1 gives 0 and the trailing -1 is dropped, leaving
        // [2, 0]; the next pass merges that to [2], so 2 is returned. For [-1, 1, 1] the passes
        // give [-1, 2], then [1], so 1.
        while (true) {
            // Merge consecutive numbers with same signs
            List<Integer> newSpadeList = new ArrayList<>();

            int i = 0;
            while (i < spadeList.size()) {
                int pos = 0;
                // Sum the run of non negative numbers
                while (i < spadeList.size() && spadeList.get(i) >= 0) {
                    pos += spadeList.get(i);
                    i++;
                }
                // Zeros fall into the non-negative run, so a 0 left by a cancelled pair is
                // absorbed into its neighbour; a run of only zeros adds nothing.
                if (pos > 0) {
                    newSpadeList.add(pos);
                }

                // Sum the run of negative numbers
                int neg = 0;
                while (i < spadeList.size() && spadeList.get(i) < 0) {
                    neg += spadeList.get(i);
                    i++;
                }
                if (neg < 0) {
                    newSpadeList.add(neg);
                }
            }

            if (newSpadeList.isEmpty()) {
                // Nothing is left, so no spade is assured
                break;
            } else if (newSpadeList.size() == 1) {
                // Only one item is left, a non negative sum is the number of assured spades
                int sum = newSpadeList.get(0);
                if (sum >= 0) {
                    countList += sum;
                }
                break;
            }

            // Add each negative number to the number after it and drop a trailing negative number
            spadeList = new ArrayList<>();
            // A merged list of two or more entries alternates signs, so it holds a negative and
            // this pass shortens it, which is what ends the outer loop.
            for (i = 0; i < newSpadeList.size(); i++) {
                int item = newSpadeList.get(i);
                if (item > 0) {
                    spadeList.add(item);
                } else if (item < 0) {
                    if (i + 1 < newSpadeList.size()) {
                        spadeList.add(item + newSpadeList.get(i + 1));
                        i++;
                    }
                } else if (item == 0) {
                    // Skip
                }
            }
        }

        return countList;
    }

    /**
     * Compares rank only, so cards of different suits with the same rank compare equal.
     */
    private static final Comparator<Card> rankComparator = new Comparator<Card>() {
        @Override
        public int compare(Card card1, Card card2) {
            return card1.rank.compareTo(card2.rank);
        }
    };

    /**
     * Lowest rank over all suits; Collections.min throws NoSuchElementException on an empty list.
     */
    public static Card lowestCard(List<Card> cards) {
        return Collections.min(new ArrayList<>(cards), rankComparator);
    }

    /**
     * Every suit gets a key, with an empty list if no card matches, so map.get never returns null
     * for a suit; cards keep their input order within each list.
     */
    public static Map<Card.Suit, List<Card>> groupBySuit(List<Card> cards) {
        Map<Card.Suit, List<Card>> map = new HashMap<>();

        for (Card.Suit suit : Card.Suit.values()) {
            map.put(suit, new ArrayList<Card>());
        }

        for (Card card : cards) {
            map.get(card.suit).add(card);
        }
        return map;
    }

    /**
     * Sorts in place: suits in reverse of their enum order, ranks ascending within a suit.
     * Collections.sort is stable, so cards equal on both keys keep their order.
     */
    public static List<Card> sortBySuit(List<Card> cards) {
        Collections.sort(cards, new Comparator<Card>() {
            @Override
            public int compare(Card card1, Card card2) {
                int ret = card1.suit.compareTo(card2.suit);
                if (ret == 0) {
                    return card1.rank.compareTo(card2.rank);
                } else {
                    return ret * -1;
                }
            }
        });
        return cards;
    }

    /**
     * Exchange sort in place, ascending by rank only: for each slot i, any later card of lower
     * rank is swapped in and becomes the card to beat. Example [5, 3, 4]: i=0 swaps 3 in, giving
     * [3, 5, 4]; i=1 swaps 4 in, giving [3, 4, 5]. Swaps can reorder cards of equal rank, e.g.
     * [5a, 5b, 3] ends as [3, 5b, 5a].
     */
    public static List<Card> sortByRank(List<Card> cards) {
        for (int i = 0; i < cards.size(); i++) {
            Card card1 = cards.get(i);
            for (int j = i + 1; j < cards.size(); j++) {
                Card card2 = cards.get(j);
                if (card1.rank.compareTo(card2.rank) > 0) {
                    cards.set(j, card1);
                    cards.set(i, card2);
                    card1 = card2;
                }
            }
        }
        return cards;
    }

    /**
     * Same order as sortByRank, on a copy; the caller's list is left unchanged.
     */
    public static List<Card> sort(List<Card> cards) {
        return sortByRank(new ArrayList<>(cards));
    }

    public static List<Card> sortCards(List<Card> cards) {
        sortByRank(cards);
        return cards;
    }

    /**
     * Strictly higher rank in any suit, in input order; equal ranks are left out.
     */
    public static List<Card> getCardsHigherThan(List<Card> cards, Card comparedCard) {
        List<Card> higherCards = new ArrayList<>();
        for (Card card : cards) {
            if (comparedCard.rank.compareTo(card.rank) < 0) {
                higherCards.add(card);
            }
        }
        return higherCards;
    }

    /**
     * Cards of comparedCard's suit with strictly higher rank; sortByRemainingCards uses the size
     * as the count of higher cards still out.
     */
    public static List<Card> getHigherSameSuit(List<Card> cards, Card comparedCard) {
        List<Card> higherCards = new ArrayList<>();
        for (Card card : filterBySuit(cards, comparedCard.suit)) {
            if (card.rank.compareTo(comparedCard.rank) > 0) {
                higherCards.add(card);
            }
        }
        return higherCards;
    }

    /**
     * Same suit as comparedCard, strictly lower rank, in input order.
     */
    public static List<Card> lowerCards(List<Card> cards, Card comparedCard) {
        List<Card> lowerCards = new ArrayList<>();
        for (Card card : filterBySuit(cards, comparedCard.suit)) {
            if (card.rank.compareTo(comparedCard.rank) < 0) {
                lowerCards.add(card);
            }
        }
        return lowerCards;
    }

    /**
     * True only when the list holds a card of comparedCard's suit and none of those ranks below
     * comparedCard; with no card of that suit the result is false.
     */
    public static boolean isHighestOfSuit(List<Card> cards, Card comparedCard) {
        List<Card> sameSuitCards = filterBySuit(cards, comparedCard.suit);
        if (!sameSuitCards.isEmpty()) {
            for (int i = 0; i < sameSuitCards.size(); i++) {
                if (sameSuitCards.get(i).rank.compareTo(comparedCard.rank) < 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True only when the list holds a card of comparedCard's suit and none of those ranks above
     * comparedCard; false when the suit is absent.
     */
    public static boolean isLowestOfSuit(List<Card> cards, Card comparedCard) {
        List<Card> sameSuitCards = filterBySuit(cards, comparedCard.suit);
        if (!sameSuitCards.isEmpty()) {
            for (int i = 0; i < sameSuitCards.size(); i++) {
                if (sameSuitCards.get(i).rank.compareTo(comparedCard.rank) > 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Keys each seat's card by its ordinal, with null for seats missing from map, which
     * findWinningIndex skips, then maps the winning index back to a Position. findWinningIndex
     * reads only keys 0 to 3, and the card at startingPosition must be present.
     */
    public static Position getWinningPosition(Map<Position, Card> map, Position startingPosition) {
        Map<Integer, Card> cardMap = new HashMap<>();
        for (Position position : Position.values()) {
            cardMap.put(position.ordinal(), map.get(position));
        }
        return Position.values()[CardUtils.findWinningIndex(cardMap, startingPosition.ordinal())];
    }

    public static List<Card> sortByRemainingCards(List<Card> cards, List<Card> remainingCards) {
        log.debug("Cards " + cards + ". Remaining cards " + remainingCards);
        sortByRank(cards);
        log.debug("Cards sorted by rank " + cards);

        // After sortByRank, equal ranks are adjacent; among them, a card whose suit has more
        // higher cards left in remainingCards moves earlier. Example: Q of Clubs before Q of
        // Hearts, with A and K of Hearts remaining and no higher Club: counts 0 and 2, so the two
        // swap.
        for (int i = 0; i < cards.size(); i++) {
            for (int j = i + 1; j < cards.size(); j++) {
                Card card1 = cards.get(i);
                Card card2 = cards.get(j);

                if (card1.rank == card2.rank) {
                    int countCard1 = getHigherSameSuit(remainingCards, card1).size();
                    int countCard2 = getHigherSameSuit(remainingCards, card2).size();
                    if (countCard2 > countCard1) {
                        cards.set(i, card2);
                        cards.set(j, card1);
                    }
                }
            }
        }

        log.debug("Cards sorted by higher remaining " + cards);
        return cards;
    }

    /**
     * With leadCard set, the hand must follow its suit when it can; otherwise every card is
     * playable. With no leadCard and spades not broken, spades are left out unless they are all
     * that is held. The caller's own list may be returned rather than a copy.
     */
    public static List<Card> filterPlayable(List<Card> cards, boolean brokenSpades, Card leadCard) {
        if (leadCard != null) {
            List<Card> partition = filterBySuit(cards, leadCard.suit);
            if (partition.size() != 0) {
                cards = partition;
            }
        } else {
            if (!brokenSpades) {
                // Works on a copy, so removing spades leaves the caller's list untouched.
                List<Card> partition = new ArrayList<>(cards);
                Iterator<Card> iterator = partition.iterator();
                while (iterator.hasNext()) {
                    Card card = iterator.next();
                    if (card.suit == Card.Suit.Spade) {
                        iterator.remove();
                    }
                }

                if (partition.size() != 0) {
                    cards = partition;
                }
            }
        }

        return cards;
    }
}
