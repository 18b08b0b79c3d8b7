/*
 * Screen for writing a new post. It has title and content inputs, an optional camera photo taken
 * through PickerHelper, and a button that posts with action "&a=message_create". The post only
 * goes out after a login check. In onCreate the views are bound first and the current customer is
 * then loaded through ApiClient. onClick depends on both.
 */
package com.zensalia.wespeed.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.common.notify.DateFormatter;
import com.cyteLin.notify.ImageUtil;
import com.common.notify.PickerHelper;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;
import com.loopj.android.http.RequestParams;
import com.shared.notify.MessagePost;

public class AddInteractiveActivity extends BaseActivity implements View.OnClickListener
{
    public ApiClient customerStore;
    public Customer customer;
    public EditText titleInput;
    public EditText contentInput;
    public TextView timeText;
    public ImageView imageView;
    public String imagePath;
    
    /**
     * The request parameters start empty, and MessagePost.send receives the customer id, both
     * input texts, the picked image path and the success text. imagePath is still null if no photo
     * was picked.
     */
    public final void submit() {
        final RequestParams params = new RequestParams();
        MessagePost.send(this, "&a=message_create", params, this.customer.getId(), this.titleInput.getText().toString(),
                this.contentInput.getText().toString(), this.imagePath, "發表成功");
    }
    
    /**
     * Registers this activity as the listener for the submit, camera and back views; onClick tells
     * them apart by id.
     */
    public final void bindViews() {
        this.titleInput = (EditText)this.findViewById(R.id.activity_add_interactivite_title);
        this.contentInput = (EditText)this.findViewById(R.id.activity_add_interactivite_content);
        this.timeText = (TextView)this.findViewById(R.id.activity_add_interactivite__time);
        this.imageView = (ImageView)this.findViewById(R.id.activity_add_interactivite_detail_image);
        ((Button)this.findViewById(R.id.activity_interactive_detail_add)).setOnClickListener(this);
        ((ImageView)this.findViewById(R.id.activity_add_interactive_camera)).setOnClickListener(this);
        ((ImageView)this.findViewById(R.id.Linear_above_toHome)).setOnClickListener(this);
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // A null pick result leaves the form untouched.
        final PickerHelper.PickResult pickResult = PickerHelper.handleResult(this, requestCode, resultCode, intent);
        if (pickResult != null) {
            final String path = pickResult.path;
            this.imagePath = path;
            this.imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + path, this.imageView, ImageUtil.displayOptions);
            // The time label shows the moment the result arrived, in long format.
            this.timeText.setText(DateFormatter.formatTimeLong(System.currentTimeMillis()));
        }
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the default handling, the permission answer is passed to PickerHelper.
        PickerHelper.onPermissionResult(this, requestCode, grantResults);
    }
    
    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.id.Linear_above_toHome) {
            this.finish();
        }
        else if (id == R.id.activity_add_interactive_camera) {
            PickerHelper.launchCamera(this);
        }
        else if (id == R.id.activity_interactive_detail_add) {
            // Posting needs the "auto_login" flag set and a customer name that is neither null nor
            // empty. Otherwise a not-logged-in toast is shown and no request is sent.
            if (!PrefsHelper.getBoolean(this, "auto_login") || this.customer.getName() == null || this.customer.getName().isEmpty()) {
                ToastHelper.show(this, this.getString(R.string.is_no_login));
                return;
            }
            this.submit();
        }
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_add_interactive);
        ((TextView)this.findViewById(R.id.layout_common_title_tv)).setText("發表新帖");
        this.bindViews();
        // The client is kept in customerStore, and the customer is read once here for later
        // clicks.
        this.customer = (this.customerStore = new ApiClient(new ActivityContext(this))).getCustomer();
    }
}
