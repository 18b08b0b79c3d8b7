package com.cyteLin.notify;

import org.apache.http.Header;

/**
 * Callback of an HttpClient2 request; called on the main thread with the raw reply text.
 */
public abstract class JsonResponseHandler<T> {

    public abstract T parseResponse(String rawJsonData, boolean isFailure) throws Throwable;

    public abstract void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, T response);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, T errorResponse);
}
