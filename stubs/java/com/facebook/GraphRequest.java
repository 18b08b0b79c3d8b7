// Stand-in for a sign-in service's SDK (Facebook login): the me-request,
// answered from the stand-in user's profile without a network call.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public final class GraphRequest {

    /** Called back with the reply's JSON object (null on failure) and the response. */
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    /** A request for the signed-in user's own profile ("/me"). */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** Sets the request parameters, e.g. "fields" = "id,name,email". */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    /**
     * Runs the request and calls back on the main looper. A missing or expired token gets HTTP 400
     * and a null object; otherwise HTTP 200 and the asked-for fields (id and name when none are
     * asked for; email only when the token has the email permission).
     */
    public void executeAsync() {
        final String fields = parameters.getString("fields", "id,name");
        final boolean valid = accessToken != null && !accessToken.isExpired()
                && AccessToken.USER_ID.equals(accessToken.getUserId());
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject object = valid ? profile(fields) : null;
            // The connection is never opened, so no request leaves the device, and only the given
            // response code describes the reply.
            HttpURLConnection connection = answeredConnection(fields, valid ? 200 : 400);
            if (callback != null) {
                callback.onCompleted(object, new GraphResponse(connection));
            }
        });
    }

    private JSONObject profile(String fields) {
        List<String> wanted = Arrays.asList(fields.replace(" ", "").split(","));
        JSONObject object = new JSONObject();
        try {
            if (wanted.contains("id")) {
                object.put("id", AccessToken.USER_ID);
            }
            if (wanted.contains("name")) {
                object.put("name", AccessToken.USER_NAME);
            }
            if (wanted.contains("email") && accessToken.hasPermission("email")) {
                object.put("email", AccessToken.USER_EMAIL);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    /** A connection that was never opened and reports {@code code}. */
    private static HttpURLConnection answeredConnection(String fields, final int code) {
        URL url;
        try {
            url = new URL("https://graph.facebook.com/" + FacebookSdk.getGraphApiVersion() + "/me?fields=" + fields);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        return new HttpURLConnection(url) {
            @Override
            public int getResponseCode() throws IOException {
                return code;
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }
}
