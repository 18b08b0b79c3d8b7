// Stand-in for a sign-in service's SDK (Facebook login; the app calls obfuscated names no served SDK
// has): the login manager. Logging in needs no app or web page: the stand-in user signs in at once.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.shared.notify.FbCallback;
import com.shared.notify.FbCallbackManager;
import com.shared.notify.FbLoginBehavior;
import com.shared.notify.FbLoginResult;

import java.util.ArrayList;
import java.util.List;

public final class c {

    private static c instance;

    private FbLoginBehavior loginBehavior = FbLoginBehavior.NATIVE_WITH_FALLBACK;
    private FbCallback<FbLoginResult> callback;

    private c() {
    }

    /** The login manager. */
    public static synchronized c e() {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    /** Sets the login behaviour (kept only: there is one way to log in here). */
    public void q(FbLoginBehavior behavior) {
        loginBehavior = behavior;
    }

    /**
     * Logs in with read permissions. The stand-in user is signed in and the callback registered
     * with n(...) at delivery time hears onSuccess on the main looper.
     */
    public void j(Activity activity, List<String> permissions) {
        final List<String> granted = new ArrayList<>(permissions);
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = AccessToken.signInStandInUser(granted);
            if (callback != null) {
                callback.onSuccess(new FbLoginResult(token));
            }
        });
    }

    /** Registers the callback that hears how logging in ended. */
    public void n(FbCallbackManager callbackManager, FbCallback<FbLoginResult> callback) {
        this.callback = callback;
    }
}
