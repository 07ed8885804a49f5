/*
 * SQLite helper for the group chat, number, avatar and policy tables, kept as one shared writable
 * connection in a static field. openDatabase opens it once, which makes the platform run onCreate
 * for a new file or onUpgrade when the stored version is below 29. onUpgrade applies the ordered
 * steps in applyUpgrades inside a transaction. It falls back to dropping and recreating all five
 * tables, losing their rows, when the stored version is below 10 or a step throws. closeDatabase
 * releases the connection so a later openDatabase can reopen it.
 */
package app.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import common.util.log.Logger;

public class VippieDatabase extends SQLiteOpenHelper {

	/**
	 * Null until openDatabase succeeds and again after closeDatabase, and clearAllTables does
	 * nothing while it is null.
	 */
	public static SQLiteDatabase sharedDatabase;

	public VippieDatabase(Context context) {
		// Raising 29 makes existing databases go through onUpgrade, so a matching step belongs in
		// applyUpgrades and the same schema in createTables.
		super(context, "data", null, 29);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	/**
	 * Tries to perform smart upgrade.
	 * <p>If there anything goes wrong - drops all tables and creates them from scratch
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.ErrorLogger.debug(String.format("VippieDatabase - onUpgrade: %d -> %d", oldVersion, newVersion));

		boolean recreate = false;
		// Stored versions below 10 have no upgrade steps, so they always take the destructive
		// path.
		if (oldVersion < 10) {
			// Resort to destructive upgrade
			recreate = true;
		} else {
			// Upgrade all tables to current version
			try {
				db.beginTransaction();
				applyUpgrades(db, oldVersion, newVersion);
				db.setTransactionSuccessful();
				Logger.ErrorLogger.debug("VippieDatabase - onUpgrade successful!");
			} catch (Exception e) {
				Logger.ErrorLogger.error("VippieDatabase - Error while upgrading database - recreate needed");
				recreate = true;
			} finally {
				// Ending without setTransactionSuccessful leaves the partial steps uncommitted.
				// inTransaction guards against ending a transaction that beginTransaction never
				// opened.
				if (db.inTransaction()) {
					db.endTransaction();
				}
			}
		}
		if (recreate) {
			// Drops come first because createTables uses plain CREATE TABLE and would fail on any
			// table still present.
			Logger.ErrorLogger.info("VippieDatabase - recreating database");
			// Drop everything
			db.execSQL("DROP TABLE IF EXISTS group_chat_groups");
			db.execSQL("DROP TABLE IF EXISTS group_chat_members");
			db.execSQL("DROP TABLE IF EXISTS vippie_numbers");
			db.execSQL("DROP TABLE IF EXISTS vippie_avatars");
			db.execSQL("DROP TABLE IF EXISTS policies");
			// And recreate from scratch
			createTables(db);
		}
	}

	/**
	 * A step for version N runs when oldVersion <= N < newVersion, so steps apply in order from
	 * the stored version, unless an earlier step already created the table with its columns. For
	 * example, 15 -> 29 runs the 16, 19 and 20 steps but not the 13 or 28 one. Any exception
	 * propagates to onUpgrade.
	 */
	public final void applyUpgrades(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.ErrorLogger.info("VippieDatabase - applying database upgrades");
		if (oldVersion <= 13 && newVersion > 13) {
			Logger.ErrorLogger.verbose("Creating groupchat tables");
			db.execSQL("CREATE TABLE group_chat_groups (chat_id integer not null, subject text, owner text, date date text,status integer,photo_timestamp integer,photo_exist integer);");
			db.execSQL("CREATE TABLE group_chat_members (chat_id integer not null, login text, name text, date date text, status integer, admin integer);");
		}
		// For example, 12 -> 29 runs only the 13 and 19 steps. The lower bounds on the ALTER steps
		// skip columns that those CREATE statements already include.
		if (oldVersion > 13 && oldVersion <= 16 && newVersion > 16) {
			// Add ADMIN column
			Logger.ErrorLogger.verbose("ltering messages table v16");
			db.execSQL("ALTER TABLE group_chat_members ADD COLUMN admin integer");
		}
		if (oldVersion <= 19 && newVersion > 19) {
			Logger.ErrorLogger.verbose("Creating policies table ");
			db.execSQL("CREATE TABLE policies (identify text not null, type integer, enable_customNotification integer default 0, message_ringtone text, message_vibrate integer, message_popup_notification integer, message_light_hex_text text not null default '', call_ringtone text, call_vibrate integer, save_incoming_media integer default 0, mute integer, show_notifications integer, background_image text, mute_period text, message_id text, group_id text);");
			db.execSQL("CREATE INDEX indetify_typee ON policies (identify, type) ");
		}
		if (oldVersion > 13 && oldVersion <= 20 && newVersion > 20) {
			Logger.ErrorLogger.verbose("add GC photo timestamp and status");
			db.execSQL("ALTER TABLE group_chat_groups ADD COLUMN photo_timestamp integer");
			db.execSQL("ALTER TABLE group_chat_groups ADD COLUMN photo_exist integer");
		}

		if (oldVersion > 19 && oldVersion <= 28 && newVersion > 28) {
			Logger.ErrorLogger.verbose("add GC photo timestamp and status");
			db.execSQL("ALTER TABLE policies ADD COLUMN message_id text");
			db.execSQL("ALTER TABLE policies ADD COLUMN group_id text");
		}
	}

	/**
	 * Builds the full current schema. Both the fresh-install path and the recreate path end here,
	 * so it must list every column the upgrade steps add.
	 */
	public static void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE group_chat_groups (chat_id integer not null, subject text, owner text, date date text,status integer,photo_timestamp integer,photo_exist integer);");
		db.execSQL("CREATE TABLE group_chat_members (chat_id integer not null, login text, name text, date date text, status integer, admin integer);");

		db.execSQL("CREATE TABLE vippie_numbers (id integer primary key autoincrement, phone_number text not null, vippie_number text not null, vippie_mark integer, vippie_id integer, vippie_os text);");

		db.execSQL("CREATE TABLE vippie_avatars (id integer primary key autoincrement, "
				+ "vippie_login text not null, "
				+ "avatar_last_change text not null, "
				+ "avatar_thumbnail_fialename text, "
				+ "avatar_filename text, "
				+ "downloaded text);");

		db.execSQL("CREATE TABLE policies (identify text not null, type integer, "
				+ "enable_customNotification integer default 0, message_ringtone text, message_vibrate integer, message_popup_notification integer, message_light_hex_text text not null default '', call_ringtone text, call_vibrate integer, "
				+ "save_incoming_media integer default 0, mute integer, show_notifications integer, background_image text, mute_period text, message_id text, group_id text);");

		db.execSQL("CREATE INDEX indetify_typee ON policies (identify, type) ");
	}

	public static void openDatabase(Context context) {
		// Opening can run onCreate or onUpgrade. On failure the error is logged, the field stays
		// null and the next call tries again.
		if (sharedDatabase == null) {
			try {
				sharedDatabase = new VippieDatabase(context).getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
				Logger.ErrorLogger.error("Error getting writable database");
			}

		}
	}

	public static void closeDatabase() {
		if (sharedDatabase != null) {
			// Clearing the field lets openDatabase build a new connection later.
			sharedDatabase.close();
			sharedDatabase = null;
		}
	}

	public static void clearAllTables() {
		if (sharedDatabase != null) {
			// Removes every row but keeps the tables and the policies index.
			sharedDatabase.execSQL("DELETE FROM group_chat_groups");
			sharedDatabase.execSQL("DELETE FROM group_chat_members");
			sharedDatabase.execSQL("DELETE FROM vippie_numbers");
			sharedDatabase.execSQL("DELETE FROM vippie_avatars");
			sharedDatabase.execSQL("DELETE FROM policies");
		}
	}
}
