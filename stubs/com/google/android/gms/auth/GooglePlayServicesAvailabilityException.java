// Stand-in for Play Services' GooglePlayServicesAvailabilityException: Play Services missing or
// out of date, with its error code a.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    public final int a;

    public GooglePlayServicesAvailabilityException(int errorCode, String message, Intent intent) {
        super(message, intent);
        this.a = errorCode;
    }
}
