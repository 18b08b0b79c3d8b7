/*
 * Sets up the image loader and prepares pictures. scale, getExifRotation and rotate fit and
 * straighten a Bitmap, compress and saveImage turn it into a JPEG file, toAvatarBitmap cuts a
 * round avatar, and deleteImage removes a MediaStore row. Each transform returns a new Bitmap, or
 * the input itself when nothing changes, and never recycles the input.
 */
package com.cyteLin.notify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image helpers: the image loader's set-up, and picture scaling, rotation and storage.
 */
public class ImageUtil {

    /**
     * A shared mutable instance, which createConfiguration also installs as the loader's default;
     * images are cached both in memory and on disk.
     */
    public static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    public static ImageLoaderConfiguration createConfiguration(Context context, File cacheDir) {
        // UnlimitedDiskCache never evicts, so cacheDir grows until something else clears it.
        return new ImageLoaderConfiguration.Builder(context)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .defaultDisplayImageOptions(displayOptions)
                .build();
    }

    /**
     * Shrinks the picture to fit within maxWidth x maxHeight, keeping its proportions. A picture
     * that already fits is returned as it is; nothing is enlarged.
     */
    public static Bitmap scale(Bitmap bitmap, double maxWidth, double maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The smaller ratio keeps both sides within bounds: 4000x3000 into 1280x1280 gives
        // min(0.32, 0.43) = 0.32, so the result is 1280x960.
        double ratio = Math.min(maxWidth / width, maxHeight / height);
        if (ratio >= 1) return bitmap;
        // max(1, ...) keeps a very thin picture from rounding a side down to zero pixels.
        int newWidth = Math.max(1, (int) Math.round(width * ratio));
        int newHeight = Math.max(1, (int) Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * The picture as JPEG bytes (quality 80).
     */
    public static byte[] compress(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparent areas do not survive.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /**
     * Writes the bytes to a new file of the app's own (the temporary-file directory, which on
     * Android is the app's cache directory) and returns its path. srcPath, the picture the bytes
     * came from, is only used for the log; it may belong to another app and is never written.
     */
    public static String saveImage(byte[] bytes, String srcPath) throws IOException {
        File file = File.createTempFile("IMG_", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            // Closing in finally releases the stream even when write throws.
            out.close();
        }
        Log.i("ImageUtil", "saved " + srcPath + " as " + file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /**
     * Degrees (0, 90, 180 or 270) the picture at path must be turned clockwise to stand upright,
     * from its EXIF orientation. 0 when the path is null, unreadable or has no orientation.
     */
    public static int getExifRotation(String path) {
        if (path == null) return 0;
        try {
            return new ExifInterface(path).getRotationDegrees();
        } catch (IOException | RuntimeException e) {
            Log.e("ImageUtil", "exif read failed : " + e);
            return 0;
        }
    }

    /**
     * The picture turned clockwise by degrees; for 0 the same picture.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        // The modulo makes 360 and -360 return the input too; 90 and 270 swap width and height.
        if (degrees % 360 == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Removes the MediaStore row (and its file) at uri. A row the app may not delete is left and
     * logged.
     */
    public static void deleteImage(Uri uri, Context context) {
        try {
            // The returned row count is ignored, so a Uri that matches no row passes silently.
            context.getContentResolver().delete(uri, null, null);
        } catch (RuntimeException e) {
            Log.e("ImageUtil", "delete " + uri + " failed : " + e);
        }
    }

    /**
     * A round avatar size x size pixels: the centred square of the picture, scaled and cut to a
     * circle.
     */
    public static Bitmap toAvatarBitmap(Bitmap bitmap, int size) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // For 400x300 and size 100: side is 300 and the offsets are 50 and 0, so the middle
        // 300x300 is cut and then scaled to 100x100.
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);
        Bitmap avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The new ARGB_8888 bitmap starts transparent, so only the circle of radius size/2 gets
        // pixels. CLAMP never shows, because the shader bitmap is exactly the canvas size.
        new Canvas(avatar).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return avatar;
    }
}
