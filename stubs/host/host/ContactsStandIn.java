// Stand-in for Android's contacts provider (a system app): ContactsContract.CommonDataKinds.Phone
// rows (display name, number) under the com.android.contacts authority. Only tests and runs register it.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

public final class ContactsStandIn extends ContentProvider {
    public final List<String[]> rows = new CopyOnWriteArrayList<>();

    public static ContactsStandIn register() {
        return Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
    }

    public ContactsStandIn add(String displayName, String number) {
        rows.add(new String[] {displayName, number});
        return this;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!Phone.CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown contacts uri " + uri);
        }
        // Selection, its arguments and sort order are ignored, so every row comes back in
        // insertion order, where Android's provider filters and sorts.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Columns other than name and number come back null.
                values[i] = Phone.DISPLAY_NAME.equals(projection[i]) ? row[0] : Phone.NUMBER.equals(projection[i]) ? row[1] : null;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
