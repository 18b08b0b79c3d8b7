// Stand-in for a sign-in service's SDK (Facebook login): SDK set-up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /** Initialises the SDK; nothing needs setting up here. */
    public static void sdkInitialize(Context context) {
    }

    /** The Graph API version, used as the first segment of Graph and dialog paths. */
    public static String getGraphApiVersion() {
        // The value is fixed here, whereas the SDK's version can be changed with
        // setGraphApiVersion.
        return "v17.0";
    }
}
