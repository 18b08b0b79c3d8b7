/*
 * Lets a signed-in customer edit nickname, email, password, vehicle category and living area, and
 * posts the changes to the member_update action. onCreate fills the form from the customer
 * returned by customerRepository. Spinner position 0 counts as no choice, so a stored index n
 * appears at position n+1 and is sent back as position minus one. The submit handler validates the
 * input, rejects a form that matches the loaded record, builds a parameter string with
 * UrlParamBuilder and shows a progress dialog that responseHandler dismisses on every outcome. On
 * a reply whose "reponse" is 1, the edited customer is saved and the screen closes 300 ms later.
 */
package com.zensalia.wespeed.control;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;
import com.cyteLin.notify.UrlParamBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCustomerActivity extends BaseActivity {
    public EditText passwordEdit, passwordConfirmEdit, nicknameEdit, emailEdit;
    public Spinner carTypeSpinner, regionSpinner;
    public Customer customer;
    public ApiClient customerRepository;
    public ProgressDialog progressDialog;
    public Button updateButton;
    public boolean updating;
    /**
     * parseResponse yields null, so onSuccess reads the raw body itself. Both callbacks dismiss
     * progressDialog, so the submit handler must create the dialog before sending.
     */
    public BaseJsonHttpResponseHandler<Gson> responseHandler = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Gson errorResponse) {
            updating = false;
            progressDialog.dismiss();
            ToastHelper.show(UpdateCustomerActivity.this, "網絡異常");
        }

        @Override
        public Gson parseResponse(String rawJsonData, boolean isJsonArray) {
            return null;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonData, Gson response) {
            try {

                JSONObject jsonObject = new JSONObject(rawJsonData);
                // A missing or non-numeric "reponse" yields 0, which takes the error branch and
                // shows the decoded "error" text.
                int successCode = jsonObject.optInt("reponse");
                String msg = jsonObject.optString("error");
                Log.e("updatecheck", "successCode : " + successCode + " msg : " + msg + "\n rawresponse : " + jsonObject.toString());
                jsonObject.optLong("id");

                try {
                    // Decodes URL-encoded server text. If the charset is rejected, the raw text is
                    // shown instead.
                    msg = URLDecoder.decode(msg, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (successCode == 1) {
                    // customer holds the nickname, email, vehicle category and area set in the
                    // submit handler, so the saved record matches what was sent, apart from the
                    // password.
                    customerRepository.saveCustomer(customer);

                    // A handler on the main looper runs the toast, the dismissal and finish 300 ms
                    // later on the UI thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.show(UpdateCustomerActivity.this, "更新成功");
                            progressDialog.dismiss();
                            finish();
                        }
                    }, 300);
                } else {
                    // A server rejection leaves the form open so the user can correct it.
                    progressDialog.dismiss();
                    ToastHelper.show(UpdateCustomerActivity.this, "" + msg);
                }
            } catch (JSONException e) {
                // Malformed JSON closes the dialog but shows no message.
                updating = false;
                progressDialog.dismiss();
                e.printStackTrace();
            }
        }
    };
    public ImageButton backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_customer);

        this.passwordEdit = (EditText) findViewById(R.id.activity_update_password);
        this.passwordConfirmEdit = (EditText) findViewById(R.id.activity_update_password_1);
        this.nicknameEdit = (EditText) findViewById(R.id.activity_update_nickname);
        this.emailEdit = (EditText) findViewById(R.id.activity_update_email);
        this.updateButton = (Button) findViewById(R.id.activity_update_update_btn);
        this.carTypeSpinner = (Spinner) findViewById(R.id.activity_update_car_type);
        this.regionSpinner = (Spinner) findViewById(R.id.activity_update_region);

        // Both spinners list PrefsHelper arrays. The submit checks treat position 0 as no choice,
        // so stored indexes map to position index plus one.
        carTypeSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, PrefsHelper.vehicleCategories));
        regionSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, PrefsHelper.liveAreas));

        customerRepository = new ApiClient(new ActivityContext(this));
        //原載入App內之Customer資料
        Customer org = customerRepository.getCustomer();


        if (org != null) {
            // Concatenating with "" turns a null name into the text "null".
            nicknameEdit.setText("" + org.getName());
            // A null email, the text "null" or an empty email leaves the field empty with the
            // prompt as its hint.
            if (org.getEmail() == null || org.getEmail().equals("null") || org.getEmail().equals("")) emailEdit.setHint("請填寫電郵地址");
            else emailEdit.setText(org.getEmail());
            int selectedRegion = org.getLive_area();
            int selectedCar = org.getVehicle_category();
            // Stored values are zero-based, so a vehicle_category of 2 selects position 3 and a
            // stored -1 would select position 0.
            carTypeSpinner.setSelection(selectedCar + 1);
            regionSpinner.setSelection(selectedRegion + 1);
        }


        backButton = (ImageButton) findViewById(R.id.activity_update_customer_backbtn);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updating) return;
                String password = passwordEdit.getText().toString();
                String confirmPassword = passwordConfirmEdit.getText().toString();
                String nickname = nicknameEdit.getText().toString();
                String email = emailEdit.getText().toString();

                // Email is required. A password is optional and is checked only when something was
                // typed.
                if (email.isEmpty()) {
                    ToastHelper.show(UpdateCustomerActivity.this, "請填寫電郵地址");
                    return;
                }
                if (!password.isEmpty()) {
                    // A password of spaces only, such as "   ", is rejected. Any other password
                    // must equal the confirmation exactly.
                    if (password.trim().isEmpty()) {
                        ToastHelper.show(UpdateCustomerActivity.this, "請填寫密碼");
                        return;
                    }
                    if (!password.equals(confirmPassword)) {
                        ToastHelper.show(UpdateCustomerActivity.this, "輸入的密碼不一致");
                        return;
                    }

                }

                // Position 0 means no selection was made, for both the vehicle and the area
                // spinner.
                if (carTypeSpinner.getSelectedItemPosition() == 0) {
                    ToastHelper.show(UpdateCustomerActivity.this, "請選擇車輛類型");
                    return;
                }
                if (regionSpinner.getSelectedItemPosition() == 0) {
                    ToastHelper.show(UpdateCustomerActivity.this, "請選擇居住地區");
                    return;
                }

                /*如果使用者修改後之資料不變 toast 提醒用戶*/
                if (email.equals(org.getEmail())
                        && nickname.equals(org.getName())
                        && password.equals(org.getPassword())
                        && carTypeSpinner.getSelectedItemPosition() == org.getVehicle_category() + 1
                        && regionSpinner.getSelectedItemPosition() == org.getLive_area() + 1) {
                    // Reached only when every field equals the loaded record. Because the password
                    // is compared with org's, an empty password field counts as a change unless
                    // the stored password is also empty.
                    Log.i("Robin", "Nothing Changed");
                    Log.i("Robin", email + nickname + carTypeSpinner.getSelectedItemPosition() + regionSpinner.getSelectedItemPosition());
                    Log.i("Robin", "Org = " + org.getEmail() + org.getName() + org.getVehicle_category() + "+1" + regionSpinner.getSelectedItemPosition() + "+1");
                    ToastHelper.show(UpdateCustomerActivity.this, "請填寫新的資料");
                    return;
                }


                // Reads a fresh customer from customerRepository and applies the edits to it. The
                // area is set only after the parameters are built.
                customer = customerRepository.getCustomer();
                customer.setName(nickname);
                customer.setEmail(email);
                // Converts a position back to a stored index, so position 3 becomes
                // vehicle_category 2.
                customer.setVehicle_category(carTypeSpinner.getSelectedItemPosition() -1);

                String params = "";
                // The token goes under both "access_token" and "at". The token and id come from
                // the record loaded in onCreate, not from the fresh copy.
                params = UrlParamBuilder.append(params, "access_token", org.getAccess_token() + "");
                params = UrlParamBuilder.append(params, "at", org.getAccess_token() + "");
                params = UrlParamBuilder.append(params, "id", org.getId() + "");
                params = UrlParamBuilder.append(params, "name", nickname);
                params = UrlParamBuilder.append(params, "email", email);
                // The password pair is added only when a new password was typed, so an empty field
                // sends no password keys.
                if (!password.isEmpty()) {
                    params = UrlParamBuilder.append(params, "password", password);
                    params = UrlParamBuilder.append(params, "confirm_password", confirmPassword);
                }
                // Both indexes are sent as position minus one, matching the setters on customer.
                params = UrlParamBuilder.append(params, "vehicle_category", (carTypeSpinner.getSelectedItemPosition() - 1) + "");
                params = UrlParamBuilder.append(params, "live_area", (regionSpinner.getSelectedItemPosition() - 1) + "");
                customer.setLive_area(regionSpinner.getSelectedItemPosition() - 1);

                Log.i("Robindebug", "Info : " + org.getName());

                // Each submit creates a new dialog. The reply dismisses it, a success through the
                // delayed runnable.
                progressDialog = new ProgressDialog(UpdateCustomerActivity.this);
                progressDialog.setMessage("上傳中. . .");
                progressDialog.show();
                // remoteService comes from BaseActivity. The reply reaches responseHandler, which
                // reads the dialog created just above.
                remoteService.sendConcatenated("&a=member_update", params, responseHandler);
            }
        });
    }
}
