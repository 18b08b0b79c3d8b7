/*
 * Resolves a Uri to a file path. getPath sorts the Uri by scheme and document authority and builds
 * the path directly where the id holds it. Otherwise it hands a MediaStore or downloads Uri to
 * queryData, which reads the DATA column of the first row. Any runtime failure along the way is
 * logged and becomes null.
 */
package com.cyteLin.notify;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Turns a picked or captured content Uri into the path of its file.
 */
public class ImagePathResolver {

    /**
     * The file path behind uri: "file" Uris directly, MediaStore rows and their document Uris
     * (image, video, audio) through the DATA column, external-storage and download documents from
     * their ids. null when the provider gives no path.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // The limit of 2 keeps any later colons in the second part: "primary:DCIM/a.jpg"
                // splits into "primary" and "DCIM/a.jpg", giving the external storage directory
                // plus /DCIM/a.jpg.
                String[] split = docId.split(":", 2);
                // A null authority makes this switch throw NullPointerException, which the catch
                // below turns into null.
                switch (uri.getAuthority()) {
                    case "com.android.externalstorage.documents":
                        return split.length == 2 && "primary".equalsIgnoreCase(split[0])
                                ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
                    case "com.android.providers.downloads.documents":
                        if (docId.startsWith("raw:")) return docId.substring(4);
                        // A non-raw download id must be a number; any other id makes parseLong
                        // throw, and the method returns null.
                        return queryData(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                    case "com.android.providers.media.documents":
                        Uri table = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
                        return table == null || split.length < 2 ? null
                                : queryData(context, table, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
                    default:
                        return null;
                }
            }
            // Content Uris that are not documents, such as MediaStore rows, are queried as they
            // are.
            return queryData(context, uri, null, null);
        } catch (RuntimeException e) {
            Log.e("ImagePathResolver", "getPath " + uri + " failed : " + e);
            return null;
        }
    }

    private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, selectionArgs, null);
        if (cursor == null) return null;
        try {
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // getColumnIndex returns -1 when the provider has no DATA column, and moveToFirst
            // fails on an empty result; both give null.
            return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }
}
