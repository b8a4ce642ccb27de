/*
 * Shows shops on a map and keeps the map's markers in step with a swipeable pager of shop banners.
 * initMapCamera, run from onMapReady, copies the activity's shop list into allShops, centres the
 * camera and registers the camera listeners. Each time the camera comes to rest,
 * refreshVisibleShops filters the shops inside the visible region and, if the set changed,
 * reloadMarkers starts a MarkerLoadTask. That task fetches and caches shop images off the UI
 * thread, builds pin icons, then adds the markers and shows the pager. visibleShops, markerShops
 * and markers share the same index order, so a pager page, a marker and a ShopMarker line up.
 */
package app.fensanor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.map.MapMarkerManager;
import app.settings.AppCommonData;
import app.settings.ShopInfo;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.ViewPager;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.shopedit.ShopBannerPagerAdapter;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

/*
 * FensaNorMapFragment
 * お店検索 マップ画面Fragment
 */
public class FensaNorMapFragment
    extends
        AbstractCommonFragment
implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener
{

    /**
     * 種類マーカ挿入する。
     */
    class MarkerLoadTask    extends AsyncTask<List<ShopInfo>, Void, List<ShopMarker>>
    {
        /**
         * Runs on the UI thread before the background work and shows the loading dialog;
         * onPostExecute hides it again.
         */
        protected void onPreExecute()
        {
            super.onPreExecute();
            activity.setLoadingDialog(true);
        }

