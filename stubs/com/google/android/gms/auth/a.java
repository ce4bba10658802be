// Stand-in for Play Services' auth utility (auth.a): a(context, account, scope) gives a token made
// from the account, with no network, or throws the failure a test set for it once; a(context, token)
// clears a token, and none is cached.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class a {

    /** What the next token request throws instead, once; only a test sets it. */
    public static GoogleAuthException failure;

    private a() {
    }

    public static String a(Context context, String account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        GoogleAuthException next = failure;
        if (next != null) {
            failure = null;
            throw next;
        }
        return "google-token-" + account;
    }

    public static void a(Context context, String token) {
    }
}
