// Stand-in for Play Services' ConnectionResult: a failed connection; hasResolution() tells whether
// it has a resolution, which startResolutionForResult starts. The stand-in client never fails.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {

    public static final int SIGN_IN_REQUIRED = 4;

    private final PendingIntent resolution;

    /**
     * The status code is dropped, so there is no getErrorCode() as the library has.
     */
    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
