/*
 * Generic callback that delivers one result of type T.
 */
package com.cyteLin.notify;

public interface ResultCallback2<T> {

    void onResult(T result);

}
