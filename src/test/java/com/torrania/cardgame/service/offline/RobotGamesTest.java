/*
 * Plays whole solo games through OfflineGameService and checks robot choices in set positions. The
 * game loop calls the service's placeBid and playCard for South, counts on the service to play the
 * other seats until South is due again, and watches trickDetails for each finished trick. seat
 * overwrites one player's cards, bid and tricks to build a position on a fresh game. Each such
 * test asks SoloRobotStrategy or RobotStrategy for one bid or card and compares it with the
 * expected one.
 */
package com.torrania.cardgame.service.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrania.cardgame.robot.RobotStrategy;
import com.torrania.cardgame.robot.SoloRobotStrategy;
import com.torrania.cardgame.service.offline.RobotData.DeckType;
import com.torrania.cardgame.service.offline.RobotData.GameOverLimit;
import com.torrania.cardgame.service.offline.RobotData.PartnershipType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Solo games of every deck type played to their end by OfflineGameService's own loop, South moving
 * through the service's entry points as the table does. SoloRobotStrategy picks every seat's moves
 * (the Beginner setting, with North always Advanced), placeBid and playCard throw on anything not
 * allowed, and each trick the loop ends goes to the seat the trick rule names. Partnership games
 * are played in OfflineJobsTest. Then single moves of both robots in set positions.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotGamesTest {

    @Test
    public void soloRobotsPlayLegalGamesOfEveryDeckType() {
        // FourDeals is asserted below to leave the game running after deals 1 to 3 and to end it
        // after deal 4.
        OfflineGameService service = Games.offline(PartnershipType.Solo, GameOverLimit.FourDeals);
        for (DeckType deckType : DeckType.values()) {
            // AlwaysAsk is skipped, and so is Suicide, because a Suicide game is always switched
            // to Partnership.
            if (deckType == DeckType.AlwaysAsk || deckType == DeckType.Suicide) {
                continue;
            }
            String name = deckType.name();
            // One service serves every deck type, and each newGame starts a fresh state.
            OfflineGameState state = Games.newGame(service, deckType);
            for (int deal = 1; deal <= 4; deal++) {
                assertFalse(name, state.scoreSummary.gameOver);
                if (deal > 1) {
                    // Later deals go ahead only after playerReady, which is sent as the table
                    // sends it.
                    service.playerReady(null);
                }
                while (!state.handsEmpty()) {
                    // Each call returns with South to move again, so the service has played the
                    // other three seats in between.
                    assertEquals(name, 0, state.turnOf);
                    OfflineTrickDetails lastTrick = state.trickDetails;
                    // A bid of -1 means South has not bid yet in this deal.
                    if (state.players.get(0).bid == -1) {
                        service.placeBid(SoloRobotStrategy.bid(state), null);
                    } else {
                        service.playCard(SoloRobotStrategy.playCard(state).toString(), null);
                    }
                    OfflineTrickDetails trick = state.trickDetails;
                    // A new trickDetails object marks a finished trick; its winner must match
                    // findWinningIndex on the same cards and leader.
                    if (trick != lastTrick) {
                        assertEquals(name, CardUtils.findWinningIndex(trick.cards, trick.trickLeader), trick.trickWinner);
                    }
                }
                int tricks = 0;
                for (OfflinePlayer player : state.players) {
                    // tricksPerRound is indexed by deal, so deal 1 reads index 0, and the four
                    // seats together must account for all 13 tricks.
                    tricks += player.tricksPerRound.get(deal - 1);
                }
                assertEquals(name, 13, tricks);
                assertEquals(name, deal, state.scoreSummary.roundNumber);
            }
            assertTrue(name, state.scoreSummary.gameOver);
        }
    }

    /** Gives the seat its cards, bid and tricks won, with no card played yet. */
    private static void seat(OfflineGameState state, int seat, int bid, int tricks, String... cards) {
        OfflinePlayer player = state.players.get(seat);
        player.cards = Arrays.stream(cards).map(Card::parse).collect(Collectors.toCollection(ArrayList::new));
        player.bid = bid;
        player.tricks = tricks;
        // Clearing cardPlayed leaves nothing on the table for this seat.
        player.cardPlayed = null;
    }

    @Test
    public void soloRobotWithItsBidMadeLeadsASuitThatAShortPlayerLacks() {
        OfflineGameState state = Games.newGame(Games.offline(PartnershipType.Solo, GameOverLimit.FiveHundred), DeckType.Standard);
        // West leads with no spades left in play; South is two tricks short and has no diamonds.
        seat(state, 0, 3, 1, "HA", "CA");
        // West bid 1 and has 1; North has 3 of 3 and East 4 of 3, so only South (1 of 3) is short.
        seat(state, 1, 1, 1, "H2", "D9");
        seat(state, 2, 3, 3, "DK", "C5");
        seat(state, 3, 3, 4, "H5", "D3");
        // Marks South void in diamonds, which the expected D9 lead relies on.
        state.players.get(0).missingSuits.add(Card.Suit.Diamond);
        state.turnOf = 1;
        state.currentRoundLeader = 1;
        assertEquals(Card.parse("D9"), SoloRobotStrategy.playCard(state));
    }

    @Test
    public void partnerRobotVoidInTheLedSuitWithOnlyLosingSpadesPlaysItsLowestCard() {
        OfflineGameState state = Games.newGame(Games.offline(PartnershipType.Partnership, GameOverLimit.FiveHundred), DeckType.Standard);
        // East led H5 and South ruffed with S10. West has no hearts, its spades lose to the S10
        // and are not sure winners while North holds SA, and the end-game rule does not apply.
        seat(state, 0, 4, 3, "C7", "D10");
        seat(state, 1, 3, 2, "S6", "S4", "D3");
        seat(state, 2, 3, 3, "SA", "HK", "D9");
        seat(state, 3, 3, 2, "C2", "D5");
        state.players.get(3).cardPlayed = Card.parse("H5");
        state.players.get(0).cardPlayed = Card.parse("S10");
        state.players.get(0).missingSuits.add(Card.Suit.Heart);
        state.spadesBroken = true;
        state.currentRoundLeader = 3;
        state.turnOf = 1;
        // chooseCard plays for the seat in turnOf, here West (seat 1).
        Card card = RobotStrategy.chooseCard(state);
        assertEquals(Card.parse("D3"), card);
        // playCard throws on a card that is not allowed, so this also shows the choice is legal.
        state.playCard(card);
    }

    @Test
    public void partnerRobotBidsFromTheBidsAlreadyMade() {
        OfflineGameState state = Games.newGame(Games.offline(PartnershipType.Partnership, GameOverLimit.FiveHundred), DeckType.Suicide);
        // North bids before South in Suicide with a hand that can lose every trick: it goes nil.
        seat(state, 0, -1, 0, "SA", "SK", "HA", "HK", "HQ", "DA", "DK", "DQ", "CA", "CK", "CQ", "CJ", "C10");
        seat(state, 1, -1, 0, "S4", "S5", "S6", "S7", "S8", "H5", "H6", "H7", "H8", "D6", "D7", "D8", "C6");
        seat(state, 2, -1, 0, "S2", "S3", "H2", "H3", "H4", "D2", "D3", "D4", "D5", "C2", "C3", "C4", "C5");
        seat(state, 3, -1, 0, "S9", "S10", "SJ", "SQ", "H9", "H10", "HJ", "D9", "D10", "DJ", "C7", "C8", "C9");
        // North (seat 2) is to bid, and no seat has bid yet.
        state.turnOf = 2;
        assertEquals(0, RobotStrategy.chooseBid(state));

        // After South's 9, North's five top spades still keep the team within 13.
        state.deckType = DeckType.Standard;
        // The deck type is changed on the same state, and the seats are reset with South already
        // at 9.
        seat(state, 0, 9, 0, "S2", "S3", "H5", "H6", "H7", "D5", "D6", "D7", "C4", "C5", "C6", "C7", "C8");
        seat(state, 1, -1, 0, "S4", "S5", "S6", "H8", "H9", "H10", "D8", "D9", "D10", "C9", "C10", "CJ", "CQ");
        seat(state, 2, -1, 0, "SA", "SK", "SQ", "SJ", "S10", "H2", "H3", "H4", "D2", "D3", "D4", "C2", "C3");
        seat(state, 3, -1, 0, "S7", "S8", "S9", "HJ", "HQ", "HK", "HA", "DJ", "DQ", "DK", "DA", "CK", "CA");
        int bid = RobotStrategy.chooseBid(state);
        // 9 + 4 = 13, so any bid above 4 would take the team past 13 tricks.
        assertTrue(String.valueOf(bid), bid <= 4);
        state.placeBid(bid);
    }

    @Test
    public void soloRobotShortOfItsBidButAbleToMakeItTakesTheTrick() {
        OfflineGameState state = Games.newGame(Games.offline(PartnershipType.Solo, GameOverLimit.FiveHundred), DeckType.Standard);
        // West bid 5 and has 3, with 4 cards left; the others have made their bids. South led HQ.
        seat(state, 0, 3, 3, "H5", "D9", "C9");
        seat(state, 1, 5, 3, "HA", "H3", "D2", "C2");
        seat(state, 2, 3, 3, "H7", "D8", "C8", "S4");
        seat(state, 3, 2, 3, "H6", "D7", "C7", "S5");
        state.players.get(0).cardPlayed = Card.parse("HQ");
        state.currentRoundLeader = 0;
        state.turnOf = 1;
        assertEquals(Card.parse("HA"), SoloRobotStrategy.playCard(state));
    }
}
