package com.torrania.cardgame.service;

import android.os.IBinder;

import com.torrania.cardgame.service.offline.OfflineSettings;
import com.torrania.cardgame.service.offline.RobotData;

/**
 * The game's command surface. Because it extends IBinder, an implementation can be returned
 * directly as a bound service's binder.
 */
public interface Interaction extends IBinder {
    void pause();
    void resume();
    void connect();
    void disconnect();

    /**
     * Chosen per session. SRFirebaseMessagingService ignores offline-invite prompts while the
     * activity is in Online mode.
     */
    enum Mode {Offline, Online}

    /**
     * Immutable pairing of play mode and login provider. Both fields are final and set only in the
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

    void setUserName(String userName);
    void setToken(String accessToken);
    void login(String userType);
    void logout();
    void startGame();
    void leaveTable(String filter);
    void resign();
    void refresh();
    void reset();
    void subscribe(String type);
    void unsubscribe(String type);
    void joinTable(String userName);
    void acceptInvite(String inviteId);
    void declineInvite(String inviteId);
    void removeFriend(String name);
    void setDeckType(RobotData.DeckType deckType);
    void setOptions(boolean autoPlayOn, boolean initShowTutorial, boolean initForgotten);
    void setPlayerInfo(String nickName, String profileUrl);
    void reportError(String errorMessage);
    void sendChat(String text);
    void sendNotification(int level, String message);
    void updateScore(String reason, int score);

    void sendMessage(String message);
    /**
     * The messaging receiver reads autoPlayOn from this object to decide whether to offer the
     * online prompt.
     */
    OfflineSettings getSettings();
}
