// Stand-in for Google Play services maps (not served here): a change of the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final CameraPosition position;

    CameraUpdate(LatLng target, Float zoom, CameraPosition position) {
        this.target = target;
        this.zoom = zoom;
        this.position = position;
    }

    CameraPosition applyTo(CameraPosition camera) {
        if (position != null)
            return position;
        return new CameraPosition(target, zoom != null ? zoom : camera.zoom, camera.tilt, camera.bearing);
    }
}
