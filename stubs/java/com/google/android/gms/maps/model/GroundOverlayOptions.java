// Stand-in for the Google Maps SDK (play-services-maps is not served here): it draws nothing and
// keeps what is put on the map, so that a run can read what the screen would show.
package com.google.android.gms.maps.model;

public class GroundOverlayOptions {
    public BitmapDescriptor image;
    public LatLngBounds bounds;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }
}
