/*
 * Lists interactive messages through MessageAdapter and opens InteractiveDetailActivity for the
 * tapped one. initList asks the adapter to load, and the adapter reports back through
 * onMessagesLoaded, which binds it to the list. The edit and delete buttons reload the list with
 * only the logged-in customer's messages. Edit also sets editRequested, so later taps open the
 * detail screen in edit mode. A user counts as logged in when the "auto_login" preference is true
 * and the customer name is non-empty.
 */
package com.zensalia.wespeed.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.shared.notify.InteractiveMessage;
import com.support.notify.MessageAdapter;
import com.support.notify.OnMessagesLoadedListener;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;

public class InteractiveActivity extends BaseActivity implements AdapterView.OnItemClickListener, OnMessagesLoadedListener,View.OnClickListener {
    public ListView listView = null;
    public MessageAdapter messageAdapter = null;

    public ApiClient apiClient;
    public Customer currentCustomer;
    public boolean isLoaded = false;
    /**
     * Once set by the edit button it stays true for this activity's life, so every later tap,
     * including after delete, passes the edit flag.
     */
    public boolean editRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interactive_platform);
        TextView titleText = (TextView) findViewById(R.id.layout_common_title_tv);

        titleText.setText("互動平臺");
        initViews();
        initList();
        apiClient = new ApiClient(new ActivityContext(this));
        // Fetched once here; the edit and delete handlers read it.
        currentCustomer = apiClient.getCustomer();
    }

    public final void initViews() {
        listView = (ListView) findViewById(R.id.list);
        TextView addTextView = (TextView)findViewById(R.id.add);
        addTextView.setOnClickListener(this);
        TextView editTextView = (TextView)findViewById(R.id.edit);
        editTextView.setOnClickListener(this);
        TextView deleteTextView = (TextView)findViewById(R.id.delete);
        deleteTextView.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int selectedIndex,long messageId) {
        // The tapped position indexes the adapter directly; the row id argument is not consulted.
        InteractiveMessage selectedMessage = messageAdapter.getItem(selectedIndex);
        Intent intent = new Intent(this, InteractiveDetailActivity.class);
        Bundle b = new Bundle();
        // The whole message object travels as a Serializable under the "bundle_message_id" key.
        b.putSerializable("bundle_message_id", selectedMessage);
        if (editRequested) {
            // The key is added only when true, so in normal mode the detail screen finds it
            // absent.
            b.putBoolean("bundle_message_edit_id", editRequested);
        }
        intent.putExtras(b);
        InteractiveActivity.this.startActivity(intent);
    }

    public final void initList() {
        listView.setOnItemClickListener(this);

        // The adapter is created and given this activity as its load listener only once; later
        // calls reuse it.
        if (messageAdapter == null) {
            messageAdapter = new MessageAdapter(this);
            messageAdapter.setOnLoadedListener(this);
        }
        // Results arrive through onMessagesLoaded, registered just above.
        messageAdapter.loadMessages();
    }

    @Override
    public void onMessagesLoaded() {
        // The adapter is bound in both cases, so an empty result still replaces the list's
        // contents; with items, the first row is marked checked.
        if (messageAdapter.getCount() <= 0) {
            listView.setAdapter(messageAdapter);
            ToastHelper.show(this, "没有记录");
        } else {
            listView.setAdapter(messageAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setItemChecked(0, true);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                startActivity(new Intent(this, AddInteractiveActivity.class));
                break;
            case R.id.edit: {
                boolean autoLogin = PrefsHelper.getBoolean(InteractiveActivity.this,
                        "auto_login");
                // A null name short-circuits before isEmpty is called, so a missing name shows the
                // not-logged-in toast.
                if (!autoLogin || currentCustomer.getName() == null
                        || currentCustomer.getName().isEmpty()) {
                    ToastHelper.show(this, getString(R.string.is_no_login));
                } else {
                    editRequested = true;
                    String customerId = currentCustomer.getId() + "";
                    // The filtered reload comes back through onMessagesLoaded, which rebinds the
                    // list.
                    messageAdapter.loadCustomerMessages(customerId);
                }

                break;
            }
            case R.id.delete: {
                boolean autoLogin = PrefsHelper.getBoolean(InteractiveActivity.this,
                        "auto_login");
                if (!autoLogin || currentCustomer.getName() == null
                        || currentCustomer.getName().isEmpty()) {
                    ToastHelper.show(this, getString(R.string.is_no_login));
                } else {
                    // Delete runs the same filtered reload without touching editRequested, so taps
                    // keep whichever mode was set before.
                    String customerId = currentCustomer.getId() + "";
                    messageAdapter.loadCustomerMessages(customerId);
                }


                break;
            }
        }
    }
}
