/*
 * Runs the second step of a password reset: it takes the phone number and customer id from the
 * launching intent, listens for the SMS code through the SMS Retriever API, and also lets the user
 * type the code. Both paths put the code in smsCode and post it with the phone number to
 * member_sms_validate through remoteService, and the shared callback opens _Foregetpw3Activity
 * when the reply holds reponse 1. Resend posts the phone number to member_forgot_password_1 and
 * blocks further resends for 20 seconds through handler and resendPending. The progress dialog is
 * shown before each validation request and the callback dismisses it on every outcome.
 */
package com.zensalia.wespeed.control;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.SMSReceiver;
import com.cyteLin.notify.DebugLog;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.PrefsHelper;
import com.loopj.android.http.RequestParams;
import com.cyteLin.notify.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class _Forgetpw2Activity extends BaseActivity implements View.OnClickListener, SMSReceiver.OtpListener {

    public EditText codeInput;
    public Button confirmForgetPw;
    public Button resendButton;
    public String phoneNum;
    public ProgressDialog progressDialog;
    public int COLLECT_DELAY = 0;
    public int[] codeDigits = new int[4];
    public String defaultCode = "0000";
    /**
     * Holds the last code from either path: typed text on the confirm button or the trimmed OTP
     * from onOtpReceived. validateSmsCode sends whatever was written here last.
     */
    public String smsCode;
    /**
     * Read from the intent and only passed on to the next step; the confirm button refuses to send
     * while it is null.
     */
    public String customerId;

    public SMSReceiver smsReceiver;
    public AlertDialog alertDialog;

    /**
     * Handles resend replies and builds its result from the raw body alone, because parseResponse
     * returns null and the typed response argument is therefore always null. optInt gives 0 when
     * "reponse" is missing, so a body without that key counts as a failure and its "error" text is
     * shown. It never touches the progress dialog, since the resend click does not show it.
     */
    public BaseJsonHttpResponseHandler<Gson> resendCallback = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawResponse, Gson response) {
            try {

                JSONObject jObj = new JSONObject(rawResponse);
                int success = jObj.optInt("reponse");
                String msg = jObj.optString("error");
                try {
                    Log.e("Morgan_fpw2", "msg : " + msg + ", obj : " + jObj.toString());
                    // URLDecoder also turns '+' into a space, so "a+b%21" becomes "a b!". A failed
                    // decode only logs, and the undecoded text is still used below.
                    msg = java.net.URLDecoder.decode(msg, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(success == 1){
                    DebugLog.log("Test", "Passed Phone");
                    jObj.optJSONObject("data");
                    resendButton.setText("已重新發送");

                }else{
                    ToastHelper.show(getApplicationContext(), msg + "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Returning null skips typed parsing, so onSuccess parses rawResponse itself.
        @Override
        public Gson parseResponse(String rawJson, boolean isFailure) {
            return null;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawData, Gson response) {
            ToastHelper.show(getApplicationContext(), "網絡異常");
        }
    };

    /**
     * Shared by the confirm button and validateSmsCode. Every branch, including parse and network
     * failures, dismisses the progress dialog that both callers show before sending.
     */
    public BaseJsonHttpResponseHandler<Gson> callback = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawResponse, Gson response) {

            try {
                JSONObject jObj = new JSONObject(rawResponse);
                int successCode = jObj.optInt("reponse");
                String msg = jObj.optString("error");

                Log.i("Morgan_fpw2", " Msg : " + msg + ", successCode " + successCode);
                Log.i("Morgan_fpw2", " RawResponse : " + rawResponse);
                try {
                    msg = URLDecoder.decode(msg, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    dismissProgressDialog();
                    e.printStackTrace();
                }

                // For {"reponse":1} the next activity starts with customerId. For
                // {"reponse":0,"error":"..."} the decoded error is shown as a toast and the user
                // stays here. This activity is not finished on success, so back from step three
                // returns to it.
                if (successCode == 1) {
                    Toast.makeText(_Forgetpw2Activity.this, "確定", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(_Forgetpw2Activity.this, _Foregetpw3Activity.class);
                    intent.putExtra("fpw_customerId", customerId);
                    startActivity(intent);
                    dismissProgressDialog();

                } else {
                    dismissProgressDialog();
                    ToastHelper.show(getApplicationContext(), msg + "");
                }
            } catch (JSONException e) {
                dismissProgressDialog();
                ToastHelper.show(getApplicationContext(), "發生錯誤 : " + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public Gson parseResponse(String rawJson, boolean isFailure) {

            return null;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawData, Gson response) {
            dismissProgressDialog();
            ToastHelper.show(getApplicationContext(), "網絡異常");
        }
    };


    /**
     * The back key opens the confirmation dialog instead of the default finish, so leaving takes
     * an explicit choice.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Confirm starts the login screen and finishes this activity; cancel only closes the dialog.
     * The dialog is kept in alertDialog so onDestroy can dismiss it. showDetectedCodeDialog writes
     * the same field, so only the dialog created most recently is tracked.
     */
    public final void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.SYS_MSG));
        builder.setMessage("你正在進行忘記密碼驗證，你確定要回到登入頁面?");
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(_Forgetpw2Activity.this, _LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_SMSVerify_backbtn:
                showExitDialog();
                break;
            case R.id.activity_SMSVerify_Resend:
                // resendPending is cleared by the delayed runnable after 20000 ms, not by the
                // server reply. A click inside that window only shows a toast and sends nothing.
                if(!resendPending) {
                    resendPending = true;
                    Log.i("Morgan_fpw2", " RESEND SMS -");
                    RequestParams params = new RequestParams();
                    params.put("tel", phoneNum);
                    remoteService.sendWithCallback("&a=member_forgot_password_1", params, resendCallback);
                    // Restores the button label that resendCallback changes on success and unlocks
                    // resending.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resendPending = false;
                            resendButton.setText("點擊重發驗證碼");
                        }
                    }, 20000);
                }else{
                    ToastHelper.show(getApplicationContext(), "已重新發送，請稍20秒後再嘗試");
                }

                break;
            case R.id.activity_forgetpw2_confirmbtn:
                // The dialog is shown before validation so that every branch below, including the
                // early rejections, can close it through dismissProgressDialog.
                progressDialog.show();
                smsCode = codeInput.getText().toString().trim();
                // The length check runs on trimmed text, so " 1234 " passes as "1234" while "123"
                // or "12345" are rejected before any request.
                if (smsCode.length() != 4) {
                    dismissProgressDialog();
                    ToastHelper.show(_Forgetpw2Activity.this, "請輸入正確驗證碼");
                } else {
                    if (customerId != null) {

                        RequestParams params = new RequestParams();
                        // The "id" parameter carries phoneNum. customerId is only checked for null
                        // above and forwarded later by the callback.
                        params.put("id", "" + phoneNum); //手機號碼
                        params.put("sms_code", smsCode); // 驗證碼
                        // Reads the token stored under "fcm_token"; when no value is stored the
                        // default null is sent. validateSmsCode does not send this field.
                        params.put("nrid", PrefsHelper.getString(getApplicationContext(), "fcm_token", null));
                        Log.e("Morgan_fpw2", "id : " + customerId + " sms_code : ****");
                        remoteService.sendWithCallback("&a=member_sms_validate", params, callback);
                    } else {
                        dismissProgressDialog();
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread here, so the delayed runnable may update resendButton.
     */
    public Handler handler = new Handler();
    public boolean resendPending = false;
    public ImageButton backButton;
    public String maskedCode = "_  _  _  _";
    public String fixedCode = "0000";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_smsverify);
        try {
            Intent intent = getIntent();
            phoneNum = intent.getStringExtra("sms_verify");
            customerId = intent.getStringExtra("fpw_customerId");
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.show(getApplicationContext(), "發生錯誤 : " + e.getMessage());
            finish();
        }


        startSmsRetriever2();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("請稍候. . .");
        progressDialog.setCancelable(false);
        Log.i("Morgan_fpw2", "phoneNum = " + phoneNum);
        Log.i("Morgan_fpw2", "customerId = " + customerId);

        codeInput = (EditText) findViewById(R.id.activity_SMSVerify_code_input);
        backButton = (ImageButton) findViewById(R.id.activity_SMSVerify_backbtn);
        backButton.setOnClickListener(this);
        resendButton = (Button) findViewById(R.id.activity_SMSVerify_Resend);
        resendButton.setOnClickListener(this);
        confirmForgetPw = (Button) findViewById(R.id.activity_forgetpw2_confirmbtn);
        confirmForgetPw.setOnClickListener(this);

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dialogs still showing when the activity is destroyed would cause a leaked-window error,
        // so both are dismissed before super.onDestroy.
        dismissProgressDialog();
        // onOtpReceived sets smsReceiver to null after unregistering. This check keeps the receiver
        // from being unregistered twice, which would throw.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checks both null and isShowing, so callers can use it on every exit path whether or not the
     * dialog was shown.
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The receiver is registered before startSmsRetriever is called, so it is already listening
     * when the retrieval broadcast arrives. Any exception is only printed, and the task listeners
     * only log, so manual entry stays available when retrieval cannot start.
     */
    public final void startSmsRetriever2() {
        try {
            smsReceiver = new SMSReceiver();
            smsReceiver.setListener(this);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
            registerReceiver(smsReceiver, intentFilter);

            Task<Void> task = SmsRetriever.getClient(_Forgetpw2Activity.this).startSmsRetriever();

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.e("SmsReceiver", "API successfully started");
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e("SmsReceiver", "Fail to start API");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOtpReceived(String otp) {
        Log.e("SmsReceiver", "OTP Received");
        if (otp != null) {
            String code = otp.trim().toString();
            smsCode = code;
            if(smsCode != null)
                showDetectedCodeDialog(smsCode);
        }
        // The retriever delivers one message only, so stop listening after it
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    /**
     * Confirm sends the detected code through validateSmsCode. Cancel asks for manual entry, and
     * because the detected code is never copied into codeInput, the user has to type it. For code
     * "1234" the message embeds "1234" between the two fixed phrases.
     */
    public void showDetectedCodeDialog(String code){
        String msg = "己偵測你的驗證碼為" + code + ", 按下確定以繼續";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.SYS_MSG));
        builder.setMessage(msg);
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                validateSmsCode();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToastHelper.show(getApplicationContext(), "請手動輸入驗證碼以繼續");
                dialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sends the smsCode field set by onOtpReceived, without the customer id check the confirm button
     * applies.
     */
    public final void validateSmsCode() {
        // Dismissed later by callback, which closes the dialog in each success, error and failure
        // branch.
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("id", "" + phoneNum); //手機號碼
        params.put("sms_code", smsCode); // 驗證碼
        Log.e("Morgan_fpw2", "id : " + customerId + " sms_code : ****");
        remoteService.sendWithCallback("&a=member_sms_validate", params, callback);
    }

    @Override
    public void onSmsTimeout() {
        Log.e("SmsReceiver", "OTP Timer out");
    }

    @Override
    public void onError(String error) {
        Log.e("SmsReceiver", "OTP error : " + error);
    }

}
