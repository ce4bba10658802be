// Stand-in for the Facebook SDK's LoginResult: what a sign-in reports to the login callback, the
// new access token.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
