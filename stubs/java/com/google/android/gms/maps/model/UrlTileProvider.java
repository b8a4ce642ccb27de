// Stand-in (not project code): replaces com.google.android.gms:play-services-maps, whose map is
// never handed out without Google Play services. Tiles read from URLs.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    private final int width;
    private final int height;

    /**
     * No getTile downloads from getTileUrl here, unlike the real provider.
     */
    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
