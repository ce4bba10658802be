/*
 * Builds an offline game the way the app does. A stored Mode makes SRActivity create an
 * OfflineGameService, whose settings are then changed, and newGame starts a deal and reads the
 * private state the service plays. offline must come before newGame, and tests then change the
 * returned state directly.
 */
package com.torrania.cardgame.service.offline;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.service.Interaction.Mode;
import com.torrania.cardgame.store.FileStorage;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts games the way the program does: SRActivity in offline mode and its OfflineGameService. */
final class Games {

    private Games() {
    }

    /**
     * The service SRActivity builds for a player who chose Offline, with these settings. One per
     * test: starting a second activity would run the first table's queued moves on the state.
     */
    static OfflineGameService offline(RobotData.PartnershipType type, RobotData.GameOverLimit limit) {
        // Saved before the activity is built, so SRActivity reads Offline and the cast below
        // holds.
        FileStorage.save(RuntimeEnvironment.getApplication(), "Mode", Mode.Offline);
        OfflineGameService service = (OfflineGameService) Robolectric.buildActivity(SRActivity.class).setup().get().interaction;
        // Settings are changed on the live service after setup and before any game is started
        // through newGame.
        service.getSettings().partnershipType = type;
        service.getSettings().gameOverLimit = limit;
        return service;
    }

    /** Starts a game as the deck picker does and returns the state the service plays, at South's first turn. */
    static OfflineGameState newGame(OfflineGameService service, RobotData.DeckType deckType) {
        service.setDeckType(deckType);
        try {
            // gameState is private, so it is read by reflection; a renamed or retyped field
            // surfaces as an AssertionError.
            Field state = OfflineGameService.class.getDeclaredField("gameState");
            state.setAccessible(true);
            return (OfflineGameState) state.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
