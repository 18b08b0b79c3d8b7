/*
 * A registration form. On submit it validates the text inputs in a fixed order, packs them and the
 * spinner choices into a parameter string, and sends it through remoteService. If the reply's
 * "reponse" is 1, it builds a Customer from the submitted values and the returned id, passes it to
 * _SignupVerifyActivity and closes the form. Otherwise it shows the server's decoded error
 * message. Each spinner has a disabled placeholder at index 0, and every choice is sent as its
 * position minus one, so an unchosen field becomes -1.
 */
package com.zensalia.wespeed.control;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.cyteLin.notify.AppSignatureHelper;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.ToastHelper;
import com.cyteLin.notify.UrlParamBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class _SignupActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These fields are filled from the inputs at submit time and read again by createCustomer when
     * the reply arrives, so they must be set before the request is sent.
     */
    public String phone, password, confirmPassword, nickname, email;
    public int liveArea;

    public Spinner genderSpinner;
    public Spinner vehicleSpinner;
    public Spinner areaSpinner;
    public EditText phoneInput;
    public EditText passwordInput;
    public EditText confirmPasswordInput;
    public EditText nicknameInput;
    public EditText emailInput;
    public CheckBox agreeCheckBox;
    public Button agreeDocButton;

    /**
     * The first app signature, taken in onCreate; it is added as the "hash" parameter only when
     * non-null.
     */
    public String hashKey;



    public BaseJsonHttpResponseHandler<Gson> registerCallback = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public Gson parseResponse(String rawJsonData, boolean isFailure) {

            // Returning null leaves the typed response unused; onSuccess works from the raw text.
            return null;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Gson response) {

            int reponse;
            String error;
            long id;

            try {
                Log.e("debug_dev", "rawJsonResponse:" + rawJsonResponse);
                JSONObject jsonObj = new JSONObject(rawJsonResponse);
                // The opt getters return defaults instead of throwing: a missing "reponse" gives
                // 0, so it takes the error branch; a missing "id" gives 0; and a missing "error"
                // gives an empty string.
                reponse = jsonObj.optInt("reponse");
                error = jsonObj.optString("error");
                id = jsonObj.optLong("id");
                try{
                    // The server's error text is URL-decoded as UTF-8. If that encoding is
                    // reported as unsupported, the undecoded text is kept.
                    error = URLDecoder.decode(error, "utf-8");
                }
                catch (UnsupportedEncodingException ex){
                    ex.printStackTrace();
                }


                // Only a value of exactly 1 counts as success. Calling finish() after starting the
                // verify screen removes the form from the back stack.
                if (reponse == 1){
                    Intent switchintent = new Intent(_SignupActivity.this, _SignupVerifyActivity.class);
                    switchintent.putExtra("sms_customer", createCustomer(id));
                    _SignupActivity.this.startActivity(switchintent);
                    _SignupActivity.this.finish();
                }
                else {
                    // When the server sent no "error", this toast is empty.
                    ToastHelper.show(_SignupActivity.this, "" + error);
                }
            } catch (JSONException ex) {
                // A body that is not valid JSON is only logged, so the user sees no message.
                ex.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, String rawJsonData, Gson errorResponse) {
            // This handles transport or HTTP failures, as distinct from a server reply reporting
            // an error.
            ToastHelper.show(_SignupActivity.this, "網絡異常");
        }
    };

    /**
     * Builds the Customer from the submit-time fields. Sex and vehicle category are re-read from
     * the spinners now, but live area uses the value saved at submit. For example, gender position
     * 2 gives sex 1, and the placeholder gives -1.
     */
    public final Customer createCustomer(long id){
        Customer c = new Customer();
        c.setId(id);
        c.setName(nickname);
        c.setEmail(email);
        c.setSex(genderSpinner.getSelectedItemPosition() - 1);
        c.setTel(phone);
        c.setLive_area(liveArea);
        c.setVehicle_category(vehicleSpinner.getSelectedItemPosition() - 1);
        return c;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.activity_signup_confirmbtn:
                String msg = "";
                phone = phoneInput.getText().toString();
                password = passwordInput.getText().toString();
                confirmPassword = confirmPasswordInput.getText().toString();
                nickname = nicknameInput.getText().toString();
                email = emailInput.getText().toString();

                // The first failing check wins and only its message is shown. Phone and password
                // are tested after trimming, the nickname is tested untrimmed, and the email is
                // not checked at all; for example, a phone of "   " triggers the phone message.
                if (phone.trim().isEmpty()){
                    msg = "請填寫電話號碼";
                }
                else if (password.trim().isEmpty()) {
                    msg = "請填寫密碼";
                }
                else if (!password.equals(confirmPassword)){
                    msg = "輸入的密碼不一致";
                }
                else if (nickname.isEmpty()){
                    msg = "請填寫你的稱呼";
                }
                else if (!agreeCheckBox.isChecked()){
                    msg = "請閱讀並同意WeSpeed章程及隱私政策聲明";
                }
                else {
                    // UrlParamBuilder.append returns the grown string, so each result must be
                    // reassigned for the parameter to be kept.
                    String params = "";
                    params = UrlParamBuilder.append(params, "tel", phone);
                    params = UrlParamBuilder.append(params, "name", nickname);
                    params = UrlParamBuilder.append(params, "email", email);
                    params = UrlParamBuilder.append(params, "password", password);
                    params = UrlParamBuilder.append(params, "confirm_password", confirmPassword);
                    // Subtracting one maps the placeholder to -1 and the first real option to 0.
                    params = UrlParamBuilder.append(params, "vehicle_category", "" + (vehicleSpinner.getSelectedItemPosition() - 1));
                    // liveArea is saved in a field so that createCustomer later reports the same
                    // area that was sent here.
                    liveArea = areaSpinner.getSelectedItemPosition() - 1;
                    params = UrlParamBuilder.append(params, "live_area", "" + liveArea);
                    params = UrlParamBuilder.append(params, "sex", "" + (genderSpinner.getSelectedItemPosition() - 1));
                    if (hashKey != null){
                        params = UrlParamBuilder.append(params, "hash", hashKey);
                    }
                    params = UrlParamBuilder.append(params, "device", "android");

                    // The early return skips the toast below, which only runs when validation has
                    // set a message.
                    remoteService.sendConcatenated("&a=member_register", params, registerCallback);
                    return;
                }
                ToastHelper.show(this, msg);
                break;

            case R.id.activity_signup_useragreedoc:
                // Opens _AboutActivity for the terms link.
                navigateTo(_AboutActivity.class);
                break;

            case R.id.activity_signup_backbtn:
                this.finish();
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_signup);

        Button confirmBtn = findViewById(R.id.activity_signup_confirmbtn);
        confirmBtn.setOnClickListener(this);

        ImageButton backBtn = findViewById(R.id.activity_signup_backbtn);
        backBtn.setOnClickListener(this);

        agreeCheckBox = (CheckBox)findViewById(R.id.activity_signup_useragreecheck);

        phoneInput = (EditText)findViewById(R.id.activity_signup_phone_input);
        passwordInput = (EditText)findViewById(R.id.activity_signup_pwinput);
        confirmPasswordInput = (EditText)findViewById(R.id.activity_signup_pwconfirminput);
        nicknameInput = (EditText)findViewById(R.id.activity_signup_nicknameinput);
        emailInput = (EditText)findViewById(R.id.activity_signup_emailinput);

        agreeDocButton = (Button)findViewById(R.id.activity_signup_useragreedoc);
        agreeDocButton.setOnClickListener(this);

        // AppSignatureHelper computes the signatures; the first one is logged and then fetched
        // again to store in hashKey.
        AppSignatureHelper helper = new AppSignatureHelper(this);
        Log.i("SmsReceiver", "HashKey: " + helper.getAppSignatures().get(0));
        hashKey = helper.getAppSignatures().get(0);

        genderSpinner = (Spinner)findViewById(R.id.activity_signup_gender_spinner);
        vehicleSpinner = (Spinner)findViewById(R.id.activity_signup_cartype_spinner);
        areaSpinner = (Spinner)findViewById(R.id.activity_signup_area_spinner);

        //Options
        String[] gender = { "請選擇性別(可選填)", "男", "女" };
        // Index 0 is the placeholder, followed by 18 districts, so the "live_area" values sent
        // range from -1 to 17.
        String[] area = { "請選擇居住地區(可選填)", "中西區", "灣仔區", "東區", "南區", "油尖旺區", "深水埗區",
                "九龍城區", "黃大仙區", "觀塘區", "葵青區", "荃灣區", "屯門區", "元朗區", "北區", "大埔區",
                "沙田區", "西貢區", "離島區" };
        // One placeholder plus five vehicle types, so the "vehicle_category" values sent range
        // from -1 to 4.
        String[] vehicle = {"請選擇車輛類型(可選填)", "私家車", "電單車", "巴士/小巴", "的士", "貨車"};

        //Gender Adapter
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(
                this, R.layout._spinner_item, gender) {

            @Override
            public boolean isEnabled(int position){
                // Disabling position 0 keeps the placeholder from being picked in the dropdown,
                // though it is still the initial selection.
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) v;
                // In the open dropdown, the placeholder row is drawn gray and every other row
                // white.
                int color = (position == 0 && v != null) ? Color.GRAY : Color.WHITE;
                tv.setTextColor(color);
                return v;
            }
        };
        // This changes only the dropdown row layout; the closed spinner still uses
        // R.layout._spinner_item.
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        //Area Adapter
        ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(
                this, R.layout._spinner_item, area) {

            @Override
            public boolean isEnabled(int position){
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) v;
                int color = (position == 0 && v != null) ? Color.GRAY : Color.WHITE;
                tv.setTextColor(color);
                return v;
            }
        };
        areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        areaSpinner.setAdapter(areaAdapter);

        //Vehicle Adapter
        ArrayAdapter<String> vehicleAdapter = new ArrayAdapter<String>(
                this, R.layout._spinner_item, vehicle) {

            @Override
            public boolean isEnabled(int position){
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) v;
                int color = (position == 0 && v != null) ? Color.GRAY : Color.WHITE;
                tv.setTextColor(color);
                return v;
            }
        };
        vehicleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleSpinner.setAdapter(vehicleAdapter);

        // Same handling as for the area and vehicle spinners: when position 0 is selected, which
        // happens at startup, the closed spinner's visible text is dimmed.
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner spinner = (Spinner)parent;
                // parent.getChildAt(0) is the view showing the current selection; "#60000000" is a
                // translucent black used to dim the placeholder.
                if (position == 0 && parent != null){
                    ((TextView)parent.getChildAt(0)).setTextColor(Color.parseColor("#60000000"));
                }
                }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same placeholder dimming as for gender.
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner spinner = (Spinner)parent;
                if (position == 0 && parent != null){
                    ((TextView)parent.getChildAt(0)).setTextColor(Color.parseColor("#60000000"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same placeholder dimming as for gender.
        vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner spinner = (Spinner)parent;
                if (position == 0 && parent != null){
                    ((TextView)parent.getChildAt(0)).setTextColor(Color.parseColor("#60000000"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
