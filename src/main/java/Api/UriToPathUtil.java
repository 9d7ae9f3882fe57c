/*
 * Resolves the uri of a picked file to a filesystem path. getImageAbsolutePath chooses a branch by
 * scheme and, for document uris, by the provider's authority. The branches that need a lookup all
 * go through getDataColumn, which reads the _data column of the first matching row from the
 * content resolver. Any branch that finds nothing leaves path null, so callers must handle a null
 * result.
 */
package Api;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the uri of a picked image or video into a file path.
 */
public class UriToPathUtil {

    /**
     * The file path behind uri: file uris give their path; document uris of the external storage,
     * downloads and media providers and plain content uris are resolved through the _data column
     * (null when the provider has none).
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        // A file uri already carries the path, so no provider is asked.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // "primary:DCIM/a.jpg"
                String[] split = docId.split(":", 2);
                // Only the primary volume is mapped. For "primary:DCIM/a.jpg" the result is the
                // external storage directory plus "/DCIM/a.jpg"; other volume ids and ids without
                // a colon leave path null.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // A "raw:" id holds the path itself after its four-character prefix, so
                // substring(4) returns it directly.
                if (docId.startsWith("raw:")) {
                    path = docId.substring(4);
                } else {
                    // Otherwise the id is taken as a numeric row id and appended to the public
                    // downloads uri; an id that is not a number makes Long.parseLong throw
                    // NumberFormatException.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    path = getDataColumn(context, contentUri, null, null);
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // "image:42", "video:7", "audio:3"
                String[] split = docId.split(":", 2);
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // For "image:42" this queries the images table with _id = 42. An unknown kind
                // leaves contentUri null, and an id without a colon has no second part, so path
                // stays null in both cases.
                if (contentUri != null && split.length > 1) {
                    path = getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = getDataColumn(context, uri, null, null);
        }
        return path;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor on both return paths. getColumnIndexOrThrow throws
        // IllegalArgumentException when the provider's result has no _data column.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        }
        return null;
    }
}
