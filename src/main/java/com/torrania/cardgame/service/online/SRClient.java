/*
 * Keeps a game session on a WebSocket, trying the given URLs in order until one connects, and
 * sends the request chosen by startingAction once the socket opens. Each incoming message other
 * than the literal "p" goes to the GameEventListener and arms a TimeoutTask that ends the session
 * after 8 s of silence; each outgoing message arms a PingTask that sends "p" 4 s later. Every
 * socket holds the ClientHolder made for its attempt, and disconnect and onConnectFailed clear
 * that holder's client, so later callbacks from an abandoned socket do nothing. changeSettings and
 * friendLoginSystemId must be set before connect for the actions that send them.
 */
package com.torrania.cardgame.service.online;

import android.os.Handler;
import android.util.Log;

import com.torrania.cardgame.service.GameEventListener;
import com.torrania.cardgame.service.SRFirebaseMessagingService;
import com.torrania.cardgame.service.offline.JsonUtil;

import java.net.URI;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class SRClient {
    final GameEventListener callback;
    final String tag = SRClient.class.getSimpleName();
    /**
     * Tried from index 0 upward; urlIndex points at the URL being tried.
     */
    private List<String> urls;
    private int urlIndex;

    WebSocketClient webSocket;
    /**
     * Sent with the JoinServer, JoinTable, StartPrivateTable and ChallengeMenu requests.
     */
    String socketToken;
    /**
     * Sent as the whole request for ChangeSetting, or nested as changeSettingsAction inside
     * JoinTable; when null, neither is sent.
     */
    JSONObject changeSettings;
    String friendLoginSystemId;
    /**
     * Read by joinServer: a "c_" prefix marks a challenge id, anything else an invitation id.
     * Every incoming message clears it.
     */
    String invitationOrChallengeId;
    /**
     * Latest scheduled ping; older ones are only flagged cancelled, not removed from the handler.
     */
    private PingTask pingTask;

    private TimeoutTask pendingTimeout;
    /**
     * new Handler() binds to the Looper of the thread that builds this client, so ping and timeout
     * tasks run on that thread, which must have a Looper.
     */
    Handler handler = new Handler();
    /**
     * Holder of the current attempt; replaced for every URL tried.
     */
    private ClientHolder clientHolder;

    /**
     * Patterns for String.format; %1$s and %2$s are positional arguments.
     */
    static String bidTemplate = "{\"bid\":\"%1$s\",\"actionName\":\"Bid\"}";
    static String playCardTemplate = "{\"card\":\"%1$s\",\"actionName\":\"PlayCard\"}";
    static String preferenceTemplate = "{\"preference\":\"%1$s\", \"position\":\"%2$s\", \"actionName\":\"PreferenceUpdate\"}";
    static String playerReadyTemplate = "{\"actionName\":\"PlayerReady\"}";
    static String leaveTableTemplate = "{\"actionName\":\"LeaveTable\"}";
    static String startedTypingTemplate = "{\"actionName\":\"StartedTyping\"}";
    static String stoppedTypingTemplate = "{\"actionName\":\"StoppedTyping\"}";

    /**
     * Selects which request the onOpen override sends once the socket is up.
     */
    enum StartingAction {
        JoinServer, JoinTable, ChangeSetting, StartPrivateTable, ChallengeMenu
    }

    StartingAction startingAction = StartingAction.JoinServer;

    public SRClient(GameEventListener callback) {
        this.callback = callback;
    }

    /**
     * Restarts from the first URL. An empty list reports onFailure at once without connecting.
     */
    public final void connect(List<String> urls, String socketToken, StartingAction startingAction) {
        // The list is kept and read again by onConnectFailed when moving to the next URL.
        this.urls = urls;
        this.socketToken = socketToken;
        this.startingAction = startingAction;
        urlIndex = 0;
        if (urls.size() == 0) {
            disconnect();
            callback.onFailure();
        } else {
            connectToUrl(urls.get(urlIndex));
        }
    }

    private void connectToUrl(String url) {
        try {
            // A new holder each attempt, so clearing it silences only this attempt's socket and
            // never a later one.
            clientHolder = new ClientHolder(this);
            webSocket = new WebSocketClient(URI.create(url), new Draft_17()) {
                // The holder is cleared on disconnect, so callbacks of a closed socket are ignored
                private ClientHolder holder = clientHolder;

                @Override
                public void onMessage(String message) {

                    // Runs before the holder check, so even a message on an abandoned socket
                    // clears the id joinServer would send.
                    invitationOrChallengeId = null;

                    if (holder.client != null) {
                        SRClient client = holder.client;

                        // "p" is the same string PingTask sends; it is kept from the listener but
                        // still re-arms the timeout below.
                        if (!"p".equals(message))
                            client.callback.onMessage(JsonUtil.parseObject(message));

                        // Replaces the pending timeout: the old task is flagged, and a new one
                        // fires 8000 ms after this message. Example: messages at 0 s and 5 s leave
                        // only the second task live, which ends the session at 13 s if nothing
                        // else arrives.
                        if (client.webSocket.isOpen()) {
                            if (client.pendingTimeout != null)
                                client.pendingTimeout.cancelled = true;

                            client.pendingTimeout = client.new TimeoutTask();
                            client.handler.postDelayed(client.pendingTimeout, 8000);
                        }
                    }
                }

                @Override
                public void onOpen(ServerHandshake handshake) {
                    if (holder.client != null) {
                        SRClient client = holder.client;
                        switch (client.startingAction) {
                            case JoinServer:
                                client.joinServer();
                                break;
                            case JoinTable:
                                JSONObject joinTable = new JSONObject();
                                JsonUtil.putValue(joinTable, "actionName", "JoinTable");
                                JsonUtil.putValue(joinTable, "socketToken", client.socketToken);
                                if (client.changeSettings != null) {
                                    JsonUtil.putValue(joinTable, "changeSettingsAction", client.changeSettings);
                                }

                                client.sendMessage(joinTable.toString());
                                break;
                            // With no changeSettings nothing is sent here, but onOpen is still
                            // reported below.
                            case ChangeSetting:
                                if (client.changeSettings != null) {
                                    client.sendMessage(client.changeSettings.toString());
                                }
                                break;
                            case StartPrivateTable:
                                JSONObject invitation = new JSONObject();
                                JsonUtil.putValue(invitation, "actionName", "StartPrivateTable");
                                JsonUtil.putValue(invitation, "socketToken", client.socketToken);
                                // Must be set by the caller before connect.
                                JsonUtil.putValue(invitation, "friendLoginSystemId", client.friendLoginSystemId);

                                client.sendMessage(invitation.toString());
                                break;
                            case ChallengeMenu:
                                JSONObject menu = new JSONObject();
                                JsonUtil.putValue(menu, "actionName", "ChallengeMenu");
                                JsonUtil.putValue(menu, "socketToken", client.socketToken);

                                client.sendMessage(menu.toString());
                                break;
                        }

                        client.callback.onOpen();
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    if (holder.client != null) {
                        SRClient client = holder.client;
                        Log.e(client.tag, "Web socket connection closed with code " + code + ", reason " + reason);
                        // disconnect clears the holder first, so a second close report from this
                        // socket does nothing.
                        client.disconnect();
                        client.callback.onClose();
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (holder.client != null) {
                        // An error, even on an open socket, moves on to the next URL, or ends in
                        // onFailure after the last.
                        holder.client.onConnectFailed(e);
                    }
                }
            };

            webSocket.connect();
        } catch (Exception e) {
            onConnectFailed(e);
        }
    }

    public final void disconnect() {
        // With nothing connected, clientHolder or webSocket is null and the exception is swallowed
        // below.
        try {
            clientHolder.client = null;
            webSocket.close();
            webSocket = null;
        } catch (Exception e) {
            // Nothing to close
        }
        // Tasks are flagged rather than removed from the handler, so they still run but do
        // nothing.
        if (pingTask != null) {
            pingTask.cancelled = true;
            pingTask = null;
        }
        if (pendingTimeout != null) {
            pendingTimeout.cancelled = true;
            pendingTimeout = null;
        }
    }

    /**
     * Moves on to the next URL, and reports onFailure after the last one fails. Exceptions thrown
     * while setting up in connectToUrl also land here and count as a failed URL.
     */
    public final void onConnectFailed(Exception exception) {
        Log.e(tag, "Web socket connection failed with error ", exception);
        // The failed socket still reports its close, which must not disconnect the next socket.
        clientHolder.client = null;
        // Example with two URLs: the first failure moves to index 1; the second reaches 2, past
        // the end, so it disconnects and reports onFailure.
        urlIndex++;
        if (urlIndex >= urls.size()) {
            disconnect();
            callback.onFailure();
        } else {
            connectToUrl(urls.get(urlIndex));
        }
    }

    /**
     * Does nothing while no socket is set, such as after disconnect. Each send replaces the ping
     * so that one fires 4000 ms after the latest message; because the ping itself goes through
     * here, a "p" follows every 4 s until disconnect flags it.
     */
    final void sendMessage(String msg) {
        if (webSocket != null) {
            if (msg == null) {
                throw new IllegalArgumentException("Cannot send 'null' data to a WebSocketImpl.");
            }
            webSocket.send(msg);
            if (pingTask != null)
                pingTask.cancelled = true;
            pingTask = new PingTask();
            handler.postDelayed(pingTask, 4000);
        }
    }

    /**
     * Store name and app version are fixed values. Example: an id "c_42" is sent as challengeId
     * "42", while "9" is sent as invitationId "9".
     */
    public final void joinServer() {
        JSONObject obj = new JSONObject();
        JsonUtil.putValue(obj, "actionName", "JoinServer");
        JsonUtil.putValue(obj, "storeName", "PlayStore");
        JsonUtil.putValue(obj, "appVersion", "1.0");
        JsonUtil.putValue(obj, "socketToken", socketToken);

        if (invitationOrChallengeId != null) {
            if (invitationOrChallengeId.startsWith("c_"))
                JsonUtil.putValue(obj, "challengeId", invitationOrChallengeId.substring(2));
            else
                JsonUtil.putValue(obj, "invitationId", invitationOrChallengeId);
        }

        SRFirebaseMessagingService.addDeviceToken(obj);

        sendMessage(obj.toString());
    }

    /**
     * Sends "p" unless a later send or disconnect has flagged it.
     */
    private final class PingTask implements Runnable {
        boolean cancelled;

        public void run() {
            if (!this.cancelled) {
                sendMessage("p");
            }
        }
    }

    /**
     * Unless flagged, this tears the connection down 8 s after the last incoming message and calls
     * onClose on the callback.
     */
    private final class TimeoutTask implements Runnable {
        boolean cancelled;

        public void run() {
            if (!this.cancelled) {
                disconnect();
                callback.onClose();
            }
        }
    }

}
