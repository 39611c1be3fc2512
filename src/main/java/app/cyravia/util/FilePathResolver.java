/*
 * Turns a document Uri into a file system path, or null when no route applies. getFilePath picks a
 * route from the Uri's authority: a path built from the document id for external storage,
 * getDownloadsPath for downloads, or a query of the "_data" column through queryDataColumn for
 * media and other content documents. Each query goes through the context's ContentResolver and
 * closes its cursor before returning.
 */
package app.cyravia.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

public class FilePathResolver {
    /**
     * Returns the "_data" value of the first matching row, or null when there is no cursor or no
     * row. A cursor without that column makes getColumnIndexOrThrow throw, and the finally block
     * still closes it.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {"_data"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Tries the display name first, so "report.pdf" gives "<external
     * storage>/Download/report.pdf". Only when that query yields no row does it fall back to the
     * document id.
     */
    private static String getDownloadsPath(Context context, Uri uri) {
        Cursor query = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
        try {
            if (query != null) {
                if (query.moveToFirst()) {
                    String string = query.getString(0);
                    String str = Environment.getExternalStorageDirectory().toString() + "/Download/" + string;
                    if (!TextUtils.isEmpty(str)) {
                        query.close();
                        return str;
                    }
                }
            }
        } catch (Throwable th) {
            // Closes the cursor before rethrowing, and keeps any failure from close as a
            // suppressed exception on the first one.
            try {
                query.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        if (query != null) {
            query.close();
        }
        // An id "raw:/storage/emulated/0/Download/a.txt" returns
        // "/storage/emulated/0/Download/a.txt". Any other id is parsed as a number, so a
        // non-numeric id makes Long.parseLong throw NumberFormatException.
        String documentId = DocumentsContract.getDocumentId(uri);
        if (documentId.startsWith("raw:")) {
            return documentId.replaceFirst("raw:", "");
        }
        return queryDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads"), Long.parseLong(documentId)), null, null);
    }

    public static String getFilePath(final Context context, final Uri uri) {
        // Only document Uris are handled. Any other Uri, even a plain content or file one, ends at
        // the final return null, because the scheme checks sit inside the document branch.
        boolean documentUri = DocumentsContract.isDocumentUri(context, uri);
        Uri contentUri = null;
        if (documentUri) {
            if (isExternalStorageDocument(uri)) {
                // An id "primary:DCIM/a.jpg" yields "<external storage>/DCIM/a.jpg". An id on any
                // other volume falls through to null.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else {
                if (isDownloadsDocument(uri)) {
                    return getDownloadsPath(context, uri);
                }
                if (isMediaDocument(uri)) {
                    // An id "image:42" selects the images table and queries the row whose _id is
                    // 42. Types other than image, video or audio return null.
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    String type = split[0];
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    if (contentUri == null) {
                        return null;
                    }
                    return queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
                if ("content".equalsIgnoreCase(uri.getScheme())) {
                    // For this authority the last path segment is returned as is, with no query.
                    if (isGooglePhotosUri(uri)) {
                        return uri.getLastPathSegment();
                    }
                    return queryDataColumn(context, uri, null, null);
                }
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    return uri.getPath();
                }
            }
        }
        return null;
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
