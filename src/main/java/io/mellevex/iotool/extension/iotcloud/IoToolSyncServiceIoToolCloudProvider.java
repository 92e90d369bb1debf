/*
 * Read-only content provider that exposes one fixed row describing the extension, with an id, a
 * display name and a developer, at its single properties path. Writes are not supported: insert
 * throws, while delete and update change nothing and report zero rows.
 */
package io.mellevex.iotool.extension.iotcloud;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;

public class IoToolSyncServiceIoToolCloudProvider extends ContentProvider
{
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.iotool.properties";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Any URI other than the properties path throws; a match returns a new one-row cursor over
        // the static arrays on each call.
        switch (uriMatcher.match(uri)) {
            case 1:
                MatrixCursor cursor = new MatrixCursor(columns);
                cursor.addRow(rowValues);
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * The values line up by position with the columns below.
     */
    static final Object[] rowValues = { 1, "IoTool Cloud", "Examplesoft" };
    static final String[] columns = { "_id", "name", "developer" };
    /**
     * Maps this authority plus the path properties to code 1; every other URI gives NO_MATCH,
     * which getType and query reject.
     */
    static final UriMatcher uriMatcher;
    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("io.mellevex.iotool.extension.iotcloud.IoToolSyncServiceIoToolCloudProvider", "properties", 1);
    }
}
