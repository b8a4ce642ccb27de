/*
 * Shows a road-service screen with a map pin at the device's location, a one-line text field
 * capped at 40 characters and a next button that navigates onward. onCreate reads a location into
 * latitude/longitude, and onCreateView inflates the layout and calls buildLayout, which shows the
 * map when both coordinates are nonzero and an error image otherwise. onCreateView then either
 * checks that location providers are on or asks for location permission. The map callbacks geocode
 * the coordinates for the pin's snippet, centre the camera, and let taps move the pin. onResume
 * re-reads the location (directly, after a permission request, or 7000 ms after a return from the
 * location settings) and requests the map again through mapReadyCallback, which rebuilds the
 * layout and hides the loading dialog.
 */
package app.roadservice;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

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
import jp.gartador.rakuen.common.method.AlertDialogHelper;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.LocationTracker;

import app.storage.BitmapLoader;

/**
 * ロードサービス地図画面
 */
public class RoadServiceMapFragment extends AbstractCommonFragment
		implements OnMapReadyCallback {
	/**
	 * Host activity, cast in onCreate; supplies scale factors, file paths, navigation and the
	 * loading dialog for every other method here.
	 */
	public RootActivityImpl activity;
	Resources resources;
	public RelativeLayout rootView;
	Geocoder geocoder;
	GoogleMap googleMap;
	/**
	 * Last geocoder result; it is a raw List, so elements are cast to Address where they are read.
	 */
	List addresses;
	/**
	 * Pin coordinates, written by updateLocation, by map taps and by the permission dialog's
	 * negative branch; wherever they are checked, the map is shown only when both are nonzero, so
	 * 0 in either one selects the error image.
	 */
	public double latitude, longitude;
	private Location location; // 位置情報
	FrameLayout roadServiceFrame;
	public EditText inputEditText;
	MapView mapView;
	ImageView errorImage;
	/**
	 * Replaced by a new tracker on every updateLocation call.
	 */
	private LocationTracker locationProvider;
	/**
	 * Set when the user opens the location settings from checkLocationEnabled; onResume clears it
	 * and schedules a delayed location re-read.
	 */
	boolean returningFromSettings = false;

	/**
	 * Saved state from the onCreateView call that built the views; buildLayout hands it to
	 * mapView.onCreate each time it runs.
	 */
	Bundle savedState;

	/**
	 * True from requestPermissions until the next onResume, which replays the stored callback; it
	 * also stops onPositive from requesting again while a request is outstanding.
	 */
	private boolean permissionRequested = false;
	/**
	 * The confirm dialog's callback, stored before the permission request so onResume can call its
	 * onPositive once permission is present.
	 */
	private AlertDialogHelper.DialogCallback pendingGrantedCallback = null;
	private AlertDialogHelper.DialogCallback pendingDeniedCallback = null;
	/**
	 * Created on the first permission prompt and reused on later view builds.
	 */
	private AlertDialogHelper permissionDialog = null;

	/**
	 * Used by the resume and permission paths; it sets the same pin and camera as onMapReady, then
	 * also rebuilds the layout and hides the loading dialog.
	 */
	OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
		@Override
		public void onMapReady(GoogleMap mMap) {
			// コンテキストが無い場合は何もしない
			if(getContext()==null){
				return;
			}

			// Initialises the Maps SDK so the camera and marker factories below can be used.
			MapsInitializer.initialize(getContext());

			// One-element array so the anonymous tap listener can write the snippet text; it stays
			// null until a geocode succeeds, and a tap whose lookup fails or finds nothing keeps
			// the previous address.
			final String[] markerString = new String[] { null };


			googleMap = mMap;

			// 地図のタイプ。
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			// 初期の設定
			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng point) {
					// ピンを立て直す.
					googleMap.clear();

					// Coordinates are stored before geocoding, so the tapped point is kept even if
					// the lookup throws.
					try {
						latitude = point.latitude;
						longitude = point.longitude;
						// Asks for at most one address; an IOException only logs, and the marker
						// is still added.
						addresses = geocoder.getFromLocation(latitude,
								longitude, 1);
						if (addresses != null && !addresses.isEmpty()) {
							markerString[0] = ((Address) addresses.get(0)).getAddressLine(0);
						}
					} catch (IOException e) {
						SentryLogcatAdapter.e(tag, "IOException occurred:", e);
					}
					googleMap.addMarker(new MarkerOptions().position(point)
							.title("Location").snippet(markerString[0]));

					// Zoom 15 with bearing 0 keeps the view north-up; no tilt is set.
					CameraPosition cameraPos = CameraPosition.builder()
							.target(point) // 緯度と経度を指定します。
							.zoom(15) // ズームレベルを設定します
							.bearing(0) // 地図の傾き（０が北を表した状態）
							.build();

					googleMap.moveCamera(CameraUpdateFactory
							.newCameraPosition(cameraPos));
				}
			});

			// Places the initial pin at the current latitude/longitude using the same lookup as a
			// tap.
			try {
				addresses = geocoder.getFromLocation(latitude,
						longitude, 1);
				if (addresses != null && !addresses.isEmpty()) {
					markerString[0] = ((Address) addresses.get(0)).getAddressLine(0);
				}
			} catch (IOException e) {
				SentryLogcatAdapter.e(tag, "IOException occurred:", e);
			}

			googleMap.addMarker(new MarkerOptions()
					.position(new LatLng(latitude, longitude)).title("Location")
					.snippet(markerString[0]));

			CameraPosition cameraPos = CameraPosition.builder()
					.target(new LatLng(latitude, longitude)) // 緯度と経度を指定します。
					.zoom(15) // ズームレベルを設定します
					.bearing(0) // 地図の傾き（０が北を表した状態）
					.build();

			googleMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(cameraPos));

			// buildLayout is called again once the map is ready, replacing the title, error and
			// input views it added to roadServiceFrame before.
			buildLayout();

			// Hides the loading dialog shown by onCreate or by onResume's settings path.
			activity.setLoadingDialog(false);

		}
	};

	/**
	 * Returns silently when either the GPS or the network provider is on; otherwise offers to open
	 * the system location settings.
	 */
	public void checkLocationEnabled() {
		boolean gps_enabled = false;
		boolean network_enabled = false;

		// Needs a non-null context; it is called from onCreateView while the fragment is attached.
		LocationManager lm = (LocationManager) getContext().getSystemService(getContext().LOCATION_SERVICE);

		try{
			// An exception from either provider query leaves that flag false, so it counts as
			// disabled.
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}catch(Exception ex3){}
		try{
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}catch(Exception ex2){}

		if (gps_enabled || network_enabled) {
            return;
        }

        String sMessage= resources.getString(R.string.zuttoride_enable_location);
		String sButtonEnable =  resources.getString(R.string.button_location_on);
		String sButtonDisable =  resources.getString(R.string.button_location_off);
		AlertDialog.Builder AlertDialogBuilder = new AlertDialog.Builder(getContext());
		//ダイアログメッセージ
		AlertDialogBuilder.setMessage(sMessage);
		//ボタン設置
		AlertDialogBuilder.setPositiveButton(sButtonEnable, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the system location source screen; the flag set next makes onResume
				// re-read the location after the user comes back.
				Intent gpsOptionsIntent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				getContext().startActivity(gpsOptionsIntent);
				returningFromSettings = true;
			}
		});
		// Declining leaves the coordinates and the current map or error view unchanged.
		AlertDialogBuilder.setNegativeButton(sButtonDisable, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//何もしない
			}
		});
		//表示
		AlertDialogBuilder.show();

    }

	/**
	 * Builds the title bar, map or error image, input field and next button inside
	 * roadServiceFrame. Each call first removes the views an earlier call added.
	 */
	public void buildLayout() {

		// 各パーツの読込
		roadServiceFrame.removeAllViews();

		// Each call first empties roadServiceFrame so repeated builds do not stack duplicate
		// views.
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		roadServiceFrame.setLayoutParams(frameLayoutParams);

		// タイトルバーの表示
		Bitmap bitmap;

		// Images come from the app files directory; each is rescaled only when the zoom scale
		// differs from 1.0, e.g. a 600x80 bitmap at zoom 1.5 becomes 900x120.
		bitmap = BitmapLoader.loadBitmap(new File(activity.getAppFilesPath()
				+ "zuttoride/roadservice_bar.png").getAbsolutePath());

		float pang_scale = 1.0f;
		// 画面解像度比率計算
		if (activity.getZoomScale() != pang_scale) {
			bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth()
					* activity.getZoomScale(), bitmap.getHeight()
							* activity.getZoomScale());
		}

		ImageView titleImage = new ImageView(getActivity());
		titleImage.setImageBitmap(bitmap);
		// Width is the full getScale() value and height the scaled bitmap height; the vertical
		// offsets below are also fractions of getScale(), e.g. with 1000 the title text sits at
		// 130 px, the map and error image at 220, the input at 1070 and the button at 1240.
		FrameLayout.LayoutParams titleImageLayoutParams = new FrameLayout.LayoutParams(
			(int) (1.0f * activity.getScale()), bitmap.getHeight());
		titleImageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		titleImage.setLayoutParams(titleImageLayoutParams);
		roadServiceFrame.addView(titleImage);

		TextView titleTextView = new TextView(getActivity());
		titleTextView.setText(R.string.title_road_service);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		// Title text is black for a Mybike login and blue (0, 90, 177) otherwise.
		if(activity.isMybikeLogin){
			titleTextView.setTextColor(Color.rgb(0, 0, 0));
		}else {
			titleTextView.setTextColor(Color.rgb(0, 90, 177));
		}
		FrameLayout.LayoutParams titleTextViewLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		titleTextViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		titleTextViewLayoutParams.topMargin = (int) (0.13 * activity.getScale());
		titleTextView.setLayoutParams(titleTextViewLayoutParams);
		roadServiceFrame.addView(titleTextView);

		// エラー表示
		bitmap = BitmapLoader.loadBitmap(new File(activity.getAppFilesPath()
				+ "zuttoride/roadservice_error.png").getAbsolutePath());

		// 画面解像度比率計算
		if (activity.getZoomScale() != pang_scale) {
			bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth()
					* activity.getZoomScale(), bitmap.getHeight()
							* activity.getZoomScale());
		}

		// The MapView lives in the inflated layout, so its lifecycle calls are forwarded here on
		// every build.
		mapView.onCreate(savedState);
		mapView.onResume();

		FrameLayout.LayoutParams mapViewLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, bitmap.getHeight());
		mapViewLayoutParams.topMargin = (int) (0.22 * activity.getScale());
		mapView.setLayoutParams(mapViewLayoutParams);

		errorImage = new ImageView(getActivity());
		errorImage.setImageBitmap(bitmap);

		FrameLayout.LayoutParams errorImageLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		errorImageLayoutParams.topMargin = (int) (0.22 * activity.getScale());
		errorImage.setLayoutParams(errorImageLayoutParams);

		roadServiceFrame.addView(errorImage);

		// Both coordinates must be nonzero to show the map; getMapAsync(this) leads to onMapReady,
		// which does not rebuild the layout.
		if ((latitude != 0) && (longitude != 0)) {
			mapView.getMapAsync(this);
			mapView.setVisibility(View.VISIBLE);
			errorImage.setVisibility(View.GONE);
		} else {
			errorImage.setVisibility(View.VISIBLE);
			mapView.setVisibility(View.GONE);
		}

		// 最下部のフレーム
		FrameLayout inputFrameLayout = new FrameLayout(getActivity());
		FrameLayout.LayoutParams inputFrameLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		inputFrameLayout.setLayoutParams(inputFrameLayoutParams);

		// フレーム
		FrameLayout inputSubFrameLayout = new FrameLayout(getActivity());
		FrameLayout.LayoutParams inputSubFrameLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		inputSubFrameLayoutParams.topMargin = (int) (1.07 * activity.getScale());
		inputSubFrameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		inputSubFrameLayout.setLayoutParams(inputSubFrameLayoutParams);

		// The input background is read from the common directory rather than the app files path
		// used by the other images.
		bitmap = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath()
				+ "zuttoride/roadservice_input.png").getAbsolutePath());

		Bitmap scaledBitmap = bitmap;
		pang_scale = 1.0f;
		// 画面解像度比率計算
		if (activity.getZoomScale() != pang_scale) {
			scaledBitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth()
					* activity.getZoomScale(), bitmap.getHeight()
							* activity.getZoomScale());

		}

		ImageView titleInputImage = new ImageView(getActivity());
		titleInputImage.setImageBitmap(scaledBitmap);
		FrameLayout.LayoutParams titleInputImageLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		titleInputImage.setLayoutParams(titleInputImageLayoutParams);
		inputSubFrameLayout.addView(titleInputImage);

		// 入力欄
		inputEditText = new EditText(getActivity());
		// A single-line text type plus setLines(1) keeps the field to one line.
		inputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		inputEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		//１行に制御
		inputEditText.setLines(1);

		//下線を消す
		inputEditText.setBackground(null);

		//hint
		inputEditText.setHint(R.string.road_service_input);//1行入力

		//入力制限
		InputFilter[] filters = new InputFilter[1];

		// LengthFilter caps the text at 40 characters; longer typed or pasted input is truncated.
		filters[0] = new InputFilter.LengthFilter(40);

		inputEditText.setFilters(filters);

		inputEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		inputEditText.setHintTextColor(Color.rgb(151, 151, 151));

		// edittextにlistenerを割り当て
		inputEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only an Enter key-down is handled; any other key returns false so the EditText
                // processes it normally.
                if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }

                // キーボードを閉じる
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                SpannableStringBuilder editText = (SpannableStringBuilder) inputEditText.getText();

                String text = inputEditText.getText().toString();

                // Writes the field's own text back as a plain string, replacing its content.
                inputEditText.setText(text);

                // Returning true consumes Enter, so the default Enter handling does not run.
                return true;
            }
		});

		// Field width is 0.9 of getScale() with a 0.035 left margin, placed over the input
		// background image.
		FrameLayout.LayoutParams inputEditTextLayoutParams = new FrameLayout.LayoutParams(
				(int) (0.9 * activity.getScale()),
				FrameLayout.LayoutParams.WRAP_CONTENT);

		inputEditTextLayoutParams.leftMargin = (int) (0.035 * activity.getScale());
		inputEditTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		inputEditText.setLayoutParams(inputEditTextLayoutParams);
		inputSubFrameLayout.addView(inputEditText);

		inputFrameLayout.addView(inputSubFrameLayout);

		// ボタン
		bitmap = BitmapLoader.loadBitmap(new File(activity.getAppFilesPath()
				+ "zuttoride/roadservice_map_btn_next.png").getAbsolutePath());

		Bitmap scaledButtonBitmap = bitmap;
		pang_scale = 1.0f;
		// 画面解像度比率計算
		if (activity.getZoomScale() != pang_scale) {
			scaledButtonBitmap = CommonMethod.scaleBitmap(bitmap,
					bitmap.getWidth() * activity.getZoomScale(),
					bitmap.getHeight() * activity.getZoomScale());

		}

		ImageView buttonImage = new ImageView(getActivity());

		buttonImage.setImageBitmap(scaledButtonBitmap);

		FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		// The button's bottom margin of 0.22 of getScale() leaves space below it inside the scroll
		// view.
		buttonLayoutParams.topMargin = (int) (1.24 * activity.getScale());

		buttonLayoutParams.bottomMargin = (int) (0.22 * activity.getScale());

		buttonImage.setLayoutParams(buttonLayoutParams);

		buttonImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigates with the action key "move_road_service_input" and no argument.
				activity.navigateTo(tag, "move_road_service_input", null);
            }
		});

		inputFrameLayout.addView(buttonImage);

		roadServiceFrame.addView(inputFrameLayout);
	}

	/**
	 * Builds a new tracker on each call; a null result sets both coordinates to 0, which makes the
	 * map paths show the error image.
	 */
	public void updateLocation() {
		locationProvider = new LocationTracker(getContext());

		// 位置情報を取得.
		location = locationProvider.requestLocation();

		if(location != null){
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}else{
			latitude = 0;
			longitude = 0;
		}
	}

	/**
	 * Runs before onCreateView, so buildLayout already knows whether a location was found.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "RoadServiceMapFragment";

		activity = (RootActivityImpl) getActivity();

		resources = getActivity().getResources();

		// The loading dialog stays up until onCreateView finishes or a map callback hides it.
		activity.setLoadingDialog(true);

		// The geocoder uses the device's default locale, so snippet addresses follow its language.
		geocoder = new Geocoder(getActivity(), Locale.getDefault());

		updateLocation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Views are built when there is no saved state or no rootView yet; otherwise the
		// existing rootView is returned.
		if(savedInstanceState==null || rootView==null){

			// Views are rebuilt when there is no saved state or no rootView yet; otherwise the
			// existing rootView is returned unchanged.
			savedState = savedInstanceState;

			// Inflated without a parent; onDestroy clears rootView so a later view creation
			// inflates again.
			rootView = (RelativeLayout) this.getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_road_service_map, null);

			rootView.setBackgroundColor(0xFFFFFFFF);

			ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);

			roadServiceFrame = (FrameLayout) scrollView.findViewById(R.id.road_service_frame);
			mapView = (MapView) rootView.findViewById(R.id.mapview);

			buildLayout();

			// With permission, only the providers are checked; without it, a confirm dialog asks
			// before any system permission request.
			if (CommonMethod.hasLocationPermission(activity)) {
				checkLocationEnabled();
			} else {
				if (permissionDialog == null) {
					permissionDialog = new AlertDialogHelper(getContext());
				}
				String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
				String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
				String positive = getActivity().getResources().getString(R.string.dialog_button_yes);
				String negative = getActivity().getResources().getString(R.string.dialog_button_no);
				permissionDialog.showConfirmDialog(title, message, positive, negative, new AlertDialogHelper.DialogCallback() {
					@Override
					public void onNegative() {
						// Declining zeroes the coordinates, so later checks keep the error image.
						latitude = 0;
						longitude = 0;
					}
					@Override
					public void onPositive() {
						// If permission is already present, the location is re-read and the map or
						// error image chosen; otherwise a single request with code 1003 is made,
						// and this callback is stored so onResume can call onPositive again
						// afterwards.
						if (CommonMethod.hasLocationPermission(activity)) {
							updateLocation();
							if ((latitude != 0) && (longitude != 0)) {
								mapView.setVisibility(View.VISIBLE);
								errorImage.setVisibility(View.GONE);
								mapView.getMapAsync(mapReadyCallback);
							} else {
								mapView.setVisibility(View.GONE);
								errorImage.setVisibility(View.VISIBLE);
								activity.setLoadingDialog(false);
							}
						} else if (!permissionRequested) {
							permissionRequested = true;
							pendingGrantedCallback = this;
							ActivityCompat.requestPermissions(
									getActivity(),
									new String[]{
												Manifest.permission.ACCESS_FINE_LOCATION
											},
											1003);
						}
					}

				});
			}

			// Hides the loading dialog right after building; mapReadyCallback hides it again when
			// a later map request completes.
			activity.setLoadingDialog(false);

		}

		return rootView;
	}

	@Override
	public void onPause() {
		// Forwards the pause to the MapView before the fragment pauses.
		mapView.onPause();
		super.onPause();
	}

	@Override
    public void onDestroy() {
        // The null checks cover destruction before onCreateView ever assigned these views.
        if (mapView != null)
            mapView.onDestroy();
        if (rootView != null) {
			// Clearing rootView makes the next onCreateView inflate and build fresh views.
			rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Reached from buildLayout's getMapAsync(this); it sets the same pin, tap handling and camera
	 * as mapReadyCallback but neither rebuilds the layout nor hides the loading dialog.
	 */
	@Override
	public void onMapReady(GoogleMap mMap) {

		// コンテキストが無い場合は何もしない
		if(getContext()==null){
			return;
		}

		// Same captured-array use as in mapReadyCallback: tap lookups that fail keep the last
		// address as the snippet.
		final String[] markerString = new String[] { null };

		MapsInitializer.initialize(getContext());


		googleMap = mMap;

		// 地図のタイプ。
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				// ピンを立て直す.
				googleMap.clear();

				try {
					latitude = point.latitude;
					longitude = point.longitude;
					addresses = geocoder.getFromLocation(latitude, longitude, 1);
					if (addresses != null && !addresses.isEmpty()) {
						markerString[0] = ((Address) addresses.get(0)).getAddressLine(0);
					}
				} catch (IOException e) {
					SentryLogcatAdapter.e(tag, "IOException occurred:", e);
				}
				googleMap.addMarker(new MarkerOptions().position(point)
						.title("Location").snippet(markerString[0]));

				CameraPosition cameraPos = CameraPosition.builder()
						.target(point) // 緯度と経度を指定します。
						.zoom(15) // ズームレベルを設定します
						.bearing(0) // 地図の傾き（０が北を表した状態）
						.build();

				googleMap.moveCamera(CameraUpdateFactory
						.newCameraPosition(cameraPos));

			}
		});


		try {
			// Geocodes the current coordinates once for the initial pin's snippet.
			addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses != null && !addresses.isEmpty()) {
				markerString[0] = ((Address) addresses.get(0)).getAddressLine(0);
			}
		} catch (IOException e) {
			SentryLogcatAdapter.e(tag, "IOException occurred:", e);
		}
		googleMap.addMarker(new MarkerOptions().position(
				new LatLng(latitude, longitude)).title("Location")
				.snippet(markerString[0]));

		CameraPosition cameraPos = CameraPosition.builder()
				.target(new LatLng(latitude, longitude)) // 緯度と経度を指定します。
				.zoom(15) // ズームレベルを設定します
				.bearing(0) // 地図の傾き（０が北を表した状態）
				.build();

		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resumes the MapView on each fragment resume, matching the pause in onPause.
		mapView.onResume();

		if(activity != null){

		    activity.clearPendingFlag();
			activity.callCount = 7;

			if(activity.homeFragment != null){
				// A negative leftNavigation falls back to icon state and listener 1 on the left; a
				// negative rightNavigation falls back to 2 on the right.
				if (leftNavigation >= 0){
					activity.homeFragment.setSideIcon(leftNavigation,0);
					activity.homeFragment.setSideClickAction(leftNavigation, 0);
				}else {
					activity.homeFragment.setLeftIconState(1);
					activity.homeFragment.setLeftClickListener(1);
				}
				if (rightNavigation >= 0) {
					activity.homeFragment.setSideIcon(rightNavigation,1);
					activity.homeFragment.setSideClickAction(rightNavigation, 1);
				}else {
					activity.homeFragment.setRightIconState(2);
					activity.homeFragment.setRightClickListener(2);
				}
			}

			if (activity.contentFragment != null) {
				activity.setContentFragmentVisible(true);
			}

			// After returning from the location settings, the location is read after 7000 ms to
			// give the providers time to get a fix. The flag is cleared here, so this runs once
			// per return from the settings.
			if (returningFromSettings) {
				returningFromSettings = false;
				// Shows the loading dialog during the delay; the runnable or the map callback
				// hides it.
				activity.setLoadingDialog(true);
				// 設定画面から戻った後、位置情報の取得を待ってから地図を表示する
				Handler returningFromSettingsHandler = new Handler(Looper.getMainLooper());
				returningFromSettingsHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// If the view is gone by the time the delay ends, the dialog is hidden and
						// nothing else runs, since mapView and errorImage would no longer be
						// shown.
						if (getView() == null) {
							activity.setLoadingDialog(false);
							return;
						}
						updateLocation();
						if ((latitude != 0) && (longitude != 0)) {
							mapView.setVisibility(View.VISIBLE);
							errorImage.setVisibility(View.GONE);
							mapView.getMapAsync(mapReadyCallback);
						} else {
							mapView.setVisibility(View.GONE);
							errorImage.setVisibility(View.VISIBLE);
							activity.setLoadingDialog(false);
						}
					}
				}, 7000);
			}

			// The navigation bar is shown while the activity reports its data as not ready.
			if ((activity != null) && (activity.homeFragment != null) && !activity.dataReady) {
				activity.setNavigationVisible(true);
			}

			// Replays the stored dialog callback once after the permission request returns; if
			// permission is still missing, the denied callback runs only when one has been set.
			if (permissionRequested) {
				permissionRequested = false;
				if (RootActivityImpl.hasPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
					if (pendingGrantedCallback != null) {
						pendingGrantedCallback.onPositive();
					}
				} else {
					if (pendingDeniedCallback != null) {
						pendingDeniedCallback.onNegative();
					}
				}
			} else if (CommonMethod.hasLocationPermission(activity)) {
				updateLocation();
				if ((latitude != 0) && (longitude != 0)) {
					mapView.setVisibility(View.VISIBLE);
					errorImage.setVisibility(View.GONE);
					mapView.getMapAsync(mapReadyCallback);
				} else {
					mapView.setVisibility(View.GONE);
					errorImage.setVisibility(View.VISIBLE);
					activity.setLoadingDialog(false);
				}
			}
		}
	}
}
