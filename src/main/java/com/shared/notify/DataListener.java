/*
 * Callback that the message adapters call once new rows are in place.
 */
package com.shared.notify;

/**
 * Told when an adapter's rows have been loaded.
 */
public interface DataListener {

    void onDataChanged();
}
