/*
 * The contacts data lives in four tables and three views inside a private in-memory SQLite
 * database built in onCreate. Query, update and delete first turn the URI into a Target, which
 * holds a table or view plus a WHERE clause of AND-ed conditions with positional arguments, and
 * the caller's selection is appended to it. Writes always go to base tables, reaching rows through
 * subqueries on a view when the URI names one. Every write ends in changed(), which recomputes all
 * display names and notifies observers of the contacts URI. A contact's id comes from a raw
 * contact id, and its lookup key is that id as text.
 */
package unique.packagename.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The contacts provider (authority com.android.contacts) for tests, over an in-memory SQLite
 * database. It answers the URIs and columns the app uses: raw contacts (one contact each unless an
 * aggregation exception keeps two together), data rows (with the phone, phone-lookup and
 * raw-contact-entity views), groups, status updates and contacts (starred written through to the
 * raw contacts). Deletes by the sync adapter remove rows, others flag them deleted.
 */
public class TestContactsProvider extends ContentProvider {

    /**
     * Mimetype values stored in the data table's mimetype column; the views and the display-name
     * expression compare against them.
     */
    static final String NAME = "vnd.android.cursor.item/name";
    static final String PHONE = "vnd.android.cursor.item/phone_v2";
    static final String EMAIL = "vnd.android.cursor.item/email_v2";
    static final String PHOTO = "vnd.android.cursor.item/photo";
    static final String GROUP_MEMBERSHIP = "vnd.android.cursor.item/group_membership";

    /**
     * Codes returned by MATCHER, which target and the write methods switch on; an unmatched URI
     * yields NO_MATCH and falls to each switch's default, which throws.
     */
    static final int CONTACTS = 1, CONTACT = 2, CONTACT_FILTER = 3, CONTACT_LOOKUP = 4,
            CONTACT_LOOKUP_ID = 5, CONTACT_PHOTO = 6, CONTACT_DATA = 7, RAW_CONTACTS = 10,
            RAW_CONTACT = 11, RAW_CONTACT_DATA = 12, RAW_ENTITIES = 13, DATA = 20, DATA_ID = 21,
            PHONES = 22, PHONE_ID = 23, PHONES_FILTER = 24, PHONE_LOOKUP = 25, GROUPS = 30,
            GROUP = 31, STATUS_UPDATES = 40, AGGREGATION_EXCEPTIONS = 50;

