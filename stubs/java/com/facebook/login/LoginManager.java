// Stand-in for a sign-in service's SDK (Facebook login): the login manager.
// Logging in needs no app or web page: the stand-in user signs in at once.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.List;

public final class LoginManager {

    private static LoginManager instance;

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    /** The login manager. */
    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Sets the login behaviour (kept only: there is one way to log in here). */
    public void setLoginBehavior(LoginBehavior behavior) {
        loginBehavior = behavior;
    }

    /**
     * Logs in with read permissions. The stand-in user is signed in and the callback registered
     * with registerCallback(...) at delivery time hears onSuccess on the main looper.
     */
    public void logInWithReadPermissions(Activity activity, List<String> permissions) {
        final List<String> granted = new ArrayList<>(permissions);
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = AccessToken.signInStandInUser(granted);
            if (callback != null) {
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    /** Registers the callback that hears how logging in ended. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The CallbackManager is ignored here, whereas in the SDK the result reaches the callback
        // only through CallbackManager.onActivityResult.
        this.callback = callback;
    }
}
