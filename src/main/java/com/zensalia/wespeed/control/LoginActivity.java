/*
 * Logs a member in with phone number and password, stores the returned profile and feature flags
 * in preferences, and opens Main2Activity as a fresh task. The login button posts the credentials
 * and a device id to remoteService. loginCallback parses the raw JSON, saves the Customer through
 * ApiClient, broadcasts login_success, and copies the level, VIP and feature fields into
 * PrefsHelper. isLoading blocks duplicate submissions; it is cleared on the error branches but
 * stays set after a response of 1. Pressing Back asks for confirmation before closing.
 */
package com.zensalia.wespeed.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.shared.notify.DeviceInfo;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	public static final String CLASS_NAME = LoginActivity.class.getName();
	public EditText phoneEdit, passwordEdit;
	/**
	 * Mirrors the auto_login preference: each toggle writes it at once, and a successful login
	 * writes it again.
	 */
	public CompoundButton autoLoginCheck;

	public AlertDialog exitDialog;
	
	public ApiClient customerLoader;
	/**
	 * True from the moment a login request is sent until an error branch clears it.
	 */
	public boolean isLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isLoading = false;
		initViews();
		customerLoader = new ApiClient(new ActivityContext(this));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the whole layout, so typed phone and password text is lost and every view and
		// listener is bound again.
		initViews();
	}

	public final void initViews() {
		// setContentView sits here and not in onCreate so the configuration-change path can
		// rebuild the whole view tree.
		setContentView(
				R.layout._activity_login
				);
		TextView mTextView = (TextView) findViewById(R.id.layout_common_title_tv);
		mTextView.setText("登入");
		
		findViewById(R.id.activity_login_forget_pwd_tv).setOnClickListener(this);
		findViewById(R.id.activity_login_rigster_btn).setOnClickListener(this);
		findViewById(R.id.activity_login_login_btn).setOnClickListener(this);

		phoneEdit = (EditText) findViewById(R.id.activity_login_phone_et);
		passwordEdit = (EditText) findViewById(R.id.activity_login_password_et);
		autoLoginCheck = (CompoundButton) findViewById(R.id.activity_login_auto_cb);
		
		// The checkbox is seeded from the stored preference before the listener is attached, so
		// seeding does not write back.
		boolean autoLogin = PrefsHelper.getBoolean(this, "auto_login");
		autoLoginCheck.setChecked(autoLogin);
		autoLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PrefsHelper.putBoolean(LoginActivity.this, "auto_login", isChecked);
			}
		});
	}

	@Override
	public void onClick(View v) {

		Intent intent = null;
		switch (v.getId()) {
		case R.id.activity_login_login_btn:
			if (isLoading){
				return;
			}
			String phone = readText(phoneEdit);
			String password = readText(passwordEdit);
			if (phone.isEmpty()){
				ToastHelper.show(this, "請填寫電話號碼");
				return;
			}
			if (password.isEmpty()){
				ToastHelper.show(this, "請填寫密碼");
				return;
			}
			// Set before the request goes out, so further taps are ignored until a failure path
			// resets it.
			isLoading = true;
			RequestParams params = new RequestParams();
			params.put("tel", phone);
			params.put("password", password);
			params.put("machine_id", ""+DeviceInfo.getMachineId(this));
			params.put("machine_type", "android");
			remoteService.sendWithCallback("&a=member_login_fv",
					params, loginCallback);
			// Returns instead of breaking, so the intent check below is skipped.
			return;
		case R.id.activity_login_forget_pwd_tv:
			intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
			break;
		case R.id.activity_login_rigster_btn:
			intent = new Intent(LoginActivity.this, _SignupActivity.class);
			break;
		}
		// Only the forgot-password and register cases set an intent; any other id leaves it null.
		if (intent != null)
			startActivity(intent);
	}

	/**
	 * parseResponse returns null, so onSuccess works only from the raw body string.
	 */
	public BaseJsonHttpResponseHandler<Gson> loginCallback = new BaseJsonHttpResponseHandler<Gson>() {

		@Override
		public Gson parseResponse(String rawJson, boolean isFailure) {
			return null;
		}

		@Override
		public void onSuccess(int code, Header[] headers, String data,
							  Gson parsed) {
			try {
				JSONObject json=new JSONObject(data);
				int response=json.optInt("reponse");
				String msg=json.optString("error");
				String info=json.optString("data");
				Log.e("debug_dev1","msg:"+msg);
				try {
					msg=URLDecoder.decode(msg,"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if (response==1){
					// getJSONObject throws if data is not an object; the catch below then clears
					// isLoading.
					JSONObject dataObject = json.getJSONObject("data");
					ToastHelper.show(LoginActivity.this, "登錄成功");
					// info is the data field read as a string; if it is empty, all storing and
					// navigation are skipped and isLoading stays set.
					if (info!=null && !info.isEmpty()){

						Customer customer = new Gson().fromJson(info, Customer.class);
						// Blanked so that the saved profile holds no password.
						customer.setPassword("");
						
						customerLoader.saveCustomer(customer);
						sendBroadcast(new Intent("login_success"));
						PrefsHelper.putBoolean(LoginActivity.this, "auto_login",autoLoginCheck.isChecked());
						PrefsHelper.putString(LoginActivity.this,
								"access_token", customer.getAccess_token());
						PrefsHelper.putString(LoginActivity.this,
								"is_vip", customer.getIs_vip());

						// isNull is true for a missing key and for a JSON null alike, so either
						// case leaves the old stored value.
						if (!dataObject.isNull("users_level_name")){
							PrefsHelper.putString(getApplicationContext(),
									"users_level_name",dataObject.getString("users_level_name"));
						}
						// The member's VIP periods, which UserLevelInfo reads.
						if (!dataObject.isNull("vip_list")){
							PrefsHelper.putString(LoginActivity.this, "vip_list", dataObject.getJSONArray("vip_list").toString());
						}

						// Each listed key that is present and not null is copied as an int
						// preference under the same name; keys that are absent keep their earlier
						// stored value.
						String[] indexs = {
								"func_theme1",
								"func_theme2",
								"func_theme3",
								"func_theme4",
								"func_traffic_broadcast",
								"func_speed_broadcast",
								"func_carplay"
						};

						int value;
						for (int i = 0; i < indexs.length; i++) {
							String index = indexs[i];

							if (!dataObject.isNull(index)){
								// A non-numeric value throws JSONException here, after the
								// customer is already saved, and the catch clears isLoading
								// without navigating.
								value = dataObject.getInt(index);
								PrefsHelper.putInt(getApplicationContext(), index, value);
								System.out.println("debug_dev2 login [data:"+dataObject.getInt(index)+" | indexs:"+index+"]");
							}
						}

						String expire_date;
						Log.d("debug_dev1","is_vip:"+customer.getIs_vip());
						// Only the exact string "1" counts as VIP; optString stores an empty
						// expiry date when expire_date is absent.
						if (customer.getIs_vip().equals("1")) {
							expire_date = dataObject.optString("expire_date");
							PrefsHelper.putString(LoginActivity.this, "vip_expire_date", expire_date);
							boolean isVipSkinSelected = PrefsHelper.getBoolean(LoginActivity.this, "vip_skin_selected", false);
							if (!isVipSkinSelected){
								// Skin selection
								PrefsHelper.putBoolean(LoginActivity.this, "vip_skin_selected", true);
								AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
								builder.setTitle(getResources().getString(R.string.SYS_MSG));
								builder.setMessage("你已升級為VIP，要現在使用新的VIP主題嗎？\n以後還可以在設定內修改");
								builder.setPositiveButton("使用", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										PrefsHelper.putBoolean(LoginActivity.this, "vip_skin", true);
										Intent intent = new Intent(LoginActivity.this,Main2Activity.class);
										// NEW_TASK with CLEAR_TASK removes the login screen from
										// the task, so Back from Main2Activity does not return
										// here.
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(intent);
										finish();
									}
								});
								builder.setNegativeButton("暫不使用", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										PrefsHelper.putBoolean(LoginActivity.this, "vip_skin", false);
										Intent intent = new Intent(LoginActivity.this,Main2Activity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(intent);
										finish();
									}
								});
								AlertDialog dialog = builder.create();
								dialog.show();
							}else{
								// The theme question was already asked, so navigation follows
								// directly and the earlier vip_skin choice is kept.
								Intent intent = new Intent(LoginActivity.this,Main2Activity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
							}
						}else{
							// Non-VIP members go straight to the main screen and their VIP skin
							// preferences are left untouched.
							Intent intent = new Intent(LoginActivity.this,Main2Activity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
						}


					}
				}else {
					// Server-side rejection shows the decoded error and re-enables the login
					// button.
					ToastHelper.show(LoginActivity.this,msg+"");
					isLoading = false;
				}
			} catch (JSONException e) {
				isLoading = false;
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int code, Header[] header, Throwable exceptions,
							  String msg, Gson json) {
			isLoading = false;
			ToastHelper.show(LoginActivity.this,"網絡異常");
		}
	};
	
	@Override
	public void onBackPressed() {
		// Back never closes the screen directly; it goes through the confirmation dialog.
		showExitDialog();
	}
	
	public final void showExitDialog() {
		// The returned dialog is kept in exitDialog so that both button listeners can dismiss it.
		exitDialog = showWarnDialog(
				R.string.exit_tip,
				R.string.dialog_exit,
				R.string.dialog_cancel,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
						exitDialog.dismiss();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						exitDialog.dismiss();
					}
				}
				);
		exitDialog.show();
	}
}
