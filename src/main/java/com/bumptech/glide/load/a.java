/*
 * Asks a list of image header parsers, in list order, for an image's orientation or type and
 * returns the first answer that is not the "no answer" value, which is -1 for orientation and
 * UNKNOWN for type. Each public entry wraps its source (a file descriptor rewinder, an input
 * stream or a byte buffer) in a callback of interface f or g. Then c or g walks the list, calling
 * that callback once per parser. Stream sources are marked once and reset after every parser, and
 * descriptor sources are rewound after every parser, so each parser reads from the same starting
 * point.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class a {
    /**
     * Opens a new buffered stream over the rewound descriptor for each parser, so bytes read by
     * one parser never shift the start for the next.
     */
    public static int a(final List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
        return c(list, new f() {
            @Override
            public int a(final ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream inputStream = null;
                int orientation;
                try {
                    inputStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    orientation = imageHeaderParser.getOrientation(inputStream, byteArrayPool);
                } catch (Throwable t) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ex2) {
                        }
                    }
                    // Rewinding on the failure path as well as the success path leaves the
                    // descriptor at its start for whatever reads it next.
                    rewinder.rewindAndGet();
                    throw t;
                }
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
                rewinder.rewindAndGet();
                return orientation;
            }
        });
    }

    /**
     * A null stream returns -1 without calling any parser.
     */
    public static int b(final List<ImageHeaderParser> list, final InputStream input, final ArrayPool byteArrayPool) throws IOException {
        if (input == null) {
            return -1;
        }
        InputStream io;
        // A stream that supports mark is used as is. Any other stream is wrapped in a buffered
        // stream that takes its buffers from the pool, so that reset works.
        if ((io = input).markSupported()) {
            io = input;
        } else {
            io = new RecyclableBufferedInputStream(input, byteArrayPool);
        }
        // The read limit is 5242880 bytes (5 * 1024 * 1024); a parser that reads past it before
        // reset can make reset fail.
        io.mark(5242880);
        final InputStream is = io;
        return c(list, new f() {
            @Override
            public int a(final ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(is, byteArrayPool);
                } finally {
                    // Resetting in finally returns the stream to the mark even when the parser
                    // threw, so the next parser, or the caller, starts at the same byte.
                    is.reset();
                }
            }
        });
    }

    /**
     * Returns the first result that is not -1, and parsers after it are not called. For results
     * -1, 6, 3 it returns 6 after two calls. An empty list or all -1 gives -1, and an exception
     * from any callback ends the loop and propagates.
     */
    public static int c(final List<ImageHeaderParser> list, final f intParserCallback) throws IOException {
        for (int size = list.size(), i = 0; i < size; ++i) {
            final int parse = intParserCallback.a(list.get(i));
            if (parse != -1) {
                return parse;
            }
        }
        return -1;
    }

    /**
     * Same descriptor handling as a, but asks for the image type; the pool here only backs the
     * stream's buffer.
     */
    public static ImageHeaderParser.ImageType d(final List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
        return g(list, new g() {
            @Override
            public ImageHeaderParser.ImageType a(final ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream inputStream = null;
                ImageHeaderParser.ImageType type;
                try {
                    inputStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    type = imageHeaderParser.getType(inputStream);
                } catch (Throwable t) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ex2) {
                        }
                    }
                    rewinder.rewindAndGet();
                    throw t;
                }
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
                rewinder.rewindAndGet();
                return type;
            }
        });
    }

    /**
     * A null stream gives UNKNOWN without calling any parser; otherwise it uses the same mark and
     * reset scheme as b.
     */
    public static ImageHeaderParser.ImageType e(final List<ImageHeaderParser> list, final InputStream input, final ArrayPool byteArrayPool) throws IOException {
        if (input == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        InputStream io;
        if ((io = input).markSupported()) {
            io = input;
        } else {
            io = new RecyclableBufferedInputStream(input, byteArrayPool);
        }
        io.mark(5242880);
        final InputStream is = io;
        return g(list, new g() {
            @Override
            public ImageHeaderParser.ImageType a(final ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(is);
                } finally {
                    is.reset();
                }
            }
        });
    }

    /**
     * A null buffer gives UNKNOWN; otherwise each parser gets the same buffer object.
     */
    public static ImageHeaderParser.ImageType f(final List<ImageHeaderParser> list, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return g(list, new g() {
            @Override
            public ImageHeaderParser.ImageType a(final ImageHeaderParser imageHeaderParser) throws IOException {
                return imageHeaderParser.getType(byteBuffer);
            }
        });
    }

    /**
     * Returns the first type other than UNKNOWN and skips the remaining parsers; an empty list
     * gives UNKNOWN. Example: UNKNOWN, JPEG returns JPEG after two calls.
     */
    public static ImageHeaderParser.ImageType g(final List<ImageHeaderParser> list, final g imageTypeParserCallback) throws IOException {
        for (int size = list.size(), i = 0; i < size; ++i) {
            final ImageHeaderParser.ImageType parse = imageTypeParserCallback.a(list.get(i));
            if (parse != ImageHeaderParser.ImageType.UNKNOWN) {
                return parse;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Per-parser step for c; returning -1 means this parser had no answer and the next one is
     * tried.
     */
    public interface f
    {
        int a(final ImageHeaderParser parser) throws IOException;
    }

    /**
     * Per-parser step for g; returning UNKNOWN passes the question to the next parser.
     */
    public interface g
    {
        ImageHeaderParser.ImageType a(final ImageHeaderParser parser) throws IOException;
    }
}
