/*
 * Callback that MessageAdapter calls after each successful load of board posts.
 */
package com.support.notify;

/**
 * Told when the message board's rows have been loaded.
 */
public interface OnMessagesLoadedListener {

    void onMessagesLoaded();
}
