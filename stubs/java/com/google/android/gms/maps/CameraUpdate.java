// Stand-in for the Google Maps SDK (play-services-maps is not served here): it draws nothing and
// keeps what is put on the map, so that a run can read what the screen would show.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
