/*
 * Backs a two-line list with rows fetched from the server. load sends an action string through
 * HttpClient2 and parses the raw JSON reply itself. It then swaps in the new row list, refreshes
 * the list and calls onLoaded, which tells the optional DataListener. Subclasses choose the action
 * and override bindRow to pick what the two lines show, while getView, counting and the listener
 * stay shared.
 */
package com.shared.notify;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyteLin.notify.HttpClient2;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.ToastHelper;
import com.cyteLin.notify.UrlParamBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Replies to one message-board post, loaded from the server ("&a=message_detail_list"). The
 * rows of the board and of the notices are loaded the same way by the subclasses.
 */
public class InteractiveAdapter extends BaseAdapter {

    public Context context;
    /**
     * Replaced as a whole on each successful load, never edited in place. It starts empty, so the
     * list shows nothing until a load succeeds.
     */
    public List<InteractiveMessage> messages = new ArrayList<InteractiveMessage>();
    public DataListener dataListener;
    public boolean editMode = false;

    public InteractiveAdapter(Context context) {
        this.context = context;
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void loadMessages(int messageId) {
        // For id 42 the action becomes "&a=message_detail_list&message_id=42".
        load("&a=message_detail_list" + UrlParamBuilder.append("", "message_id", "" + messageId));
    }

    /**
     * Replaces the rows with the reply's "data" array and tells the listener. A failed request or
     * a reply with "reponse" other than 1 keeps the rows and shows the error.
     */
    public void load(String action) {
        HttpClient2.send(action, null, new BaseJsonHttpResponseHandler<Gson>() {
            @Override
            public Gson parseResponse(String rawJsonData, boolean isFailure) {
                // Returning null leaves the typed response unused; onSuccess parses
                // rawJsonResponse itself.
                return null;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Gson response) {
                try {
                    JSONObject json = new JSONObject(rawJsonResponse);
                    if (json.optInt("reponse") != 1) {
                        String msg = json.optString("error");
                        try {
                            // The error text arrives URL-encoded. If decoding fails, on a bad %
                            // escape for example, the raw text is shown instead.
                            msg = URLDecoder.decode(msg, "utf-8");
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        ToastHelper.show(context, msg);
                        return;
                    }
                    JSONArray data = json.optJSONArray("data");
                    // A missing "data" key, or a value there that is not an array, gives an empty
                    // list, so such a success clears the rows.
                    List<InteractiveMessage> list = data == null ? null : new Gson().<List<InteractiveMessage>>fromJson(
                            data.toString(), new TypeToken<List<InteractiveMessage>>() {}.getType());
                    messages = list == null ? new ArrayList<InteractiveMessage>() : list;
                    // The rows are refreshed before the listener hears of them, so the listener
                    // already sees the new count.
                    notifyDataSetChanged();
                    onLoaded();
                } catch (JSONException e) {
                    // A reply that is not a JSON object changes nothing and shows no message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Gson errorResponse) {
                ToastHelper.show(context, "網絡異常");
            }
        });
    }

    public void onLoaded() {
        if (dataListener != null) {
            dataListener.onDataChanged();
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public InteractiveMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The server id doubles as the row id.
        return messages.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are. bindRow sets both text lines on every bind, so no
        // old text remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        bindRow(getItem(position), (TextView) view.findViewById(android.R.id.text1),
                (TextView) view.findViewById(android.R.id.text2));
        return view;
    }

    /**
     * A reply shows its text, then its author and time.
     */
    public void bindRow(InteractiveMessage message, TextView first, TextView second) {
        first.setText(message.getContent());
        second.setText(join(message.getAuthor(), message.getTime()));
    }

    /**
     * Joins the two parts with two spaces and drops an empty side: join("a", "b") gives "a  b",
     * join("", "b") gives "b", and join(null, null) gives "".
     */
    public static String join(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b == null ? "" : b;
        }
        return TextUtils.isEmpty(b) ? a : a + "  " + b;
    }
}
