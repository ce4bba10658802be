/*
 * Turns user game actions into server messages sent over an SRClient websocket connection, and
 * passes the server's replies back to the activity. Methods that open a session create the client
 * or disconnect the existing one, then call connect with a StartingAction. The other senders build
 * a JSON object with JsonUtil.putValue, or fill an SRClient template, and hand the string to
 * client.sendMessage. Several actions split on challengeId: null uses a fixed template for
 * ordinary table play, while a non-null id builds a Challenge-prefixed message carrying that id.
 * Connection callbacks post runnables to the UI thread, and onMessage forwards every response
 * through dispatchToActivity.
 */
package com.torrania.cardgame.service.online;

import com.torrania.cardgame.ConnectFailedRunnable;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.ServersUnreachableRunnable;
import com.torrania.cardgame.service.Interaction;
import com.torrania.cardgame.service.GameEventListener;
import com.torrania.cardgame.service.InteractionBinder;
import com.torrania.cardgame.service.offline.JsonUtil;
import com.torrania.cardgame.service.offline.RobotData;
import com.torrania.cardgameplayofflinefree.R;

import java.util.Arrays;
import java.util.List;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

/**
 * Forwards game actions to the server through an SRClient socket. Only start, openChallengeMenu,
 * joinTable, leaveTable, setOptions and startPrivateTable create the client. updateDeviceToken
 * sends only while the socket is open; every other sender dereferences client directly and throws
 * NullPointerException if none exists yet.
 */
public class OnlineService extends InteractionBinder implements GameEventListener {
    private static final String TAG = OnlineService.class.getSimpleName();
    /**
     * Endpoints read from the websocket_urls string array resource; the whole list is passed to
     * every connect call.
     */
    private List<String> urls;
    /**
     * Equal to loginSystemId from construction on; it is sent with each connect and embedded in
     * the ChangeSettings request.
     */
    private String socketToken;
    private Interaction.LoginSystem loginSystem;
    private String loginSystemId;
    /**
     * Last ChangeSettings request built by setOptions. It is null until setOptions first runs, so
     * joinTable may hand a null value to the client.
     */
    private JSONObject changeSettings;
    /**
     * Null before the first connecting call and again after disconnect; the connecting methods
     * test it to choose between creating a client and resetting the current one.
     */
    private SRClient client;

    public OnlineService(SRActivity activity, Interaction.LoginSystem loginSystem, String loginSystemId) {
        super(activity);
        this.loginSystem = loginSystem;
        this.loginSystemId = loginSystemId;
        // Arrays.asList gives a fixed-size list backed by the resource array, so urls cannot be
        // added to later.
        this.urls = Arrays.asList(activity.getResources().getStringArray(R.array.websocket_urls));
        this.socketToken = loginSystemId;
    }

    /**
     * Has no effect online; deck type is never sent to the server.
     */
    @Override
    public final void setDeckType(RobotData.DeckType deckType) { }

    @Override
    public final void joinServer() {
        // Delegates straight to the client with no connection check.
        client.joinServer();
    }

    @Override
    public final void resumeGame() { }

    @Override
    public final void startTyping() {
        // Typing notices use fixed templates with nothing substituted, unlike the chat and card
        // senders.
        client.sendMessage(SRClient.startedTypingTemplate);
    }

    @Override
    public final void stopTyping() {
        client.sendMessage(SRClient.stoppedTypingTemplate);
    }

    @Override
    public final void disconnect() {
        // Nulling client after disconnect makes the next connecting call build a fresh SRClient
        // rather than reuse this one.
        if (this.client != null) {
            this.client.disconnect();
            this.client = null;
        }
    }

    @Override
    public final void openChallengeMenu() {
        // An existing client is disconnected and then reconnected as the same object, this time
        // with the ChallengeMenu starting action.
        if (this.client == null) {
            this.client = new SRClient(this);
        } else {
            this.client.disconnect();
        }
        this.client.connect(urls, socketToken, SRClient.StartingAction.ChallengeMenu);
    }

    @Override
    public final void start() {
        // A new service has no client yet, so this connects and starts with JoinServer.
        leaveTable(null);
    }

    @Override
    public final void openChallenge(String challengeId) {
        // For example, openChallenge("c1") sends an object whose actionName is OpenChallenge and
        // whose challengeId is c1.
        JSONObject object = new JSONObject();
        JsonUtil.putValue(object, "actionName", "OpenChallenge");
        JsonUtil.putValue(object, "challengeId", challengeId);
        client.sendMessage(object.toString());
    }

