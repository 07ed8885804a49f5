/*
 * Exercises the events content provider through the application's ContentResolver. The insert
 * helper writes a row through a typed URI, and count queries a URI and closes the cursor. The
 * tests check that each type URI sees only its own rows, that rows with deleted=1 are hidden
 * unless the selection names that column, and that the last called number URI returns the expected
 * call. They also check that inserts notify observers of the messages URI and that a voicemail
 * keeps its exact timestamp.
 */
package unique.packagename.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.events.EventsContract;

/** Job 14.1: typed URIs, the deleted=0 filter and change notifications of the events provider. */
@RunWith(RobolectricTestRunner.class)
public class EventStorageTest {

    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Returns the new row's URI, whose last path segment the test later compares with the id
     * column.
     */
    Uri insert(Uri uri, String number, int direction, int deleted) {
        ContentValues values = new ContentValues();
        values.put("type", 0); // as the callers send it; the URI sets the type
        values.put("number", number);
        values.put("direction", direction);
        values.put("deleted", deleted);
        values.put("timestamp", System.currentTimeMillis());
        return resolver.insert(uri, values);
    }

    int count(Uri uri, String selection) {
        Cursor c = resolver.query(uri, EventsContract.EventsColumns.eventsProjection, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void typedUrisFilterDeletedRowsAndNotify() {
        final List<Uri> changed = new ArrayList<>();
        // With notifyForDescendants true, changes to URIs below messagesUri are also collected.
        resolver.registerContentObserver(EventsContract.Messages.messagesUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changed.add(uri);
            }
        });
        insert(EventsContract.Calls.callsUri, "100", 0, 0);
        Uri lastCall = insert(EventsContract.Calls.callsUri, "200", 0, 0);
        // This call is inserted after "200" but with direction 1, and the assertion below expects
        // "200" as the last called number.
        insert(EventsContract.Calls.callsUri, "300", 1, 0);
        insert(EventsContract.Messages.messagesUri, "100", 1, 0);
        // The second message is marked deleted, so the plain messages count must be 1, not 2.
        insert(EventsContract.Messages.messagesUri, "100", 1, 1);

        assertEquals(3, count(EventsContract.Calls.callsUri, null));
        assertEquals(1, count(EventsContract.Messages.messagesUri, null));
        // a selection that names "deleted" replaces the filter
        assertEquals(1, count(EventsContract.Messages.messagesUri, "deleted=1"));
        Cursor last = resolver.query(EventsContract.Calls.lastCalledNumberUri, EventsContract.EventsColumns.eventsProjection, null, null, null);
        assertTrue(last.moveToFirst());
        // Column 0 of the projection is the row id and column 3 the number.
        assertEquals(lastCall.getLastPathSegment(), last.getString(0));
        assertEquals("200", last.getString(3));
        last.close();
        // a call's insert also tells the messages listeners
        assertTrue(changed.size() >= 5);
    }

    /** A voicemail keeps its full date; other events are grouped by day. */
    @Test
    public void voicemailKeepsItsFullDate() {
        // A fixed millisecond timestamp is used so any rounding of it to the day would fail the
        // equality check.
        long at = 1700000123456L;
        ContentValues values = new ContentValues();
        values.put("type", 0); // as the callers send it; the URI sets the type
        values.put("number", "400");
        values.put("direction", 1);
        values.put("deleted", 0);
        values.put("timestamp", at);
        resolver.insert(EventsContract.Voicemails.voicemailsUri, values);

        Cursor c = resolver.query(EventsContract.Voicemails.voicemailsUri, EventsContract.EventsColumns.eventsProjection, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(at, c.getLong(c.getColumnIndex("date")));
        c.close();
    }
}
