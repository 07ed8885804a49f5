/*
 * Robolectric tests that drive MapActivity in pick mode and check what it hands back to its
 * caller. The first test follows the whole path: the chat's attach menu starts the map, a tap
 * picks a point, the map's result goes back to the chat, and the chat stores a location event. The
 * other tests open the picker directly through openPicker and read the result intent or the
 * activity's own adapters and marker map. Every test runs after setUp and waits on the main looper
 * through await. The search test swaps in a Geocoder shadow whose shared address list the test
 * fills before the map opens.
 */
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

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.CameraUpdateFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
        // Runs before each test, so every case starts against the test backend with both location
        // permissions granted on the application shadow; permission checks in the code under test
        // then report them as granted.
        TestSupport.useBackend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    /**
     * Polls the condition and fails with "timed out" once 10 000 ms have passed. Between checks it
     * idles the main looper and sleeps 20 ms, so a condition that turns true on the third poll
     * returns after about 60 ms. The deadline is checked only after a failed poll, so a condition
     * that is already true returns at once without idling.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs work posted to the main thread, such as callbacks from background
            // replies; without it a condition that depends on those callbacks could never turn
            // true.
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
        // Keeps the last BaseMessagesFragment found among the chat's fragments; if none is
        // attached, fragment stays null and is passed to MessageActionHandler as is.
        BaseMessagesFragment fragment = null;
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseMessagesFragment) fragment = (BaseMessagesFragment) f;
        }
        new MessageActionHandler(fragment).onActionPicked(new MessageActionPickerItem(MessageActionPickerTypes.LOCATION));
        // The LOCATION action must have started an activity for result. Its intent is reused when
        // the result is delivered, so the chat can match the result to that request.
        Intent mapIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MapActivity.class.getName(), mapIntent.getComponent().getClassName());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap picks the point, and the go button finishes the map with a result that holds it.
        map.map.click(new LatLng(52.2297, 21.0122));
        map.goButton.performClick();
        // Hands the map's result intent back to the chat as if the map activity had returned on
        // its own.
        shadowOf(chat).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // Reads the rows with subtype 1 in timestamp order; moveToLast takes the newest one, so
        // location events stored earlier do not affect the check. The coordinates must match to
        // within 1e-9.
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
        // Passing "intent_markers" as a boolean true starts the map in pick mode; the looper is
        // idled so the map is ready before the activity is returned.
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
        // The long click drops a marker at the given point.
        map.longClick(new LatLng(48.8584, 2.2945));
        // the nearby search around the new marker answers from the backend: place markers appear
        await(() -> map.getMarkers().size() > 1);
        // markerSelector holds only the dropped marker, even though the map now also shows place
        // markers.
        assertEquals(1, activity.markerSelector.size());
        Marker dropped = activity.markerSelector.keySet().iterator().next();

        // Clicking the dropped marker opens the title editor for it; text typed there becomes the
        // marker's title at once, with no separate save step.
        map.clickMarker(dropped);
        activity.titleFragment.editText.setText("Meet here");
        assertEquals("Meet here", dropped.getTitle());

        activity.goButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result carries exactly one MarkerData, for the dropped marker only, with the edited
        // title; the place markers on the map are not returned. A zoom extra must be present too.
        @SuppressWarnings("unchecked")
        List<MarkerData> markers = (List<MarkerData>) shadow.getResultIntent().getSerializableExtra("intent_markers");
        assertEquals(1, markers.size());
        assertEquals(48.8584, markers.get(0).latitude, 1e-9);
        assertEquals(2.2945, markers.get(0).longitude, 1e-9);
        assertEquals("Meet here", markers.get(0).title);
        assertTrue(shadow.getResultIntent().hasExtra("intent_zoom"));
    }

    /** Geocoder answers for the address lookups (Robolectric's own shadow keeps them per instance). */
    @Implements(Geocoder.class)
    public static class NamedPlacesGeocoder {
        /**
         * Static, so every Geocoder the activity creates returns the same list; a test assigns it
         * before the map opens.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets code that checks for one go on to use it.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Ignores the name and the count and returns the shared list.
            return addresses;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Ignores the position and the count and returns the same shared list as the name
            // lookup.
            return addresses;
        }
    }

    @Test
    @Config(shadows = NamedPlacesGeocoder.class)
    public void searchShowsNearbyPlacesAndAddressSuggestions() throws Exception {
        Address square = new Address(Locale.US);
        square.setAddressLine(0, "Main Square 1, Warsaw");
        square.setLatitude(52.2301);
        square.setLongitude(21.0130);
        // The address list holds only this square, so any lookup by name or by position answers
        // with it.
        NamedPlacesGeocoder.addresses = Collections.singletonList(square);
        MapActivity activity = openPicker();
        // Centers the camera on a point at zoom 15, which gives the keyword search a position to
        // search around.
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.2297, 21.0122), 15));

        activity.searchField.setText("cafe");
        // the keyword search waits 700 ms after the last edit
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // nearbyAdapter stays null until the first nearby results arrive.
        await(() -> activity.nearbyAdapter != null);
        assertEquals(1, activity.nearbyAdapter.getCount());
        assertEquals("Central Station Cafe", activity.nearbyAdapter.places.get(0).name);
        // After the keyword search the map shows one marker, the single place found.
        assertEquals(1, activity.map.getMarkers().size());
        await(() -> activity.addressAdapter.getCount() == 1);
        assertEquals("Main Square 1, Warsaw", activity.addressAdapter.getItem(0));

        // picking the suggestion moves there and drops the selected marker
        activity.searchField.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("", activity.searchField.getText().toString());
        Marker picked = activity.markerSelector.keySet().iterator().next();
        assertEquals(new LatLng(52.2301, 21.0130), picked.getPosition());

        // picking a place of the nearby list returns it with its name and address
        await(() -> activity.nearbyAdapter.getCount() > 1);
        // row stays -1 if "Pizza Corner" is not listed; if it appears more than once, the last
        // match wins.
        int row = -1;
        for (int i = 0; i < activity.nearbyAdapter.getCount(); i++) {
            if ("Pizza Corner".equals(activity.nearbyAdapter.places.get(i).name)) row = i;
        }
        activity.nearbyList.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Pizza Corner", result.getStringExtra("intent_place_name"));
        assertEquals("Main Square 7", result.getStringExtra("intent_place_address"));
        @SuppressWarnings("unchecked")
        List<MarkerData> markers = (List<MarkerData>) result.getSerializableExtra("intent_markers");
        // The returned marker is at the suggestion's latitude, where the picked marker was
        // dropped.
        assertEquals(52.2301, markers.get(0).latitude, 1e-9);
    }
}
