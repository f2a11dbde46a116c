// Stand-in for Google Play services maps (not served here): a marker kept by its map.
package com.google.android.gms.maps.model;

public final class Marker {
    /** The map that holds the marker: shows its info window and forgets it on remove. */
    public interface Owner {
        void showInfoWindow(Marker marker);
        boolean isInfoWindowShown(Marker marker);
        void remove(Object shape);
    }

    private final Owner owner;
    private final String id;
    private LatLng position;
    private final String title;
    private String snippet;
    public final BitmapDescriptor icon;

    public Marker(Owner owner, String id, MarkerOptions options) {
        this.owner = owner;
        this.id = id;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }

    public void remove() {
        owner.remove(this);
    }
}
