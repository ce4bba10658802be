// Stand-in for Play Services' availability helper (common.c): a(code, activity) gives a dialog
// that tells of the error.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class c {

    private c() {
    }

    public static Dialog a(int errorCode, Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .create();
    }
}
