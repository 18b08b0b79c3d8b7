/*
 * Shows the user's profile screen: avatar, name, saved home and work addresses, a banner ad for
 * free users, and a list of past map searches read from the "SearchHistoryList" preference as Gson
 * JSON. onCreate loads that list, reverses it so the newest entry comes first, and fills each
 * entry's distance when the saved current location lies inside a fixed latitude/longitude box.
 * Taps and long presses on history are gated by vipManager.isFreeUser(), leading to the route map,
 * a delete dialog or an upgrade prompt. Deletions change the stored JSON and the in-memory list
 * together, and child activities report back through request and result codes handled in
 * onActivityResult.
 */
package com.zensalia.wespeed.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.zensalia.wespeed.model.MapHistory;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ImageUtil;
import com.cyteLin.notify.ToastHelper;
import com.cyteLin.notify.HistoryAdapter;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.cyteLin.notify.UserLevelInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class _Userinfo1Activity extends AppCompatActivity implements View.OnClickListener {

    public UserLevelInfo vipManager;
    public String userIconUrl = null;
    public ImageView logoImage;
    public ApiClient customerSession ;
    /**
     * Re-read from the ApiClient session on every refreshUserStatus call, so it reflects changes
     * made in child screens once this activity resumes.
     */
    public Customer customer;
    public String isVip;
    /**
     * Holds whichever of the three dialogs was shown last, so that onDestroy can dismiss it.
     */
    public AlertDialog dialog;

    public AdView topBanner;

    public ListView recentSearchList;
    public HistoryAdapter historyAdapter;
    /**
     * The in-memory history in display order, which is the stored order reversed; the adapter
     * shows this same list, so it must be changed in place and followed by notifyDataSetChanged.
     */
    public List<MapHistory> searchHistory = new ArrayList<>();
    public Button clearButton;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public TextView homeLocationText;
    public TextView workLocationText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_userinfo1);

        try {
            // UserLevelInfo's constructor can throw JSONException; it is rethrown unchecked so the
            // screen fails at once instead of continuing with a null vipManager that later
            // handlers dereference.
            vipManager = new UserLevelInfo(this);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        isVip = PrefsHelper.getString(this,"is_vip","");
        customerSession = new ApiClient(new ActivityContext(this));
        customer = customerSession.getCustomer();

        logoImage = (ImageView)findViewById(R.id.activity_home_logo);
        userIconUrl = PrefsHelper.getString(_Userinfo1Activity.this,"usericon","null");
        if(userIconUrl.equals("null")||userIconUrl==null || userIconUrl.equals("")){
            logoImage.setBackgroundResource(R.drawable.user_default);
        }else{
            // A non-empty stored icon URL is downloaded off the main thread; until it arrives the
            // view keeps its layout default.
            new BitmapLoadTask().execute(userIconUrl);
        }
        Log.i("Robin_id",String.valueOf(customer.getId()));

        // Puts the customer name on the status button; onResume calls this again, so the name is
        // also refreshed after returning from the profile editor.
        refreshUserStatus();

        initBannerAd();

        recentSearchList = (ListView) findViewById(R.id.activity_userinfo1_recentsearchlist);
        clearButton = (Button)findViewById(R.id.activity_userinfo1_clearbtn);
        clearButton.setOnClickListener(this);

        prefs = getSharedPreferences("wespeed_preferences", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        homeLocationText = (TextView)findViewById(R.id.activity_userinfo1_homelocationtext);
        workLocationText = (TextView)findViewById(R.id.activity_userinfo1_worklocationtext);
        // An address label is only filled once its key exists, so a fresh install keeps the
        // layout's own placeholder text.
        if(prefs.contains("USER_HOME_ADDRESS")){
            updateAddressLabel("home");
        }else{
            Log.e("debug_dana",
                    "LocationSetEnd - No home address found");
        }
        if(prefs.contains("USER_WORK_ADDRESS")){
            updateAddressLabel("work");
        }else{
            Log.e("debug_dana",
                    "LocationSetEnd - No work address found");
        }

        findViewById(R.id.activity_userinfo1_backbtn).setOnClickListener(this);
        findViewById(R.id.activity_userinfo1_homelayout).setOnClickListener(this);
        findViewById(R.id.activity_userinfo1_worklayout).setOnClickListener(this);
        findViewById(R.id.activity_userinfo1_userstatusbtn).setOnClickListener(this);

        Gson gson = new Gson();
        String jsonString = prefs.getString("SearchHistoryList", "");
        // An empty string means nothing was ever saved; in that case no adapter or list listeners
        // are set up and searchHistory stays the empty list from its initializer.
        if(!jsonString.equals("")){
            searchHistory = gson.fromJson(jsonString, new TypeToken<List<MapHistory>>(){}.getType());
            Log.e("debug_dana",
                    "search history size : " + String.valueOf(searchHistory.size()));
            // Stored entries are appended oldest first, so reversing puts the newest search at
            // position 0; removeHistoryItem relies on this to map positions back.
            Collections.reverse(searchHistory);

            // Coordinates are saved as the raw bits of a double in a long preference; a missing
            // key gives bits 0, which decode to 0.0.
            Double latDouble = Double.longBitsToDouble(
                    prefs.getLong("USER_CURLOC_LAT", 0));
            Double longDouble = Double.longBitsToDouble(
                    prefs.getLong("USER_CURLOC_LONG", 0));

            for (int i = 0; i < searchHistory.size(); i++) {
                // Distances are only computed when both coordinates fall inside the fixed box; a
                // missing location (0.0, 0.0) fails the latitude test, so every entry keeps
                // whatever distance it was stored with.
                if(!(latDouble < 22.153888890000001 | latDouble > 22.556666662) &&
                        !(longDouble < 113.82587 | longDouble > 114.441666667)){
                    float[] results = new float[1];
                    Location.distanceBetween(
                            latDouble, longDouble,
                            searchHistory.get(i).latitude,
                            searchHistory.get(i).longitude, results);
                    // distanceBetween gives metres; dividing by 1000, multiplying by 10, rounding
                    // and dividing by 10 gives kilometres to one decimal, e.g. 2345 m becomes
                    // 23.45, rounds to 23, and ends as 2.3.
                    searchHistory.get(i).distance = (double)Math.round(results[0] / 1000 * 10) / 10;
                    Log.e("debug_dana",
                            "distance: " + results[0]);
                }
            }


            historyAdapter = new HistoryAdapter(getApplicationContext(),
                    searchHistory
            );
            recentSearchList.setAdapter(historyAdapter);
            recentSearchList
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent,
                                                View view,
                                                int position,
                                                long id) {
                            // Paying users are routed from the current location to the tapped
                            // entry, which also closes this screen; free users only see the
                            // upgrade prompt.
                            if(!vipManager.isFreeUser()){
                                Double endLat = searchHistory.get(position).latitude;
                                Double endLong = searchHistory.get(position).longitude;
                                String endName = searchHistory.get(position).name;
                                startPathMapActivity(endLat,endLong,endName);
                            }else{
                                showVipUpgradeDialog(_Userinfo1Activity.this);
                            }
                        }
                    });
            recentSearchList
                    .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                       int position, long id) {
                            if(!vipManager.isFreeUser()){
                                showDeleteHistoryDialog(_Userinfo1Activity.this,position);
                            }else{
                                showVipUpgradeDialog(_Userinfo1Activity.this);
                            }
                            // Returning true consumes the long press so the normal item click does
                            // not also fire.
                            return true;
                        }
                    });
        }


    }

    @Override
    public void onDestroy() {
        // Dismissing a still-visible dialog before the activity is destroyed avoids Android's
        // leaked-window error.
        if ( dialog!=null && dialog.isShowing() ){
            dialog.dismiss();
        }
        super.onDestroy();
    }

    public void refreshUserStatus() {
        customerSession = new ApiClient(new ActivityContext(this));
        customer = customerSession.getCustomer();
        isVip = PrefsHelper.getString(this,"is_vip","");

        TextView userstatusbtn = ((TextView) findViewById(R.id.activity_userinfo1_userstatusbtn));
        UserLevelInfo userLevelInfo = this.vipManager;
        userLevelInfo.isFreeUser();
        userstatusbtn.setText(this.customer.getName());
    }

    /**
     * clear history
     */
    public final void clearSavedSearchHistory(){
        Gson gson = new Gson();
        String jsonString = prefs.getString("SearchHistoryList", "");
        List<MapHistory> list = gson.fromJson(jsonString,
                new TypeToken<List<MapHistory>>(){}.getType());
        list.clear();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SearchHistoryList", gson.toJson(list));
        editor.commit();
    }


    /**
     * delete single item in history
     * @param index position in the displayed list, which is the stored list reversed
     */
    public final void removeHistoryItem(int index){
        Gson gson = new Gson();
        String jsonString = prefs.getString("SearchHistoryList", "");
        List<MapHistory> list = gson.fromJson(jsonString,
                new TypeToken<List<MapHistory>>(){}.getType());
        // The displayed list is the stored list reversed, so display position i is stored index
        // size-1-i; with five stored items, tapping position 0 removes stored index 4, the newest
        // entry.
        list.remove(list.size() - 1 - index);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SearchHistoryList", gson.toJson(list));
        editor.commit();
    }

    /**
     * Asks for confirmation, then clears both the preference and the shown list; only reached from
     * the clear button when searchHistory is not empty, so historyAdapter has been created.
     */
    public void showClearHistoryDialog(){
        AlertDialog.Builder dialogBox = new AlertDialog.Builder(this);
        dialogBox.setTitle(getResources().getString(R.string.SYS_MSG));
        dialogBox.setMessage("你確定要刪除所有搜尋記錄嗎? " +
                "\n" +
                "\n 提示：長按記錄欄能刪除單頂記錄");
        //Yes
        dialogBox.setPositiveButton(
                getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Storage is cleared first, then the same list object the adapter holds,
                        // so the view and the preference stay in step.
                        clearSavedSearchHistory();
                        searchHistory.clear();
                        historyAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
        //No
        dialogBox.setNegativeButton(
                getResources().getString(
                        R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialog = dialogBox.create();
        dialog.show();
    }

    /**
     * The confirm handler uses the same position for the stored list and the reversed in-memory
     * list; removeHistoryItem does the index conversion, so the two removals hit the same search.
     */
    public void showDeleteHistoryDialog(Activity activity,int position){
        AlertDialog.Builder dialogBox = new AlertDialog.Builder(this);
        dialogBox.setTitle(getResources().getString(R.string.SYS_MSG));
        dialogBox.setMessage("你確定要刪除搜尋記錄嗎?");
        //Yes
        dialogBox.setPositiveButton(
                getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Must run before searchHistory.remove, as removeHistoryItem reads the
                        // stored list and does not depend on the in-memory one, while both
                        // removals use the position captured when the dialog opened.
                        removeHistoryItem(position);
                        searchHistory.remove(position);
                        historyAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
        //No
        dialogBox.setNegativeButton(
                getResources().getString(
                        R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialog = dialogBox.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Home and work both use request code 10; the child tells them apart by returning
            // result code 101 for home or 102 for work, which onActivityResult checks.
            case R.id.activity_userinfo1_homelayout:
                Intent homeIntent = new Intent(_Userinfo1Activity.this, _LocationsetUserActivity.class);
                homeIntent.putExtra("USER_LOCATION_SET","home");
                startActivityForResult(homeIntent, 10);
                break;

            case R.id.activity_userinfo1_worklayout:
                Intent workIntent = new Intent(_Userinfo1Activity.this, _LocationsetUserActivity.class);
                workIntent.putExtra("USER_LOCATION_SET","work");
                startActivityForResult(workIntent, 10);
                break;

            case R.id.activity_userinfo1_clearbtn:
                // With no history there is nothing to confirm, so a short toast is shown instead
                // of the dialog.
                if(searchHistory.isEmpty()){
                    ToastHelper.show(getApplicationContext(),
                        "沒有搜尋記錄");
                }else{
                    showClearHistoryDialog();
                }
                break;

            case R.id.activity_userinfo1_backbtn:
                finish();
                break;

            case R.id.activity_userinfo1_userstatusbtn:
                // Request code 502 pairs with result 503 in onActivityResult, which reloads the
                // avatar after the profile editor changes it.
                startActivityForResult(new Intent(_Userinfo1Activity.this, _Userinfo2Activity.class), 502);
                break;
        }
    }

    public final void initBannerAd(){
        try{
            String isVipStr  = PrefsHelper.getString(getApplicationContext(),
                    "is_vip","");
            isVipStr.equals("1");

            topBanner = (AdView) findViewById(R.id.activity_userinfo1_topadvbanner);
            // Free users get an ad request only after the Mobile Ads SDK reports initialization
            // complete; everyone else has the banner removed from layout with GONE.
            if(vipManager.isFreeUser()){

                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        topBanner.loadAd(adRequest);
                    }
                });

            }else{
                topBanner.setVisibility(View.GONE);
            }

        }catch(Exception e){
            Log.e("error_bannerinit",e.toString());
        }
    }


    /**
     * get home/work location from sharepreference
     * update UI
     */
    public void updateAddressLabel(String label){
        String tempAddress = "";
        if(label.equals("home")){
            tempAddress = prefs.getString("USER_HOME_ADDRESS","設定位置...");

        }else if(label.equals("work")){
            tempAddress = prefs.getString("USER_WORK_ADDRESS","設定位置...");
        }

        // Addresses longer than six characters keep their first five plus "...", e.g. a
        // seven-character address shows five characters and the ellipsis; one of exactly six is
        // shown whole.
        if(tempAddress.length() > 6){
            tempAddress = tempAddress.substring(0,5)+"...";
        }

        if (label == "home"){
            homeLocationText.setText(tempAddress);
        }else if(label == "work"){
            workLocationText.setText(tempAddress);
        }

        // FOR DEBUG

        Log.e("debug_dana",
                "LocationsetEnd - Home Address Format Output : "+
                        String.valueOf(Double.longBitsToDouble(
                                prefs.getLong("USER_HOME_LAT", 0)))
                        +", "+
                        String.valueOf(Double.longBitsToDouble(
                                prefs.getLong("USER_HOME_LONG", 0))));

        Log.e("debug_dana",
                "LocationsetEnd - Work Address Format Output : "+
                        String.valueOf(Double.longBitsToDouble(
                                prefs.getLong("USER_WORK_LAT", 0)))
                        +", "+
                        String.valueOf(Double.longBitsToDouble(
                                prefs.getLong("USER_WORK_LONG", 0))));
    }

    /**
     * call to start path map activity
     */
    public final void startPathMapActivity(Double endLat, Double endLong, String endName){
        // The route starts from the last saved current location, decoded from long bits the same
        // way as in onCreate.
        Double startLat = Double.longBitsToDouble(
                prefs.getLong("USER_CURLOC_LAT", 0));
        Double startLong = Double.longBitsToDouble(
                prefs.getLong("USER_CURLOC_LONG", 0));
        Log.e("debug_dana_main", "Route Start" + startLat+", " +startLong);
        Log.e("debug_dana_main", "Route End" +endLat+", " +endLong);
        Intent resultIntent =
                new Intent(_Userinfo1Activity.this, _PathMapActivity.class);
        // ACT_FROM tells the path map screen which caller opened it; START_NAME is a fixed label
        // for the current position.
        resultIntent.putExtra("ACT_FROM", "fromMain");
        resultIntent.putExtra("START_LAT", startLat);
        resultIntent.putExtra("START_LONG", startLong);
        resultIntent.putExtra("END_LAT", endLat);
        resultIntent.putExtra("END_LONG", endLong);
        resultIntent.putExtra("START_NAME", "目前位置");
        resultIntent.putExtra("END_NAME", endName);
        startActivity(resultIntent);
        // This screen is closed after launching the route, so back from the map does not return
        // here.
        _Userinfo1Activity
                .this.finish();
    }

    /**
     * get back callback from child activity,
     * update UI setting, show toast
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("debug_dana",
                "LocationEnd - SetHome onActivityResult" +
                 "requestCode"+requestCode+
                        "\n resultCode="+resultCode );
        // Result codes other than 101 and 102 under request 10 change nothing, so a cancelled
        // location picker leaves the labels as they were.
        if (requestCode == 10) {
            if (resultCode == 101) {
                Toast.makeText(getApplicationContext(),
                        "已更改你的屋企位置",Toast.LENGTH_SHORT).show();
                updateAddressLabel("home");
            }

            if (resultCode == 102) {
                Toast.makeText(getApplicationContext(),
                        "已更改你的公司位置",Toast.LENGTH_SHORT).show();
                updateAddressLabel("work");
            }
        }

        if (requestCode == 502 && resultCode == 503 ) {
            // Re-reads the icon URL saved by the profile editor and reloads the avatar, then
            // passes result 504 up to whichever screen opened this one so it can refresh too.
            String url = PrefsHelper.getString(_Userinfo1Activity.this,"usericon",null);
            new BitmapLoadTask().execute(url);
            setResult(504);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("Robin_info2", "ONRESUME");
        refreshUserStatus();
    }

    /**
     * Downloads and decodes an image from the first URL argument on a background thread, then sets
     * it as the avatar on the main thread.
     */
    public class BitmapLoadTask extends AsyncTask<String,String,Bitmap> {
        public Bitmap bitmap;

        @Override
        public Bitmap doInBackground(String... strings) {
            URL url = null;
            try {
                url = new URL(strings[0]);
                // decodeStream reads the whole connection stream; any malformed URL, network or
                // decode error leaves bitmap null instead of throwing.
                bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
            } catch (MalformedURLException e) {
                bitmap = null;
                Log.e("getbitmap","doInBackground - ERROR : " + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                bitmap = null;
                Log.e("getbitmap","doInBackground - ERROR : " + e.toString());
                e.printStackTrace();
            }catch (Exception e){
                bitmap = null;
                Log.e("getbitmap","doInBackground - ERROR : " + e.toString());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null result keeps the current avatar, so a failed download leaves the default or
            // previous image in place.
            if(bitmap != null){
                int PHOTO_SIZE = 70;
                // The downloaded image is passed through ImageUtil.toAvatarBitmap with a size of
                // 70 before display.
                logoImage.setImageBitmap(
                        ImageUtil.toAvatarBitmap(bitmap,
                        PHOTO_SIZE));
            }
        }
    }
    /**
     * Shown to free users who tap or long-press history; it has only a confirm button, which opens
     * VipMessageActivity using the activity passed in, and it shares the dialog field so onDestroy
     * can dismiss it.
     */
    public void showVipUpgradeDialog(Activity activity) {
        AlertDialog.Builder dialogBox = new AlertDialog.Builder(this);
        dialogBox.setTitle(getResources().getString(R.string.SYS_MSG));
        dialogBox.setMessage(getResources().getString(R.string.upgrade_vip));
        dialogBox.setPositiveButton(
                getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, VipMessageActivity.class);
                        _Userinfo1Activity.this.startActivity(intent);
                        dialog.dismiss();
                    }
                });
        dialog = dialogBox.create();
        dialog.show();
    }
}
