/*
 * Checks OfflineGameState's scoring. round sets each seat's bid and tricks, and the six-value
 * lists come from scoreForPlayer for teams or computeSoloScores for single seats. Earlier rounds
 * are seeded by adding to scorePerRound and bagsPerRound. applyTeamScores and applySoloScores
 * record a round and decide whether the point limit ends the game.
 */
package com.torrania.cardgame.service.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrania.cardgame.service.offline.RobotData.DeckType;
import com.torrania.cardgame.service.offline.RobotData.GameOverLimit;
import com.torrania.cardgame.service.offline.RobotData.PartnershipType;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Round scores as [round score, round bags, total score, total bags, bag penalties, final score],
 * and the point limit ending the game.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoringTest {

    private static OfflineGameState game(PartnershipType type, GameOverLimit limit) {
        return Games.newGame(Games.offline(type, limit), DeckType.Standard);
    }

    /**
     * Values come as bid, tricks pairs for seats 0 to 3, so eight are needed.
     */
    private static void round(OfflineGameState state, int... bidsAndTricks) {
        for (int i = 0; i < 4; i++) {
            state.players.get(i).bid = bidsAndTricks[2 * i];
            state.players.get(i).tricks = bidsAndTricks[2 * i + 1];
        }
    }

    @Test
    public void teamMakingItsBidScoresTenATrickPlusBagsAndAShortTeamIsSet() {
        OfflineGameState state = game(PartnershipType.Partnership, GameOverLimit.FiveHundred);
        round(state, 3, 5, 3, 3, 4, 3, 3, 2);
        // Seats 0 and 2 bid 3 + 4 = 7 and took 5 + 3 = 8, so they score 70 plus 1 bag, 71; seats 1
        // and 3 bid 6 and took 5, so they lose 60.
        assertEquals(Arrays.asList(71, 1, 71, 1, 0, 71), state.scoreForPlayer(0));
        assertEquals(state.scoreForPlayer(0), state.scoreForPlayer(2));
        assertEquals(Arrays.asList(-60, 0, -60, 0, 0, -60), state.scoreForPlayer(1));

        state.tenBidBonus = true;
        round(state, 6, 6, 1, 1, 4, 5, 1, 1);
        // The team bid 6 + 4 = 10 and took 11, which gives 101, and the bonus raises it to 201.
        assertEquals(201, (int) state.scoreForPlayer(0).get(0));
    }

    @Test
    public void nilScoresAHundredAloneAndItsTricksOnlyBecomeBags() {
        OfflineGameState state = game(PartnershipType.Partnership, GameOverLimit.FiveHundred);
        round(state, 0, 0, 0, 2, 4, 5, 3, 6);
        // South's nil with no tricks earns 100, and North's 4 from 5 adds 41, so 141. West's nil
        // fails with 2 tricks for -100, and those 2 become bags; East's 3 from 6 adds 33, so -67
        // with 2 + 3 = 5 bags.
        assertEquals(Arrays.asList(141, 1, 141, 1, 0, 141), state.scoreForPlayer(0));
        assertEquals(Arrays.asList(-67, 5, -67, 5, 0, -67), state.scoreForPlayer(1));
    }

    @Test
    public void everyTenBagsCostAHundredWhenSandbagsAreOn() {
        OfflineGameState state = game(PartnershipType.Partnership, GameOverLimit.FiveHundred);
        state.players.get(0).scorePerRound.add(50);
        state.players.get(0).bagsPerRound.add(9);
        round(state, 3, 4, 3, 2, 3, 4, 3, 3);
        // Bid 6 and took 8 gives 62 with 2 bags; with the seeded 50 and 9 that makes 112 and 11
        // bags, and one 100-point penalty leaves 12.
        assertEquals(Arrays.asList(62, 2, 112, 11, 1, 12), state.scoreForPlayer(0));
        state.sandbagsEnabled = false;
        assertEquals(Arrays.asList(62, 2, 112, 11, 0, 112), state.scoreForPlayer(0));
    }

    @Test
    public void soloSeatsScoreAlone() {
        OfflineGameState state = game(PartnershipType.Solo, GameOverLimit.FiveHundred);
        round(state, 4, 6, 0, 0, 0, 1, 7, 6);
        // Seat 0 bid 4 and took 6 for 42 with 2 bags; seat 1 made its nil for 100; seat 2's nil
        // with a trick costs 100 plus a bag; seat 3 fell short of 7 for -70.
        assertEquals(Arrays.asList(42, 2, 42, 2, 0, 42), state.computeSoloScores().get(0));
        assertEquals(Arrays.asList(100, 0, 100, 0, 0, 100), state.computeSoloScores().get(1));
        assertEquals(Arrays.asList(-100, 1, -100, 1, 0, -100), state.computeSoloScores().get(2));
        assertEquals(Arrays.asList(-70, 0, -70, 0, 0, -70), state.computeSoloScores().get(3));
    }

    @Test
    public void partnershipReachingThePointLimitEndsTheGame() {
        OfflineGameState state = game(PartnershipType.Partnership, GameOverLimit.TwoFifty);
        round(state, 3, 3, 3, 3, 3, 3, 3, 4);
        state.applyTeamScores(state.scoreForPlayer(0), state.scoreForPlayer(1));
        // Team scores of 60 and 61 are far below 250.
        assertFalse(state.scoreSummary.gameOver);

        // Rewriting the first recorded round to 240 gives South's team 240 + 60 = 300, over the
        // limit; the other team has 61 + 61 = 122.
        state.players.get(0).scorePerRound.set(0, 240);
        state.applyTeamScores(state.scoreForPlayer(0), state.scoreForPlayer(1));
        assertTrue(state.scoreSummary.gameOver);
        assertEquals(0, state.scoreSummary.winningTeam);
        assertEquals(300 - 122, state.scoreSummary.margin);
        // Two calls to applyTeamScores count as two rounds.
        assertEquals(2, state.scoreSummary.roundNumber);
    }

    @Test
    public void soloSeatReachingThePointLimitWinsAndKeepsItsOwnBags() {
        OfflineGameState state = game(PartnershipType.Solo, GameOverLimit.TwoFifty);
        state.players.get(2).scorePerRound.add(200);
        state.players.get(2).bagsPerRound.add(3);
        round(state, 2, 2, 2, 2, 5, 7, 2, 2);
        state.applySoloScores(state.computeSoloScores());
        assertTrue(state.scoreSummary.gameOver);
        assertEquals(Arrays.asList(2), state.scoreSummary.soloWinners);
        // North (seat 2) reaches 200 + 52 = 252 and keeps 3 + 2 = 5 bags; South made its bid
        // exactly and has none.
        assertEquals(5, (int) state.getBags().get(Position.North));
        assertEquals(0, (int) state.getBags().get(Position.South));
    }
}
