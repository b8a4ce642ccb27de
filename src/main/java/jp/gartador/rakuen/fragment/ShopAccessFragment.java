/*
 * Shows a shop's access page: a header image, call and map buttons, an information box with
 * address, phone, hours, holiday, contact links and an embedded map, and optional buttons that
 * move to other branches. onCreate reads the arguments and picks the ShopItem2 to show: shop, from
 * RootActivityImpl.dataStoreM or its items, or branch, from the category shop list when the
 * multi-branch flag is on. onCreateView inflates the root and starts this object as a background
 * Runnable, which waits 400 ms and then runs buildShopInfoView or buildBranchInfoView on the main
 * thread. Image results arrive in onImageLoaded and the map in onMapReady, and each user action
 * leaves through callback.navigateTo with an action string.
 */
package jp.gartador.rakuen.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import settings.AppInfo;
import app.settings.ShopItem2;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own image callback, delayed-build Runnable and map-ready callback, so all three
 * asynchronous paths write into the same fields of this one instance.
 */
public class ShopAccessFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback,Runnable,OnMapReadyCallback{

	/**
	 * Root inflated from fragment_access. It doubles as the marker that a layout already exists in
	 * onCreateView and as the liveness check before the delayed build, and onDestroy clears it.
	 */
	RelativeLayout rootView;
	/**
	 * mainImage receives the header bitmap, either set directly from a local access image or later
	 * from onImageLoaded; mapImage is only used by the map branch of onImageLoaded, which checks
	 * it for null first.
	 */
	ImageView mainImage,mapImage;
	/**
	 * Created in onCreateView with this fragment as its callback, before the delayed build issues
	 * any loadImage request.
	 */
	PalletImageLoader imageRequester;
	/**
	 * Created anew by whichever build method runs; the fragment forwards onResume, onPause and
	 * onDestroy to it by hand because a bare MapView needs its lifecycle calls passed on.
	 */
	MapView mapView;
	GoogleMap googleMap;
	/**
	 * Passed to mapView.onCreate; this class never assigns it, so the map starts from a null saved
	 * state.
	 */
	Bundle mapState;
	/**
	 * Bordered box holding the name, detail rows, contact table and map, rebuilt by whichever
	 * build method runs.
	 */
	LinearLayout infoLayout;
	/**
	 * Holds the favorite toggle and the reserve button in multi-branch mode, and is attached to
	 * the page only when at least one of them is shown.
	 */
	LinearLayout branchInfoLayout;
	/**
	 * favoriteAddFrame stacks the two alternatives; one of favoriteAddButtonFrame (not yet a
	 * favorite) and favoriteAddedFrame (already one) is shown at a time, swapped by toggleFavorite
	 * and set at build time.
	 */
	FrameLayout favoriteAddFrame;
	FrameLayout favoriteAddButtonFrame;
	FrameLayout favoriteAddedFrame;

	/**
	 * Width of the last separator image measured, used to size branch button labels.
	 * buildShopInfoView overwrites it with the unscaled dot-line width before it builds the info
	 * box.
	 */
	float lineWidth;
	/**
	 * Copied from appInfo.isFavoriteShopCategoryFlag() in onCreate; it selects buildBranchInfoView
	 * over buildShopInfoView and affects the left header icon in onResume.
	 */
	boolean multiBranch;
    /**
     * Set from the matching category shop's isReserved(); the loop has no break, so if several
     * entries share shopId the last one decides.
     */
    boolean reserved;

	RootActivityImpl activity;
	Resources resources;

	/**
	 * Items of type "0" from dataStoreM, rebuilt in buildShopInfoView; the branch button listeners
	 * look entries up in this field by index when tapped.
	 */
	ArrayList branches;

	/**
	 * True only when onCreate found a dataStoreM item whose infoId equals a non-current INFO_ID.
	 * It hides the header image and the branch buttons and changes the left header icon.
	 */
	boolean singleShopSelected = false;
	/**
	 * -1 when INFO_ID is absent, which means the current store itself is shown.
	 */
	int infoId = 0;
	/**
	 * -1 means no local access image. ACCESS_IMG values 1 to 7 set it to 1, which forces the
	 * header image on and suppresses the branch buttons.
	 */
	int accessImageType = -1;
	/**
	 * Read with getInt without a default, so it is 0 when absent. It keys the category shop
	 * lookup, the favorite state, the extension buttons and the reservation URL.
	 */
	int shopId = 0;
	String imagePath;


	/**
	 * Copied from the shown item in the build methods and read by onMapReady, so they must be
	 * assigned before the map callback runs.
	 */
	public double latitude;
	public double longitude;

	//一店舗表示用店舗情報
	ShopItem2 shop;
	//複数店舗表示用店舗情報
	ShopItem2 branch;
	/**
	 * Taken from activity.appId and compared with activity.lastMime and activity.lastUserAgent to
	 * switch the branch buttons and the map button's behavior.
	 */
	String shopType = "";

	/**
	 * Direction of the pending favorite change: true after the add button, false after the added
	 * button. toggleFavorite's poll compares the stored favorite ids with this value, and
	 * onDestroy reads it with favoriteAddEnabled.
	 */
	boolean favoriteAdding = false;
	/**
	 * Cleared only by the added button; together with favoriteAdding being false it makes
	 * onDestroy filter this shop out of the cart helper's list.
	 */
	boolean favoriteAddEnabled = true;


