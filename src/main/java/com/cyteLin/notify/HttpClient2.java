/*
 * Routes every app request through one shared AsyncHttpClient. resolve expands relative actions
 * onto BASE_URL and swaps in the override server, and send picks GET or POST. The static block
 * installs a process-wide https handler that applies the same resolve to other connections.
 */
package com.cyteLin.notify;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Asynchronous HTTP client of the app, over android-async-http. Replies reach the handler on the
 * thread that created it.
 *
 * A relative action ("&a=...") is sent to the app API at BASE_URL. The system property
 * "wespeed.server" (e.g. "http://127.0.0.1:8080"), when set, replaces the scheme and host of
 * every URL the app requests, here and, through a URL handler, in every HttpURLConnection the
 * app or its image loaders open.
 */
public class HttpClient2 {

    public static final String BASE_URL = "https://api.roadalert.example/index.php?c=api&av=5";
    public static final String SERVER_PROPERTY = "wespeed.server";

    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();

    static {
        // The property is read once, when the class loads; setting it later changes resolve but
        // installs no handler.
        if (server() != null) {
            try {
                // Returning null for any other protocol leaves it to the default handlers.
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return new URL(resolve(u.toString())).openConnection();
                    }
                });
            } catch (Error alreadySet) {
                // set once per process
            }
        }
    }

    /** Sets up the network layer at start, so the server setting covers every connection. */
    public static void init() {
    }

    private static String server() {
        String s = System.getProperty(SERVER_PROPERTY);
        return s == null || s.isEmpty() ? null : s;
    }

    /** The URL a request really goes to. */
    public static String resolve(String url) {
        if (url.startsWith("&")) {
            url = BASE_URL + url;
        }
        String server = server();
        return server == null ? url : url.replaceFirst("^[a-zA-Z]+://[^/?#]+", server);
    }

    /** GET without params, POST (form or, with files, multipart) with them. */
    public static void send(String url, RequestParams params, BaseJsonHttpResponseHandler handler) {
        if (params == null) {
            CLIENT.get(resolve(url), handler);
        } else {
            CLIENT.post(resolve(url), params, handler);
        }
    }
}
