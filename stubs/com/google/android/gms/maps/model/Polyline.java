// Stand-in for Google Play services maps (not served here): a line kept by its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final Marker.Owner owner;
    private final List<LatLng> points;

    public Polyline(Marker.Owner owner, PolylineOptions options) {
        this.owner = owner;
        points = options.points;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        owner.remove(this);
    }
}
