/*
 * Read-only content provider serving JPEG captures from the cache's captures directory. Each
 * query, type or open request goes through capture first, and insert, update and delete throw.
 */
package com.calnenex.linglong;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class CaptureProvider extends ContentProvider {
    private File capture(Uri uri) {
        var name = uri.getLastPathSegment();
        // Requiring one path segment named like photo-12.jpg keeps the file a direct child of
        // captures. A URI with .../x/photo-12.jpg fails.
        if (name == null || !name.matches("photo-[0-9]+[.]jpg") || uri.getPathSegments().size() != 1) throw new IllegalArgumentException();
        var file = new File(new File(getContext().getCacheDir(), "captures"), name);
        // A missing file, or a missing captures directory, surfaces as IllegalArgumentException
        // rather than FileNotFoundException.
        if (!file.isFile()) throw new IllegalArgumentException();
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Called only to validate, so an unknown URI throws instead of returning null.
        capture(uri);
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "r" into flags and throws on an unknown string.
        return ParcelFileDescriptor.open(capture(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        var file = capture(uri);
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        var cursor = new MatrixCursor(projection);
        var row = cursor.newRow();
        for (var column : projection) {
            // Columns other than name and size get null. The cursor always has one row with a
            // value per requested column.
            row.add(OpenableColumns.DISPLAY_NAME.equals(column) ? file.getName()
                : OpenableColumns.SIZE.equals(column) ? file.length() : null);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
