// Stand-in for the Facebook SDK's LoginResult: what a sign-in reports to the login callback. The
// caller reads nothing of it; the new token is AccessToken's current one.
package com.facebook.login;

public final class LoginResult {

    LoginResult() {
    }
}
