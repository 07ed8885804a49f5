/*
 * Plots each shared-location event of one conversation as a marker on the map inherited from
 * MapActivity. onCreate reads the contact number and chat type from the intent, chooses the
 * message or group chat entry type, and starts a loader whose id is that type's ordinal.
 * onCreateLoader turns the id back into a query; onLoadFinished passes the cursor to
 * addMarkersFromCursor, which replaces the markers, registers each one with the inherited
 * markerSelector, and has fitMapToMarkers move the camera. Each marker icon is a rendered layout
 * showing the sender, how long ago it was sent, and an avatar.
 */
package unique.packagename.features.geolocation;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import app.events.groupchat.EventFactoryRegistry;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class MapActivityMultiMarkers extends MapActivity implements
                                                         LoaderManager.LoaderCallbacks {

    public String contactNumber;
    public PolicyOptionsChatFragment.ChatType chatType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contactNumber = getIntent().getStringExtra("contactnumber");
        chatType = (PolicyOptionsChatFragment.ChatType) getIntent().getExtras().get("chattype");
        chatType = (PolicyOptionsChatFragment.ChatType) getIntent().getSerializableExtra(
                "chattype");
        final EntryProvider.Type loaderType;
        // Any chat type other than FREE_CHAT, including a missing extra, loads group chat entries.
        if (chatType == PolicyOptionsChatFragment.ChatType.FREE_CHAT) {
            loaderType = EntryProvider.Type.MESSAGE;
        } else {
            loaderType = EntryProvider.Type.GROUP_CHAT;
        }
        // Using the ordinal as the loader id lets onCreateLoader recover the type through
        // values()[id]; reordering the enum constants changes which case of the switch matches.
        getSupportLoaderManager().initLoader(loaderType.ordinal(), null, this);
    }

    public void initMapListeners() {}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An id outside the enum's range throws here rather than reaching the default case.
        EntryProvider.Type convertedId = EntryProvider.Type.values()[id];
        // The loader id is the entry type's ordinal; only ordinals 1 and 2 have a source
        switch (convertedId.ordinal()) {
            case 1:
                // Rows for this contact with subtype 1, ordered by timestamp so the oldest come
                // first.
                return new CursorLoader(this,
                        EventsContract.Messages.messagesUri,
                        EventsContract.EventsColumns.eventsProjection,
                        "number=? AND subtype in (1)",
                        new String[] {contactNumber}, "timestamp");
            case 2:
                return new CursorLoader(this,
                        EventsContract.GroupChat.groupChatUri,
                        EventsContract.EventsColumns.eventsProjection,
                        "number=? AND subtype in (1)",
                        new String[] {contactNumber}, "timestamp");
            default:
                // Any other id gets no loader.
                return null;
        }
    }

    /**
     * Replaces the markers from any earlier call. If no row yields a marker and the list was null,
     * it stays null, which fitMapToMarkers ignores.
     */
    public void addMarkersFromCursor(Cursor cursor) {
        cursor.toString();
        // Old markers are taken off both the map and markerSelector before the list is cleared, so
        // a reload does not leave duplicates behind.
        if (markers != null) {
            for (Marker oldMarker : markers) {
                oldMarker.remove();
                markerSelector.remove(oldMarker);
            }
            markers.clear();
        }
        // Rewinds to before the first row, so a cursor that has already been read is still walked
        // from its start.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // Columns 6 and 7, which the warning reports as type and subtype, must map to a
            // registered factory; rows without one are logged and skipped.
            if (EventFactoryRegistry.getFactory(cursor.getInt(6), cursor.getInt(7)) == null) {
                Log.w("TAG", "Cannot found factory for type:" + cursor.getInt(6) + " and " +
                        "subtype:" + cursor.getInt(7));
                continue;
            }
            LocationEventData eventData = new LocationEventData(cursor);
            // An empty location title is replaced by a single space rather than being left empty.
            String title = StringUtil.isEmptyString(eventData.getLocationTitle()) ? " " : eventData.getLocationTitle();
            Marker marker = map.addMarker(
                    new MarkerOptions().title(title)
                            .icon(createMarkerIcon(eventData))
                            .position(new LatLng(eventData.getLatitude(), eventData.getLongitude())));
            registerMarker(marker);
            // The list is created only when the first marker is added, so a load with no usable
            // rows on a fresh activity leaves it null.
            if (markers == null) {
                markers = new LinkedList<>();
            }
            markers.add(marker);
        }
        // Example: one usable row centres on it at zoom 10; three rows fit the camera to the
        // bounds of all three.
        fitMapToMarkers(markers);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        addMarkersFromCursor((Cursor) data);
    }

    @Override
    public GoogleMap.InfoWindowAdapter getInfoWindowAdapter() {
        return null;
    }

    public void fitMapToMarkers(LinkedList<Marker> markers) {
        // A single marker gets a fixed zoom of 10 centred on it, because bounds around one point
        // have no extent to fit.
        if (markers != null && markers.size() == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 10.0f));
        } else if (markers != null && markers.size() > 1) {
            final LatLngBounds.Builder b = LatLngBounds.builder();
            for (int i = 0; i < markers.size(); i++) {
                b.include(markers.get(i).getPosition());
            }
            // Fitting to bounds needs the map view's pixel size, so the move waits for a layout
            // pass.
            mapLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener is removed only after a successful move; while map is
                            // null it stays registered and retries on the next layout pass.
                            if (map != null) {
                                map.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(),
                                        findViewById(R.id.map).getWidth(),
                                        findViewById(R.id.map).getHeight(),
                                        300));
                                mapLayout.getViewTreeObserver().removeGlobalOnLayoutListener(
                                        this);
                            }
                        }
                    });
        }
    }

    /**
     * Inflates map_marker, fills in the sender name, the send time as relative text rounded to
     * minutes (60000 ms), and an avatar, then renders the layout into a bitmap icon on a
     * transparent background.
     */
    public BitmapDescriptor createMarkerIcon(LocationEventData locationEventData) {
        IconGenerator iconGenerator = new IconGenerator(this);
        // Context.getDrawable(int) exists only from API level 21, so older versions go through
        // Resources.
        iconGenerator.setBackground((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ? getDrawable(R.drawable.transparent_bg)
                : getResources().getDrawable(R.drawable.transparent_bg));
        View layout = getLayoutInflater().inflate(R.layout.map_marker,
                null);
        final String number = locationEventData.getNumber();
        // Can return null for an unknown number; the branches below then fall back to the raw
        // number.
        Contact contact = ((ContactsDao) StringUtil.provider).getContactByNumber(number,
                false);
        // Outgoing events are labelled with the "me" string instead of a contact name.
        if(!locationEventData.isIncoming()) {
            ((TextView) layout.findViewById(R.id.map_title)).setText(
                    getString(R.string.message_me));
        } else {
            ((TextView) layout.findViewById(R.id.map_title)).setText(contact != null
                    ? contact.name
                    : locationEventData.getNumber());
        }
        ((TextView) layout.findViewById(R.id.map_address)).setText(DateUtils.getRelativeTimeSpanString(
                new Date(locationEventData.timestamp).getTime(), Calendar.getInstance().getTimeInMillis(), 60000).toString());
        ImageView imageView = (ImageView) layout.findViewById(R.id.map_marker_avatar);
        if(locationEventData.isIncoming()) {
            // A known contact supplies its getStatusMessage value and name to the loader; for an
            // unknown sender the first argument is null and the number is used as the label.
            if(contact!=null)
                imageView.setImageBitmap(AppImageLoader.getInstance().loadBitmap(contact.getStatusMessage(), this, contact.name));
            else
                imageView.setImageBitmap(AppImageLoader.getInstance().loadBitmap(null, this,locationEventData.getNumber()));
        } else {
            // Outgoing events show the user's own avatar, taken from AvatarManager.
            String url =  AvatarManager.getInstance().getAvatarUri();
            imageView.setImageBitmap(AppImageLoader.getInstance().loadBitmap(url, this, getString(R.string.message_me)));
        }
        iconGenerator.setContentView(layout);
        // makeIcon draws the inflated layout, so the marker shows the whole card rather than a
        // default pin.
        return BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon());

    }
}
