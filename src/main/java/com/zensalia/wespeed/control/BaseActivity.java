/*
 * Base class for the app's screens. onCreate binds RemoteService, and while connected the service
 * is kept in remoteService; it is null before the connection and after a disconnect. onDestroy
 * unbinds the service and drops any broadcast receiver. Subclasses can receive broadcasts by
 * overriding onBroadcast and calling registerBroadcastWithFilter, which sets the filter before
 * registering. There are also helpers for a warning dialog and for starting another activity.
 */
package com.zensalia.wespeed.control;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.RemoteService;

public class BaseActivity extends AppCompatActivity
{
    public BroadcastReceiver receiver;
    public RemoteService remoteService;
    public IntentFilter filter;
    public ServiceConnection serviceConnection;
    
    public BaseActivity() {
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The cast requires RemoteService to hand out its RemoteServiceBinder, which
                // limits this to a bind within the same process.
                BaseActivity.this.remoteService = ((RemoteService.RemoteServiceBinder)binder).getService();
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                BaseActivity.this.remoteService = null;
            }
        };
    }
    
    public String readText(final EditText editText) {
        return editText.getText().toString();
    }
    
    /**
     * Returns null until the bind has connected, so callers in early lifecycle steps must check
     * for null.
     */
    public RemoteService getRemoteService() {
        return this.remoteService;
    }
    
    /**
     * Does nothing here; a subclass overrides it to act on broadcasts that the receiver forwards.
     */
    public void onBroadcast(final Context context, final Intent intent) {
    }
    
    public void registerBroadcast() {
        // The receiver object is created only once and reused, but each call registers it again
        // with the current filter.
        if (this.receiver == null) {
            Log.e("debug_dev", "baseActivity registerBroadcast:");
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    BaseActivity.this.onBroadcast(context, intent);
                }
            };
        }
        // Uses the filter field as last set; registerBroadcastWithFilter sets it just before
        // calling here.
        this.registerReceiver(this.receiver, this.filter);
    }
    
    public void registerBroadcastWithFilter(final IntentFilter filter) {
        this.filter = filter;
        this.registerBroadcast();
    }
    
    /**
     * Builds the dialog without showing it, so the caller must call show. Because it is not
     * cancelable and the listeners sit on plain text views, the dialog only closes when a listener
     * dismisses it.
     */
    public AlertDialog showWarnDialog(final int messageId, final int confirmId, final int cancelId, final View.OnClickListener confirmListener, final View.OnClickListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_warn_value, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        final TextView messageView = (TextView)dialogView.findViewById(R.id.value_text);
        final TextView cancelView = (TextView)dialogView.findViewById(R.id.dialog_cancle_tv);
        final TextView confirmView = (TextView)dialogView.findViewById(R.id.dialog_confirm_tv);
        // The three ids are string resources for the button labels and the message.
        cancelView.setText(cancelId);
        confirmView.setText(confirmId);
        messageView.setText(messageId);
        dialog.setCancelable(false);
        cancelView.setOnClickListener(cancelListener);
        confirmView.setOnClickListener(confirmListener);
        return dialog;
    }
    
    public void navigateTo(final Class<?> clazz) {
        this.startActivity(new Intent(this, clazz));
    }
    
    public void unregisterBroadcast() {
        // A second call does nothing, and clearing the field lets registerBroadcast build a new
        // receiver later.
        if (this.receiver != null) {
            this.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        this.bindService(new Intent(this, RemoteService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds the service bound in onCreate before dropping any registered receiver.
        this.unbindService(this.serviceConnection);
        this.unregisterBroadcast();
    }
}
