// Stand-in for the Google Maps SDK (play-services-maps is not served here): it draws nothing and
// keeps what is put on the map, so that a run can read what the screen would show.
package com.google.android.gms.maps.model;

import java.util.List;

/** What markers and polylines share: a tag, and removing themselves from the map's list. */
abstract class MapObject {
    private final List<? extends MapObject> map;
    private Object tag;

    MapObject(List<? extends MapObject> map) {
        this.map = map;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        map.remove(this);
    }
}