    static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT);
        // contacts/filter without query text maps to CONTACTS and so lists every contact, and
        // data/phones/filter likewise maps to PHONES.
        MATCHER.addURI(a, "contacts/filter", CONTACTS);
        MATCHER.addURI(a, "contacts/filter/*", CONTACT_FILTER);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
        // For contacts/lookup/key/id only the trailing id becomes a condition, and the key segment
        // is ignored.
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "contacts/#/data", CONTACT_DATA);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(a, "raw_contacts/#/data", RAW_CONTACT_DATA);
        MATCHER.addURI(a, "raw_contact_entities", RAW_ENTITIES);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONE_ID);
        MATCHER.addURI(a, "data/phones/filter", PHONES);
        MATCHER.addURI(a, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups/#", GROUP);
        MATCHER.addURI(a, "status_updates", STATUS_UPDATES);
        MATCHER.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
    }

    /**
     * The data table's payload columns, spliced into both view_data and view_entities so those
     * views expose them under the same names.
     */
    static final String DATA_COLUMNS = "data1, data2, data3, data4, data5, data6, data7, data8, data9,"
            + " data10, data11, data12, data13, data14, data15, data_sync1, data_sync2, data_sync3,"
            + " data_sync4, is_primary, is_super_primary, data_version";

    /**
     * view_contacts groups undeleted raw contacts by contact_id and takes MAX of display name,
     * starred, ringtone and voicemail, so two raw contacts named A and B in one contact show as B,
     * and the contact is starred when any member is; times_contacted is summed and
     * in_visible_group is always 1. Photo columns come from a photo data row with non-null data15,
     * and presence comes from status_updates joined on im_handle = sync1. view_data adds each
     * row's raw contact and contact columns, and view_entities lists raw contacts even when they
     * have no data rows.
     */
    static final String[] SCHEMA = {
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
            + " account_name, account_type, sourceid, version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0,"
            + " deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, custom_ringtone,"
            + " send_to_voicemail INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, sync1, sync2,"
            + " sync3, sync4, display_name)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
            + " mimetype NOT NULL, data1, data2, data3, data4, data5, data6, data7, data8, data9,"
            + " data10, data11, data12, data13, data14, data15, data_sync1, data_sync2, data_sync3,"
            + " data_sync4, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
            + " data_version INTEGER DEFAULT 0)",
        "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name, account_type,"
            + " sourceid, title, notes, system_id, version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0,"
            + " deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 0,"
            + " should_sync INTEGER DEFAULT 1, sync1, sync2, sync3, sync4)",
        "CREATE TABLE status_updates (im_handle PRIMARY KEY, protocol, custom_protocol, im_account,"
            + " mode, status, status_ts)",
        "CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, MIN(r._id) AS name_raw_contact_id,"
            + " MAX(r.display_name) AS display_name, MAX(r.display_name) AS display_name_alt,"
            + " MAX(r.display_name) AS sort_key, MAX(r.display_name) AS sort_key_alt,"
            + " CAST(r.contact_id AS TEXT) AS lookup, CAST(MAX(r.starred) AS INTEGER) AS starred,"
            + " MAX(r.custom_ringtone) AS custom_ringtone, MAX(r.send_to_voicemail) AS send_to_voicemail,"
            + " SUM(r.times_contacted) AS times_contacted, 1 AS in_visible_group,"
            + " EXISTS (SELECT 1 FROM data d JOIN raw_contacts x ON d.raw_contact_id = x._id"
            + "  WHERE x.contact_id = r.contact_id AND d.mimetype = '" + PHONE + "') AS has_phone_number,"
            + " (SELECT d._id FROM data d JOIN raw_contacts x ON d.raw_contact_id = x._id"
            + "  WHERE x.contact_id = r.contact_id AND d.mimetype = '" + PHOTO + "'"
            + "  AND d.data15 IS NOT NULL) AS photo_id,"
            + " (SELECT 'content://com.android.contacts/contacts/' || x.contact_id || '/photo'"
            + "  FROM data d JOIN raw_contacts x ON d.raw_contact_id = x._id"
            + "  WHERE x.contact_id = r.contact_id AND d.mimetype = '" + PHOTO + "'"
            + "  AND d.data15 IS NOT NULL) AS photo_uri,"
            + " (SELECT 'content://com.android.contacts/contacts/' || x.contact_id || '/photo'"
            + "  FROM data d JOIN raw_contacts x ON d.raw_contact_id = x._id"
            + "  WHERE x.contact_id = r.contact_id AND d.mimetype = '" + PHOTO + "'"
            + "  AND d.data15 IS NOT NULL) AS photo_thumb_uri,"
            + " (SELECT MAX(s.mode) FROM status_updates s JOIN raw_contacts x ON s.im_handle = x.sync1"
            + "  WHERE x.contact_id = r.contact_id) AS contact_presence,"
            + " (SELECT s.status FROM status_updates s JOIN raw_contacts x ON s.im_handle = x.sync1"
            + "  WHERE x.contact_id = r.contact_id ORDER BY s.status_ts DESC) AS contact_status,"
            + " (SELECT MAX(s.status_ts) FROM status_updates s JOIN raw_contacts x ON s.im_handle = x.sync1"
            + "  WHERE x.contact_id = r.contact_id) AS contact_status_ts"
            + " FROM raw_contacts r WHERE r.deleted = 0 GROUP BY r.contact_id",
        "CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
            + " d.mimetype AS mimetype, " + DATA_COLUMNS + ","
            + " CASE WHEN d.mimetype = '" + GROUP_MEMBERSHIP + "' THEN"
            + "  (SELECT g.sourceid FROM groups g WHERE g._id = d.data1) END AS group_sourceid,"
            + " r.contact_id AS contact_id, r.account_name AS account_name, r.account_type AS account_type,"
            + " r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty, r.deleted AS deleted,"
            + " r.sync1 AS sync1, r.sync2 AS sync2, r.sync3 AS sync3, r.sync4 AS sync4,"
            + " c.display_name AS display_name, c.display_name_alt AS display_name_alt,"
            + " c.sort_key AS sort_key, c.sort_key_alt AS sort_key_alt, c.lookup AS lookup,"
            + " c.starred AS starred, c.photo_id AS photo_id, c.photo_uri AS photo_uri,"
            + " c.photo_thumb_uri AS photo_thumb_uri, c.has_phone_number AS has_phone_number,"
            + " c.in_visible_group AS in_visible_group, c.times_contacted AS times_contacted,"
            + " c.custom_ringtone AS custom_ringtone, c.send_to_voicemail AS send_to_voicemail,"
            + " c.contact_presence AS contact_presence, c.contact_status AS contact_status"
            + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
            + " LEFT JOIN view_contacts c ON c._id = r.contact_id",
        "CREATE VIEW view_entities AS SELECT r._id AS _id, r.contact_id AS contact_id,"
            + " r.account_name AS account_name, r.account_type AS account_type, r.sourceid AS sourceid,"
            + " r.version AS version, r.dirty AS dirty, r.deleted AS deleted, r.starred AS starred,"
            + " r.sync1 AS sync1, r.sync2 AS sync2, r.sync3 AS sync3, r.sync4 AS sync4,"
            + " d._id AS data_id, d.mimetype AS mimetype, " + DATA_COLUMNS + ","
            + " CASE WHEN d.mimetype = '" + GROUP_MEMBERSHIP + "' THEN"
            + "  (SELECT g.sourceid FROM groups g WHERE g._id = d.data1) END AS group_sourceid"
            + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id",
    };

    /** Display name of a raw contact: its structured name, else a phone number, else an e-mail. */
    static final String DISPLAY_NAME = "COALESCE("
            + "(SELECT COALESCE(n.data1, TRIM(COALESCE(n.data2, '') || ' ' || COALESCE(n.data3, '')))"
            + "  FROM data n WHERE n.raw_contact_id = raw_contacts._id AND n.mimetype = '" + NAME + "'),"
            + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = raw_contacts._id"
            + "  AND n.mimetype = '" + PHONE + "'),"
            + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = raw_contacts._id"
            + "  AND n.mimetype = '" + EMAIL + "'), '')";

    /**
     * Shared by the query, insert, update and delete methods, which are synchronized on the
     * provider so only one of them uses the database at a time.
     */
    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so each provider instance starts empty and its
        // data goes with it.
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        return true;
    }

    /** The view and the conditions (with their arguments) a URI stands for. */
    static final class Target {
        /**
         * The name placed after FROM; for phone lookup it is a parenthesised subquery instead of a
         * table.
         */
        String table;
        /**
         * Starting from 1 lets every and() call append " AND (...)" without treating the first
         * condition differently; with no conditions, WHERE 1 matches every row.
         */
        final StringBuilder where = new StringBuilder("1");
        /**
         * Positional arguments, in the same order as the ? marks in where.
         */
        final List<String> args = new ArrayList<>();

        /**
         * Wraps the condition in parentheses so an OR inside it, such as the phone filter's, stays
         * grouped; the values are appended in order and must line up with its ? marks.
         */
        Target and(String condition, String... values) {
            where.append(" AND (").append(condition).append(")");
            args.addAll(Arrays.asList(values));
            return this;
        }
    }

    Target target(Uri uri) {
        Target t = new Target();
        int match = MATCHER.match(uri);
        List<String> path = uri.getPathSegments();
        switch (match) {
            case CONTACTS: case CONTACT: case CONTACT_FILTER: case CONTACT_LOOKUP: case CONTACT_LOOKUP_ID:
                t.table = "view_contacts";
                if (match == CONTACT) {
                    t.and("_id = ?", path.get(1));
                } else if (match == CONTACT_FILTER) {
                    // The filter text may match anywhere in the display name, so the text ar finds
                    // a contact named Carla.
                    t.and("display_name LIKE ?", "%" + path.get(2) + "%");
                } else if (match == CONTACT_LOOKUP) {
                    t.and("lookup = ?", path.get(2));
                } else if (match == CONTACT_LOOKUP_ID) {
                    t.and("_id = ?", path.get(3));
                }
                // Account parameters narrow contacts to those with at least one raw contact in
                // that account.
                accountOf(uri, t, "_id IN (SELECT contact_id FROM raw_contacts WHERE account_name = ? AND account_type = ?)");
                return t;
            case CONTACT_PHOTO:
                t.table = "view_data";
                // The contact's photo data row is found through photo_id in the contacts view, so
                // a contact without a photo yields no rows.
                return t.and("_id = (SELECT photo_id FROM view_contacts WHERE _id = ?)", path.get(1));
            case CONTACT_DATA:
                t.table = "view_data";
                return t.and("contact_id = ?", path.get(1));
            case RAW_CONTACTS: case RAW_CONTACT:
                t.table = "raw_contacts";
                if (match == RAW_CONTACT) {
                    t.and("_id = ?", path.get(1));
                }
                accountOf(uri, t, "account_name = ? AND account_type = ?");
                return t;
            case RAW_CONTACT_DATA:
                t.table = "view_data";
                return t.and("raw_contact_id = ?", path.get(1));
            case RAW_ENTITIES:
                t.table = "view_entities";
                accountOf(uri, t, "account_name = ? AND account_type = ?");
                return t;
            case DATA: case DATA_ID: case PHONES: case PHONE_ID: case PHONES_FILTER:
                t.table = "view_data";
                if (match == DATA_ID || match == PHONE_ID) {
                    // The last segment is used because data/# and data/phones/# put the id at
                    // different depths.
                    t.and("_id = ?", uri.getLastPathSegment());
                }
                if (match == PHONES || match == PHONE_ID || match == PHONES_FILTER) {
                    t.and("mimetype = ?", PHONE);
                }
                if (match == PHONES_FILTER) {
                    String q = "%" + path.get(3) + "%";
                    // Both halves of the OR use the same pattern, so q is passed twice, once for
                    // each ? mark.
                    t.and("display_name LIKE ? OR data1 LIKE ?", q, q);
                }
                accountOf(uri, t, "account_name = ? AND account_type = ?");
                return t;
            case PHONE_LOOKUP:
                // Phone lookup reads a subquery over the undeleted phone rows of view_data,
                // renames columns to the lookup names, and adds a digits column with separators
                // stripped.
                t.table = "(SELECT contact_id AS _id, lookup, display_name, starred, photo_id, photo_uri,"
                        + " photo_thumb_uri, has_phone_number, in_visible_group, custom_ringtone,"
                        + " send_to_voicemail, contact_presence, contact_status, data1 AS number,"
                        + " data2 AS type, data3 AS label, data4 AS normalized_number,"
                        + " " + digits("data1") + " AS digits FROM view_data WHERE mimetype = '" + PHONE
                        + "' AND deleted = 0)";
                // The looked-up number keeps only its digits, so +55 21 5555-0000 becomes
                // 552155550000; it must equal the stored number after spaces, dashes, brackets,
                // plus signs and dots are removed.
                return t.and("digits = ?", path.get(1).replaceAll("[^0-9]", ""));
            case GROUPS: case GROUP:
                t.table = "groups";
                if (match == GROUP) {
                    t.and("_id = ?", path.get(1));
                }
                accountOf(uri, t, "account_name = ? AND account_type = ?");
                return t;
            case STATUS_UPDATES:
                t.table = "status_updates";
                // Status updates take no condition from the URI, so only the caller's selection
                // filters them.
                return t;
            default:
                // Aggregation exceptions also end up here, so query and delete refuse that URI.
                throw new IllegalArgumentException("Unknown contacts URI " + uri);
        }
    }

    /**
     * Nests one REPLACE call per separator with the space innermost, so digits("x") gives
     * REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(x, ' ', ''), '-', ''), '(', ''), ')', ''),
     * '+', ''), '.', '').
     */
    static String digits(String column) {
        String sql = column;
        for (String c : new String[] {" ", "-", "(", ")", "+", "."}) {
            sql = "REPLACE(" + sql + ", '" + c + "', '')";
        }
        return sql;
    }

    /**
     * The account condition is added only when both parameters are present; with one or neither,
     * the URI is not narrowed by account.
     */
    static void accountOf(Uri uri, Target t, String condition) {
        String name = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
        String type = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
        if (name != null && type != null) {
            t.and(condition, name, type);
        }
    }

    /**
     * Only the exact text true counts, so any other value or a missing parameter takes the
     * flag-as-deleted path.
     */
    static boolean bySyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = target(uri);
        if (!TextUtils.isEmpty(selection)) {
            t.and(selection, selectionArgs != null ? selectionArgs : new String[0]);
        }
        // A null projection selects every column, and COLLATE LOCALIZED in the sort order is
        // rewritten to COLLATE NOCASE, so sorting ignores case.
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection))
                + " FROM " + t.table + " WHERE " + t.where
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE"));
        Cursor cursor = db.rawQuery(sql, t.args.toArray(new String[0]));
        // getCount makes the query run now, inside this synchronized method, instead of when the
        // caller first reads the cursor.
        cursor.getCount();
        // Ties the cursor to the query URI so that content observers can tell it about later
        // changes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The values are copied so that the group_sourceid rewrite below leaves the caller's
        // ContentValues unchanged.
        ContentValues v = new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                id = db.insertOrThrow("raw_contacts", null, v);
                // Each new raw contact becomes its own contact, so raw contact 5 forms contact 5
                // until an aggregation exception joins it to another.
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
                break;
            case DATA:
                // group_sourceid is not a data column; it is turned into the id of the account's
                // group with that source id, created if missing, and stored in data1, from which
                // the views read it back.
                if (v.containsKey("group_sourceid")) {
                    v.put("data1", groupOf(v.getAsLong("raw_contact_id"), v.getAsString("group_sourceid")));
                    v.remove("group_sourceid");
                }
                // insertOrThrow raises on a constraint failure, such as a data row lacking the NOT
                // NULL raw_contact_id or mimetype.
                id = db.insertOrThrow("data", null, v);
                break;
            case GROUPS:
                id = db.insertOrThrow("groups", null, v);
                break;
            case STATUS_UPDATES:
                // Status rows are keyed by im_handle, so an existing row is overwritten and a new
                // one is inserted only when the update touched no rows; the request URI is
                // returned unchanged.
                if (db.update("status_updates", v, "im_handle = ?",
                        new String[] {v.getAsString("im_handle")}) == 0) {
                    db.insertOrThrow("status_updates", null, v);
                }
                changed();
                return uri;
            default:
                // Inserts into any other matched URI, such as a single contact or data/phones, are
                // refused.
                throw new IllegalArgumentException("Insert not supported: " + uri);
        }
        changed();
        // The new id is appended to the URI with its query removed, so account and sync-adapter
        // parameters do not carry over.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    /** The group of the raw contact's account with the source id, made when missing. */
    long groupOf(long rawContactId, String sourceId) {
        try (Cursor c = db.rawQuery("SELECT g._id FROM groups g JOIN raw_contacts r ON r._id = ?"
                + " AND g.account_name IS r.account_name AND g.account_type IS r.account_type"
                + " WHERE g.sourceid = ?", new String[] {String.valueOf(rawContactId), sourceId})) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        // The new group copies the raw contact's account, and last_insert_rowid is read right
        // afterwards on the same database to return its id.
        db.execSQL("INSERT INTO groups (account_name, account_type, sourceid) SELECT account_name,"
                + " account_type, ? FROM raw_contacts WHERE _id = ?", new Object[] {sourceId, rawContactId});
        try (Cursor c = db.rawQuery("SELECT last_insert_rowid()", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        // Aggregation exceptions are handled before target(), because target has no case for them
        // and would throw.
        if (match == AGGREGATION_EXCEPTIONS) {
            long raw1 = values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1);
            long raw2 = values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2);
            if (values.getAsInteger(ContactsContract.AggregationExceptions.TYPE)
                    == ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER) {
                // Keep-together moves raw1 into raw2's contact, so raw 3 and raw 7 leave raw 3
                // with contact_id 7; any other type sets raw1 back to its own contact, and one row
                // is always reported.
                db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts"
                        + " WHERE _id = ?) WHERE _id = ?", new Object[] {raw2, raw1});
            } else {
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {raw1});
            }
            changed();
            return 1;
        }
        Target t = target(uri);
        // where() appends the caller's selection to t, so args(t) holds both the URI and selection
        // arguments; only the first element of the returned array is used.
        String[] where = where(t, selection, selectionArgs);
        ContentValues v = new ContentValues(values);
        int count;
        switch (match) {
            // A contact update writes to every raw contact of the matching contacts, so starring a
            // contact stars all of its raw contacts, and view_contacts then reads back their MAX.
            case CONTACTS: case CONTACT: case CONTACT_LOOKUP: case CONTACT_LOOKUP_ID:
                count = db.update("raw_contacts", v, "contact_id IN (SELECT _id FROM " + t.table
                        + " WHERE " + where[0] + ")", args(t));
                break;
            case DATA: case DATA_ID: case PHONES: case PHONE_ID:
                count = db.update("data", v, "_id IN (SELECT _id FROM " + t.table + " WHERE " + where[0] + ")",
                        args(t));
                break;
            // These targets name a base table directly, so the WHERE clause applies to it
            // unchanged.
            case RAW_CONTACTS: case RAW_CONTACT: case GROUPS: case GROUP: case STATUS_UPDATES:
                count = db.update(t.table, v, where[0], args(t));
                break;
            default:
                throw new IllegalArgumentException("Update not supported: " + uri);
        }
        changed();
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        String[] where = where(t, selection, selectionArgs);
        int count;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: case RAW_CONTACT:
                if (bySyncAdapter(uri)) {
                    // A sync-adapter delete removes the matching raw contacts' data rows first and
                    // then the raw contacts, with the same WHERE clause evaluated on raw_contacts
                    // in both steps.
                    db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
                            + where[0] + ")", t.args.toArray());
                    count = db.delete("raw_contacts", where[0], args(t));
                } else {
                    // Other callers only flag the rows as deleted and dirty; view_contacts leaves
                    // them out, but the raw rows and their data remain.
                    count = flagDeleted("raw_contacts", where[0], args(t));
                }
                break;
            case CONTACTS: case CONTACT: case CONTACT_LOOKUP: case CONTACT_LOOKUP_ID:
                // Deleting through a contact URI always flags its raw contacts, because this case
                // has no sync-adapter branch.
                count = flagDeleted("raw_contacts", "contact_id IN (SELECT _id FROM " + t.table + " WHERE "
                        + where[0] + ")", args(t));
                break;
            case DATA: case DATA_ID: case PHONES: case PHONE_ID:
                // Data rows are removed outright, whoever the caller is.
                count = db.delete("data", "_id IN (SELECT _id FROM " + t.table + " WHERE " + where[0] + ")",
                        args(t));
                break;
            case GROUPS: case GROUP:
                count = bySyncAdapter(uri) ? db.delete("groups", where[0], args(t))
                        : flagDeleted("groups", where[0], args(t));
                break;
            case STATUS_UPDATES:
                count = db.delete("status_updates", where[0], args(t));
                break;
            default:
                throw new IllegalArgumentException("Delete not supported: " + uri);
        }
        changed();
        return count;
    }

    /**
     * Sets deleted and dirty to 1 on the matching rows and returns how many matched; raw contact
     * and group deletes by non-sync callers use it.
     */
    int flagDeleted(String table, String where, String[] args) {
        ContentValues v = new ContentValues();
        v.put("deleted", 1);
        v.put("dirty", 1);
        return db.update(table, v, where, args);
    }

    /**
     * Modifies t by AND-ing the caller's selection into t.where and appending its arguments to
     * t.args, so it must run once per Target and before args(t).
     */
    static String[] where(Target t, String selection, String[] selectionArgs) {
        if (!TextUtils.isEmpty(selection)) {
            t.and(selection, selectionArgs != null ? selectionArgs : new String[0]);
        }
        return new String[] {t.where.toString()};
    }

    static String[] args(Target t) {
        return t.args.toArray(new String[0]);
    }

    /** Names follow their data rows; observers of the contacts hear of every change. */
    void changed() {
        // Recomputes display_name for every raw contact on each change, so a name row with data2 A
        // and no data1 or data3 gives A after TRIM, and a raw contact with no name, phone or
        // e-mail gets an empty string.
        db.execSQL("UPDATE raw_contacts SET display_name = " + DISPLAY_NAME);
        // Only the contacts content URI is notified, with syncToNetwork false, whichever table
        // changed.
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null, false);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
