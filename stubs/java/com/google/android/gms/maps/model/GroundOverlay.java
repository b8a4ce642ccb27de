// Stand-in (not project code): replaces com.google.android.gms:play-services-maps, whose map is
// never handed out without Google Play services. An image laid on the map (the app only receives it in a click listener).
package com.google.android.gms.maps.model;

public final class GroundOverlay {
}
