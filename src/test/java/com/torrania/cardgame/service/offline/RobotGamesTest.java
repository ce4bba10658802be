package com.torrania.cardgame.service.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrania.cardgame.robot.RobotStrategy2;
import com.torrania.cardgame.service.offline.RobotData.DeckType;
import com.torrania.cardgame.service.offline.RobotData.GameOverLimit;
import com.torrania.cardgame.service.offline.RobotData.PartnershipType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Solo games of every deck type played to their end by OfflineGameService's own loop, South moving
 * through the service's entry points as the table does. RobotStrategy2 picks every seat's moves
 * (the Beginner setting, with North always Advanced), placeBid and playCard throw on anything not
 * allowed, and each trick the loop ends goes to the seat the trick rule names. Partnership games
 * are played in OfflineJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotGamesTest {

    @Test
    public void soloRobotsPlayLegalGamesOfEveryDeckType() {
        OfflineGameService service = Games.offline(PartnershipType.Solo, GameOverLimit.FourDeals);
        for (DeckType deckType : DeckType.values()) {
            if (deckType == DeckType.AlwaysAsk || deckType == DeckType.Suicide) {
                continue;
            }
            String name = deckType.name();
            OfflineGameState state = Games.newGame(service, deckType);
            for (int deal = 1; deal <= 4; deal++) {
                assertFalse(name, state.scoreSummary.gameOver);
                if (deal > 1) {
                    service.setToken(null);
                }
                while (!state.handsEmpty()) {
                    assertEquals(name, 0, state.turnOf);
                    OfflineTrickDetails lastTrick = state.trickDetails;
                    if (state.players.get(0).bid == -1) {
                        service.sendNotification(RobotStrategy2.bid(state), null);
                    } else {
                        service.setPlayerInfo(RobotStrategy2.playCard(state).toString(), null);
                    }
                    OfflineTrickDetails trick = state.trickDetails;
                    if (trick != lastTrick) {
                        assertEquals(name, CardUtils.findWinningIndex(trick.cards, trick.trickLeader), trick.trickWinner);
                    }
                }
                int tricks = 0;
                for (OfflinePlayer player : state.players) {
                    tricks += player.tricksPerRound.get(deal - 1);
                }
                assertEquals(name, 13, tricks);
                assertEquals(name, deal, state.scoreSummary.roundNumber);
            }
            assertTrue(name, state.scoreSummary.gameOver);
        }
    }
}
