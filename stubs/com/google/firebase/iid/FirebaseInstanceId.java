// Stand-in for Firebase's FirebaseInstanceId: getToken() gives the device token, null until one is
// set.
package com.google.firebase.iid;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Unlike the library's getToken(), this never starts fetching a token.
     */
    public String getToken() {
        return token;
    }

    /** Sets the token, as the platform does when it issues or refreshes one; null clears it. */
    public void setToken(String token) {
        this.token = token;
    }
}
