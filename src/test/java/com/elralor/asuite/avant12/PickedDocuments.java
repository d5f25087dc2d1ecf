package com.elralor.asuite.avant12;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Context;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The documents the system picker hands out for ACTION_CREATE_DOCUMENT / ACTION_OPEN_DOCUMENT:
 * content://picked/NAME is the file NAME in the test's folder, typed by its extension.
 */
public class PickedDocuments extends ContentProvider {
    /**
     * Set by each test before use. A null folder makes the files resolve against the working
     * directory.
     */
    static File folder;

    /** The document NAME, readable and writable through the app's ContentResolver. */
    static Uri uri(Context context, String name) {
        Uri uri = Uri.parse("content://picked/" + name);
        File f = new File(folder, name);
        ShadowContentResolver resolver = Shadows.shadowOf(context.getContentResolver());
        // Each supplier opens the file only when a stream is asked for, so a URI can be handed out
        // before its file exists.
        resolver.registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(f); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        resolver.registerOutputStreamSupplier(uri, () -> {
            // FileOutputStream creates the file or truncates it.
            try { return new FileOutputStream(f); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        return uri;
    }

    static File file(String name) {
        return new File(folder, name);
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        // Any extension other than these three is typed as plain octet-stream.
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".xml")) return "text/xml";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    /**
     * Query and every write operation do nothing: query and insert return null, and delete and
     * update return 0.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
