package com.torrania.cardgame.service;

import android.os.Handler;

import com.torrania.cardgame.SRActivity;

/**
 * Tracks whether the player is offline. active and retryCount are public state read and written
 * from outside.
 */
public class SROfflineTrackerClient {
    private final String TAG = SROfflineTrackerClient.class.getSimpleName();
    private SRActivity activity;
    private org.java_websocket.client.WebSocketClient socketClient;
    /**
     * new Handler() binds to the Looper of the thread that constructs this client.
     */
    private Handler handler = new Handler();
    public boolean active;
    public long pollIntervalSeconds = 5L;

    public enum StartingAction { OfflineInvite, PlayingOffline }
    public StartingAction startingAction = StartingAction.PlayingOffline;
    public int retryCount = 0;
    public long sequence;

    public SROfflineTrackerClient(SRActivity activity) {
        this.activity = activity;
    }

    /**
     * No tracker address or protocol is known, so this only marks the client active and opens
     * nothing.
     */
    public final void start() {
        this.active = true;
    }

    /**
     * active is cleared before the socket is closed.
     */
    public final void stop() {
        this.active = false;
        this.closeSocket();
    }

    public final void closeSocket() {
        // Safe to call before any socket exists; a null client is skipped.
        if (this.socketClient != null) {
            this.socketClient.close();
        }
    }
}
