// Stand-in for a sign-in service's SDK (Facebook login; the app calls obfuscated names no served SDK
// has): SDK set-up.
package com.facebook;

import android.content.Context;

public final class b {

    private b() {
    }

    /** Initialises the SDK; nothing needs setting up here. */
    public static void A(Context context) {
    }

    /** The Graph API version, used as the first segment of Graph and dialog paths. */
    public static String o() {
        return "v17.0";
    }
}
