/*
 * Collects a subscription length and a payment method, then passes both to PayNextActivity. The
 * three checkboxes act as a single choice, and the three method buttons only record selectedStyle.
 * The confirm button checks that both were chosen before it starts the next screen.
 */
package com.zensalia.wespeed.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zensalia.wespeed.R;
import com.cyteLin.notify.ToastHelper;

public class PayActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener,View.OnClickListener {

	public CheckBox oneCheck, twoCheck,threeCheck;
	public Button googlePlayButton, bankButton, exchangeButton,ensureButton;
	/**
	 * -1 means no method chosen yet; 0, 1 and 2 match the Google Play, bank and exchange buttons.
	 */
	public int selectedStyle = -1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		TextView mTextView = (TextView) findViewById(R.id.layout_common_title_tv);
		
		mTextView.setText("付費功能");
		initViews();
	}

	public final void initViews() {
		oneCheck = (CheckBox) findViewById(R.id.activity_pay_one_cb);
		twoCheck = (CheckBox) findViewById(R.id.activity_pay_two_cb);
		threeCheck = (CheckBox) findViewById(R.id.activity_pay_three_cb);

		googlePlayButton = (Button) findViewById(R.id.activity_pay_google_play_button);
		bankButton = (Button) findViewById(R.id.activity_pay_bank_button);
		exchangeButton = (Button) findViewById(R.id.activity_pay_exchange_button);
		ensureButton = (Button) findViewById(R.id.activity_pay_ensure_button);
		
		oneCheck.setOnCheckedChangeListener(this);
		twoCheck.setOnCheckedChangeListener(this);
		threeCheck.setOnCheckedChangeListener(this);
		googlePlayButton.setOnClickListener(this);
		bankButton.setOnClickListener(this);
		exchangeButton.setOnClickListener(this);
		ensureButton.setOnClickListener(this);
	}

	public final boolean hasSelection(){
		if (oneCheck.isChecked() || twoCheck.isChecked() || threeCheck.isChecked()){
			return true;
		}
		return false;
	}

	/**
	 * Checked in order, so the first checked box wins; the boxes give 1, 6 or 12, which go out as
	 * pay_content, and -1 means none is checked.
	 */
	public final int getSelectedMonths(){
		if (oneCheck.isChecked()){
			return 1;
		}
		if (twoCheck.isChecked()){
			return 6;
		}
		if (threeCheck.isChecked()){
			return 12;
		}
		return -1;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {
		case R.id.activity_pay_one_cb:
			// Unchecks are ignored; clearing the other boxes fires this listener again with false,
			// and returning stops that from cascading.
			if (isChecked == false) {
				return;
			}
			twoCheck.setChecked(false);
			threeCheck.setChecked(false);
			break;
		case R.id.activity_pay_two_cb:
			if (isChecked == false) {
				return;
			}
			oneCheck.setChecked(false);
			threeCheck.setChecked(false);
			break;
		case R.id.activity_pay_three_cb:
			if (isChecked == false) {
				return;
			}
			oneCheck.setChecked(false);
			twoCheck.setChecked(false);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// 每个按钮只保存点击状态，让用户自己决定是否下一步。所以每次点击不需要finish该界面
		Intent intent;
		switch (v.getId()) {
		case R.id.activity_pay_google_play_button:
			selectedStyle = 0;
			break;
		case R.id.activity_pay_bank_button:
			selectedStyle = 1;
			break;
		case R.id.activity_pay_exchange_button:
			selectedStyle = 2;
			break;
		case R.id.activity_pay_ensure_button:
			if (hasSelection() == false){
				ToastHelper.show(this, getString(R.string.pay_no_selected));
				return;
			}
			// A length can be chosen while no method is, for example when one box is checked but
			// no method button was tapped, so both checks are needed.
			if (selectedStyle == -1){
				ToastHelper.show(this, getString(R.string.pay_style_no_selected));
				return;
			}
			intent = new Intent(PayActivity.this, PayNextActivity.class);
			intent.putExtra("pay_content", getSelectedMonths());
			intent.putExtra("pay_style", selectedStyle);
			startActivity(intent);
			break;
		}
	}
	
}
