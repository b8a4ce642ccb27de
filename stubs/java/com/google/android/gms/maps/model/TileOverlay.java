// Stand-in (not project code): replaces com.google.android.gms:play-services-maps, whose map is
// never handed out without Google Play services. A tile layer kept by its GoogleMap.
package com.google.android.gms.maps.model;

/**
 * The real overlay also offers remove, clearTileCache and visibility setters.
 */
public final class TileOverlay {
    private final TileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.tileProvider;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
