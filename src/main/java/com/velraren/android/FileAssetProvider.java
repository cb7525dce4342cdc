/*
 * Serves files packed in the app's assets through content URIs. The URI path, minus its leading
 * slash, is taken as the asset name. The query method returns a one-row cursor describing that
 * asset. The open methods hand back an AssetFileDescriptor from the shared AssetManager. Every
 * asset is reported as image/jpeg, and the insert, update and delete methods change nothing.
 */
package com.velraren.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link ContentProvider} to extract files from the APK's assets.
 */
public class FileAssetProvider extends ContentProvider {

    /**
     * Set in onCreate; every query and open call reads assets through it.
     */
    private AssetManager assetManager;

    /**
     * Formats a string resource with the URI as its argument, for the FileNotFoundException
     * messages.
     */
    private static String getErrorMessage(Uri uri) {
        return AndromoApplication.getAppResources().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();

        // Remove leading '/'
        path = path.substring(1);

        // Stays 0 when openFd throws (for a missing asset, say), because that IOException is
        // swallowed, or when the asset's length is 0.
        long size = 0;
        if (path != null) {
            try {
                // The descriptor is opened only to read its length and is closed right away.
                AssetFileDescriptor fd = assetManager.openFd(path);
                if (fd != null) {
                    size = fd.getLength();

                    try {
                        fd.close();
                    } catch (IOException ignore) {
                    }
                }
            } catch (IOException ignore) {
            }
        }

        // Query columns
        String[] queryColumns = new String[]{
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE,
                "_data"
        };
        // Without a known size the SIZE column is dropped, and the row below drops the matching
        // value, so the columns and values stay the same length.
        if (size == 0) {
            queryColumns = new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE,
                    "_data"
            };
        }

        MatrixCursor cursor = new MatrixCursor(queryColumns);

        // DISPLAY_NAME and _data both hold the last path segment, e.g. "a.jpg" for
        // "/photos/a.jpg".
        Object[] queryData = new Object[]{
                uri.getLastPathSegment(),
                size,
                "image/jpeg",
                uri.getLastPathSegment()
        };
        if (size == 0) {
            queryData = new Object[]{
                    uri.getLastPathSegment(),
                    "image/jpeg",
                    uri.getLastPathSegment()
            };
        }
        cursor.addRow(queryData);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Fixed answer for every URI, matching the MIME type column in query.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String path = uri.getPath();

        // Remove leading '/'
        path = path.substring(1);

        if (path != null) {
            try {
                return assetManager.openFd(path);
            } catch (IOException e) {
                // Any IOException from openFd is rethrown as FileNotFoundException, the only
                // checked exception this override may throw.
                throw new FileNotFoundException(getErrorMessage(uri));
            }
        }

        throw new FileNotFoundException(getErrorMessage(uri));
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();

        // Remove leading '/'
        path = path.substring(1);

        if (path != null) {
            try {
                return assetManager.openFd(path);
            } catch (IOException e) {
                throw new FileNotFoundException(getErrorMessage(uri));
            }
        }

        throw new FileNotFoundException(getErrorMessage(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Do nothing
        return null;
    }

}
