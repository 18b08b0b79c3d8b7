/*
 * Reads and checks the two extras in onCreate and closes with a toast on any bad value. It then
 * builds the summary text and sets the single button's label by style; onClick branches on the
 * same style field. Neither the plan nor the style is passed on to the screens it opens.
 */
package com.zensalia.wespeed.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zensalia.wespeed.R;
import com.cyteLin.notify.ToastHelper;

/**
 * Second step after PayActivity: shows the plan (extra "pay_content", months 1/6/12) and payment
 * style (extra "pay_style": 0 Google Play, 1 bank, 2 exchange) and hands on to the payment screen:
 * bank to VipBank, exchange to a choice of FPS (VipFPS) or PayMe (VipPayme). Google Play billing
 * is not available, which the screen says; no style changes the membership here.
 */
public class PayNextActivity extends Activity implements View.OnClickListener {

	public static final int STYLE_GOOGLE_PLAY = 0;
	public static final int STYLE_BANK = 1;
	public static final int STYLE_EXCHANGE = 2;

	public int months;
	public int style;
	public TextView summaryText;
	public Button continueButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_next);

		// -1 stands for a missing extra and fails the checks below.
		months = getIntent().getIntExtra("pay_content", -1);
		style = getIntent().getIntExtra("pay_style", -1);
		// Only 1, 6 and 12 pass. Any other value, such as 3, closes the screen before any view is
		// looked up.
		if (months != 1 && months != 6 && months != 12) {
			ToastHelper.show(this, getString(R.string.pay_no_selected));
			finish();
			return;
		}
		if (style != STYLE_GOOGLE_PLAY && style != STYLE_BANK && style != STYLE_EXCHANGE) {
			ToastHelper.show(this, getString(R.string.pay_style_no_selected));
			finish();
			return;
		}

		summaryText = (TextView) findViewById(R.id.activity_pay_next_summary_tv);
		continueButton = (Button) findViewById(R.id.activity_pay_next_continue_button);

		String summary = "會員計劃：" + months + "個月\n付款方式：" + getStyleName(style);
		// With Google Play the button only goes back, which onClick does by finishing.
		if (style == STYLE_GOOGLE_PLAY) {
			summary += "\n\nGoogle Play 付款暫不提供，未有收費。請返回選擇其他付款方式。";
			continueButton.setText("返回");
		} else {
			continueButton.setText("下一步");
		}
		summaryText.setText(summary);
		continueButton.setOnClickListener(this);
	}

	public static String getStyleName(int style) {
		switch (style) {
		case STYLE_GOOGLE_PLAY:
			return "Google Play";
		case STYLE_BANK:
			return "銀行入數";
		default:
			// Every style other than 0 and 1 gets the exchange name; onCreate lets only 2 reach
			// here.
			return "轉數快 / PayMe";
		}
	}

	@Override
	public void onClick(View v) {
		switch (style) {
		case STYLE_BANK:
			startActivity(new Intent(this, VipBank.class));
			break;
		case STYLE_EXCHANGE:
			showExchangeChoice();
			break;
		default:
			// Google Play: nothing to hand on to.
			finish();
			break;
		}
	}

	public final void showExchangeChoice() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.pay_style_no_selected))
				.setItems(new CharSequence[]{"轉數快 (FPS)", "PayMe"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The first item, index 0, opens VipFPS and the second opens VipPayme.
						// This screen stays open underneath.
						startActivity(new Intent(PayNextActivity.this, which == 0 ? VipFPS.class : VipPayme.class));
					}
				})
				.show();
	}
}
