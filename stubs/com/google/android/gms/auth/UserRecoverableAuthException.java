// Stand-in for Play Services' UserRecoverableAuthException: a failure the user can resolve with
// the screen that getIntent() starts (a copy of the intent, or null when there is none).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
