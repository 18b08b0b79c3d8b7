/*
 * Three static steps share one preference key: launchCamera stores the target path before starting
 * the capture, handleResult reads and clears it, and onPermissionResult calls launchCamera again
 * after a grant. The activity must forward its permission and activity results to these methods.
 * Only one capture is tracked at a time, because a new launch overwrites the stored path.
 */
package com.common.notify;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;

import java.io.File;

/**
 * Takes a photo with the camera app into a file in the app's cache folder "camera". The camera
 * writes through the FileProvider "<package>.fileprovider". The file's path is kept in the
 * preferences while the camera runs, so it survives the app being stopped meanwhile. The app
 * declares CAMERA, so the camera app may only be started once that permission is granted: until
 * then launchCamera asks for it (request REQUEST_CAMERA) and onPermissionResult starts the camera.
 */
public class PickerHelper {

    /**
     * The same code is used for the permission request and for the capture result, so the activity
     * must not use it for anything else.
     */
    public static final int REQUEST_CAMERA = 3101;
    public static final String PENDING_PATH_KEY = "camera_pending_path";

    public static class PickResult {
        public String path;
    }

    public static void launchCamera(Activity activity) {
        // When the permission is missing, nothing is created or stored; the request's callback
        // must reach onPermissionResult for the camera to start.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        File dir = new File(activity.getCacheDir(), "camera");
        dir.mkdirs();
        // The file name comes from the current time, e.g. millis 12345 gives IMG_12345.jpg, so
        // each capture gets a new file in the cache folder.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // getUriForFile throws IllegalArgumentException if the provider's configured paths do not
        // cover the cache "camera" folder.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // These flags give the camera app access to the content URI so it can write the photo
        // there.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The path is saved before the camera starts, so handleResult can still find it if the
        // app's process is stopped during the capture.
        PrefsHelper.putString(activity, PENDING_PATH_KEY, file.getAbsolutePath());
        try {
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            // The saved path is cleared when no camera app exists, so a later result cannot point
            // at a file that was never requested.
            PrefsHelper.putString(activity, PENDING_PATH_KEY, "");
            ToastHelper.show(activity, "沒有相機");
        }
    }

    /** Starts the camera once the permission asked for by launchCamera is granted. */
    public static void onPermissionResult(Activity activity, int requestCode, int[] grantResults) {
        // A denied request, or an empty grant array from a dismissed dialog, does nothing.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCamera(activity);
        }
    }

    /**
     * The photo taken for a launchCamera request, or null for other requests, a cancelled
     * capture or an empty file.
     */
    public static PickResult handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA) {
            return null;
        }
        String path = PrefsHelper.getString(activity, PENDING_PATH_KEY, "");
        // The saved path is cleared at once, so the same capture cannot be returned twice.
        PrefsHelper.putString(activity, PENDING_PATH_KEY, "");
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        // A cancelled, missing or zero-length capture has its file deleted, which leaves no empty
        // files in the cache folder.
        if (resultCode != Activity.RESULT_OK || !file.isFile() || file.length() == 0) {
            file.delete();
            return null;
        }
        PickResult result = new PickResult();
        result.path = path;
        return result;
    }
}
