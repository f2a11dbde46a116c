// Stand-in for Google Play services maps (not served here): where the camera looks.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static Builder builder(CameraPosition camera) {
        return new Builder(camera);
    }

    /**
     * Only the bearing can be changed here; the Google Maps builder also sets target, zoom and
     * tilt.
     */
    public static final class Builder {
        private final CameraPosition from;
        private float bearing;

        Builder(CameraPosition from) {
            this.from = from;
            this.bearing = from.bearing;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(from.target, from.zoom, from.tilt, bearing);
        }
    }
}
