// Stand-in for Google Play services maps (not served here): a circle in metres around a point.
package com.google.android.gms.maps.model;

public final class Circle {
    private final Marker.Owner owner;
    private LatLng center;
    private double radius;

    public Circle(Marker.Owner owner, CircleOptions options) {
        this.owner = owner;
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void remove() {
        owner.remove(this);
    }
}
