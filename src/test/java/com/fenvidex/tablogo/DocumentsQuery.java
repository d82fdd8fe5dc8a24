package com.fenvidex.tablogo;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric hands ContentResolver's five-argument query straight to the provider, which a
 * DocumentsProvider refuses; Android turns it into the Bundle form first, and so does this shadow.
 */
@Implements(DocumentsProvider.class)
public class DocumentsQuery {
    /**
     * The real provider whose query this shadow replaces.
     */
    @RealObject
    DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null Bundle carries no selection, arguments or sort order, so those three are dropped.
        return provider.query(uri, projection, (Bundle) null, null);
    }
}
