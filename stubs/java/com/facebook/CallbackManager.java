// Stand-in for a sign-in service's SDK type (Facebook login's CallbackManager):
// the stand-in login opens no activity, so there is never a result to route.
package com.facebook;

import android.content.Intent;

public final class CallbackManager {

    private CallbackManager() {
    }

    /** Returns whether the result belonged to a login; never, since login opens no activity. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
