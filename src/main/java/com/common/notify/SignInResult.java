/*
 * Reads the result code and data Intent a SignInHubActivity holds for its caller by calling its
 * static accessors zba and zbb through reflection, looking each one up again on every call.
 */
package com.common.notify;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.lang.reflect.Method;

/**
 * The result a SignInHubActivity has stored for its caller. The library exposes it only through
 * compiler-generated accessors (SignInHubActivity.zba / zbb), which Java source cannot name, so
 * they are called by reflection.
 */
public final class SignInResult {

    public static int code(SignInHubActivity activity) {
        return (Integer) call("zba", activity);
    }

    public static Intent data(SignInHubActivity activity) {
        return (Intent) call("zbb", activity);
    }

    private static Object call(String accessor, SignInHubActivity activity) {
        try {
            Method method = SignInHubActivity.class.getDeclaredMethod(accessor, SignInHubActivity.class);
            method.setAccessible(true);
            // The accessor is static and takes the activity as its only argument, hence the null
            // receiver. An exception it throws arrives as InvocationTargetException and is wrapped
            // as well.
            return method.invoke(null, activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
