/*
 * Reads and writes group chat thread records through the content resolver, behind a lazily created
 * singleton guarded by a class lock. Its instance methods are synchronized, so loads and updates
 * on one instance run one at a time.
 */
package l.a.g0.groupchat;

import android.content.Context;
import android.database.Cursor;

import app.threads.GroupChatContract;
import unique.packagename.events.data.thread.GroupChatThreadData;

public class GroupChatThreadLoader {

    public static GroupChatThreadLoader instance;

    public static GroupChatThreadLoader getInstance() {
        synchronized (GroupChatThreadLoader.class) {
            if (instance == null)
                instance = new GroupChatThreadLoader();
        }

        return instance;
    }

    /**
     * Returns the first row whose th_number equals threadId. Returns null when the query gives no
     * cursor or no rows, and the cursor is closed on both paths.
     */
    public synchronized GroupChatThreadData loadThread(Context c, String threadId) {
        Cursor cursor = c.getContentResolver().query(GroupChatContract.groupChatUri, GroupChatContract.groupChatProjection,
                "th_number=?", new String[]{String.valueOf(threadId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                GroupChatThreadData thread = new GroupChatThreadData(cursor);
                cursor.close();
                return thread;
            }
            cursor.close();
        }
        return null;
    }


    /**
     * Overwrites the thread's number before saving, so the record is stored under the given
     * number.
     */
    public synchronized void updateThread(Context context, String number, GroupChatThreadData thread) {
        thread.number = number;

        thread.saveThread(context, thread.number, thread.type, false);
    }
}
