/*
 * Sends one like or dislike for an item to the server with a GET request and stores the returned
 * like and dislike counts in the activity's reportLikes and reportDislikes, keyed by position. It
 * must run off the UI thread, because it blocks on the network. After a success result it posts a
 * LikeTextUpdater to the given handler, which reads the values just stored and shows them.
 */
package com.zensalia.wespeed.control;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeRequestTask implements Runnable
{
    public final Handler handler;
    public final _MainActivity activity;
    public final String type;
    public final long memberId;
    /**
     * Serves both as the item_id sent to the server and as the key into the activity's like and
     * dislike maps.
     */
    public final int position;

    public LikeRequestTask(final _MainActivity activity, final int position, final long memberId, final String type, final Handler handler)
    {
        this.activity = activity;
        this.type = type;
        this.position = position;
        this.memberId = memberId;
        this.handler = handler;
    }

    @Override
    public void run() {
        Log.i("Sam_main", "BEFORE LIKE: " + activity.reportLikes.get(position));
        Log.i("Sam_main", "BEFORE DISLIKE: " + activity.reportDislikes.get(position));

        // The values are joined without URL encoding, so type must already be URL-safe; for
        // example, memberId 7, type "like" and position 3 give
        // ...&member_id=7&type=like&item_id=3.
        String urlCanshu = "https://" + "api.example" + "/index.php?file=api_like&member_id=" + memberId + "&type=" + type + "&item_id=" + position;

        try {
            URL url = new URL(urlCanshu);
            Log.i("Sam_main", url.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Charset", "UTF-8");

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Only the first line of the body is parsed, so the server's whole JSON object has to
            // arrive on one line.
            String line = br.readLine();

            JSONObject accountObj = new JSONObject(line);
            // getString throws JSONException if result, like or dislike is missing, so the catch
            // below is reached and the maps keep their old values.
            String result = accountObj.getString("result");
            String like = accountObj.getString("like");
            String dislike = accountObj.getString("dislike");
            Log.i("Sam", result);

            if(result.equals("success"))
            {
                // The maps are written on this worker thread before the post, so the updater sees
                // the new values when the handler runs it.
                activity.reportLikes.put(position, like);
                activity.reportDislikes.put(position, dislike);
                handler.post(new LikeTextUpdater(this));

                Log.i("Sam_main", "AFTER LIKE: " + activity.reportLikes.get(position));
                Log.i("Sam_main", "AFTER DISLIKE: " + activity.reportDislikes.get(position));
            }
            br.close();
            connection.disconnect();

        } catch (MalformedURLException e) {
            Log.e("error_like","Reportrate failed : "+e.toString()
            );
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("error_like","Reportrate failed : "+e.toString()
            );
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("error_like","Reportrate failed : "+e.toString()
            );
            e.printStackTrace();
        }
    }
}
