/*
 * Builds a road-service screen where the user picks a position on a Google map, types a short
 * description, and passes both to the next screen. onCreate reads the current position through
 * LocationTracker into the shared latitude and longitude fields. onCreateView then builds the
 * views in addRoadServiceViews and offers the location settings dialog when neither the GPS nor
 * the network provider is enabled. A zero latitude or longitude means no fix, so the error image
 * is shown instead of the map; map taps overwrite both fields, so the next button sends the last
 * tapped point. After the settings screen, onResume refreshes the position after a delay and,
 * given a fix, loads the map through mapReadyCallback.
 */
package app.loadservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.LocationTracker;
import jp.gartador.rakuen.fragment.NavigationFragment;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

public class RoadServiceMapFragment extends AbstractCommonFragment implements com.google.android.gms.maps.OnMapReadyCallback {

    /**
     * Holds the map handed to onMapReady or mapReadyCallback; it stays null until one of them
     * runs.
     */
    GoogleMap googleMap;
    /**
     * latitude and longitude are written by refreshLocation and by map taps, and read by the view
     * code and the next button; 0.0 stands for no fix.
     */
    public double latitude;
    public double longitude;
    MapView mapView;
    Geocoder geocoder;
    /**
     * Raw list holding the last Geocoder result; its first element is cast to Address when read.
     */
    List addresses;
    RelativeLayout rootLayout;
    RootActivityImpl activity;
    FrameLayout roadServiceFrame;
    /**
     * The fragment's argument bundle, extended with ADDRESS_DESCRIPTION and POSITION and passed on
     * to the next screen.
     */
    Bundle arguments;
    Resources resources;
    private LocationTracker locationProvider;
    private Location lastLocation;
    /**
     * Set when the user leaves for the location settings screen; onResume consumes it to run one
     * delayed location refresh.
     */
    boolean pendingLocationSettings = false;

    // 位置情報解除時用 画像
    ImageView errorImage;

