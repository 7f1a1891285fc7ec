package dev.jaltefen.vr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * The host's part of the document picker in the tests: a folder's documents, their ids paths
 * under it. A plain provider that answers DocumentsContract's addresses: Robolectric hands a
 * query to a provider in the form that DocumentsProvider refuses.
 */
public final class FolderProvider extends ContentProvider {
    static final String AUTHORITY = "tests.documents";
    private static File root;

    /** Serves the folder and gives the tree's address, as the picker returns it. */
    static Uri tree(File folder) {
        root = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ".");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The children of the document that a children address names. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String parent = DocumentsContract.getDocumentId(uri);
        String[] names = new File(root, parent).list();
        if (names != null) {
            for (String name : names) {
                File file = new File(new File(root, parent), name);
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, parent + "/" + name)
                        .add(Document.COLUMN_DISPLAY_NAME, name)
                        .add(Document.COLUMN_MIME_TYPE,
                                file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_SIZE, file.length());
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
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
