/*
 * Bound Android service through which callers send HTTP requests. onBind gives each client a
 * binder whose getService returns this same instance, and every send method hands its work to
 * HttpClient2.send with the caller's response handler, so results arrive through that handler
 * rather than as return values.
 */
package com.zensalia.wespeed.model;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.cyteLin.notify.HttpClient2;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 遠端服務，提供HTTP請求功能（UI layer和 HTTP communication layer）
 */
public class RemoteService extends Service {

    public static final String CLASS_NAME = RemoteService.class.getName();

    public class RemoteServiceBinder extends Binder {
        public RemoteService getService() {
            return RemoteService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made on each bind, but every one of them returns the same service
        // object.
        return new RemoteServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    //------------------------------------------------------------

    public void sendWithCallback(String url, RequestParams params, BaseJsonHttpResponseHandler handler) {
        HttpClient2.send(url, params, handler);
    }

    /**
     * A null part is replaced by an empty string, and the two parts are joined with no separator,
     * so "base/" and "list" give "base/list" and two nulls send "". No request parameters are
     * attached.
     */
    public void sendConcatenated(String url, String path, BaseJsonHttpResponseHandler handler) {

        if(url==null)
            url="";

        if(path==null)
            path="";

        HttpClient2.send(url+path, null, handler);
    }

    /**
     * Same joining as sendConcatenated; kept for its callers.
     */
    public void sendConcatenatedAlt(String url, String path, BaseJsonHttpResponseHandler handler) {

        if(url==null)
            url="";

        if(path==null)
            path="";

        HttpClient2.send(url+path, null, handler);
    }
}
