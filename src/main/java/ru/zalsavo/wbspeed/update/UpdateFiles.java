/*
 * Serves downloaded update packages (files-dir wb-update-*.apk, by name) read-only under the
 * package's .wbupdates authority, so the installer can read the content URI Updater passes it.
 */
package ru.zalsavo.wbspeed.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Nothing is set up here, because openFile resolves each name against getContext().getFilesDir()
 * at the moment it is called.
 */
public final class UpdateFiles extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * Every URI gets the APK MIME type, including names that openFile would refuse.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only mode "r" is accepted, so "w" or "rw" fail. The name must be the literal prefix,
        // exactly 36 lowercase hex digits or hyphens (the length of a UUID string), then ".apk".
        // No slash can pass, so the name always points straight into the files directory.
        if (!"r".equals(mode) || name == null || !name.matches("wb-update-[0-9a-f-]{36}\\.apk"))
            throw new FileNotFoundException();
        // If no such file exists, ParcelFileDescriptor.open throws FileNotFoundException, which
        // reaches the caller just like a refused name.
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), name),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The provider only serves file reads, so queries return null and inserts, deletes and updates
     * change nothing.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
