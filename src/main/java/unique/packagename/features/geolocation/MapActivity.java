/*
 * Runs a map screen where the user picks a location or a nearby place and gets it back as an
 * activity result. Setup waits for location permission and Play services, then setupViews wires
 * the views and asks for the map, whose onMapReady callback draws any markers passed in and, in
 * marker mode, attaches the click and location listeners. Map clicks, searches and list picks
 * place one marker, start a nearby-places fetch and a background geocode, and PlacesFetchTask
 * results come back through onPlacesLoaded and the handler on the UI thread. A list pick loads
 * place details and ends in finishWithMarkers, which returns the markers, zoom and place data with
 * RESULT_OK.
 */
package unique.packagename.features.geolocation;

import pub.devrel.easypermissions.EasyPermissions;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.util.AppUtils;
import app.ui.BaseActivity;
import registration.ui.LocationSettingsDialogListener;
import registration.ui.NoOpDialogListener;
import app.balance.ServiceRegistry;
import app.map.places.CancelListener;
import app.map.places.InfoWindowClickListener;
import app.map.places.LocationCallback;
import app.map.places.LocationReceiver;
import app.map.places.LongClickListener;
import app.map.places.MarkerClickListener;
import app.map.places.MarkerData;
import app.map.places.MyLocationClickListener;
import app.map.places.Place;
import app.map.places.PlaceListAdapter;
import app.map.places.PlacesCallback;
import app.map.places.PlacesFetchTask;
import app.map.places.SaveMarkersClickListener;
import app.map.places.SearchClickListener;
import app.map.places.SearchResultClickListener;
import app.map.places.SearchTextWatcher;
import common.util.log.Logger;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.netlive.pbx.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;

import unique.packagename.VippieApplication;

/**
 * Acts as the callback target for permissions, place results, the map, location updates, the Play
 * services client and map clicks. Most fields are filled in setupViews and onMapReady, so handlers
 * that run earlier find them null.
 */
