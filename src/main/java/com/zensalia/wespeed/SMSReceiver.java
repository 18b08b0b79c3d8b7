/*
 * Handles the SMS Retriever broadcast. On success the whole message text goes to the listener
 * first, then either the first four-digit code or an error. A timeout and every other status get
 * their own callbacks. Without a listener the broadcast is ignored.
 */
package com.zensalia.wespeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS Retriever's broadcast and hands the verification code to its listener.
 */
public class SMSReceiver extends BroadcastReceiver {

    /** The verification codes are 4 digits. */
    public static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");

    public interface OtpListener {
        void onOtpReceived(String code);

        void onSmsTimeout();

        /**
         * Optional callbacks; a listener only has to implement onOtpReceived and onSmsTimeout.
         */
        default void onSmsPayloadReceived(String message) {
        }

        default void onError(String error) {
        }
    }

    public OtpListener listener;

    public void setListener(OtpListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (listener == null || extras == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        // A missing status is treated as an error, so onError receives that error code's number.
        int code = status == null ? CommonStatusCodes.ERROR : status.getStatusCode();
        if (code == CommonStatusCodes.SUCCESS) {
            String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, "");
            listener.onSmsPayloadReceived(message);
            // The lookarounds reject longer digit runs: "code 1234." gives 1234, while "123456"
            // gives no match. Only the first match is passed on.
            Matcher m = CODE.matcher(message);
            if (m.find()) {
                listener.onOtpReceived(m.group());
            } else {
                listener.onError("no code in message");
            }
        } else if (code == CommonStatusCodes.TIMEOUT) {
            listener.onSmsTimeout();
        } else {
            listener.onError(String.valueOf(code));
        }
    }
}
