/*
 * Checks the two text fields, then fills the caller's RequestParams with the member id, title,
 * text and an optional image file. It sends them through the activity's remoteService. The reply
 * is parsed by hand from the raw text; only "reponse" equal to 1 counts as success, which shows
 * done and finishes the activity.
 */
package com.shared.notify;

import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyteLin.notify.ToastHelper;
import com.google.gson.Gson;
import com.zensalia.wespeed.control.BaseActivity;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Sends a board post (title, text and an optional photo) to an action of the app API; on success
 * it shows done and closes the screen, else it shows the server's error.
 */
public final class MessagePost {

    private MessagePost() {
    }

    public static void send(final BaseActivity activity, String action, RequestParams params, long userId,
                            String title, String content, String imagePath, final String done) {
        // An empty field stops here with a toast, and nothing is sent.
        if (title.isEmpty() || content.isEmpty()) {
            ToastHelper.show(activity, "請輸入標題和內容");
            return;
        }
        // The caller's params object is filled in place, so any fields it already holds are sent
        // too.
        params.put("users_id", "" + userId);
        params.put("title", title);
        params.put("description", content);
        if (imagePath != null) {
            try {
                // A path whose file cannot be found is logged, and the post still goes out without
                // the image.
                params.put("image", new File(imagePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        activity.remoteService.sendWithCallback(action, params, new BaseJsonHttpResponseHandler<Gson>() {
            @Override
            public Gson parseResponse(String rawJson, boolean isFailure) {
                // The typed response is unused; onSuccess reads the raw text.
                return null;
            }

            @Override
            public void onSuccess(int code, Header[] headers, String data, Gson parsed) {
                try {
                    JSONObject json = new JSONObject(data);
                    String msg = json.optString("error");
                    try {
                        // The server's error text arrives URL-encoded and is decoded before it is
                        // shown.
                        msg = URLDecoder.decode(msg, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (json.optInt("reponse") == 1) {
                        ToastHelper.show(activity, done);
                        activity.finish();
                    } else {
                        ToastHelper.show(activity, msg + "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, Throwable throwable, String data, Gson parsed) {
                ToastHelper.show(activity, "網絡異常");
            }
        });
    }
}
