// Stand-in (not project code): replaces com.google.android.gms:play-services-maps, whose map is
// never handed out without Google Play services. This map draws nothing: it keeps the markers,
// tile overlays, camera and listeners, works out the visible region from the camera, zoom and
// view size (Web Mercator, 256 dp tiles), and reports camera moves to the listeners as the real
// map does. clickMarker / clickMap stand for a user's tap.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Projection;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f, 0f, 0f);
    /**
     * Fixed bounds here; the library's zoom range varies with location and map type.
     */
    private float minZoom = 2.0f;
    private float maxZoom = 21.0f;
    private LatLngBounds cameraTargetBounds;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private int widthPx, heightPx;
    private float density = 1f;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnGroundOverlayClickListener onGroundOverlayClickListener;

    GoogleMap() {
    }

    /** The size of the view showing this map, from MapView. */
    void setViewSize(int widthPx, int heightPx, float density) {
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.density = density;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + (nextMarkerId++), options);
        markers.add(marker);
        return marker;
    }

    /** Called by Marker.remove. */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    /** The markers on the map now, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        markers.clear();
        tileOverlays.clear();
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target;
        float zoom;
        float bearing = camera.bearing;
        float tilt = camera.tilt;
        if (update.position != null) {
            target = update.position.target;
            zoom = update.position.zoom;
            bearing = update.position.bearing;
            tilt = update.position.tilt;
        } else {
            target = update.target;
            zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        }
        if (target == null) {
            target = camera.target;
        }
        camera = new CameraPosition(clampTarget(target), clampZoom(zoom), tilt, bearing);
        // The camera has already changed when these run, and no move-started listener is told,
        // unlike the library, which reports the start of a move as well.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraMoveListener != null) {
                    onCameraMoveListener.onCameraMove();
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    private float clampZoom(float zoom) {
        return Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    private LatLng clampTarget(LatLng target) {
        if (cameraTargetBounds == null || cameraTargetBounds.contains(target)) {
            return target;
        }
        LatLng sw = cameraTargetBounds.southwest;
        LatLng ne = cameraTargetBounds.northeast;
        return new LatLng(Math.max(sw.latitude, Math.min(ne.latitude, target.latitude)),
                Math.max(sw.longitude, Math.min(ne.longitude, target.longitude)));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        // Ignores bearing and tilt, so the region is always the north-up box around the target,
        // and the Projection gives no screen-point conversions, unlike the library.
        double world = 256.0 * Math.pow(2.0, camera.zoom);
        double cx = (camera.target.longitude + 180.0) / 360.0 * world;
        double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
        double cy = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * world;
        double halfW = (widthPx - paddingLeft - paddingRight) / density / 2.0;
        double halfH = (heightPx - paddingTop - paddingBottom) / density / 2.0;
        LatLng sw = new LatLng(latitudeAt(cy + halfH, world), (cx - halfW) / world * 360.0 - 180.0);
        LatLng ne = new LatLng(latitudeAt(cy - halfH, world), (cx + halfW) / world * 360.0 - 180.0);
        return new Projection(new VisibleRegion(new LatLngBounds(sw, ne)));
    }

    private static double latitudeAt(double y, double world) {
        double n = Math.PI - 2.0 * Math.PI * y / world;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked here, where the library throws SecurityException
        // without it.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        if (maxZoom < minZoom) {
            maxZoom = minZoom;
        }
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        if (minZoom > maxZoom) {
            minZoom = maxZoom;
        }
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        cameraTargetBounds = bounds;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
        // The listener is kept, but this map has no ground overlays and never calls it.
        onGroundOverlayClickListener = listener;
    }

    /** A tap on marker: the listener first; unless it consumes the tap, the camera centres on it. */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        // The library animates there and opens the marker's info window; this moves at once and
        // shows none.
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** A tap on the map away from any marker. */
    public void clickMap(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }
}
