// Stand-in for a sign-in service's SDK type (Facebook login's CallbackManager, under the app's name):
// the stand-in login opens no activity, so there is never a result to route.
package com.shared.notify;

import android.content.Intent;

public final class FbCallbackManager {

    private FbCallbackManager() {
    }

    /** Returns whether the result belonged to a login; never, since login opens no activity. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static final class Factory {
        private Factory() {
        }

        public static FbCallbackManager create() {
            return new FbCallbackManager();
        }
    }
}
