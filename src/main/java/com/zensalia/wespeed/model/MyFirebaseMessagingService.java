/*
 * Receives Firebase push messages, logs them, and turns each one into exactly one local
 * notification through NotificationHelper. It reads title, body, action and rt_report_id from the
 * data payload, and only the body is passed on. The branches are tried in a fixed order: logout,
 * then a report reply, then alert, then the fallback. A logout also stops the media service of
 * FloatingButtonService. When the token is refreshed, the new one is only saved in preferences.
 */
package com.zensalia.wespeed.model;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyteLin.notify.NotificationHelper;
import com.cyteLin.notify.PrefsHelper;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("fcm", "onMessageReceived.");
        Log.e("fcm", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.e("fcm", "Message data payload: " + remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            Log.e("fcm", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        // getData returns a map of strings, so a key the sender left out comes back as null; title
        // is read for the log only.
        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");
        String action = remoteMessage.getData().get("action");//if not, "null"
        String rt_report_id = remoteMessage.getData().get("rt_report_id");
        Log.e("fcm", "title : " + title + ", body : " + body + ", action : " + action + ", rt_report_id : " + rt_report_id);

        // Treating a missing key and the literal text alike gives action a non-null value, so the
        // equals calls below cannot throw.
        if(action==null || action.equals("null")) action = "noaction";

        // a report id takes precedence over every action except logout
        if (action.equals("logout")) {
            Log.e("fcm", "action : logout");
            NotificationHelper.showNotification(
                    NotificationHelper.createReplyNotification(body, getApplicationContext(), null),
                    getApplicationContext(), 5);
            // Runs after the notification is posted, and relies on FloatingButtonService having a
            // media service available at this point.
            FloatingButtonService.getMediaService().ForceQuit();
        }
        else if(rt_report_id!=null) {
            Log.e("fcm", "action : reply & reportid : "+rt_report_id);
            NotificationHelper.showNotification(
                    NotificationHelper.createReplyNotification(body, getApplicationContext(), rt_report_id),
                    getApplicationContext(), 4);
        }
        else if (action.equals("alert")) {
            Log.e("fcm", "action : alert : ");
            Log.e("fcm", "isService Started : " + FloatingButtonService.isServiceRunning);
            // The isServiceRunning flag picks between the two alert builders; the notification id
            // 3 is the same either way.
            NotificationHelper.showNotification(FloatingButtonService.isServiceRunning
                            ? NotificationHelper.createAlertV2Notification(body, getApplicationContext())
                            : NotificationHelper.createAlertNotification(body, getApplicationContext()),
                    getApplicationContext(), 3);
        }
        else {
            Log.e("fcm", "action : unknown : ");
            // Any action this code does not recognise gets the same reply-style notification and
            // id 5 as logout, but without the forced quit.
            NotificationHelper.showNotification(
                    NotificationHelper.createReplyNotification(body, getApplicationContext(), null),
                    getApplicationContext(), 5);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.e("fcm", "Refreshed token received");
        // Overwrites any earlier value under the same key; nothing in this method sends the token
        // anywhere.
        PrefsHelper.putString(getApplicationContext(), "fcm_token", token);

    }
}
