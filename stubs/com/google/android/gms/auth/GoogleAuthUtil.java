// Stand-in for Play Services' GoogleAuthUtil: getToken(context, account, scope) gives a token made
// from the account, with no network, or throws the failure a test set for it once;
// clearToken(context, token) clears a token, and none is cached.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    /** What the next token request throws instead, once; only a test sets it. */
    public static GoogleAuthException failure;

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        GoogleAuthException next = failure;
        if (next != null) {
            failure = null;
            throw next;
        }
        // The same account always gets the same token, and the scope is ignored.
        return "google-token-" + account;
    }

    public static void clearToken(Context context, String token) {
    }
}
