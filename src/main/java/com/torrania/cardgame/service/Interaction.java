/*
 * Declares the commands the activity sends to the game backend through an Android binder. These
 * cover tables, challenges, bidding, card play, chat, options and device token updates, plus read
 * access to the offline settings. Mode chooses offline or online play, and LoginConfig pairs that
 * mode with one of the listed login providers.
 */
package com.torrania.cardgame.service;

import android.os.IBinder;

import com.torrania.cardgame.service.offline.OfflineSettings;
import com.torrania.cardgame.service.offline.RobotData;

public interface Interaction extends IBinder {
    void startTyping();
    void stopTyping();
    void disconnect();
    void joinTable();

    enum Mode {Offline, Online}

    /**
     * Immutable pair of mode and login system: both fields are final and are set only by the
     * constructor.
     */
    final class LoginConfig {
        public final Mode mode;
        public final LoginSystem loginSystem;

        public LoginConfig(Mode mode, LoginSystem loginSystem) {
            this.mode = mode;
            this.loginSystem = loginSystem;
        }
    }

    enum LoginSystem {Facebook, Google, Twitter}

    void startPrivateTable(String partnerId);
    void playerReady(String challengeId);
    void resignChallenge(String challengeId);
    void newGame();
    void resumeGame();
    void ignoreChallenge(String challengeId);
    void joinServer();
    void start();
    void openChallengeMenu();
    void createChallenge(String opponentId);
    void updateDeviceToken(String deviceToken);
    void openChallenge(String challengeId);
    void leaveTable(String challengeId);
    void nextGame(String challengeId);
    void commitChallenge(String challengeId);
    void setDeckType(RobotData.DeckType deckType);
    void setOptions(boolean soundOn, boolean anonymousOn, boolean chatEnabled);
    void playCard(String card, String challengeId);
    void partnerInvited(String invitationId);
    void sendChat(String message);
    void placeBid(int bid, String challengeId);
    void updatePreference(String preference, int position);

    void closeChallenge(String challengeId);
    /**
     * Returns the settings object held by the binder, as loaded from storage or defaulted.
     */
    OfflineSettings getSettings();
}
