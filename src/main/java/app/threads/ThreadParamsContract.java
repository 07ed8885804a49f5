/*
 * Names the thread_params table, its columns and its content URI under the events provider, plus a
 * default projection for queries on it. Each row refers to a thread through thread_id and carries
 * a mime_type and six generic data columns.
 */
package app.threads;

import android.net.Uri;
import android.provider.BaseColumns;

import unique.packagename.events.EventsContract;

public interface ThreadParamsContract extends BaseColumns {

    /**
     * Appends the thread_params segment to the events provider's content URI.
     */
    static final Uri threadParamsUri = Uri.withAppendedPath(EventsContract.contentUri, "thread_params");

    /**
     * TABLE_NAME is a compile-time constant, so using it before its declaration still gives
     * thread_params._id, which stays unambiguous when this table is joined with threads.
     */
    static final String[] threadParamsProjection = new String[]{
            ThreadParamsContract.TABLE_NAME + "." + ThreadParamsContract._ID,
            ThreadParamsContract.THREAD_ID, ThreadParamsContract.MIME_TYPE,
            ThreadParamsContract.TH_PA_DATA1, ThreadParamsContract.TH_PA_DATA2,
            ThreadParamsContract.TH_PA_DATA3, ThreadParamsContract.TH_PA_DATA4,
            ThreadParamsContract.TH_PA_DATA5, ThreadParamsContract.TH_PA_DATA6};

    /**
     * Also used to qualify _ID in GroupChatContract's joined projection.
     */
    public static final String TABLE_NAME = "thread_params";

    // Columns list
    public static final String THREAD_ID = "thread_id";
    public static final String MIME_TYPE = "mime_type";

    public static final String TH_PA_DATA1 = "th_pa_data1";
    public static final String TH_PA_DATA2 = "th_pa_data2";
    public static final String TH_PA_DATA3 = "th_pa_data3";
    public static final String TH_PA_DATA4 = "th_pa_data4";
    public static final String TH_PA_DATA5 = "th_pa_data5";
    public static final String TH_PA_DATA6 = "th_pa_data6";

}
