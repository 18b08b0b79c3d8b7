package com.common.notify;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.IOException;

/**
 * Holds a file descriptor so that it can be read from its start more than once.
 */
public final class DescriptorHolder {

    private final ParcelFileDescriptorRewinder rewinder;

    public DescriptorHolder(ParcelFileDescriptor descriptor) {
        rewinder = new ParcelFileDescriptorRewinder(descriptor);
    }

    /** Moves the descriptor back to its first byte and returns it. */
    public ParcelFileDescriptor acquire() throws IOException {
        return rewinder.rewindAndGet();
    }
}
