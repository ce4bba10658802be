// Stand-in for Play Services' UserRecoverableAuthException: a failure the user can resolve with
// the screen started by intent b.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    public final Intent b;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.b = intent;
    }
}
