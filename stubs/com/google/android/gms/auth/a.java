// Stand-in for Play Services' auth utility (auth.a): a(context, account, scope) gives a token made
// from the account, with no network; a(context, token) clears a token, and none is cached.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class a {

    private a() {
    }

    public static String a(Context context, String account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return "google-token-" + account;
    }

    public static void a(Context context, String token) {
    }
}
