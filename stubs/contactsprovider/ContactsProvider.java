/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), another program on
 * a phone, backed by Android's SQLite. It serves just what SocialAccountCorrector calls: queries of
 * raw contacts and data, the delete of a raw contact and the aggregation exception update. Each
 * raw contact has a name row and a phone row; addRawContact() puts one in.
 */
package contactsprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

public class ContactsProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT_ID = 2;
    private static final int DATA = 3;
    private static final int AGGREGATION_EXCEPTIONS = 4;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT_ID);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, account_type TEXT, display_name TEXT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data4 TEXT)");
        mDb.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, contact_id, raw_contact_id,"
                + " account_type, display_name, mimetype, data1, data4"
                + " FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id");
        return true;
    }

    /**
     * Puts in one raw contact of the given contact, with its name row and phone row. A null
     * account type is a raw contact without an account. As on a phone, a number that can't be
     * normalized leaves the normalized number null. Returns the raw contact's id.
     */
    public long addRawContact(long contactId, String accountType, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("account_type", accountType);
        values.put("display_name", name);
        long rawContactId = mDb.insert("raw_contacts", null, values);
        addData(rawContactId, StructuredName.CONTENT_ITEM_TYPE, name, null);
        String normalized = PhoneNumberUtils.normalizeNumber(number);
        addData(rawContactId, Phone.CONTENT_ITEM_TYPE, number, normalized.isEmpty() ? null : normalized);
        return rawContactId;
    }

    private void addData(long rawContactId, String mimetype, String data1, String data4) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", rawContactId);
        values.put("mimetype", mimetype);
        values.put("data1", data1);
        values.put("data4", data4);
        mDb.insert("data", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (sUriMatcher.match(uri)) {
            case RAW_CONTACTS:
                return mDb.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return mDb.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Deletes a raw contact and its data rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) != RAW_CONTACT_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String[] id = new String[]{uri.getLastPathSegment()};
        mDb.delete("data", "raw_contact_id=?", id);
        return mDb.delete("raw_contacts", "_id=?", id);
    }

    /**
     * TYPE_KEEP_TOGETHER puts the second raw contact into the first one's contact.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) != AGGREGATION_EXCEPTIONS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        mDb.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)"
                + " WHERE _id = ?", new Object[]{values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1),
                values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2)});
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not served by this stand-in");
    }
}
