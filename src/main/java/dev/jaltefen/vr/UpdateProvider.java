/*
 * Serves a single file, the downloaded update APK in the cache's update folder, to Android's
 * package installer. Every address opened under the authority reads that same file, read-only, and
 * the query, insert, delete and update calls change nothing.
 */
package dev.jaltefen.vr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands the downloaded update to Android's installer, read-only. */
public final class UpdateProvider extends ContentProvider {
    static final String AUTHORITY = "dev.jaltefen.vr.update";
    static final String NAME = "update.apk";
    /**
     * The address handed to the installer; its authority has to match the one that this provider
     * is registered under.
     */
    static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);

    /** The checked download, beside download.part in the cache's update folder. */
    static File apk(Context context) {
        return new File(new File(context.getCacheDir(), "update"), NAME);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri is not looked at; if the file is absent, ParcelFileDescriptor.open throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(apk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The APK MIME type, by which the installer reads the file as a package archive.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
