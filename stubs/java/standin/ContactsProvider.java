// Stand-in for Android's contacts provider, part of the host that Robolectric lacks: a small
// ContentProvider over SQLite serving the ContactsContract URIs that the app uses, with
// ContactsContract's column names. Tests and the start register it under ContactsContract.AUTHORITY.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the contact URIs from two SQLite tables, raw_contacts and data, with each view built in
 * SQL on every query and a contact's display name taken from one of its StructuredName rows. It
 * does less than Android's provider: getType gives null, not a MIME type; update takes only the
 * data URI and delete only raw_contacts; no change is notified to observers; a raw contact
 * inserted without a contact id becomes its own contact instead of being aggregated. Its phone
 * filter matches numbers only, by PhoneNumberUtils.compare, where Android also matches names.
 */
public class ContactsProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1, DATA = 2, CONTACTS = 3, PHONES = 4, PHONES_FILTER = 5, PHONE_LOOKUP = 6;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        matcher.addURI(a, "raw_contacts", RAW_CONTACTS);
        matcher.addURI(a, "data", DATA);
        matcher.addURI(a, "contacts", CONTACTS);
        matcher.addURI(a, "data/phones", PHONES);
        matcher.addURI(a, "data/phones/filter/*", PHONES_FILTER);
        matcher.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
    }

    // A contact's display name: its StructuredName row, for the raw contact r.
    private static final String DISPLAY_NAME = "(select n.data1 from data n join raw_contacts nr on n.raw_contact_id = nr._id"
            + " where nr.contact_id = r.contact_id and n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' limit 1) as display_name";
    // Each data row with its contact and that contact's display name.
    private static final String DATA_VIEW = "(select d.*, r.contact_id, " + DISPLAY_NAME
            + " from data d join raw_contacts r on d.raw_contact_id = r._id)";
    private static final String PHONE_VIEW = "(select * from " + DATA_VIEW + " where mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')";
    private static final String CONTACTS_VIEW = "(select distinct r.contact_id as _id, " + DISPLAY_NAME + " from raw_contacts r)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts_standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table raw_contacts (_id integer primary key autoincrement, contact_id integer)");
                db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer, mimetype text,"
                        + " data1 text, data2 text, data3 text, is_super_primary integer default 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (matcher.match(uri)) {
        case RAW_CONTACTS:
            return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
        case DATA:
            return db.query(DATA_VIEW, projection, selection, selectionArgs, null, null, sortOrder);
        case CONTACTS:
            return db.query(CONTACTS_VIEW, projection, selection, selectionArgs, null, null, sortOrder);
        case PHONES:
            return db.query(PHONE_VIEW, projection, selection, selectionArgs, null, null, sortOrder);
        case PHONES_FILTER:
            return db.query("(select * from " + PHONE_VIEW + " where _id in (" + matchingPhones(db, uri) + "))",
                    projection, selection, selectionArgs, null, null, sortOrder);
        case PHONE_LOOKUP:
            return db.query("(select contact_id as _id, display_name, data1 as number, data2 as type, data3 as label from "
                    + PHONE_VIEW + " where _id in (" + matchingPhones(db, uri) + ") group by contact_id)",
                    projection, selection, selectionArgs, null, null, sortOrder);
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The ids of the phone rows whose number matches the uri's last segment, as a list for "in (...)". */
    private static String matchingPhones(SQLiteDatabase db, Uri uri) {
        String number = uri.getLastPathSegment();
        List<String> ids = new ArrayList<String>();
        Cursor phones = db.query(PHONE_VIEW, new String[] {"_id", "data1"}, null, null, null, null, null);
        try {
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(phones.getString(1), number)) {
                    ids.add(Long.toString(phones.getLong(0)));
                }
            }
        } finally {
            phones.close();
        }
        return String.join(",", ids);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (matcher.match(uri)) {
        case RAW_CONTACTS:
            ContentValues raw = new ContentValues();
            if (values.containsKey(ContactsContract.RawContacts.CONTACT_ID)) {
                raw.put("contact_id", values.getAsLong(ContactsContract.RawContacts.CONTACT_ID));
            }
            long id = db.insert("raw_contacts", "contact_id", raw);
            if (!raw.containsKey("contact_id")) {
                raw.put("contact_id", id);
                db.update("raw_contacts", raw, "_id = ?", new String[] {Long.toString(id)});
            }
            return ContentUris.withAppendedId(uri, id);
        case DATA:
            return ContentUris.withAppendedId(uri, db.insert("data", null, values));
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return helper.getWritableDatabase().update("data", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != RAW_CONTACTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = selection == null ? "" : " where " + selection;
        db.execSQL("delete from data where raw_contact_id in (select _id from raw_contacts" + where + ")",
                selectionArgs == null ? new Object[0] : selectionArgs);
        return db.delete("raw_contacts", selection, selectionArgs);
    }
}
