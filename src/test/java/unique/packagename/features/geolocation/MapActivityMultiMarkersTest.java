/*
 * Stores location events for two chats on the test backend and opens the chat map for one number,
 * checking that it shows one marker per location of that chat only. sent builds the location
 * payload through LocationReceiver and writes it as an event. openMap starts the map the way the
 * chat options do and waits until its two markers are in. The second test sends a third location
 * while the map is open. It checks that the marker list, the map and the marker selector each grow
 * to three without repeats.
 */
package unique.packagename.features.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.map.places.LocationReceiver;
import app.map.places.MarkerData;
import unique.packagename.TestSupport;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.widget.PolicyOptionsChatFragment;

@RunWith(RobolectricTestRunner.class)
public class MapActivityMultiMarkersTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.useBackend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    static LocationEventData sent(SipFormattedUri to, double lat, double lng, String title) throws Exception {
        List<MarkerData> markers = new ArrayList<>();
        // Longitude is passed before latitude here, unlike this method's own parameter order.
        markers.add(new MarkerData(lng, lat, title));
        // The single-marker list and the call's other values become a JSON array, which
        // encodeLocationArray then turns into the body stored with the event.
        JSONArray json = LocationReceiver.buildLocationJson(markers, 14f, null, null, null);
        LocationEventData event = LocationEventData.create(to, LocationReceiver.encodeLocationArray(json));
        event.type = 3;
        event.saveToDatabase(RuntimeEnvironment.getApplication(), false);
        return event;
    }

    @Test
    public void showsOneMarkerPerLocationOfTheChat() throws Exception {
        LocationEventData first = sent(SipUri.parse("sip:4421@pbx.example").toFormattedUri(), 52.2297, 21.0122, "Cafe");
        sent(SipUri.parse("sip:4421@pbx.example").toFormattedUri(), 48.8584, 2.2945, "Tower");
        // A location in another chat must not appear on this map.
        sent(SipUri.parse("sip:4499@pbx.example").toFormattedUri(), 40.7580, -73.9855, "Other chat");

        MapActivityMultiMarkers activity = openMap(first);
        Set<String> titles = new HashSet<>();
        for (Marker m : activity.map.getMarkers()) {
            titles.add(m.getTitle());
        }
        // Comparing a set of titles catches a missing marker or one from another chat; repeats are
        // caught by the selector size.
        assertEquals(Set.of("Cafe", "Tower"), titles);
        assertEquals(2, activity.markerSelector.size());
        // bounds fitted around both markers
        LatLng target = activity.map.getCameraPosition().target;
        // The camera target must lie between the two markers' latitudes, 48.8584 and 52.2297, as a
        // view fitted around both gives.
        assertTrue(target.latitude > 48.8 && target.latitude < 52.3);
    }

    /** A location sent while the map is open adds its marker; the earlier ones are not repeated. */
    @Test
    public void newLocationAddsOneMarkerWithoutRepeatingOthers() throws Exception {
        LocationEventData first = sent(SipUri.parse("sip:4421@pbx.example").toFormattedUri(), 52.2297, 21.0122, "Cafe");
        sent(SipUri.parse("sip:4421@pbx.example").toFormattedUri(), 48.8584, 2.2945, "Tower");
        MapActivityMultiMarkers activity = openMap(first);

        sent(SipUri.parse("sip:4421@pbx.example").toFormattedUri(), 50.0647, 19.9450, "Square");
        // The new event reaches the open map asynchronously, so the test waits for at least three
        // markers and then asserts exactly three, which fails if earlier markers were added again.
        MapActivityTest.await(() -> activity.markers.size() >= 3);
        assertEquals(3, activity.markers.size());
        assertEquals(3, activity.map.getMarkers().size());
        assertEquals(3, activity.markerSelector.size());
    }

    /** Opens the chat's map as the chat options' "recent locations" does (PolicyOptionsChatFragment.openRecentLocation), once its two markers are shown. */
    static MapActivityMultiMarkers openMap(LocationEventData first) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivityMultiMarkers.class)
                .putExtra("contactnumber", first.number)
                .putExtra("chattype", PolicyOptionsChatFragment.ChatType.FREE_CHAT);
        MapActivityMultiMarkers activity = Robolectric.buildActivity(MapActivityMultiMarkers.class, intent)
                .setup().visible().get();
        // Callers rely on both stored markers being loaded before they read or add markers.
        MapActivityTest.await(() -> activity.markers != null && activity.markers.size() == 2);
        return activity;
    }
}
