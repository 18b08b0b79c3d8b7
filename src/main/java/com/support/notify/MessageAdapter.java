/*
 * Loads message-board posts through InteractiveAdapter and shows each one as its title over its
 * author and time. setOnLoadedListener adapts an OnMessagesLoadedListener to the shared
 * DataListener hook.
 */
package com.support.notify;

import android.app.Activity;
import android.widget.TextView;

import com.cyteLin.notify.UrlParamBuilder;
import com.shared.notify.DataListener;
import com.shared.notify.InteractiveAdapter;
import com.shared.notify.InteractiveMessage;

/**
 * Posts of the message board: all of them ("&a=message_list") or one member's
 * ("&a=message_my_list").
 */
public class MessageAdapter extends InteractiveAdapter {

    public MessageAdapter(Activity activity) {
        super(activity);
    }

    public void setOnLoadedListener(final OnMessagesLoadedListener listener) {
        // Replaces any DataListener set before. The listener is called after every successful
        // load.
        setDataListener(new DataListener() {
            @Override
            public void onDataChanged() {
                listener.onMessagesLoaded();
            }
        });
    }

    public void loadMessages() {
        load("&a=message_list");
    }

    public void loadCustomerMessages(String customerId) {
        // The customer id is URL-encoded, and a null id is sent as an empty value.
        load("&a=message_my_list" + UrlParamBuilder.append("", "customer_id", customerId));
    }

    /**
     * A post shows its title, then its author and time.
     */
    @Override
    public void bindRow(InteractiveMessage message, TextView first, TextView second) {
        first.setText(message.getTitle());
        second.setText(join(message.getAuthor(), message.getTime()));
    }
}