    /**
     * Checks the GPS and network providers separately and shows the dialog only when both are off.
     * The positive button opens the system location settings and arms pendingLocationSettings. The
     * negative button just closes the dialog.
     */
    public void showLocationDisabledDialog() {
        LocationManager lm = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = false;
        boolean isNetworkEnabled = false;

        // GPSが有効か？
        try{
            // An exception here leaves the flag false, so a failing check counts as a disabled
            // provider.
            isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        // ネットワーク経由が有効か？
        try{
            isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {

        }

        // GPS もネットワーク経由もダメな場合
        if(!isGpsEnabled && !isNetworkEnabled) {
            // ダイアログを表示して位置情報設定画面へ遷移
            String dialog_title = resources.getString(R.string.dialog_confirm);
            String dialog_message = resources.getString(R.string.zuttoride_enable_location);;
            String button_setting = resources.getString(R.string.button_location_on);
            String button_ignore = resources.getString(R.string.button_location_off);

            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setMessage(dialog_message);
            alert.setPositiveButton(button_setting, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 位置設定画面へ移動
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(intent);
                    // The flag is raised after the settings activity starts, so it is already set
                    // when this fragment's onResume runs on return.
                    pendingLocationSettings = true;
                }
            });
            alert.setNegativeButton(button_ignore, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.show();
        }
    }

    /**
     * Fills roadServiceFrame from top to bottom: a header bar image with a title, then the map or
     * error image, then a footer with the input field and next button. Vertical offsets are
     * fractions of activity.getScale(), and each bitmap is resized by getZoomScale() when that is
     * not 1. roadServiceFrame and mapView must be bound before the call, as onCreateView does.
     */
    public void addRoadServiceViews(){
        // -1 and -2 are the values of ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT, giving
        // a full-width frame whose height wraps its children.
        int screenWidth = -1;
        int screenHeight = -2;
        FrameLayout.LayoutParams rootFrameParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        roadServiceFrame.setLayoutParams(rootFrameParams);

        int leftMargin = 0;
        int rightMargin = 0;
        int topMargin = 0;
        String imageBasePath = AppSettings.getInstance(getContext()).getImageDirectory();
        String fileName = imageBasePath + "roadservice/roadservice_bar.png";
        Bitmap imageBitmap = BitmapLoader.loadBitmap(new File(fileName).getAbsolutePath());
        // A zoom of 1.5 on a 200 by 40 bitmap requests a 300 by 60 result; the width and height
        // products are passed as the new size.
        if (activity.getZoomScale() != 1)
            imageBitmap = CommonMethod.scaleBitmap(imageBitmap, activity.getZoomScale() * imageBitmap.getWidth(), activity.getZoomScale() * imageBitmap.getHeight());
        ImageView imageView =new ImageView(getActivity()) ;
        imageView.setImageBitmap(imageBitmap);
        // ImageViewのレイアウトを作成
        FrameLayout.LayoutParams linkParams1 = new FrameLayout.LayoutParams((int) activity.getScale(), imageBitmap.getHeight());
        linkParams1.gravity = Gravity.CENTER_HORIZONTAL;
        linkParams1.leftMargin = leftMargin;
        linkParams1.rightMargin = rightMargin;
        // ImageViewへレイアウトをセット
        imageView.setLayoutParams(linkParams1);
        roadServiceFrame.addView(imageView);

        TextView bundleLinkTV = new TextView(getActivity());
        bundleLinkTV.setText(R.string.title_road_service);

        // setTextSize takes scaled pixels here, so a zoom of 1.5 gives a 24 sp title.
        float font = activity.getZoomScale() * 16;
        bundleLinkTV.setTextSize(font);
        bundleLinkTV.setTextColor(Color.rgb(47, 47, 47));
        bundleLinkTV.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The title sits 13 percent of the scale below the top, for example 93 px when the scale
        // is 720.
        textParams.topMargin = (int)(activity.getScale() * 0.13);
        textParams.gravity = Gravity.CENTER_HORIZONTAL;
        bundleLinkTV.setLayoutParams(textParams);
        roadServiceFrame.addView(bundleLinkTV);

        // ERROR BLOCK
        fileName = imageBasePath + "roadservice/roadservice_error.png";
        imageBitmap = BitmapLoader.loadBitmap(new File(fileName).getAbsolutePath());
        if (activity.getZoomScale() != 1)
            imageBitmap = CommonMethod.scaleBitmap(imageBitmap, activity.getZoomScale() * imageBitmap.getWidth(), activity.getZoomScale() * imageBitmap.getHeight());

        leftMargin = 0;
        rightMargin = 0;
        // The map and the error image share this top margin so either one fills the same slot, for
        // example 158 px at a scale of 720.
        topMargin = (int)(activity.getScale() * 0.22);

        // The map takes its height from the error bitmap, so swapping between the two keeps the
        // layout height unchanged.
        FrameLayout.LayoutParams mapParams = new FrameLayout.LayoutParams(screenWidth, imageBitmap.getHeight());
        mapParams.topMargin = topMargin;
        mapParams.bottomMargin = 0;
        mapView.setLayoutParams(mapParams);

        // Error Image
        errorImage = new ImageView(getActivity()) ;
        errorImage.setImageBitmap(imageBitmap);
        // ImageViewのレイアウトを作成
        FrameLayout.LayoutParams linkParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linkParams.topMargin = topMargin;
        // ImageViewへレイアウトをセット
        errorImage.setLayoutParams(linkParams);
        roadServiceFrame.addView(errorImage);

        // refreshLocation writes 0.0 to both fields when no Location is returned, so a zero in
        // either field selects the error image.
        if ((latitude == 0) || (longitude == 0)) {
            errorImage.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
        }
        else {

            // The map is requested only when there is a fix; this fragment's own onMapReady then
            // places the marker.
            mapView.getMapAsync((OnMapReadyCallback) this);
            mapView.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.GONE);
        }

        // Footer SEGMENT
        FrameLayout footerFrameLayout = new FrameLayout(getActivity());
        screenWidth = -1;
        screenHeight = -2;
        FrameLayout.LayoutParams footerFrameParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        footerFrameLayout.setLayoutParams(footerFrameParams);

        FrameLayout.LayoutParams inputFrameParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The input frame is pushed 1.07 times the scale down, for example 770 px at a scale of
        // 720, below the map slot.
        inputFrameParams1.topMargin = (int)(activity.getScale() * 1.07);
        inputFrameParams1.gravity = Gravity.CENTER_HORIZONTAL;
        FrameLayout inputFrame = new FrameLayout(getActivity());
        inputFrame.setLayoutParams(inputFrameParams1);
        imageBasePath = AppSettings.getInstance(getContext()).getImageDirectory();
        fileName = imageBasePath + "roadservice/roadservice_input.png";
        imageBitmap = BitmapLoader.loadBitmap(new File(fileName).getAbsolutePath());
        if (activity.getZoomScale() != 1)
            imageBitmap = CommonMethod.scaleBitmap(imageBitmap, activity.getZoomScale() * imageBitmap.getWidth(), activity.getZoomScale() * imageBitmap.getHeight());
        imageView =new ImageView(getActivity()) ;
        imageView.setImageBitmap(imageBitmap);
        // ImageViewのレイアウトを作成
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // ImageViewへレイアウトをセット
        imageView.setLayoutParams(imageParams);
        inputFrame.addView(imageView);

        final EditText inputField = new EditText(getActivity());
        inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        inputField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        inputField.setLines(1);
        inputField.setBackground(null);
        inputField.setHint(R.string.road_service_input);

        InputFilter[] filters = new InputFilter[1];
        // The length filter caps input at 40 characters and truncates longer pasted text.
        filters[0] = new InputFilter.LengthFilter(40);
        inputField.setFilters(filters);

        font = activity.getZoomScale() * 14;
        inputField.setTextSize(font);
        inputField.setHintTextColor(Color.rgb(151, 151, 151));

        // Only the key-down of Enter is handled: it darkens the hint, hides the soft keyboard and
        // resets the text to its own string. Returning true consumes the event, so the field does
        // not act on Enter itself.
        inputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // ENTERキーの押下を判定
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    inputField.setHintTextColor(Color.rgb(34, 34, 34));
                    InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
                    SpannableStringBuilder buf = (SpannableStringBuilder)inputField.getText();

                    String text = inputField.getText().toString();
                    inputField.setText(text);

                    return true;
                }
                return false;
            }
        });

        // The field is 90 percent of the scale wide with a 3.5 percent left margin, for example
        // 648 px wide and 25 px in at a scale of 720.
        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams((int)(activity.getScale() * .9), FrameLayout.LayoutParams.WRAP_CONTENT);
        inputParams.gravity = Gravity.CENTER_VERTICAL;
        inputParams.leftMargin = (int)(activity.getScale() * 0.035);
        inputField.setLayoutParams(inputParams);

        inputFrame.addView(inputField);

        footerFrameLayout.addView(inputFrame);
        // NEXT BUTTON
        imageBasePath = AppSettings.getInstance(getContext()).getImageDirectory();
        fileName = imageBasePath + "roadservice/roadservice_map_btn_next.png";
        imageBitmap = BitmapLoader.loadBitmap(new File(fileName).getAbsolutePath());
        if (activity.getZoomScale() != 1)
            imageBitmap = CommonMethod.scaleBitmap(imageBitmap, activity.getZoomScale() * imageBitmap.getWidth(), activity.getZoomScale() * imageBitmap.getHeight());
        imageView =new ImageView(getActivity()) ;
        imageView.setImageBitmap(imageBitmap);

        FrameLayout.LayoutParams linkParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        linkParams2.gravity = Gravity.CENTER_HORIZONTAL;
        // The button sits 1.24 times the scale down, with a bottom margin of 10 percent of the
        // scale.
        linkParams2.topMargin = (int)(activity.getScale() * 1.24);
        linkParams2.bottomMargin = (int)(activity.getScale() * 0.1);
        // Only for a scale of exactly 768 or 480 the bottom margin grows to 16 percent, for
        // example from 76 px to 122 px at 768.
        if ((activity.getScale() == 768) || (activity.getScale() == 480))
            linkParams2.bottomMargin = (int)(activity.getScale() * 0.16);


        // ImageViewへレイアウトをセット
        imageView.setLayoutParams(linkParams2);

        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Text and coordinates are read at click time, so the last map tap wins; POSITION
                // joins the two doubles with a comma, for example "35.0,139.5".
                arguments.putString("ADDRESS_DESCRIPTION", inputField.getText().toString());
                arguments.putString("POSITION", latitude + "," + longitude);

                // 次画面への遷移
                activity.navigateTo(tag, "move_road_service_input_common", arguments);
            }
        });
        footerFrameLayout.addView(imageView);

        roadServiceFrame.addView(footerFrameLayout);
    }

    /**
     * Creates a new LocationTracker on each call and asks it once for a location; a null result
     * sets both coordinates to 0.0, which the view code reads as no fix.
     */
    public void refreshLocation() {
        // 現在地取得
        this.locationProvider = new LocationTracker(getContext());

        // 現在地情報を取得
        this.lastLocation = this.locationProvider.requestLocation();

        // 緯度・経度を取得
        if (lastLocation != null) {
            this.latitude = this.lastLocation.getLatitude();
            this.longitude = this.lastLocation.getLongitude();
        } else {
            this.latitude = 0.0;
            this.longitude = 0.0;
        }
    }

    /**
     * Sets the tag, adds FLAG_NOT_TOUCH_MODAL to the host window, and caches the activity, its
     * resources and the arguments. It reads the position before onCreateView, so
     * addRoadServiceViews can choose between the map and the error image. The host activity must
     * be a RootActivityImpl for the cast to succeed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "RoadServiceMapCommonFragment";

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        activity =(RootActivityImpl) getActivity();
        resources = activity.getResources();
        arguments = getArguments();
        // The loading dialog stays on until onCreateView has built the views and turns it off.
        activity.setLoadingDialog(true);
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        refreshLocation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built on a fresh creation, and also on a restore, where this new instance has
        // no rootLayout or mapView yet. mapView.onCreate still runs below.
        if (savedInstanceState == null || rootLayout == null) {
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_road_service_map, null);
            rootLayout.setBackgroundColor(Color.WHITE);

            // フレームバインド
            ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
            roadServiceFrame = scrollView.findViewById(R.id.road_service_frame);

            mapView = rootLayout.findViewById(R.id.mapview);

            addRoadServiceViews();

            // The dialog is shown after the views are built, so the error image is already in
            // place behind it.
            showLocationDisabledDialog();
            activity.setLoadingDialog(false);
        }
        // Forwards the saved state to the MapView, as the MapView lifecycle requires.
        mapView.onCreate(savedInstanceState);

        return rootLayout;
    }

    @Override
    public void onPause() {
        // The MapView is paused before the fragment itself.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Both fields are null-checked because onCreateView may not have run before destruction;
        // clearing rootLayout releases its child views.
        if (mapView != null)
            mapView.onDestroy();
        // メンバ変数のViewGroupのリソースを解放する
        if(rootLayout != null){
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }




    /**
     * Returns early if the fragment has no context any more. Otherwise it sets a normal map type,
     * installs a tap listener, geocodes the current position and puts a marker with the first
     * address line on it at zoom 15. The one-element address array lets the anonymous listener
     * write the snippet, and it is shared by the initial lookup and every later tap.
     */
    @Override
    public void onMapReady(GoogleMap map) {

        if (this.getContext() == null)
            return;

        MapsInitializer.initialize(this.getContext());

        final String[] address = {null};
        googleMap = map;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng tapPoint) {
                // Clearing first removes the previous marker, so the map shows one marker at a
                // time.
                googleMap.clear();

                try {
                    // 最大取得数：1
                    latitude = tapPoint.latitude;
                    longitude = tapPoint.longitude;
                    // Asks for at most one address; an IOException is logged through Sentry, and
                    // the marker is still added with whatever snippet the array holds.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses.size() > 0) {
                        address[0] = ((Address)addresses.get(0)).getAddressLine(0);
                    }
                } catch (IOException ioException) {
                    SentryLogcatAdapter.e(tag, "IOException occurred:", ioException);
                }

                googleMap.addMarker(new MarkerOptions().position(tapPoint).title("Location").snippet(address[0]));
                // Centres on the tapped point at zoom 15 with north up; moveCamera jumps without
                // animation.
                CameraPosition cameraPosition = new CameraPosition.Builder().target(tapPoint).zoom(15).bearing(0).build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }
        });

        try {
            // The same one-result lookup as for a tap, run once for the position read by
            // refreshLocation.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses.size() > 0) {
                address[0] = ((Address)addresses.get(0)).getAddressLine(0);
            }
        } catch (IOException ioException) {
            SentryLogcatAdapter.e(tag, "IOException occurred:", ioException);
        }

        googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("Location").snippet(address[0]));
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(15).bearing(0).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Repeats the steps of onMapReady and then calls addRoadServiceViews. onResume passes it to
     * getMapAsync after the delayed refresh finds a fix.
     */
    OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback(){

        @Override
        public void onMapReady(GoogleMap map) {

            if (RoadServiceMapFragment.this.getContext() == null)
                return;

            MapsInitializer.initialize(RoadServiceMapFragment.this.getContext());

            final String[] address = {null};
            googleMap = map;
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng tapPoint) {
                    googleMap.clear();

                    try {
                        // 最大取得数：1
                        latitude = tapPoint.latitude;
                        longitude = tapPoint.longitude;
                        addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        if (addresses.size() > 0) {
                            address[0] = ((Address) addresses.get(0)).getAddressLine(0);
                        }
                    } catch (IOException ioException) {
                        SentryLogcatAdapter.e(tag, "IOException occurred:", ioException);
                    }
                    googleMap.addMarker(new MarkerOptions().position(tapPoint).title("Location").snippet(address[0]));
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(tapPoint).zoom(15).bearing(0).build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });

            try {
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses.size() > 0) {
                    address[0] = ((Address) addresses.get(0)).getAddressLine(0);
                }
            } catch (IOException ioException) {
                SentryLogcatAdapter.e(tag, "IOException occurred:", ioException);
            }

            googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("Location").snippet(address[0]));
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(15).bearing(0).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            addRoadServiceViews();
        }
    };

    /**
     * Starts the MapView together with the fragment.
     */
    @Override
    public void onStart() {
        super.onStart();

        // マップViewのライフサイクルに合わせる
        mapView.onStart();
    }

    /**
     * Resumes the MapView, then, when the activity is set, clears its pending flag, sets
     * callCount, configures the home side icons, shows the content fragment and handles a return
     * from location settings.
     */
    @Override
    public void onResume() {
        super.onResume();

        mapView.onResume();

        if (activity == null)
            return;

        activity.clearPendingFlag();

        activity.callCount = 7;

        if(activity.homeFragment != null){
            // A leftNavigation of zero or more is used as the icon and click action for side 0; a
            // negative value falls back to icon state 1 and listener 1. The right side works the
            // same way with side 1 and fallback 2.
            if(leftNavigation >= 0){
                activity.homeFragment.setSideIcon(leftNavigation, 0);
                activity.homeFragment.setSideClickAction(leftNavigation, 0);
            }else{
                activity.homeFragment.setLeftIconState(1);
                activity.homeFragment.setLeftClickListener(1);
            }
            if(rightNavigation >= 0){
                activity.homeFragment.setSideIcon(rightNavigation, 1);
                activity.homeFragment.setSideClickAction(rightNavigation, 1);
            }else{
                activity.homeFragment.setRightIconState(2);
                activity.homeFragment.setRightClickListener(2);
            }
        }

        if(activity.contentFragment != null){
            activity.setContentFragmentVisible(true);
        }

        // This flag is set only when the user taps the settings button in the location-disabled
        // dialog. It is cleared here, so the delayed refresh below runs once per return.
        if (pendingLocationSettings)
        {
            pendingLocationSettings = false;
            activity.setLoadingDialog(true);
            // The 7000 ms delay gives the location provider time to start after the user returns
            // from the system settings screen, before requestLocation is asked again. The runnable
            // turns off the loading dialog turned on just above.
            new Handler().postDelayed(new Runnable( ) {  public void run( ) {
                activity.setLoadingDialog(false);
                // The loading dialog is dismissed first, so it goes away even when the fragment's
                // view was destroyed during the delay.
                if (getView() == null)
                    return;
                refreshLocation();
                // Uses the same zero test as addRoadServiceViews; with a fix, the map is loaded
                // through mapReadyCallback.
                if ((latitude == 0) || (longitude == 0)) {
                    mapView.setVisibility(View.GONE);
                    errorImage.setVisibility(View.VISIBLE);
                }
                else {
                    mapView.setVisibility(View.VISIBLE);
                    errorImage.setVisibility(View.GONE);
                    mapView.getMapAsync(mapReadyCallback);
                }
            }
            }, 7000);
        }

        if(activity != null && activity.homeFragment != null){
            activity.setContentFragmentVisible(true);
        }
    }

}
