/*
 * Stand-in for the system contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Tests and runs register it with Robolectric.setupContentProvider. Each raw contact is
 * its own contact; it keeps raw contacts and data rows in an in-memory database and answers the
 * URIs the app uses from one view that joins them.
 */
package com.elnelor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, RAW_CONTACT_ENTITY = 3, DATA = 4,
            DATA_ROW = 5, CONTACT_DATA = 6, CONTACT_LOOKUP = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(a, "raw_contacts/#/entity", RAW_CONTACT_ENTITY);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ROW);
        MATCHER.addURI(a, "contacts/#/data", CONTACT_DATA);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " account_name TEXT, account_type TEXT, sourceid TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT, is_super_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT,"
                        + " data3 TEXT, data15 BLOB)");
                db.execSQL("CREATE VIEW v AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                        + " d.raw_contact_id AS contact_id, CAST(d.raw_contact_id AS TEXT) AS lookup,"
                        + " d.mimetype, d.is_super_primary, d.data1, d.data2, d.data3, d.data15,"
                        + " r.account_name, r.account_type, NULL AS status,"
                        + " (SELECT data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id"
                        + "  AND n.mimetype = 'vnd.android.cursor.item/name') AS display_name,"
                        + " (SELECT _id FROM data p WHERE p.raw_contact_id = d.raw_contact_id"
                        + "  AND p.mimetype = 'vnd.android.cursor.item/photo') AS photo_id,"
                        + " EXISTS (SELECT 1 FROM data t WHERE t.raw_contact_id = d.raw_contact_id"
                        + "  AND t.mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number"
                        + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static String and(String where, String selection) {
        if (TextUtils.isEmpty(where)) return selection;
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = "v";
        String where = null;
        List<String> args = new ArrayList<String>();
        int match = MATCHER.match(uri);
        switch (match) {
        case RAW_CONTACTS:
            table = "raw_contacts";
            for (String column : new String[] {"account_name", "account_type"}) {
                String value = uri.getQueryParameter(column);
                if (value != null) {
                    where = and(where, column + "=?");
                    args.add(value);
                }
            }
            break;
        case RAW_CONTACT:
            table = "raw_contacts";
            // fall through
        case DATA_ROW:
            where = "_id=?";
            args.add(uri.getLastPathSegment());
            break;
        case RAW_CONTACT_ENTITY:
            where = "raw_contact_id=?";
            args.add(uri.getPathSegments().get(1));
            break;
        case DATA:
            break;
        case CONTACT_DATA:
            where = "contact_id=?";
            args.add(uri.getPathSegments().get(1));
            break;
        case CONTACT_LOOKUP:
            where = "contact_id=?";
            args.add(uri.getLastPathSegment());
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        Cursor c = db.query(match == CONTACT_LOOKUP, table, projection, and(where, selection),
                args.toArray(new String[0]), null, null, sortOrder, null);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = MATCHER.match(uri) == RAW_CONTACTS ? "raw_contacts" : "data";
        long id = db.insert(table, null, values);
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The URI is ignored and every update goes to the data table, while the platform provider
        // routes each update by its URI, including to raw contacts.
        int count = db.update("data", values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
        // Rows are removed at once here, while the platform provider only flags a raw contact as
        // deleted unless the caller is a sync adapter.
        case RAW_CONTACT:
            selection = "_id=?";
            selectionArgs = new String[] {uri.getLastPathSegment()};
            // fall through
        case RAW_CONTACTS:
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts"
                    + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", selectionArgs);
            count = db.delete("raw_contacts", selection, selectionArgs);
            break;
        default:
            count = db.delete("data", selection, selectionArgs);
        }
        notifyChange();
        return count;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        // This stub always returns null, whereas the platform contacts provider returns a MIME
        // type for each URI it knows.
        return null;
    }
}
