// Stand-in (not project code): replaces com.google.android.gms:play-services-maps, whose map is
// never handed out without Google Play services. A source of map tiles.
package com.google.android.gms.maps.model;

/**
 * Declares no getTile, which every real TileProvider must implement.
 */
public interface TileProvider {
}
