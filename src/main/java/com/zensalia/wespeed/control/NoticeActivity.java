/*
 * Lists notices in a ListView through a NoticeAdapter that this activity creates and asks to
 * refresh. When the adapter reports new data, the list is bound, and an empty result also shows a
 * no-records toast.
 */
package com.zensalia.wespeed.control;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.zensalia.wespeed.R;
import com.shared.notify.DataListener;
import com.shared.notify.NoticeAdapter;
import com.cyteLin.notify.ToastHelper;

public class NoticeActivity extends BaseActivity implements DataListener {

	public ListView listView = null;
	public NoticeAdapter adapter; 

	public final void initViews() {
		listView = (ListView) findViewById(R.id.list);

		if (adapter == null) {
			adapter = new NoticeAdapter(NoticeActivity.this);
			adapter.setDataListener(this);
		}
		adapter.refresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		TextView mTextView = (TextView) findViewById(R.id.layout_common_title_tv);
		mTextView.setText("消息中心");

		initViews();
	}

	@Override
	public void onDataChanged() {
		if (adapter.getCount() <=0){
			// The adapter is bound in both branches, so an empty result also clears any rows shown
			// earlier.
			listView.setAdapter(adapter);
			ToastHelper.show(NoticeActivity.this, "没有记录");
		}else{
		listView.setAdapter(adapter);
		}
	}
}
