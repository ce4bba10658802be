/*
 * Checks CardUtils.findWinningIndex on four-card tricks and how Card.buildDeck ranks spades in
 * each deck type. winner maps seats 0 to 3 to parsed cards and passes in the leader's seat. The
 * second test sorts each deck's spades and places the top four so that the highest sits at seat 3.
 */
package com.torrania.cardgame.service.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torrania.cardgame.service.offline.Card.Rank;
import com.torrania.cardgame.service.offline.RobotData.DeckType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Who takes a trick, in each deck type's ranking. */
public class TrickWinnerTest {

    private static int winner(int leader, String... cardsBySeat) {
        Map<Integer, Card> trick = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            // Map keys are seats; the leader's seat decides which card's suit was led.
            trick.put(i, Card.parse(cardsBySeat[i]));
        }
        return CardUtils.findWinningIndex(trick, leader);
    }

    @Test
    public void highestCardOfTheLedSuitWinsUnlessASpadeTrumpsIt() {
        // Seat 1 led H5, so H9 at seat 3 is the highest heart, and the off-suit DA cannot win.
        assertEquals(3, winner(1, "C3", "H5", "DA", "H9"));
        // Spades trump the led heart, and S3 at seat 2 beats S2.
        assertEquals(2, winner(1, "S2", "HA", "S3", "HK"));
    }

    @Test
    public void eachDeckTypeRanksItsTopSpadesAndTheTopOneTakesTheTrick() {
        Map<DeckType, List<Rank>> topFour = new EnumMap<>(DeckType.class);
        for (DeckType plain : Arrays.asList(DeckType.Standard, DeckType.Suicide, DeckType.Mirror, DeckType.BagEm)) {
            topFour.put(plain, Arrays.asList(Rank.Ace, Rank.King, Rank.Queen, Rank.Jack));
        }
        topFour.put(DeckType.Classic, Arrays.asList(Rank.BigJoker, Rank.SmallJoker, Rank.Ace, Rank.King));
        topFour.put(DeckType.DeucesHigh, Arrays.asList(Rank.BigJoker, Rank.SmallJoker, Rank.HighDeuce, Rank.LowDeuce));

        for (Map.Entry<DeckType, List<Rank>> entry : topFour.entrySet()) {
            List<Card> deck = Card.buildDeck(entry.getKey());
            // Duplicates would shrink the set, so a size of 52 shows every card is distinct.
            assertEquals(entry.getKey().name(), 52, new HashSet<>(deck).size());
            List<Card> spades = CardUtils.sort(CardUtils.filterBySuit(deck, Card.Suit.Spade));
            List<Rank> top = new ArrayList<>();
            Map<Integer, Card> trick = new HashMap<>();
            for (int i = 0; i < 4; i++) {
                // Reads down from the top of the sorted spades: i = 0 is the highest and goes to
                // seat 3, so seat 0 leads the fourth highest.
                Card card = spades.get(spades.size() - 1 - i);
                top.add(card.rank);
                trick.put(3 - i, card);
            }
            assertEquals(entry.getKey().name(), entry.getValue(), top);
            assertEquals(entry.getKey().name(), 3, CardUtils.findWinningIndex(trick, 0));
        }
        // Classic and DeucesHigh leave out these deuces.
        assertFalse(Card.buildDeck(DeckType.Classic).contains(Card.parse("H2")));
        assertFalse(Card.buildDeck(DeckType.DeucesHigh).contains(Card.parse("S2")));
    }
}
