// Stand-in for Google Play services maps (not served here): Web Mercator between the camera's
// points and the map view's pixels (256 dp tiles).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        // The camera's tilt and bearing are never read, so a tilted or rotated camera projects as
        // a flat, north-up one, unlike Google Maps.
        worldSize = 256 * density * Math.pow(2, camera.zoom);
        centerX = x(camera.target.longitude);
        centerY = y(camera.target.latitude);
        this.width = width;
        this.height = height;
    }

    private double x(double lng) {
        return (lng + 180) / 360 * worldSize;
    }

    private double y(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) - centerX + width / 2.0),
                (int) Math.round(y(location.latitude) - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = centerX + point.x - width / 2.0;
        double wy = centerY + point.y - height / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
        return new LatLng(lat, wx / worldSize * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}
