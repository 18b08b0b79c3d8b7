/*
 * Checks a newly registered customer's phone number with a four-digit SMS code before opening the
 * main screen. onCreate reads the Customer from the launching intent, starts the SMS Retriever and
 * wires up the buttons. A code comes either from typing it and pressing confirm, or from
 * onOtpReceived, which offers it in a dialog whose confirm button calls submitVerification. Both
 * paths post tel and sms_code to the member_sms_validate action. On success, verifyCallback stores
 * the access token, saves the customer and replaces the task with the main activity. Resend posts
 * the phone number again and locks itself for 20 seconds.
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

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.SMSReceiver;
import com.zensalia.wespeed.model.Customer;
import com.loopj.android.http.RequestParams;
import com.cyteLin.notify.ToastHelper;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.DebugLog;
import com.cyteLin.notify.PrefsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the resend, confirm and back buttons by switching on the view id; SMSReceiver
 * calls back through the OtpListener methods once this activity is registered as its listener.
 */
public class _SignupVerifyActivity extends BaseActivity implements View.OnClickListener, SMSReceiver.OtpListener {
    public Button confirmButton, resendButton;
    public EditText codeInput;
    public ImageButton backButton;
    public ApiClient customerStore;

    public int codeDigits[] = new int[4];
    public int attempts = 0;
    public boolean isSubmitting;

    public Customer customer;
    public String pendingCode = "0000";
    public String savedCode = "0000";
    public SMSReceiver smsReceiver;
    /**
     * Shared by both submit paths: onOtpReceived fills it for submitVerification, and the confirm
     * button overwrites it with the typed text.
     */
    public String smsCode;
    public ProgressDialog progressDialog;
    public AlertDialog alertDialog;

    /**
     * Created with the activity on the main thread, so the delayed resend unlock runs there and
     * can change resendButton directly.
     */
    public Handler handler = new Handler();

    /**
     * True from a resend tap until the delayed runnable clears it 20000 ms later.
     */
    public boolean resendLocked;

    @Override
    public void onSmsPayloadReceived(String payload) {
    }

    @Override
    public void onOtpReceived(String code) {
        Log.e("SmsReceiver", "OTP Received");
        if (code != null) {
            String otpCode = code.trim().toString();
            smsCode = otpCode;
            if (otpCode != null) {
                showOtpDialog(otpCode);
            }
        }
        // The receiver is unregistered after the first code and the field is nulled, so onDestroy
        // does not unregister it a second time; unregistering an unregistered receiver throws
        // IllegalArgumentException.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    @Override
    public void onSmsTimeout() {
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation dialog as the back button instead of closing the
        // screen directly.
        showBackConfirmDialog();
    }

    @Override
    public void onClick(View view) {
        RequestParams params;
        switch (view.getId()) {
            case R.id.activity_SMSVerify_Resend:
                if (!resendLocked) {
                    // The lock is set before the request is sent. Example: a tap at 0 s sends, a
                    // tap at 5 s only shows the toast, and at 20 s the runnable clears the lock
                    // and restores the label.
                    resendLocked = true;
                    Log.i("Sam_fpw2", " RESEND SMS -");
                    params = new RequestParams();
                    params.put("tel", customer.getTel());
                    // Posts the customer's tel to the member_forgot_password_1 action;
                    // resendCallback handles the reply.
                    remoteService.sendWithCallback("&a=member_forgot_password_1", params, resendCallback);
                    // Allow another resend after 20 seconds
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resendLocked = false;
                            resendButton.setText("點擊重發驗證碼");
                        }
                    }, 20000);
                } else
                    ToastHelper.show(getApplicationContext(), "已重新發送，請稍20秒後再嘗試");
                break;
            case R.id.activity_forgetpw2_confirmbtn:
                // The progress dialog cannot be cancelled, so it stays up until the length check
                // fails or verifyCallback dismisses it.
                progressDialog.show();