        /**
         * Turns each shop into a ShopMarker and stores its finished pin icon in iconCache, in the
         * same order as the input list. Images are fetched over HTTP unless shopImageCache already
         * has them.
         */
        @Override
        protected List<ShopMarker> doInBackground(List<ShopInfo>... params)
        {
            // params[0] is the visibleShops list passed by reloadMarkers.
            List<ShopInfo> shops = params[0];
            List<ShopMarker> markers = new ArrayList<ShopMarker>();
            InputStream in = null;

            // A null list gives a null result, and onPostExecute turns that into an empty marker
            // list.
            if (shops == null) {
                return null;
            }
            try {
                // An empty list falls through to the final return null, so it also ends with no
                // markers.
                if (shops.size() > 0) {
                    for (int i = 0; i < shops.size(); i++) {
                        ShopInfo shop = shops.get(i);
                        Bitmap bitmap;
                        ShopMarker shopMarker;
                        // Shops with an empty image URL use the default icon and share the single
                        // iconCache key "SHOP_NO_ICON", which onPostExecute later looks up through
                        // getImageKey.
                        if (shop.getImageUrl().equals("")) {
                            shopMarker = new ShopMarker(new LatLng(shop.getLatitude(), shop.getLongitude() ), defaultIcon, shop.getName(), "SHOP_NO_ICON");

                            // The shop image is squeezed to a square 88 percent of the pin width
                            // before it goes inside the pin. For a 100 px wide pin that is 88x88.
                            // The shadow bitmap is the icon's own size, in grey, with a blur
                            // radius of 5 and a downward offset of 5 px.
                            Bitmap markerIcon = createMarkerIcon(scaleBitmapTo( defaultIcon, (int)( pinBitmap.getWidth() * 0.88 ), ( int )( pinBitmap.getWidth() * 0.88 ) ));
                            iconCache.put("SHOP_NO_ICON", createShadowBitmap(markerIcon, markerIcon.getHeight(), markerIcon.getWidth(), Color.rgb( 127, 127, 127 ), 5, 0, 5) );
                        } else {
                            // A bitmap that decoded once is reused across reloads, so moving the
                            // map back and forth does not download it again. A stored null, from a
                            // failed decode, makes the lookup miss and the image is fetched again
                            // next time.
                            if (shopImageCache.get(shop.getImageUrl()) != null) {
                                bitmap = shopImageCache.get(shop.getImageUrl());
                            } else {
                                URL myFileUrl = null;
                                myFileUrl = new URL( shop.getImageUrl() );
                                HttpURLConnection conn = null;
                                conn = ( HttpURLConnection )myFileUrl.openConnection();
                                conn.setRequestMethod( "GET" );
                                // The Authorization header is HTTP Basic, made from the user id
                                // and password joined by a colon. NO_WRAP keeps the Base64 text on
                                // one line, as a header value needs.
                                String encoding = new String( Base64.encodeToString( ( AppCommonData.getInstance().getUserId() + ":" + AppCommonData.getInstance().getUserPass() ).getBytes(), Base64.NO_WRAP ) );
                                conn.setRequestProperty ("Authorization", "Basic " + encoding);
                                // A connect or read timeout after 30 seconds throws an
                                // IOException. That is caught below and ends the whole batch with
                                // a null result, so no markers are shown.
                                conn.setConnectTimeout( 30000 );
                                conn.setReadTimeout( 30000 );
                                conn.setDoInput(true);
                                conn.setDoOutput(false);
                                in = ( InputStream )conn.getContent();
                                // decodeStream returns null for data it cannot decode, and that
                                // shop then takes the default-icon branch below.
                                bitmap = BitmapFactory.decodeStream( in );
                                shopImageCache.put(shop.getImageUrl(), bitmap );
                            }
                            if (bitmap != null) {
                                shopMarker = new ShopMarker(new LatLng(shop.getLatitude(), shop.getLongitude() ), bitmap, shop.getName(), shop.getImageUrl());

                                // The finished icon is cached under the image URL, the same key
                                // stored in the ShopMarker.
                                Bitmap markerIcon = createMarkerIcon(scaleBitmapTo( shopMarker.getBitmap(), (int)( pinBitmap.getWidth() * 0.88 ), ( int )( pinBitmap.getWidth() * 0.88 ) ));
                                iconCache.put(shop.getImageUrl(), createShadowBitmap(markerIcon, markerIcon.getHeight(), markerIcon.getWidth(), Color.rgb( 127, 127, 127 ), 5, 0, 5));
                            } else {
                                shopMarker = new ShopMarker(new LatLng(shop.getLatitude(), shop.getLongitude() ), defaultIcon, shop.getName(), "SHOP_NO_ICON");

                                Bitmap markerIcon = createMarkerIcon(scaleBitmapTo( defaultIcon, (int)( pinBitmap.getWidth() * 0.88 ), ( int )( pinBitmap.getWidth() * 0.88 ) ));
                                iconCache.put("SHOP_NO_ICON", createShadowBitmap(markerIcon, markerIcon.getHeight(), markerIcon.getWidth(), Color.rgb( 127, 127, 127 ), 5, 0, 5) );
                            }
                        }
                        markers.add(shopMarker);
                    }
                    return markers;
                }
            } catch ( IOException e ) {
                // Any IOException for any shop discards the markers already built in this run.
                return null;
            } finally {
                // Closes the stream held in in, logging a close failure to Sentry instead of
                // throwing it.
                if ( in != null ) {
                    try {
                        in.close();
                    } catch ( IOException e ) {
                        SentryLogcatAdapter.e(tag, "IOException occurred:", e );
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread. It replaces markerShops with the task's result and rebuilds the
         * markers list in the same order, so an index from one list is valid in the other.
         */
        protected void onPostExecute(List<ShopMarker> markersObj)
        {
            super.onPostExecute(markersObj);
            if (markersObj != null) {
                markerShops = new ArrayList<ShopMarker>(markersObj);
            } else {
                markerShops = new ArrayList<ShopMarker>();
            }

            markers.clear();
            // currentIndex starts at -1 and is raised before use. With two shops it takes the
            // values 0 and 1, which add markers, then 2, which adds none, and the next pass breaks
            // out of the loop.
            currentIndex = -1;
            if (markerShops.size() > 0) {
                while (true) {
                    if (currentIndex >= markerShops.size()) {
                        break;
                    }
                    currentIndex++;

                    if (currentIndex < markerShops.size()) {
                        ShopMarker marker = markerShops.get(currentIndex);

                        Bitmap bitmap = iconCache.get(marker.getImageKey());

                        // The first shop is drawn at full size and the rest at 80 percent,
                        // matching selectedPosition 0 as set by reloadMarkers and page 0 as set by
                        // showShopPager.
                        marker.setMarkerIcon(((currentIndex == 0) ? scaleMarkerBitmap(bitmap, 100) : scaleMarkerBitmap(bitmap, 80)));
                        // The returned Marker is kept so later highlighting can change its icon in
                        // place.
                        marker.setMarker(addShopMarker(marker.getPosition(), marker.getMarkerIcon(), marker.getTitle()));
                        markers.add(marker.getMarker());
                    }
                }
            }
            activity.setLoadingDialog(false);

            // The pager is shown 300 ms after the markers are placed. showShopPager itself returns
            // early if the fragment has been detached or hidden by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShopPager();
                    // Set animation for shop pager
                    if (viewPager != null && isVisible()) {
                        viewPager.setVisibility(View.VISIBLE);
                        viewPager.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_slide_left_enter));
                    }
                }
            }, 300);
        }
    }

    /**
     * Data for one shop pin. Position, source image, title and imageKey are fixed at construction,
     * while the scaled icon and the map Marker are set once the pin is on the map. imageKey is
     * either the shop's image URL or "SHOP_NO_ICON" and selects the full-size icon in iconCache.
     */
    public class ShopMarker {
        private LatLng position;
        private Bitmap bitmap;

        private String title;

        private Bitmap markerIcon;
        private Marker marker;

        private String imageKey;
    
        ShopMarker(LatLng position, Bitmap bitmap, String title, String imageKey) {
            this.position = position;
            this.bitmap = bitmap;
            this.title = title;
            this.imageKey = imageKey;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getImageKey() {
            return imageKey;
        }

        public Marker getMarker() {
            return marker;
        }

        public Bitmap getMarkerIcon() {
            return markerIcon;
        }

        public LatLng getPosition() {
            return position;
        }

        public String getTitle() {
            return title;
        }

        public void setMarker(Marker marker) {
            this.marker = marker;
        }

        public void setMarkerIcon(Bitmap markerIcon) {
            this.markerIcon = markerIcon;
        }
    }

    /**
     * Kept across onCreateView calls so the built view is reused; onDestroy sets it to null so the
     * next creation rebuilds it.
     */
    RelativeLayout rootLayout;


    /********************************************
     *  定数、変数
     ********************************************/
    protected RootActivityImpl activity;

    DisplayMetrics displayMetrics ;

    protected MapView mapView;
    private GoogleMap googleMap;

    /**
     * Background of every pin. Its width sets the size of shop images (88 percent) and of the
     * default icon (80 percent), so it must be loaded before any MarkerLoadTask runs.
     */
    private Bitmap pinBitmap;
    private MapMarkerManager mapHelper = MapMarkerManager.getInstance();

    /**
     * Fallback shop image, already scaled in onCreateView to a square 80 percent of the pin width.
     */
    Bitmap defaultIcon;

    private ViewPager viewPager;
    private ShopBannerPagerAdapter pagerAdapter;

    private TextView noShopText;
    protected TextView titleView;
    /**
     * Set on the first tap of the list button so later taps do nothing while it stays true.
     */
    public boolean isSearchingAll = false;

    /**
     * Loop counter for onPostExecute, kept as a field.
     */
    int currentIndex = 0;

    /**
     * Set when the user is sent to the system location settings. onResume clears it and waits for
     * a location fix.
     */
    boolean returnedFromLocationSettings = false;

    /**
     * Index in markerShops of the shop drawn at full size.
     */
    private int selectedPosition = 0;
    /**
     * True from a marker tap until the next touch on the pager. While it is set, the page change
     * caused by the tap only records selectedPosition, because onMarkerClick has already resized
     * the icons.
     */
    private boolean markerSelecting = false;
    /**
     * True from reloadMarkers until the next touch on the pager, so page events raised while the
     * new adapter is installed do not resize markers.
     */
    private boolean isReloading = false;

    /**
     * Every shop from the activity's navigation controller, refilled in initMapCamera.
     */
    private ArrayList<ShopInfo> allShops = new ArrayList<ShopInfo>();
    /**
     * Shops inside the current visible map region, rebuilt on each camera idle. It feeds both
     * MarkerLoadTask and the pager adapter.
     */
    private ArrayList<ShopInfo> visibleShops = new ArrayList<ShopInfo>();

    private List<ShopMarker> markerShops = new ArrayList<ShopMarker>();
    private List<Marker> markers = new ArrayList<Marker>();

    /**
     * Decoded shop images keyed by image URL.
     */
    private HashMap<String, Bitmap> shopImageCache = new HashMap<String, Bitmap>();
    /**
     * Finished pin-with-shadow icons at full size, keyed by imageKey. Scaled copies are always
     * made from these originals, so switching between 80 and 100 percent never shrinks an icon
     * step by step.
     */
    private HashMap<String, Bitmap> iconCache = new HashMap<String, Bitmap>();
    private ShopMarker selectedShop = null;

    GoogleMap.OnCameraMoveListener cameraMoveListener = new GoogleMap.OnCameraMoveListener() {
        
        @Override
        public void onCameraMove() {

        }
    };

    /**
     * Fires whenever the camera comes to rest after a pan, a zoom or a programmatic move, and
     * recomputes which shops are visible.
     */
    GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle()
        {
            refreshVisibleShops();
        }
    };


    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state)
        {
            // With exactly one visible shop, a drag on the pager opens that shop's details
            // directly, because there is no other page to move to.
            if (state == ViewPager.SCROLL_STATE_DRAGGING && visibleShops.size() == 1) {
                openShopDetails((ShopInfo)visibleShops.get(0));
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }


        // Acts only when there is more than one shop. A change caused by a marker tap just records
        // the position; a user swipe highlights the shop unless a reload is in progress.
        @Override
        public void onPageSelected(int position)
        {
            if (visibleShops.size() > 1) {
                if (!markerSelecting) {
                    if (!isReloading) {
                        highlightShop(position);
                    }
                }
                else
                {
                    selectedPosition = position;
                }
            }
        }
    };


    /**
     * Builds a pin image by inflating the custom_marker layout, setting the pin as background and
     * the shop image inside it. It then measures the view with UNSPECIFIED so it takes its natural
     * size and draws it into an ARGB_8888 bitmap of that size. It needs the fragment to be
     * attached, because it uses getActivity and getResources.
     */
    private Bitmap createMarkerIcon(Bitmap shopImg ) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View marker = ( ( LayoutInflater )inflater ).inflate( R.layout.custom_marker, null);
        FrameLayout pinLayout = marker.findViewById(R.id.map_pin);
        pinLayout.setBackground( new BitmapDrawable(getResources(), pinBitmap ) );

        ImageView markerImg = marker.findViewById(R.id.shop_icon);
        markerImg.setImageBitmap( shopImg );

        marker.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight() );
        marker.buildDrawingCache();
        Bitmap editedBitmap = Bitmap.createBitmap( marker.getMeasuredWidth(), marker.getMeasuredHeight(), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( editedBitmap );
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable backgroundDrawable = marker.getBackground();
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas);
        }
        marker.draw( canvas );

        return( editedBitmap );
    }

    /** お店詳細へのアクション (RenneNiaMapFragment は _apple_car の画面を開く) */
    protected String detailsAction(boolean registered) {
        // The registered flag chooses between the two action names that navigateTo receives.
        return registered ? "move_shop_details" : "move_shop_details_not_registered";
    }

    /**
     * Opens the details screen for a shop. A shop with a non-empty code gets a REGISTER flag, true
     * when its code is among the saved favourite shops, and always uses the registered action. A
     * shop without a code passes only the shop object, with the not-registered action.
     */
    private void openShopDetails(ShopInfo shop) {

        if (!shop.getShopCode().equals("")) {
            Bundle params = new Bundle();
            params.putBoolean("REGISTER", false);
            params.putSerializable("SHOP", shop);
            params.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
            params.putInt("APP_ID", shop.getAppId());
            // Favourites are stored as a JSON array of ShopInfo and parsed with Gson. A null
            // result, as Gson gives for null or empty input, leaves REGISTER false.
            String jsonStr = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteShopsJson();
            Gson gson = new Gson();
            Type type = new TypeToken<List<ShopInfo>>() {
            }.getType();
            List<ShopInfo> shopList = gson.fromJson(jsonStr, type);
            if (shopList != null && !shopList.equals("")) {

                // Shop codes are compared as strings. Duplicate matches just set the same flag
                // again.
                for (int i = 0; i < shopList.size(); i++) {
                    if (shop.getShopCode().equals(shopList.get(i).getShopCode())) {
                        params.putBoolean("REGISTER", true);
                    }
                }
            }

            activity.navigateTo("ShopBannerFensaNorAdapter", detailsAction(true), params);
        } else {
            Bundle params = new Bundle();
            params.putSerializable("SHOP", shop);
            activity.navigateTo("ShopBannerFensaNorAdapter", detailsAction(false), params);
        }
    }


    /**
     * Multiplies both sides by the activity's zoom scale unless it is exactly 1. A 40x40 image
     * with a zoom of 1.5 asks CommonMethod.scaleBitmap for 60x60.
     */
    private Bitmap scaleForDensity(Bitmap b) {
        if (activity.getZoomScale() != 1.0f) {
            return CommonMethod.scaleBitmap(b, ( b.getWidth() ) * activity.getZoomScale(), (( b.getHeight() ) ) * activity.getZoomScale());
        }

        return b;
    }

    /**
     * Scales to an exact size with separate x and y factors, so the aspect ratio is not kept. A
     * 200x100 image going to 88x88 uses factors 0.44 and 0.88. The last argument turns off
     * filtering.
     */
    private Bitmap scaleBitmapTo(Bitmap b, int newWidth, int newHeight) {
        int width = b.getWidth();
        int height = b.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        
        return Bitmap.createBitmap(b, 0, 0, width, height, matrix, false);
    }

    /**
     * Called from a pager swipe with the page index, which matches the markerShops index. It
     * shrinks the previously selected marker back to 80 percent with a bottom-centre anchor, then
     * draws the new one at 100 percent. It records the new index and shop and tells mapHelper
     * about each changed marker.
     */
    private void highlightShop(int index) {
        if (markerShops.size() > 0) {
            if (selectedPosition != -1) {
                // reset previous marker to default scale
                ShopMarker previousMarker = (ShopMarker)markerShops.get(selectedPosition);
                Bitmap previousBitmap = scaleMarkerBitmap(iconCache.get(previousMarker.getImageKey()), 80);
                previousMarker.setMarkerIcon( previousBitmap );
                Marker customMarker = previousMarker.getMarker();
                customMarker.setIcon( BitmapDescriptorFactory.fromBitmap(previousBitmap) );
                customMarker.setAnchor(0.5f, 1.0f);
                mapHelper.updateMarker(customMarker);
            }

            // set new current marker
            selectedPosition = index;
            ShopMarker currentMarker = (ShopMarker)markerShops.get(selectedPosition);

            Bitmap currentBitmap = scaleMarkerBitmap(iconCache.get(currentMarker.getImageKey()), 100);
            currentMarker.setMarkerIcon( currentBitmap );
            Marker customMarker = currentMarker.getMarker();
            customMarker.setIcon( BitmapDescriptorFactory.fromBitmap(currentBitmap));
            mapHelper.updateMarker(customMarker);

            selectedShop = currentMarker;
        }
    }

    /**
     * Percent is relative to the icon's own size, and the result is truncated to whole pixels with
     * filtering on. A 120x150 icon at 80 percent becomes 96x120.
     */
    private Bitmap scaleMarkerBitmap( Bitmap icon, float percent )
    {
        float scaleValue = ( percent / 100.0f );
        int width = ( int )( icon.getWidth() * scaleValue );
        int height = ( int )( icon.getHeight() * scaleValue );
        return( android.graphics.Bitmap.createScaledBitmap( icon, width, height, true) );
    }

    /**
     * ショップリスト表示
     */
    private void showShopPager() {
        // The method is posted with a delay from MarkerLoadTask, so the fragment may already be
        // detached or hidden when it runs.
        if (getActivity() == null || !isVisible()) {
            return;
        }

        viewPager.removeAllViews();
        if (visibleShops.size() > 0) {
            noShopText.setVisibility(View.GONE);

            // The adapter gets both lists, so page i shows the shop whose marker is markerShops i.
            pagerAdapter = new ShopBannerPagerAdapter(getContext(), visibleShops, markerShops);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(1);
            viewPager.initLayout();
            // Starts on page 0, matching the first marker, which onPostExecute draws at full size.
            viewPager.setCurrentItemInCenter(0);
            viewPager.setBackground(null);
        } else {
            // With no visible shops, the pager area turns white and the not-found message slides
            // in.
            viewPager.setBackgroundColor(Color.rgb(255, 255, 255));
            noShopText.setVisibility(View.VISIBLE);
            noShopText.setAnimation( AnimationUtils.loadAnimation(getContext(), R.anim.fragment_slide_left_enter));
        }

    }

    /**
     * googleMap.clear removes every marker from the map. The selection resets to index 0, which is
     * the shop the next task draws at full size, and isReloading holds back pager-driven
     * highlighting until the user touches the pager.
     */
    private void reloadMarkers() {

        // clear markers and currently selected marker
        googleMap.clear();
        markerShops.clear();
        selectedShop = null;
        selectedPosition = 0;
        isReloading = true;
        new MarkerLoadTask().execute(visibleShops);
    }

    /**
     * Rebuilds visibleShops from allShops using the visible region's bounds. It reloads markers
     * only when the list differs from the previous one, compared in order with ShopInfo.equals, or
     * when it is empty. Panning while the same shops stay in view keeps the current markers and
     * selection.
     */
    private void refreshVisibleShops() {
        activity.updateLocation();
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        int size = allShops.size();
        ArrayList prevList = new ArrayList();
        prevList.addAll(visibleShops);


        visibleShops.clear();
        for (int i = 0; i < size; i++) {
            ShopInfo shop = (ShopInfo)allShops.get(i);
            LatLng latLng = new LatLng(shop.getLatitude(), shop.getLongitude());
            if (bounds.contains(latLng)) {
                visibleShops.add(shop);
            }
        }

        // An empty list reloads on every idle, so the not-found message shows again after each
        // move.
        if (!prevList.equals(visibleShops) || visibleShops.size() == 0) {
            String.valueOf(visibleShops.size());
            if( viewPager != null ) {
                // The pager stays hidden until the reload's delayed step shows it again.
                viewPager.setVisibility(View.GONE);
            }
            noShopText.setVisibility(View.GONE);
            reloadMarkers();
            mapHelper.reset();
        }
    }

    /**
     * Adds one draggable titled marker with the given icon and registers it with the shared
     * mapHelper. The Marker is returned so its icon can be changed later.
     */
    protected Marker addShopMarker( LatLng latlng, Bitmap icon, String shopName )
    {

        MarkerOptions mo = new MarkerOptions()
                .draggable( true )
                .position(latlng)
                .title( shopName );

        mo.icon( BitmapDescriptorFactory.fromBitmap( icon ) );
        Marker marker = googleMap.addMarker( mo );
        
        mapHelper.registerMarker(marker, googleMap);
        
        return( marker );
    }

    /**
     * Returns a bitmap with source drawn over a blurred shadow. Source is fitted, centred, into
     * the area minus the offsets. A second copy shifted by the offsets is drawn with SRC_OUT into
     * an alpha-only bitmap, keeping only the part not covered by the first draw. That mask is
     * painted in shadowColor with the blur, and source is drawn on top. Note that height comes
     * before width in the parameters.
     */
    public Bitmap createShadowBitmap(
            Bitmap source,
            int shadowHeight,
            int shadowWidth,
            int shadowColor,
            int blurRadius,
            float offsetWidth,
            float offsetHeight
    ) {

        Bitmap copySrc = Bitmap.createBitmap( shadowWidth, shadowHeight, Bitmap.Config.ALPHA_8 );

        Matrix matrix = new Matrix();
        RectF rectF1 = new RectF(0, 0, source.getWidth(), source.getHeight());
        RectF rectF2 = new RectF(0, 0, shadowWidth - offsetWidth, shadowHeight - offsetHeight);
        matrix.setRectToRect(rectF1, rectF2, Matrix.ScaleToFit.CENTER);

        Matrix matrixOnly = new Matrix(matrix);
        matrixOnly.postTranslate(offsetWidth, offsetHeight);

        Canvas canvas = new Canvas( copySrc );
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        canvas.drawBitmap(source, matrix, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvas.drawBitmap(source, matrixOnly, paint);

        final BlurMaskFilter blurMaskFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);

        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(shadowColor);
        paint.setMaskFilter(blurMaskFilter);
        paint.setFilterBitmap(true);

        Bitmap shadowBitmap = Bitmap.createBitmap( shadowWidth, shadowHeight, Bitmap.Config.ARGB_8888 );
        Canvas canvasShadow = new Canvas( shadowBitmap );
        // Drawing an ALPHA_8 bitmap uses the paint's colour, so the mask comes out in shadowColor,
        // blurred by the mask filter.
        canvasShadow.drawBitmap(copySrc, 0, 0, paint);

        canvasShadow.drawBitmap(source, matrix, null);
        // The alpha mask is only an intermediate step, so its memory is freed at once.
        copySrc.recycle();

        return shadowBitmap;
    }

    /**
     * Prompts only when both the GPS and the network providers are off. A provider check that
     * throws is treated as disabled. Choosing the positive button opens the system location
     * settings and sets the flag that makes onResume re-centre the map on return.
     */
    public void checkLocationEnabled()
    {
        LocationManager status = ( LocationManager )getContext().getSystemService( Context.LOCATION_SERVICE );
        boolean bIsGPSEnabled = false;
        boolean bIsNetworkEnabled = false;
        try {
            bIsGPSEnabled = status.isProviderEnabled( LocationManager.GPS_PROVIDER );
        }
        catch( Exception e )
        {
            bIsGPSEnabled = false;
        }

        try {
            bIsNetworkEnabled = status.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        } catch( Exception e ) {
            bIsNetworkEnabled = false;
        }

        if( bIsGPSEnabled == false && bIsNetworkEnabled == false ) {
        	String title = getResources().getString( R.string.dialog_confirm );
        	String message = getResources().getString( R.string.app_search_enable_location );
        	String appName = getResources().getString( R.string.app_name );
        	String ok = getResources().getString( R.string.button_location_on );
        	String cancel = getResources().getString( R.string.button_location_off );
        	
            AlertDialog.Builder alertDlg = new AlertDialog.Builder( getContext() );
            alertDlg.setMessage( "＂" + appName + "＂" + message );
            alertDlg.setPositiveButton(ok,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        Intent intent = new Intent(Settings. ACTION_LOCATION_SOURCE_SETTINGS);
                        getContext().startActivity( intent );
                        returnedFromLocationSettings = true;
                    }
                });
            alertDlg.setNegativeButton(cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        // Cancel
                    }
                });
            alertDlg.show();
        }
    }

	/**
	 * マップ初期化
	 */
	protected void initMapCamera() {

        // Runs from onMapReady, so googleMap is set. It fills allShops, moves the camera to the
        // activity's last known position at zoom 12 and registers the camera listeners that drive
        // refreshVisibleShops.
        checkLocationEnabled();

        allShops.clear();
        allShops.addAll(activity.navigationController.getShopList());

		activity.updateLocation();
		LatLng latlng = new LatLng(activity.lastLatitude, activity.lastLongitude );
		googleMap.moveCamera( CameraUpdateFactory.newLatLngZoom( latlng, 12.0f ) );
        googleMap.setOnCameraMoveListener(cameraMoveListener);
        googleMap.setOnCameraIdleListener(cameraIdleListener);

		mapView.onResume();
	}

    /**
     * Captures the hosting activity and display metrics once; a fragment that already has its
     * activity keeps it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "FensaNorMapFragment";

        if (activity == null) {
            activity = (RootActivityImpl) getActivity();
            displayMetrics = getActivity().getResources().getDisplayMetrics();
        }
    }

    /**
     * Returns null when there is no container. A cached rootLayout is detached from its old
     * parent, because a view may have only one parent, and returned at once. That early return
     * skips mapView.onCreate and getMapAsync below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (container == null)
            return null;

        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }

            return rootLayout;
        }

        // The view is built only when no cached layout exists.
        if (rootLayout == null) {
            // The loading dialog shown here is hidden in onResume, either right away or after the
            // delayed location step.
            activity.setLoadingDialog(true);

            rootLayout = ( RelativeLayout )getActivity().getLayoutInflater().inflate(R.layout.fragment_omise_search_map, null);
            rootLayout.setBackgroundColor( Color.rgb(255, 255, 255) );

            // One dp in pixels, times the zoom scale, divided by scaleFactor2, serves as the unit
            // for the margins below. At a density of 2, a zoom of 1.5 and a scaleFactor2 of 1, it
            // is 3 px, so the back button's margin is 12 px.
            int basePadding = ( int )( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics ) * activity.getZoomScale() / activity.scaleFactor2);

            FrameLayout topBar = rootLayout.findViewById( R.id.navigation );
            // couponListReady switches the navigation bar images to a second image folder.
            File barFile = new File( AppSettings.getInstance( activity.getApplicationContext() ).getImageDirectory() + "omiseapp/nav_bar_bg.png" );
            if (activity.couponListReady) {
                barFile = new File( AppSettings.getInstance( activity.getApplicationContext() ).getImageDirectory() + "ofurosearch/nav_bar_bg.png" );
            }

            Bitmap bitmap = BitmapLoader.loadBitmap( barFile.getAbsolutePath() );
            bitmap = scaleForDensity( bitmap );
            topBar.setBackground( new BitmapDrawable( getResources(), bitmap ) );

            titleView = new TextView( getActivity() );
            // The size is truncated to a whole number of sp; a zoom of 1.5 gives 18.
            titleView.setTextSize( ( int )( 12.0f * activity.getZoomScale() ) );
            titleView.setTextColor( Color.rgb(34, 34, 34) );
            titleView.setText( "地図から探す" );
            FrameLayout.LayoutParams titleViewParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            titleViewParams.gravity = Gravity.CENTER;
            titleView.setLayoutParams( titleViewParams );
            topBar.addView( titleView );

            File backFile = new File( AppSettings.getInstance( activity.getApplicationContext() ).getImageDirectory() + "omiseapp/nav_icon_back.png" );
            if (activity.couponListReady) {
                backFile = new File( AppSettings.getInstance( activity.getApplicationContext() ).getImageDirectory() + "ofurosearch/nav_icon_back.png" );
            }
            bitmap = BitmapLoader.loadBitmap( backFile.getAbsolutePath() );
            bitmap = scaleForDensity( bitmap );

            FrameLayout.LayoutParams backLayoutParam = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            backLayoutParam.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            backLayoutParam.leftMargin = basePadding * 4;

            ImageView backButton = new ImageView( getActivity() );
            backButton.setImageBitmap(bitmap);
            backButton.setLayoutParams( backLayoutParam );
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navigateTo(tag, "page_back", null);
                }
            });
            topBar.addView( backButton );

            File listFile = new File( AppSettings.getInstance( activity.getApplicationContext() ).getImageDirectory() + "omiseapp/nav_icon_list.png" );
            if (activity.couponListReady) {
                listFile = new File( AppSettings.getInstance( activity.getApplicationContext() ).getImageDirectory() + "ofurosearch/nav_icon_list.png" );
            }
            bitmap = BitmapLoader.loadBitmap( listFile.getAbsolutePath() );
            bitmap = scaleForDensity( bitmap );

            FrameLayout.LayoutParams listLayoutParam = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            listLayoutParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            listLayoutParam.rightMargin = backLayoutParam.leftMargin;
            ImageView listButton = new ImageView( getActivity() );
            listButton.setImageBitmap(bitmap);
            listButton.setLayoutParams( listLayoutParam );
            listButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isSearchingAll) {
                        isSearchingAll = true;
                        callback.navigateTo( tag, "search_all_app_omise_search", null );
                        activity.setLoadingDialog(true);
                    }
                }
            });
            topBar.addView( listButton );

                viewPager = rootLayout.findViewById(R.id.viewpager);
            // The pager is 20 percent of activity.getScale() high and sits 30 base units above the
            // bottom.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int)( activity.getScale() * 0.20 )
            );
            param.gravity = Gravity.BOTTOM ;
            param.bottomMargin = basePadding * 30;

            viewPager.setLayoutParams(param);
            viewPager.setPageMargin(basePadding * 5);
            viewPager.setOnTouchListener( new View.OnTouchListener()
            {
                private int scrollSlop = 30;
                private int startX;
                private int startY;

                @Override
				public boolean onTouch( View v, MotionEvent e )
                {
                    // Any touch on the pager clears both flags, so the page changes that follow
                    // count as user swipes and move the highlight.
                    markerSelecting = false;
                    isReloading = false;
					switch( e.getAction() )
					{
					case MotionEvent.ACTION_DOWN:
						startX = ( int )e.getRawX();
						startY = ( int )e.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						final int diffX = Math.abs( ( int )e.getRawX() - startX );
						final int diffY = Math.abs( ( int )e.getRawY() - startY );
						// Once a move passes 30 px along its main direction, a vertical drag lets
						// the parent intercept and a horizontal one blocks it. A move of 40 px
						// sideways and 10 px down keeps the gesture in the pager. Returning false
						// leaves the event for the pager to handle.
						if( diffY > diffX && diffY > scrollSlop )
						{   // 上下移動
							viewPager.getParent().requestDisallowInterceptTouchEvent( false );
						}
						else if( diffX > diffY && diffX > scrollSlop )
						{	// 左右移動
							viewPager.getParent().requestDisallowInterceptTouchEvent( true );
						}
						break;
					case	MotionEvent.ACTION_UP:
					{
						viewPager.getParent().requestDisallowInterceptTouchEvent( false );
						break;
					}
					}
					return( false );
				}
			} );
            viewPager.setOnPageChangeListener(pageChangeListener);

            noShopText = rootLayout.findViewById(R.id.text_no_shop_found);
            final FrameLayout.LayoutParams text_no_shop_Param = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                    (int)( activity.getScale() * 0.20 ) );
            text_no_shop_Param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM ;

            noShopText.setLayoutParams(text_no_shop_Param);
            noShopText.setTextSize( ( int )( 14.0f * activity.getZoomScale() ) );
            noShopText.setTextColor( Color.rgb(34, 34, 34) );
            noShopText.setText( getResources().getString(R.string.app_search_map_not_found_shop) );
            noShopText.setVisibility(View.GONE);

            // The pin must load before the default icon, because the icon's size is 80 percent of
            // the pin width. A 50 px pin gives a 40x40 default icon.
            File pinFile = new File( AppSettings.getInstance( activity.getApplicationContext() ).getImageDirectory() + "omiseapp/map_pin.png" );
            pinBitmap = BitmapLoader.loadBitmap( pinFile.getAbsolutePath() );
            pinBitmap = scaleForDensity(pinBitmap);

            File defaultFile = new File( AppSettings.getInstance( activity.getApplicationContext() ).getImageDirectory() + "news/news_list_no_img.png" );
            defaultIcon = BitmapLoader.loadBitmap( defaultFile.getAbsolutePath() );
            defaultIcon = scaleBitmapTo( defaultIcon, (int)( pinBitmap.getWidth() * 0.80 ), (int)( pinBitmap.getWidth() * 0.80 ) );

            // mapView
            mapView = rootLayout.findViewById( R.id.map_view );
        }

        // MapView needs its lifecycle calls forwarded; getMapAsync later calls onMapReady.
        mapView.onCreate( savedInstanceState );
        mapView.getMapAsync( this );

        return( rootLayout );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

		if( rootLayout != null )
		{
			rootLayout = null;
		}
        // mapView is set only while building a new layout, and this call ends its lifecycle.
        mapView.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Passes the low-memory signal on to the MapView, as its lifecycle forwarding needs.
        mapView.onLowMemory();
    }

    /**
     * The my-location layer is enabled only when permission is held, since enabling it without
     * permission throws a SecurityException. The camera is then set up through initMapCamera.
     */
    @Override
    public void onMapReady(GoogleMap map)
    {
        googleMap = map;
        if (CommonMethod.hasLocationPermission(activity)) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.getUiSettings().setMyLocationButtonEnabled( true );
        googleMap.setOnMarkerClickListener( this );
        googleMap.setMinZoomPreference( 1.0f );
        googleMap.getUiSettings().setZoomControlsEnabled( false );

        initMapCamera();
    }

    /**
     * Finds the tapped marker's index in markers, which matches markerShops and the pager. With
     * markerSelecting set, the page change it triggers only updates selectedPosition. The old
     * selection goes to 80 percent and the tapped marker to 100 percent. Returning true consumes
     * the tap, so the map does not move the camera or open the info window itself.
     */
    @Override
    public boolean onMarkerClick(Marker marker)
    {

        final int index = markers.indexOf(marker);
        markerSelecting = true;
        int basePadding = ( int )( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics ) * activity.scaleFactor2);

        mapHelper.reset();

        viewPager.setCurrentItem(index, true);

        ShopMarker previousMarker = selectedShop;
        if (previousMarker != null) {
            Bitmap previousBitmap = scaleMarkerBitmap(iconCache.get(selectedShop.getImageKey()), 80);
            Marker customMarker = selectedShop.getMarker();

            customMarker.setAnchor(0.5f, 1.0f);
            customMarker.setIcon(BitmapDescriptorFactory.fromBitmap(previousBitmap));
        }

        ShopMarker currentMarker = (ShopMarker)markerShops.get(index);
        Bitmap bitmap = iconCache.get(currentMarker.getImageKey());

        Bitmap currentBitmap = scaleMarkerBitmap(bitmap, 100);
        currentMarker.setMarkerIcon(currentBitmap);
        Marker customMarker = currentMarker.getMarker();

        customMarker.setAnchor(0.5f, 1.0f);
        customMarker.setIcon(BitmapDescriptorFactory.fromBitmap(currentBitmap));

        selectedShop = currentMarker;
        return( true );
    }

    @Override
    public boolean onMyLocationButtonClick()
    {
        // Returning false lets the map move the camera to the user's location, which then triggers
        // a camera-idle refresh.
        return( false );
    }

    @Override
    public void onMyLocationClick(Location location)
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pauses the MapView along with the fragment.
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        if (activity != null) {
            // Clears the activity's pending-navigation state and sets the header's left and right
            // icons and their click handlers for this screen.
            activity.hasPendingNav = false;
            activity.clearPendingFlag();
            activity.callCount = 0;

            if (activity.homeFragment != null) {
                activity.homeFragment.setLeftIconState(3);
                activity.homeFragment.setLeftClickListener(3);
                activity.homeFragment.setRightIconState(4);
                activity.homeFragment.setRightClickListener(4);
            }
            if( activity.contentFragment != null ) {
                activity.setContentFragmentVisible(false);
            }
            // After a return from location settings, the loading dialog stays up for 7 seconds
            // while a location fix arrives. The camera then moves only when both coordinates are
            // non-zero, which are treated as "no fix yet".
            if (returnedFromLocationSettings) {
                returnedFromLocationSettings = false;
                activity.setLoadingDialog(true);

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        activity.updateLocation();
                        if (activity.lastLatitude != 0.0 && activity.lastLongitude != 0.0) {
                            LatLng latlng = new LatLng(activity.lastLatitude, activity.lastLongitude );
                            googleMap.moveCamera( CameraUpdateFactory.newLatLng( latlng ) );
                        }
                        activity.setLoadingDialog(false);
                    }
                }, 7 * 1000);
            } else {
                activity.setLoadingDialog(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // The MapView keeps its own state inside the fragment's bundle.
        mapView.onSaveInstanceState( outState );
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the MapView along with the fragment.
        mapView.onStart();
    }
}
