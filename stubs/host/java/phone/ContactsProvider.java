/*
 * Stand-in for the phone's contacts database, which the host Robolectric lacks: an SQLite-backed
 * provider for the contacts authority. It takes the raw contact and data rows that an applyBatch
 * inserts, and answers the Phone.CONTENT_URI query with each phone row's _id, number (data1),
 * type (data2) and the display name of its raw contact, in the order asked.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private static final String PHONES = "SELECT p._id AS _id, p.data1 AS data1, p.data2 AS data2,"
            + " n.data1 AS display_name FROM data p LEFT JOIN data n"
            + " ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = ? WHERE p.mimetype = ?";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        if (uri.equals(RawContacts.CONTENT_URI)) {
            table = "raw_contacts";
        } else if (uri.equals(Data.CONTENT_URI)) {
            table = "data";
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = helper.getWritableDatabase().insert(table, "_id", values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Only Phone.CONTENT_URI can be queried here, unlike the phone's contacts provider, which
        // also answers other contacts URIs such as Contacts.CONTENT_URI.
        if (!uri.equals(Phone.CONTENT_URI)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String columns = projection == null ? "*" : TextUtils.join(", ", projection);
        StringBuilder sql = new StringBuilder("SELECT ").append(columns)
                .append(" FROM (").append(PHONES).append(")");
        List<String> args = new ArrayList<>(
                Arrays.asList(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE));
        if (selection != null) {
            sql.append(" WHERE ").append(selection);
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        if (sortOrder != null) {
            sql.append(" ORDER BY ").append(sortOrder);
        }
        return helper.getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Rows are left as they are and 0 is returned, unlike the phone's contacts provider, which
        // changes the matching rows; delete below does the same.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
