// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK for Android; the served
// library needs Google Play services and its renderer). A marker held in memory by its GoogleMap;
// nothing is drawn. As on the real map, at most one info window is open at a time, and only a
// marker with a title or snippet opens one. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map side of a marker: the stand-in GoogleMap implements it. */
    public interface Host {
        void onRemove(Marker marker);

        /** Opens (true) or closes (false) the marker's info window; returns whether it is open. */
        boolean onInfoWindow(Marker marker, boolean show);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Host host;
    private LatLng position;
    private String title;
    private String snippet;
    private Object tag;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
        this.title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        host.onInfoWindow(this, true);
    }

    public void hideInfoWindow() {
        host.onInfoWindow(this, false);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void remove() {
        host.onRemove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + title + " at " + position + "}";
    }
}
