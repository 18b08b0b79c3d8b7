// Stand-in for a sign-in service's SDK (Facebook login): the token of the signed-in stand-in user.
package com.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public final class AccessToken {

    /** The one account that signs in: its profile as the me-request reports it. */
    static final String USER_ID = "100004212345678";
    static final String USER_NAME = "Chan Tai Man";
    static final String USER_EMAIL = "chan.taiman@example.com";

    private static final long LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final List<String> permissions;
    private final Date expires;

    private AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableList(new ArrayList<>(permissions));
        this.expires = expires;
    }

    /** The current token, or null when nobody has signed in. */
    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Signs the stand-in user in with {@code permissions}; the new token becomes current. */
    public static synchronized AccessToken signInStandInUser(Collection<String> permissions) {
        // Tokens are made only here, whereas the SDK gets them from a Facebook login and has no
        // such method.
        current = new AccessToken(UUID.randomUUID().toString().replace("-", ""), USER_ID, permissions,
                new Date(System.currentTimeMillis() + LIFETIME_MILLIS));
        return current;
    }

    /** Whether the token has expired. */
    public boolean isExpired() {
        return new Date().after(expires);
    }

    /** The token string. */
    public String getToken() {
        return token;
    }

    /**
     * This is package-private here, whereas the SDK's getUserId and getPermissions are public.
     */
    String getUserId() {
        return userId;
    }

    boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }
}
