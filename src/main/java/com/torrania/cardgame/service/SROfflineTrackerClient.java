/*
 * Keeps a websocket open to the first URL in the websocket_urls resource while the client is
 * active. On connect it sends one JSON message whose actionName is the current startingAction
 * name. start defers the connection through a Handler, and stop clears active and then closes the
 * socket. Because onOpen checks active again, a stop that lands before the handshake finishes ends
 * with the socket closed and no announcement sent.
 */
package com.torrania.cardgame.service;

import android.os.Handler;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.service.offline.JsonUtil;
import com.torrania.cardgameplayofflinefree.R;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class SROfflineTrackerClient {
    private final String TAG = SROfflineTrackerClient.class.getSimpleName();
    private SRActivity activity;
    private WebSocketClient socketClient;
    /**
     * A Handler built with no arguments uses the constructing thread's looper, so openSocket runs
     * on that thread.
     */
    private Handler handler = new Handler();
    public boolean active;
    public long pollIntervalSeconds = 5L;

    public enum StartingAction { OfflineInvite, PlayingOffline }
    /**
     * Read only when the socket opens, so a change after the connection is made is not sent.
     */
    public StartingAction startingAction = StartingAction.PlayingOffline;
    public int retryCount = 0;
    public long sequence;

    public SROfflineTrackerClient(SRActivity activity) {
        this.activity = activity;
    }

    /**
     * Marks the client active and, once the caller has set the starting action, connects to the
     * first configured server and announces that action there; the socket stays open until stop().
     */
    public final void start() {
        this.active = true;
        handler.post(this::openSocket);
    }

    private void openSocket() {
        // Returns early when stopped or when a client object already exists, so repeated start
        // calls do not open a second socket.
        if (!active || socketClient != null) return;
        String url = activity.getResources().getStringArray(R.array.websocket_urls)[0];
        socketClient = new WebSocketClient(URI.create(url), new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                JSONObject announcement = new JSONObject();
                JsonUtil.putValue(announcement, "actionName", startingAction.name());
                // If stop ran during the handshake, the socket is closed instead of announcing.
                if (active) send(announcement.toString()); else close();
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        socketClient.connect();
    }

    public final void stop() {
        this.active = false;
        this.closeSocket();
    }

    public final void closeSocket() {
        if (this.socketClient != null) {
            this.socketClient.close();
        }
    }
}
