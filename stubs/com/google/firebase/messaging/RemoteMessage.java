// Stand-in for Firebase's RemoteMessage: the message bundle a, its notification b_3 (null until a
// caller builds it from the bundle) and a() its data, every string in the bundle but the body.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    public static final class Notification {
        /** The body. */
        public final String a;

        public Notification(Bundle bundle, byte unused) {
            this.a = bundle.getString(b.BODY);
        }
    }

    public final Bundle a;
    public Notification b_3;

    public RemoteMessage(Bundle bundle) {
        this.a = bundle;
    }

    public Map<String, String> a() {
        Map<String, String> data = new HashMap<>();
        for (String key : a.keySet()) {
            Object value = a.get(key);
            if (value instanceof String && !b.BODY.equals(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
