// Stand-in for Firebase's notification check (messaging.b): a(bundle) tells whether a message's
// bundle carries a notification body.
package com.google.firebase.messaging;

import android.os.Bundle;

public final class b {

    /** The bundle key of a message's notification body. */
    public static final String BODY = "notification.body";

    private b() {
    }

    public static boolean a(Bundle bundle) {
        return bundle != null && bundle.getString(BODY) != null;
    }
}
