// Stand-in for Play Services' ConnectionResult: a failed connection, with the resolution c to
// start when a() (has resolution) is true. The stand-in client never fails.
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {

    public PendingIntent c;

    public boolean a() {
        return c != null;
    }
}
