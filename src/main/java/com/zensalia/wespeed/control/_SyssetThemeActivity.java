/*
 * Theme picker screen that shows four theme entries, marks the stored one in red and shows a
 * preview image for it. Tapping one of the first three entries goes through selectTheme.
 * selectTheme checks the user's entitlement in UserLevelInfo, then either stores the theme key and
 * skin flag through PrefsHelper or shows an upgrade dialog, and finally redraws from the stored
 * values with applyThemeColors. Images are set as background resources on newer SDKs and as
 * downsampled bitmaps on SDK 24 and below. The on-screen back button compares the stored theme
 * with the one read on entry, while the system back key always goes through
 * UserLevelInfo.launchMain.
 */
package com.zensalia.wespeed.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.UserLevelInfo;

import org.json.JSONException;

public class _SyssetThemeActivity extends AppCompatActivity implements View.OnClickListener {
    //theme declare
    public LinearLayout theme1, theme2, theme3, theme4;
    public ImageView theme1img, theme2img, theme3img, theme4img;
    public ImageView previewer;

    //backbtn declare
    public ImageButton backBtn;

    //text declare
    public TextView text1, text2, text3, text4;
    public TextView themeText;

    public LinearLayout themeLayer1;

    public UserLevelInfo mUserLevelInfo;
    public AlertDialog mAlertDialog;

    /**
     * Theme key read on entry, or amap if none is stored. confirmExit compares it with the stored
     * key to decide how to leave.
     */
    public String currentTheme;
    /**
     * Read once in onCreate. applyThemeColors reads vip_skin again itself.
     */
    public Boolean vipSkin;
    public boolean legacyVersion = false;

