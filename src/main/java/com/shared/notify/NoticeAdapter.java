/*
 * Lists notices. refresh loads them with the shared InteractiveAdapter request, and each row shows
 * a title line over the notice's text and time.
 */
package com.shared.notify;

import android.content.Context;
import android.widget.TextView;

/**
 * Notices from the server ("&a=notice_list").
 */
public class NoticeAdapter extends InteractiveAdapter {

    public NoticeAdapter(Context context) {
        super(context);
    }

    public void refresh() {
        load("&a=notice_list");
    }

    /**
     * A notice shows its title, then its text and time.
     */
    @Override
    public void bindRow(InteractiveMessage message, TextView first, TextView second) {
        first.setText(message.getTitle());
        second.setText(join(message.getContent(), message.getTime()));
    }
}
