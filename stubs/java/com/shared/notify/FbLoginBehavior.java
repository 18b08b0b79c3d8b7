// Stand-in for a sign-in service's SDK type (Facebook login's login behaviour, under the app's name).
package com.shared.notify;

public enum FbLoginBehavior {
    NATIVE_WITH_FALLBACK
}
