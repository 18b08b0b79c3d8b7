/*
 * Shows a menu of six traffic report types, five per-type sound toggles and a car-park lock, and
 * routes every tap through onClick. Each report tile starts _TrafficReport2Activity through the
 * shared reportIntent, with a REPORT_TYPE extra and request code 1033. When that screen returns
 * 1034, this screen passes it on as 1035 and closes. The car-park tile does one of two things: if
 * the car_park preference is unset, it opens a location picker whose 1001 result triggers
 * requestAddParking; if it is set, it asks for confirmation and then runs requestClearParking.
 * Both requests run on a background thread and post form fields; on success they switch to the UI
 * thread to call lockCarpark or unlockCarpark, which update the stored Customer, set result 1032
 * or 1031, and finish.
 */
package com.zensalia.wespeed.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the one click listener for the back button, the six report tiles, the five
 * sound toggles and the car-park tile; onClick tells them apart by view id.
 */
public class _TrafficReport1Activity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created once in onCreate and reused by every report tile and by the reward dialog; each use
     * overwrites REPORT_TYPE before starting it, so only the latest value is sent.
     */
    public Intent reportIntent;
    public AlertDialog dialog;
    /**
     * Mirrors the car_park preference. It is read at creation and read again on each car-park tap,
     * so a change made elsewhere is picked up before the tile decides what to do.
     */
    public boolean carParked=false;
    /**
     * Street and time come from the Customer at creation when parked, or from wespeed_preferences
     * on a 1001 result; lockCarpark stores the street, and the confirmation dialog shows both
     * values.
     */
    public String parkingStreet;
    public String parkingTime;
    /**
     * Set only in the 1001 branch of onActivityResult; lockCarpark calls toString on both, so it
     * depends on that branch having run first.
     */
    public Double parkingLog;
    public Double parkingLat;
    /**
     * String form of the current customer's id, sent as member_id in both parking requests.
     */
    public String memberId;

    public TextView typeState2Text;
    public TextView typeState3Text;
    public TextView typeState4Text;
    public TextView typeState5Text;
    public TextView typeState6Text;

    public ImageView soundIcon2;
    public ImageView soundIcon3;
    public ImageView soundIcon4;
    public ImageView soundIcon5;
    public ImageView soundIcon6;
    public LinearLayout soundLayout2;
    public LinearLayout soundLayout3;
    public LinearLayout soundLayout4;
    public LinearLayout soundLayout5;
    public LinearLayout soundLayout6;
    public LinearLayout carparkLayout;
    public ImageView carparkIcon;
    public TextView carparkText;
    public SharedPreferences prefs;
    public ApiClient customerRepository;
    /**
     * Cached copies of the disablereporttypeN preferences, refreshed by refreshSoundStates;
     * onClick passes the cached value to toggleSound, so the value must be current before a tap.
     */
    public boolean disableType2=false;
    public boolean disableType3=false;
    public boolean disableType4=false;
    public boolean disableType5=false;
    public boolean disableType6=false;
    public Customer customer;
    /**
     * Holds the read extra; the value show makes the first tile open the reward dialog instead of
     * a report. The default is the literal text null, not a null reference, so the equals check in
     * onClick never sees a null.
     */
    public String readMode="null";

    /**
     * The order matters: refreshSoundStates at the end needs the sound icons and state labels
     * already bound, and carparkIcon must be found before the locked icon is applied.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_trafficreport1);
        ((ImageButton)findViewById(R.id.activity_trafficreport1_backbtn)).setOnClickListener(this);
        customerRepository=new ApiClient(new ActivityContext(this));
        // The customer comes from ApiClient storage, and memberId is derived from it at once for
        // later requests.
        customer=customerRepository.getCustomer();
        memberId=String.valueOf(customer.getId());
        // Without the extra, readMode keeps its default, so every tile starts a report.
        if(getIntent().getStringExtra("read")!=null){
            readMode=getIntent().getStringExtra("read");
        }

        reportIntent=new Intent(this, _TrafficReport2Activity.class);


        // The car_park preference decides whether the stored parking details are loaded and
        // whether the car-park tile starts with the locked icon and label.
        carParked=PrefsHelper.getBoolean(getApplicationContext(), "car_park", false);
        if(carParked){
            parkingStreet=customer.getParking_street();
            parkingTime=customer.getParking_time();
        }
        ((ConstraintLayout)findViewById(R.id.activity_trafficreport1_replayout1)).setOnClickListener(this);
        ((ConstraintLayout)findViewById(R.id.activity_trafficreport1_replayout2)).setOnClickListener(this);
        ((ConstraintLayout)findViewById(R.id.activity_trafficreport1_replayout3)).setOnClickListener(this);
        ((ConstraintLayout)findViewById(R.id.activity_trafficreport1_replayout4)).setOnClickListener(this);
        ((ConstraintLayout)findViewById(R.id.activity_trafficreport1_replayout5)).setOnClickListener(this);
        ((ConstraintLayout)findViewById(R.id.activity_trafficreport1_replayout6)).setOnClickListener(this);

        typeState2Text=(TextView)findViewById(R.id.activity_trafficreport1_typestate2);
        typeState3Text=(TextView)findViewById(R.id.activity_trafficreport1_typestate3);
        typeState4Text=(TextView)findViewById(R.id.activity_trafficreport1_typestate4);
        typeState5Text=(TextView)findViewById(R.id.activity_trafficreport1_typestate5);
        typeState6Text=(TextView)findViewById(R.id.activity_trafficreport1_typestate6);

        soundIcon2 =(ImageView)findViewById(R.id.activity_trafficreport1_soundbtn2);
        soundLayout2=(LinearLayout)findViewById(R.id.activity_traffreport1_soundbtn2_lay);
        soundLayout2.setOnClickListener(this);
        soundIcon3 =(ImageView)findViewById(R.id.activity_trafficreport1_soundbtn3);
        soundLayout3=(LinearLayout)findViewById(R.id.activity_traffreport1_soundbtn3_lay);
        soundLayout3.setOnClickListener(this);
        soundIcon4 =(ImageView)findViewById(R.id.activity_trafficreport1_soundbtn4);
        soundLayout4=(LinearLayout)findViewById(R.id.activity_traffreport1_soundbtn4_lay);
        soundLayout4.setOnClickListener(this);
        soundIcon5 =(ImageView)findViewById(R.id.activity_trafficreport1_soundbtn5);
        soundLayout5=(LinearLayout)findViewById(R.id.activity_traffreport1_soundbtn5_lay);
        soundLayout5.setOnClickListener(this);
        soundIcon6 =(ImageView)findViewById(R.id.activity_trafficreport1_soundbtn6);
        soundLayout6=(LinearLayout)findViewById(R.id.activity_traffreport1_soundbtn6_lay);
        soundLayout6.setOnClickListener(this);
        carparkText=(TextView)findViewById(R.id.activity_trafficreport1_carpark_text);
        carparkLayout=(LinearLayout)findViewById(R.id.activity_trafficreport1_carpark_lay);
        carparkLayout.setOnClickListener(this);
        carparkIcon=(ImageView)findViewById(R.id.activity_trafficreport1_carpark_img);
        if(carParked){
            carparkIcon.setBackgroundResource(R.drawable.carpark_lock);
            carparkText.setText("泊車(已鎖定)");
        }
        // Brings the five sound icons and state labels into line with the stored preferences on
        // first display.
        refreshSoundStates();

    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Dismisses the car-park confirmation dialog if it is still shown, so it does not stay
        // attached to a destroyed activity.
        if(dialog!=null&&dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Shown in place of starting a report when readMode is show. The positive button starts the
     * speedTrap report without asking for a result and finishes this screen; the negative button
     * only closes the dialog.
     */
    public void showSnapshotRewardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.SYS_MSG));
        builder.setMessage(getResources().getString(R.string.snapshotreward_message));
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            //取消
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("前住報料", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportIntent.putExtra("REPORT_TYPE", "speedTrap");
                startActivity(reportIntent);
                dialog.dismiss();
                finish();
            }
        });

        AlertDialog ratealert = builder.create();
        ratealert.show();
    }

    public void confirmCancelCarpark(){

        // Returns silently only when both street and time are non-null and empty, as after a 1001
        // result with no stored address or date; a null value still passes this check and shows as
        // null in the message.
        if(parkingStreet!=null&&parkingTime!=null){
            if(parkingStreet.equals("")&&parkingTime.equals("")){
                return;
            }
        }

            AlertDialog.Builder b = new AlertDialog.Builder(this);// 聲明Alert對話盒
            b.setTitle(getResources().getString(R.string.SYS_MSG));
            String message="你現在泊車位置為："+parkingStreet+"\n泊車時間為："+parkingTime+"\n\n你是否要取消泊車？";
            b.setMessage(message);
            // 設定顯示的訊息

            b.setNegativeButton("取消泊車", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    callRequestClearParking(_TrafficReport1Activity.this);
                    dialog.dismiss(); // 刪除後關閉對話盒

                }
            });

            b.setPositiveButton("返回", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();

                }
            });
            // Kept in the field so onDestroy can dismiss it.
            dialog = b.create();
            dialog.show();

    }

    /**
     * Here state is the current disabled flag, so false stores true and true stores false for that
     * key. The icon set here is replaced at once by refreshSoundStates, which reads the preference
     * again. For example, with disableType3 false, disablereporttype3 becomes true, and the
     * refresh shows the off icon and makes typeState3Text visible.
     */
    public final void toggleSound(boolean state,String key,ImageView icon){
        Log.e("checksoundreport","state : "+state+" key : "+key+" View : "+icon.toString());
        if(state==false){
                PrefsHelper.putBoolean(_TrafficReport1Activity.this, key, true);
                icon.setBackgroundResource(R.drawable.sound_onbtn);
            }
        if(state==true){
                PrefsHelper.putBoolean(_TrafficReport1Activity.this, key, false);
               icon.setBackgroundResource(R.drawable.sound_offbtn);
            }
        refreshSoundStates();
    }

    /**
     * Runs on the UI thread after a successful clear request. It clears car_park and the four
     * parking fields on the stored Customer, sets car_park_message, sets car_park_time to null,
     * then returns result 1031 and closes.
     */
    public final void  unlockCarpark(){
        PrefsHelper.putBoolean(getApplicationContext(), "car_park", false);
        Customer customer = customerRepository.getCustomer();
        customer.setParking_lng(null);
        customer.setParking_lat(null);
        customer.setParking_street(null);
        customer.setParking_time(null);
        customerRepository.saveCustomer(customer);
        PrefsHelper.putBoolean(getApplicationContext(), "car_park_message", true);
        PrefsHelper.putString(getApplicationContext(), "car_park_time",  null);
        carparkIcon.setBackgroundResource(R.drawable.carpark_uplock);
        carparkText.setText("泊車");
        setResult(1031);
        finish();
    }
    /**
     * Posts type=clear and member_id as form fields on a new thread. Only the first response line
     * is parsed as JSON, and its result field chooses between unlockCarpark and an error toast.
     */
    public final void requestClearParking() {
        Thread t = new Thread(new Runnable() {

            // The request state lives in fields of the anonymous Runnable; result is assigned
            // after creation yet read by the nested UI Runnable, so it cannot be a captured local.
            HashMap<String, String> params = new HashMap<>();
            StringBuilder sb = new StringBuilder();
            StringBuilder server_url = new StringBuilder();
            HttpURLConnection conn;
            DataOutputStream dos;
            String result="";

            @Override
            public void run() {
                try {
                    params.put("type", "clear");
                    params.put("member_id", memberId);

                    // 設定 Request 物件的編碼為 UTF-8
                    int count = 0;
                    // Joins the pairs with & in HashMap iteration order and URL-encodes each
                    // value, giving for example type=clear&member_id=42, in either order.
                    for (String key : params.keySet()) {
                        try {
                            if (count != 0)
                                sb.append("&");
                            sb.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        count++;
                    }

                    // 設定欲連接的 URL
                    server_url.append("https://service.example/index.php?file=api_parking");
                    URL u = new URL(server_url.toString());

                    Log.i("carpark", u.toString());

                    // 開啟與此URL的連線
                    conn = (HttpURLConnection) u.openConnection();


                    // 宣告使用 POST 方式連線
                    // 预设使用GET方式进行请求
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept-Charset", "UTF-8");

                    // 設定可以輸出資料出去
                    conn.setDoOutput(true);
                    // 設定可以從連線中取得資料
                    conn.setDoInput(true);
                    // 不使用暫存區
                    conn.setUseCaches(false);

                    String json = sb.toString();
                    Log.i("carpark", sb.toString());

                    // writeBytes keeps only the low byte of each char, which is enough here
                    // because URLEncoder output is plain ASCII.
                    dos = new DataOutputStream(conn.getOutputStream());
                    dos.writeBytes(json);
                    dos.flush();
                    dos.close();

                    Log.i("carpark", String.valueOf(conn.getResponseCode()));
                    Log.i("carpark", conn.getResponseMessage());

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn
                            .getInputStream(), "UTF-8"));
                    // Only the first line is read. A null line becomes an empty string, which the
                    // JSONObject constructor rejects with a JSONException, and that lands in the
                    // catch.
                    String message = br.readLine();

                    JSONObject responseJson = new JSONObject(message == null ? "" : message);
                    result = responseJson.getString("result");
                    Log.e("carpark", "result : " + result);
                    // Views, toasts and finish must be touched on the main thread, so the outcome
                    // is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(result.equals("success")){
                                callUnlockCarpark(_TrafficReport1Activity.this);
                            }else{
                                ToastHelper.show(_TrafficReport1Activity.this, "網絡異常");
                            }
                        }
                    });
                    // 中斷連線
                    conn.disconnect();
                } catch (IOException | JSONException e) {
                    // Network and parse failures are only printed; the screen and the parking
                    // state stay unchanged.
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Branches on resultCode alone, not on requestCode: 1001 from the location picker starts the
     * add request, 1002 is only logged, and 1034 from the report screen is passed on as 1035
     * before closing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String MOVELOCATION = "SetUserLocation";
        Log.i(MOVELOCATION, "onActivityResultrequestCode" + requestCode
                + "\n resultCode=" + resultCode);
        if (resultCode == 1001) {

            prefs=getSharedPreferences("wespeed_preferences", MODE_PRIVATE);

            // Coordinates are stored as the raw long bits of a double; a missing key gives 0 bits,
            // which decodes to 0.0.
            parkingLat = Double.longBitsToDouble(prefs.getLong("CARPARK_LAT",0));
            parkingLog = Double.longBitsToDouble(prefs.getLong("CARPARK_LONG",0));
            parkingStreet= prefs.getString("CARPARK_ADDRESS","");
            parkingTime= prefs.getString("CARPARK_DATE","");
            Log.e("Carpark","Loc : "+parkingStreet+" CARPARK_LAT : "+parkingLat+" CARPARK_LONG : "+parkingLog+" DATE : "+parkingTime);

                        // String.valueOf renders the two Doubles for the form; lockCarpark later
                        // reuses the same fields, so what is stored matches what was sent.
                        requestAddParking(String.valueOf(parkingLog),String.valueOf(parkingLat),parkingStreet);


        } else if (resultCode == 1002) {
            Log.e("LocationsetReport","User didnt set move location of report");
        }
        // A separate if rather than an else branch, but 1034 cannot also match 1001 or 1002.
        if (resultCode == 1034) {
            Log.e("reportupdate","1033updated");
            // Pass the report result back to the caller
            setResult(1035);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts type=add with member_id, lng, lat and street_name on a new thread. On success, the
     * server's parking_time is handed to lockCarpark.
     */
    public final void requestAddParking(String lng, String lat,String streetName) {
        Thread t = new Thread(new Runnable() {

            HashMap<String, String> params = new HashMap<>();
            StringBuilder sb = new StringBuilder();
            StringBuilder server_url = new StringBuilder();
            HttpURLConnection conn;
            DataOutputStream dos;
            String result="";
            // Hides the activity's parkingTime field inside the Runnable; the server's time
            // reaches the activity only as lockCarpark's argument.
            String parkingTime="";

            @Override
            public void run() {
                try {
                    params.put("type", "add");
                    params.put("member_id", memberId);
                    params.put("lng", lng);
                    params.put("lat", lat);
                    params.put("street_name", streetName);

                    // 設定 Request 物件的編碼為 UTF-8
                    int count = 0;
                    for (String key : params.keySet()) {
                        try {
                            if (count != 0)
                                sb.append("&");
                            // Same form encoding as the clear request; an empty street name is
                            // sent as street_name= with no value.
                            sb.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        count++;
                    }

                    // 設定欲連接的 URL
                    server_url.append("https://service.example/index.php?file=api_parking");
                    URL u = new URL(server_url.toString());

                    Log.i("carpark", u.toString());

                    // 開啟與此URL的連線
                    conn = (HttpURLConnection) u.openConnection();


                    // 宣告使用 POST 方式連線
                    // 预设使用GET方式进行请求
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept-Charset", "UTF-8");

                    // 設定可以輸出資料出去
                    conn.setDoOutput(true);
                    // 設定可以從連線中取得資料
                    conn.setDoInput(true);
                    // 不使用暫存區
                    conn.setUseCaches(false);

                    String json = sb.toString();
                    Log.i("carpark", sb.toString());

                    dos = new DataOutputStream(conn.getOutputStream());
                    dos.writeBytes(json);
                    dos.flush();
                    dos.close();

                    Log.i("carpark", String.valueOf(conn.getResponseCode()));
                    Log.i("carpark", conn.getResponseMessage());

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn
                            .getInputStream(), "UTF-8"));
                    String message = br.readLine();

                    JSONObject responseJson = new JSONObject(message == null ? "" : message);
                    result = responseJson.getString("result");
                    // getString throws if parking_time is missing, so a response without it goes
                    // to the catch instead of reaching the error-toast branch.
                    parkingTime = responseJson.getString("parking_time");

                    Log.e("carpark", "result : " + result + " park time : " + parkingTime);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A result other than success or error does nothing.
                            if(result.equals("success")){
                                callLockCarpark(_TrafficReport1Activity.this,parkingTime);
                            }else if(result.equals("error")){
                                 ToastHelper.show(_TrafficReport1Activity.this, "網絡異常");
                            }
                        }
                    });
                    // 中斷連線
                    conn.disconnect();
                } catch (IOException | JSONException e) {
                    ToastHelper.show(getApplicationContext(), "發生異常錯誤");
                    e.printStackTrace();
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * For each type from 2 to 6, reads disablereporttypeN (default false) into the cached flag. A
     * disabled type shows the off icon and its state label; otherwise it shows the on icon, and
     * INVISIBLE hides the label while keeping its layout space.
     */
    public final void refreshSoundStates(){
        disableType2=PrefsHelper.getBoolean(this, "disablereporttype2", false);
        if(disableType2){
            soundIcon2.setBackgroundResource(R.drawable.sound_offbtn);
            typeState2Text.setVisibility(View.VISIBLE);
        }else{
            soundIcon2.setBackgroundResource(R.drawable.sound_onbtn);
            typeState2Text.setVisibility(View.INVISIBLE);
        }
        disableType3=PrefsHelper.getBoolean(this, "disablereporttype3", false);
        if(disableType3){
            soundIcon3.setBackgroundResource(R.drawable.sound_offbtn);
            typeState3Text.setVisibility(View.VISIBLE);
        }else{
            soundIcon3.setBackgroundResource(R.drawable.sound_onbtn);
            typeState3Text.setVisibility(View.INVISIBLE);
        }
        disableType4=PrefsHelper.getBoolean(this, "disablereporttype4", false);
        if(disableType4){
            soundIcon4.setBackgroundResource(R.drawable.sound_offbtn);
            typeState4Text.setVisibility(View.VISIBLE);
        }else{
            soundIcon4.setBackgroundResource(R.drawable.sound_onbtn);
            typeState4Text.setVisibility(View.INVISIBLE);
        }
        disableType5=PrefsHelper.getBoolean(this, "disablereporttype5", false);
        if(disableType5){
            soundIcon5.setBackgroundResource(R.drawable.sound_offbtn);
            typeState5Text.setVisibility(View.VISIBLE);
        }else{
            soundIcon5.setBackgroundResource(R.drawable.sound_onbtn);
            typeState5Text.setVisibility(View.INVISIBLE);
        }
        disableType6=PrefsHelper.getBoolean(this, "disablereporttype6", false);
        if(disableType6){
            soundIcon6.setBackgroundResource(R.drawable.sound_offbtn);
            typeState6Text.setVisibility(View.VISIBLE);
        }else{
            soundIcon6.setBackgroundResource(R.drawable.sound_onbtn);
            typeState6Text.setVisibility(View.INVISIBLE);
        }

    }

    public void onClick(View v) {

        // The report tiles all share reportIntent and request code 1033; only tile 1 checks
        // readMode.
        switch (v.getId()) {

            case R.id.activity_trafficreport1_backbtn:
                finish();
                break;
            case R.id.activity_trafficreport1_replayout1:
                // In show mode, break leaves the switch before any report is started.
                if(readMode.equals("show")){
                    showSnapshotRewardDialog();
                    break;
                }
                reportIntent.putExtra("REPORT_TYPE", "speedTrap");
                startActivityForResult(reportIntent,1033);
                break;
            case R.id.activity_trafficreport1_replayout2:
                reportIntent.putExtra("REPORT_TYPE", "police");
                startActivityForResult(reportIntent,1033);
                Log.e("1118debug","onclick");
                break;
            case R.id.activity_trafficreport1_replayout3:
                reportIntent.putExtra("REPORT_TYPE", "accident");
                startActivityForResult(reportIntent,1033);

                break;
            case R.id.activity_trafficreport1_replayout4:
                reportIntent.putExtra("REPORT_TYPE", "congestion");
                startActivityForResult(reportIntent,1033);
                break;
            case R.id.activity_trafficreport1_replayout5:
                reportIntent.putExtra("REPORT_TYPE", "danger");
                startActivityForResult(reportIntent,1033);
                break;
            case R.id.activity_trafficreport1_replayout6:
                reportIntent.putExtra("REPORT_TYPE", "roadblock");
                startActivityForResult(reportIntent,1033);
                break;
            case R.id.activity_traffreport1_soundbtn2_lay:
                // Each toggle passes its cached flag, its preference key and its icon.
                toggleSound(disableType2,"disablereporttype2",soundIcon2);
                break;
            case R.id.activity_traffreport1_soundbtn3_lay:
                toggleSound(disableType3,"disablereporttype3",soundIcon3);
                break;
            case R.id.activity_traffreport1_soundbtn4_lay:
                toggleSound(disableType4,"disablereporttype4",soundIcon4);
                break;
            case R.id.activity_traffreport1_soundbtn5_lay:
                toggleSound(disableType5,"disablereporttype5",soundIcon5);
                break;
            case R.id.activity_traffreport1_soundbtn6_lay:
                toggleSound(disableType6,"disablereporttype6",soundIcon6);
                break;
            case R.id.activity_trafficreport1_carpark_lay:
                // Reads the preference again instead of trusting the field, then either confirms
                // clearing or opens the location picker with request code 651, whose 1001 result
                // leads to requestAddParking.
                carParked=PrefsHelper.getBoolean(getApplicationContext(), "car_park", false);
                if(carParked){
                    confirmCancelCarpark();
                }else{
                    Intent intent=new Intent(getApplicationContext(), _MovelocationSetActivity.class);
                    intent.putExtra("MOVETOSET_LOCATION_STATE","carpark");
                    startActivityForResult(intent,651);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Static forwarders used from the anonymous listeners and runnables; each one calls the
     * matching instance method on the given activity.
     */
    public static void callRequestClearParking(_TrafficReport1Activity rp1){
        rp1.requestClearParking();
    }
    public static void callUnlockCarpark(_TrafficReport1Activity rp1){
        rp1.unlockCarpark();
    }
    public static void callLockCarpark(_TrafficReport1Activity rp1,String timeString){
        rp1.lockCarpark(timeString);
    }
    /**
     * Runs on the UI thread after a successful add. It needs parkingLog and parkingLat from the
     * 1001 branch and writes them, the street and the server's time into the stored Customer. It
     * then sets car_park, shows the locked state, returns 1032 and closes.
     */
    public final void lockCarpark(String timeString){
        PrefsHelper.putBoolean(getApplicationContext(), "car_park", true);
        Customer customer = customerRepository.getCustomer();
        customer.setParking_lng(parkingLog.toString());
        customer.setParking_lat(parkingLat.toString());
        customer.setParking_street(parkingStreet);
        customer.setParking_time(timeString);
        customerRepository.saveCustomer(customer);
        carparkIcon.setBackgroundResource(R.drawable.carpark_lock);
        carparkText.setText("泊車(已鎖定)");
        // Reads back the flag written just above, so carParked is true here.
        carParked=PrefsHelper.getBoolean(getApplicationContext(), "car_park", true);
        setResult(1032);
        finish();

    }
}
