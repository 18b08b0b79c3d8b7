package com.common.notify;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.InputStream;

/**
 * A buffered stream that supports mark/reset, with its buffer taken from a pool.
 */
public class PoolBackedInputStream extends RecyclableBufferedInputStream {

    public PoolBackedInputStream(InputStream in, ByteArrayPool pool) {
        super(in, pool);
    }
}
