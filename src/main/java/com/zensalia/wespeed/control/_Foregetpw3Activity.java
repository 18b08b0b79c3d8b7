/*
 * Runs the last step of a password reset. It takes the customer id passed by the previous screen,
 * checks that the two new-password fields match, and posts the id and both passwords to the remote
 * service's member_forgot_password_2 action through remoteService, which is inherited from
 * BaseActivity. The shared responseHandler reads the raw JSON reply. A "reponse" of 1 with a
 * non-empty "id" shows a success toast and swaps this screen for the login screen; any other reply
 * shows the URL-decoded "error" text. The back button and the system back key both open a
 * confirmation dialog, and only its confirm button leaves for login.
 */
package com.zensalia.wespeed.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.loopj.android.http.RequestParams;
import com.cyteLin.notify.ToastHelper;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class _Foregetpw3Activity extends BaseActivity implements View.OnClickListener {

    public EditText newPasswordInput,confirmPasswordInput;
    public Button confirmButton;
    public String customerId;

    public ImageButton backButton;
    public AlertDialog dialog;

    public int status = 0;

    /**
     * Handles the reply to the password update, reading fields straight from the raw JSON string.
     */
    public BaseJsonHttpResponseHandler<Gson> responseHandler = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Gson errorResponse) {
            ToastHelper.show(_Foregetpw3Activity.this, "網絡異常");
        }

        // Returning null here means the typed Gson argument passed to onSuccess and onFailure is
        // always null, so the callbacks work only from the raw text.
        @Override
        public Gson parseResponse(String response, boolean isFailure) {
            return null;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Gson response) {
            try {

                JSONObject object = new JSONObject(rawJsonResponse);
                // optInt yields 0 when the key is missing or not numeric, so such a reply takes
                // the error branch.
                int reponse = object.optInt("reponse");
                String msg = object.optString("error");

                try {
                    Log.e("smsmsg", "msg : " + msg);
                    // The server's error text is URL-encoded, so percent escapes and '+' become
                    // readable characters. If decoding throws, the undecoded text is kept.
                    msg = URLDecoder.decode(msg, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(reponse == 1){
                    // This local shadows the field. Success is judged by the id echoed in the
                    // reply, not the id that was sent.
                    String customerId = object.optString("id");

                    if(!TextUtils.isEmpty(customerId)){
                        ToastHelper.show(_Foregetpw3Activity.this, "恭喜你！你的密碼已經成功修改！請重新登入。");

                        Intent intent = new Intent(_Foregetpw3Activity.this, _LoginActivity. class);
                        startActivity(intent);
                        // Finishing removes the reset form from the back stack, so pressing back
                        // on the login screen does not return here.
                        finish();

                    } else {
                        ToastHelper.show(_Foregetpw3Activity.this, "發生錯誤數據異常");
                    }

                } else{
                    ToastHelper.show(_Foregetpw3Activity.this, "發生錯誤" + msg);
                }

            } catch (JSONException e) {
                // Malformed JSON is only printed, and the user gets no toast.
                e.printStackTrace();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_forgetpw3);

        Intent intent = getIntent();
        customerId = intent.getStringExtra("fpw_customerId");

        confirmButton = (Button) findViewById(R.id.activity_forgetpw3_confirmbtn);
        confirmButton.setOnClickListener(this);

        newPasswordInput = (EditText) findViewById(R.id.activity_forgetpw3_resetpw_input1);
        confirmPasswordInput = (EditText) findViewById(R.id.activity_forgetpw3_resetpw_input2);

        backButton = (ImageButton) findViewById(R.id.activity_forgetpw3_backbtn);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        switch(viewId){

            case R.id.activity_forgetpw3_backbtn:
                showVerificationDialog();
                break;

            case R.id.activity_forgetpw3_confirmbtn:

                String pw1 = newPasswordInput.getText().toString();
                String pw2 = confirmPasswordInput.getText().toString();

                // Only equality is checked, so two empty fields count as matching and are still
                // sent.
                if (!pw1.equals(pw2)){

                    ToastHelper.show(this, "輸入的密碼不一致，請重新確認");

                } else {
                    RequestParams params = new RequestParams();
                    params.put("id", ""+customerId);
                    params.put("password", pw1);
                    params.put("confirm_password", pw2);

                    try {
                        // A send failure is only logged; the user sees nothing and can press
                        // confirm again.
                        remoteService.sendWithCallback("&a=member_forgot_password_2", params, responseHandler);
                    } catch (Exception e) {
                        Log.i("Devon_fpw", "UPDATE_PWD"+ e.toString());
                    }
                }
                break;

            default:

                break;
        }

    }

    public final void showVerificationDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.SYS_MSG));

        builder.setMessage("你正在進行忘記密碼驗證，按下確定以回到登入頁面");
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(_Foregetpw3Activity.this, _LoginActivity.class);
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

        dialog = builder.create();
        dialog.show();
    }

    /**
     * super is not called, so the back key never closes this screen directly; leaving goes through
     * the dialog's confirm button.
     */
    @Override
    public void onBackPressed() {
        showVerificationDialog();
    }
}
