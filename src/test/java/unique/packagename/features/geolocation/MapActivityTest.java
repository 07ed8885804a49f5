package unique.packagename.features.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.database.Cursor;

import androidx.fragment.app.Fragment;

import com.jalvatra.sip.SipUri;

import app.chat.ui.BaseMessagesFragment;
import app.chat.ui.MessageActionHandler;
import app.map.places.MarkerData;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.picker.MessageActionPickerItem;
import unique.packagename.messages.picker.MessageActionPickerTypes;
import unique.packagename.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.useBackend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The chat's attach menu LOCATION starts the map in pick mode; the marker picked there comes
     * back to the chat, which queues it as a location event.
     */
    @Test
    public void chatSendsPickedLocation() throws Exception {
        TestSupport.signIn();
        SipUri peer = SipUri.parse("sip:4420@" + "pbx.example");
        Intent chatIntent = MessagesFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), peer, null);
        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class, chatIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BaseMessagesFragment fragment = null;
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseMessagesFragment) fragment = (BaseMessagesFragment) f;
        }
        new MessageActionHandler(fragment).onActionPicked(new MessageActionPickerItem(MessageActionPickerTypes.LOCATION));
        Intent mapIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MapActivity.class.getName(), mapIntent.getComponent().getClassName());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        map.map.click(new LatLng(52.2297, 21.0122));
        map.goButton.performClick();
        shadowOf(chat).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = chat.getContentResolver().query(EventsContract.Messages.messagesUri,
                EventsContract.EventsColumns.eventsProjection, "subtype=1", null, "timestamp");
        assertTrue(c.moveToLast());
        LocationEventData event = new LocationEventData(c);
        c.close();
        assertEquals(52.2297, event.getLatitude(), 1e-9);
        assertEquals(21.0122, event.getLongitude(), 1e-9);
    }

    /** The chat's picker (BaseMessagesFragment.openMap) starts the map in pick mode. */
    static MapActivity openPicker() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("intent_markers", true);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void dropMarkerEditTitleAndGoReturnsMarkers() throws Exception {
        MapActivity activity = openPicker();
        GoogleMap map = activity.map;
        assertNotNull(map);
        map.longClick(new LatLng(48.8584, 2.2945));
        // the nearby search around the new marker answers from the backend: place markers appear
        await(() -> map.getMarkers().size() > 1);
        assertEquals(1, activity.markerSelector.size());
        Marker dropped = activity.markerSelector.keySet().iterator().next();

        map.clickMarker(dropped);
        activity.titleFragment.editText.setText("Meet here");
        assertEquals("Meet here", dropped.getTitle());

        activity.goButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        @SuppressWarnings("unchecked")
        List<MarkerData> markers = (List<MarkerData>) shadow.getResultIntent().getSerializableExtra("intent_markers");
        assertEquals(1, markers.size());
        assertEquals(48.8584, markers.get(0).latitude, 1e-9);
        assertEquals(2.2945, markers.get(0).longitude, 1e-9);
        assertEquals("Meet here", markers.get(0).title);
        assertTrue(shadow.getResultIntent().hasExtra("intent_zoom"));
    }
}
