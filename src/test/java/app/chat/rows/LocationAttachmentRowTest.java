/*
 * Covers location messages in two ways. The first test saves a received location event carrying a
 * LOC tag and opens the chat. It waits for the row's title and a bitmap thumbnail, taps the row,
 * and builds the map activity from the started intent to check the marker and the camera. The
 * second test works without the chat: it builds a tag with LocationReceiver, decodes its Base64
 * JSON by hand, and feeds good and malformed tags to LocationParser to see which it accepts and
 * which extra data fields a parse fills.
 */
package app.chat.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalvatra.sip.SipUri;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.ui.BaseMessagesFragment;
import app.map.places.LocationReceiver;
import app.map.places.MarkerData;
import event.parser.LocationParser;
import unique.packagename.TestSupport;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.features.geolocation.MapActivityTest;
import unique.packagename.messages.MessagesFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationAttachmentRowTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn();
        // Granted before each test, so location access from the map is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    /** A received location shows a static-map thumbnail from the maps server; a tap opens the map on it. */
    @Test
    public void receivedLocationShowsThumbnailAndOpensMap() throws Exception {
        SipUri peer = SipUri.parse("sip:4430@pbx.example");
        // The tag wraps Base64 of a JSON array in "~[LOC J:'" and "']"; the array holds a marker
        // object with latitude, longitude and description, followed by a zoom object.
        String body = "~[LOC J:'" + Base64.encodeToString(
                "[{\"la\":\"51.5194\",\"lo\":\"-0.127\",\"d\":\"Museum\"},{\"z\":\"16\"}]".getBytes("UTF-8"),
                Base64.NO_WRAP) + "']";
        LocationEventData received = LocationEventData.create(peer.toFormattedUri(), body);
        received.type = 3;
        received.direction = 1;
        received.saveToDatabase(RuntimeEnvironment.getApplication(), false);

        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), peer, null)).setup().get();
        BaseMessagesFragment fragment = null;
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseMessagesFragment) fragment = (BaseMessagesFragment) f;
        }
        ListView list = fragment.getListView();
        // The row appears only once the chat has loaded its events, so this polls and then looks
        // the row up again for its position.
        MapActivityTest.await(() -> findRow(list) >= 0);
        int position = findRow(list);
        // findRow returns an adapter position; subtracting the first visible position turns it
        // back into a child index.
        LocationAttachmentRow.ViewHolder row = (LocationAttachmentRow.ViewHolder)
                list.getChildAt(position - list.getFirstVisiblePosition()).getTag();
        assertEquals("Museum", row.titleView.getText().toString());
        // The thumbnail arrives after the row is shown, so its drawable is polled until it is a
        // bitmap.
        MapActivityTest.await(() -> row.mapView.getDrawable() instanceof BitmapDrawable);

        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
        // The intent is replayed into a real MapActivity so that its marker list and map camera
        // can be read.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Marker marker = map.markers.get(0);
        assertEquals(new LatLng(51.5194, -0.127), marker.getPosition());
        assertEquals("Museum", marker.getTitle());
        assertEquals(15f, map.map.getCameraPosition().zoom, 0f);
    }

    /**
     * Scans only attached children and turns the first match's child index into an adapter
     * position by adding the first visible position; returns -1 when no location row is on screen.
     */
    static int findRow(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getTag() instanceof LocationAttachmentRow.ViewHolder) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /** The LOC tag: markers and zoom are Base64 JSON; the parser keeps the last marker and the zoom. */
    @Test
    public void locationTagEncodesAndParses() throws Exception {
        // Each MarkerData puts its second argument in la, as the 48.8584 read back below shows;
        // the first argument is what the parse returns as data1.
        List<MarkerData> markers = List.of(new MarkerData(2.2945, 48.8584, "Tower"),
                new MarkerData(2.3326, 48.8541, "Flore"));
        // The name given here appears as n on the first marker; the last argument comes back as
        // data7 after parsing.
        JSONArray json = LocationReceiver.buildLocationJson(markers, 13.5f, "Cafe de Flore", "http://x/p", "Bd 172");
        String tag = LocationReceiver.encodeLocationArray(json);
        assertTrue(tag.startsWith("~[LOC J:'") && tag.endsWith("']"));
        // Nine characters of prefix, "~[LOC J:'", and two of suffix, "']", are cut off before
        // decoding.
        JSONArray decoded = new JSONArray(new String(Base64.decode(tag.substring(9, tag.length() - 2), Base64.NO_WRAP), "UTF-8"));
        // Three entries: the two markers, then the zoom object.
        assertEquals(3, decoded.length());
        JSONObject first = decoded.getJSONObject(0);
        assertEquals(48.8584, first.getDouble("la"), 0);
        assertEquals("Tower", first.getString("d"));
        assertEquals("Cafe de Flore", first.getString("n"));
        assertEquals(13.5, decoded.getJSONObject(2).getDouble("z"), 0);
        // Even an empty array gives a complete tag, with the same prefix and suffix.
        assertEquals("~[LOC J:'W10=']", LocationReceiver.encodeLocationArray(new JSONArray()));

        LocationParser parser = new LocationParser();
        assertTrue(parser.acceptsBody(tag, false));
        // A JSON object may follow the tag, but plain trailing text, or a body without the leading
        // "~[", is refused.
        assertTrue(parser.acceptsBody(tag + "{\"r\":1}", false));
        assertTrue(!parser.acceptsBody(tag + " trailing", false));
        assertTrue(!parser.acceptsBody("LOC J:'W10='", false));

        EventData event = new LocationEventData();
        // data1 gets 2.3326 and data2 48.8541, Flore's coordinates rather than the Tower's; the
        // zoom 13.5 is stored as text in data3.
        parser.parseBody(event, tag, null, false);
        assertEquals(1, event.subType);
        assertEquals("48.8541", event.extraData.get("data2"));
        assertEquals("2.3326", event.extraData.get("data1"));
        assertEquals("Flore", event.extraData.get("data4"));
        assertEquals("13.5", event.extraData.get("data3"));
        assertEquals("Bd 172", event.extraData.get("data7"));

        // a marker without latitude stops the parse; a broken payload leaves only the subtype
        EventData partial = new LocationEventData();
        // The only marker has lo but no la: data1 is set from lo, and the parse then stops, so
        // latitude and the zoom after it stay unset.
        parser.parseBody(partial, "~[LOC J:'" + Base64.encodeToString("[{\"lo\":\"1\"},{\"z\":\"9\"}]".getBytes(), Base64.NO_WRAP) + "']", null, false);
        assertEquals("1", partial.extraData.get("data1"));
        assertEquals(null, partial.extraData.get("data2"));
        assertEquals(null, partial.extraData.get("data3"));
        EventData broken = new LocationEventData();
        // With a payload the parser cannot use, subtype 1 is still set and extraData exists, but
        // it holds no data1.
        parser.parseBody(broken, "~[LOC J:'bm90IGpzb24=']", null, false);
        assertEquals(1, broken.subType);
        assertNotNull(broken.extraData);
        assertEquals(null, broken.extraData.get("data1"));
    }
}
