package com.cyteLin.notify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.zensalia.wespeed.R;
import com.zensalia.wespeed.control._MainActivity;

/**
 * Helper class to show/build notifications
 */
public class NotificationHelper {


    /**
     * Filter for a type of notification
     * @param type Type to filter for
     * @param context {@link Context}
     * @apiNote Also considers hitpoints
     * @return false if notification should not be shown
     */
    public static boolean shouldShowNotification(Context context, int type) {
        // Both switches default to true, so a missing preference means the notification is shown.
        boolean hitpointEnable = PrefsHelper.getBoolean(context, "hitpoint_noti",true);


        // Only type 4 is gated by reply_notif and type 3 by hitpoint_noti; every other type is
        // always shown.
        if (!PrefsHelper.getBoolean(context, "reply_notif", true) && type == 4) return false;

        if (!hitpointEnable && type == 3) return false;
        return true;
    }

    /**
     * Build reply/follow notification
     * @param message Notification message to send
     * @param context {@link Context}
     * @param rtid Reply data - optional. If used this value is used to create and open a reply to this id
     * @return {@link Notification}
     */
    public static Notification createReplyNotification(String message, Context context, String rtid) {
        Uri.parse("android.resource://" + context.getPackageName() + "/2131755027");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Check if device has Androd 8.0 support
        NotificationCompat.Builder notificationBuilder;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // Also used by createImageNotification; whichever call runs first creates the channel
            // with its settings, so keep both setups the same.
            String channelId = "com.zensalia.wespeed";
            // Creation is skipped when the channel already exists, so edits to importance,
            // vibration or sound here only reach devices without it; changing them on existing
            // installs needs a new channel id.
            if(notificationManager.getNotificationChannel(channelId) == null)
            {
                //Create the channel (only on API 26+) with vibration as primary feedback
                NotificationChannel channel = new NotificationChannel(channelId,"WESPEED", NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                // The first value is the delay before vibrating, then on and off times alternate
                // in milliseconds: wait 100, vibrate 200, pause 300 and so on, 2800 ms in total.
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                // Notification Channels are required for Notifications on Android O and above
                notificationManager.createNotificationChannel(channel);
            }
            // On API 26 and later a notification whose channel id has no created channel is not
            // shown, so the channel must exist before this.
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
            final Intent emptyIntent = new Intent(context, _MainActivity.class);
            // With both flags an existing _MainActivity at the top receives the intent through
            // onNewIntent instead of being recreated, and activities above it are closed.
            emptyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (rtid != null) { // Set an action for the activity that by above flags only would be restored and cause it to open replies.
                emptyIntent.setAction("reply");
                emptyIntent.putExtra("rtid", rtid);
            }

            // PendingIntent for our notification message
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, emptyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // setSmallIcon( Mandatory ) is used when the Notification is shown as a Heads Up Notification
            notificationBuilder.setContentTitle(message)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentText(context.getString(R.string.app_name))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setTicker(message)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            // Open the reply only when a reply id was given
            if (rtid != null) {
                // Without rtid no content intent is set, so tapping the notification does not open
                // the app.
                notificationBuilder.setContentIntent(pendingIntent);
            }
        } else{
            // Before Android 8.0 the priority is set on the notification itself
            notificationBuilder = new NotificationCompat.Builder(context, "com.zensalia.wespeed");
            final Intent emptyIntent = new Intent(context, _MainActivity.class);
            emptyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (rtid != null) { // Set an action for the activity that by above flags only would be restored and cause it to open replies.
                emptyIntent.setAction("reply");
                emptyIntent.putExtra("rtid", rtid);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, emptyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentTitle(message)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentText(context.getString(R.string.app_name))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setTicker(message)
                    .setVibrate( new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);

            if (rtid != null) {
                notificationBuilder.setContentIntent(pendingIntent);
            }
        }



        return notificationBuilder.build();

    }

    /**
     * Warning-style notification with a large icon and its own sound, posted on a separate
     * channel.
     */
    public static Notification createAlertNotification(String message, Context context){
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable._report_type02);
        // Raw resource URI built from a numeric resource id; res/values/public.xml pins raw alert02
        // to 2131755027 (and alert03, used below, to 2131755011).
        final Uri soundPath = Uri.parse("android.resource://" + context.getPackageName() + "/2131755027");
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // A channel's sound is fixed once it is created, so each sound needs its own channel
            // id, hence one separate from the reply channel.
            final String channelId = "com.zensalia.wespeedalbert";
            if(notificationManager.getNotificationChannel(channelId) == null)
            {
                //Create the channel (only on API 26+) with vibration as primary feedback
                NotificationChannel channel = new NotificationChannel(channelId,"WESPEED", NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                // Notification Channels are required for Notifications on Android O and above
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                // From API 26 the channel's sound and vibration are used; the builder's setSound,
                // setVibrate and setDefaults only take effect on older versions.
                channel.setSound(soundPath, audioAttributes);
                notificationManager.createNotificationChannel(channel);
            }
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
            final Intent emptyIntent = new Intent(context, _MainActivity.class);
            emptyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // PendingIntent for our notification message
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, emptyIntent, PendingIntent.FLAG_IMMUTABLE);

            // setSmallIcon( Mandatory ) is used when the Notification is shown as a Heads Up Notification
            notificationBuilder.setContentTitle(message)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setLargeIcon(icon)
                    .setContentText(context.getString(R.string.app_name))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSound(soundPath)
                    .setAutoCancel(true)
                    .setTicker(message)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        } else{
            // Before Android 8.0 the priority is set on the notification itself
            notificationBuilder = new NotificationCompat.Builder(context, "com.zensalia.wespeedalbert");
            final Intent emptyIntent = new Intent(context, _MainActivity.class);
            emptyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, emptyIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentTitle(message)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setLargeIcon(icon)
                    .setContentText(context.getString(R.string.app_name))
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setSound(soundPath)
                    .setAutoCancel(true)
                    .setTicker(message)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);

        }
        return notificationBuilder.build();
    }

    /**
     * Same as createAlertNotification except for the sound resource and the channel id.
     */
    public static Notification createAlertV2Notification(String message, Context context){
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable._report_type02);
        final Uri soundPath = Uri.parse("android.resource://" + context.getPackageName() + "/2131755011");
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // Distinct from the createAlertNotification channel so the two can play different
            // sounds; reusing an id would keep whichever sound was set first.
            final String channelId = "com.zensalia.wespeedalbertv2";
            if(notificationManager.getNotificationChannel(channelId) == null)
            {
                //Create the channel (only on API 26+) with vibration as primary feedback
                NotificationChannel channel = new NotificationChannel(channelId,"WESPEED", NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                // Notification Channels are required for Notifications on Android O and above
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(soundPath, audioAttributes);
                notificationManager.createNotificationChannel(channel);
            }
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
            final Intent emptyIntent = new Intent(context, _MainActivity.class);
            emptyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // PendingIntent for our notification message
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, emptyIntent, PendingIntent.FLAG_IMMUTABLE);

            // setSmallIcon( Mandatory ) is used when the Notification is shown as a Heads Up Notification
            notificationBuilder.setContentTitle(message)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setLargeIcon(icon)
                    .setContentText(context.getString(R.string.app_name))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSound(soundPath)
                    .setAutoCancel(true)
                    .setTicker(message)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        } else{
            // Before Android 8.0 the priority is set on the notification itself
            notificationBuilder = new NotificationCompat.Builder(context, "com.zensalia.wespeedalbertv2");
            final Intent emptyIntent = new Intent(context, _MainActivity.class);
            emptyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, emptyIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentTitle(message)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setLargeIcon(icon)
                    .setContentText(context.getString(R.string.app_name))
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setSound(soundPath)
                    .setAutoCancel(true)
                    .setTicker(message)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);

        }
        return notificationBuilder.build();
    }

    /**
     * Build text notification with the given drawable as large icon
     * @param message Message to show
     * @param context {@link Context}
     * @param code Drawable resource id of the large icon
     * @return {@link Notification}
     */
    public static Notification createImageNotification(String message, Context context, int code){
        // code must be a bitmap drawable resource; decodeResource returns null when the resource
        // cannot be decoded, such as a vector drawable.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), code);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder;

        // Check if device has Androd 8.0 support
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // Setup the channel
            final String channelId = "com.zensalia.wespeed";
            // Same channel as createReplyNotification, so whichever runs first fixes the channel's
            // settings.
            if(notificationManager.getNotificationChannel(channelId) == null)
            {
                // Create the channel (only on API 26+) with vibration as primary feedback
                NotificationChannel channel = new NotificationChannel(channelId, "WESPEED", NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                // Built but not applied to the channel
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                notificationManager.createNotificationChannel(channel);
            }
            notificationBuilder = new NotificationCompat.Builder(context, channelId);

            final Intent emptyIntent = new Intent(context, _MainActivity.class);
            emptyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // PendingIntent for our notification message
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, emptyIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentTitle(message)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setLargeIcon(icon)
                    .setContentText(context.getString(R.string.app_name))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setTicker(message)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        }else{
            notificationBuilder = new NotificationCompat.Builder(context, "com.zensalia.wespeed");
            final Intent emptyIntent = new Intent(context, _MainActivity.class);
            emptyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // PendingIntent for our notification message
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, emptyIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentTitle(message)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setLargeIcon(icon)
                    .setContentText(context.getString(R.string.app_name))
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setTicker(message)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        return notificationBuilder.build();
    }

    /**
     * Shows the notification if its type is enabled and wakes the screen if it is off
     * @param note Notification to show
     * @param context {@link Context}
     * @param code Notification type
     */
    public static void showNotification(Notification note, Context context, int code) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The type doubles as the notification id, so a new notification of one type replaces the
        // one already showing for it, e.g. a second type 3 overwrites the first.
        if (shouldShowNotification(context, code))
            notificationManager.notify(code, note);
        // The screen is woken even when the type was filtered out above.
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        boolean screenOff = false;
        // isInteractive exists from API 20; older versions only have isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) screenOff = !powerManager.isInteractive();
        else screenOff = !powerManager.isScreenOn();

        if (screenOff) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on instead of only keeping it on; this needs
            // the WAKE_LOCK permission.
            @SuppressLint("InlinedApi") PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
            // The timeout releases the lock after 3000 ms, so no release call is needed.
            wakeLock.acquire(3000);
        }
    }
}
