// Stand-in for a sign-in service's SDK type (Facebook login's result, under the app's name).
package com.shared.notify;

import com.facebook.AccessToken;

public final class FbLoginResult {

    private final AccessToken accessToken;

    public FbLoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
