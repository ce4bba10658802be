// Stand-in for Firebase's FirebaseMessaging: subscribeToTopic(topic) records the topic.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    /** The topics subscribed to, in order. */
    public final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Only records the topic, where Firebase sends the subscription to its servers.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
