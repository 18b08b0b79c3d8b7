/*
 * Runs the first step of a password reset. The user enters a phone number, which is posted with
 * the app's first signature hash and the device type to the member_forgot_password_1 action while
 * a non-cancelable progress dialog blocks the screen. responseHandler dismisses that dialog on
 * every path. On a "reponse" of 1 it reads the customer id from the "data" object and starts
 * _Forgetpw2Activity with the phone under "sms_verify" and the id, as a string, under
 * "fpw_customerId". The Google API client callbacks and the credential picker result only log or
 * toast.
 */
package com.zensalia.wespeed.control;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.cyteLin.notify.AppSignatureHelper;
import com.loopj.android.http.RequestParams;
import com.cyteLin.notify.ToastHelper;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class _Forgetpw1Activity extends BaseActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public EditText phoneInput;
    public String phone;
    public ProgressDialog progressDialog;
    public int requestCount = 0;
    public String hashKey;

    /**
     * Holds the id from the last successful reply; it starts at 0 and optInt also gives 0 when
     * "id" is absent.
     */
    public int customerId = 0;

    public final int CREDENTIAL_PICKER_REQUEST = 147;  // Request code for the credential result.

    public String pendingCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_forgetpw1);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("請稍候. . .");
        // Making the dialog non-cancelable keeps the user from acting while a request is in
        // flight, so each outcome in responseHandler must dismiss it.
        progressDialog.setCancelable(false);

        AppSignatureHelper appSignatureHelper = new AppSignatureHelper(this);
        Log.i("SmsReceiver", "HashKey: " + appSignatureHelper.getAppSignatures().get(0));
        // get(0) requires AppSignatureHelper to return at least one signature.
        hashKey = appSignatureHelper.getAppSignatures().get(0);

        ImageButton backButton = (ImageButton) findViewById(R.id.activity_forgetpw1_backbtn);
        Button confirmButton = (Button) findViewById(R.id.activity_forgetpw1_confirmbtn);
        phoneInput = (EditText) findViewById(R.id.activity_forgetpw1_phone_input);
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
       int viewId = v.getId();

       switch(viewId){

           case R.id.activity_forgetpw1_confirmbtn:

               phone = phoneInput.getText().toString();
               // The trim applies only to this emptiness check. The untrimmed text is what gets
               // sent, so "  5551234 " goes out with its spaces.
               if(phone.trim().isEmpty()){
                   ToastHelper.show(this, "電話號碼不能為空");
                   return;
               }

               progressDialog.show();
               RequestParams params = new RequestParams();
               params.put("tel", phone);
               // The hash parameter is omitted entirely when no signature hash is available.
               if ( hashKey != null ) {
                   params.put("hash", hashKey);
               }
               params.put("device", "android");
               remoteService.sendWithCallback("&a=member_forgot_password_1", params, responseHandler);

               break;

           case R.id.activity_forgetpw1_backbtn:
               // Login is started without finish, so this screen stays beneath it on the back
               // stack.
               Intent intent = new Intent(_Forgetpw1Activity.this, _LoginActivity.class);
               startActivity(intent);
               break;


           default:

       }
    }

    public BaseJsonHttpResponseHandler<Gson> responseHandler = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Gson errorResponse) {
            if ( progressDialog.isShowing() ) {
                progressDialog.dismiss();
            }
            ToastHelper.show(_Forgetpw1Activity.this, "網絡異常");
        }

        @Override
        public Gson parseResponse(String response, boolean isFailure) {

            return null;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Gson response) {
            try {

                JSONObject object = new JSONObject(rawJsonResponse);
                // A missing or non-numeric "reponse" becomes 0 and is handled as a failure.
                int reponse = object.optInt("reponse");
                String msg = object.optString("error");

                try {
                    Log.e("smsmsg", "msg : " + msg + ", obj : " + object.toString());
                    msg = URLDecoder.decode(msg, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if(reponse == 1){

                    DebugLog.log("Test","Passed Phone");

                    JSONObject data = object.optJSONObject("data");

                    // optJSONObject returns null when "data" is absent or not an object.
                    customerId = data.optInt("id");
                    requestCount++;
                    Log.e("smsmsg", "msg customid: " + customerId);

                        Intent intent = new Intent(_Forgetpw1Activity.this, _Forgetpw2Activity.class);
                        intent.putExtra("sms_verify", phone);
                        // The id is sent as a string, for example 42 becomes "42", which is the
                        // form _Foregetpw3Activity reads back with getStringExtra.
                        intent.putExtra("fpw_customerId", String.valueOf(customerId));

                        startActivity(intent);

                    // The dialog is dismissed after the next screen is launched, so nothing is
                    // left showing when the user returns here.
                    if ( progressDialog.isShowing() ) {
                        progressDialog.dismiss();
                    }
                    } else {

                    if ( progressDialog.isShowing() ) {
                        progressDialog.dismiss();
                    }
                        // The decoded server error is shown as-is, with no prefix.
                        ToastHelper.show(_Forgetpw1Activity.this, msg);
                    }

            } catch (JSONException e) {
                // The dialog is dismissed here too, or a bad reply would leave the screen blocked
                // behind an uncancelable dialog.
                if ( progressDialog.isShowing() ) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( requestCode == CREDENTIAL_PICKER_REQUEST
                && resultCode == RESULT_OK ) {
            Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
            ToastHelper.show(getApplicationContext(), "credentialID : "+ credential.getId());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if ( bundle != null ) {
            Log.e("smsReceiver", "onConnected bundle : " + bundle.toString());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("smsReceiver", "onConnectionSuspended int : " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if ( connectionResult != null ) {
            Log.e("smsReceiver", "onConnectionFailed : " + connectionResult.getErrorCode() + " ," + connectionResult.getErrorMessage());
        }
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed before super runs.
        if ( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
