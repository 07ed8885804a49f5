/*
 * Names the threads table, its columns and its content URI under the events provider, plus the
 * default projection for queries on it. GroupChatContract extends this interface and reuses these
 * constants in its joined projection.
 */
package app.threads;

import android.net.Uri;
import android.provider.BaseColumns;

import unique.packagename.events.EventsContract;

public interface ThreadsContract extends BaseColumns {

    /**
     * Appends the threads segment to the events provider's content URI; GroupChatContract builds
     * its own URI under this one.
     */
    static final Uri threadsUri = Uri.withAppendedPath(EventsContract.contentUri, "threads");

    /**
     * The first entry resolves to threads._id, since TABLE_NAME is a compile-time constant even
     * though it is declared below.
     */
    static final String[] threadsProjection = new String[]{
            ThreadsContract.TABLE_NAME + "." + ThreadsContract._ID, ThreadsContract.TH_NUMBER,
            ThreadsContract.TH_TYPE, ThreadsContract.TH_NAME, ThreadsContract.TH_ARCHIVE,
            ThreadsContract.TH_SYNC, ThreadsContract.TH_SYNC_FINISHED, ThreadsContract.TH_LAST_MODIFY_DATE,
            ThreadsContract.TH_DATA1, ThreadsContract.TH_DATA2, ThreadsContract.TH_DATA3,
            ThreadsContract.TH_DATA4, ThreadsContract.TH_DATA5,
            ThreadsContract.TH_DATA6};

    public static final String TABLE_NAME = "threads";

    // Columns list
    public static final String TH_NUMBER = "th_number";
    public static final String TH_TYPE = "th_type";
    public static final String TH_NAME = "th_name";
    public static final String TH_ARCHIVE = "th_archive";
    public static final String TH_SYNC = "th_sync";
    public static final String TH_SYNC_FINISHED = "th_sync_finished";
    public static final String TH_LAST_MODIFY_DATE = "th_last_modify_date";

    /**
     * Six generic data columns; nothing shown here gives them a fixed meaning.
     */
    public static final String TH_DATA1 = "th_data1";
    public static final String TH_DATA2 = "th_data2";
    public static final String TH_DATA3 = "th_data3";
    public static final String TH_DATA4 = "th_data4";
    public static final String TH_DATA5 = "th_data5";
    public static final String TH_DATA6 = "th_data6";
}
