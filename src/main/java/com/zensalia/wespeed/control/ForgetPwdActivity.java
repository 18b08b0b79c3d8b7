/*
 * Walks a user through a four-stage password reset on one screen, showing one layout section at a
 * time. The phone button requests an SMS code, and its callback stores the returned member id and
 * advances. The verify button sends the typed code with the stored phone. The new-password button
 * advances locally, and the confirm button sends the member id and both passwords, then opens
 * ResultActivity on success. The shared step field indexes stepLayoutIds; the callbacks and
 * buttons move it forward and the back key moves it back, and both step helpers expect step to
 * have been changed already.
 */
package com.zensalia.wespeed.control;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zensalia.wespeed.R;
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

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {

    public TextView titleView;
    public EditText phoneEdit;
    public EditText verifyEdit;
    public EditText newPwdEdit;
    public EditText checkNewPwdEdit;

    public ApiClient apiClient;

    /**
     * Index into stepLayoutIds of the section now visible; it starts at 0, the phone-entry
     * section.
     */
    public int step = 0;
    /**
     * Filled from the "data.id" of the SMS request response and sent as "id" in the final reset
     * request, so it stays 0 until that first request succeeds.
     */
    public int memberId = 0;

    /**
     * Section ids in display order; step indexes this array, and the new-password branch uses its
     * length so that index 3 is the last one reached.
     */
    public int[] stepLayoutIds = new int[]{
            R.id.activity_forget_pwd_phone_ll,
            R.id.activity_forget_pwd_verify_ll,
            R.id.activity_forget_pwd_new_ll,
            R.id.activity_forget_pwd_check_new_ll
    };

    public String smsCode = "";
    public String phone = "";
    public String newPassword = "";
    public String confirmPassword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        titleView = findViewById(R.id.layout_common_title_tv);
        titleView.setText("忘記密碼");

        findViewById(R.id.activity_forget_pwd_check_new_btn).setOnClickListener(this);
        findViewById(R.id.activity_forget_pwd_new_btn).setOnClickListener(this);
        findViewById(R.id.activity_forget_pwd_phone_btn).setOnClickListener(this);
        findViewById(R.id.activity_forget_pwd_verify_btn).setOnClickListener(this);
        phoneEdit = findViewById(R.id.activity_forget_pwd_phone_et);
        verifyEdit = findViewById(R.id.activity_forget_pwd_verify_et);
        newPwdEdit = findViewById(R.id.activity_forget_pwd_new_et);
        checkNewPwdEdit = findViewById(R.id.activity_forget_pwd_check_new_et);
        apiClient = new ApiClient(new ActivityContext(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_forget_pwd_phone_btn: {
                // Kept in a field because the verify step sends it later as "id".
                phone = phoneEdit.getText().toString();
                // Trimming is only for the emptiness check; the untrimmed text is what gets sent.
                if(phone.trim().isEmpty()) {
                	ToastHelper.show(this, "電話號碼不能為空");
                	return;
                }
                RequestParams params1 = new RequestParams();
                params1.put("tel", phone);
                // The request is asynchronous: step only moves forward in requestSmsCallback when
                // the server reports success.
                remoteService.sendWithCallback("&a=member_forgot_password_1",params1,requestSmsCallback);
                break;
            }
            case R.id.activity_forget_pwd_verify_btn: {
                // This local hides the field of the same name; the code the user typed is what
                // gets sent.
                String smsCode = verifyEdit.getText().toString();
                RequestParams params = new RequestParams();
                params.put("id", ""+phone);
                params.put("sms_code", smsCode);
                remoteService.sendWithCallback("&a=member_sms_validate", params, smsValidateCallback);
                break;
            }
            case R.id.activity_forget_pwd_new_btn: {
                newPassword = newPwdEdit.getText().toString();
                if(newPassword.trim().isEmpty()) {
                	ToastHelper.show(this, "密碼不能為空");
                	return;
                }
                // With four sections, step 2 advances to 3, while at step 3 nothing moves.
                if (step < stepLayoutIds.length - 1) {

                    step += 1;
                    showNextStep();
                }
                break;
            }
            case R.id.activity_forget_pwd_check_new_btn: {
                confirmPassword = checkNewPwdEdit.getText().toString();
                // Exact, untrimmed comparison: "abc " and "abc" count as different and only the
                // mismatch toast appears.
                if (!confirmPassword.equals(newPassword)) {
                    Toast.makeText(ForgetPwdActivity.this, "輸入的密碼不一致，請重新確認", Toast.LENGTH_SHORT).show();

                } else {
                    RequestParams params = new RequestParams();
                    // memberId comes from requestSmsCallback; it is still 0 if that response had
                    // no id.
                    params.put("id", "" + memberId);
                    params.put("password", newPassword);
                    params.put("confirm_password", confirmPassword);
                    remoteService.sendWithCallback("&a=member_forgot_password_2", params, resetCallback);
                }

                break;
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back from any later section returns to the previous section; only at step 0 does the
        // activity close normally.
        if (step > 0) {
            step -= 1;
            showPreviousStep();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Call after decrementing step: it shows section step and hides step+1, e.g. back from 2 sets
     * step to 1, showing verify and hiding new-password.
     */
    public final void showPreviousStep() {
        findViewById(stepLayoutIds[step]).setVisibility(View.VISIBLE);
        findViewById(stepLayoutIds[step+1]).setVisibility(View.GONE);
    }

    /**
     * Call after incrementing step, so step is at least 1: e.g. 0 to 1 shows the verify section
     * and hides the phone section.
     */
    public final void showNextStep() {
        findViewById(stepLayoutIds[step]).setVisibility(View.VISIBLE);
        findViewById(stepLayoutIds[step-1]).setVisibility(View.GONE);
    }
    
    /**
     * parseResponse returns null, so the typed response argument is always null and onSuccess
     * parses rawJsonResponse itself.
     */
    public BaseJsonHttpResponseHandler<Gson> requestSmsCallback = new BaseJsonHttpResponseHandler<Gson>() {
		@Override
		public Gson parseResponse(String json, boolean gotException) {
			return null;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String rawJsonResponse, Gson nullResponse) {
			JSONObject response;
			int reponseStatus = 0;
			String message = "";
			try {
				response = new JSONObject(rawJsonResponse);
				// The success flag is read from the "reponse" key as spelled; optInt gives 0 when
				// it is missing, which takes the error branch.
				reponseStatus = response.optInt("reponse");
				message = response.optString("error");
				try {
					Log.e("smsmsg", "msg : " + message);
					// The error text arrives URL-encoded and is decoded before being shown; the
					// log line records the raw form.
					message = URLDecoder.decode(message, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (reponseStatus == 1) {
					JSONObject dataObj = response.optJSONObject("data");
					// memberId is saved before advancing so the confirm step can send it.
					memberId = dataObj.optInt("id");
					String sms = dataObj.optString("sms_code");
					// Moves from the phone section (0) to the verify section (1).
					step += 1;
					showNextStep();
					smsCode = sms;
				} else {
					ToastHelper.show(ForgetPwdActivity.this, ""+message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, String errorResponse, Gson errorResponseObject) {
			// Transport or HTTP failures show the same network-error toast and do not change step.
			ToastHelper.show(ForgetPwdActivity.this, "網絡異常");
		}
	};
	/**
	 * Same response handling as requestSmsCallback; success only moves from the verify section (1)
	 * to the new-password section (2).
	 */
	public BaseJsonHttpResponseHandler<Gson> smsValidateCallback = new BaseJsonHttpResponseHandler<Gson>() {

		@Override
		public Gson parseResponse(String rawJsonResponse, boolean forFailureProcess) {
			return null;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String rawJsonResponse, Gson errorResponseObject) {
			JSONObject response;
			int reponseStatus = 0;
			String message = "";
			try {
				response = new JSONObject(rawJsonResponse);
				reponseStatus = response.optInt("reponse");
				message = response.optString("error");
				try {
					Log.e("smsmsg", "msg : " + message);
					message = URLDecoder.decode(message, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (reponseStatus == 1) {
					step += 1;
					showNextStep();
				} else {
					ToastHelper.show(ForgetPwdActivity.this, ""+message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonResponse, Gson errorResponseObject) {
            ToastHelper.show(ForgetPwdActivity.this, "網絡異常");
        }
    };
	/**
	 * Handles the final reset; success needs status 1 plus a non-empty top-level "id".
	 */
	public BaseJsonHttpResponseHandler<Gson> resetCallback = new BaseJsonHttpResponseHandler<Gson>() {

		@Override
		public Gson parseResponse(String rawJsonResponse, boolean forFailureProcess) {
			return null;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,String rawJsonResponse, Gson errorResponseObject) {
			JSONObject response;
			int reponseStatus = 0;
			String message = "";
			try {
				response = new JSONObject(rawJsonResponse);
				reponseStatus = response.optInt("reponse");
				message = response.optString("error");
				try {
					Log.e("smsmsg", "msg : " + message);
					message = URLDecoder.decode(message, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (reponseStatus == 1) {
					// Unlike the SMS response, this id is read from the top level, not from
					// "data"; status 1 without it shows a data-error toast instead.
					String id = response.optString("id");
					if (!TextUtils.isEmpty(id)) {
						Intent intent = new Intent(ForgetPwdActivity.this, ResultActivity.class);
						intent.putExtra("result_title", "修改成功");
						intent.putExtra("result_msg", "恭喜你！你的密碼已經修改成功！請按確認然後返回主目錄繼續使用。");
						startActivity(intent);
						// Finishing removes this screen, so backing out of ResultActivity does not
						// land in the reset flow.
						finish();
					} else {
						ToastHelper.show(ForgetPwdActivity.this, "數據異常");
					}
				} else {
					ToastHelper.show(ForgetPwdActivity.this, ""+message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonResponse, Gson errorResponseObject) {
            ToastHelper.show(ForgetPwdActivity.this, "網絡異常");
        }
    };
}
