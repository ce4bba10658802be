/*
 * Checks the bid and card rules by reading the lists OfflineGameState puts into South's PlayerTurn
 * event after seats are set directly. hand replaces South's cards, offered turns a JSON array into
 * a list (or null when the key is absent), and range builds the expected inclusive bid ranges.
 * placeBid and playCard then show that moves outside those lists throw and that legal ones change
 * the state.
 */
package com.torrania.cardgame.service.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrania.cardgame.service.offline.RobotData.DeckType;
import com.torrania.cardgame.service.offline.RobotData.GameOverLimit;
import com.torrania.cardgame.service.offline.RobotData.PartnershipType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bids and cards South is offered, as its PlayerTurn event lists them. */
@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {

    private static OfflineGameState game(DeckType deckType, PartnershipType type) {
        return Games.newGame(Games.offline(type, GameOverLimit.FiveHundred), deckType);
    }

    /** Gives South the cards named, e.g. hand(state, "SA", "H2"). */
    private static void hand(OfflineGameState state, String... cards) {
        // Replaces the whole hand in the given order, and the offered card lists follow that
        // order.
        state.players.get(0).cards = Arrays.stream(cards).map(Card::parse).collect(Collectors.toCollection(ArrayList::new));
    }

    private static List<Object> offered(OfflineGameState state, String key) {
        JSONArray array = state.playerTurnEvent().optJSONArray(key);
        // A missing key means the event offers nothing of that kind, as once South has bid.
        if (array == null) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    private static List<Object> range(int from, int to) {
        List<Object> list = new ArrayList<>();
        // Inclusive at both ends: range(0, 8) holds nine values.
        for (int i = from; i <= to; i++) {
            list.add(i);
        }
        return list;
    }

    @Test
    public void partnersTogetherBidAtMostThirteenAndNilNeedsTheSetting() {
        OfflineGameState state = game(DeckType.Standard, PartnershipType.Partnership);
        // Partner North (seat 2) bid 5, so South may add at most 8, since 5 + 8 = 13; 0 (nil) is
        // also allowed.
        state.players.get(2).bid = 5;
        assertEquals(range(0, 8), offered(state, "bidsAllowed"));
        assertThrows(RuntimeException.class, () -> state.placeBid(9));

        // -1 marks a seat that has not bid; with nil turned off, the range starts at 1.
        state.players.get(2).bid = -1;
        state.nilBidsEnabled = false;
        assertEquals(range(1, 13), offered(state, "bidsAllowed"));
        state.placeBid(13);
        // After South bids 13, the event no longer carries bidsAllowed.
        assertNull(offered(state, "bidsAllowed"));
    }

    @Test
    public void suicidePartnerOfANonNilBidderMustBidNil() {
        OfflineGameState state = game(DeckType.Suicide, PartnershipType.Partnership);
        // In Suicide a partner's non-nil 4 leaves South only nil, while a nil partner leaves the
        // full 0 to 13.
        state.players.get(2).bid = 4;
        assertEquals(Arrays.asList(0), offered(state, "bidsAllowed"));
        state.players.get(2).bid = 0;
        assertEquals(range(0, 13), offered(state, "bidsAllowed"));
    }

    @Test
    public void mirrorBidsTheSpadesHeld() {
        OfflineGameState mirror = game(DeckType.Mirror, PartnershipType.Partnership);
        hand(mirror, "SA", "S9", "S2", "HK", "D3");
        // Three spades in the hand make 3 the only bid offered.
        assertEquals(Arrays.asList(3), offered(mirror, "bidsAllowed"));
    }

    @Test
    public void soloBidsStopAtTwelveBagEmBidsOneAndSuicideIsPlayedInPairs() {
        OfflineGameService solo = Games.offline(PartnershipType.Solo, GameOverLimit.FiveHundred);
        // Solo caps bids at 12, not 13; BagEm offers only 1; Suicide switches the game to
        // Partnership even though the service is set to Solo.
        assertEquals(range(0, 12), offered(Games.newGame(solo, DeckType.Classic), "bidsAllowed"));
        assertEquals(Arrays.asList(1), offered(Games.newGame(solo, DeckType.BagEm), "bidsAllowed"));
        assertEquals(PartnershipType.Partnership, Games.newGame(solo, DeckType.Suicide).partnershipType);
    }

    @Test
    public void followerMustFollowTheLedSuitWhenHeld() {
        OfflineGameState state = game(DeckType.Standard, PartnershipType.Partnership);
        state.players.get(0).bid = 3;
        // East (seat 3) led H5, and South has already bid, so the event offers cards, not bids.
        state.currentRoundLeader = 3;
        state.players.get(3).cardPlayed = Card.parse("H5");
        hand(state, "HK", "H2", "SA", "D4");
        assertEquals(Arrays.asList("HK", "H2"), offered(state, "cardsAllowed"));
        assertThrows(RuntimeException.class, () -> state.playCard(Card.parse("SA")));

        hand(state, "SA", "D4");
        assertEquals(Arrays.asList("SA", "D4"), offered(state, "cardsAllowed"));
        // Void in hearts, South may play the spade; that breaks spades, records hearts as missing
        // and takes SA out of the hand.
        state.playCard(Card.parse("SA"));
        assertTrue(state.spadesBroken);
        assertTrue(state.players.get(0).missingSuits.contains(Card.Suit.Heart));
        assertFalse(state.players.get(0).cards.contains(Card.parse("SA")));
    }

    @Test
    public void leaderMayLeadSpadesOnlyOnceBrokenOrWhenHoldingNothingElse() {
        OfflineGameState state = game(DeckType.Standard, PartnershipType.Partnership);
        state.players.get(0).bid = 3;
        hand(state, "SA", "D4");
        // When leading, South may not open spades before they are broken while it holds another
        // suit.
        assertEquals(Arrays.asList("D4"), offered(state, "cardsAllowed"));
        assertThrows(RuntimeException.class, () -> state.playCard(Card.parse("SA")));
        state.spadesBroken = true;
        assertEquals(Arrays.asList("SA", "D4"), offered(state, "cardsAllowed"));

        state.spadesBroken = false;
        // Holding only spades, South may lead them even when spades are not broken.
        hand(state, "SA", "S3");
        assertEquals(Arrays.asList("SA", "S3"), offered(state, "cardsAllowed"));
    }
}
