/*
 * Shows one interactive-platform message passed in by the launching intent, lists its replies
 * through an InteractiveAdapter, and lets a user who passes the login check post a reply or delete
 * the message. onCreate reads the message and an edit flag from the intent, fills the header
 * views, builds the edit/delete popup, then starts the adapter's load, which reports back through
 * onDataChanged. Send and delete build parameter strings with UrlParamBuilder and hand them to
 * remoteService with a response handler that parses the raw JSON body itself. A successful send
 * sets the adapter's edit mode before reloading, so the next onDataChanged scrolls to and checks
 * the last reply; a successful delete closes the screen.
 */
package com.zensalia.wespeed.control;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.shared.notify.DataListener;
import com.shared.notify.DisplayUtil;
import com.cyteLin.notify.ImageUtil;
import com.shared.notify.InteractiveAdapter;
import com.shared.notify.InteractiveMessage;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;
import com.cyteLin.notify.UrlParamBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractiveDetailActivity extends BaseActivity implements DataListener,
		View.OnClickListener {

	public ListView listView = null;
	public InteractiveAdapter adapter = null;
	public InteractiveMessage message = null;
	/**
	 * Read from the intent; when true, the send button does nothing, while the popup's edit and
	 * delete entries still work.
	 */
	public Boolean isEditMode = false;
	
	/**
	 * Supplies the stored Customer whose name gates send and delete and whose id goes out as
	 * users_id.
	 */
	public ApiClient customerLoader;
	public Customer customer;

	public EditText messageEdit;

	/**
	 * Holds the edit and delete entries and is opened by tapping imageview_above_info.
	 */
	public PopupWindow popupWindow;
	public TextView editView;
	public TextView deleteView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interactive_detail);
		Intent intent = getIntent();
		// Precondition: the launching intent carries extras with the message under this key,
		// because initAdapter and both requests read message.getId() with no null check.
		message = (InteractiveMessage) intent.getExtras().getSerializable("bundle_message_id");
		isEditMode = intent.getBooleanExtra("bundle_message_edit_id", false);
		
		TextView mTextView = (TextView) findViewById(R.id.layout_common_title_tv);
		mTextView.setText("互動平臺");
		
		// initViews must run before initAdapter, because the adapter's load ends in onDataChanged,
		// which uses the listView assigned there.
		initViews();
		initPopupWindow();
		initAdapter();

		customerLoader = new ApiClient(new ActivityContext(this));
		customer = customerLoader.getCustomer();


	}

	public final void initPopupWindow(){
		// The width is 144 dp converted to pixels for this screen's density; the height wraps the
		// two entries.
		popupWindow = new PopupWindow(DisplayUtil.dpToPx(this, 144), ViewGroup.LayoutParams.WRAP_CONTENT);
		View v = LayoutInflater.from(this).inflate(R.layout.popwindow_interactive_detail,null);
		popupWindow.setContentView(v);
		popupWindow.setOutsideTouchable(true);
		// A PopupWindow dismisses on an outside touch only when it has a background, so a
		// transparent drawable is set.
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen_background_transparent));

		editView = (TextView) v.findViewById(R.id.popwindow_interactive_edit_tv);
		deleteView = (TextView) v.findViewById(R.id.popwindow_interactive_delete_tv);
		// Both entries go to this activity's onClick, which tells them apart by view id.
		editView.setOnClickListener(this);
		deleteView.setOnClickListener(this);
	}

	public final void initViews() {
		// The header is filled only when a message arrived; the image view changes visibility only
		// when the message has a non-empty image URL.
		if (message != null){
			TextView authorText = (TextView) findViewById(R.id.activity_interactivite_detail_author);
			TextView contentText = (TextView) findViewById(R.id.activity_interactivite_detail_message);

			authorText.setText(message.getAuthor());
			contentText.setText(message.getContent());
			TextView time = (TextView) findViewById(R.id.activity_interactivite_author_time);
			time.setText(message.getTime());
			ImageView img = (ImageView)findViewById(R.id.activity_interactivite_detail_image);
			if (!TextUtils.isEmpty(message.getImageUrl())){
				img.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(message.getImageUrl(), img, ImageUtil.displayOptions);
			}
		}

		messageEdit = (EditText) findViewById(R.id.activity_interactive_detail_send_edit);
		listView = (ListView) findViewById(R.id.activity_interactive_detail_list);
		
		((Button) findViewById(R.id.activity_interactive_detail_send)).setOnClickListener(this);
		((ImageView) findViewById(R.id.imageview_above_info)).setOnClickListener(this);
		((ImageView) findViewById(R.id.Linear_above_toHome)).setOnClickListener(this);
	}
	
	public final void initAdapter() {
		// An existing adapter is reused, so a repeat call only reloads and the listener is
		// registered once.
		if (adapter == null) {
			adapter = new InteractiveAdapter(this);
			adapter.setDataListener(this);
		}
		adapter.loadMessages(message.getId());
	}
	
	/**
	 * Here setEditMode(true) works as a marker that onDataChanged consumes: after this reload the
	 * list scrolls to and checks the newest reply, then the flag is cleared.
	 */
	public final void reloadMessages(){
		adapter.setEditMode(true);
		adapter.loadMessages(message.getId());
	}
	
	@Override
	public void onDataChanged() {
		// An empty result returns before setAdapter, so no rows are bound and nothing is checked.
		if (adapter.getCount() <= 0) {
			return;
		}
		// The adapter is bound again on every data change, and single choice mode lets
		// setItemChecked highlight exactly one row.
		listView.setAdapter(adapter);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// The first row is checked by default.
		selectItem(0);
		
		// 重新載入後，選中最後一條訊息並滾動到底部
		if (adapter.isEditMode()) {
			// Cleared first so that later data changes from the adapter get only the default
			// first-row check.
			adapter.setEditMode(false);
			scrollToBottom();
			// With 5 replies the check moves from row 0 to row 4.
			selectItem(adapter.getCount() - 1);
		}
	}

	public final void selectItem(int position) {
		listView.setItemChecked(position, true);
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		
		case R.id.activity_interactive_detail_send:
			if (isEditMode){
				return;
			}
			// Sending needs both the stored auto_login preference and a non-empty customer name;
			// if either is missing, the not-logged-in toast shows.
			if (!PrefsHelper.getBoolean(this, "auto_login")
					|| customer.getName() == null || customer.getName().isEmpty()){
				ToastHelper.show(this, getString(R.string.is_no_login));
				return;
			}
			sendMessage();
			break;
		case R.id.imageview_above_info:
			// Both offsets are the same 130 dp in pixels, negated, and apply relative to the
			// right-edge gravity.
			int xOff = DisplayUtil.dpToPx(this,130);
			popupWindow.showAtLocation(view, Gravity.RIGHT,-xOff,- xOff);
			break;
		case R.id.Linear_above_toHome:
			finish();
			break;
		case R.id.popwindow_interactive_edit_tv:
			// Opens EditInteractiveActivity with the same message under the same extra key that
			// this screen reads; the popup stays open.
			Intent intent = new Intent(InteractiveDetailActivity.this,EditInteractiveActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("bundle_message_id", message);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.popwindow_interactive_delete_tv:
			// Dismissed before the login check, so the popup closes even when the delete is
			// refused.
			popupWindow.dismiss();
			if (!PrefsHelper.getBoolean(this, "auto_login")
					|| customer.getName() == null || customer.getName().isEmpty()){
				ToastHelper.show(this, getString(R.string.is_no_login));
				return;
			}
			deleteMessage();
			break;
		}
	}

	/**
	 * Asks the server to delete this message; the server deletes only the sender's own.
	 */
	public final void deleteMessage() {
		// Starts empty, and UrlParamBuilder appends each key/value pair in turn.
		String params = "";
		params = UrlParamBuilder.append(params, "id", ""+ this.message.getId());
		params = UrlParamBuilder.append(params, "users_id", ""+ customer.getId());
		remoteService.sendConcatenated("&a=message_delete", params, deleteCallback);
	}

	/**
	 * parseResponse returns null, so the parsed argument is always null and onSuccess parses the
	 * raw body string itself.
	 */
	public BaseJsonHttpResponseHandler<Gson> deleteCallback = new BaseJsonHttpResponseHandler<Gson>() {

		@Override
		public Gson parseResponse(String rawJson, boolean isFailure) {
			return null;
		}

		@Override
		public void onSuccess(int code, Header[] headers, String data, Gson parsed) {
			try {
				JSONObject json=new JSONObject(data);
				// optString gives an empty string when error is absent; the text is URL-decoded as
				// UTF-8 before it is shown.
				String msg=json.optString("error");
				try {
					msg=URLDecoder.decode(msg,"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// optInt gives 0 when reponse is missing, so only an explicit 1 counts as success.
				if (json.optInt("reponse")==1){
					ToastHelper.show(InteractiveDetailActivity.this, "刪除成功");
					// The message is gone, so the detail screen closes.
					finish();
				}else {
					ToastHelper.show(InteractiveDetailActivity.this,msg+"");
				}
			} catch (JSONException e) {
				// A body that is not valid JSON only prints a stack trace; the user sees no toast.
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int code, Header[] header, Throwable exceptions,
				String msg, Gson json) {
			// Every HTTP or network failure shows the same toast whatever the status code.
			ToastHelper.show(InteractiveDetailActivity.this,"網絡異常");
		}
	};
	public final void sendMessage() {
		String text = messageEdit.getText().toString();
		// Empty input is ignored without a toast; whitespace-only text is not empty and is sent.
		if (TextUtils.isEmpty(text)) {
			return;
		}

		String params = "";
		// message_id ties the reply to the parent message, and description carries the text as
		// typed.
		params = UrlParamBuilder.append(params, "message_id", ""+ this.message.getId());
        params = UrlParamBuilder.append(params,"description",text);
        params = UrlParamBuilder.append(params,"users_id",""+ customer.getId());
		remoteService.sendConcatenated("&a=message_detail_create", params,sendCallback);
	}

	public BaseJsonHttpResponseHandler<Gson> sendCallback = new BaseJsonHttpResponseHandler<Gson>() {

		@Override
		public Gson parseResponse(String rawJson, boolean isFailure) {
			return null;
		}

		@Override
		public void onSuccess(int code, Header[] headers, String data,
				Gson response) {
			try {
				JSONObject json=new JSONObject(data);
				// This uses the same contract as the delete handler: reponse 1 means success, and
				// anything else shows the decoded error text.
				int result=json.optInt("reponse");
				String msg=json.optString("error");
				String info=json.optString("data");
				try {
					msg=URLDecoder.decode(msg,"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if (result==1){
					ToastHelper.show(InteractiveDetailActivity.this, "發送成功");


					// Goes through the static helper to reload the replies with the scroll-to-last
					// marker set.
					onSendSuccess(InteractiveDetailActivity.this);


				}else {
					ToastHelper.show(InteractiveDetailActivity.this,msg+"");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int code, Header[] header, Throwable exceptions,
				String msg, Gson json) {
			ToastHelper.show(InteractiveDetailActivity.this,"網絡異常");
		}
	};


	public final void onEditDone(){
	}


	/**
	 * These static helpers take the activity explicitly; the response handlers and the scroll
	 * Runnable reach the activity's members through them.
	 */
	public static void onSendSuccess(InteractiveDetailActivity interactiveDetailActivity) {
		interactiveDetailActivity.reloadMessages();
	}

	public void scrollToBottom() {
		// Posted with runOnUiThread so it can be called from a response handler; setSelection on
		// count minus 1 jumps to the last row, for example row 4 of 5.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getListView(InteractiveDetailActivity.this).setSelection(getAdapter(InteractiveDetailActivity.this).getCount() - 1);
			}
		});
	}

	/**
	 * Uses the same parsing contract as the other handlers: reponse 1 shows the success toast and
	 * calls onEditSuccess, and anything else shows the decoded error.
	 */
	public BaseJsonHttpResponseHandler<Gson> editCallback = new BaseJsonHttpResponseHandler<Gson>() {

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
				try {
					msg=URLDecoder.decode(msg,"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if (response==1){
					ToastHelper.show(InteractiveDetailActivity.this, "修改成功");

					onEditSuccess(InteractiveDetailActivity.this);




				}else {
					ToastHelper.show(InteractiveDetailActivity.this,msg+"");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int code, Header[] header, Throwable exceptions,
							  String msg, Gson json) {
			ToastHelper.show(InteractiveDetailActivity.this,"網絡異常");
		}
	};

	public static void onEditSuccess(InteractiveDetailActivity interactiveDetailActivity) {
		interactiveDetailActivity.onEditDone();
	}

	public static InteractiveAdapter getAdapter(InteractiveDetailActivity interactiveDetailActivity) {
		return interactiveDetailActivity.adapter;
	}

	public static ListView getListView(InteractiveDetailActivity interactiveDetailActivity) {
		return interactiveDetailActivity.listView;
	}
}