    @Override
    public final void joinTable() {
        if (this.client == null) {
            this.client = new SRClient(this);
        } else {
            this.client.disconnect();
        }
        // Set before connect so that settings chosen earlier in setOptions go with the JoinTable
        // connection; this is null if setOptions never ran.
        this.client.changeSettings = changeSettings;
        this.client.connect(urls, socketToken, SRClient.StartingAction.JoinTable);
    }

    @Override
    public final void ignoreChallenge(String challengeId) {
        JSONObject object = new JSONObject();
        JsonUtil.putValue(object, "actionName", "IgnoreChallenge");
        JsonUtil.putValue(object, "challengeId", challengeId);
        client.sendMessage(object.toString());
    }

    @Override
    public final void leaveTable(String challengeId) {
        // With no client this only connects, passing activity.challengeId and starting with
        // JoinServer. The leave-table message is sent only when a client already exists.
        if (this.client == null) {
            this.client = new SRClient(this);
            this.client.invitationOrChallengeId = activity.challengeId;
            this.client.connect(urls, socketToken, SRClient.StartingAction.JoinServer);
        } else {
            // A null id sends the fixed leaveTableTemplate for an ordinary table; any other id
            // sends ChallengeLeaveTable with that id.
            if (challengeId == null) {
                client.sendMessage(SRClient.leaveTableTemplate);
            } else {
                JSONObject object = new JSONObject();
                JsonUtil.putValue(object, "actionName", "ChallengeLeaveTable");
                JsonUtil.putValue(object, "challengeId", challengeId);
                client.sendMessage(object.toString());
            }
        }
    }

    @Override
    public final void nextGame(String challengeId) {
        // Sends exactly the same message as playerReady; the server gets no separate next-game
        // action.
        playerReady(challengeId);
    }

    @Override
    public final void playerReady(String challengeId) {
        // Same null-versus-challenge split as leaveTable.
        if (challengeId == null) {
            client.sendMessage(SRClient.playerReadyTemplate);
        } else {
            JSONObject object = new JSONObject();
            JsonUtil.putValue(object, "actionName", "ChallengePlayerReady");
            JsonUtil.putValue(object, "challengeId", challengeId);
            client.sendMessage(object.toString());
        }
    }

    @Override
    public final void playCard(String cardInfo, String challengeId) {
        if (challengeId == null) {
            // String.format substitutes cardInfo into the template; the challenge branch puts it
            // under the key card instead.
            client.sendMessage(String.format(SRClient.playCardTemplate, cardInfo));
        } else {
            JSONObject object = new JSONObject();
            JsonUtil.putValue(object, "actionName", "ChallengePlayCard");
            JsonUtil.putValue(object, "challengeId", challengeId);
            JsonUtil.putValue(object, "card", cardInfo);
            client.sendMessage(object.toString());
        }
    }

    @Override
    public final void placeBid(int bid, String challengeId) {
        if (challengeId == null) {
            // The bid is turned into a string before formatting, so bid 3 fills the template with
            // "3". The challenge branch stores bid as a JSON number.
            client.sendMessage(String.format(SRClient.bidTemplate, String.valueOf(bid)));
        } else {
            JSONObject object = new JSONObject();
            JsonUtil.putValue(object, "actionName", "ChallengeBid");
            JsonUtil.putValue(object, "challengeId", challengeId);
            JsonUtil.putValue(object, "bid", bid);
            client.sendMessage(object.toString());
        }
    }

    @Override
    public final void resignChallenge(String challengeId) {
        JSONObject object = new JSONObject();
        JsonUtil.putValue(object, "actionName", "ResignChallenge");
        JsonUtil.putValue(object, "challengeId", challengeId);
        client.sendMessage(object.toString());
    }

    @Override
    public final void updatePreference(String preference, int position) {
        // Preference and position fill the template in that order, with position converted to a
        // string first.
        client.sendMessage(String.format(SRClient.preferenceTemplate, preference, String.valueOf(position)));
    }

    @Override
    public final void newGame() { }

