/*
 * Lazily created process-wide singleton. It tracks markers registered together with their map and
 * remembers the latest registered marker passed to updateMarker.
 */
package app.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * 地図に置いたマーカーを覚えておき、最後に更新したマーカーを返す。
 */
public class MapMarkerManager {
    private static MapMarkerManager instance;

    private final List<Marker> markers = new ArrayList<>();
    private GoogleMap map;
    private Marker lastUpdated;

    public static synchronized MapMarkerManager getInstance() {
        if (instance == null) {
            instance = new MapMarkerManager();
        }
        return instance;
    }

    public void registerMarker(Marker marker, GoogleMap map) {
        // Only the most recent map is kept, so reset prunes every marker against that map, even
        // markers registered with an earlier one.
        this.map = map;
        markers.add(marker);
    }

    /** 登録済みのマーカーなら、最後に更新したマーカーとして覚える */
    public void updateMarker(Marker marker) {
        if (markers.contains(marker)) {
            lastUpdated = marker;
        }
    }

    public Marker getLastUpdated() {
        return lastUpdated;
    }

    /** 地図から消えたマーカーを忘れ、更新の記録を消す */
    public void reset() {
        if (map != null) {
            // Keeps only markers still on the map. If registerMarker was never called, map is null
            // and the list is left as it is.
            markers.retainAll(map.getMarkers());
        }
        lastUpdated = null;
    }
}
