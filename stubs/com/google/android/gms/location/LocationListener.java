// Stand-in for Google Play services location (served only as an AAR that needs the Play services app).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