    @Override
    public final void setOptions(boolean soundOn, boolean anonymousOn, boolean chatEnabled) {
        // Rebuilt from scratch on each call, so only the latest three flags are kept. The nested
        // clientSettings object holds soundOn, anonymousOn and chatEnabled as booleans.
        changeSettings = new JSONObject();
        JsonUtil.putValue(changeSettings, "actionName", "ChangeSettings");
        JsonUtil.putValue(changeSettings, "socketToken", socketToken);
        JSONObject clientSettings = new JSONObject();
        JsonUtil.putValue(clientSettings, "soundOn", soundOn);
        JsonUtil.putValue(clientSettings, "anonymousOn", anonymousOn);
        JsonUtil.putValue(clientSettings, "chatEnabled", chatEnabled);
        JsonUtil.putValue(changeSettings, "clientSettings", clientSettings);
        // This connects when no client exists. A live client sends the request at once.
        if (this.client == null) {
            this.client = new SRClient(this);
            // Attached before connect so the ChangeSetting starting action has the request ready
            // on the new client.
            this.client.changeSettings = changeSettings;
            this.client.connect(urls, socketToken, SRClient.StartingAction.ChangeSetting);
        } else {
            this.client.sendMessage(changeSettings.toString());
        }
    }

    @Override
    public final void startPrivateTable(String partnerId) {
        if (this.client == null) {
            this.client = new SRClient(this);
        } else {
            this.client.disconnect();
        }
        // The partner id is put on the client before connect so it is available to the
        // StartPrivateTable starting action.
        this.client.friendLoginSystemId = partnerId;
        this.client.connect(urls, socketToken, SRClient.StartingAction.StartPrivateTable);
    }

    @Override
    public final void createChallenge(String opponentId) {
        JSONObject object = new JSONObject();
        JsonUtil.putValue(object, "actionName", "CreateChallenge");
        // The opponent is named by their login-system id under the key opponentLoginSystemId.
        JsonUtil.putValue(object, "opponentLoginSystemId", opponentId);
        client.sendMessage(object.toString());
    }

    /**
     * When no socket is open the token is discarded, not queued.
     */
    @Override
    public final void updateDeviceToken(String deviceToken) {
        // Only pushed while the socket connection is open
        if (client != null && client.webSocket != null && client.webSocket.getReadyState() == WebSocket.READYSTATE.OPEN) {
            JSONObject object = new JSONObject();
            JsonUtil.putValue(object, "actionName", "UpdateFirebaseDeviceToken");
            JsonUtil.putValue(object, "deviceToken", deviceToken);
            client.sendMessage(object.toString());
        }
    }

    @Override
    public final void commitChallenge(String challengeId) {
        JSONObject object = new JSONObject();
        JsonUtil.putValue(object, "actionName", "CommitChallenge");
        JsonUtil.putValue(object, "challengeId", challengeId);
        client.sendMessage(object.toString());
    }

    @Override
    public final void closeChallenge(String challengeId) {
        JSONObject object = new JSONObject();
        JsonUtil.putValue(object, "actionName", "CloseChallenge");
        JsonUtil.putValue(object, "challengeId", challengeId);
        client.sendMessage(object.toString());
    }

    @Override
    public final void partnerInvited(String invitationId) {
        JSONObject object = new JSONObject();
        JsonUtil.putValue(object, "actionName", "PartnerInvited");
        JsonUtil.putValue(object, "invitationId", invitationId);
        client.sendMessage(object.toString());
    }

    @Override
    public final void sendChat(String message) {
        JSONObject object = new JSONObject();
        JsonUtil.putValue(object, "actionName", "Chat");
        JsonUtil.putValue(object, "message", message);
        client.sendMessage(object.toString());
    }

    @Override
    public final void onClose() {
        // runOnUiThread moves the connection-failed handling onto the main thread, because socket
        // callbacks can arrive on another thread.
        SRActivity activity = this.activity;
        activity.runOnUiThread(new ConnectFailedRunnable(activity));
    }

    @Override
    public final void onMessage(JSONObject response) {
        // Both branches dispatch the response. Only SettingsUpdated first disconnects, which
        // leaves client null so the next action reconnects from scratch.
        if ("SettingsUpdated".equals(response.optString("eventName"))) {
            disconnect();
            dispatchToActivity(response);
        } else {
            dispatchToActivity(response);
        }
    }

    @Override
    public final void onOpen() {
        // Nothing is done on open beyond the no-op call.
        SRActivity.noop();
    }

    @Override
    public final void onFailure() {
        SRActivity activity = this.activity;
        // Same main-thread hand-off as onClose.
        activity.runOnUiThread(new ServersUnreachableRunnable(activity));
    }
}
