// Stand-in for the Facebook SDK's CallbackManager, made by CallbackManager.Factory.create(): the
// stand-ins start no activity, so an activity result is never theirs.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
