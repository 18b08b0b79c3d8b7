// Stand-in for a sign-in service's SDK type (Facebook login's login behaviour).
package com.facebook.login;

public enum LoginBehavior {
    /**
     * Only this value exists here, unlike the SDK enum, which has others such as WEB_ONLY.
     */
    NATIVE_WITH_FALLBACK
}
