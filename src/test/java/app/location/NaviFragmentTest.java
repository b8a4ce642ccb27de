/*
 * Checks the map screen opened by MOVE_DOGGYS_NAVI under Robolectric. open() grants location
 * permission and launches the app. It then writes bounds, categories, pins, footer links and a
 * tile template into the static appConfig3, opens the screen and captures its GoogleMap. fix()
 * pushes a simulated GPS position through the shadow LocationManager. The tests check the markers,
 * the tile URL and the category menu, and how a fix inside or outside the bounds moves the camera
 * and unlocks the footer link.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;

import navigation.NavigationButton;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

/** Doggy's Navi (menu move DOGGYS_NAVI): pins and menu from appConfig3, tiles, the first fix. */
@RunWith(RobolectricTestRunner.class)
public class NaviFragmentTest {

    private RootActivityImpl activity;
    private NaviFragment navi;
    /**
     * Filled by the getMapAsync callback in open(); it stays null until that callback has run.
     */
    private GoogleMap map;

    private void open() throws Exception {
        // Granted before launch so the screen can turn the location layer on when a fix arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        // the park's settings as the app's config gives them
        RootActivityImpl.appConfig3.boundsSouthwest = new JSONArray("[35.620, 140.270]");
        RootActivityImpl.appConfig3.boundsNortheast = new JSONArray("[35.625, 140.277]");
        RootActivityImpl.appConfig3.categoryNames = new JSONArray("[\"Dog run\", \"Cafe\"]");
        // Pin coordinates are strings. Each pin's category is an index into categoryNames, so Wan
        // Cafe falls under Cafe and Big Run under Dog run.
        RootActivityImpl.appConfig3.pinItems = new JSONArray("[{\"category\":1,\"label\":\"1\",\"name\":\"Wan Cafe\",\"latitude\":\"35.6231\",\"longitude\":\"140.2735\"},"
                + "{\"category\":0,\"label\":\"2\",\"name\":\"Big Run\",\"latitude\":\"35.6222\",\"longitude\":\"140.2722\"}]");
        RootActivityImpl.appConfig3.footerUrls = new JSONArray("[\"http://127.0.0.1:18480/web/doggys/member\"]");
        // The template's {zoom}, {x} and {y} are filled from each tile request, as checked in the
        // first test.
        RootActivityImpl.appConfig3.setTileUrlTemplate("http://127.0.0.1:18480/tiles/{zoom}/{x}/{y}.png");
        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_DOGGYS_NAVI;
        activity.handleMove("doggys", button);
        AppHost.settle(1000);
        navi = (NaviFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives through a callback, and the settle after it lets that callback store it.
        mapFragment.getMapAsync(m -> map = m);
        AppHost.settle(200);
    }

    /**
     * Builds a GPS location stamped with the current time and delivers it through the shadow
     * LocationManager to the listeners the screen registered.
     */
    private static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
    }

    @Test
    public void pinsMenuTilesAndCentreOnAFixInsideThePark() throws Exception {
        open();
        List<Marker> markers = map.getMarkers();
        // Markers follow pinItems order: the first is Wan Cafe, and the second carries Big Run's
        // longitude parsed from its string.
        assertEquals(2, markers.size());
        assertEquals("Wan Cafe", markers.get(0).getTitle());
        assertEquals(140.2722, markers.get(1).getPosition().longitude, 1e-9);

        // tileOverlay is read reflectively; setAccessible lets the test read it whatever its
        // declared access.
        Field f = NaviFragment.class.getDeclaredField("tileOverlay");
        f.setAccessible(true);
        UrlTileProvider tiles = (UrlTileProvider) ((TileOverlay) f.get(navi)).getTileProvider();
        // getTileUrl takes x, y and zoom, while the template orders them zoom, x, y, so (465, 206,
        // 19) gives the path segments 19/465/206.
        assertEquals("http://127.0.0.1:18480/tiles/19/465/206.png", tiles.getTileUrl(465, 206, 19).toString());

        // the menu lists each category followed by its pins
        RecyclerView menu = findRecycler(navi.getView());
        // Two categories with one pin each give 2 + 2 = 4 rows.
        assertEquals(4, menu.getAdapter().getItemCount());

        // 35.6230, 140.2740 lies inside both ranges, so the camera centres on the fix and the
        // location layer is turned on.
        fix(35.6230, 140.2740);
        AppHost.settle(300);
        assertEquals(35.6230, map.getCameraPosition().target.latitude, 1e-9);
        assertTrue(map.isMyLocationEnabled());

        // once located, the footer link opens the in-app browser with its URL
        navi.getView().findViewById(R.id.imageButton1).performClick();
        AppHost.settle(800);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The shown fragment's class name is the failure message, so a wrong screen is named. The
        // in-app browser receives the footer link under MOVE_URL.
        assertEquals(shown.getClass().getName(), "http://127.0.0.1:18480/web/doggys/member", shown.getArguments().getString("MOVE_URL"));
    }

    @Test
    public void aFixOutsideTheParkWarnsAndKeepsTheCamera() throws Exception {
        open();
        // footer links wait for the first fix
        navi.getView().findViewById(R.id.imageButton1).performClick();
        AppHost.settle(300);
        // Before any fix, the tap leaves the map screen in the container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NaviFragment);

        // 35.69 is north of 35.625 and 139.70 is west of 140.270, so this fix is outside the
        // bounds. The location layer stays off, the camera target does not move to the fix, and an
        // alert with doggys_out_of_range_error is shown.
        fix(35.6900, 139.7000);
        AppHost.settle(300);
        assertFalse(map.isMyLocationEnabled());
        assertEquals(35.62303161621094, map.getCameraPosition().target.latitude, 1e-9);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.doggys_out_of_range_error), shadowOf(dialog).getMessage().toString());
    }

    /**
     * Depth-first search for the first RecyclerView, returning null if there is none.
     */
    private static RecyclerView findRecycler(android.view.View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = findRecycler(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
