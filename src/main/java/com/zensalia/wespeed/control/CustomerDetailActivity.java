/*
 * Shows the stored customer's profile: name, phone, membership type, VIP expiry date, vehicle
 * category and area. The data comes from ApiClient and from preferences. The update button opens
 * UpdateCustomerActivity and closes this screen.
 */
package com.zensalia.wespeed.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.cyteLin.notify.PrefsHelper;

public class CustomerDetailActivity extends Activity
{
    public TextView nameText;
    public TextView phoneText;
    public TextView typeText;
    public TextView timeText;
    public TextView carTypeText;
    public TextView areaText;
    public Button updateButton;
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_customer_detail);
        ((TextView)this.findViewById(R.id.layout_common_title_tv)).setText("個人資料");
        this.nameText = (TextView)this.findViewById(R.id.acitivity_customer_detail_name_tv);
        this.phoneText = (TextView)this.findViewById(R.id.acitivity_customer_detail_phone_tv);
        this.typeText = (TextView)this.findViewById(R.id.acitivity_customer_detail_type_tv);
        this.timeText = (TextView)this.findViewById(R.id.acitivity_customer_detail_time_tv);
        this.carTypeText = (TextView)this.findViewById(R.id.acitivity_customer_detail_cartype_tv);
        this.areaText = (TextView)this.findViewById(R.id.acitivity_customer_detail_area_tv);
        this.updateButton = (Button)this.findViewById(R.id.activity_customer_detail_update_btn);
        final Customer customer = new ApiClient(new ActivityContext(this)).getCustomer();
        // With no stored customer every label keeps its layout text, but the update button still
        // works.
        if (customer != null) {
            // Concatenating with "" turns a null name into the text "null".
            this.nameText.setText("" + customer.getName());
            this.phoneText.setText("" + customer.getTel());
            final String isVip = PrefsHelper.getString(this, "is_vip", "");
            // Only the exact string "1" counts as VIP; a missing key reads as "" and gives an
            // ordinary member.
            if (isVip.equals("1")) {
                final String vipExpireDate = PrefsHelper.getString(this, "vip_expire_date", "");
                this.timeText.setText(vipExpireDate);
                this.typeText.setText("VIP會員");
            }
            else {
                this.typeText.setText("普通會員");
                // GONE removes the expiry row from the layout entirely for ordinary members.
                this.timeText.setVisibility(View.GONE);
            }
            // The array index is the stored value plus one: category 0 reads element 1 and -1
            // reads element 0, and a value at or beyond the last index throws. The area lookup
            // below works the same way.
            this.carTypeText.setText("" + PrefsHelper.vehicleCategories[customer.getVehicle_category() + 1]);
            this.areaText.setText("" + PrefsHelper.liveAreas[customer.getLive_area() + 1]);
        }
        this.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(CustomerDetailActivity.this, UpdateCustomerActivity.class);
                CustomerDetailActivity.this.startActivity(intent);
                // Finishing here means going back from the update screen does not return to this
                // stale profile.
                CustomerDetailActivity.this.finish();
            }
        });
    }
}
