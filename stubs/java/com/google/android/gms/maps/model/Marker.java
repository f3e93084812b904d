// Stand-in for the Google Maps SDK (play-services-maps is not served here): it draws nothing and
// keeps what is put on the map, so that a run can read what the screen would show.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker extends MapObject {
    public final MarkerOptions options;

    public Marker(MarkerOptions options, List<Marker> map) {
        super(map);
        this.options = options;
    }
}
