/*
 * Takes the SMS code the user types for the customer passed in the "sms_customer" intent extra and
 * posts it, with the customer's tel as "id", to the member_sms_validate action. When the reply's
 * "reponse" field is 1, the returned access token is stored on the customer and
 * completeRegistration opens the main screen. The submitting flag is set just before a request
 * goes out and is cleared on every failure path, so taps made while a request is pending send
 * nothing. After a success the flag stays set, because the activity finishes.
 */
package com.zensalia.wespeed.control;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyteLin.notify.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsVerifyActivity extends BaseActivity implements View.OnClickListener {
    public Customer customer;
    public boolean submitting;
    public EditText codeEdit;
    public ApiClient customerRepository;
    /**
     * Every submit shares this handler. parseResponse yields null, so the typed response is never
     * filled and onSuccess parses rawJsonData itself.
     */
    public BaseJsonHttpResponseHandler<Gson> responseHandler = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public Gson parseResponse(String rawJsonData, boolean isJsonArray) {
            return null;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonData, Gson response) {
            try {
                JSONObject jsonObject = new JSONObject(rawJsonData);
                // optInt gives 0 when the "reponse" key is missing or not numeric, and 0 takes the
                // error branch.
                int successCode = jsonObject.optInt("reponse");
                String msg = jsonObject.optString("error");
                Log.e("smsmsg","msg : "+msg);
                try{
                    // The server message may be URL-encoded, so "a%20b" becomes "a b". If the
                    // charset is rejected, the undecoded text is kept and shown.
                    msg = URLDecoder.decode(msg, "utf-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

                if(successCode == 1){
                    // The token is set on the in-memory customer before completeRegistration
                    // passes that customer to saveCustomer, so the saved record carries it.
                    customer.setAccess_token(jsonObject.optString("access_token"));
                    completeRegistration();
                        /*登记成功，截至此处*/

                }
                else {
                    // Clearing the flag lets the user correct the code and submit again.
                    submitting = false;
                    ToastHelper.show(SmsVerifyActivity.this, ""+msg);
                }
            } catch (JSONException e) {
                // Malformed JSON clears the flag too, but no message is shown to the user.
                submitting = false;
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Gson errorResponse) {
            // Transport and HTTP errors reset the flag, so another tap can resend the code.
            submitting = false;
            ToastHelper.show(SmsVerifyActivity.this, "網絡異常");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verify);
        TextView titleText = (TextView) findViewById(R.id.layout_common_title_tv);
        titleText.setText("輸入驗證碼");
        Intent intent = getIntent();
        if (intent != null) {
            // customer stays null when the extra is absent, and onClick then refuses to send.
            customer = (Customer)intent.getSerializableExtra("sms_customer");
        }
        customerRepository = new ApiClient(new ActivityContext(this));

        findViewById(R.id.activity_sms_verify_btn).setOnClickListener(this);
        codeEdit = (EditText) findViewById(R.id.activity_sms_verify_et);
    }

    @Override
    public void onClick(View v) {
        // The checks run in order: empty code, then missing customer, then pending request. The
        // flag is set and the request sent only when all three pass.
        String code = codeEdit.getText().toString();
        if (TextUtils.isEmpty(code)) {
            ToastHelper.show(this, "請填寫驗證碼");
            return;
        }
        if (customer == null) {
            ToastHelper.show(this, "填寫的驗證碼錯誤，請重試");
            return;
        }
        // This check comes after validation, so validation toasts still appear during a pending
        // request; only the send is blocked.
        if (submitting) return;
        submitting = true;
        RequestParams params = new RequestParams();
        params.put("id", ""+customer.getTel());
        params.put("sms_code", ""+code);
        remoteService.sendWithCallback("&a=member_sms_validate",params,responseHandler);
    }

    /**
     * Runs only after a successful reply. CLEAR_TASK together with NEW_TASK makes the main screen
     * the root of a fresh task, which drops this and earlier screens from the back stack, so back
     * cannot return to verification.
     */
    public final void completeRegistration() {

        customerRepository.saveCustomer(customer);
        ToastHelper.show(this, "註冊成功");
        Intent intent = new Intent(this, _MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
