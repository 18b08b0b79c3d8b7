package com.common.notify;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

/**
 * A pool of reusable byte arrays for stream buffers and image header parsers.
 */
public interface ByteArrayPool extends ArrayPool {
}
