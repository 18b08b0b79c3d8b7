// Stand-in for a sign-in service's SDK type (Facebook login's callback, under the app's name).
package com.shared.notify;

public interface FbCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FbException error);
}
