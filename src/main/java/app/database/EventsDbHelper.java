/*
 * Creates and migrates the SQLite schema for events, threads and per-thread parameters.
 * SQLiteOpenHelper calls onCreate for a new database at VERSION, and calls onUpgrade when the
 * stored version is lower. Each upgrade block is guarded by the version range it covers, so a jump
 * across several versions runs every needed block in order. Each ALTER has its own try block, so
 * one failing statement is only logged and the later steps still run. clearAll empties the data
 * through content-resolver URIs, not through this helper's database object.
 */
package app.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.threads.ThreadParamsContract;
import app.threads.ThreadsContract;

import unique.packagename.events.EventsContract;

public class EventsDbHelper extends SQLiteOpenHelper
{
	/**
	 * Schema version passed to SQLiteOpenHelper. Raising it runs onUpgrade on existing databases,
	 * so a new column belongs both in the CREATE statement in onCreate and in a new
	 * version-guarded block in onUpgrade.
	 */
	private static final int VERSION = 5;
	private static final String TAG = "DataProviderHelper";

	public EventsDbHelper(Context context)
	{
		// A null cursor factory means the default cursor type is used.
		super(context, "com.netlive.pbx", null, VERSION);
	}

    @Override
	public void onCreate(SQLiteDatabase db)
	{
		// Already holds every column that later upgrades add (data_replay, flags, archived,
		// transferredBytes, extension), because a fresh install at VERSION never runs onUpgrade.
		String createStatement = "CREATE TABLE events (_id integer primary key, source_id integer, conf_id text, number text not null, display_name text, gc_from text, type integer, subtype integer, timestamp integer, date integer, mod_timestamp integer, process_timestamp integer, direction integer, state integer, pay integer, sync integer, dirty integer, priority integer, new integer, star integer, deleted integer, archived integer DEFAULT 0, error text, flags integer, size integer, transferredBytes integer, data_replay text, data1 text,data2 text,data3 text,data4 text,data5 text,data6 text,data7 text,extension text);";

		db.execSQL(createStatement);
		// Secondary indexes on number, source_id, conf_id, type, subtype and dirty.
		db.execSQL("CREATE INDEX event_numer_idx ON events(number);");
		db.execSQL("CREATE INDEX event_source_idx ON events(source_id);");
		db.execSQL("CREATE INDEX event_conf_idx ON events(conf_id);");
		db.execSQL("CREATE INDEX event_type_idx ON events(type);");
		db.execSQL("CREATE INDEX event_subtype_idx ON events(subtype);");
		db.execSQL("CREATE INDEX event_dirty_idx ON events(dirty);");

		db.execSQL("CREATE TABLE threads (_id integer primary key, th_number text not null, th_type integer, th_name text, th_archive integer, th_sync integer, th_sync_finished integer, th_last_modify_date text, th_data1 text,th_data2 text,th_data3 text,th_data4 text,th_data5 text,th_data6 text);");

		// SQLite enforces this foreign key only when foreign-key support is turned on for the
		// connection.
		db.execSQL("CREATE TABLE thread_params (_id integer primary key, thread_id integer not null, mime_type integer not null, th_pa_data1 text, th_pa_data2 text, th_pa_data3 text,th_pa_data4 text,th_pa_data5 text,th_pa_data6 text,FOREIGN KEY(thread_id) REFERENCES threads(_id ));");

		// A composite index that serves lookups by number alone or by number plus type.
		db.execSQL("CREATE INDEX thread_number_type_idx ON threads(th_number,th_type);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.i(TAG, String.format("DataProviderHelper - onUpgrade: %d -> %d", oldVersion, newVersion));
		// A block runs when the upgrade crosses its version. For example, 2 -> 5 skips this block
		// (oldVersion <= 1 is false) but runs the blocks for <= 2, <= 3 and <= 4.
		if (oldVersion <= 1 && newVersion > 1)
		{
			try
			{
				// Catching SQLException lets the upgrade continue, for example when the column
				// already exists.
				db.execSQL("ALTER TABLE events ADD COLUMN data_replay text ");
			}
			catch(SQLException ex)
			{
				Log.e(TAG, "add column replay", ex);
			}
		}
		if (oldVersion <= 2 && newVersion > 2)
		{
			try
			{
				db.execSQL("ALTER TABLE events ADD COLUMN flags integer ");
			}
			catch(SQLException ex)
			{
				Log.e(TAG, "add column flags", ex);
			}

			try
			{
				db.execSQL("ALTER TABLE events ADD COLUMN archived integer DEFAULT 0 ");
			}
			catch(SQLException ex)
			{
				Log.e(TAG, "add column ARCHIVED", ex);
			}

			try
			{
				db.execSQL("ALTER TABLE events ADD COLUMN transferredBytes integer ");
			}
			catch(SQLException ex)
			{
				Log.e(TAG, "add column TRANSFERRED_BYTES", ex);
			}

			try
			{
				db.execSQL("ALTER TABLE threads ADD COLUMN th_sync integer ");
			}
			catch(SQLException ex)
			{
				Log.e(TAG, "add column TRANSFERRED_BYTES", ex);
			}

			try
			{
				db.execSQL("ALTER TABLE threads ADD COLUMN th_data3 text ");
			}
			catch(SQLException ex)
			{
				Log.e(TAG, "add column DATA3", ex);
			}

			try
			{
				db.execSQL("ALTER TABLE threads ADD COLUMN th_data4 text ");
			}
			catch(SQLException ex)
			{
				Log.e(TAG, "add column DATA4", ex);
			}

			try
			{
				db.execSQL("ALTER TABLE threads ADD COLUMN th_data5 text ");
			}
			catch(SQLException ex)
			{
				Log.e(TAG, "add column DATA5", ex);
			}

			try
			{
				db.execSQL("ALTER TABLE threads ADD COLUMN th_data6 text ");
			}
			catch(SQLException ex)
			{
				Log.e(TAG, "add column DATA6", ex);
			}

			try
			{
				// The same statement as in onCreate; if the table already exists, the error is
				// logged and the upgrade continues.
				db.execSQL("CREATE TABLE thread_params (_id integer primary key, thread_id integer not null, mime_type integer not null, th_pa_data1 text, th_pa_data2 text, th_pa_data3 text,th_pa_data4 text,th_pa_data5 text,th_pa_data6 text,FOREIGN KEY(thread_id) REFERENCES threads(_id ));");
			}
			catch(SQLException ex)
			{
				Log.e(TAG, "execute DATABASE_CREATE_THREAD_PARAMS_TABLE", ex);
			}
		}

		if (oldVersion <= 3 && newVersion > 3)
		{
			try
			{
				// The DEFAULT 1 gives threads that existed before this upgrade the value 1 in the
				// new column.
				db.execSQL("ALTER TABLE threads ADD COLUMN th_sync_finished integer DEFAULT 1 ");
			}
			catch(SQLException ex)
			{
				Log.e(TAG, "add column th_sync_finished", ex);
			}

			try
			{
				db.execSQL("ALTER TABLE threads ADD COLUMN th_last_modify_date text ");
			}
			catch(SQLException ex)
			{
				Log.e(TAG, "add column th_last_modify_date", ex);
			}
		}

		if (oldVersion <= 4 && newVersion > 4)
		{
			try
			{
				// The last step; reaching VERSION 5 ends here.
				db.execSQL("ALTER TABLE events ADD COLUMN extension text ");
			}
			catch(SQLException ex)
			{
				Log.e(TAG, "add column extension", ex);
			}
		}
	}


	/**
	 * Deletes every row behind the events, threads and thread-params URIs, since each call passes
	 * a null selection.
	 */
	public static void clearAll(Context context)
	{
		context.getContentResolver().delete(EventsContract.EventsColumns.eventsUri, null, null);
		context.getContentResolver().delete(ThreadsContract.threadsUri, null, null);
		context.getContentResolver().delete(ThreadParamsContract.threadParamsUri, null, null);
	}

	@Override
	public synchronized void close ()
	{
		// Only delegates to the base class; it keeps the same synchronized signature.
		super.close();
	}
}
