// Stand-in for the Facebook SDK's setup entry (h.a = initialise): the stand-ins need no setup.
package com.facebook;

import android.content.Context;

public final class h {

    private h() {
    }

    public static void a(Context context) {
    }
}
