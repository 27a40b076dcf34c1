/*
 * Registers a content provider under the contacts authority that answers reads from an in-memory
 * SQLite table, so that code querying phone rows sees exactly the rows passed to install. install
 * sets the provider up, which runs onCreate to create the table, and then inserts each row. query
 * passes the caller's projection, selection and sort order straight to that table. The write calls
 * store nothing.
 */
package gmin.app.quicksmsnote.free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/** The phone's contacts provider, serving its phone rows from a small table. */
public class PhoneContacts extends ContentProvider {

    /**
     * Created in onCreate. install writes into it directly, so it relies on setupContentProvider
     * having already run onCreate.
     */
    private SQLiteDatabase db;

    /** Installs the provider with rows of {contact id, name, number, type}. */
    static void install(Object[]... rows) {
        PhoneContacts contacts = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        for (Object[] row : rows) {
            ContentValues values = new ContentValues();
            // Each row must hold Integer, String, String, Integer in that order, or a cast throws
            // ClassCastException; e.g. ANN is {1, "Ann", "5551234567", TYPE_MOBILE}.
            values.put(Phone.CONTACT_ID, (Integer) row[0]);
            values.put(Phone.DISPLAY_NAME, (String) row[1]);
            values.put(Phone.NUMBER, (String) row[2]);
            values.put(Phone.TYPE, (Integer) row[3]);
            // _id is left out, so INTEGER PRIMARY KEY numbers the rows in insertion order.
            contacts.db.insert("phones", null, values);
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider starts with an empty table.
        db = SQLiteDatabase.create(null);
        // Column names are the values of the Phone constants install uses, so its puts land here;
        // data3 is never filled.
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                + " data1 TEXT, data2 INTEGER, data3 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The uri is ignored: any path under the authority reads the same table.
        return db.query("phones", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * insert, delete and update change nothing and report no row or a count of 0.
     */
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
