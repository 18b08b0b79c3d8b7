/*
 * Wraps an activity or service context so that a customer store such as ApiClient can be given it.
 */
package com.cyteLin.notify;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context a customer store works in (an activity or a service).
 */
public class ActivityContext extends ContextWrapper {

    public ActivityContext(Context base) {
        super(base);
    }
}
