/*
 * Shows the privacy policy. When started with action "login", it keeps the accept button dimmed
 * until the policy has been scrolled exactly to its bottom. Scroll events compare the policy
 * text's bottom with the visible bottom of the scroll view and toggle policyScrolledToEnd along
 * with the button's look. Pressing the button then either stores read_privacy_policy in
 * preferences and closes, or shows a hint toast. In login mode, back opens a non-cancelable
 * confirm dialog built by createWarnDialog; otherwise the flag starts true and back simply
 * finishes.
 */
package com.zensalia.wespeed.control;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;

public class _AboutActivity extends AppCompatActivity implements View.OnScrollChangeListener {
    public Button exitButton;
    /**
     * Gates the exit button. It starts true unless agreement is required, and only onScrollChange
     * changes it afterwards.
     */
    public boolean policyScrolledToEnd = false;
	public ScrollView scrollView;
	public TextView policyText;
	public AlertDialog dialog;
    public boolean requireAgreement = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_about);
        policyText = findViewById(R.id.activity_welcomepolicy_text);
        exitButton = findViewById(R.id.activity_about_exitbtn);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(policyScrolledToEnd){
                    PrefsHelper.putBoolean(getApplicationContext(),"read_privacy_policy",true);
                    finish();
                }else{
                    ToastHelper.show(getApplicationContext(), "\u8acb\u95b2\u8b2e\u6240\u6709\u689d\u6b3e\u53ca\u7d30\u5247\u5f8c\n\u6ed1\u52d5\u81f3\u689d\u6b3e\u6700\u5e95\u90e8\u9ede\u64ca\"\u63a5\u53d7\"");
                }
            }
        });

        // Only an action extra equal to "login" turns the gate on. The scroll listener is
        // registered only then, so scrollView stays null in the other mode.
        if(getIntent().getStringExtra("action") != null && getIntent().getStringExtra("action").equals("login")){
            this.requireAgreement = true;
            exitButton.setAlpha(0.55f);
            // Both the view and its background are faded, and onScrollChange restores them
            // together to full alpha (1f and 255).
            exitButton.getBackground().setAlpha(55);
            scrollView = (ScrollView) findViewById(R.id.scrollView2);
            scrollView.setOnScrollChangeListener(this);
        }else{
            this.policyScrolledToEnd = true;
        }
    }

    public final void showExitDialog() {
        // Kept in the dialog field so the button listeners and onDestroy can dismiss it.
        dialog = createWarnDialog(
                R.string.exit_tip,
                R.string.dialog_exit,
                R.string.dialog_cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        _AboutActivity.this.finish();
                        dialog.dismiss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }


    /**
     * Inflates dialog_warn_value and fills its three text views from string resource ids. The
     * confirm and cancel views get the caller's listeners, so each listener must dismiss the
     * dialog itself.
     */
    public AlertDialog createWarnDialog(int value_text_id, int confirm_id, int cancle_id,
                                        View.OnClickListener onConfirmClickListener, View.OnClickListener onCancleClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_warn_value, null);

        builder.setView(layout);
        AlertDialog dialog = builder.create();
        TextView value_text = layout.findViewById(R.id.value_text);
        TextView cancle_tv = layout.findViewById(R.id.dialog_cancle_tv);
        TextView confirm_tv = layout.findViewById(R.id.dialog_confirm_tv);

        cancle_tv.setText(cancle_id);
        confirm_tv.setText(confirm_id);
        value_text.setText(value_text_id);

        // Back presses and outside taps don't close the dialog; only the two listeners can.
        dialog.setCancelable(false);

        cancle_tv.setOnClickListener(onCancleClickListener);
        confirm_tv.setOnClickListener(onConfirmClickListener);
        return dialog;
    }


    /**
     * Dismisses a dialog that is still showing so its window does not outlive the activity.
     */
    public void onDestroy() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
	    if(this.requireAgreement){
            showExitDialog();
        }else{
            finish();
        }
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // diff is 0 only when the visible bottom lines up exactly with the text's bottom. For
        // example, text bottom 3000, height 1200 and scrollY 1800 give 0 and enable the button,
        // while scrollY 1790 gives 10 and dims it again.
        int diff = (policyText.getBottom()-(scrollView.getHeight()+scrollView.getScrollY()));
        Log.e("debug_dev888", "onScrollChange " + diff);

        if(diff == 0){
            policyScrolledToEnd = true;
            exitButton.getBackground().setAlpha(255);
            exitButton.setAlpha(1f);
        }else{
            policyScrolledToEnd = false;
            exitButton.setAlpha(0.55f);
            exitButton.getBackground().setAlpha(55);
        }
    }
}
