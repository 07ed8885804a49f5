/*
 * Declares the content URI and column list for group-chat queries, which join the threads table
 * with thread_params. The _ID column exists in both tables, so each copy is qualified by its table
 * name to keep the joined projection unambiguous, while the other columns are listed bare.
 */
package app.threads;

import android.net.Uri;

public interface GroupChatContract extends ThreadsContract {

    /**
     * Appends the group_chat segment under the threads URI.
     */
    static final Uri groupChatUri = Uri.withAppendedPath(ThreadsContract.threadsUri, "group_chat");

    /**
     * The 14 thread columns come first, in threadsProjection order, followed by the 9
     * thread_params columns in threadParamsProjection order; for example, thread_params._id sits
     * at cursor index 14.
     */
    static final String[] groupChatProjection = new String[]{
            TABLE_NAME + "." + ThreadsContract._ID, TH_NUMBER,
            TH_TYPE, TH_NAME, TH_ARCHIVE,
            TH_SYNC, TH_SYNC_FINISHED, TH_LAST_MODIFY_DATE,
            TH_DATA1, TH_DATA2, TH_DATA3,
            TH_DATA4, TH_DATA5, TH_DATA6,
            ThreadParamsContract.TABLE_NAME + "." + ThreadParamsContract._ID,
            ThreadParamsContract.THREAD_ID, ThreadParamsContract.MIME_TYPE,
            ThreadParamsContract.TH_PA_DATA1, ThreadParamsContract.TH_PA_DATA2,
            ThreadParamsContract.TH_PA_DATA3, ThreadParamsContract.TH_PA_DATA4,
            ThreadParamsContract.TH_PA_DATA5, ThreadParamsContract.TH_PA_DATA6};

}