	/**
	 * Must resolve shop and branch before any build, since both build methods and their click
	 * listeners dereference them without further lookups. It also marks the activity registered
	 * and turns its loading dialog on; only the delayed build in run() turns it off again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Sent as the sender in every callback.navigateTo call from this fragment.
		tag = "AccessFragment";

		activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();

		multiBranch = RootActivityImpl.appInfo.isFavoriteShopCategoryFlag();
		activity.isRegistered = true;
		activity.setLoadingDialog(true);

		shopType = activity.appId;

		Bundle b = getArguments();
		infoId = b.getInt("INFO_ID", -1);
		shopId = b.getInt("shop_id");
		fromSearch = b.getBoolean("is_from_shop", false);
		// Each value from 1 to 7 picks the matching access_0N.png in the shop image folder, e.g.
		// ACCESS_IMG 3 gives shop/access_03.png. Any other value leaves accessImageType at -1 and
		// imagePath null.
		if(b.containsKey("ACCESS_IMG")){
			switch(b.getInt("ACCESS_IMG")){
			case 1:
				accessImageType = 1;
				imagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/access_01.png";
				break;
			case 2:
				accessImageType = 1;
				imagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/access_02.png";
				break;
			case 3:
				accessImageType = 1;
				imagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/access_03.png";
				break;
			case 4:
				accessImageType = 1;
				imagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/access_04.png";
				break;
			case 5:
				accessImageType = 1;
				imagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/access_05.png";
				break;
			case 6:
				accessImageType = 1;
				imagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/access_06.png";
				break;
			case 7:
				accessImageType = 1;
				imagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/access_07.png";
				break;
			}
		}
		// branch starts as an empty ShopItem2 so the multi-branch builder always has an object to
		// read; the loop below has no break, so the last shop with a matching id is kept.
		branch = new ShopItem2();
		if(multiBranch){
			//shop_idに一致する店舗情報をbranchとする
			ArrayList shopItems = RootActivityImpl.categoryData.getShopList();
			for(int i=0;i<shopItems.size();i++){
				if(((ShopItem2)shopItems.get(i)).getShopId() == shopId){
					branch = ((ShopItem2)shopItems.get(i));
				}
			}
		}

		// A non-current INFO_ID selects one item from dataStoreM's list; if none matches, shop
		// stays null and singleShopSelected stays false. A missing id (-1) or the current id shows
		// dataStoreM itself as the shop.
		if(infoId != RootActivityImpl.dataStoreM.getCurrentInfoId() && infoId != -1){
			if(infoId != -1){
				for(ShopItem2 item:(ArrayList<ShopItem2>)RootActivityImpl.dataStoreM.getItems()){
					if(item.getInfoId() == infoId){
						singleShopSelected = true;
						shop = item;
						break;
					}
				}
			}
		}else{
			shop = RootActivityImpl.dataStoreM;
		}


	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		// The layout is built when there is no saved state, or when this instance has no view yet.
		if(savedInstanceState == null || rootView == null){
			rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_access, null);

			//背景設定
			String path = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/bg_wood.png";
			Bitmap bmp = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
			BitmapDrawable bg = new BitmapDrawable(resources, bmp);
			rootView.setBackground(bg);

			//画像ローダー準備
			imageRequester = new PalletImageLoader(getActivity());
			// Set before the thread starts, since the build that thread triggers sends loadImage
			// requests whose results arrive in onImageLoaded.
			imageRequester.setCallback(this);

			//レイアウトは別スレッドから遅延して生成する
			new Thread(this).start();
		}
		return rootView;
	}

	@Override
	public void onDestroy(){
		// Tears down the hand-driven MapView and empties the root; the null rootView also makes a
		// still-pending delayed build skip its layout work.
		if(mapView != null){
			mapView.onDestroy();
		}
		if(rootView != null){
			rootView.removeAllViews();
			rootView = null;
		}

		// Both flags are false only after the user pressed the already-favorite button, so the
		// shop is filtered out of the favorite stack when the page closes, provided that stack is
		// in use.
		if(!favoriteAdding && !favoriteAddEnabled){
			if(activity.cartHelper.usingFavoriteStack)
				activity.cartHelper.filterOutShop(shopId);
		}

		super.onDestroy();
	}

	@Override
	public void run() {
		// Runs on the thread started in onCreateView. The 400 ms pause defers the long view
		// construction, and all view work is posted to the main looper because views may only be
		// changed on that thread.
		try{
			//少し遅延させてからレイアウトを生成する
			Thread.sleep(400);

			Handler hdl = new Handler(Looper.getMainLooper());
			hdl.post(new Runnable() {
				@Override
				public void run() {
					// rootView is rechecked because onDestroy may have cleared it during the
					// pause. The loading dialog is turned off in every case, and navigation is
					// re-enabled when homeFragment exists.
					if(rootView != null && multiBranch){
						buildBranchInfoView();
					}else if(rootView != null){
						buildShopInfoView();
					}
					activity.setLoadingDialog(false);
					if(activity != null)
						if(activity.homeFragment != null)
							activity.setNavigationEnabled(true);
				}
			});

		}catch(Exception ex){}

	}


	/**
	 * Dispatches on the url key of the result: "maintenance" leaves for the maintenance screen
	 * without using the bitmap, null or "request_map" is treated as a map image, and any other key
	 * is the header image.
	 */
	@Override
	public void onImageLoaded(Bitmap bmp, String url) {
		//ロードされた画像の利用先をチェックする
		if("maintenance".equals(url)){
			callback.navigateTo(tag, "maintenance", null);
			return;
		}
		if(url == null||url.equals("request_map")){
			if(bmp!=null){
				// The map bitmap is scaled with s for both sides, where s is the scale minus 50
				// zoomed units; e.g. scale 1080 and zoom 1.0 give s = 1030.
				int s = (int)(activity.getScale()-(50*activity.getZoomScale()));
				bmp = CommonMethod.scaleBitmap(bmp, (double)s, (double)s);
				Rect mapRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight()-5);
				RectF rectF = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());

				// Compositing happens on a fresh ARGB_8888 bitmap so there is an alpha channel for
				// the Porter-Duff modes to work on.
				Bitmap resultBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas cv = new Canvas(resultBmp);   //CanvasにBitmapを一時的に記録する
				Paint p = new Paint();

				// Corner radius is the integer width/24, e.g. 1030/24 = 42 px. The SRC_IN draw
				// that follows keeps map pixels only inside that opaque rounded shape.
				cv.drawRoundRect(rectF, bmp.getWidth()/24, bmp.getHeight()/24, p); //想定するRectFに丸角の四角を描画
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  //こっちのBitmapを優先させる
				cv.drawBitmap(bmp, mapRect, mapRect, p); //基になる画像を描画
				// DST_ATOP paints opaque pixels over the whole rectangle except the bottom 5 rows,
				// and the second SRC_IN draw refills every opaque pixel with the map, so the
				// rounded cut remains only in that bottom strip.
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
				cv.drawRect(rect, p);

				//基になるBitmapを合成
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				cv.drawBitmap(bmp, mapRect, mapRect, p);

				if(mapImage!=null){
					mapImage.setImageBitmap(resultBmp);
				}
			}
		}else{
			// Header images are scaled by the zoom factor only when it differs from 1, e.g. a
			// 600x300 bitmap at zoom 1.5 becomes 900x450.
			if(activity.getZoomScale() != 1){
				bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth()*activity.getZoomScale(), bmp.getHeight()*activity.getZoomScale());
			}
			// mainImage is null until a build method creates it, so a result that arrives earlier
			// is not shown.
			if(mainImage!=null){
				mainImage.setImageBitmap(bmp);
			}
		}
	}

	/**
	 * Expects callDialog to be built already. callPending stays true until a dialog button clears
	 * it, so onResume can call this again after the permission prompt returns. From API 23 the
	 * dialog shows only once CALL_PHONE is granted; otherwise the permission is requested with
	 * request code 1001.
	 */
	private void showCallDialog(){
		callPending = true;
		String[] permissions = {Manifest.permission.CALL_PHONE};
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
				// When a rationale is due the request is repeated on every call; otherwise it is
				// sent at most once until onStart resets permissionRequested, so the onResume
				// after a refusal does not prompt again at once.
				if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)){
					permissionRequested = true;
					ActivityCompat.requestPermissions(getActivity(), permissions, 1001);

				}else{
					if(!permissionRequested){
						permissionRequested = true;
						ActivityCompat.requestPermissions(getActivity(), permissions, 1001);
					}
				}
			}else{
				callDialog.show();
			}
		}else{
			callDialog.show();
		}
	}

	/**
	 * Clearing permissionRequested here allows one new permission request each time the fragment
	 * starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		permissionRequested = false;
	}
	/**
	 * Set by showCallDialog and cleared only by the call dialog's buttons; onResume shows the
	 * dialog again while it is true.
	 */
	private boolean callPending = false;
	/**
	 * Rebuilt on every tap of a call button, so showCallDialog and onResume always show the dialog
	 * built most recently.
	 */
	private AlertDialog callDialog = null;
	private boolean permissionRequested = false;

	/**
	 * From the is_from_shop argument; selects the SEARCH footer instead of the access footer in
	 * onResume.
	 */
	private boolean fromSearch = false;

	/**
	 * Builds the single-shop page into access_frame from top to bottom: optional header image,
	 * branch buttons, call and map buttons, then the info box with contact rows and map. It runs
	 * on the main thread from run() and reads shop throughout, so shop must be non-null here; the
	 * click listeners read shop again when tapped.
	 */
	private void buildShopInfoView(){

		TextView text = new TextView(getActivity());
		ImageView icon = new ImageView(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1);

		// Combines screen density and zoom, so 25*density at density 3.0 and zoom 1.0 is 75 px of
		// padding.
		final float density = activity.getDensity()*activity.getZoomScale();

		ScrollView sv = (ScrollView)rootView.findViewById(R.id.scrollView1);
		LinearLayout frame = (LinearLayout)sv.findViewById(R.id.access_frame);

		// The header image is left out only for a single selected shop that has no local access
		// image.
		if(!singleShopSelected || accessImageType != -1){
			//固定画像追加
			mainImage = new ImageView(getActivity());
			mainImage.setScaleType(ScaleType.CENTER_INSIDE);
			mainImage.setAdjustViewBounds(true);

			if(accessImageType == -1){
				// Only the first top image is requested. When use_image_v2023_api is not "1" the
				// request id gets an "id=" prefix, e.g. image 57 is requested as "id=57" rather
				// than "57".
				if(RootActivityImpl.appInfo.getTopImages() != null){
					if(RootActivityImpl.appInfo.getTopImages().size() > 0){
						String id = String.valueOf(((AppInfo.TopImage)RootActivityImpl.appInfo.getTopImages().get(0)).getImageId());
						String requestId = id;
						if(!activity.getString(R.string.use_image_v2023_api).equals("1")) {
							requestId = "id=" + id;
						}
						// Ids of 0 or below send no request and leave mainImage empty; a
						// non-numeric id makes Integer.parseInt throw NumberFormatException.
						if(Integer.parseInt(id) > 0) imageRequester.loadImage(getActivity(), requestId, id);
					}
				}
				// Width is the full activity scale with wrap-content height, so the bitmap that
				// arrives later is fitted by CENTER_INSIDE with adjusted view bounds.
				lp = new LinearLayout.LayoutParams((int)activity.getScale(), LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.TOP;
				mainImage.setLayoutParams(lp);

			}else{
				// A local access image is sized to its own pixel dimensions after the zoom
				// scaling.
				Bitmap resBmp = BitmapLoader.loadBitmap(imagePath);
				if(activity.getZoomScale() != 1){
					resBmp = CommonMethod.scaleBitmap(resBmp, resBmp.getWidth()*activity.getZoomScale(), resBmp.getHeight()*activity.getZoomScale());
				}
				mainImage.setImageBitmap(resBmp);
				lp = new LinearLayout.LayoutParams(resBmp.getWidth(), resBmp.getHeight());
				lp.gravity = Gravity.TOP;
				mainImage.setLayoutParams(lp);
			}

			frame.addView(mainImage);
		}

		// Collects dataStoreM items of type "0" in list order. The buttons below start at index 1,
		// so the first such item gets no button and at least two items are needed before any
		// button appears.
		branches = new ArrayList();
		for(int i=0;i<RootActivityImpl.dataStoreM.getItems().size();i++){
			if(((ShopItem2)RootActivityImpl.dataStoreM.getItems().get(i)).getType().equals("0")){
				ShopItem2 item = (ShopItem2)RootActivityImpl.dataStoreM.getItems().get(i);
				branches.add(item);
			}
		}

		//他店舗へのボタン表示
		if(!shopType.equals(activity.lastMime)){
			Bitmap bmp = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_line.png").getAbsolutePath());
			if(activity.getZoomScale() != 1){
				// At zoom other than 1 the line is stretched to the activity scale, and its width
				// then sizes every label; e.g. width 1080, a 40 px arrow and zoom 1.0 give labels
				// 1080-40-50 = 990 px wide.
				bmp = CommonMethod.scaleBitmap(bmp, activity.getScale(), bmp.getHeight()*activity.getZoomScale());
			}
			lineWidth = bmp.getWidth();

			if(!singleShopSelected && branches.size() > 1){
				if(accessImageType == -1){
					File arrowFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/infoIcon_arrow.png");
					Bitmap arrow = BitmapLoader.loadBitmap(arrowFile.getAbsolutePath());
					if(activity.getZoomScale() != 1){
						arrow = CommonMethod.scaleBitmap(arrow, arrow.getWidth()*activity.getZoomScale(), arrow.getHeight()*activity.getZoomScale());
					}

					ShopItem2 fi = ((ShopItem2)branches.get(1));

					//店舗ボタン表示
					LinearLayout branchFrame = new LinearLayout(getActivity());
					branchFrame.setOrientation(LinearLayout.VERTICAL);
					branchFrame.setBackgroundResource(R.drawable.frame_border);

					FrameLayout branchLayout = new FrameLayout(getActivity());
					TextView btn = new TextView(getActivity());
					btn.setTextColor(Color.BLACK);
					btn.setGravity(Gravity.CENTER_VERTICAL);
					btn.setTextSize(17*activity.getZoomScale());
					btn.setText(fi.getName());
					btn.setPadding((int)(20*density), 0, (int)(25*density), 0);
					FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams((int)lineWidth-arrow.getWidth()-(int)(50*activity.getZoomScale()),LayoutParams.MATCH_PARENT);
					flp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
					flp.topMargin = (int)(10*density);
					flp.bottomMargin = (int)(10*density);
					btn.setLayoutParams(flp);
					branchLayout.addView(btn);
					Bitmap res = BitmapLoader.loadBitmap(arrowFile.getAbsolutePath());
					if(activity.getZoomScale() != 1){
						res = CommonMethod.scaleBitmap(res, res.getWidth()*activity.getZoomScale(), res.getHeight()*activity.getZoomScale());
					}
					ImageView arrowBtn = new ImageView(getActivity());
					arrowBtn.setImageBitmap(res);
					flp = new FrameLayout.LayoutParams(res.getWidth(),res.getHeight());
					flp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
					flp.rightMargin = (int)(20*density);
					arrowBtn.setLayoutParams(flp);
					branchLayout.addView(arrowBtn);
					// Tapping a row sends "move_branch" with that item's infoId under INFO_ID; the
					// entry is looked up in branches at tap time, not captured at build time.
					branchLayout.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							ShopItem2 bi = ((ShopItem2)branches.get(1));
							Bundle b = new Bundle();
							b.putInt("INFO_ID", bi.getInfoId());
							callback.navigateTo(tag, "move_branch", b);
						}
					});
					branchFrame.addView(branchLayout);

					// Each further item adds a separator line and a row of the same shape; i is
					// copied to the final index so each listener keeps its own position.
					for(int i = 2; i < branches.size();i++){
						Bitmap line = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_line.png").getAbsolutePath());
						if(activity.getZoomScale() != 1){
							line = CommonMethod.scaleBitmap(line, activity.getScale(), line.getHeight()*activity.getZoomScale());
						}
						lineWidth = line.getWidth();
						ImageView branchLine = new ImageView(getActivity());
						branchLine.setImageBitmap(line);
						branchLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
						branchFrame.addView(branchLine);

						File arrowF = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/infoIcon_arrow.png");
						Bitmap arrowB = BitmapLoader.loadBitmap(arrowF.getAbsolutePath());
						if(activity.getZoomScale() != 1){
							arrowB = CommonMethod.scaleBitmap(arrowB, arrowB.getWidth()*activity.getZoomScale(), arrowB.getHeight()*activity.getZoomScale());
						}

						final int index = i;
						ShopItem2 fi2 = ((ShopItem2)branches.get(i));
						branchLayout = new FrameLayout(getActivity());
						btn = new TextView(getActivity());
						btn.setTextColor(Color.BLACK);
						btn.setGravity(Gravity.CENTER_VERTICAL);
						btn.setTextSize(17*activity.getZoomScale());
						btn.setText(fi2.getName());
						btn.setPadding((int)(20*density), 0, (int)(25*density), 0);
						flp = new FrameLayout.LayoutParams((int)lineWidth-arrowB.getWidth()-(int)(50*activity.getZoomScale()),LayoutParams.MATCH_PARENT);
						flp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
						flp.topMargin = (int)(10*density);
						flp.bottomMargin = (int)(10*density);
						btn.setLayoutParams(flp);
						branchLayout.addView(btn);
						ImageView aBtn = new ImageView(getActivity());
						aBtn.setImageBitmap(arrowB);
						flp = new FrameLayout.LayoutParams(arrowB.getWidth(),arrowB.getHeight());
						flp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
						flp.rightMargin = (int)(20*density);
						aBtn.setLayoutParams(flp);
						branchLayout.addView(aBtn);
						branchLayout.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								ShopItem2 bi = ((ShopItem2)branches.get(index));
								Bundle b = new Bundle();
								b.putInt("INFO_ID", bi.getInfoId());
								callback.navigateTo(tag, "move_branch", b);
							}
						});
						branchFrame.addView(branchLayout);
					}

					// The button block is as wide as the info box, the scale minus 34 zoomed units
					// (e.g. 1080-34 = 1046 px), and is centered.
					int top = CommonMethod.pxToDp(getActivity(), 30);
					lp = new LinearLayout.LayoutParams((int)(activity.getScale()-(34*activity.getZoomScale())),LayoutParams.WRAP_CONTENT,1);
					lp.gravity = Gravity.CENTER_HORIZONTAL;
					lp.topMargin = top;
					branchFrame.setLayoutParams(lp);
					frame.addView(branchFrame);
				}
			}

		}

		LinearLayout urlBtnLayout = new LinearLayout(getActivity());
		urlBtnLayout.setOrientation(LinearLayout.HORIZONTAL);

		//電話ボタン
		File callF = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/info_btn_call.png");
		Bitmap res = BitmapLoader.loadBitmap(callF.getAbsolutePath());
		if(activity.getZoomScale() != 1){
			res = CommonMethod.scaleBitmap(res, res.getWidth()*activity.getZoomScale(), res.getHeight()*activity.getZoomScale());
		}
		ImageButton callBtn = new ImageButton(getActivity());
		// Before Jelly Bean only setBackgroundDrawable exists; removing the background leaves only
		// the button image visible.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			callBtn.setBackgroundDrawable(null);
		}else{
			callBtn.setBackground(null);
		}
		callBtn.setImageBitmap(res);
		callBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// With a phone number, the confirm dialog shows the confirm text followed by the
				// number, and Yes sends "CALLING" with that number. Without one, the error
				// dialog's single button sends "CALLING" with null. Both dialogs are
				// non-cancelable so a button always clears callPending, and both go through
				// showCallDialog so the permission check applies either way.
				if(shop.getPhone() != null && !shop.getPhone().equals("")){
					String title = resources.getString(R.string.dialog_confirm_title);
					String message = resources.getString(R.string.dialog_call_confirm);
					String ok = resources.getString(R.string.dialog_button_yes);
					String cancel = resources.getString(R.string.dialog_button_no);
					callDialog = new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(message + shop.getPhone())

							.setPositiveButton(ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									callback.navigateTo(tag, "CALLING", shop.getPhone());
									callPending = false;
								}
							})
							.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									callPending = false;
								}
							})

							.create();
					callDialog.setCancelable(false);

					showCallDialog();
				}else{
					String title = resources.getString(R.string.dialog_confirm_title);
					String message = resources.getString(R.string.dialog_call_error);
					String ok = resources.getString(R.string.dialog_button_close);
					callDialog = new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(message)

							.setPositiveButton(ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									callback.navigateTo(tag, "CALLING", null);
									callPending = false;
								}
							})

							.create();
					callDialog.setCancelable(false);

					showCallDialog();
				}
			}
		});
		// Weight 1 on both buttons splits the row evenly, with the call button inset from the left
		// and the map button from the right.
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1);
		lp.leftMargin = (int)(20*density);
		callBtn.setLayoutParams(lp);
		urlBtnLayout.addView(callBtn);

		//地図ボタン
		File mapF = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/info_btn_map.png");
		res = BitmapLoader.loadBitmap(mapF.getAbsolutePath());

		// When shopType equals activity.lastUserAgent the map button uses the bundled markerd1
		// drawable and, when tapped, opens activity.lastPath in the web view instead of the map.
		if(shopType.equals(activity.lastUserAgent)){
			res = BitmapFactory.decodeResource(getResources(), R.drawable.markerd1);
		}
		if(activity.getZoomScale() != 1){
			res = CommonMethod.scaleBitmap(res, res.getWidth()*activity.getZoomScale(), res.getHeight()*activity.getZoomScale());
		}
		ImageButton mapBtn = new ImageButton(getActivity());
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			mapBtn.setBackgroundDrawable(null);
		}else{
			mapBtn.setBackground(null);
		}
		mapBtn.setImageBitmap(res);
		mapBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(shopType.equals(activity.lastUserAgent)){
					Bundle b = new Bundle();
					b.putString("MOVE_URL", activity.lastPath);
					b.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", b);
				}else{
					Bundle b = new Bundle();
					// LOCATION is "lat,lng" built with String.valueOf, e.g. "35.68,139.76", and
					// SHOP_NAME labels the place.
					b.putString("LOCATION", String.valueOf(shop.getLatitude())+","+String.valueOf(shop.getLongitude()));
					b.putString("SHOP_NAME", shop.getName());
					callback.navigateTo(tag, "open_map", b);
				}
			}
		});
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1);
		lp.rightMargin = (int)(20*density);
		mapBtn.setLayoutParams(lp);
		urlBtnLayout.addView(mapBtn);

		frame.addView(urlBtnLayout);

		infoLayout = new LinearLayout(getActivity());
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.setBackgroundResource(R.drawable.frame_border);
		// The info box is the scale minus 34 zoomed units wide and centered, with a bottom margin
		// of 110*density, e.g. 330 px at density 3.0 and zoom 1.0.
		lp = new LinearLayout.LayoutParams((int)(activity.getScale()-(34*activity.getZoomScale())),LayoutParams.WRAP_CONTENT,1);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.bottomMargin = (int)(110*density);
		infoLayout.setLayoutParams(lp);

		text = new TextView(getActivity());
		text.setText(shop.getName());
		text.setTextSize(20*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		text.setTypeface(Typeface.SERIF, Typeface.BOLD);
		text.setPadding((int)(25*density), (int)(10*density), (int)(25*density), 0);
		infoLayout.addView(text);

		//ライン画像
			Bitmap line = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_dot_line.png").getAbsolutePath());
		// lineWidth is taken before any scaling here, so it holds the raw dot-line width; the
		// shown line stretches to the box width with FIT_XY and keeps its scaled height.
		lineWidth = line.getWidth();
		if(activity.getZoomScale() != 1){
			line = CommonMethod.scaleBitmap(line, activity.getScale(), line.getHeight()*activity.getZoomScale());
		}
		ImageView lineV = new ImageView(getActivity());
		lineV.setScaleType(ScaleType.FIT_XY);
		lineV.setImageBitmap(line);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, line.getHeight());
		lp.topMargin = (int)(10*activity.getZoomScale());
		lineV.setLayoutParams(lp);
		infoLayout.addView(lineV);

		//サブタイトル
		text = new TextView(getActivity());
		text.setText(shop.getSubtitle());
		text.setTextSize(14*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		text.setPadding((int)(25*density), (int)(10*density), (int)(25*density), 0);
		infoLayout.addView(text);

		//住所
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);

		String addressText;
		if(resources != null){
			addressText = resources.getString(R.string.access_address);
		}else{
			addressText = "住所";
		}
		text = new TextView(getActivity());
		text.setText(addressText);
		text.setTextSize(12*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.parseColor("#f0efed"));
		// Label cells are a fifth of the scale wide, e.g. 216 px at scale 1080, on a light grey
		// background; MATCH_PARENT height makes the address label as tall as its two-line value.
		text.setLayoutParams(new LinearLayout.LayoutParams((int)(activity.getScale()*0.2),LayoutParams.MATCH_PARENT));
		text.setPadding((int)(15*density),(int)(10*density), (int)(15*density), (int)(10*density));
		layout.addView(text);

		text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(14*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		// The value is the postal code, a newline and the address only when both are non-empty;
		// otherwise a single dash is shown.
		if(shop.getAddress() != null && !shop.getAddress().isEmpty() && !shop.getAddress().equals("") && shop.getPostalCode() != null && !shop.getPostalCode().isEmpty() && !shop.getPostalCode().equals(""))
			text.setText(shop.getPostalCode() + "\n" + shop.getAddress());
		else text.setText("-");
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = (int)(20*activity.getZoomScale());
		text.setLayoutParams(lp);
		text.setPadding((int)(25*density), 0, (int)(25*density), 0);
		layout.addView(text);

		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.topMargin = (int)(10*density);
		lp.leftMargin = (int)(17*density);
		lp.rightMargin = (int)(17*density);
		layout.setLayoutParams(lp);
		infoLayout.addView(layout);

		//電話
		layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);

		String telText;
		if(resources != null){
			telText = resources.getString(R.string.access_telephone);
		}else{
			telText = "電話番号";
		}
		text = new TextView(getActivity());
		text.setText(telText);
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(12*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.parseColor("#f0efed"));
		// Locale.toString gives forms like "ja_JP", so contains("ja") matches any Japanese variant
		// while "yo" must be the whole string; matching labels are kept on one line.
		if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().equals("yo"))
			text.setSingleLine(true);
		text.setLayoutParams(new LinearLayout.LayoutParams((int)(activity.getScale()*0.2),LayoutParams.WRAP_CONTENT));
		text.setPadding((int)(15*density), (int)(10*density), (int)(15*density), (int)(10*density));
		layout.addView(text);

		text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(14*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		if(shop.getPhone() != null && !shop.getPhone().isEmpty() && !shop.getPhone().equals(""))
			text.setText(shop.getPhone());
		else text.setText("-");
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		text.setLayoutParams(lp);
		text.setPadding((int)(25*density), 0, (int)(25*density), 0);
		layout.addView(text);
		// The phone row sits 2*density below the address row; the holiday row further down uses a
		// negative 3*density top margin, which pulls it up into the space below the hours value.
		int top = (int)(2*density);

		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.topMargin = top;
		lp.leftMargin = (int)(17*density);
		lp.rightMargin = (int)(17*density);
		layout.setLayoutParams(lp);
		infoLayout.addView(layout);

		//営業時間
		layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);

		String officeHourText;
		if(resources!=null){
			officeHourText = resources.getString(R.string.access_officehour);
		}else{
			officeHourText = "営業時間";
		}
		text = new TextView(getActivity());
		text.setText(officeHourText);
		text.setTextSize(12*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.parseColor("#f0efed"));
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setLayoutParams(new LinearLayout.LayoutParams((int)(activity.getScale()*0.2),LayoutParams.WRAP_CONTENT));
		text.setPadding((int)(15*density), (int)(10*density), (int)(15*density), (int)(10*density));
		layout.addView(text);

		text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(14*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		if(shop.getOfficeHours() != null && !shop.getOfficeHours().isEmpty() && !shop.getOfficeHours().equals(""))
			text.setText(shop.getOfficeHours());
		else text.setText("-");
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = (int)(20*density);
		text.setLayoutParams(lp);
		text.setPadding((int)(25*density), 0, (int)(25*density), 0);
		layout.addView(text);
		top = (int)(2*density);

		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.topMargin = top;
		lp.leftMargin = (int)(17*density);
		lp.rightMargin = (int)(17*density);
		layout.setLayoutParams(lp);
		infoLayout.addView(layout);

		//定休日
		layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);

		String holidayText;
		if(resources != null){
			holidayText = resources.getString(R.string.access_holiday);
		}else{
			holidayText = "定休日";
		}
		text = new TextView(getActivity());
		text.setText(holidayText);
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(12*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().equals("yo"))
			text.setSingleLine(true);
		text.setBackgroundColor(Color.parseColor("#f0efed"));
		text.setLayoutParams(new LinearLayout.LayoutParams((int)(activity.getScale()*0.2),LayoutParams.WRAP_CONTENT));
		text.setPadding((int)(15*density), (int)(10*density), (int)(15*density), (int)(10*density));
		layout.addView(text);

		text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(14*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		if(shop.getHoliday() != null && !shop.getHoliday().isEmpty() && !shop.getHoliday().equals(""))
			text.setText(shop.getHoliday());
		else text.setText("-");
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		text.setLayoutParams(lp);
		text.setPadding((int)(25*density), 0, (int)(25*density), 0);
		layout.addView(text);
		top = -(int)(3*density);

		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.topMargin = top;
		lp.leftMargin = (int)(17*density);
		lp.rightMargin = (int)(17*density);
		lp.bottomMargin = (int)(30*density);
		layout.setLayoutParams(lp);
		infoLayout.addView(layout);


		//リンクテーブル作成
		TableLayout table = new TableLayout(getActivity());

		//ホームページ
		ContactRow row;
		ContactRow row1 = new ContactRow(getActivity());
		// The homepage row is added whenever its URL is non-null, even if empty, while the other
		// five rows also require a non-empty value. Rows are always added in the order of their
		// buildContactItem indices 0 to 5.
		if(shop.getHomepageUrl() != null){
			row1.buildContactItem(0);
			row = row1;
			table.addView(row);
			row.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("MOVE_URL", shop.getHomepageUrl());
					b.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", b);
				}
			});
		}

		//メールアドレス
		ContactRow row2 = new ContactRow(getActivity());
		//空の場合は作らない
		if(shop.getEmail() != null && !shop.getEmail().isEmpty() && !shop.getEmail().equals("")){
			// The mail row leaves through "open_mail" with SHOP_MAIL, unlike the other rows, which
			// use "move_web" with MOVE_URL.
			row2.buildContactItem(1);
			row = row2;
			table.addView(row);
			row.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("SHOP_MAIL", shop.getEmail());
					b.putString("ACCESS", "1");
					callback.navigateTo(tag, "open_mail", b);
				}
			});
		}

		//LINE
		ContactRow row3 = new ContactRow(getActivity());
		if(shop.getLineUrl() != null && !shop.getLineUrl().isEmpty() && !shop.getLineUrl().equals("")){
			row3.buildContactItem(2);
			row = row3;
			table.addView(row);
			row.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("MOVE_URL", shop.getLineUrl());
					b.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", b);
				}
			});
		}

		//Twitter
		ContactRow row4 = new ContactRow(getActivity());
		if(shop.getTwitterUrl() != null && !shop.getTwitterUrl().isEmpty() && !shop.getTwitterUrl().equals("")){
			row4.buildContactItem(3);
			row = row4;
			table.addView(row);
			row.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("MOVE_URL", shop.getTwitterUrl());
					b.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", b);
				}
			});
		}

		//Facebook
		ContactRow row5 = new ContactRow(getActivity());
		if(shop.getFacebookUrl() != null && !shop.getFacebookUrl().isEmpty() && !shop.getFacebookUrl().equals("")){
			row5.buildContactItem(4);
			row = row5;
			table.addView(row);
			row.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("MOVE_URL", shop.getFacebookUrl());
					b.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", b);
				}
			});
		}

		//Blog
		ContactRow row6 = new ContactRow(getActivity());
		if(shop.getBlogUrl() != null && !shop.getBlogUrl().isEmpty() && !shop.getBlogUrl().equals("")){
			row6.buildContactItem(5);
			row = row6;
			table.addView(row);
			row.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("MOVE_URL", shop.getBlogUrl());
					b.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", b);
				}
			});
		}


		infoLayout.addView(table);

		//地図準備
		mapView = new MapView(getActivity());
		mapView.onCreate(mapState);
		mapView.onResume();
		mapView.getMapAsync(this);

		// Square map, 95% of the scale on each side, e.g. 1026 px at scale 1080.
		lp = new LinearLayout.LayoutParams((int)(activity.getScale()*0.95), (int)(activity.getScale()*0.95));
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		mapView.setLayoutParams(lp);

		// onMapReady reads these fields rather than shop, so they carry the shown shop's
		// coordinates to the marker and camera.
		latitude = shop.getLatitude();
		longitude = shop.getLongitude();

		// Clipping keeps the map's drawing inside the bordered box.
		infoLayout.setClipToPadding(true);
		infoLayout.setClipChildren(true);
		infoLayout.addView(mapView);

		frame.addView(infoLayout);

	}

	/**
	 * Multi-branch version of the page, driven by branch instead of shop and by the category shop
	 * list for the header image, favorites, reservation and extension buttons. It adds to
	 * access_frame in order: header image, call and map row, favorite and reserve box, extension
	 * buttons, info box with map, then sub-branch buttons or an extra bottom margin.
	 */
	private void buildBranchInfoView(){
		final float density = activity.getDensity()*activity.getZoomScale();

		ScrollView sv = (ScrollView)rootView.findViewById(R.id.scrollView1);
		LinearLayout frame = (LinearLayout)sv.findViewById(R.id.access_frame);
		LinearLayout.LayoutParams lp;

		if(!singleShopSelected || accessImageType != -1){
			//固定画像追加
			mainImage = new ImageView(getActivity());
			mainImage.setScaleType(ScaleType.CENTER_INSIDE);
			mainImage.setAdjustViewBounds(true);

			if(accessImageType == -1){
				if(!RootActivityImpl.appInfo.isFavoriteShopCategoryFlag()){
					if(RootActivityImpl.appInfo.getTopImages() != null){
						if(RootActivityImpl.appInfo.getTopImages().size() > 0){
							String id = String.valueOf(((AppInfo.TopImage)RootActivityImpl.appInfo.getTopImages().get(0)).getImageId());
							String requestId = id;
							if(!activity.getString(R.string.use_image_v2023_api).equals("1")) {
								requestId = "id=" + id;
							}
							if(Integer.parseInt(id) > 0) imageRequester.loadImage(getActivity(), requestId, id);
						}
					}
				}else{
					// Finds this shopId in the category list and requests its imageId, stopping at
					// the first positive id; a matching entry with an id of 0 or below clears
					// mainImage's background and the search goes on.
					ArrayList shopList = RootActivityImpl.categoryData.getShopList();
					for(int shopIndex=0;shopIndex<shopList.size();shopIndex++){
						if(((ShopItem2)RootActivityImpl.categoryData.getShopList().get(shopIndex)).getShopId() == shopId){
							String id = ((ShopItem2)RootActivityImpl.categoryData.getShopList().get(shopIndex)).getImageId();
							if(Integer.parseInt(id) > 0){
								String requestId = id;
								if(!activity.getString(R.string.use_image_v2023_api).equals("1")) {
									requestId = "id=" + id;
								}
								imageRequester.loadImage(getActivity(),requestId,id);

								lp = new LinearLayout.LayoutParams((int)activity.getScale(), LayoutParams.WRAP_CONTENT);
								lp.gravity = Gravity.TOP;
								mainImage.setLayoutParams(lp);
								break;
							}else{
								mainImage.setBackground(null);
							}
						}
					}
				}

			}else{
				Bitmap resBmp = BitmapLoader.loadBitmap(imagePath);
				if(activity.getZoomScale() != 1){
					resBmp = CommonMethod.scaleBitmap(resBmp, resBmp.getWidth()*activity.getZoomScale(), resBmp.getHeight()*activity.getZoomScale());
				}
				mainImage.setImageBitmap(resBmp);
				lp = new LinearLayout.LayoutParams(resBmp.getWidth(), resBmp.getHeight());
				lp.gravity = Gravity.TOP;
				mainImage.setLayoutParams(lp);
			}

			frame.addView(mainImage);
		}

		//電話・地図追加
		LinearLayout urlBtnLayout = new LinearLayout(getActivity());
		urlBtnLayout.setOrientation(LinearLayout.HORIZONTAL);
		File callFFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/info_btn_call.png");
		Bitmap callRes = BitmapLoader.loadBitmap(callFFile.getAbsolutePath());
		if(activity.getZoomScale() != 1){
			callRes = CommonMethod.scaleBitmap(callRes, callRes.getWidth()*activity.getZoomScale(), callRes.getHeight()*activity.getZoomScale());
		}
		ImageButton callBtn = new ImageButton(getActivity());

		callBtn.setBackground(null);
		callBtn.setImageBitmap(callRes);
		callBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same dialog flow as the single-shop call button, reading branch's phone instead
				// of shop's.
				if(branch.getPhone() != null && !branch.getPhone().equals("")){
					String title = resources.getString(R.string.dialog_confirm_title);
					String message = resources.getString(R.string.dialog_call_confirm);
					String ok = resources.getString(R.string.dialog_button_yes);
					String cancel = resources.getString(R.string.dialog_button_no);
					callDialog = new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(message + branch.getPhone())

							.setPositiveButton(ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									callback.navigateTo(tag, "CALLING", branch.getPhone());
									callPending = false;
								}
							})
							.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									callPending = false;
								}
							})

							.create();
					callDialog.setCancelable(false);

					showCallDialog();
				}else{
					String title = resources.getString(R.string.dialog_confirm_title);
					String message = resources.getString(R.string.dialog_call_error);
					String ok = resources.getString(R.string.dialog_button_close);
					callDialog = new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(message)

							.setPositiveButton(ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									callback.navigateTo(tag, "CALLING", null);
									callPending = false;
								}
							})

							.create();
					callDialog.setCancelable(false);

					showCallDialog();
				}
			}
		});
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1);
		lp.leftMargin = (int)(20*density);
		lp.topMargin = (int)(20*density);
		callBtn.setLayoutParams(lp);
		urlBtnLayout.addView(callBtn);

		File mapFFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/info_btn_map.png");
		Bitmap mapRes = BitmapLoader.loadBitmap(mapFFile.getAbsolutePath());
		// As on the single-shop page, a shopType equal to activity.lastUserAgent swaps in the
		// markerd1 icon and opens activity.lastPath instead of the map.
		if(shopType.equals(activity.lastUserAgent)){
			mapRes = BitmapFactory.decodeResource(getResources(), R.drawable.markerd1);
		}
		if(activity.getZoomScale() != 1){
			mapRes = CommonMethod.scaleBitmap(mapRes, mapRes.getWidth()*activity.getZoomScale(), mapRes.getHeight()*activity.getZoomScale());
		}
		ImageButton mapBtn = new ImageButton(getActivity());
		mapBtn.setBackground(null);
		mapBtn.setImageBitmap(mapRes);
		mapBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(shopType.equals(activity.lastUserAgent)){
					Bundle b = new Bundle();
					b.putString("MOVE_URL", activity.lastPath);
					b.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", b);
				}else{

					Bundle b = new Bundle();
					b.putString("LOCATION", String.valueOf(branch.getLatitude())+","+String.valueOf(branch.getLongitude()));
					b.putString("SHOP_NAME", branch.getName());
					callback.navigateTo(tag, "open_map", b);
				}
			}
		});
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1);
		lp.rightMargin = (int)(20*density);
		lp.topMargin = (int)(20*density);
		mapBtn.setLayoutParams(lp);
		urlBtnLayout.addView(mapBtn);

		frame.addView(urlBtnLayout);


		branchInfoLayout = new LinearLayout(getActivity());
		branchInfoLayout.setOrientation(LinearLayout.VERTICAL);
		branchInfoLayout.setBackgroundResource(R.drawable.frame_border);
		lp = new LinearLayout.LayoutParams((int)(activity.getScale()-(34*activity.getZoomScale())),LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;

		branchInfoLayout.setLayoutParams(lp);
		// The favorite toggle is built only when appConfig2 has multi-shop mode on; both frames go
		// into one FrameLayout so they overlap and visibility decides which shows.
		if(RootActivityImpl.appConfig2.isMultiShopOn()){
			favoriteAddFrame = new FrameLayout(getActivity());
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.topMargin = (int)(8*activity.getZoomScale());
			favoriteAddFrame.setLayoutParams(lp);

			favoriteAddButtonFrame = new FrameLayout(getActivity());
			//「ショップをお気に入りに追加」ボタン
			Bitmap star = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "multi/multi_info_add.png").getAbsolutePath());
			if(activity.getZoomScale() != 1){
				star = CommonMethod.scaleBitmap(star, star.getWidth()*activity.getZoomScale(), star.getHeight()*activity.getZoomScale());
			}
			ImageButton favoriteAddBtn = new ImageButton(getActivity());
			favoriteAddBtn.setBackground(null);
			favoriteAddBtn.setImageBitmap(star);
			favoriteAddBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					// favoriteAdding is set before the limit check, so it stays true even when the
					// limit dialog shows instead. With isMaxShopFlag set, adding is allowed only
					// while adCache holds no favorites.
					favoriteAdding = true;
					//お気に入り最大設定の確認
					if(activity.isMaxShopFlag){
						if(RootActivityImpl.adCache.getFavorites().size() < 1){
							toggleFavorite();
						}else{
							showFavoriteLimitDialog();
						}
					}else{
						toggleFavorite();
					}
				}
			});

			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			favoriteAddBtn.setLayoutParams(lp);
			favoriteAddButtonFrame.addView(favoriteAddBtn);
			favoriteAddFrame.addView(favoriteAddButtonFrame);

			favoriteAddedFrame = new FrameLayout(getActivity());

			//「お気に入りに追加済み」ボタン
			Bitmap starred = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "multi/multi_info_added.png").getAbsolutePath());
			if(activity.getZoomScale() != 1){
				starred = CommonMethod.scaleBitmap(starred, starred.getWidth()*activity.getZoomScale(), starred.getHeight()*activity.getZoomScale());
			}
			final ImageButton favoriteAddedBtn = new ImageButton(getActivity());
			favoriteAddedBtn.setBackground(null);
			favoriteAddedBtn.setImageBitmap(starred);
			favoriteAddedBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					// Pressing the already-added button removes the favorite and clears
					// favoriteAddEnabled, which onDestroy then uses to filter the shop out.
					favoriteAdding = false;
					favoriteAddEnabled = false;
					toggleFavorite();
				}
			});

			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			favoriteAddedBtn.setLayoutParams(lp);
			favoriteAddedFrame.addView(favoriteAddedBtn);
			favoriteAddFrame.addView(favoriteAddedFrame);

			// The first choice follows favoriteAdding; the stored favorite ids then override it
			// whenever that list is non-null and non-empty, and with no ids the first choice
			// stands.
			if(favoriteAdding){
				favoriteAddedFrame.setVisibility(LinearLayout.VISIBLE);
				favoriteAddButtonFrame.setVisibility(FrameLayout.INVISIBLE);
			}else{
				favoriteAddButtonFrame.setVisibility(LinearLayout.VISIBLE);
				favoriteAddedFrame.setVisibility(FrameLayout.INVISIBLE);
			}
			//お気に入りの状態を初期化
			if(RootActivityImpl.adCache.getFavoriteIds()!=null &&
					RootActivityImpl.adCache.getFavoriteIds().size()!=0){
				if(RootActivityImpl.adCache.getFavoriteIds().contains(shopId)){
					favoriteAddedFrame.setVisibility(FrameLayout.VISIBLE);
					favoriteAddButtonFrame.setVisibility(FrameLayout.GONE);
				}else{
					favoriteAddedFrame.setVisibility(FrameLayout.GONE);
					favoriteAddButtonFrame.setVisibility(FrameLayout.VISIBLE);
				}
			}
			branchInfoLayout.addView(favoriteAddFrame);
		}

		//予約ボタンを表示するか確認する
		ArrayList shopItems = RootActivityImpl.categoryData.getShopList();
		// Decides the reserve button from the category list entry for shopId rather than from
		// branch.
		for(int k=0;k<shopItems.size();k++){
			if(((ShopItem2)shopItems.get(k)).getShopId() == shopId){
				reserved = ((ShopItem2)shopItems.get(k)).isReserved();
			}
		}
		if(reserved){
			Bitmap reserve = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "multi/multi_info_reserve.png").getAbsolutePath());
			if(activity.getZoomScale() != 1){
				reserve = CommonMethod.scaleBitmap(reserve, reserve.getWidth()*activity.getZoomScale(), reserve.getHeight()*activity.getZoomScale());
			}
			ImageButton reserveBtn = new ImageButton(getActivity());
			reserveBtn.setBackground(null);
			reserveBtn.setImageBitmap(reserve);
			reserveBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					//shopitems から取得する
					ArrayList shopItems = RootActivityImpl.categoryData.getShopList();
					for(int j=0;j<shopItems.size();j++){
						if(((ShopItem2)shopItems.get(j)).getShopId() == shopId){
							// Only a non-empty reserve URL navigates; the loop has no return, so
							// each matching entry with a URL sends its own "move_web".
							if(((ShopItem2)shopItems.get(j)).getReserveUrl() != null && !((ShopItem2)shopItems.get(j)).getReserveUrl().equals("")){
								Bundle b = new Bundle();
								b.putString("MOVE_URL", ((ShopItem2)shopItems.get(j)).getReserveUrl());
								b.putString("ACCESS", "1");
								callback.navigateTo(tag, "move_web", b);
							}
						}
					}

				}
			});
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The negative top margin of 15 zoomed units pulls the reserve button up toward the
			// favorite toggle.
			lp.topMargin = -(int)(15*activity.getZoomScale());
			reserveBtn.setLayoutParams(lp);
			branchInfoLayout.addView(reserveBtn);
		}

		// The box is attached only when it holds a favorite toggle or a reserve button.
		if(RootActivityImpl.appConfig2.isMultiShopOn() || reserved){
			frame.addView(branchInfoLayout);
		}

		// top becomes the info box's top margin: 30*density by default, 10 dp after an extension1
		// button and 0 after an extension2 button, e.g. 90 px, 30 px or 0 at density 3.0 and zoom
		// 1.0.
		int top = (int)(30*density);

		LinearLayout advertises = new LinearLayout(getActivity());
		advertises.setOrientation(LinearLayout.VERTICAL);

		DisplayMetrics metrics = resources.getDisplayMetrics();

		//広告ボタン追加、extension1あり
		String extension1 = RootActivityImpl.categoryData.getShopExtension(shopId,"extension1");
		// A non-empty extension1 value adds a button; with activity.isMypageRequested set, its
		// image comes from the alternate folder instead of shop/.
		if(extension1 != null && extension1.length() > 0){
			Bitmap loadImg;
			File chirasiDefault = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/info_btn_chirashi.png");
			File chirashiF = activity.isMypageRequested?new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/info_btn_chirashi.png"):chirasiDefault;
			loadImg = BitmapLoader.loadBitmap(chirashiF.getAbsolutePath());
			// If the bitmap comes back null the button is not created and top keeps its previous
			// value.
			if(loadImg!=null){
				if(activity.getZoomScale()!=1){
					loadImg = CommonMethod.scaleBitmap(loadImg, loadImg.getWidth()*activity.getZoomScale(), loadImg.getHeight()*activity.getZoomScale());
				}
				Button btn = new Button(getActivity());
				btn.setBackground(new BitmapDrawable(getResources(),loadImg));
				btn.setWidth(loadImg.getWidth());
				btn.setHeight(loadImg.getHeight());
				btn.setOnClickListener(new OnClickListener(){
					// The URL is read again from the category entry's extensions JSON on tap; the
					// first non-null extension1 navigates and returns, and a JSONException is
					// ignored.
					public void onClick(View v) {
						ArrayList shopItems = RootActivityImpl.categoryData.getShopList();
						for(int i = 0; i < shopItems.size(); i++) {
							if(((ShopItem2)shopItems.get(i)).getShopId() == shopId) {
								JSONObject extension = ((ShopItem2)shopItems.get(i)).getExtensions();
								try {
									if(!extension.isNull("extension1")) {
										String extension1Url = extension.getString("extension1");
										Bundle b = new Bundle();
										b.putString("MOVE_URL", extension1Url);
										b.putString("ACCESS", "1");
										callback.navigateTo(tag, "move_web", b);
										return;
									}
								}
								catch(JSONException ex) {}
							}
						}
					}
				});
				LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				int pixelSize = 10;
				// 10 dp converted with the display metrics, e.g. 30 px at density 3.0.
				int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						pixelSize, metrics);
				btnlp.gravity = Gravity.CENTER_HORIZONTAL;
				btnlp.topMargin = pixels;
				btn.setLayoutParams(btnlp);
				advertises.addView(btn);
				int spacer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						pixelSize, metrics);
				top = spacer;
			}
		}


		String extension2 = RootActivityImpl.categoryData.getShopExtension(shopId,"extension2");
		// Built the same way as the extension1 button, with its own image and the extension2 URL.
		if(extension2 != null && extension2.length() > 0){
			Bitmap loadImg;
			File newsImgDefault = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/info_btn_news.png");
			File newsImgF = activity.isMypageRequested?new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/info_btn_news.png"):newsImgDefault;
			loadImg = BitmapLoader.loadBitmap(newsImgF.getAbsolutePath());
			if(loadImg!=null){
				if(activity.getZoomScale()!=1){
					loadImg = CommonMethod.scaleBitmap(loadImg, loadImg.getWidth()*activity.getZoomScale(), loadImg.getHeight()*activity.getZoomScale());
				}
				Button advertiseBtn2 = new Button(getActivity());
				advertiseBtn2.setBackground(null);
				advertiseBtn2.setBackground(new BitmapDrawable(getResources(),loadImg));
				advertiseBtn2.setWidth(loadImg.getWidth());
				advertiseBtn2.setHeight(loadImg.getHeight());
				advertiseBtn2.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						ArrayList shopItems = RootActivityImpl.categoryData.getShopList();
						for(int i=0;i<shopItems.size();i++){
							if(((ShopItem2)shopItems.get(i)).getShopId() == shopId) {
								JSONObject extension = ((ShopItem2)shopItems.get(i)).getExtensions();
								try {
									if(!extension.isNull("extension2")) {
										String extension2Url = extension.getString("extension2");
										Bundle b = new Bundle();
										b.putString("MOVE_URL", extension2Url);
										b.putString("ACCESS", "1");
										callback.navigateTo(tag, "move_web", b);
										return;
									}
								}
								catch(JSONException ex) {}
							}
						}
					}
				});
				// 6 dp above and 10 dp below; top is then set to 0 because the bottom margin
				// already separates the button from the info box.
				LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				int pixelSize = 6;
				int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						pixelSize, metrics);
				btnlp.gravity = Gravity.CENTER_HORIZONTAL;
				btnlp.topMargin = pixels;
				pixelSize = 10;
				pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						pixelSize, metrics);
				btnlp.bottomMargin = pixels;
				advertiseBtn2.setLayoutParams(btnlp);
				advertises.addView(advertiseBtn2);
				top = 0;
			}
		}

		frame.addView(advertises);

		infoLayout = new LinearLayout(getActivity());
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.setBackgroundResource(R.drawable.frame_border);
		// Same width and centering as the single-shop info box, with top as the top margin; the
		// end of this method may replace these parameters.
		lp = new LinearLayout.LayoutParams((int)(activity.getScale()-(34*activity.getZoomScale())),LayoutParams.WRAP_CONTENT,1);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.topMargin = top;
		infoLayout.setLayoutParams(lp);

		//店舗名(または支店名)
		TextView text = new TextView(getActivity());
		text.setText(branch.getName());
		text.setTextSize(20*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		text.setTypeface(Typeface.SERIF, Typeface.BOLD);
		text.setPadding((int)(25*density), (int)(10*density), (int)(25*density), 0);
		infoLayout.addView(text);

		//ライン画像
			Bitmap line = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_dot_line.png").getAbsolutePath());
		if(activity.getZoomScale() != 1){
			line = CommonMethod.scaleBitmap(line, activity.getScale(), line.getHeight()*activity.getZoomScale());
		}
		ImageView lineV = new ImageView(getActivity());
		lineV.setScaleType(ScaleType.FIT_XY);
		lineV.setImageBitmap(line);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, line.getHeight());
		lp.topMargin = (int)(10*activity.getZoomScale());
		lineV.setLayoutParams(lp);
		infoLayout.addView(lineV);

		//サブタイトル
		text = new TextView(getActivity());
		text.setText(branch.getSubtitle());
		text.setTextSize(14*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		text.setPadding((int)(25*density), (int)(10*density), (int)(25*density), 0);
		infoLayout.addView(text);

		//住所
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);

		String addressText;
		if(resources != null){
			addressText = resources.getString(R.string.access_address);
		}else{
			addressText = "住所";
		}
		text = new TextView(getActivity());
		text.setText(addressText);
		text.setTextSize(12*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.parseColor("#f0efed"));
		text.setLayoutParams(new LinearLayout.LayoutParams((int)(activity.getScale()*0.2),LayoutParams.MATCH_PARENT));
		text.setPadding((int)(15*density),(int)(10*density),(int)(15*density),(int)(10*density));
		layout.addView(text);

		text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(14*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		// Unlike the single-shop page, only the address must be non-empty here; the postal code is
		// joined in as it is.
		if(branch.getAddress() != null && !branch.getAddress().isEmpty() && !branch.getAddress().equals(""))
			text.setText(branch.getPostalCode() + "\n" + branch.getAddress());
		else text.setText("-");
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = (int)(20*activity.getZoomScale());
		text.setLayoutParams(lp);
		text.setPadding((int)(25*density), 0, (int)(25*density), 0);
		layout.addView(text);

		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.topMargin = (int)(10*density);
		lp.leftMargin = (int)(17*density);
		lp.rightMargin = (int)(17*density);
		layout.setLayoutParams(lp);
		infoLayout.addView(layout);

		//電話
		layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);

		String telText;
		if(resources != null){
			telText = resources.getString(R.string.access_telephone);
		}else{
			telText = "電話番号";
		}
		text = new TextView(getActivity());
		text.setText(telText);
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(12*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.parseColor("#f0efed"));
		// Compares the exact language code, so "ja" and "th" match while "yo" is not checked as on
		// the single-shop page.
		if(Locale.getDefault().getLanguage().equals("ja") || Locale.getDefault().getLanguage().equals("th"))
			text.setSingleLine(true);
		text.setLayoutParams(new LinearLayout.LayoutParams((int)(activity.getScale()*0.2),LayoutParams.WRAP_CONTENT));
		text.setPadding((int)(15*density), (int)(10*density), (int)(15*density), (int)(10*density));
		layout.addView(text);

		text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(14*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		if(branch.getPhone() != null && !branch.getPhone().isEmpty() && !branch.getPhone().equals(""))
			text.setText(branch.getPhone());
		else text.setText("-");
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		text.setLayoutParams(lp);
		text.setPadding((int)(25*density), 0, (int)(25*density), 0);
		layout.addView(text);
		int rowTop = (int)(2*density);

		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.topMargin = rowTop;
		lp.leftMargin = (int)(17*density);
		lp.rightMargin = (int)(17*density);
		layout.setLayoutParams(lp);
		infoLayout.addView(layout);

		//営業時間
		layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);

		String officeHourText;
		if(resources!=null){
			officeHourText = resources.getString(R.string.access_officehour);
		}else{
			officeHourText = "営業時間";
		}
		text = new TextView(getActivity());
		text.setText(officeHourText);
		text.setTextSize(12*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.parseColor("#f0efed"));
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setLayoutParams(new LinearLayout.LayoutParams((int)(activity.getScale()*0.2),LayoutParams.WRAP_CONTENT));
		text.setPadding((int)(15*density), (int)(10*density), (int)(15*density), (int)(10*density));
		layout.addView(text);

		text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(14*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		if(branch.getOfficeHours() != null && !branch.getOfficeHours().isEmpty() && !branch.getOfficeHours().equals(""))
			text.setText(branch.getOfficeHours());
		else text.setText("-");
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = (int)(20*density);
		text.setLayoutParams(lp);
		text.setPadding((int)(25*density), 0, (int)(25*density), 0);
		layout.addView(text);
		rowTop = (int)(2*density);

		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.topMargin = rowTop;
		lp.leftMargin = (int)(17*density);
		lp.rightMargin = (int)(17*density);
		layout.setLayoutParams(lp);
		infoLayout.addView(layout);

		//定休日
		layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);

		String holidayText;
		if(resources != null){
			holidayText = resources.getString(R.string.access_holiday);
		}else{
			holidayText = "定休日";
		}
		text = new TextView(getActivity());
		text.setText(holidayText);
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(12*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		if(Locale.getDefault().getLanguage().equals("ja") || Locale.getDefault().getLanguage().equals("th"))
			text.setSingleLine(true);
		text.setBackgroundColor(Color.parseColor("#f0efed"));
		text.setLayoutParams(new LinearLayout.LayoutParams((int)(activity.getScale()*0.2),LayoutParams.WRAP_CONTENT));
		text.setPadding((int)(15*density), (int)(10*density), (int)(15*density), (int)(10*density));
		layout.addView(text);

		text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(14*activity.getZoomScale());
		text.setTextColor(Color.BLACK);
		if(branch.getHoliday() != null && !branch.getHoliday().isEmpty() && !branch.getHoliday().equals(""))
			text.setText(branch.getHoliday());
		else text.setText("-");
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		text.setLayoutParams(lp);
		text.setPadding((int)(25*density), 0, (int)(25*density), 0);
		layout.addView(text);
		rowTop = -(int)(3*density);

		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.topMargin = rowTop;
		lp.leftMargin = (int)(17*density);
		lp.rightMargin = (int)(17*density);
		lp.bottomMargin = (int)(30*density);
		layout.setLayoutParams(lp);
		infoLayout.addView(layout);

		//リンクテーブル作成
		TableLayout table = new TableLayout(getActivity());

		//ホームページ
		ContactRow row;
		ContactRow row1 = new ContactRow(getActivity());
		// Contact rows follow the same rules and order as on the single-shop page, reading
		// branch's values.
		if(branch.getHomepageUrl() != null){
			row1.buildContactItem(0);
			row = row1;
			table.addView(row);
			row.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("MOVE_URL", branch.getHomepageUrl());
					b.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", b);
				}
			});
		}

		//メールアドレス
		ContactRow row2 = new ContactRow(getActivity());
		//空の場合は作らない
		if(branch.getEmail() != null && !branch.getEmail().isEmpty() && !branch.getEmail().equals("")){
			row2.buildContactItem(1);
			row = row2;
			table.addView(row);
			row.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("SHOP_MAIL", branch.getEmail());
					b.putString("ACCESS", "1");
					callback.navigateTo(tag, "open_mail", b);
				}
			});
		}

		//LINE
		ContactRow row3 = new ContactRow(getActivity());
		if(branch.getLineUrl() != null && !branch.getLineUrl().isEmpty() && !branch.getLineUrl().equals("")){
			row3.buildContactItem(2);
			row = row3;
			table.addView(row);
			row.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("MOVE_URL", branch.getLineUrl());
					b.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", b);
				}
			});
		}

		//Twitter
		ContactRow row4 = new ContactRow(getActivity());
		if(branch.getTwitterUrl() != null && !branch.getTwitterUrl().isEmpty() && !branch.getTwitterUrl().equals("")){
			row4.buildContactItem(3);
			row = row4;
			table.addView(row);
			row.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("MOVE_URL", branch.getTwitterUrl());
					b.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", b);
				}
			});
		}

		//Facebook
		ContactRow row5 = new ContactRow(getActivity());
		if(branch.getFacebookUrl() != null && !branch.getFacebookUrl().isEmpty() && !branch.getFacebookUrl().equals("")){
			row5.buildContactItem(4);
			row = row5;
			table.addView(row);
			row.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("MOVE_URL", branch.getFacebookUrl());
					b.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", b);
				}
			});
		}

		//Blog
		ContactRow row6 = new ContactRow(getActivity());
		if(branch.getBlogUrl() != null && !branch.getBlogUrl().isEmpty() && !branch.getBlogUrl().equals("")){
			row6.buildContactItem(5);
			row = row6;
			table.addView(row);
			row.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("MOVE_URL", branch.getBlogUrl());
					b.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", b);
				}
			});
		}


		infoLayout.addView(table);


		//地図準備
		mapView = new MapView(getActivity());
		mapView.onCreate(mapState);
		mapView.onResume();
		mapView.getMapAsync(this);

		lp = new LinearLayout.LayoutParams((int)(activity.getScale()*0.95), (int)(activity.getScale()*0.95));
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		mapView.setLayoutParams(lp);

		latitude = branch.getLatitude();
		longitude = branch.getLongitude();

		infoLayout.setClipToPadding(true);
		infoLayout.setClipChildren(true);
		infoLayout.addView(mapView);

		frame.addView(infoLayout);

		//店舗ボタン追加
		if(!singleShopSelected && branch.getBranches().size() > 0 && accessImageType == -1){

			// Label widths come from the dot line's width, which was scaled to the activity scale
			// above when zoom is not 1.
			float scaleSize = line.getWidth();

			File arrowFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/infoIcon_arrow.png");
			Bitmap arrow = BitmapLoader.loadBitmap(arrowFile.getAbsolutePath());
			if(activity.getZoomScale() != 1){
				arrow = CommonMethod.scaleBitmap(arrow, arrow.getWidth()*activity.getZoomScale(), arrow.getHeight()*activity.getZoomScale());
			}

			ShopItem2 fi = ((ShopItem2)branch.getBranches().get(0));

			//店舗ボタン表示
			LinearLayout branchFrame = new LinearLayout(getActivity());
			branchFrame.setOrientation(LinearLayout.VERTICAL);
			branchFrame.setBackgroundResource(R.drawable.frame_border);

			FrameLayout branchLayout = new FrameLayout(getActivity());
			TextView btn = new TextView(getActivity());
			btn.setTextColor(Color.BLACK);
			btn.setGravity(Gravity.CENTER_VERTICAL);
			btn.setTextSize(17*activity.getZoomScale());
			btn.setText(fi.getName());
			btn.setPadding((int)(20*density), 0, (int)(25*density), 0);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams((int)scaleSize-arrow.getWidth()-(int)(50*activity.getZoomScale()),LayoutParams.MATCH_PARENT);
			flp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
			flp.topMargin = (int)(10*density);
			flp.bottomMargin = (int)(10*density);
			btn.setLayoutParams(flp);
			branchLayout.addView(btn);
			Bitmap res = BitmapLoader.loadBitmap(arrowFile.getAbsolutePath());
			if(activity.getZoomScale() != 1){
				res = CommonMethod.scaleBitmap(res, res.getWidth()*activity.getZoomScale(), res.getHeight()*activity.getZoomScale());
			}
			ImageView arrowBtn = new ImageView(getActivity());
			arrowBtn.setImageBitmap(res);
			flp = new FrameLayout.LayoutParams(res.getWidth(),res.getHeight());
			flp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			flp.rightMargin = (int)(20*density);
			arrowBtn.setLayoutParams(flp);
			branchLayout.addView(arrowBtn);

			branchLayout.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					ShopItem2 bi = ((ShopItem2)branch.getBranches().get(0));
					Bundle b = new Bundle();
					b.putInt("INFO_ID", bi.getShopId());
					callback.navigateTo(tag, "move_branch", b);
				}
			});
			branchFrame.addView(branchLayout);

			for(int i=1;i<branch.getBranches().size();i++){
				Bitmap separator = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_line.png").getAbsolutePath());
				if(activity.getZoomScale() != 1){
					separator = CommonMethod.scaleBitmap(separator, activity.getScale(), separator.getHeight()*activity.getZoomScale());
				}
				float separatorWidth = separator.getWidth();
				ImageView branchLine = new ImageView(getActivity());
				branchLine.setImageBitmap(separator);
				branchLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
				branchFrame.addView(branchLine);

				File arrowF = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/infoIcon_arrow.png");
				Bitmap arrowB = BitmapFactory.decodeFile(arrowF.getAbsolutePath());
				if(activity.getZoomScale() != 1){
					arrowB = CommonMethod.scaleBitmap(arrowB, arrowB.getWidth()*activity.getZoomScale(), arrowB.getHeight()*activity.getZoomScale());
				}

				// i is copied to a final local so each listener keeps its own position in the
				// branch list.
				final int index = i;
				ShopItem2 fi2 = ((ShopItem2)branch.getBranches().get(i));
				branchLayout = new FrameLayout(getActivity());
				btn = new TextView(getActivity());
				btn.setTextColor(Color.BLACK);
				btn.setGravity(Gravity.CENTER_VERTICAL);
				btn.setTextSize(17*activity.getZoomScale());
				btn.setText(fi2.getName());
				btn.setPadding((int)(20*density), 0, (int)(25*density), 0);
				flp = new FrameLayout.LayoutParams((int)separatorWidth-arrowB.getWidth()-(int)(50*activity.getZoomScale()),LayoutParams.MATCH_PARENT);
				flp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
				flp.topMargin = (int)(10*density);
				flp.bottomMargin = (int)(10*density);
				btn.setLayoutParams(flp);
				branchLayout.addView(btn);
				ImageView aBtn = new ImageView(getActivity());
				aBtn.setImageBitmap(arrowB);
				flp = new FrameLayout.LayoutParams(arrowB.getWidth(),arrowB.getHeight());
				flp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
				flp.rightMargin = (int)(20*density);
				aBtn.setLayoutParams(flp);
				branchLayout.addView(aBtn);
				branchLayout.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						ShopItem2 bi = ((ShopItem2)branch.getBranches().get(index));
						Bundle b = new Bundle();
						b.putInt("INFO_ID", bi.getShopId());
						callback.navigateTo(tag, "move_branch", b);
					}
				});
				branchFrame.addView(branchLayout);
			}

			int top2 = CommonMethod.pxToDp(getActivity(), 30);
			lp = new LinearLayout.LayoutParams((int)(activity.getScale()-(34*activity.getZoomScale())),LayoutParams.WRAP_CONTENT,1);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.topMargin = top2;
			// The branch button block takes the 130*density bottom margin at the end of the page.
			lp.bottomMargin = (int)(130*density);

			branchFrame.setLayoutParams(lp);
			frame.addView(branchFrame);

		}else{
			// Without sub-branch buttons the info box itself ends the page, so its parameters are
			// replaced with the same width and top plus a 110*density bottom margin.
			lp = new LinearLayout.LayoutParams((int)(activity.getScale()-(34*activity.getZoomScale())),LayoutParams.WRAP_CONTENT,1);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.topMargin = top;
			lp.bottomMargin = (int)(110*density);
			infoLayout.setLayoutParams(lp);
		}
	}


	/**
	 * Called after getMapAsync and returns early when the fragment no longer has a context. Adds
	 * one marker at the stored latitude and longitude and moves the camera there at zoom 15,
	 * facing north, without animation.
	 */
	@Override
	public void onMapReady(GoogleMap map){
		if(getContext() == null){
			return;
		}
		MapsInitializer.initialize(getContext());
		String[] snippets = {null};
		googleMap = map;
		map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).snippet(snippets[0]));
		CameraPosition position = CameraPosition.builder().target(new LatLng(latitude, longitude)).zoom(15).bearing(0).build();
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
	}


	/**
	 * Refreshes the shared header and footer each time the page comes to the front, resumes a
	 * pending call flow, logs the screen view, and resumes the map if one exists.
	 */
	@Override
	public void onResume(){
		super.onResume();

		if(activity != null){
			activity.clearPendingFlag();
			activity.callCount = 7;

			if(activity.homeFragment != null){
				// A non-negative leftNavigation or rightNavigation wins; otherwise the left state
				// is 1 in multi-branch, single-shop or access-image mode and 0 for the plain store
				// page, and the right state is 2.
				if(leftNavigation >= 0 ){
					activity.homeFragment.setSideIcon(leftNavigation, 0);
					activity.homeFragment.setSideClickAction(leftNavigation, 0);
				}else
					if(multiBranch){
						activity.homeFragment.setLeftIconState(1);
						activity.homeFragment.setLeftClickListener(1);
					}else
						if(singleShopSelected || accessImageType != -1){
							activity.homeFragment.setLeftIconState(1);
							activity.homeFragment.setLeftClickListener(1);
						}else{
							activity.homeFragment.setLeftIconState(0);
							activity.homeFragment.setLeftClickListener(0);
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
				// fromSearch selects the SEARCH footer; otherwise the access footer key is used.
				if(fromSearch) {
					activity.addNavigationFooter("SEARCH", null);
				}
				else {
					activity.addNavigationFooter("ACCESS,", null);
				}
				activity.setContentFragmentVisible(true);
			}

			// Shows the call dialog again after a permission prompt interrupted the call flow.
			if(callPending){
				showCallDialog();
			}

			AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_access), this.getClass().getName());

		}
		// Resumes a map built earlier; a map built later is resumed by its build method instead.
		if(mapView != null){
			mapView.onResume();
		}
	}

	/**
	 * The map is paused before the fragment itself, mirroring onResume, which resumes the map
	 * after super.onResume.
	 */
	@Override
	public void onPause(){
		if(mapView != null){
			mapView.onPause();
		}
		super.onPause();
	}


	/**
	 * Table row for one contact link, an icon sized to a tenth of the scale and a bold one-line
	 * label; call buildContactItem before adding the row.
	 */
	private class ContactRow extends TableRow{

		public ContactRow(Context context) {
			super(context);
		}

		/**
		 * select 0 to 5 picks the homepage, mail and four link icons with their labels; labels 0
		 * and 1 come from resources, with Japanese fallbacks when resources is null. Returns this
		 * row.
		 */
		private TableRow buildContactItem(int select){
			String file = "";
			String text = "";

			setBackgroundResource(R.drawable.info_table_bg);

			switch(select){
				case 0:
					file = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/infoIcon_homepage.png";
					text = resources != null ? resources.getString(R.string.access_homepage) : "ホームページ";
					break;

				case 1:
					file = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/infoIcon_mail.png";
					text = resources != null ? resources.getString(R.string.access_mail) : "メールを送る";
					break;

				case 2:
					file = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/infoIcon_line.png";
					text = "LINE";
					break;

				case 3:
					file = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/infoIcon_twitter.png";
					text = "Twitter";
					break;

				case 4:
					file = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/infoIcon_facebook.png";
					text = "Facebook";
					break;

				case 5:
					file = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/infoIcon_blog.png";
					text = "Blog";
					break;

			}

			int pTop = CommonMethod.pxToDp(getActivity(), 0);

			ImageView img = new ImageView(getActivity());
			img.setScaleType(ScaleType.CENTER_INSIDE);
			Bitmap bmp = BitmapLoader.loadBitmap(new File(file).getAbsolutePath());
			// Icons are scaled to a square of 0.1*scale, e.g. 108 px at scale 1080, and the label
			// cell height below is 0.15*scale, 162 px.
			int size = (int)(activity.getScale()*0.1);
			img.setImageBitmap(CommonMethod.scaleBitmap(bmp, size, size));

			TextView t = new TextView(getActivity());
			t.setTextSize(activity.getZoomScale()*17);
			t.setTypeface(null, Typeface.BOLD);
			t.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			t.setTextColor(Color.parseColor("#5b5b5a"));
			t.setMaxLines(1);
			t.setText(text);

			// Inside this TableRow subclass the simple name LayoutParams resolves to the inherited
			// TableRow.LayoutParams, which is why gravity and margins can be set on it.
			LayoutParams lp = new LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
			lp.leftMargin = (int)(activity.getDensity()*activity.getZoomScale()*15);
			lp.topMargin = pTop;
			lp.bottomMargin = pTop;
			addView(img, lp);

			int t_height = (int)(activity.getScale()*0.15);
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, t_height);
			lp.gravity = Gravity.LEFT;
			addView(t, lp);

			return this;
		}
	}

	/**
	 * Shown instead of toggleFavorite when the favorite limit is reached; OK only closes it.
	 */
	public void showFavoriteLimitDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setMessage(resources.getString(R.string.set_max_text_shop_favorite));
		dialog.setPositiveButton("OK",null);
		dialog.show();
	}

	/**
	 * Posts the change through the listener, then polls for up to 20 seconds (100 posts, 200 ms
	 * apart) on the handler's thread. Each tick checks whether adCache's favorite ids reflect the
	 * requested change, and only then dismisses the progress dialog and swaps the two button frames.
	 * The loop never stops early, so all 100 posts run even after the dialog is gone.
	 */
	public void toggleFavorite(){
		// new Handler() binds to the calling thread's looper; toggleFavorite is called from click
		// listeners, so the polling posts run on the main thread, where the frames may be changed.
		final Handler handler = new Handler();
		//プログレスダイアログ表示
		String lodingString = resources.getString(R.string.dialog_load_message);
		final ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setMessage(lodingString);
		progress.setIndeterminate(false);
		progress.setCancelable(false);
		progress.show();
		//お気に入り変更を通知
		if(favoriteAdding){
			Bundle b = new Bundle();
			b.putBoolean("FAVORITE_REGIST",true);
			b.putInt("FAVORITE_ID",shopId);
			callback.navigateTo(tag, "FAVORITE_CHANGE", b);
		} else {
			Bundle b = new Bundle();
			b.putBoolean("FAVORITE_REGIST",false);
			b.putInt("FAVORITE_ID",shopId);
			callback.navigateTo(tag, "FAVORITE_CHANGE", b);
		}
		new Thread(new Runnable(){
			public void run() {
				for(int i=0; i<100; i++){
					handler.post(new Runnable(){
						public void run(){
							// The UI only updates once the favorite ids reflect the requested
							// change. If they never do, the progress dialog stays up until the loop
							// ends and is dismissed then.
							if(RootActivityImpl.adCache.getFavoriteIds().contains(shopId) == favoriteAdding){
								progress.dismiss();
								if(favoriteAdding){
									favoriteAddButtonFrame.setVisibility(LinearLayout.GONE);
									favoriteAddedFrame.setVisibility(FrameLayout.VISIBLE);
								}else{
									favoriteAddButtonFrame.setVisibility(LinearLayout.VISIBLE);
									favoriteAddedFrame.setVisibility(FrameLayout.GONE);
								}
							}
						}
					});
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {}
				}
				handler.post(new Runnable(){
					public void run(){
						progress.dismiss();
					}
				});
			}
		}).start();
	}

}