    /**
     * Reads the bounds in options, so a decode with inJustDecodeBounds must run first. maxDim
     * limits width and maxSide limits height; each ratio is rounded and the smaller one wins.
     * Example: height 400, width 300, both limits 100 gives ratios 4 and 3, so 3, which yields
     * about 133 by 100. Images within both limits keep 1. A ratio that rounds to 0 returns 0,
     * which BitmapFactory treats like 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int maxDim, int maxSide) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > maxSide || width > maxDim) {
            final int halfHeight = Math.round((float) height / (float) maxSide);
            final int halfWidth = Math.round((float) width / (float) maxDim);
            inSampleSize = (halfHeight < halfWidth) ? halfHeight : halfWidth;
        }
        return inSampleSize;
    }

    /**
     * Decodes twice. The first decode, with inJustDecodeBounds, only fills outWidth and outHeight
     * without allocating pixels; the second decodes at the computed sample size and returns the
     * bitmap.
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resourceID, int maxDim, int maxSide) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resourceID, options);
        options.inSampleSize = calculateInSampleSize(options, maxDim, maxSide);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resourceID, options);
    }

    /**
     * Both buttons cancel the dialog and call refreshPreview. That redraws from the stored theme
     * and undoes any highlight set before the entitlement check failed, such as the red text and
     * preview from a theme3 click.
     */
    public final void showUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("請升級會員以提供更多功能");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "確定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        refreshPreview(_SyssetThemeActivity.this);
                    }
                });
        builder.setNeutralButton("查詢升級VIP轉換主題內容", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                refreshPreview(_SyssetThemeActivity.this);
                // Opens the link with ACTION_VIEW, so the system chooses which app handles it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://api.whatsapp.com/send?phone=" + "85200000000" + "&text=" + "查詢升級VIP轉換主題內容"));
                startActivity(browserIntent);
            }
        });

        // This later call replaces the setCancelable(true) above. Only the two buttons can close
        // the dialog, so the preview is always refreshed.
        builder.setCancelable(false);

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Leaving for the main screen is handed to UserLevelInfo.launchMain.
     */
    public final void returnToMain() {
            mUserLevelInfo.launchMain(_SyssetThemeActivity.this);
    }

    /**
     * super finishes the activity, then main is launched. Unlike confirmExit, this path compares
     * no themes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        returnToMain();
    }

    /**
     * Shown for the fourth entry instead of storing a theme. The download button opens a page in
     * the browser, and the confirm button's listener is empty, so that button only closes the
     * dialog, as AlertDialog does after a button click.
     */
    public final void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.SYS_MSG));
        builder.setMessage("請前往下載「地圖導航版本」\n並需要升級付費購買增值服務");

        DialogInterface.OnClickListener toVIP = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        builder.setNeutralButton("下載", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://app-download.example/apk/"));
                startActivity(browserIntent);
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.confirm), toVIP);

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * If the entry theme equals the stored one, only this screen finishes; otherwise launchMain
     * runs. If no theme was ever stored, currentTheme is amap and the stored read gives "", so the
     * two differ and launchMain runs.
     */
    public final void confirmExit(){
        if (currentTheme.equals(PrefsHelper.getString(_SyssetThemeActivity.this, "theme", ""))) {
                finish();
        } else {
            returnToMain();
        }
    }

    // Function to check if a certain theme is available
    public final Boolean isThemeAvailable(String theme) {
        if (mUserLevelInfo == null) return false; // Check if mUserLevelInfo is not null first

        // Maps each theme key to its UserLevelInfo flag. Unknown keys count as unavailable.
        switch(theme) {
            case "google":
                return mUserLevelInfo.hasGoogleTheme();
            case "classic_vip":
                return mUserLevelInfo.hasClassicVipTheme();
            case "amap":
                return mUserLevelInfo.hasAmapTheme();
            case "classic":
                    return mUserLevelInfo.hasClassicTheme();
            default:
                return false;
        }
    }

    // Function to apply theme colors and the preview image
    public final void applyThemeColors() {
        // Read again on each call rather than taken from the vipSkin field, so a change made by
        // selectTheme is seen.
        Boolean vipSkin = PrefsHelper.getBoolean(_SyssetThemeActivity.this, "vip_skin", false);

        // A missing theme is treated as google here, unlike the amap default used in onCreate.
        String theme = PrefsHelper.getString(_SyssetThemeActivity.this, "theme", "google");

        // old with vip_skin set is rewritten to oldvip and redrawn. The second call takes the
        // oldvip branch, so the recursion stops after one level.
        if (theme.equals("old")) {
            if (vipSkin) {
                PrefsHelper.putString(_SyssetThemeActivity.this, "theme", "oldvip");
                applyThemeColors();  // Reinvoke function with new theme preference
                return;
            }

            // Red marks the selected entry: text1 google, text2 old, text3 oldvip, text4 amap. Any
            // other stored key changes neither colors nor preview.
            text1.setTextColor(Color.WHITE);
            text2.setTextColor(Color.RED);
            text3.setTextColor(Color.WHITE);
            text4.setTextColor(Color.WHITE);
            if (legacyVersion) {
                loadPreview(previewer, R.drawable.prev_theme2);
            } else {
                previewer.setBackgroundResource(R.drawable.prev_theme2);
            }
        } else if (theme.equals("google")) {
            text4.setTextColor(Color.WHITE);
            text3.setTextColor(Color.WHITE);
            text2.setTextColor(Color.WHITE);
            text1.setTextColor(Color.RED);
            if (legacyVersion) {
                loadPreview(previewer, R.drawable.prev_theme1fix);
            } else {
                previewer.setBackgroundResource(R.drawable.prev_theme1fix);
            }
        } else if (theme.equals("amap")) {
            text4.setTextColor(Color.RED);
            text3.setTextColor(Color.WHITE);
            text2.setTextColor(Color.WHITE);
            text1.setTextColor(Color.WHITE);
            if (legacyVersion) {
                loadPreview(previewer, R.drawable.prev_theme4);
            } else {
                previewer.setBackgroundResource(R.drawable.prev_theme4);
            }
        } else if (theme.equals("oldvip")) {
            text4.setTextColor(Color.WHITE);
            text3.setTextColor(Color.RED);
            text2.setTextColor(Color.WHITE);
            text1.setTextColor(Color.WHITE);
            if (legacyVersion) {
                loadPreview(previewer, R.drawable.prev_theme3);
            } else {
                previewer.setBackgroundResource(R.drawable.prev_theme3);
            }
        }
    }

    // Function to refresh the preview
    public static void refreshPreview(_SyssetThemeActivity activity) {
        // Static entry point that the upgrade dialog's listeners use to redraw from stored
        // preferences.
        activity.applyThemeColors();
    }

    public final void setThemeIcons() {
        theme1img.setBackgroundResource(R.drawable.themeicon1);
        theme2img.setBackgroundResource(R.drawable.themeicon2);
        theme3img.setBackgroundResource(R.drawable.themeicon3);
        theme4img.setBackgroundResource(R.drawable.themeicon4);
    }

    /**
     * Sets the image as the ImageView's bitmap, not its background, decoded with 100 by 100 as the
     * target size. The legacy path uses this for both the icons and the preview.
     */
    public final void loadPreview(ImageView previewImageView, int resourceId) {
        previewImageView.setImageBitmap(decodeSampledBitmap(getResources(), resourceId, 100, 100));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout._activity_sysset_theme);

        try {
            mUserLevelInfo = new UserLevelInfo(this);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        currentTheme = PrefsHelper.getString(_SyssetThemeActivity.this, "theme", "amap");
        vipSkin = PrefsHelper.getBoolean(_SyssetThemeActivity.this, "vip_skin", false);

        //backbtn declare
        backBtn = findViewById(R.id.activity_sysset_theme_backbtn);
        backBtn.setOnClickListener(this);

        //theme layer setup
        themeLayer1 = findViewById(R.id.theme_layer1);
        themeLayer1.setOnClickListener(this);

        //texts setup
        themeText = findViewById(R.id.activity_sysset_Theme_themetext);

        //graph setup
        previewer = findViewById(R.id.activity_sysset_theme_previewer);


        //themes layout setup
        theme1 = findViewById(R.id.theme1);
        theme1.setOnClickListener(this);
        theme2 = findViewById(R.id.theme2);
        theme2.setOnClickListener(this);
        theme3 = findViewById(R.id.theme3);
        theme3.setOnClickListener(this);
        theme4 = findViewById(R.id.theme4);
        theme4.setOnClickListener(this);

        //theme images setup
        theme1img = findViewById(R.id.theme1img);
        theme2img = findViewById(R.id.theme2img);
        theme3img = findViewById(R.id.theme3img);
        theme4img = findViewById(R.id.theme4img);

        //theme select text setup
        text1 = findViewById(R.id.theme1_text);
        text2 = findViewById(R.id.theme2_text);
        text3 = findViewById(R.id.theme3_text);
        text4 = findViewById(R.id.theme4_text);

        // Older SDK versions load sampled bitmaps instead of background resources
        // legacyVersion is true for SDK 24 and below. Those versions get images decoded at reduced
        // size through setImageBitmap, while later versions use plain background resources. The
        // flag also decides how applyThemeColors and theme3 clicks set the preview.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            legacyVersion = false;
            setThemeIcons();
        } else {
            legacyVersion = true;
            loadPreview(theme1img, R.drawable.themeicon1);
            loadPreview(theme2img, R.drawable.themeicon2);
            loadPreview(theme3img, R.drawable.themeicon3);
            loadPreview(theme4img, R.drawable.themeicon4);
        }

        // Apply theme colors and the preview image
        applyThemeColors();

    }

    @Override
    public void onDestroy() {
        // setBackgroundResource(0) removes each of these background drawables before the activity
        // is torn down.
        previewer.setBackgroundResource(0);
        theme1img.setBackgroundResource(0);
        theme2img.setBackgroundResource(0);
        theme3img.setBackgroundResource(0);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The back button goes through confirmExit, the first three entries go through
        // selectTheme, and the fourth only shows the download dialog.
        switch (view.getId()) {
            case R.id.activity_sysset_theme_backbtn:
                confirmExit();

                break;

            case R.id.theme1:
                selectTheme(0);  // 0 corresponds to theme1

                break;

            case R.id.theme2:
                selectTheme(1);  // 1 corresponds to theme2

                break;

            case R.id.theme3:
                selectTheme(2);  // 2 corresponds to theme3

                // Runs after selectTheme(2) whatever its outcome. When that theme was unavailable,
                // pressing a button in the upgrade dialog redraws from storage and undoes this.
                text3.setTextColor(Color.RED);

                if (legacyVersion) {
                    loadPreview(previewer, R.drawable.prev_theme3);
                } else {
                    previewer.setBackgroundResource(R.drawable.prev_theme3);
                }
                break;

            case R.id.theme4:
                showDownloadDialog();
                break;
        }
    }

    /**
     * Stores a theme for an entry index when UserLevelInfo allows it. 2 stores oldvip with
     * vip_skin true and 1 stores old with vip_skin false; 0 stores google and 3 stores amap,
     * leaving vip_skin as it is. A refused index shows the upgrade dialog and the labeled break
     * skips the writes, but applyThemeColors still runs and shows the stored theme. An index
     * outside 0-3 only redraws.
     */
    public final void selectTheme(int themeNumber) {
        // Logic to update theme based on the selected themeNumber
        selectTheme:
        if (themeNumber == 2) {
            Log.i("sysset_theme", "Theme OldVersion & VIP");

            if (!isThemeAvailable("classic_vip")) {
                showUpgradeDialog();
                break selectTheme;
            }

            PrefsHelper.putBoolean(_SyssetThemeActivity.this, "vip_skin", true);
            PrefsHelper.putString(_SyssetThemeActivity.this, "theme", "oldvip");

        } else if (themeNumber == 1) {
            Log.i("sysset_theme", "Theme OldVersion & MEMBER");

            if (!isThemeAvailable("classic")) {
                showUpgradeDialog();
                break selectTheme;
            }

            // vip_skin must be false here, otherwise applyThemeColors would turn old straight back
            // into oldvip.
            PrefsHelper.putBoolean(_SyssetThemeActivity.this, "vip_skin", false);
            PrefsHelper.putString(_SyssetThemeActivity.this, "theme", "old");

        } else if (themeNumber == 0) {//google map
            Log.i("sysset_theme", "Theme NEW Version ");

            if (!isThemeAvailable("google")) {
                showUpgradeDialog();
                break selectTheme;
            }

            PrefsHelper.putString(_SyssetThemeActivity.this, "theme", "google");

        } else if (themeNumber == 3) {
            if (!isThemeAvailable("amap")) {
                showUpgradeDialog();
                break selectTheme;
            }
            PrefsHelper.putString(_SyssetThemeActivity.this, "theme", "amap");
        }

        applyThemeColors();
    }

}
