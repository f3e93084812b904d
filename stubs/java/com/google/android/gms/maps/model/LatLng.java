// Stand-in for the Google Maps SDK (play-services-maps is not served here): it draws nothing and
// keeps what is put on the map, so that a run can read what the screen would show.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
