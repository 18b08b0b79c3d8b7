package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import com.common.notify.BoundedCache;

public final class zak extends BoundedCache<Object, Drawable>
{
    public zak() {
        // Drawable cache with a capacity of 10.
        super(10);
    }
}
