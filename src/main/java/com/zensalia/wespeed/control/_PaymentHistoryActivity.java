/*
 * Shows the signed-in user's order history. The screen binds to RemoteService and, once it
 * connects, requests the history using the access token stored in preferences. Each entry in the
 * JSON reply's "data" array becomes a HistoryItem in a shared list. updateList then either shows
 * that list in the RecyclerView or hides the list and shows the response text when it is empty.
 */
package com.zensalia.wespeed.control;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.zensalia.wespeed.model.RemoteService;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.common.notify.HistoryAdapter;
import com.common.notify.HistoryItem;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class _PaymentHistoryActivity extends AppCompatActivity {

    public RemoteService remoteService;
    public Customer customer;
    public ApiClient customerSource;

    public TextView responseText;
    public RecyclerView historyList;
    /**
     * The response callback appends to this list and the adapter is built over the same list, so
     * the two share one instance.
     */
    public List<HistoryItem> historyItems = new ArrayList<>();
    public HistoryAdapter historyAdapter;


    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remoteService = ((RemoteService.RemoteServiceBinder)service).getService();
            // The history is loaded here because loadHistory calls remoteService, which is null
            // until the binder delivers it.
            loadHistory();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            remoteService = null;;
        }
    };

    /* Methods */

    public final void loadHistory(){
        // The empty-string default marks a missing token; in that case no request is sent and the
        // views keep their layout state.
        String _at = PrefsHelper.getString(this, "access_token", "");

        if (_at.equals("")){
            return;
        }

        // The token is concatenated into the query string exactly as stored.
        String url = "https://api.example/index.php?file=api_orderHistory&av=5&at=" + _at;

        remoteService.sendConcatenatedAlt(url, null,new BaseJsonHttpResponseHandler() {
            @Override
            public Object parseResponse(String rawJsonData, boolean isFailure) {
                // Returning null means the typed response is always null, so onSuccess parses the
                // raw text itself.
                return null;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                try{
                    JSONObject data = new JSONObject(rawJsonResponse);
                    // A missing "result" key makes getString throw, which lands in the catch
                    // below. Any result other than "success" adds nothing to the list.
                    if (data.getString("result").equals("error")){
                        return;
                    }
                    if (data.getString("result").equals("success")){
                        JSONArray items = data.getJSONArray("data");
                        for (int i = 0; i < items.length(); i++){
                            // Each element must carry "line1" and "line2"; the third HistoryItem
                            // argument is always empty. Rows are appended without clearing earlier
                            // ones.
                            historyItems.add(new HistoryItem(
                                    items.getJSONObject(i).getString("line1"),
                                    items.getJSONObject(i).getString("line2"),
                                    ""
                                    ));
                        }
                        // This runs once after the whole array is copied, so a "success" reply
                        // with "data": [] shows the empty-state text.
                        updateList();
                    }
                }
                catch (Exception ex){
                    responseText.setText("發生錯誤");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, String rawJsonData, Object errorResponse) {

            }
        });
    }

    public final void updateList(){
        // An empty list shows the response text and hides the RecyclerView, then returns before
        // any adapter is attached.
        if (historyItems.size() == 0){
            responseText.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
            return;
        }
        // A new adapter is created over the shared list on every call, rather than the old one
        // being notified.
        historyAdapter = new HistoryAdapter(historyItems);
        historyList.setAdapter(historyAdapter);
        historyList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_payment_history);

        //Init Controls
        customerSource = new ApiClient(new ActivityContext(this));
        customer = customerSource.getCustomer();
        responseText = (TextView)findViewById(R.id._activity_history_responsetv);
        historyList = (RecyclerView)findViewById(R.id._activity_history_paymentrv);

        // BIND_AUTO_CREATE starts the service if needed; the history request follows
        // asynchronously in onServiceConnected.
        this.bindService(new Intent(this, RemoteService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The unbind happens only while a service reference is held, so the reference is non-null
        // only between connect and disconnect.
        if (remoteService != null){
            this.unbindService(serviceConnection);
        }
    }
}
