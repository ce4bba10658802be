// Stand-in for Firebase's RemoteMessage: a message made from its bundle. getNotification() gives
// the notification when the bundle carries a body (null for a data-only message); getData() gives
// every string in the bundle but the body.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    /** The bundle key of a message's notification body. */
    private static final String BODY = "notification.body";

    public static final class Notification {
        private final String body;

        Notification(Bundle bundle) {
            this.body = bundle.getString(BODY);
        }

        public String getBody() {
            return body;
        }
    }

    private final Bundle bundle;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Drops only the body; Firebase also drops its reserved gcm. and google. keys.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !BODY.equals(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /**
     * Needs a body; Firebase also builds one from a title alone.
     */
    public Notification getNotification() {
        if (notification == null && bundle.getString(BODY) != null) {
            notification = new Notification(bundle);
        }
        return notification;
    }
}
