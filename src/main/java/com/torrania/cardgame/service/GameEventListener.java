/*
 * Callback contract: open, each incoming JSON message, close, failure.
 */
package com.torrania.cardgame.service;

import org.json.JSONObject;

public interface GameEventListener {
    void onOpen();

    void onMessage(JSONObject message);

    void onClose();

    void onFailure();
}