                smsCode = codeInput.getText().toString().trim();
                // Only the trimmed length is checked, not whether the characters are digits: " 123
                // " becomes "123" and is rejected, and "12a4" passes.
                if (smsCode.length() != 4) {
                    dismissProgress();
                    ToastHelper.show(this, "請輸入正確驗證碼");
                    return;
                }

                if (customer != null) {
                    params = new RequestParams();
                    // The id parameter carries the phone number; "" + turns it into a string.
                    params.put("id", "" + customer.getTel());
                    params.put("sms_code", smsCode);
                    Log.e("Sam_fpw2", "id : " + customer.getTel() + " sms_code : ***");
                    remoteService.sendWithCallback("&a=member_sms_validate", params, verifyCallback);
                }
                break;
            case R.id.activity_SMSVerify_backbtn:
                showBackConfirmDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_smsverify);
        Intent intent = getIntent();
        // Registration happens before the customer check, so the receiver also exists when the
        // activity finishes at once; onDestroy unregisters it.
        registerSmsRetriever();
        if (intent != null) {
            customer = (Customer) intent.getSerializableExtra("sms_customer");
            // finish() only schedules closing, so the rest of onCreate still runs and builds the
            // views.
            if (customer == null) {
                ToastHelper.show(this, "發生錯誤，請重新註冊");
                finish();
            }
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("請稍候. . .");
        progressDialog.setCancelable(false);

        // Used only by verifyCallback to save the verified customer.
        customerStore = new ApiClient(new ActivityContext(this));
        confirmButton = (Button) findViewById(R.id.activity_forgetpw2_confirmbtn);
        confirmButton.setOnClickListener(this);
        resendButton = (Button) findViewById(R.id.activity_SMSVerify_Resend);
        resendButton.setOnClickListener(this);
        codeInput = (EditText) findViewById(R.id.activity_SMSVerify_code_input);
        backButton = (ImageButton) findViewById(R.id.activity_SMSVerify_backbtn);
        backButton.setOnClickListener(this);
        // All three watcher callbacks are empty, so typing triggers nothing; the code is read only
        // when confirm is pressed.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Open dialogs are dismissed before super.onDestroy so their windows are not leaked once
        // the activity is gone.
        dismissProgress();
        if (smsReceiver != null) unregisterReceiver(smsReceiver);

        if (alertDialog != null) {
            if (alertDialog.isShowing())
                alertDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Confirm opens the login activity and finishes this one. The dialog is kept in alertDialog so
     * onDestroy can close it, and it shares that field with the OTP dialog, so the newer dialog
     * replaces the reference.
     */
    public final void showBackConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.SYS_MSG));
        alertDialogBuilder.setMessage("你正在進行註冊驗證，你確定要回到登入頁面?");
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(_SignupVerifyActivity.this, _LoginActivity.class);
                _SignupVerifyActivity.this.startActivity(intent);
                _SignupVerifyActivity.this.finish();
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Tolerates a null dialog and one that is already hidden, so any path can call it more than
     * once.
     */
    public final void dismissProgress() {
        if (progressDialog != null) if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * parseResponse returns null, so the gson argument is always null and onSuccess parses the raw
     * response string itself.
     */
    public BaseJsonHttpResponseHandler<Gson> resendCallback = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public Gson parseResponse(String response, boolean isFailure) {
            return null;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response, Gson gson) {
            try {
                JSONObject json = new JSONObject(response);
                // optInt returns 0 when "reponse" is missing or not a number, so such replies take
                // the error branch.
                int successCode = json.optInt("reponse");
                String msg = json.optString("error");
                try {
                    Log.e("Sam_fpw2", "msg : " + msg + ", obj : " + json.toString());
                    // The error text is URL-decoded as UTF-8, for example "a%20b" or "a+b" becomes
                    // "a b"; if decoding fails, the raw text is kept.
                    msg = URLDecoder.decode(msg, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (successCode == 1) {
                    DebugLog.log("Test", "Passed Phone");
                    json.optJSONObject("data");
                    // Success only changes the label; the lock still lasts until the delayed
                    // runnable runs.
                    resendButton.setText("已重新發送");
                    return;
                } else {
                    ToastHelper.show(getApplicationContext(), "" + msg);
                    return;
                }
            } catch (JSONException e) {
                // A malformed body is only logged; the user sees no message.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String response, Gson gson) {
            // Any HTTP error status or network failure ends here.
            ToastHelper.show(getApplicationContext(), "網絡異常");
        }
    };

    /**
     * The SMS Retriever API listens for up to five minutes for a message formatted for this app
     * and broadcasts SMS_RETRIEVED_ACTION; onSmsTimeout is empty, so manual entry remains the
     * fallback. Exceptions are printed, so the screen still opens without automatic detection.
     */
    public final void registerSmsRetriever() {
        try {
            smsReceiver = new SMSReceiver();
            smsReceiver.setListener(this);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
            // The receiver is registered before the retriever starts, so a quickly arriving
            // message is not missed.
            this.registerReceiver(smsReceiver, intentFilter);

            Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // API successfully started
                    Log.e("SmsReceiver", "API successfully started");
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Fail to start API
                    Log.e("SmsReceiver", "Fail to start API");
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showOtpDialog(String smscode) {
        String msg = "己偵測你的驗證碼為" + smscode + ", 按下確定以繼續";

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.SYS_MSG));
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Submits smsCode as set by onOtpReceived; cancel leaves the user to type the
                // code.
                submitVerification();
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ToastHelper.show(getApplicationContext(), "請手動輸入驗證碼以繼續");
                dialog.dismiss();
            }
        });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds the same request as the confirm button, but takes smsCode from the detected message
     * rather than from the input field.
     */
    public final void submitVerification() {
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("id", "" + customer.getTel());
        params.put("sms_code", smsCode);
        Log.e("Sam_fpw2", "id : " + customer.getTel() + " sms_code : ***");
        remoteService.sendWithCallback("&a=member_sms_validate", params, verifyCallback);
    }

    public BaseJsonHttpResponseHandler<Gson> verifyCallback = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public Gson parseResponse(String response, boolean isFailure) {
            return null;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response, Gson gson) {
            try {
                JSONObject json = new JSONObject(response);
                // As in resendCallback, a missing or non-numeric "reponse" reads as 0 and counts
                // as failure.
                int successCode = json.optInt("reponse");
                String msg = json.optString("error");

                Log.e("smsmsg", "msg : " + msg + " successCode : " + successCode);
                try {
                    msg = URLDecoder.decode(msg, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    dismissProgress();
                    e.printStackTrace();
                }
                if (successCode == 1) {
                    // The token is set before saveCustomer, so the stored customer carries it; the
                    // services read it from the preferences, as after a login.
                    customer.setAccess_token(json.optString("access_token"));
                    PrefsHelper.putString(_SignupVerifyActivity.this, "access_token", customer.getAccess_token());
                    ToastHelper.show(_SignupVerifyActivity.this, "註冊成功");
                    dismissProgress();
                    customerStore.saveCustomer(customer);
                    Intent intent = new Intent(_SignupVerifyActivity.this, _MainActivity.class);
                    // NEW_TASK with CLEAR_TASK removes the signup and login screens from the back
                    // stack, so back from the main screen does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    _SignupVerifyActivity.this.startActivity(intent);
                    _SignupVerifyActivity.this.finish();
                    return;
                } else {
                    // The server's decoded error text is shown, and the user can correct the code
                    // and try again.
                    dismissProgress();
                    isSubmitting = false;
                    ToastHelper.show(_SignupVerifyActivity.this, "" + msg);
                    return;
                }
            } catch (JSONException e) {
                // A reply that cannot be parsed closes the progress dialog so the screen is usable
                // again, but shows no message.
                dismissProgress();
                isSubmitting = false;
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String response, Gson gson) {
            // A failed request resets the state and tells the user the network failed.
            isSubmitting = false;
            dismissProgress();
            ToastHelper.show(_SignupVerifyActivity.this, "網絡異常");
        }
    };
}