public class MapActivity extends BaseActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks, PlacesCallback, OnMapReadyCallback,
        LocationCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationChangeListener {

    /**
     * The location component that notifies the registered listeners
     */
    public LocationReceiver component;

    /**
     * Built in onCreate, onStart or onPermissionsGranted once fine location is granted; onStart
     * connects it, onStop disconnects it under the same permission check, and loadPlaceDetails
     * uses it.
     */
    public GoogleApiClient googleApiClient;
    /**
     * Read from the "intent_markers" extra in onMapReady; when true, map clicks, long clicks and
     * the first location fix place a marker and the go button stays visible.
     */
    public boolean showIntentMarkers = false;
    /**
     * Created lazily in onMapReady for the markers passed in; applyIntentZoom reads its first
     * element.
     */
    public LinkedList<Marker> markers;
    /**
     * Kept so onPause can cancel the GPS prompt that onPostCreate shows.
     */
    public AlertDialog gpsDialog = null;
    public EditMarkerTitleFragment titleFragment;
    public AutoCompleteTextView searchField;
    public RelativeLayout goButton;
    public GoogleMap map;
    public RelativeLayout mapLayout;
    public ListView nearbyList;
    public PlaceListAdapter nearbyAdapter;
    public AddressAdapter addressAdapter;
    public FloatingActionButton placesFab;
    public FloatingActionButton centerMapFab;
    public FloatingActionButton mapTypeFab;
    public LinearLayout typeOptions;
    public String selectedAddress;


    // handles marker placement, place searches and nearby results on the UI thread
    public Handler handler = new Handler(new Handler.Callback() {

        // Message codes: 0 places a marker at the LatLng in obj, 1 runs a keyword search for the
        // text in obj, and 2 shows the List<Place> in obj as markers and list rows.
        @Override public boolean handleMessage(Message paramMessage) {

            switch ( paramMessage.what ) {
                case ( 0 ):
                    // Do the marker add only if in the Intent mode
                    if ( showIntentMarkers == true ) {
                        // Queued by onMyLocationChange a second after the camera reaches the first
                        // fix, so the marker appears where the camera settled.
                        addLocationMarker( (LatLng) paramMessage.obj );
                    }
                    break;
                case ( 1 ):
                    // search for places matching the query around the map center

                    // clear the map because we do  a search request
                    map.clear();

                    String searchString = paramMessage.obj.toString();
                    // The search centres on the camera target, not on a marker or the device
                    // location, with a 2000 m radius.
                    LatLng location = map.getCameraPosition().target;
                    String url = String.format( PlacesFetchTask.mapsApiUrl()
                            + "/maps/api/place/nearbysearch/json?location=%1$s,%2$s&radius=2000&sensor=true&key=%3$s",
                            location.latitude, location.longitude, "YOUR_GOOGLE_PLACES_API_KEY" );
                    // The query text is URI-encoded before it is appended so spaces and symbols
                    // survive in the request URL.
                    url += "&keyword=" + Uri.encode( searchString );
                    PlacesFetchTask task = new PlacesFetchTask( url, MapActivity.this );
                    // The fetch reports back through onPlacesLoaded, which posts code 2 to this
                    // same handler.
                    task.execute();
                    break;
                case ( 2 ):
                    // handle a case when results need to be shown in the list
                    for ( Place place : (List<Place>) paramMessage.obj ) {
                        // Each place gets a marker tagged with its Place and an open info window
                        // before the list adapter is replaced.
                        addPlaceMarker( place );
                    }
                    // A new adapter is built for every result set, so the nearby list shows only
                    // the latest search.
                    nearbyAdapter = new PlaceListAdapter( MapActivity.this.asContext(),
                            (List<Place>) paramMessage.obj );
                    nearbyList.setAdapter( nearbyAdapter );
                    nearbyAdapter.notifyDataSetChanged();
                default:
                    break;

            }
            return true;
        }
    } );

    @Override
    public void onPlacesLoaded( List<Place> places ) {
        // PlacesFetchTask may call back off the UI thread, and map markers and list adapters must
        // be changed on it, so the result goes through the handler as code 2.
        Message message = new Message();
        message.what = 2;
        message.obj = places;
        handler.sendMessage( message );
    }

    /**
     * Draws a place marker with the place icon, tags it with the Place so listeners can read it
     * back from the marker, and opens its info window.
     */
    public final Marker addPlaceMarker( Place place ) {

        LatLng placeLocation = place.location;
        Marker nearbyMarker = addMarkerWithIcon( placeLocation, R.drawable.map_marker_place );
        nearbyMarker.setTag( place );
        nearbyMarker.showInfoWindow();

        return nearbyMarker;
    }

    /**
     * Tracks markers placed by the code and whether each one is selected; its put and remove
     * overrides keep the go button enabled only while it holds entries.
     */
    public MarkerMap<Marker, Boolean> markerSelector;

    public FragmentManager fragmentManager;

    /**
     * Geocodes a marker's position in the background and writes the nearest address into the
     * marker's snippet. Set mapMarker before execute, as fetchAddressForMarker does.
     */
    public class AddressLookupTask extends AsyncTask<Void, Void, List<Address>> {

        public LatLng markerLocation;
        public Marker mapMarker;

        @Override public void onPreExecute() {
            // The position is read here on the UI thread, because Maps marker methods may not be
            // called from the background thread that doInBackground runs on.
            markerLocation = mapMarker.getPosition();
            super.onPreExecute();
        }

        @Override public List<Address> doInBackground( Void... params ) {
            // Get an address for the current location
            return getAddressesForLocation( markerLocation );
        }

        @Override public void onPostExecute( List<Address> result ) {
            super.onPostExecute( result );
            // A null or empty geocoder result leaves the snippet as it was.
            if ( result != null && result.size() > 0 ) {
                String address = formatAddress( result.get( 0 ) );
                // An empty formatted address clears the snippet; otherwise the snippet is the
                // "nearby" string, a space and the address.
                if ( TextUtils.isEmpty( address ) ) mapMarker.setSnippet( "" );
                else
                    mapMarker.setSnippet( getResources().getString( R.string.map_nearby ) + " " +
                            address );
                // force the info window to repaint because of the change of the snippet
                refreshInfoWindow( mapMarker );
            }

        }
    }

    /**
     * HashMap that also drives goButton; clear is not overridden, so clearing the map leaves the
     * button state as it was.
     */
    public class MarkerMap<K, V> extends HashMap<K, V> {

        @Override public V put( K key, V value ) {
            V result = super.put( key, value );
            // Any put, including one that only changes an existing marker's flag, enables the
            // button.
            if ( goButton.isEnabled() == false ) {
                // if at least one marker enable save
                goButton.setEnabled( true );
            }
            return result;
        }

        @Override public V remove( Object key ) {
            V result = super.remove( key );
            // The button is disabled only when the last entry goes; removing an absent key from an
            // empty map also disables it.
            if ( this.size() <= 0 ) {
                goButton.setEnabled( false );
            }
            return result;
        }
    }

    /**
     * Feeds the search field's suggestions from the addresses list instead of the ArrayAdapter's
     * own items, so the list must be assigned before rows are requested.
     */
    public class AddressAdapter extends ArrayAdapter<String> {

        public List<Address> addresses;

        public AddressAdapter( Context context, int textViewResourceId ) {

            super( context, textViewResourceId );

        }

        @Override public int getCount() {

            // A null list counts as no suggestions, so the dropdown is empty until addresses is
            // set.
            return this.addresses == null ? 0 : this.addresses.size();
        }

        @Override public String getItem( int position ) {

            // Each row shows the address as formatAddress joins it.
            return formatAddress( this.addresses.get( position ) );

        }
    }

    @Override
    public void onMapReady( final GoogleMap googleMap ) {
        // Turns off the map's own location button; the layout supplies its own location and centre
        // buttons.
        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled( false );

        Bundle bundle = getIntent().getExtras();
        // Reads the extras without a null check, so the activity must be started with an extras
        // bundle.
        showIntentMarkers = getIntent().getExtras().getBoolean( "intent_markers", false );
        if ( !showIntentMarkers ) {
            // hide the go button
            goButton.setVisibility( View.GONE );
        } else {
            // In marker mode the first location fix moves the camera and then places a marker (see
            // onMyLocationChange).
            map.setOnMyLocationChangeListener( this );
        }

        // enable the My Location layer on map
        map.setMyLocationEnabled( true );

        // add prev markers from the previous intent stored data
        if ( bundle.containsKey( "intent_received_markers" ) ) {
            // The extra is read as a raw List of MarkerData, so whatever the caller stored under
            // this key must hold MarkerData items.
            List<MarkerData> intentmarkers =
                    (List) bundle.get( "intent_received_markers" );
            for ( MarkerData mdata : intentmarkers ) {
                // if the marker does not have a title provide a default one
                String title = ( TextUtils.isEmpty( mdata.title ) ) ? " " :
                        mdata.title;
                LatLng pos = new LatLng( mdata.latitude, mdata.longitude );
                Marker mapMarker = map.addMarker( new MarkerOptions().title( title )
                        .icon( BitmapDescriptorFactory
                                .fromResource( R.drawable.map_marker_purple ) ).position( pos ) );

                // Each marker passed in gets its address fetched in the background, which fills
                // its snippet later.
                fetchAddressForMarker( mapMarker );

                if ( markers == null ) {
                    markers = new LinkedList<Marker>();
                }
                markers.add( mapMarker );

            }
            // The camera moves only when markers were passed in, and then to the first of them.
            applyIntentZoom();
        }

        // A non-null listener list means the shared location component still accepts listeners;
        // this activity joins it and asks for one fix, which arrives in onLocation.
        if ( component.listeners != null ) {
            // we are still allowed to add listeners
            component.listeners.add( this );
            component.requestSingleUpdate();
        }

        if ( showIntentMarkers == true ) {
            // Long clicks, map clicks, info window clicks and marker clicks are only handled in
            // marker mode; otherwise the map is for viewing.
            map.setOnMapLongClickListener( new LongClickListener( this ) );
            map.setOnMyLocationChangeListener( this );
            map.setOnMapClickListener( this );
            map.setOnInfoWindowClickListener( new InfoWindowClickListener( this ) );
            map.setOnMarkerClickListener( new MarkerClickListener( this ) );
        }

    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem ) {
        switch ( menuItem.getItemId() ) {
            // Refresh removes every marker and info window, then falls through to the superclass
            // handler instead of consuming the event.
            case R.id.map_menu_refresh:
                map.clear();
                break;
            case R.id.map_menu_normal:
                // the map may not be ready yet
                if ( map != null ) {
                    map.setMapType( GoogleMap.MAP_TYPE_NORMAL );
                }
                return true;
            case R.id.map_menu_satellite:
                // the map may not be ready yet
                if ( map != null ) {
                    map.setMapType( GoogleMap.MAP_TYPE_SATELLITE );
                }
                return true;
            case R.id.map_menu_terrain:
                // the map may not be ready yet
                if ( map != null ) {
                    map.setMapType( GoogleMap.MAP_TYPE_TERRAIN );
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected( menuItem );
    }

    /**
     * When fine location is already granted, the API client is built and the views are set up at
     * once. Otherwise setup waits for onPermissionsGranted, which does the same.
     */
    @Override public void onCreate( Bundle savedInstanceState ) {


        super.onCreate( savedInstanceState );

        // install the appropriate layout for this activity
        setContentView( R.layout.map_activity );

        // Both fine and coarse location are requested together under request code 8; the result
        // comes back through onRequestPermissionsResult to EasyPermissions.
        String[] perms = { "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION" };
        if ( AppUtils.hasPermissions( this, perms ) ) {
            // Building the client here leaves it non-null, so onStart only connects it and does
            // not run setupViews a second time.
            googleApiClient = new GoogleApiClient.Builder( this ).addApi( Places.GEO_DATA_API )
                    .addApi( Places.PLACE_DETECTION_API )
                    .addConnectionCallbacks( this )
                    .addOnConnectionFailedListener( this )
                    .build();
            // check if play services exists and set up the views
            setupViews();
        } else {
            // we don't have any permissions
            AppUtils.requestPermissionsWithRationale( this, "We require Location Permission.",
                    8, perms );
        }


    }

    /**
     * If Play services are unavailable, only the error dialog is shown. markerSelector,
     * searchField, nearbyList and the other views then stay null. This is called from onCreate,
     * from onStart while googleApiClient is null, and from onPermissionsGranted.
     */
    public final void setupViews() {
        boolean hasgoogleServices = true;
        // Play services is checked first; any status other than SUCCESS shows the platform's error
        // dialog, with CancelListener handling its cancel, and no views are set up.
        int gpctest = GooglePlayServicesUtil.isGooglePlayServicesAvailable( asContext() );
        if ( ConnectionResult.SUCCESS != gpctest ) {
            String statusStr = "Is google play services available: " + gpctest;
            Logger.ErrorLogger.error( statusStr );
            Dialog dialog = GooglePlayServicesUtil
                    .getErrorDialog( gpctest, this, 1,
                            new CancelListener( this ) );
            dialog.show();
            hasgoogleServices = false;

        }
        if ( hasgoogleServices == true ) {
            // A fresh selector on each call, so markers tracked by a previous setup are forgotten.
            markerSelector = new MarkerMap<Marker, Boolean>();
            fragmentManager = getSupportFragmentManager();
            ServiceRegistry services = (ServiceRegistry) VippieApplication.getRegistry();
            // The shared location component is taken from the application's service registry;
            // onMapReady registers this activity with it.
            component = services.getPool();

            // The title editor fragment comes from the layout and is shown at once;
            // addLocationMarker reads the title typed into it.
            titleFragment =
                    (EditMarkerTitleFragment) fragmentManager.findFragmentById( R.id.map_editTitle );
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.show( titleFragment );
            transaction.commit();

            mapFragment = fragmentManager.findFragmentById( R.id.map );


            ((SupportMapFragment) this.mapFragment).getMapAsync( this );


            searchField = (AutoCompleteTextView) findViewById( R.id.map_activity_autocomplete_tv );
            addressAdapter = new AddressAdapter( MapActivity.this, R.layout.map_auto_complete_row );
            searchField.setAdapter( addressAdapter );
            // Suggestions drop down only after six typed characters.
            searchField.setThreshold( 6 );

            // The result of this lookup is not used.
            findViewById( R.id.send_section );

            mapLayout = findViewById( R.id.map_layout );

            goButton = findViewById( R.id.map_goButton );
            if ( goButton != null ) {
                goButton.setEnabled( false );
            }

            placesFab = (FloatingActionButton) findViewById( R.id
                    .places_fab );
            if ( placesFab != null ) {
                placesFab.setOnClickListener( new View.OnClickListener() {
                    @Override public void onClick( View v ) {
                        // Toggles the nearby list and then picks the icon from the new state:
                        // expand icon while the list is visible, plain icon while it is hidden.
                        nearbyList.setVisibility( isViewVisible( nearbyList ) ? View.GONE : View.VISIBLE );
                        placesFab.setImageResource( isViewVisible( nearbyList ) ? R.drawable.ic_show_locations_expand : R.drawable.ic_show_locations );
                    }
                } );
            }
            centerMapFab = (FloatingActionButton) findViewById( R.id
                    .center_map_fab );
            if ( centerMapFab != null ) {
                centerMapFab.setOnClickListener( new View.OnClickListener() {
                    @Override public void onClick( View v ) {
                        // Centering does nothing until the map has a location fix.
                        Location location = map.getMyLocation();
                        if ( location != null ) {
                            centerOnLocation( location );
                        }
                    }
                } );
            }
            typeOptions = findViewById( R.id.map_type_options );
            mapTypeFab = (FloatingActionButton) findViewById( R.id
                    .map_type_fab );
            if ( mapTypeFab != null ) {
                mapTypeFab.setOnClickListener( new View.OnClickListener() {
                    @Override public void onClick( View v ) {
                        // The type options panel flips between shown and hidden; picking a type
                        // below also hides it.
                        setTypeOptionsVisible(!isViewVisible(typeOptions));
                    }
                } );
            }

            nearbyList = (ListView) findViewById( R.id.map_nearby_locations );
            nearbyList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override public void onItemClick( AdapterView<?> parent, View view, int position,
                                                   long id ) {
                    // The row position indexes the adapter's places list, which is the list shown
                    // by the latest search.
                    Place place = nearbyAdapter.places.get( position );
                    LatLng placeLocation = place.location;
                    // The pick draws a fresh marker at the place, which also clears the map and
                    // starts a nearby search around it.
                    Marker nearbyMarker = addNearbySearchMarker( placeLocation );
                    LinkedList<MarkerData> markerdata = new LinkedList<MarkerData>();
                    LatLng position1 = nearbyMarker.getPosition();
                    // MarkerData takes longitude first, then latitude, then the title.
                    MarkerData cmarker = new MarkerData( position1.longitude, position1
                            .latitude, nearbyMarker.getTitle() );
                    markerdata.add( cmarker );
                    // go get more info about this place
                    loadPlaceDetails( place, markerdata );
                }
            } );
            TextView mapMenuNormal = (TextView) findViewById( R.id.map_menu_normal );
            if ( mapMenuNormal != null ) {
                mapMenuNormal.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        setTypeOptionsVisible(false);
                    }
                });
            }
            TextView mapMenuTerrain = (TextView) findViewById( R.id.map_menu_terrain );
            if ( mapMenuTerrain != null ) {
                mapMenuTerrain.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        setTypeOptionsVisible(false);
                    }
                });
            }
            TextView mapMenuSatellite = (TextView) findViewById( R.id.map_menu_satellite );
            if ( mapMenuSatellite != null ) {
                mapMenuSatellite.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        setTypeOptionsVisible(false);
                    }
                });
            }

            // Only a non-null adapter is installed, so the map's default info window stays in use
            // otherwise.
            GoogleMap.InfoWindowAdapter infoWindowAdapter = getInfoWindowAdapter();
            if(infoWindowAdapter != null) {
                map.setInfoWindowAdapter(infoWindowAdapter);
            }

            hideSoftKeyboard();
            ImageButton searchButton = (ImageButton) findViewById( R.id
                    .map_acitivty_search_btn );
            if ( searchButton != null ) {
                searchButton.setOnClickListener( new SearchClickListener( this ) );
            }
            ImageButton mymapLocationButton = (ImageButton) findViewById( R.id
                    .map_activity_mymapLocationButton );
            if ( mymapLocationButton != null ) {
                mymapLocationButton.setOnClickListener( new MyLocationClickListener( this ) );
            }
            searchField.setOnItemClickListener( new SearchResultClickListener( this ) );
            searchField.addTextChangedListener( new SearchTextWatcher( this ) );
            // The go button hands the placed markers to SaveMarkersClickListener; it stays
            // disabled until markerSelector holds an entry.
            goButton.setOnClickListener( new SaveMarkersClickListener( this ) );
        }
    }

    /**
     * Returning null keeps the map's default info windows.
     */
    public GoogleMap.InfoWindowAdapter getInfoWindowAdapter() {
        return null;
    }

    /**
     * Moves the camera to the first marker passed in, at the float zoom stored under
     * "intent_zoom"; without that extra the camera is left as it is.
     */
    public void applyIntentZoom() {
        Bundle bundle = getIntent().getExtras();
        if ( bundle.containsKey( "intent_zoom" ) ) {
            float zoom_level = bundle.getFloat( "intent_zoom" );
            Marker lastMarker = markers.get( 0 );
            LatLng target = lastMarker.getPosition();
            map.moveCamera( CameraUpdateFactory.newLatLngZoom( target, zoom_level ) );
        }
    }

    public void setTypeOptionsVisible(boolean visible) {
        // Uses GONE rather than INVISIBLE so the hidden panel takes no layout space.
        typeOptions.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    public final boolean isViewVisible(View listView) {
        return listView.getVisibility() == View.VISIBLE;
    }

    /**
     * @return the position lifted by the top margin that the marker edit mode reserves on screen
     */
    public LatLng getEditModePosition( LatLng latLng ) {
        // Projects the point to screen pixels, moves it up by the margin and projects it back. For
        // example, a point at pixel y 800 with a 120 px margin maps to the LatLng under pixel y
        // 680, which lies further north on an unrotated map.
        Projection projection = map.getProjection();
        Point point = projection.toScreenLocation( latLng );
        int margin = getResources().getDimensionPixelSize( R.dimen.map_top_margin_for_marker_in_edit_mode );
        point.y -= margin;
        return projection.fromScreenLocation( point );
    }

    @Override public void onPause() {
        super.onPause();
        if ( gpsDialog != null ) {
            // Cancelling here keeps the GPS prompt from staying attached to a paused activity;
            // onPostCreate shows it again on the next creation while GPS is off.
            gpsDialog.cancel();
        }
    }

    @Override public void onPostCreate( Bundle savedInstanceState ) {
        // Make sure the GPS is enabled


        super.onPostCreate( savedInstanceState );
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        // Only the GPS provider is checked, so network location alone still triggers the prompt.
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            final AlertDialog.Builder builder = new AlertDialog.Builder( this );
            String message = getString( R.string.map_gps_disabled );
            builder.setMessage( message );
            builder.setPositiveButton( getString( R.string.map_gps_enable ), new
                    LocationSettingsDialogListener( this ) );
            builder.setNegativeButton( getString( R.string.button_cancel ), new
                    NoOpDialogListener() );
            // The positive button is handled by LocationSettingsDialogListener, the negative one
            // does nothing.
            gpsDialog = builder.show();

        }
    }

    @Override public void onMapClick( LatLng latLng ) {
        handleMapClick( latLng );
    }

    @Override public void onMyLocationChange( Location location ) {
        LatLng latlng = new LatLng( location.getLatitude(), location.getLongitude() );
        // Flies to the fix at zoom 14 over 2000 ms; only when the animation finishes is a marker
        // queued, one second later, as handler code 0.
        map.animateCamera( CameraUpdateFactory.newLatLngZoom( latlng, 14 ), 2000,
                new GoogleMap.CancelableCallback() {
                    @Override public void onFinish() {
                        // do a delayed call to place the location marker
                        Message message = Message.obtain( handler, 0, latlng );
                        handler.sendMessageDelayed( message, 1000 );
                    }

                    // An interrupted animation places no marker.
                    @Override public void onCancel() { /* do nothing */ }
                } );
        // disable this listener after the first callback
        map.setOnMyLocationChangeListener( null );

    }

    @Override public void onLocation( Location location ) {
        // Fixes from the shared location component are only logged.
        String statusStr = "Your location is= " + location.toString();
        Logger.ErrorLogger.debug( statusStr );
    }

    /**
     * Looks up the place by its id through the Places Geo Data API and copies its website into the
     * Place when one exists. The activity finishes with the given marker list and place either
     * way, so a failed lookup still returns a result, without the website.
     */
    public final void loadPlaceDetails( final Place place, final LinkedList<MarkerData> marker ) {
        String placeId = place.placeId;
        PendingResult<PlaceBuffer> result = Places.GeoDataApi.getPlaceById( googleApiClient, placeId );
        result.setResultCallback( new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult( PlaceBuffer places ) {
                if ( places.getStatus().isSuccess() && places.getCount() > 0 ) {
                    // Get the Place object from the buffer.
                    final com.google.android.gms.location.places.Place mPlace =
                            places.get( 0 );
                    if ( mPlace.getWebsiteUri() != null )
                        place.setUrl( mPlace.getWebsiteUri().toString() );
                    String statusStr = "MapActivity Place found: " + mPlace.getName();
                    Logger.ErrorLogger.info( statusStr );
                } else {
                    String statusStr = "MapActivity Place not found";
                    Logger.ErrorLogger.error( statusStr );
                }
                // return the selection to the caller
                finishWithMarkers( marker, place );
                // The buffer is released after finishWithMarkers has read what it needs from the
                // Place copy.
                places.release();
            }
        } );
    }

    /**
     * Assigned in setupViews from the layout and cast to SupportMapFragment for getMapAsync.
     */
    public Fragment mapFragment;

    /**
     * Shows the marker being edited: its title goes into the title editor, which is shown, and
     * refreshView redraws that marker's info window.
     */
    public class MarkerPresenter {
        /**
         * The marker is handed to the title editor first, then the editor is shown (state 1 of
         * changeFragmentState).
         */
        public void refreshMarker( Marker marker ) {
            titleFragment.setMarker( marker );
            changeFragmentState( titleFragment, 1 );
        }

        public void refreshView() {
            // Nothing is redrawn until the editor holds a marker.
            if ( titleFragment.marker != null ) {
                refreshInfoWindow( titleFragment.marker );
            }
        }
    }

    public final MarkerPresenter presenter = new MarkerPresenter();

    /**
     * Clears the search text, closes the suggestions and drops a pending keyword search.
     */
    public static void resetSearchState( MapActivity activity ) {
        activity.searchField.setText( "" );
        activity.searchField.dismissDropDown();
        // Removing code 1 cancels any keyword search still waiting in its 700 ms delay.
        activity.handler.removeMessages( 1 );
    }

    /** Tracks a marker placed by the code, with its info window closed. */
    public void registerMarker( Marker marker ) {
        markerSelector.put( marker, false );
    }


    /**
     * Closes the info window of every selected marker and marks it unselected, then places a new
     * marker at the click. Updating an existing key does not change the HashMap's structure, so
     * the loop over keySet continues.
     */
    public final void handleMapClick( LatLng latLng ) {
        for ( Marker mapMarker : markerSelector.keySet() ) {
            if ( markerSelector.get( mapMarker ) == true ) {
                // unselect all markers
                markerSelector.put( mapMarker, false );
                mapMarker.hideInfoWindow();
            }
        }
        // addLocationMarker then clears the map and the selector, so at most one placed marker is
        // left after a click.
        addLocationMarker( latLng );

    }

    /**
     * Clears the map and draws an orange marker at the point, then starts a 2000 m nearby search
     * around it and a background address lookup. Results arrive later through onPlacesLoaded and
     * AddressLookupTask, which add place markers and the snippet to the map as it then is.
     */
    public final Marker addNearbySearchMarker( final LatLng latlng ) {

        // clear the map
        map.clear();
        Marker mapMarker = addMarkerWithIcon( latlng, R.drawable.map_marker_orange );
        // search the places around the new marker
        LatLng location = mapMarker.getPosition();
        String url = String.format( PlacesFetchTask.mapsApiUrl()
                + "/maps/api/place/nearbysearch/json?location=%1$s,%2$s&radius=2000&sensor=true&key=%3$s",
                location.latitude, location.longitude, "YOUR_GOOGLE_PLACES_API_KEY" );
        PlacesFetchTask task = new PlacesFetchTask( url, MapActivity.this );
        task.execute();

        // determine the address in the background
        fetchAddressForMarker( mapMarker );

        // The info window opens at once; AddressLookupTask redraws it when the address arrives.
        mapMarker.showInfoWindow();
        return mapMarker;
    }

    public void fetchAddressForMarker( Marker mapMarker ) {
        // A new task per call, since an AsyncTask instance can be executed only once.
        AddressLookupTask lookupTask = new AddressLookupTask();
        lookupTask.mapMarker = mapMarker;
        lookupTask.execute();
    }

    public final void refreshInfoWindow( Marker marker ) {
        // force the GoogleMaps Marker Info Window pane redraw and force it's measure and layout
        if ( marker.isInfoWindowShown() ) {
            marker.hideInfoWindow();
            marker.showInfoWindow();
        }
    }

    /**
     * Runs a faded transaction: 0 hides the fragment, 1 shows it, 2 toggles it, any other value
     * commits with no change. Hide and show are only added when they change the state.
     */
    public void changeFragmentState( Fragment fragment, int stateChange ) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations( android.R.anim.fade_in, android.R.anim.fade_out, 0, 0 );
        switch ( stateChange ) {
            case ( 0 ):
                // ensure that the fragment is not showing
                if ( fragment.isHidden() == false ) {
                    transaction.hide( fragment );
                }
                break;
            case ( 1 ):
                // show the fragment if it is hidden
                if ( fragment.isHidden() ) {
                    transaction.show( fragment );
                }
                break;
            case ( 2 ):
                // toggle visibility of the fragment
                if ( fragment.isHidden() ) {
                    transaction.show( fragment );
                } else {
                    transaction.hide( fragment );
                }
                break;
            default:
                break;
        }
        transaction.commit();
    }

    @Override public void onStart() {
        super.onStart();
        // Without fine location nothing is built or connected here; the permission flow does that.
        if ( ContextCompat.checkSelfPermission( asContext(), "android.permission.ACCESS_FINE_LOCATION" ) == PackageManager.PERMISSION_GRANTED ) {
            // A null client means onCreate skipped setup because permission was missing then, so
            // setup runs now; when onCreate already built the client, only connect runs.
            if ( googleApiClient == null ) {
                googleApiClient = new GoogleApiClient.Builder( this )
                        .addApi( Places.GEO_DATA_API )
                        .addApi( Places.PLACE_DETECTION_API )
                        .addConnectionCallbacks( this )
                        .addOnConnectionFailedListener( this )
                        .build();
                // check if play services exists and set up the views
                setupViews();
            }
            googleApiClient.connect();
        }
    }

    @Override public void onStop() {

        // Uses the same check as onStart, so the client is disconnected only under the condition
        // in which onStart connected it.
        if ( ContextCompat.checkSelfPermission( asContext(), "android.permission.ACCESS_FINE_LOCATION" ) == PackageManager.PERMISSION_GRANTED ) {
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    public final Marker addLocationMarker( LatLng latlng ) {
        // get the user defined marker title
        String title = titleFragment.getMarkerTitle();
        map.clear();
        // Clearing the selector before the new entry is added leaves exactly one tracked marker,
        // which is selected.
        markerSelector.clear();
        Marker mapMarker = addNearbySearchMarker( latlng );

        mapMarker.setTitle( title );
        // This put enables the go button through MarkerMap.
        markerSelector.put( mapMarker, true );

        hideSoftKeyboard();

        return mapMarker;

    }

    /**
     * Adds a plain marker with the given drawable and no title; callers set title, tag or snippet
     * afterwards.
     */
    public final Marker addMarkerWithIcon( LatLng marker, int markerIcon ) {
        Marker mapMarker = map.addMarker( new MarkerOptions().position( marker ).icon
                ( BitmapDescriptorFactory.fromResource( markerIcon ) ) );
        return mapMarker;
    }

    /**
     * @param address
     * @return A formated string with the address data
     */
    public final String formatAddress( Address address ) {
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < address.getMaxAddressLineIndex(); i++ ) {
            sb.append( address.getAddressLine( i ) + ", " );
        }
        if ( address.getMaxAddressLineIndex() >= 0 ) {
            sb.append( address.getAddressLine( address.getMaxAddressLineIndex() ) );
        }
        return sb.toString();
    }

    @Override
    public void onConnectionFailed( ConnectionResult connectionResult ) {
        // Connection outcomes are only logged; Places lookups made while the client is not
        // connected will fail on their own.
        Logger.ErrorLogger.debug( "MapActivity onConnectionFailed()" );
    }

    @Override
    public void onConnected( Bundle arg0 ) {
        Logger.ErrorLogger.debug( "MapActivity onConnected()" );
    }

    @Override
    public void onConnectionSuspended( int arg0 ) {
        Logger.ErrorLogger.debug( "MapActivity onConnectionSuspended()" );

    }

    public final void centerOnLocation( Location location ) {
        LatLng latlng = new LatLng( location.getLatitude(), location.getLongitude() );
        // Centres on the device location at zoom 15, a closer view than the zoom 14 used for the
        // first fix.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom( latlng, 15 );
        map.animateCamera( update );
    }

    @Override public void onRequestPermissionsResult( int requestCode,
                                                      String[] permissions,
                                                      int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied on
        // this activity.
        EasyPermissions.onRequestPermissionsResult( requestCode, permissions, grantResults, this );
    }

    @Override public void onPermissionsDenied( final int requestCode,
                                             final List<String> perms ) {
        // If the user chose not to be asked again, the app settings dialog is offered before the
        // screen closes; either way a denial finishes the activity.
        if ( EasyPermissions.somePermissionPermanentlyDenied( MapActivity.this, perms ) ) {
            new AppSettingsDialog.Builder( MapActivity.this )
                    .build().show();
        }
        finish();

    }

    @Override public void onPermissionsGranted( final int requestCode,
                                              final List<String> perms ) {
        // Builds and connects the client at once, because onStart has already run without
        // permission and will not connect it until the next start.
        googleApiClient = new GoogleApiClient.Builder( this )
                .addApi( Places.GEO_DATA_API )
                .addApi( Places.PLACE_DETECTION_API )
                .addConnectionCallbacks( this )
                .addOnConnectionFailedListener( this )
                .build();
        googleApiClient.connect();
        // check if play services exists and set up the views
        setupViews();
    }

    public void removeMarkerState( Marker marker ) {
        // Dropping the last tracked marker disables the go button; the map is cleared completely,
        // not just of this marker.
        markerSelector.remove( marker );
        map.clear();
    }

    public final void animateToLocation( final LatLng location ) {
        // Flies to the location at zoom 15 and places a marker only when the animation finishes; a
        // cancelled animation places none.
        CameraPosition cameraPosition = new CameraPosition.Builder().target( location )
                .zoom( 15 ).build();
        // Focus is cleared and the suggestion list dismissed so the keyboard and dropdown do not
        // cover the camera move.
        searchField.clearFocus();
        map.animateCamera( CameraUpdateFactory.newCameraPosition( cameraPosition ), new
                GoogleMap.CancelableCallback() {

                    @Override public void onFinish() {
                        addLocationMarker( location );
                    }

                    @Override public void onCancel() {
                    }
                } );
        searchField.dismissDropDown();
    }

    public final List<Address> getAddressesForLocation(LatLng latlng) {
        // Starts from an empty list so a geocoder IOException yields no addresses rather than
        // null; at most 5 results are asked for.
        List<Address> addresses = new ArrayList<Address>();
        try {
            Geocoder geocoder;
            geocoder = new Geocoder(asContext());
            addresses =
                    geocoder.getFromLocation( latlng.latitude, latlng.longitude,
                            5 );
        } catch ( IOException e ) {
            Logger.ErrorLogger.info( "Error in taking address from location", e );
        }
        return addresses;
    }

    /**
     * Returns the selection as RESULT_OK: the marker list under "intent_markers", the current
     * camera zoom as a float under "intent_zoom", and, for a non-null place, its name, url and
     * vicinity. The activity then finishes.
     */
    public final void finishWithMarkers( LinkedList<MarkerData> markerdata, final Place place ) {

        Intent mIntent = new Intent();
        mIntent.putExtra( "intent_markers", markerdata )
        ;                                             // add the data from the current markers
        mIntent.putExtra( "intent_zoom", map.getCameraPosition().zoom );  // add the zoom the
        // user has on the location he selected
        if ( place != null ) {
            mIntent.putExtra( "intent_place_name", place.name );
            mIntent.putExtra( "intent_place_url", place.url );
            mIntent.putExtra( "intent_place_address", place.vicinity );
        }
        setResult( RESULT_OK, mIntent );
        Logger.ErrorLogger.debug( "xxxA maps zoom on finish=" + map.getCameraPosition().zoom );
        this.finish();
    }

    @Override public String getActionBarTitle() {
        return getString( R.string.map_activity_title );
    }

    @Override public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.maps, menu );
        final MenuItem searchItem = menu.findItem( R.id.action_search );
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // Typed text triggers searches; submitting returns false so the SearchView's default
        // submit handling still runs.
        searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit( String query ) {
                return false;
            }

            @Override public boolean onQueryTextChange( String query ) {
                // delay the search request
                Message message = handler.obtainMessage( 1, query );
                handler.sendMessageDelayed( message, 700 );
                return false;
            }
        } );
        return true;
    }

    public final void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService( Context
                .INPUT_METHOD_SERVICE );
        // Needs the window token of searchField, so it can only run after setupViews has found
        // that view.
        imm.hideSoftInputFromWindow( searchField.getWindowToken(), 0 );
    }

}
