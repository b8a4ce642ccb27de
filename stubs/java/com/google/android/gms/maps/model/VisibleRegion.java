// Stand-in (not project code): replaces com.google.android.gms:play-services-maps, whose map is
// never handed out without Google Play services. The part of the earth the camera shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    /**
     * The real class also has nearLeft, nearRight, farLeft and farRight corners.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
