// Stand-in for the Facebook SDK's callback manager (d): the stand-ins start no activity, so an
// activity result is never theirs.
package com.facebook;

import android.content.Intent;

public class d {

    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
