/*
 * Signs a member in either by phone and password or through a Facebook token, and sends both
 * requests through remoteService with one shared response handler. That handler passes the raw
 * body to loginResult. On a reponse code of 1, loginResult sanitizes the data object, maps it to a
 * Customer and saves it, then copies the access token, VIP state, feature flags and VIP list into
 * preferences before the login_success broadcast and UserLevelInfo.onLoginSuccess. loginInProgress
 * blocks repeated phone submits, and the progress dialog covers the request until a result or
 * failure comes back. An AsyncTask then fetches the avatar URL, and setupViews rebuilds the layout
 * and listeners whenever the configuration changes.
 */
package com.zensalia.wespeed.control;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import androidx.annotation.Keep;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.shared.notify.DeviceInfo;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.PrefsHelper;
import com.loopj.android.http.RequestParams;
import com.cyteLin.notify.ToastHelper;
import com.cyteLin.notify.UserDataSanitizer;
import com.cyteLin.notify.UserLevelInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _LoginActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    public static final String TAG = LoginActivity.class.getName();
    /**
     * Read only in onClick: when true, the main screen opens right after the login request is
     * sent, without waiting for its result. It starts false, and no code here sets it.
     */
    public boolean autoOpenMain = false;
    public EditText phoneInput;
    public EditText passwordInput;
    public Switch autoLoginSwitch;
    /**
     * Checked at the top of the login-button case so repeated taps don't send a second request.
     * onFailure, an error code and a JSON parse error clear it; a successful login leaves it set.
     */
    public boolean loginInProgress;
    public ProgressDialog progressDialog;
    public AlertDialog exitDialog;
    /**
     * Created in onCreate; the login result is stored through saveCustomer, and getCustomer reads
     * it back.
     */
    public ApiClient customerManager;

    /**
     * Gets the Facebook login result through onActivityResult and passes it to the callback
     * registered in loginWithFacebook.
     */
    public CallbackManager callbackManager;
    public AccessToken accessToken;
    /**
     * Computed once in onCreate from the cached token; true only when a token exists and has not
     * expired.
     */
    public boolean isFacebookLoggedIn;
    public LoginManager loginManager;







    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout._activity_login);

        // Until the privacy-policy flag has been stored, the about screen opens on top with action
        // "login"; this screen still finishes its own setup underneath.
        if(!PrefsHelper.getBoolean(getApplicationContext(),"read_privacy_policy",false))
        {
            Intent intent = new Intent(getApplicationContext(),_AboutActivity.class);
            intent.putExtra("action","login");
            startActivity(intent);
        }
        loginInProgress = false;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("請稍候. . .");
        // auto_login is reset to true on every creation before setupViews reads it, so the switch
        // always starts checked; loginResult later overwrites it with the switch state.
        PrefsHelper.putBoolean(this,"auto_login",true);
        String action = getIntent().getStringExtra("action");
        // The "logout" action means this screen was opened because the account was signed in on
        // another device, and a toast tells the user so.
        if(action!=null && action.equals("logout")) {
            ToastHelper.show(this,"帳戶已在其他裝置登入");
        }
        setupViews();
        customerManager = new ApiClient(new ActivityContext(this));

        // The SDK is initialized before LoginManager, CallbackManager and the cached AccessToken
        // are used.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        loginManager = LoginManager.getInstance();

        callbackManager = CallbackManager.Factory.create();

        accessToken = AccessToken.getCurrentAccessToken();
        isFacebookLoggedIn = accessToken != null && !accessToken.isExpired();

        // Must come after setupViews, because setupViews replaces the content view; setupViews
        // does not attach this touch listener itself.
        findViewById(R.id.activtiy_login_constraintlayout).setOnTouchListener(this);

        // Only logs the stored customer's name; any exception is caught and logged so startup
        // continues.
        try {
            Customer customer = customerManager.getCustomer();
            Log.i("Sam_login", customer.getName());
        }
        catch (Exception e){
            Log.i("Sam_login", e.toString());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupViews();
    }

    @Override
    public void onDestroy(){
        // A dialog that is still showing is dismissed before the activity is torn down.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    @Keep
    public void onClick(View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.activity_login_signupbtn:
                intent = new Intent(this, _SignupActivity.class);
                startActivity(intent);
                break;
            case R.id.activity_login_loginbtn:
                // Ignores taps while a phone login request is still pending.
                if (loginInProgress) {
                    return;
                }
                // readText comes from the base class; only an empty result is rejected below, and
                // no format check is made.
                String phone = readText(phoneInput);
                String password = readText(passwordInput);
                // Both fields' keyboards are hidden, because either one may hold focus.
                InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                inputMgr.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

                if (phone.isEmpty()) {
                    ToastHelper.show(this, "請填寫電話號碼");
                } else if (password.isEmpty()) {
                    ToastHelper.show(this, "請填寫密碼");
                } else { //phone & password good
                    // The flag and the dialog are set before sending, so the handler's failure
                    // paths have something to undo.
                    loginInProgress = true;
                    progressDialog.show();
                    RequestParams params = new RequestParams();
                    params.put("tel", phone);
                    params.put("password", password);
                    // The empty-string prefix turns the machine id into a String for
                    // RequestParams, whatever type getMachineId returns.
                    params.put("machine_id", "" + DeviceInfo.getMachineId(_LoginActivity.this));
                    params.put("machine_type", "android");
                    // nrid carries the stored fcm_token and is null if none has been saved.
                    params.put("nrid", PrefsHelper.getString(getApplicationContext(),"fcm_token",null));
                    Log.e("loginCus", "Send . . . tel : " + phone);
                    Log.e("loginCus", "password : ***");
                    Log.e("loginCus", "machine_id : " + DeviceInfo.getMachineId(_LoginActivity.this));
                    Log.e("loginCus", "machine_type : " + "android");
                    Log.e("loginCus", "nrid : " + PrefsHelper.getString(getApplicationContext(),"fcm_token",null));
                    lastRequestParams = "&a=member_login_fv";
                    // Returns before the response arrives; the outcome reaches
                    // jsonHttpResponseHandler later, which calls loginResult on success.
                    remoteService.sendWithCallback("&a=member_login_fv", params, jsonHttpResponseHandler);
                    // Opens the main screen at once, without waiting for the login result; this
                    // happens only when autoOpenMain is true.
                    if(autoOpenMain){
                        intent = new Intent(this,_MainActivity.class);
                        startActivity(intent);
                    }
                    break;
                }
                break;
            case R.id.activity_login_fpwbtn:
                intent = new Intent(this, _Forgetpw1Activity.class);
                startActivity(intent);
                break;
            case R.id.activity_login_fbsignupbtn:
                loginWithFacebook();
                break;
        }
    }
    public String lastRequestParams;





    /**
     * Shared by the phone and Facebook logins. parseResponse always returns null, so responseObj
     * is always null and loginResult works only from the raw response string.
     */
    @Keep
    private BaseJsonHttpResponseHandler<Gson> jsonHttpResponseHandler = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public void onSuccess(int code, Header[] headers, String response, Gson responseObj) {
            loginResult(code, headers, response, responseObj);
        }

        @Override
        public Gson parseResponse(String rawResponse, boolean hasErrors) {
            return null;
        }

        @Override
        public void onFailure(int code, Header[] headers, Throwable e, String errorResponse, Gson responseObj) {
            ToastHelper.show(_LoginActivity.this, "網絡異常");
            dismissProgressDialog();
            loginInProgress = false;
        }
    };

    @Keep
    private void loginResult(int code, Header[] header, String response, Gson resp){
        try {
            JSONObject jsonObject = new JSONObject(response);
            int successCode = jsonObject.optInt("reponse");
            String msg = jsonObject.optString("error");
            String date = jsonObject.optString("data");

            String data = "";



            Log.e("loginCus", " successCode : " + successCode);
            Log.e("loginCus", " msg : " + msg);

            Log.e("debug_kai", "msg:" + msg);
            try {
                // The error text is URL-decoded before it is shown; for example,
                // "Wrong%20password" becomes "Wrong password".
                msg = URLDecoder.decode(msg, "utf-8");
            } catch (UnsupportedEncodingException e1) {
                dismissProgressDialog();
                e1.printStackTrace();
            }
            if (successCode == 1) {
                /**
                 * The data object is sanitized in place so that Gson can map it to Customer;
                 * if that changed it, the rebuilt JSON string is used instead of the raw one.
                 */
                JSONObject dataObj = jsonObject.getJSONObject("data");
                UserDataSanitizer.resetInvalidFields(dataObj);
                // date came from optString on this same object, which serializes it the same way
                // toString does, so the two strings differ only if resetInvalidFields changed
                // something.
                if (!dataObj.toString().equals(date)) {
                    data = dataObj.toString();
                    Log.e("dataObj_debug", "data has repair");
                }
                // If nothing was changed, the original data text is mapped unchanged.
                if (data.isEmpty()) {
                    data = date;
                }

                // expire_date is taken from the sanitized object and stored as vip_expire_date
                // below.
                String expire_date = dataObj.optString("expire_date");
                Customer cus = new Customer();
                cus.setId(95271314L);
                cus.setName("proguardTestValueName");
                Log.e("proguard", "org customer : " + cus.getId() + cus.getName());
                // This return skips saving the customer, the preferences and the avatar fetch.
                if (data == null || data.isEmpty()) {
                    // data is null or incorrect string to map customer class
                    return;
                }
                // Gson maps the possibly repaired JSON onto Customer, so the field names in data
                // must match Customer's properties.
                Customer cus2 = new Gson().fromJson(data, Customer.class);
                Log.e("proguard", "gson customer : " + cus2.getId() + cus2.getName());
                // car_park is true only when both parking coordinates are present and neither
                // starts with the character 0. For example, lat "25.03" with lng "121.5" gives
                // true; lat "0.0" gives false, and so does an empty lng.
                if (TextUtils.isEmpty(cus2.getParking_lat()) || TextUtils.isEmpty(cus2.getParking_lng())) {
                    PrefsHelper.putBoolean(getApplicationContext(), "car_park", false);
                } else {
                    if (cus2.getParking_lat().substring(0, 1).equals("0") || cus2.getParking_lng().substring(0, 1).equals("0")) {
                        PrefsHelper.putBoolean(getApplicationContext(), "car_park", false);
                    } else {
                        PrefsHelper.putBoolean(getApplicationContext(), "car_park", true);
                    }
                }
                // make sure not save password
                cus2.setPassword("");
                // Saved before login_success is broadcast, so the customer is already stored when
                // the broadcast goes out.
                customerManager.saveCustomer(cus2);
                sendBroadcast(new Intent("login_success"));
                // Writes the switch's current state, replacing the true written in onCreate.
                PrefsHelper.putBoolean(this, "auto_login", autoLoginSwitch.isChecked());
                PrefsHelper.putString(this, "access_token", cus2.getAccess_token());
                PrefsHelper.putString(this, "is_vip", cus2.getIs_vip());
                PrefsHelper.putString(this, "vip_expire_date", expire_date);
                Log.e("loginCus", "expire_date : " + expire_date);
                // Stored only when the key exists and is not JSON null; otherwise the previously
                // stored level name stays.
                if (!dataObj.isNull("users_level_name"))
                    PrefsHelper.putString(getApplicationContext(), "users_level_name", dataObj.getString("users_level_name"));
                Log.e("userlevelname", "user level name :" + dataObj.optString("users_level_name"));

                String[] indexs = {
                        "func_theme1",
                        "func_theme2",
                        "func_theme3",
                        "func_theme4",
                        "func_traffic_broadcast",
                        "func_speed_broadcast",
                        "func_carplay"
                };
                // Each feature flag is copied as an int only when it is present and not null.
                // getInt throws JSONException for a value that is not numeric, which skips the
                // rest of this method and goes to the catch after the customer has already been
                // saved.
                for(String i : indexs) {
                    if(!dataObj.isNull(i)) {
                        PrefsHelper.putInt(getApplicationContext(), i, dataObj.getInt(i));
                        System.out.println("debug_bo login [data:" + dataObj.getInt(i) + " | indexs:" + i + "]");
                    }
                }

                // vip_list is required: if it is missing, getJSONArray throws and the catch runs,
                // with the customer and earlier preferences already written.
                JSONArray vipJsonArray = dataObj.getJSONArray("vip_list");
                PrefsHelper.putString(this, "vip_list", vipJsonArray.toString());
                // Created before the avatar fetch; its onLoginSuccess runs last, after the dialog
                // is closed and the saved locations are cleared.
                UserLevelInfo userlvinof = new UserLevelInfo(this);
                // getAvatarUrl runs on a background thread, and the result is stored when it
                // completes, independently of the steps below.
                new AvatarLoadTask().execute(cus2);

                Log.e("debug_kai", "is_vip:" + cus2.getIs_vip());
                Log.e("debug_kai", "viplist:" + vipJsonArray);
                dismissProgressDialog();
                // Clears the home, work and current-location entries, so they are not carried into
                // this session.
                clearSavedLocations();
                userlvinof.onLoginSuccess(this);
            }
            // Any code other than 1, including the 0 from a missing key, shows the decoded error
            // text and re-enables the login button.
            if (successCode != 1) {
                dismissProgressDialog();
                ToastHelper.show(this, msg + "");
                loginInProgress = false;
            }
        }
        catch (JSONException e) {
            dismissProgressDialog();
            loginInProgress = false;
            e.printStackTrace();
        }
    }

    /**
     * Fetches the avatar URL off the main thread and stores it under usericon. When the fetch
     * fails, the literal text "null" is stored instead of leaving the key unset, so readers must
     * compare against that text.
     */
    public class AvatarLoadTask extends AsyncTask<Customer, Customer, String> {

        @Override
        public String doInBackground(Customer... customer) {
            // Only the first customer passed to execute is used.
            Customer cus = customer[0];
            Log.i("setUsericon","customer : "+cus.getId());
            return getAvatarUrl(cus);
        }

        @Override
        public void onPostExecute(String s) {
            if (s != null) {
                super.onPostExecute(s);
                PrefsHelper.putString(_LoginActivity.this,"usericon",s);
            }
            else {
                PrefsHelper.putString(_LoginActivity.this,"usericon","null");
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Encodes stage and member_id as a form string, writes it as the request body, and returns the
     * avatar field from the one-line JSON reply, or null on any exception. For member id 42 the
     * body is "stage=get_avatar&member_id=42" or the two pairs in the opposite order, because
     * HashMap iteration order is not fixed.
     */
    public final String getAvatarUrl(Customer customer){
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("stage", "get_avatar");
            map.put("member_id", String.valueOf(customer.getId()));
            StringBuilder postData = new StringBuilder();
            int i = 0;
            for (String key : map.keySet()) {
                try {
                    // The separator goes only before the second and later pairs.
                    if (i != 0)
                        postData.append('&');
                    postData.append(key);
                    postData.append('=');
                    postData.append(URLEncoder.encode(map.get(key), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                i++;
            }

            String urlCanshu = "https://" + "api.example" + "/index.php?file=api_avatar";
            URL url = new URL(urlCanshu);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Charset", "UTF-8");

            // Waits at most 10 seconds for data and 15 seconds to connect; either timeout throws
            // and leads to the null return.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            String urlParameters = postData.toString();
            Log.i("GETIMG", postData.toString());
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            // Reading the response code completes the request after the body has been written.
            Log.i("GETIMG", String.valueOf(connection.getResponseCode()));
            Log.i("GETIMG", connection.getResponseMessage());

            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line = br.readLine();

            JSONObject ltcnameobj = new JSONObject(line);
            String result = ltcnameobj.getString("result");
            // getString throws if avatar is missing, and that also ends in a null return through
            // the catch.
            String UrlAvatar = ltcnameobj.getString("avatar");

            connection.disconnect();
            return UrlAvatar;

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes the stored home, work and current location entries from wespeed_preferences,
     * applying each removal as a separate edit.
     */
    public final void clearSavedLocations(){
        SharedPreferences sp = getSharedPreferences("wespeed_preferences", MODE_PRIVATE);
        sp.edit().remove("USER_HOME_ADDRESS").apply();
        sp.edit().remove("USER_HOME_LAT").apply();
        sp.edit().remove("USER_HOME_LONG").apply();
        sp.edit().remove("USER_WORK_ADDRESS").apply();
        sp.edit().remove("USER_WORK_LAT").apply();
        sp.edit().remove("USER_WORK_LONG").apply();
        sp.edit().remove("USER_CURLOC_LAT").apply();
        sp.edit().remove("USER_CURLOC_LONG").apply();
    }



    /**
     * Does nothing when the dialog is null or already hidden, so success, failure and onDestroy
     * can all call it.
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Inflates the layout again and rebinds the click listeners, field references and the
     * auto-login switch; any view reference taken before this call points at the old layout.
     */
    public final void setupViews() {
        setContentView(R.layout._activity_login);
        findViewById(R.id.activity_login_loginbtn).setOnClickListener(this);
        findViewById(R.id.activity_login_signupbtn).setOnClickListener(this);
        findViewById(R.id.activity_login_fpwbtn).setOnClickListener(this);
        findViewById(R.id.activity_login_fbsignupbtn).setOnClickListener(this);
        phoneInput = (EditText) findViewById(R.id.activity_login_phone_input);
        passwordInput = (EditText) findViewById(R.id.activity_login_pw_input);
        autoLoginSwitch = (Switch) findViewById(R.id.activity_login_auto_cb);
        boolean autoLogin = PrefsHelper.getBoolean(this,"auto_login",true);
        Log.e("keeplogin", "keeplogin : " + autoLogin);
        // The state is restored before the listener is attached, so setting it does not write
        // auto_login back.
        autoLoginSwitch.setChecked(autoLogin);
        autoLoginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsHelper.putBoolean(_LoginActivity.this,"auto_login",isChecked);
            }
        });
    }


    /**
     * Starts the Facebook login with public_profile and email permissions, then registers the
     * callback. The result reaches that callback only because onActivityResult forwards it to
     * callbackManager.
     */
    public final void loginWithFacebook() {

        loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        List<String> permissions = new ArrayList<>();
        permissions.add("public_profile");
        permissions.add("email");
        loginManager.logInWithReadPermissions(this, permissions);

        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // On success, a Graph "me" request fetches id, name and email; only an HTTP 200
                // reply continues to the server login.
                Log.e("Robin FB DEBUG", "Facebook getToken: ***");
                // fetching the user's Facebook Profile.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    if (response.getConnection().getResponseCode() == 200) {
                                        long id = object.getLong("id");
                                        String name = object.getString("name");
                                        String email = object.optString("email");
                                        Log.e("Robin FB DEBUG", "Facebook id:" + id);
                                        Log.e("Robin FB DEBUG", "Facebook name:" + name);
                                        Log.e("Robin FB DEBUG", "Facebook email:" + email);

                                        // The server login sends the Facebook id and token in
                                        // place of phone and password, and it shares
                                        // jsonHttpResponseHandler, so loginResult handles both
                                        // logins. This path sets neither loginInProgress nor the
                                        // dialog.
                                        RequestParams params = new RequestParams();
                                        params.put("fbid", Long.toString(id));
                                        params.put("fbtoken", loginResult.getAccessToken().getToken());
                                        params.put("machine_id", "" + DeviceInfo.getMachineId(_LoginActivity.this));
                                        params.put("machine_type", "android");
                                        remoteService.sendWithCallback("&a=facebook_login", params, jsonHttpResponseHandler);
                                    }
                                } catch (IOException e) {
                                    ToastHelper.show(_LoginActivity.this, "FB登入失敗");
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                );
                // The fields parameter limits the Graph reply to the three values read above.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                ToastHelper.show(_LoginActivity.this, "已取消FB登入");
            }

            @Override
            public void onError(FacebookException exception) {
                ToastHelper.show(_LoginActivity.this, "FB登入失敗");
            }
        });
    }

    /**
     * The confirm button finishes the activity and the cancel button only closes the dialog.
     * exitDialog is assigned before show, so both click handlers can dismiss it.
     */
    public final void showExitDialog() {
        exitDialog = showWarnDialog(R.string.exit_tip, R.string.dialog_exit, R.string.dialog_cancel, new View.OnClickListener() {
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
        });
        exitDialog.show();
    }

    @Override
    public void onBackPressed() {
        // The back key never closes the screen directly; it always asks first.
        showExitDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the Facebook login result would never reach the registered
        // callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touching the background hides the keyboard for whichever view has focus; returning false
        // lets the event continue to normal handling.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return false;
    }
}
