/*
 * Stand-in for the device's contacts provider, which is part of the phone and served by no
 * registry. One contact per raw contact, kept in an in-memory SQLite database; it answers only the
 * URIs that ContactsHelperImp queries and the inserts that the tests and the example make.
 */
package su.j2e.af.system.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;

import java.util.UUID;

/**
 * Each raw contact becomes its own contact with the same id here. The device's provider aggregates
 * raw contacts into contacts, where the two ids can differ.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final int CONTACTS = 0, CONTACT = 1, LOOKUP = 2, FILTER = 3, DATA = 4,
            PHONES = 5, EMAILS = 6, POSTALS = 7, PHONE_LOOKUP = 8, PHOTO = 9, RAW_CONTACTS = 10;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"contacts", "contacts/#", "contacts/lookup/*/#", "contacts/filter/*",
                "data", "data/phones", "data/emails", "data/postals", "phone_lookup/*",
                "contacts/lookup/*/#/photo", "raw_contacts"};
        for (int code = 0; code < paths.length; code++) {
            sMatcher.addURI(ContactsContract.AUTHORITY, paths[code], code);
        }
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        // Column names are those of ContactsContract; norm holds a phone row's normalized number.
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                + " has_phone_number INTEGER DEFAULT 0, starred INTEGER DEFAULT 0,"
                + " last_time_contacted INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data15 BLOB, norm TEXT)");
        mDb.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contact_id AS contact_id, lookup,"
                + " display_name, has_phone_number, starred, last_time_contacted"
                + " FROM data JOIN contacts ON contacts._id = raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int code = sMatcher.match(uri);
        String table = code <= FILTER || code == PHONE_LOOKUP ? "contacts" : "data_view";
        String where = null;
        String[] args = null;
        switch (code) {
            case CONTACTS:
            case DATA:
                break;
            case CONTACT:
            case LOOKUP:
                where = "_id = ?";
                // For a lookup URI only the trailing id is used here and the key is ignored. The
                // device's provider also uses the lookup key to find the contact.
                args = new String[]{uri.getLastPathSegment()};
                break;
            case FILTER:
                // A name matches when one of its words starts with the filter.
                where = "display_name LIKE ? OR display_name LIKE ?";
                args = new String[]{uri.getLastPathSegment() + "%", "% " + uri.getLastPathSegment() + "%"};
                break;
            case PHONES:
            case EMAILS:
            case POSTALS:
                where = "mimetype = ?";
                args = new String[]{code == PHONES ? Phone.CONTENT_ITEM_TYPE
                        : code == EMAILS ? Email.CONTENT_ITEM_TYPE : StructuredPostal.CONTENT_ITEM_TYPE};
                break;
            case PHONE_LOOKUP:
                where = "_id IN (SELECT raw_contact_id FROM data WHERE norm = ?)";
                args = new String[]{PhoneNumberUtils.normalizeNumber(uri.getLastPathSegment())};
                break;
            case PHOTO:
                where = "contact_id = ? AND mimetype = ?";
                // contacts/lookup/KEY/ID/photo
                args = new String[]{uri.getPathSegments().get(3), Photo.CONTENT_ITEM_TYPE};
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mDb.query(table, projection, DatabaseUtils.concatenateWhere(where, selection),
                selectionArgs == null ? args : DatabaseUtils.appendSelectionArgs(args, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id;
        if (sMatcher.match(uri) == RAW_CONTACTS) {
            // A lookup key of its own, as the device gives each contact.
            row.put(Contacts.LOOKUP_KEY, UUID.randomUUID().toString());
            id = mDb.insertOrThrow("contacts", null, row);
        } else if (sMatcher.match(uri) == DATA) {
            String mimeType = values.getAsString(Data.MIMETYPE);
            String[] contactId = {values.getAsString(Data.RAW_CONTACT_ID)};
            if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                row.put("norm", PhoneNumberUtils.normalizeNumber(values.getAsString(Phone.NUMBER)));
                mDb.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", contactId);
            } else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                mDb.execSQL("UPDATE contacts SET display_name = ? WHERE _id = ?", new String[]{
                        values.getAsString(StructuredName.DISPLAY_NAME), contactId[0]});
            }
            id = mDb.insertOrThrow("data", null, row);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Robolectric hands a change only to observers registered at or above the notified URI.
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI here, whereas the device's provider gives each contacts URI
        // its MIME type.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws here, while the device's provider deletes contacts and data rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Throws here, while the device's provider updates rows.
        throw new UnsupportedOperationException();
    }
}
