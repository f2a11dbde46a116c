// Stand-in for Google Play services' fused location: the newest fix of the device's providers,
// and their updates forwarded to the listener, through android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> forwards =
            new HashMap<LocationListener, android.location.LocationListener>();

    /**
     * Returns the last-known fix with the newest time among the enabled providers, unlike Play
     * services, which gives a fused estimate.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = client.getLocationManager();
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (newest == null || l.getTime() > newest.getTime()))
                newest = l;
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        forwards.put(listener, forward);
        LocationManager manager = client.getLocationManager();
        for (String provider : manager.getProviders(true)) {
            // The passive provider is skipped. Updates arrive on the main looper whatever the
            // caller's thread, and the request's priority and fastest interval are ignored.
            if (!provider.equals(LocationManager.PASSIVE_PROVIDER))
                manager.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = forwards.remove(listener);
        if (forward != null)
            client.getLocationManager().removeUpdates(forward);
    }
}
