// Stand-in for the Google Maps SDK (play-services-maps is not served here): it draws nothing and
// keeps what is put on the map, so that a run can read what the screen would show.
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline extends MapObject {
    public final PolylineOptions options;
    public RoundCap endCap;
    public float width;
    public int color;
    public int jointType;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        super(map);
        this.options = options;
    }

    public void setEndCap(RoundCap cap) {
        endCap = cap;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setJointType(int jointType) {
        this.jointType = jointType;
    }
}
