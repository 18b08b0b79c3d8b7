// Stand-in for a sign-in service's SDK type (Facebook login's callback).
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
