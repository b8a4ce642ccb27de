/*
 * Shows a map limited to a configured rectangle, with numbered place markers, tile imagery from a
 * URL template, a slide-in menu of categories and places, and a footer of five buttons that open
 * configured URLs. onCreateView starts location updates and loads places before menu items,
 * because the menu is built from the place list; it then asks for the map and builds the footer.
 * The footer's first layout creates the menu container and attribution label. onMapReady sets the
 * bounds that onResult needs, so location results are ignored until the map is ready. The first
 * handled result centres the camera or shows an out-of-range alert, stops updates, and unlocks the
 * footer URLs.
 */
package app.location;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import app.settings.MenuItem2;
import app.settings.Place;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import navigation.TextArrowCell;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NaviFragment extends AbstractCommonFragment implements OnMapReadyCallback, GoogleMap.OnGroundOverlayClickListener, GoogleMap.OnMapClickListener, LocationWatcher.LocationResultListener {
    // 定数定義
    private final int colorGray  = Color.argb(242, 94, 93, 92);
    private final int colorPurple = Color.argb(242, 137, 29, 73);
    private final int colorOrange = Color.argb(242, 221, 85, 27);
    private final int colorNavy   = Color.argb(242, 27, 42, 117);
    private final int colorRed = Color.argb(242, 184, 27, 38);
    /**
     * Used for every place row in the menu, while category header rows get a colour from
     * getCategoryColor.
     */
    private final int colorSilver = Color.argb(242, 225, 225, 225);

    private RootActivityImpl activity;
    private Resources resources;
    private DisplayMetrics displayMetrics;
    private RelativeLayout rootView;
    private SupportMapFragment mapFragment;
    /**
     * Holds Place objects from loadPlaces; both addMarkers and loadMenuItems read it, so it must
     * be filled before either runs.
     */
    private List places;
    /**
     * MenuItem2 rows from loadMenuItems, handed to the menu adapter in setupMenuList.
     */
    private List menuItems;
    private GoogleMap googleMap;
    /**
     * Stays null until onMapReady, and onResult ignores every result while it is null.
     */
    private LatLngBounds bounds;
    private TileOverlay tileOverlay;
    private ImageButton showMenuButton;
    private FrameLayout menuContainer;
    private Animation menuAnimation;
    private int menuTopOffset;
    private RecyclerView menuList;
    private RecyclerView.LayoutManager menuLayoutManager;
    private NaviMenuAdapter menuAdapter;
    private LocationWatcher locationWatcher;
    private Location lastLocation;
    private LinearLayout navFooter;
    private LinearLayout navFooterBottom;
    private ImageButton arrowButton;
    /**
     * Tracks whether navFooterBottom is shown; the arrow button flips it on each click.
     */
    private boolean footerVisible = true;
    /**
     * Set once onResult has handled a result; it gates openMoveUrl and stops onResume from
     * restarting updates.
     */
    private boolean locationReceived = false;
    /**
     * Set in onPause when a watcher exists and cleared in each onResume, so updates restart only
     * after a real pause.
     */
    private boolean updatesPaused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tag is reused for logging in positionMapControl and as the source name in
        // openMoveUrl's navigation call.
        tag = "NaviFragment";

        // アクティビティを取得
        activity = (RootActivityImpl) getActivity();
        // Cached here because later callbacks read resources and display metrics without asking
        // the activity again.
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built on a fresh creation, and also when state is restored on a new instance
        // whose rootView is still null.
        if (savedInstanceState == null || rootView == null) {
            // レイアウト設定ファイルから Viewを生成
            rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_doggys_navi, null);

            // ローディングを表示
            activity.setLoadingDialog(true);

            // GPS取得を開始（始めに位置情報を取得したらローディングを解除）
            locationWatcher = new LocationWatcher(activity, this);
            // The loading dialog shown above is only dismissed in onResult, once a result arrives
            // after the map is ready.
            locationWatcher.startLocationUpdates();

            // データを読み込み
            loadPlaces();
            // Must follow loadPlaces: loadMenuItems walks the place list to put each place under
            // its category.
            loadMenuItems();

            // マップの準備を開始
            mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
            // Maps calls onMapReady later on the main thread, so googleMap and bounds are unset
            // until then.
            mapFragment.getMapAsync(this);

            // ビューを初期化
            initViews();
        }

        // Builds the footer, menu button and their listeners; the menu container itself is made
        // later, after the footer's first layout.
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The map fragment was found through getFragmentManager() rather than a child manager, so
        // it is removed from that manager explicitly when this view goes away.
        super.onDestroyView();
        // MapFragmentを破棄
        if (mapFragment != null) {
            getFragmentManager().beginTransaction()
                    .remove(mapFragment)
                    .commit();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping the map hides the menu; animateMenu does nothing if the menu is already
        // invisible.
        animateMenu(false);
    }

    @Override
    public void onGroundOverlayClick(GroundOverlay groundOverlay) {
        // Ground overlay taps would not reach onMapClick, so they hide the menu the same way.
        animateMenu(false);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Zoom is held between 18 and 20, and both camera moves in this class use 19, inside that
        // range.
        googleMap.setMinZoomPreference(18.0f);
        googleMap.setMaxZoomPreference(20.0f);

        // マップツールバーを無効化（マップの右下に出るメニュー）
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // マップタイプを設定
        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

        // グランドオーバーレイのクリック処理を設定
        googleMap.setOnGroundOverlayClickListener(this);

        // マップのクリック処理を設定
        googleMap.setOnMapClickListener(this);

        // マーカーを追加
        addMarkers();

        // カメラの移動可能領域を作成
        double iniLat = 35.62114334106445;
        double iniLng = 140.27197265625;
        double iniMaxLat = 35.62477111816406;
        double iniMaxLng = 140.27638244628906;

        try {
            JSONArray latLng = RootActivityImpl.appConfig3.getBoundsSouthwest();
            iniLat = latLng.getDouble(0);
            iniLng = latLng.getDouble(1);

            latLng = RootActivityImpl.appConfig3.getBoundsNortheast();
            iniMaxLat = latLng.getDouble(0);
            iniMaxLng = latLng.getDouble(1);
        } catch (JSONException e) { }

        LatLng southwest = new LatLng(iniLat, iniLng);
        LatLng northeast = new LatLng(iniMaxLat, iniMaxLng);
        // LatLngBounds throws IllegalArgumentException when the southwest latitude is above the
        // northeast latitude, so the configured corners must be in that order.
        bounds = new LatLngBounds(southwest, northeast);

        // Limits where the camera centre may go, and onResult uses the same rectangle to judge
        // whether the user is inside.
        googleMap.setLatLngBoundsForCameraTarget(bounds);

        // 初期表示位置を設定
        LatLng fujimino = new LatLng(35.62303161621094, 140.27334594726562);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fujimino, 19.0f));

        // タイルオーバーレイのプロバイダーを作成
        UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
            @Override
            public synchronized URL getTileUrl(int x, int y, int zoom) {
                String urlString = RootActivityImpl.appConfig3.getTileUrlTemplate();
                urlString = urlString.replace("{zoom}", String.valueOf(zoom));
                urlString = urlString.replace("{x}",  String.valueOf(x));
                urlString = urlString.replace("{y}",  String.valueOf(y));

                URL result = null;
                try {
                    result = new URL(urlString);
                } catch (MalformedURLException e) {
                    // A template that does not form a valid URL raises AssertionError on the tile
                    // thread instead of returning null.
                    throw new AssertionError(e);
                }

                return result;
            }
        };

        // タイルオーバーレイを作成
        TileOverlayOptions overlayOptions = new TileOverlayOptions().tileProvider(tileProvider);
        tileOverlay = googleMap.addTileOverlay(overlayOptions);

        // 現在地ボタンポジションを調整
        positionMapControl();

        // Footerの高さを取得してFooterでマップが隠れないようにする
        int footerHeight = navFooter.getHeight();
        // Bottom padding equal to the footer height keeps map controls and the camera's centre
        // above the footer; the height is read once at this point.
        googleMap.setPadding( 0, 0, 0, footerHeight);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Updates are stopped on pause and restarted in onResume if the first result has not
        // arrived by then.
        if (locationWatcher != null) {
            // Stopping on pause keeps the location client from running while the screen is hidden.
            locationWatcher.stopLocationUpdates();
            updatesPaused = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume also hides the content fragment and sets the home fragment's left and right
        // icons and click handlers to fixed states.
        activity.clearPendingFlag();

        // Only restarts updates stopped in onPause before a first result was handled; once a
        // result arrived, updates stay off.
        if (updatesPaused && !locationReceived) {
            locationWatcher.startLocationUpdates();
        }
        updatesPaused = false;

        activity.setContentFragmentVisible(false);
        if (activity.homeFragment != null) {
            activity.homeFragment.setLeftIconState(0);
            activity.homeFragment.setLeftClickListener(0);
            activity.homeFragment.setRightIconState(2);
            activity.homeFragment.setRightClickListener(2);
        }
    }

    @Override
    public void onResult(LocationResult locationResult) {
        // A result before onMapReady returns here without stopping updates, so the watcher keeps
        // delivering until one arrives after the bounds are set.
        if (locationResult == null || bounds == null) {
            return;
        }

        activity.setLoadingDialog(false);

        // Only the newest fix in the batch is used.
        lastLocation = locationResult.getLastLocation();
        // Results arriving before onMapReady has set bounds and googleMap are skipped above, and
        // updates keep running until a later one arrives.
        if (isInBounds(lastLocation)) {
            // マップ上の現在地マーカーを表示
            enableMyLocation();

            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            // The camera is moved only for the first handled result, because updates stop below,
            // so later movement does not re-centre the map.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19.0f));
        }
        else {
            String msg = resources.getString(R.string.doggys_out_of_range_error);
            String btnLabel = resources.getString(R.string.dialog_button_ok);
            // Outside the area the camera stays where it was, but locationReceived is still set,
            // so the footer buttons work anyway.
            CommonMethod.showCenteredAlert(activity, "", msg, btnLabel);
        }

        locationReceived = true;
        // One handled result is enough, so updates stop here, and onResume will not restart them
        // because locationReceived is now true.
        locationWatcher.stopLocationUpdates();
    }

    /**
     * Called from createMenuContainer, after menuContainer exists; menuItems must already be
     * loaded, which onCreateView does before the footer's layout runs.
     */
    private void setupMenuList() {
        menuList = new RecyclerView(activity);
        menuList.setHasFixedSize(true);
        menuLayoutManager = new LinearLayoutManager(activity);
        menuList.setLayoutManager(menuLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(menuList.getContext(),
                new LinearLayoutManager(getActivity()).getOrientation());
        Drawable divider = ContextCompat.getDrawable(activity, R.drawable.doggys_memu_divider);
        // A missing divider drawable throws NullPointerException here instead of leaving the list
        // without dividers.
        Objects.requireNonNull(divider);
        dividerItemDecoration.setDrawable(divider);
        menuList.addItemDecoration(dividerItemDecoration);

        menuAdapter = new NaviMenuAdapter(activity, menuItems);
        menuList.setAdapter(menuAdapter);

        menuContainer.addView(menuList);
    }

    private void positionMapControl() {
        try {
            // ID 1 のビューの親ビューを取得
            View parentView = ((View)mapFragment.getView().findViewById(Integer.parseInt("1")).getParent());

            // 現在地ボタンを取得し、マージンを設定
            View locationButton = ((ViewGroup)parentView).getChildAt(4);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)locationButton.getLayoutParams();
            // The button is moved to the top end corner; ALIGN_PARENT_START is cleared because it
            // would conflict with ALIGN_PARENT_END.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0);

            // 60 dp top margin and 12 dp end margin, converted to pixels with the current density,
            // for example 60 dp becomes 180 px at density 3.
            int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, resources.getDisplayMetrics());
            layoutParams.setMargins(0, top, 0, 0);
            layoutParams.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics()));

            locationButton.setLayoutParams(layoutParams);
        } catch (Exception e) {
            // Any failure, such as a null lookup or layout params of another type, is logged and
            // leaves the button at its default place.
            SentryLogcatAdapter.e(tag, "Exception occurred:", e);
        }
    }

    private void openMoveUrl(String moveUrl) {
        // Footer links do nothing until the first location result has been handled, whether it was
        // inside the area or not.
        if (!locationReceived) return;

        Bundle extras = new Bundle();
        extras.putString("MOVE_URL", moveUrl);
        extras.putString("ACCESS", "1");
        // The URL and an ACCESS flag of "1" go to the "move_web" destination via the host
        // callback.
        callback.navigateTo(tag, "move_web", extras);
    }

    private void setupClickListeners() {
        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                if (footerVisible) {
                    navFooterBottom.setVisibility(View.GONE);
                    footerVisible = false;
                } else {
                    navFooterBottom.setVisibility(View.VISIBLE);
                    footerVisible = true;
                }

                // Flips between 0 and 180 degrees; any other current angle also goes to 180.
                float rotation = (arrowButton.getRotation() == 180.0f) ? 0.0f : 180.0f;

                arrowButton.animate()
                        .rotation(rotation)
                        .setInterpolator(new AccelerateDecelerateInterpolator());

                // This listener is never removed, so after this click every later layout pass
                // resizes the menu container to the footer's current top.
                navFooterBottom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int footerTop = navFooter.getTop();

                        resizeMenuContainer(footerTop);
                    }
                });
            }
        });

        ((ImageButton)rootView.findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RootActivityImpl.appConfig3.getFooterUrls().length() > 0) {
                    try {
                        String url = RootActivityImpl.appConfig3.getFooterUrls().getString(0);
                        openMoveUrl(url);
                    }
                    catch (JSONException e) { }
                }
            }
        });

        ((ImageButton)rootView.findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (1 < RootActivityImpl.appConfig3.getFooterUrls().length()) {
                    try {
                        String url = RootActivityImpl.appConfig3.getFooterUrls().getString(1);
                        openMoveUrl(url);
                    }
                    catch (JSONException e) { }
                }
            }
        });

        ((ImageButton)rootView.findViewById(R.id.imageButton3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (2 < RootActivityImpl.appConfig3.getFooterUrls().length()) {
                    try {
                        String url = RootActivityImpl.appConfig3.getFooterUrls().getString(2);
                        openMoveUrl(url);
                    }
                    catch (JSONException e) { }
                }
            }
        });

        ((ImageButton)rootView.findViewById(R.id.imageButton4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (3 < RootActivityImpl.appConfig3.getFooterUrls().length()) {
                    try {
                        String url = RootActivityImpl.appConfig3.getFooterUrls().getString(3);
                        openMoveUrl(url);
                    }
                    catch (JSONException e) { }
                }
            }
        });

        ((ImageButton)rootView.findViewById(R.id.imageButton5)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (4 < RootActivityImpl.appConfig3.getFooterUrls().length()) {
                    try {
                        String url = RootActivityImpl.appConfig3.getFooterUrls().getString(4);
                        openMoveUrl(url);
                    }
                    catch (JSONException e) { }
                }
            }
        });
    }

    /**
     * Visibility decides the state: show sets VISIBLE when the enter animation starts and hide
     * sets INVISIBLE when the exit ends. While an exit is playing the menu is still VISIBLE, so a
     * show request is ignored until it finishes.
     */
    private void animateMenu(boolean show) {
        if (show) {
            // Skips when already visible, so repeated taps on the menu button don't restart the
            // slide-in.
            if (menuContainer.getVisibility() != View.VISIBLE) {
                // アニメーションを生成
                menuAnimation = AnimationUtils.loadAnimation(activity, R.anim.doggys_menu_slide_left_enter);
                menuAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        menuContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) { }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });

                // アニメーションを実行
                menuContainer.startAnimation(menuAnimation);
            }
        }
        else {
            // Hiding during a slide-in starts the exit at once, because the container became
            // VISIBLE when the enter animation started.
            if (menuContainer.getVisibility() != View.INVISIBLE) {
                // アニメーションを生成
                menuAnimation = AnimationUtils.loadAnimation(activity, R.anim.doggys_menu_slide_left_exit);
                menuAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        menuContainer.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });

                // アニメーションを実行
                menuContainer.startAnimation(menuAnimation);
            }
        }
    }

    private void resizeMenuContainer(int newHeight) {
        // Replaces the container's params with a plain width and height, so its height matches the
        // footer top passed in.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(menuContainer.getWidth(), newHeight);
        menuContainer.setLayoutParams(layoutParams);
    }

    private void addMarkers() {
        // One marker per place, titled with its name, using the numbered icon built from its
        // label.
        for (Place place : (List<Place>)places) {
            LatLng latLng = new LatLng(place.getLatitude(), place.getLongitude());

            googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(createMarkerIcon(place))
                    .title(place.getName()));
        }
    }

    private boolean isInBounds(Location location) {
        // Checks each of the four edges with strict comparisons, so points exactly on an edge
        // count as inside.
        if (location.getLatitude() > bounds.northeast.latitude) {
            return false;
        }
        if (location.getLatitude() < bounds.southwest.latitude) {
            return false;
        }
        if (location.getLongitude() > bounds.northeast.longitude) {
            return false;
        }
        return !(location.getLongitude() < bounds.southwest.longitude);
    }


    private void setupFooter() {
        // フッターのコンテナを取得
        navFooter = rootView.findViewById(R.id.navi_footer);
        // navFooterBottom is the part the arrow button hides and shows.
        navFooterBottom = rootView.findViewById(R.id.navi_footer_bottom);

        // フッターLaunchout後に処理を実行
        navFooter.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // ViewTreeObserverが不要になったので取り外す
                navFooter.getViewTreeObserver().removeOnGlobalLayoutListener( this );

                // フッター上面の座標を取得
                int footerTop = navFooter.getTop();

                // メニューのコンテナをフッター上部まで伸長
                createMenuContainer(footerTop);

                // Powered byのCopy を追加
                addAttributionText(footerTop);
            }
        });

        // All footer images are read from the app's image directory and scaled by the activity's
        // zoom scale.
        String dataPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory();

        // 矢印ボタン
        arrowButton = rootView.findViewById(R.id.arrowButton);
        String imagePath = dataPath + "doggys_island/map_arrow.png";
        final BitmapDrawable d = new BitmapDrawable(resources, CommonMethod.loadScaledBitmap(imagePath, activity.getZoomScale()));
        StateListDrawable arrowDrawable = new StateListDrawable();
        // The arrow image is tied only to the enabled state, so a disabled arrow button shows no
        // image.
        arrowDrawable.addState(new int[]{android.R.attr.state_enabled}, d);
        arrowButton.setImageDrawable(arrowDrawable);

        // フッターボタン
        ImageButton button = rootView.findViewById(R.id.imageButton1);
        imagePath = dataPath + "doggys_island/map_footer_icon_member.png";
        BitmapDrawable idleDrawable = new BitmapDrawable(resources, CommonMethod.loadScaledBitmap(imagePath, activity.getZoomScale()));
        imagePath = dataPath + "doggys_island/map_footer_icon_member_select.png";
        BitmapDrawable activeDrawable = new BitmapDrawable(resources, CommonMethod.loadScaledBitmap(imagePath, activity.getZoomScale()));
        // Each footer button shows its plain image normally and its "_select" image while pressed;
        // the same pattern repeats for buttons 2 to 5.
        StateListDrawable buttonDrawable = createStateDrawable(idleDrawable, activeDrawable);

        button.setImageDrawable(buttonDrawable);

        button = rootView.findViewById(R.id.imageButton2);
        imagePath = dataPath + "doggys_island/map_footer_icon_dog.png";
        idleDrawable = new BitmapDrawable(resources, CommonMethod.loadScaledBitmap(imagePath, activity.getZoomScale()));
        imagePath = dataPath + "doggys_island/map_footer_icon_dog_select.png";
        activeDrawable = new BitmapDrawable(resources, CommonMethod.loadScaledBitmap(imagePath, activity.getZoomScale()));
        buttonDrawable = createStateDrawable(idleDrawable, activeDrawable);

        button.setImageDrawable(buttonDrawable);

        button = rootView.findViewById(R.id.imageButton3);
        imagePath = dataPath + "doggys_island/map_footer_icon_hotel.png";
        idleDrawable = new BitmapDrawable(resources, CommonMethod.loadScaledBitmap(imagePath, activity.getZoomScale()));
        imagePath = dataPath + "doggys_island/map_footer_icon_hotel_select.png";
        activeDrawable = new BitmapDrawable(resources, CommonMethod.loadScaledBitmap(imagePath, activity.getZoomScale()));
        buttonDrawable = createStateDrawable(idleDrawable, activeDrawable);

        button.setImageDrawable(buttonDrawable);

        button = rootView.findViewById(R.id.imageButton4);
        imagePath = dataPath + "doggys_island/map_footer_icon_meal.png";
        idleDrawable = new BitmapDrawable(resources, CommonMethod.loadScaledBitmap(imagePath, activity.getZoomScale()));
        imagePath = dataPath + "doggys_island/map_footer_icon_meal_select.png";
        activeDrawable = new BitmapDrawable(resources, CommonMethod.loadScaledBitmap(imagePath, activity.getZoomScale()));
        buttonDrawable = createStateDrawable(idleDrawable, activeDrawable);

        button.setImageDrawable(buttonDrawable);

        button = rootView.findViewById(R.id.imageButton5);
        imagePath = dataPath + "doggys_island/map_footer_icon_shop.png";
        idleDrawable = new BitmapDrawable(resources, CommonMethod.loadScaledBitmap(imagePath, activity.getZoomScale()));
        imagePath = dataPath + "doggys_island/map_footer_icon_shop_select.png";
        activeDrawable = new BitmapDrawable(resources, CommonMethod.loadScaledBitmap(imagePath, activity.getZoomScale()));
        buttonDrawable = createStateDrawable(idleDrawable, activeDrawable);

        button.setImageDrawable(buttonDrawable);

        // ClickListener を設定
        setupClickListeners();
    }

    /**
     * Runs after createMenuContainer in the same layout callback, which it needs because it brings
     * menuContainer to the front.
     */
    private void addAttributionText(int footerTop) {
        // Powered by のクレジットを追加
        String powerdStr = resources.getString(R.string.doggys_google_map_use);
        TextArrowCell textCell = new TextArrowCell(getActivity());
        textCell.backgroundColor = Color.argb(128, 255, 255, 255);    // 背景を白透過に

        // Corner radius 12 and text size 10 are multiplied by the activity's zoom scale, for
        // example 15 and 12 at a scale of 1.25.
        textCell.cornerRadius = 12 * activity.getZoomScale();   // 角丸め
        textCell.setTextColor(Color.rgb(0, 0, 0));
        int _9dp = (int)(10 * activity.getZoomScale());
        textCell.setTextSize(_9dp);  // 文字サイズ
        textCell.setText(powerdStr);

        // フッター上面の位置に設置
        int _3dp = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // The top margin equals the footer's top coordinate, and the left margin is 6 dp in
        // pixels.
        lp.topMargin = footerTop;
        lp.leftMargin = _3dp;
        textCell.setLayoutParams(lp);

        rootView.addView(textCell);

        menuContainer.bringToFront();
        // Bringing the menu forward and then the footer puts the footer on top, the menu below it,
        // and the new label underneath both.
        navFooter.bringToFront();
    }

    private StateListDrawable createStateDrawable(Drawable idleDrawable, Drawable activeDrawable) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        // The two states exclude each other, so each drawable matches exactly one case whatever
        // their order.
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, idleDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, activeDrawable);

        return stateListDrawable;
    }

    private void createMenuContainer(int topOffset) {
        menuContainer = new FrameLayout(activity);
        int c = Color.argb(130, 255, 255, 255);   // 背景を白透過に
        menuContainer.setBackgroundColor(c);

        // メニューコンテナの幅を設定
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams((int)(0.5 * activity.getScale()), topOffset);
        menuContainer.setLayoutParams(layoutParams);
        // Starts invisible; animateMenu(true) makes it visible when the slide-in begins.
        menuContainer.setVisibility(View.INVISIBLE);
        rootView.addView(menuContainer);

        menuContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch on the container stops taps on its background from
                // reaching the map below, where they would trigger onMapClick and close the menu.
                return true; // イベントを消化して無視する
            }
        });

        setupMenuList();

        // メニューを重ねる位置を退避
        menuTopOffset = topOffset;
    }

    private void setupShowMenuButton() {
        String zoomer = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory();

        String imagePath = zoomer + "doggys_island/map_btn_list.png";
        showMenuButton = rootView.findViewById(R.id.button_show_menu);
        // The button image comes from the same image directory as the footer, scaled by the zoom
        // scale.
        showMenuButton.setImageBitmap(CommonMethod.loadScaledBitmap(imagePath, activity.getZoomScale()));

        showMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateMenu(true);
            }
        });
    }

    private void initViews() {
        // The footer comes first because setupClickListeners and the layout listener look up its
        // views.
        setupFooter();

        setupShowMenuButton();
    }

    private void enableMyLocation() {
        // Either fine or coarse permission turns on the my-location layer; without both, onResult
        // still moves the camera but shows no location dot.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Category index to header colour: 0 purple, 1 orange, 2 navy, 3 red; anything else, such as 4
     * or -1, falls back to gray.
     */
    private int getCategoryColor(int category) {
        switch (category) {
            case 0:
                return colorPurple;
            case 1:
                return colorOrange;
            case 2:
                return colorNavy;
            case 3:
                return colorRed;
            default:
                return colorGray;
        }
    }

    private BitmapDescriptor createMarkerIcon(Place place) {
        Bitmap icon;

        String zoomer = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory();

        // The icon file is picked by label, for example label "7" loads
        // doggys_island/map_number_7.png from the image directory.
        String imagePath = String.format("doggys_island/map_number_%s.png", place.getLabel());
        File file = new File(zoomer + imagePath);
        icon = BitmapLoader.loadBitmap(file.getAbsolutePath());

        // Scaling is skipped at a scale of exactly 1; otherwise both sides are multiplied, for
        // example 40 by 40 at 1.5 becomes 60 by 60.
        if (activity.getZoomScale() != 1.0f) {
            icon = CommonMethod.scaleBitmap(icon,
                    icon.getWidth() * activity.getZoomScale(),
                    icon.getHeight() * activity.getZoomScale());
        }

        return  BitmapDescriptorFactory.fromBitmap(icon);
    }

    private void loadPlaces() {
        // A fresh list on each call, so places can't be added twice; a null pin array leaves it
        // empty and shows no markers.
        places = new ArrayList();
        Place place;

        try {
            JSONArray pinItems = RootActivityImpl.appConfig3.getPinItems();
            if (pinItems != null) {
                int count = pinItems.length();
                JSONObject pinItem;

                for (int i = 0; i < count; i++) {
                    // A missing key throws JSONException, which ends the loop and keeps only the
                    // places read before it; a coordinate string that is not a number throws
                    // NumberFormatException, which is not caught here.
                    pinItem = pinItems.getJSONObject(i);

                    place = new Place();
                    place.setCategory(pinItem.getInt("category"));
                    place.setLabel(pinItem.getString("label"));
                    place.setName(pinItem.getString("name"));
                    place.setLatitude(Double.parseDouble(pinItem.getString("latitude")));
                    place.setLongitude(Double.parseDouble(pinItem.getString("longitude")));

                    places.add(place);
                }
            }
        } catch (JSONException e) { }
    }

    private void loadMenuItems() {
        MenuItem2 item;
        String dataPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory();

        // Rebuilt from scratch, so rows can't be added twice; a JSONException part way keeps the
        // rows built so far.
        menuItems = new ArrayList();

        try {
            // カテゴリを順に追加してから、カテゴリに紐づくマーカーを設定順に追加
            JSONArray categories = RootActivityImpl.appConfig3.getCategoryNames();

            // For category names ["A","B"] and places in categories 0, 1, 0, the rows are A, first
            // place, third place, B, second place. A place whose category has no name in this
            // array is still a marker but never appears in the menu.
            for (int cat = 0; cat < categories.length(); cat++) {
                String entry = categories.getString(cat);

                item = new MenuItem2();
                item.setType(MenuItem2.MenuItemType.CATEGORY);
                item.setTitle(entry);
                item.setColor(getCategoryColor(cat));

                menuItems.add(item);

                for (Place place : (List<Place>)places) {
                    if (place.getCategory() == cat) {
                        item = new MenuItem2();
                        item.setType(MenuItem2.MenuItemType.CONTENT);
                        // Menu rows use map_menu_number_<label>.png, a different image set from
                        // the map marker icons.
                        String imagePath = String.format("doggys_island/map_menu_number_%s.png", place.getLabel());
                        item.setImagePath(dataPath + imagePath);
                        item.setTitle(place.getName());
                        item.setColor(colorSilver);

                        menuItems.add(item);
                    }
                }
            }
        } catch (JSONException e) { }
    }
}
