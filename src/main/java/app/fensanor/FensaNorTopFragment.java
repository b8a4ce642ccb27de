/*
 * Builds a shop-search top screen: a navigation bar with a logo, a keyword search box, map and
 * list search buttons, a favourite-shop list and a left drawer menu. onCreateView inflates the
 * layout once and caches it, then starts this object as a background thread; run waits, then on
 * the main thread calls setupNavigationViews before buildDrawerMenu, hides the loading dialog and
 * asks for notification permission, after which openSingleFavouriteShop may jump straight into a
 * lone favourite shop. Nearly every tap handler checks and sets the shared searchBusy flag so one
 * tap leads to one navigation; onResume and the error dialog's close button clear it again. The
 * root activity's couponListReady flag switches every image folder, text and some menu items
 * between two variants. Location access goes through a confirmation dialog and a system request
 * whose outcome is picked up in onResume through locationPending and the stored callbacks.
 */
package app.fensanor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.ShopInfo;
import app.shopedit.FavouriteShopListAdapter;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AlertDialogHelper;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * Implements Runnable so that the fragment itself is the delayed UI-building task started in
 * onCreateView, and ImageCallback so that the header logo requested in setupNavigationViews comes
 * back through onImageLoaded.
 */
public class FensaNorTopFragment extends AbstractCommonFragment implements Runnable, PalletImageLoader.ImageCallback {
    protected RootActivityImpl rootActivity;
    protected RelativeLayout rootLayout;
    protected DisplayMetrics displayMetrics;
    protected DrawerLayout drawerLayout;
    protected PalletImageLoader shopAccessor;
    protected ImageView logoView;
    public LinearLayout leftMenuLayout;
    public RecyclerView favouriteList;
    public FavouriteShopListAdapter shopAdapter;
    /**
     * Static, so it is shared by all instances; setupNavigationViews replaces it,
     * reloadFavouriteShops empties and refills the same list object, and openSingleFavouriteShop
     * reads its size to decide on direct navigation.
     */
    public static ArrayList favouriteShops;
    /**
     * Rebuilt from scratch on each sendSelectedShopIds call, holding the shop codes in the order
     * of the stored favourites.
     */
    public ArrayList shopCodes;
    TextView emptyMessageView;
    ImageView editButton;
    /**
     * Set to true by tap handlers before they navigate or show a dialog, so further taps are
     * ignored; cleared in onResume, when the error dialog is closed and by a few handlers right
     * after their own work.
     */
    public boolean searchBusy = false;
    /**
     * While true, onCreate copies the app code into AppSettings.
     */
    public boolean firstLaunch = true;
    /**
     * True from the moment a location permission request is sent until the next onResume, which
     * reads the granted state and calls the matching stored callback.
     */
    private boolean locationPending=false;
    /**
     * Set to 1 when onResume finds location permission granted and to 0 when it finds it denied;
     * -1 means no outcome has been recorded.
     */
    private int permissionResult=-1;
    /**
     * Holds the confirmation dialog's own callback when a permission request is sent, so that
     * onResume can run its onPositive again once the permission is granted.
     */
    private AlertDialogHelper.DialogCallback grantedCallback=null;
    /**
     * Called with onNegative by onResume when a pending location request ends without permission
     * and this is non-null.
     */
    private AlertDialogHelper.DialogCallback deniedCallback=null;
    /**
     * Created on first use by either nearby search and reused for later confirmation dialogs.
     */
    private AlertDialogHelper geolocationDialog = null;
    /**
     * Registered only on Android 13 and later; requestNotificationPermission launches it only
     * under the same version check, so it is never used while null.
     */
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * The activity reference and display metrics are captured once per instance, after a state
     * restore as well.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tag is set after the superclass call and before anything else, because the
        // navigation calls and log lines below pass it as the sender name.
        super.onCreate(savedInstanceState);
        tag = "FensaNorTopFragment";
        if (rootActivity ==null) {
            rootActivity = (RootActivityImpl) getActivity();
            displayMetrics = getActivity().getResources().getDisplayMetrics();
        }

        // Stores the app code of the running app in the shared settings before any view or request
        // reads it.
        if (firstLaunch) {
            AppSettings.getInstance(getActivity()).setAppCode(RootActivityImpl.appInfo.getAppCode());
        }

        // Android 13以降: 通知許可リクエストの結果を受け取る
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered here because androidx requires result launchers to be registered before
            // the fragment reaches the started state; the lambda forwards the granted flag to
            // onNotificationPermissionResult.
            this.permissionLauncher = this.registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> onNotificationPermissionResult(granted));
        }
   }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so no view is built and no setup
        // thread is started.
        if(container == null) {
            return null;
        }

        // A view can have only one parent, so the cached layout is detached from its previous
        // parent before being returned; handing it back still attached would make the framework
        // fail when adding it again.
        if(rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if(parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        // With no cached rootLayout the layout is inflated, on a restored state as well.
        if (rootLayout == null) {
            rootLayout = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_top_omise_search, null);
            rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));

            // The loader reports back to this fragment, so the header logo arrives in
            // onImageLoaded.
            shopAccessor = new PalletImageLoader(getActivity());
            shopAccessor.setCallback(this);

            // The loading dialog stays up until the main-thread block posted by run has built the
            // views and hides it.
            rootActivity.setLoadingDialog(true);
            // Runs this.run on a separate thread so that its sleep does not block the UI thread.
            new Thread(this).start();
        }
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Drops the cached layout with the fragment, so the view tree is not kept by this
        // reference after destruction.
        if(rootLayout != null) {
            rootLayout=null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Undoes the finishOnBack flag that onResume sets while no shop is open.
        rootActivity.finishOnBack=false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to this screen clears the busy flag left set by the handler that navigated
        // away, so taps work again.
        this.searchBusy = false;

        // Every activity update below is skipped when the activity reference was never captured.
        if (null != rootActivity) {
            rootActivity.hasPendingNav = false;
            rootActivity.clearPendingFlag();
            rootActivity.syncPendingRequests(true);

            rootActivity.isOmiseOpen= true;

            rootActivity.callCount=0;

            rootActivity.setContentFragmentVisible(false);

            if (rootActivity.homeFragment != null) {
                // Checks whether the shop recorded in appId is still among the stored favourites;
                // the scan only runs when the JSON is neither the text "null" nor empty.
                String favoriteShops = AppSettings.getInstance(rootActivity.getApplicationContext()).getFavoriteShopsJson();
                if (!favoriteShops.equals("null") && favoriteShops.length() != 0) {
                    ArrayList shopList = new Gson().fromJson(favoriteShops, new TypeToken<List<ShopInfo>>() {
                    }.getType());
                    int i = 0;
                    // Linear scan comparing each shop id, as a string, with appId. Example: ids
                    // [12, 40] with appId "40" stop at i = 1 and the shop stays open; with appId
                    // "7" the scan ends at i = 2, equal to the size, so isShopOpened is cleared.
                    while (i < shopList.size() && !String.valueOf(((ShopInfo) shopList.get(i)).getShopId()).equals(rootActivity.appId)) {
                        i++;
                    }
                    if (i == shopList.size()) {
                        rootActivity.isShopOpened=false;
                    }
                }

                // The header icon codes depend on whether a shop is open; with couponListReady the
                // right icon code 5 is replaced by 12, while the right click listener keeps code
                // 5.
                if (rootActivity.isShopOpened) {
                    rootActivity.homeFragment.setLeftIconState(3);
                    rootActivity.homeFragment.setRightIconState(5);
                    if (rootActivity.couponListReady){
                        rootActivity.homeFragment.setRightIconState(12);
                    }
                    rootActivity.homeFragment.setRightClickListener(5);
                } else {
                    rootActivity.homeFragment.setLeftIconState(3);
                    rootActivity.homeFragment.setRightIconState(4);
                    rootActivity.homeFragment.setRightClickListener(4);
                }
            }
            rootActivity.isNaviEnabled = false;

            rootActivity.forceUpdate2 = false;

            if (null != rootActivity.contentFragment) {
                rootActivity.setContentFragmentVisible(false);
            }

            // With no shop open, Back finishes the activity; onDestroyView clears this flag again.
            if (rootActivity.isShopOpened==false) {
                rootActivity.finishOnBack=true;
            }

            // Resumed after the system location dialog: the outcome is read once here, the flag is
            // cleared first so it is handled only once, and the stored callback runs.
            // grantedCallback is the confirmation dialog's callback, so its onPositive now passes
            // the permission check and starts the search.
            if (locationPending){
                locationPending = false;
                if (RootActivityImpl.hasPermissions(rootActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantedCallback != null) {
                        permissionResult=1;
                        grantedCallback.onPositive();
                    }
                } else {
                    if (deniedCallback != null) {
                        permissionResult=0;
                        deniedCallback.onNegative();
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

       // Each start reports the codes of all stored favourite shops to the activity.
       sendSelectedShopIds();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void run() {
        try {
            // Runs on the background thread started in onCreateView; the 700 ms wait delays the
            // view building while the loading dialog is shown.
            Thread.sleep(700L);


            // View creation and the loading dialog must be handled on the main thread, so the work
            // is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // ナビゲーション等生成
                    if (rootLayout != null) {
                        // Order matters: setupNavigationViews assigns drawerLayout, which
                        // buildDrawerMenu reads first.
                        setupNavigationViews();
                        buildDrawerMenu();
                    }
                    rootActivity.setLoadingDialog(false);

                    if (null != rootActivity && rootActivity.homeFragment != null) {
                        rootActivity.setContentFragmentVisible(false);
                    }

                   // Runs last, after the screen exists, so the permission prompt and any direct
                   // jump to a single favourite happen over the built UI.
                   requestNotificationPermission();
                }
            });
        } catch (InterruptedException e) {
            // An interrupt during the wait is only logged.
            SentryLogcatAdapter.e(tag, "InterruptedException occurred:", e);
        }
    }

    private void requestNotificationPermission() {
        // On Android 13+ with notifications not yet allowed, the system prompt is shown and its
        // answer comes back through permissionLauncher to onNotificationPermissionResult;
        // otherwise openSingleFavouriteShop runs at once, so it follows either path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(rootActivity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_DENIED) {
            // まだ許可されていなければリクエスト
            rootActivity.notificationRequesting = true;
            this.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            openSingleFavouriteShop();
        }
    }

    /**
     * Queued through nav.post in setupNavigationViews, so the activity's navigationLoading flag is
     * cleared only after that method has finished on the UI thread.
     */
    private void unlockSearch() {
        this.rootActivity.navigationLoading = false;
    }

    /**
     * The answer is ignored; the same follow-up runs whether notifications were allowed or not.
     */
    private void onNotificationPermissionResult(Boolean isGranted) {
        this.openSingleFavouriteShop();
    }

    /**
     * Opens the shop home directly only when no shop is open and the favourites list holds exactly
     * one entry. Example: with 0 or 2 favourites nothing happens and the top screen stays; with 1
     * its name and code are saved as an item record, shopCount goes up and navigation passes its
     * SHOP_ID.
     */
    private void openSingleFavouriteShop(){
        if (null != this.rootActivity) {
            if (this.rootActivity.isShopOpened==false && favouriteShops!=null){
                if (favouriteShops.size() == 1) {
                    ShopInfo shopInfo = (ShopInfo) favouriteShops.get(0);
                    if (shopInfo != null) {
                        this.rootActivity.saveItemRecord(shopInfo.getName(), String.valueOf(shopInfo.getShopCode()));
                        this.rootActivity.shopCount++;
                        // お気に入り数が1件の時は直接店舗HOMEを開く
                        Bundle bundle = new Bundle();
                        bundle.putInt("SHOP_ID", shopInfo.getShopId());
                        this.rootActivity.navigateTo("FavouriteShopFensaNorAdapter", "load_app_omise", bundle);
                    }
                }
            }
        }
    }


    /**
     * With location permission and no busy flag, navigates straight to the list search with no
     * bundle. Without permission a yes/no dialog decides: "no" searches from fixed coordinates,
     * "yes" either searches (if permission was granted meanwhile) or asks the system for it.
     * closeDrawer is true from the drawer menu items and false from the screen buttons.
     */
    private void searchNearbyList(final boolean closeDrawer) {
        if (CommonMethod.hasLocationPermission(rootActivity)) {
            if (!searchBusy){
                searchBusy=true;
                if (closeDrawer) {
                    drawerLayout.closeDrawers();
                }
                // No coordinates are put in the bundle on this path, since the location permission
                // is present.
                this.callback.navigateTo(this.tag, "search_all_app_omise_search", null);
                rootActivity.setLoadingDialog(true);
            }
        } else {
            if (this.geolocationDialog == null) {
                this.geolocationDialog = new AlertDialogHelper(this.getContext());
            }

            String title = this.getActivity().getResources().getString(R.string.dialog_geolocation_title);
            String message = this.getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
            String positive = this.getActivity().getResources().getString(R.string.dialog_button_yes);
            String negative = this.getActivity().getResources().getString(R.string.dialog_button_no);

            this.geolocationDialog.showConfirmDialog(title,message,positive,negative, new AlertDialogHelper.DialogCallback() {
                @Override
                public void onNegative() {
                    // The "no" answer still searches; the busy check keeps repeated dialog answers
                    // from navigating twice.
                    if (!searchBusy){
                        searchBusy=true;

                        if (closeDrawer) {
                            drawerLayout.closeDrawers();
                        }
                        Bundle bundle = new Bundle();

                        // 位置情報を使わない場合の既定の緯度・経度を設定
                        double DEFAULT_LATITUDE = 35.65654754638672;
                        double DEFAULT_LONGITUDE = 139.6995849609375;

                        // The same two coordinate values and keys are used by the map search and
                        // by both keyword-search paths when location permission is missing.
                        bundle.putDouble("GMO_Latitude", DEFAULT_LATITUDE);
                        bundle.putDouble("GMO_Longitude", DEFAULT_LONGITUDE);

                        callback.navigateTo(tag, "search_all_app_omise_search", bundle);
                        rootActivity.setLoadingDialog(true);

                    }

                }

                @Override
                public void onPositive() {

                    // Permission is checked again because it may have been granted since the
                    // dialog was built, including when onResume calls this method after the system
                    // prompt.
                    if (CommonMethod.hasLocationPermission(rootActivity)) {
                        if (!searchBusy){
                            searchBusy=true;
                            callback.navigateTo(tag, "search_all_app_omise_search", null);
                            rootActivity.setLoadingDialog(true);
                        }
                    } else {
                        // Only one system request may be outstanding; locationPending is cleared
                        // by onResume, which then calls this callback again through
                        // grantedCallback.
                        if (locationPending == false) {
                            locationPending = true;
                            grantedCallback = this;
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    1003);
                        }

                        if (closeDrawer) {
                            drawerLayout.closeDrawers();
                        }
                    }
                }
            });
        }
    }

    /**
     * Same flow as searchNearbyList, including the dialog, the fixed coordinates and the
     * permission request code 1003, but every navigation targets the map search.
     */
    private void searchNearbyMap(final boolean closeDrawer) {

        if (CommonMethod.hasLocationPermission(rootActivity)) {
            if (!searchBusy){
                searchBusy=true;
                if (closeDrawer) {
                    drawerLayout.closeDrawers();
                }
                callback.navigateTo(this.tag, "search_all_app_omise_search_map", null);
                rootActivity.setLoadingDialog(true);
            }
        } else {
            if (this.geolocationDialog == null) {
                this.geolocationDialog = new AlertDialogHelper(this.getContext());
            }

            String title = this.getActivity().getResources().getString(R.string.dialog_geolocation_title);
            String message = this.getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
            String positive = this.getActivity().getResources().getString(R.string.dialog_button_yes);
            String negative = this.getActivity().getResources().getString(R.string.dialog_button_no);

            this.geolocationDialog.showConfirmDialog(title,message,positive,negative, new AlertDialogHelper.DialogCallback() {
                @Override
                public void onNegative() {

                    if (!searchBusy){
                        searchBusy=true;
                        if (closeDrawer) {
                            drawerLayout.closeDrawers();
                        }
                        Bundle bundle = new Bundle();
                        // 位置情報を使わない場合の既定の緯度・経度を設定
                        double DEFAULT_LATITUDE = 35.65654754638672;
                        double DEFAULT_LONGITUDE = 139.6995849609375;

                        bundle.putDouble("GMO_Latitude", DEFAULT_LATITUDE);
                        bundle.putDouble("GMO_Longitude", DEFAULT_LONGITUDE);

                        callback.navigateTo(tag, "search_all_app_omise_search_map", bundle);
                        rootActivity.setLoadingDialog(true);

                    }
                }
                @Override
                public void onPositive() {
                    if (CommonMethod.hasLocationPermission(rootActivity)) {
                        if (!searchBusy){
                            searchBusy=true;
                            callback.navigateTo(tag, "search_all_app_omise_search_map", null);
                            rootActivity.setLoadingDialog(true);

                        }
                    } else {
                        if (locationPending == false) {
                            locationPending = true;
                            grantedCallback = this;
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    1003);
                        }

                        if (closeDrawer) {
                            drawerLayout.closeDrawers();
                        }
                    }
                }
            });
        }
    }


    /**
     * Builds the navigation bar and the main content of the top screen from cached images and
     * code-made views, and assigns drawerLayout, leftMenuLayout, logoView, editButton,
     * favouriteList and emptyMessageView for the other methods. It must run after rootLayout is
     * inflated and before buildDrawerMenu.
     */
    public void setupNavigationViews() {
        FrameLayout nav = rootLayout.findViewById(R.id.navigation);

        // ドロワー左
        drawerLayout = rootLayout.findViewById(R.id.drawer);
        leftMenuLayout = drawerLayout.findViewById(R.id.left_omise_menu);

        NestedScrollView scrollView = drawerLayout.findViewById(R.id.scroll);
        LinearLayout content = scrollView.findViewById(R.id.content);

        // One layout unit in pixels: 1 dp times the zoom scale divided by scaleFactor2, truncated.
        // Example: density 3.0, zoom 1.0, scaleFactor2 1.0 give 3, so a margin of 15 units is 45
        // px; a product below 1 truncates to 0 and all unit-based margins and paddings become 0.
        int paddingHorizontal = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1.0f, this.displayMetrics
        ) * rootActivity.getZoomScale() / rootActivity.scaleFactor2);

        // Closes a drawer left open without animation so the screen starts with it shut.
        if (drawerLayout.isDrawerOpen(leftMenuLayout)) {
            drawerLayout.closeDrawer(leftMenuLayout, false);
        }

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            public void onDrawerOpened(final View view) {
            }
            public void onDrawerClosed(final View view) {
            }
            public void onDrawerStateChanged(final int n) {
            }
            public void onDrawerSlide(final View view, final float n) {
            }
        });

        // ナビゲーションバーの背景
        File nav_bar_bg_file = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_bar_bg.png");
        if (rootActivity.couponListReady){
            nav_bar_bg_file=new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "ofurosearch/nav_bar_bg.png");
        }
        String nav_bar_bg_path = nav_bar_bg_file.getAbsolutePath();
        // Images are resized by the zoom scale through scaleBitmap before use.
        Bitmap nav_bar_bg_bitmap = scaleBitmap(BitmapLoader.loadBitmap(nav_bar_bg_path));

        nav.setBackground(new BitmapDrawable(this.getResources(), nav_bar_bg_bitmap));

        // アプリアイコンimageView
        this.logoView = new ImageView(this.getActivity());
        this.logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The logo box is a fraction of the activity scale: 55% wide and 10% high. Example: scale
        // 1000 and scaleFactor2 1.0 give 550 by 100 px, centred in the bar.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                (int)(0.55 * rootActivity.getScale() *rootActivity.scaleFactor2),
                (int)(0.10 * rootActivity.getScale()*rootActivity.scaleFactor2));

        layoutParams.gravity = Gravity.CENTER;
        this.logoView.setLayoutParams(layoutParams);

        String companyId = AppSettings.getInstance(getContext()).getHeaderImageFilesId();

        // A logo is requested only when the stored id is non-empty and parses to a positive
        // integer; a non-numeric value makes parseInt throw NumberFormatException, which is not
        // caught here.
        if (companyId!=null && !companyId.equals("")){
            int companyIdValue = Integer.parseInt(companyId);

            if (companyIdValue > 0) {
                String use_image_v2023 = this.getString(R.string.use_image_v2023_api);

                String image_request;

                // The request string depends on a resource flag. Example: id "25" is sent as "25"
                // when the flag is "1" and as "id=25" otherwise.
                if (use_image_v2023.equals("1")){
                    image_request = companyId;
                    // `v2023`を利用する場合はIDだけ存在すればいい
                }else{
                    image_request = "id=" + companyId;
                }

                // The bitmap arrives later in onImageLoaded, which scales it into logoView.
                this.shopAccessor.loadImageWithContext(rootActivity, image_request, companyId,rootActivity);
            }
        }

        nav.addView(this.logoView);

        nav.post(() -> {
            unlockSearch();
        });

        // Drawerを開くアイコン
        File nav_icon_menu_file = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_icon_menu.png");
        if (rootActivity.couponListReady){
            nav_icon_menu_file=new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "ofurosearch/nav_icon_menu.png");
        }
        String nav_icon_menu_path = nav_icon_menu_file.getAbsolutePath();
        Bitmap nav_icon_menu_bitmap = this.scaleBitmap(BitmapLoader.loadBitmap(nav_icon_menu_path));

        ImageView nav_icon_menu = new ImageView(this.getActivity());
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        nav_icon_menu.setLayoutParams(layoutParams);
        nav_icon_menu.setImageBitmap(nav_icon_menu_bitmap);

        // Toggles the left drawer; the busy flag is set and cleared within the same click, so it
        // only blocks the toggle while another handler has left it set.
        nav_icon_menu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View view) {
                if (!searchBusy){
                    searchBusy=true;

                    if (drawerLayout.isDrawerOpen(leftMenuLayout)) {
                        drawerLayout.closeDrawers();

                    } else {
                        drawerLayout.openDrawer(leftMenuLayout);

                    }
                    searchBusy=false;
                }
            }
        });
        nav.addView(nav_icon_menu);

        // Vertical container for the explanation, search box, buttons, banner and favourites
        // header; it is added to the scroll content at the very end.
        LinearLayout nav_layout = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        nav_layout.setLayoutParams(params);
        nav_layout.setOrientation(LinearLayout.VERTICAL);
        nav_layout.setBackgroundColor(Color.rgb(242, 242, 242));

        if (rootActivity.couponListReady){
            nav_layout.setBackgroundColor(Color.rgb(255, 255, 255));
        }

        //説明TextView
        TextView explain = new TextView(this.getActivity());
        explain.setPadding(15*paddingHorizontal, 15*paddingHorizontal, 15*paddingHorizontal, 15*paddingHorizontal);
        // Text sizes are zoom-scaled and truncated to whole numbers. Example: 12 at zoom 1.2 gives
        // 14.4, set as 14.
        explain.setTextSize((int) (12*rootActivity.getZoomScale()));
        explain.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1);
        explain.setBackgroundColor(Color.rgb(255, 255, 255));
        explain.setTextColor(Color.rgb(95, 95, 95));
        explain.setText(this.getActivity().getResources().getString(R.string.app_search_home_explain));

        if (rootActivity.couponListReady){
            explain.setBackgroundColor(Color.rgb(245, 245, 245));    // #F5F5F5
            explain.setTextColor(Color.rgb(34, 34, 34));            // #222222
            explain.setText(this.getActivity().getResources().getString(R.string.ofuro_search_expain));
        }

        nav_layout.addView(explain);

        TextView search_label = new TextView(this.getActivity());
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 20*paddingHorizontal;
        params.leftMargin = 15*paddingHorizontal;
        search_label.setLayoutParams(params);

        search_label.setTextSize((int)(15*rootActivity.getZoomScale()));
        search_label.setTextColor(Color.rgb(34, 34, 34));
        search_label.setTypeface(null, Typeface.BOLD);
        search_label.setText(this.getResources().getString(R.string.app_search_label));

        if (rootActivity.couponListReady){
            search_label.setText(this.getResources().getString(R.string.ofuro_search_label));
        }

        nav_layout.addView(search_label);

        // 検索ボタンを含めた領域
        FrameLayout search_layout = new FrameLayout(this.getActivity());
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 12*paddingHorizontal;
        params.leftMargin = 15*paddingHorizontal;
        params.rightMargin = 15*paddingHorizontal;

        search_layout.setLayoutParams(params);

        // 入力エリアの背景
        File top_input_code_file = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "omiseapp/top_input_code_ver3.png");
        if (rootActivity.couponListReady){
            top_input_code_file=new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "ofurosearch/top_input_code.png");
        }
        String top_input_code_path = top_input_code_file.getAbsolutePath();
        Bitmap top_input_code_bitmap = this.scaleBitmap(BitmapLoader.loadBitmap(top_input_code_path));

        search_layout.setBackground(new BitmapDrawable(this.getResources(), top_input_code_bitmap));

        // 入力Editエリア(文字入力）
        EditText searchInput = new EditText(this.getActivity());
        searchInput.setBackground(null);
        searchInput.bringToFront();

        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setTextSize((int)((float)14 * rootActivity.getZoomScale()));
        searchInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        searchInput.setHint(this.getResources().getString(R.string.app_search_placeholder));
        searchInput.setHintTextColor(Color.rgb(198, 198, 198));
        searchInput.setEnabled(true);
        searchInput.setEllipsize(TextUtils.TruncateAt.END);
        searchInput.setSingleLine();

        // Enterボタンを手動で登録
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setImeActionLabel(this.getResources().getString(R.string.keyboard_button_text_search), EditorInfo.IME_ACTION_SEARCH);
        searchInput.setPadding(15*paddingHorizontal, 0, 0, 0);

        // 入力値 MAX 15文字
        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(15);
        searchInput.setFilters(new InputFilter[]{filter});

        // 入力値の変化混ぜ生じるEventListener
        final EditText finalSearchInput = searchInput;
        // Only afterTextChanged acts: non-empty text is shown at 20 times the zoom in dark grey,
        // and clearing the field brings the size back to 14 times the zoom while the colour stays.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not implemented
            }
            @Override
            public void afterTextChanged(Editable s) {
                // テキストが入力されている場合
                if (!finalSearchInput.getText().toString().equals("")) {
                    finalSearchInput.setTextSize((int) (20*rootActivity.getZoomScale()));    // フォントサイズを変更
                    finalSearchInput.setTextColor(Color.rgb(34, 34, 34));   // テキストカラーを変更
                } else {
                    // テキストが入力されていない場合
                    finalSearchInput.setTextSize((int) (14*rootActivity.getZoomScale()));    // フォントサイズを元に戻す
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not implemented
            }
        });

        // 入力完了した場合に呼び出
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // 検索アクションかEnterキー押下以外は処理しない
                if (actionId != EditorInfo.IME_ACTION_SEARCH
                        && (event == null || event.getAction() != KeyEvent.ACTION_DOWN
                        || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                    return false;
                }
                // キーボードを閉じる
                InputMethodManager inputMethodManager = (InputMethodManager)
                        FensaNorTopFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                Editable etext = searchInput.getText();        // Editアイテム
                String searchWord = etext.toString();

                // Whitespace-only input shows the error dialog without setting the busy flag.
                if (searchWord.trim().equals("")) {
                    String defaultMessage = FensaNorTopFragment.this.getResources().getString(R.string.app_search_no_input_2);
                    FensaNorTopFragment.this.showErrorDialog(defaultMessage);
                } else {

                    if (!searchBusy){
                        searchBusy=true;
                        rootActivity.setLoadingDialog(true);
                        // 電文送信
                        Bundle bundle = new Bundle();
                        bundle.putString("SEARCH_WORD", searchWord);

                        // With location permission the bundle carries only the word; without it
                        // the fixed coordinates are added.
                        if (!CommonMethod.hasLocationPermission(rootActivity)) {
                            // 位置情報を使わない場合の既定の緯度・経度を設定
                            double DEFAULT_LATITUDE = 35.65654754638672;
                            double DEFAULT_LONGITUDE = 139.6995849609375;

                            bundle.putDouble("GMO_Latitude", DEFAULT_LATITUDE);
                            bundle.putDouble("GMO_Longitude", DEFAULT_LONGITUDE);
                        }

                        FensaNorTopFragment.this.callback.navigateTo(FensaNorTopFragment.this.tag, "search_app_omise_search", bundle);

                    }
                }
                return true;
            }
        });
        // The field is narrower than its background by 80 units, so the strip to its right
        // receives taps for search_layout's click listener. Example: a 900 px background with a 3
        // px unit gives a 660 px field.
        searchInput.setLayoutParams(new FrameLayout.LayoutParams(top_input_code_bitmap.getWidth() - paddingHorizontal * 80,top_input_code_bitmap.getHeight()));
        search_layout.addView(searchInput);


        // 入力枠全体のタップ処理
        final EditText finalSearchInput1 = searchInput;
        // Tapping the frame outside the text field submits the search: it hides the keyboard and
        // then behaves like the keyboard search action, except that the empty-input error here
        // also sets searchBusy, which the dialog's close button clears.
        search_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // キーボードを閉じる
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (finalSearchInput1.getText().toString() == null || finalSearchInput1.getText().toString().trim().equals("")) {

                    if (!searchBusy){
                        searchBusy=true;

                        String message = getResources().getString(R.string.app_search_no_input_2);
                        showErrorDialog(message);
                    }

                } else {

                    if (!searchBusy){
                        searchBusy=true;

                        rootActivity.setLoadingDialog(true);
                        // 電文送信
                        Bundle bundle = new Bundle();
                        bundle.putString("SEARCH_WORD",
                                String.valueOf(finalSearchInput1.getText()));


                        if (!CommonMethod.hasLocationPermission(rootActivity)) {

                            // 位置情報を使わない場合の既定の緯度・経度を設定
                            double DEFAULT_LATITUDE = 35.65654754638672;
                            double DEFAULT_LONGITUDE = 139.6995849609375;

                            bundle.putDouble("GMO_Latitude", DEFAULT_LATITUDE);
                            bundle.putDouble("GMO_Longitude", DEFAULT_LONGITUDE);
                        }

                        FensaNorTopFragment.this.callback.navigateTo(FensaNorTopFragment.this.tag, "search_app_omise_search", bundle);

                    }
                }
            }
        });

        nav_layout.addView(search_layout);


        // 地図で検索・リストから検索を含むレイアウト
        LinearLayout btn_layout = new LinearLayout(this.getActivity());
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 15*paddingHorizontal;
        params.bottomMargin = 20*paddingHorizontal;
        btn_layout.setLayoutParams(params);

        btn_layout.setOrientation(LinearLayout.HORIZONTAL);

        // マップを開くボタン
        File top_searchbtn_map_file = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "omiseapp/top_searchbtn_map.png");
        if (rootActivity.couponListReady){
            top_searchbtn_map_file=new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "ofurosearch/top_searchbtn_map.png");
        }
        String top_searchbtn_map_path = top_searchbtn_map_file.getAbsolutePath();

        Bitmap top_searchbtn_map_bitmap = this.scaleBitmap(BitmapLoader.loadBitmap(top_searchbtn_map_path));

        ImageView top_searchbtn_map = new ImageView(this.getActivity());
        top_searchbtn_map.setImageBitmap(top_searchbtn_map_bitmap);
        // Both buttons have weight 1, so they split the row equally; the inner margins of 5 units
        // each leave a 10-unit gap between them.
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
        params.leftMargin = 15*paddingHorizontal;
        params.rightMargin = 5*paddingHorizontal;
        top_searchbtn_map.setLayoutParams(params);

        // Screen buttons pass false because the drawer is closed when they are visible.
        top_searchbtn_map.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View view) {
                FensaNorTopFragment.this.searchNearbyMap(false);
            }
        });


        // リストを開くボタン
        File top_searchbtn_list_file = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "omiseapp/top_searchbtn_list.png");
        if (rootActivity.couponListReady){
            top_searchbtn_list_file=new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "ofurosearch/top_searchbtn_list.png");
        }
        String top_searchbtn_list_path = top_searchbtn_list_file.getAbsolutePath();
        Bitmap top_searchbtn_list_bitmap = this.scaleBitmap(BitmapLoader.loadBitmap(top_searchbtn_list_path));

        ImageView top_searchbtn_list = new ImageView(this.getActivity());
        top_searchbtn_list.setImageBitmap(top_searchbtn_list_bitmap);
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
        params.rightMargin = 15*paddingHorizontal;
        params.leftMargin = 5*paddingHorizontal;
        top_searchbtn_list.setLayoutParams(params);

        top_searchbtn_list.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View view) {
                searchNearbyList(false);
            }
        });

        btn_layout.addView(top_searchbtn_map);
        btn_layout.addView(top_searchbtn_list);
        nav_layout.addView(btn_layout);

        // The banner exists only when couponListReady is set; its tap closes the drawer and opens
        // a web page, and the busy flag it sets is left for onResume to clear.
        if (rootActivity.couponListReady){
            Bitmap top_banner = scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.getContext()).getImageDirectory() + "ofurosearch/top_banner.png").getAbsolutePath()));
            ImageView banner_img = new ImageView(this.getActivity());
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin=paddingHorizontal * 15;
            params.rightMargin=paddingHorizontal * 15;
            params.bottomMargin=20*paddingHorizontal;

            banner_img.setLayoutParams(params);
            banner_img.setImageBitmap(top_banner);
            banner_img.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (!searchBusy) {
                        searchBusy=true;
                        // 3 is the value of Gravity.LEFT, the side the menu drawer is on.
                        drawerLayout.closeDrawer(3);

                        String url=FensaNorTopFragment.this.getResources().getString(R.string.ofuro_search_drawer_link_healthcare_shop);
                        rootActivity.openWebPage(url);
                    }
                }
            });
            nav_layout.addView(banner_img);
        }

        File top_title_favorite_file = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "omiseapp/top_title_favorite.png");
        if (rootActivity.couponListReady){
            top_title_favorite_file=new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "ofurosearch/top_title_favorite.png");
        }
        String top_title_favorite_path = top_title_favorite_file.getAbsolutePath();
        Bitmap top_title_favorite_bitmap = this.scaleBitmap(BitmapLoader.loadBitmap(top_title_favorite_path));
        FrameLayout title_layout = new FrameLayout(this.getActivity());

        title_layout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        title_layout.setBackground(new BitmapDrawable(this.getResources(), top_title_favorite_bitmap));

        File btn_edit_file = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "omiseapp/btn-edit.png");
        if (rootActivity.couponListReady){
            btn_edit_file=new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "ofurosearch/btn-edit.png");
        }
        String btn_edit_path = btn_edit_file.getAbsolutePath();
        Bitmap btn_edit_bitmap = this.scaleBitmap(BitmapLoader.loadBitmap(btn_edit_path));

        this.editButton = new ImageView(this.getActivity());

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.END|Gravity.CENTER_VERTICAL;
        layoutParams.rightMargin=paddingHorizontal * 10;

        // レイアウトに変数を当てる
        editButton.setLayoutParams(layoutParams);
        editButton.setBackground(new BitmapDrawable(this.getResources(), btn_edit_bitmap));
        // The edit button is shown in the default mode; with couponListReady it starts hidden and
        // is shown only when favourites exist.
        editButton.setVisibility(View.VISIBLE);

        if (rootActivity.couponListReady){
            editButton.setVisibility(View.GONE);
        }

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                if (!searchBusy) {
                    searchBusy=true;

                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE_CALL", "ASF");
                    // The TYPE_CALL value "ASF" is passed on to the edit screen as given.
                    FensaNorTopFragment.this.rootActivity.navigateTo(FensaNorTopFragment.this.tag, "move_edit_shop_omise_search", bundle);
                }
            }
        });
        title_layout.addView(editButton);
        nav_layout.addView(title_layout);

        // The empty-list message exists only with couponListReady; the later visibility changes to
        // it are guarded by the same flag.
        if(rootActivity.couponListReady){
            emptyMessageView = new TextView(this.getActivity());
            emptyMessageView.setText(R.string.apple_car_search_noshop_title);
            emptyMessageView.setTextSize(14);
            emptyMessageView.setTextColor(Color.rgb(162, 162, 162)); // #A2A2A2
            // The 60 px top padding is raw pixels, not scaled by density or zoom.
            emptyMessageView.setPadding(0, 60, 0, 0);

            FrameLayout layout = new FrameLayout(this.getActivity());
            LinearLayout.LayoutParams params_empty_message = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params_empty_message.gravity = Gravity.CENTER_HORIZONTAL;
            layout.setLayoutParams(params_empty_message);
            layout.addView(emptyMessageView);
            nav_layout.addView(layout);
        }

        // 初期のお気に入りリストを構成
        String favoriteShops = AppSettings.getInstance(getContext()).getFavoriteShopsJson();
        // The stored JSON is parsed only when it is exactly "[]" or contains "[{"; anything else,
        // such as "" or "null", falls back to the list held by the activity's cache helper.
        if (favoriteShops.equals("[]") || favoriteShops.contains("[{")) {
            Gson gson = new Gson();
            this.favouriteShops = gson.fromJson(favoriteShops,
                    new TypeToken<List<ShopInfo>>() {
                    }.getType());
        } else {
            this.favouriteShops = RootActivityImpl.firstCacheHelper.getFavouriteShops();
        }

        // A null list leaves favouriteList and the adapter unset; reloadFavouriteShops then does
        // nothing because it checks the same list.
        if (this.favouriteShops != null) {

            this.favouriteList = scrollView.findViewById(R.id.favourite_shop_list);

            // レイアウトマネージャーを設定
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
            this.favouriteList.setLayoutManager(layoutManager);

            // ネストスクロールを無効化
            this.favouriteList.setNestedScrollingEnabled(false);

            // レイアウトにレンダリング
            this.createShopAdapter();
            this.favouriteList.setAdapter(this.shopAdapter);

            // With couponListReady, an empty list hides the edit button and shows the empty
            // message; one or more entries do the reverse.
            if(rootActivity.couponListReady){

                if (favouriteShops.size() > 0){
                    editButton.setVisibility(View.VISIBLE);
                    emptyMessageView.setVisibility(View.GONE);
                }else{
                    editButton.setVisibility(View.GONE);
                    emptyMessageView.setVisibility(View.VISIBLE);
                }
            }
        }

        // 作成したレイアウトをコンテンツに追加
        content.addView(nav_layout);
    }


    /**
     * Lets callers see whether a location permission request is still awaiting onResume.
     */
    public boolean getLocationPending(){
        return locationPending;
    }

    /**
     * Collects the shop code of each stored favourite, in stored order, and hands them to the
     * navigation callback under "shop_code". Example: two stored shops give a two-element list;
     * when the stored JSON is "" or "null" nothing is sent and shopCodes keeps its previous value.
     */
    public void sendSelectedShopIds() {
        String shop = AppSettings.getInstance(this.getContext()).getFavoriteShopsJson();

        if (!shop.equals("") && !shop.equals("null")) {
            ArrayList shopList = new Gson().fromJson(shop, new TypeToken<List<ShopInfo>>() {}.getType());

            this.shopCodes = new ArrayList();

            for (int i = 0; i < shopList.size(); i++) {
                ShopInfo shopInfo = (ShopInfo) shopList.get(i);
                this.shopCodes.add(shopInfo.getShopCode());
            }

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("shop_code", this.shopCodes);
            this.callback.navigateTo(this.tag, "select_ids_omise_app", bundle);
        }
    }

    /**
     * Fills the left drawer's scroll menu in a fixed order: a title, map and list search, the
     * optional online-shop section, an info title with guide, FAQ, policy and inquiry items, a
     * settings title with the mail setting item and a bottom spacer. It reads drawerLayout, so
     * setupNavigationViews must run first.
     */
    public void buildDrawerMenu() {

        LinearLayout leftMenu = drawerLayout.findViewById(R.id.left_omise_menu);
        ScrollView scrollView = leftMenu.findViewById(R.id.scrollView1);
        LinearLayout scrollMenu = scrollView.findViewById(R.id.scrollMenu);
        leftMenu.setBackgroundColor(Color.rgb(242, 246, 248));
        leftMenu.setOnClickListener(null);

        // Drawer unit: 1 dp in pixels divided by scaleFactor2, truncated, without the zoom used
        // for paddingHorizontal. Example: density 3.0 and scaleFactor2 1.0 give 3.
        int density = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f,
                this.displayMetrics) / rootActivity.scaleFactor2);

        LinearLayout.LayoutParams leftParams = null;
        TextView tx_allmax_title = new TextView(this.getActivity());
        // The title width is 290 units times the zoom. Example: unit 3 at zoom 1.0 gives 870 px.
        leftParams = new LinearLayout.LayoutParams((int) (density * 290 * rootActivity.getZoomScale()), LinearLayout.LayoutParams.WRAP_CONTENT);

        tx_allmax_title.setLayoutParams(leftParams);
        tx_allmax_title.setText(this.getResources().getString(R.string.app_search_drawer_title));
        if (rootActivity.couponListReady){
            tx_allmax_title.setText(this.getResources().getString(R.string.ofuro_search_drawer_title));
        }

        tx_allmax_title.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tx_allmax_title.setPadding(0, 30 * density, 0, 10 * density);
        tx_allmax_title.setTextSize((int) (13 * rootActivity.getZoomScale()));

        tx_allmax_title.setTextColor(Color.rgb(34, 34, 34));
        tx_allmax_title.setTypeface(null, Typeface.BOLD);
        scrollMenu.addView(tx_allmax_title);

        TextView tx_all_max = new TextView(this.getActivity());
        // -1 is MATCH_PARENT; each empty TextView with a grey background and a height of one unit
        // serves as a divider line.
        leftParams = new LinearLayout.LayoutParams(
                -1, (int) (1 * density));
        tx_all_max.setBackgroundColor(Color.rgb(228, 228, 228));
        tx_all_max.setLayoutParams(leftParams);
        tx_all_max.setText("");
        scrollMenu.addView(tx_all_max);

        // ボタンリスト
        TextView tx_edit_pref = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        leftParams.gravity = Gravity.LEFT;

        tx_edit_pref.setLayoutParams(leftParams);
        tx_edit_pref.setText(this.getResources().getString(R.string.app_search_drawer_search_map));
        tx_edit_pref.setPadding(20 * density, 15 * density, 0, 15 * density);
        tx_edit_pref.setBackgroundColor(Color.WHITE);   // #FFFFFF
        tx_edit_pref.setTextSize((int) (14 * rootActivity.getZoomScale()));
        tx_edit_pref.setTextColor(Color.rgb(34, 34, 34));   // #222222

        tx_edit_pref.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // Drawer items pass true so the drawer is closed before the search screen opens.
                searchNearbyMap(true);
            }
        });

        scrollMenu.addView(tx_edit_pref);

        TextView tx_all_max_1 = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                -1, (int) (1 * density));

        tx_all_max_1.setBackgroundColor(Color.rgb(228, 228, 228));  // #E4E4E4
        tx_all_max_1.setLayoutParams(leftParams);

        tx_all_max_1.setText("");
        scrollMenu.addView(tx_all_max_1);

        TextView tx_nearby_list = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        leftParams.gravity = Gravity.LEFT;

        tx_nearby_list.setLayoutParams(leftParams);
        tx_nearby_list.setText(this.getResources().getString(R.string.app_search_drawer_search_list));   // アイテム

        tx_nearby_list.setPadding(20 * density, 15 * density, 0, 15 * density);

        tx_nearby_list.setBackgroundColor(Color.WHITE);
        tx_nearby_list.setTextSize((int) (14 * rootActivity.getZoomScale()));
        tx_nearby_list.setTextColor(Color.rgb(34, 34, 34));

        tx_nearby_list.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                searchNearbyList(true);
            }
        });

        scrollMenu.addView(tx_nearby_list);

        TextView tx_all_min_1 = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                -1, (int) (1 * density));
        tx_all_min_1.setBackgroundColor(Color.rgb(228, 228, 228));  // #E4E4E4

        tx_all_min_1.setLayoutParams(leftParams);
        tx_all_min_1.setText("");
        scrollMenu.addView(tx_all_min_1);

        // The online-shop heading and its link item are added only when couponListReady is set.
        if (rootActivity.couponListReady){
            TextView tx_healthcare_title = new TextView(this.getActivity());
            leftParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tx_healthcare_title.setLayoutParams(leftParams);
            tx_healthcare_title.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            tx_healthcare_title.setText(this.getResources().getString(R.string.ofuro_search_drawer_title_online_shop));
            tx_healthcare_title.setPadding(0, 30 * density, 0, 10 * density);
            tx_healthcare_title.setTextSize(13);

            tx_healthcare_title.setTextColor(Color.rgb(34, 34, 34));
            tx_healthcare_title.setTypeface(null, Typeface.BOLD);
            scrollMenu.addView(tx_healthcare_title);

            TextView tx_all_online_1 = new TextView(this.getActivity());
            leftParams = new LinearLayout.LayoutParams(
                    -1, (int) (1 * density));
            tx_all_online_1.setBackgroundColor(Color.rgb(228, 228, 228));
            tx_all_online_1.setLayoutParams(leftParams);
            tx_all_online_1.setText("");
            scrollMenu.addView(tx_all_online_1);

            TextView tx_edit_healthcare_shop = new TextView(this.getActivity());
            leftParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            leftParams.gravity = Gravity.LEFT;

            tx_edit_healthcare_shop.setLayoutParams(leftParams);
            tx_edit_healthcare_shop.setText(this.getResources().getString(R.string.ofuro_search_drawer_link_online_shop));
            tx_edit_healthcare_shop.setPadding(20 * density, 15 * density, 0, 15 * density);

            tx_edit_healthcare_shop.setBackgroundColor(Color.WHITE);
            tx_edit_healthcare_shop.setTextSize(14);

            tx_edit_healthcare_shop.setTextColor(Color.rgb(34, 34, 34));    // #222222
            tx_edit_healthcare_shop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!searchBusy) {
                        searchBusy=true;

                        // Closes the drawer on its left side before opening the page; the busy
                        // flag stays set until onResume.
                        drawerLayout.closeDrawer(3);
                        String url = FensaNorTopFragment.this.getResources().getString(R.string.ofuro_search_drawer_link_healthcare_shop);
                        rootActivity.openWebPage(url);
                    }

                }
            });
            scrollMenu.addView(tx_edit_healthcare_shop);

            TextView tx_all_online_2 = new TextView(this.getActivity());
            leftParams = new LinearLayout.LayoutParams(
                    -1, (int) (1 * density));
            tx_all_online_2.setBackgroundColor(Color.rgb(228, 228, 228));
            tx_all_online_2.setLayoutParams(leftParams);
            tx_all_online_2.setText("");
            scrollMenu.addView(tx_all_online_2);
        }

        TextView tx_allmax_info = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tx_allmax_info.setLayoutParams(leftParams);
        tx_allmax_info.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tx_allmax_info.setText(this.getResources().getString(R.string.app_search_drawer_info));
        tx_allmax_info.setPadding(0, 30 * density, 0, 10 * density);

        tx_allmax_info.setTextSize((int) (13 * rootActivity.getZoomScale()));
        tx_allmax_info.setTextColor(Color.rgb(34, 34, 34));
        tx_allmax_info.setTypeface(null, Typeface.BOLD);
        scrollMenu.addView(tx_allmax_info);

        TextView tx_all_max_2 = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                 -1, (int) (1 * density));
        tx_all_max_2.setBackgroundColor(Color.rgb(228, 228, 228));
        tx_all_max_2.setLayoutParams(leftParams);
        tx_all_max_2.setText("");
        scrollMenu.addView(tx_all_max_2);

        TextView tx_how_to_use = new TextView(this.getActivity());

        leftParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        leftParams.gravity = Gravity.LEFT;
        tx_how_to_use.setLayoutParams(leftParams);
        tx_how_to_use.setText(this.getResources().getString(R.string.app_search_drawer_how_to_use));
        tx_how_to_use.setPadding(20 * density, 15 * density, 0, 15 * density);

        tx_how_to_use.setBackgroundColor(Color.WHITE);
        tx_how_to_use.setTextSize((int) (14 * rootActivity.getZoomScale()));
        tx_how_to_use.setTextColor(Color.rgb(34, 34, 34));
        tx_how_to_use.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!searchBusy){
                    searchBusy=true;

                    // Navigation is requested before the drawer is closed; the busy flag is left
                    // set until onResume.
                    rootActivity.navigateTo(tag, "move_guide_omise_search_fragment", null);
                    drawerLayout.closeDrawer(3);
                }
            }
        });
        scrollMenu.addView(tx_how_to_use);

        TextView tx_all_min_2 = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                 -1, (int) (1 * density));
        tx_all_min_2.setBackgroundColor(Color.rgb(228, 228, 228));
        tx_all_min_2.setLayoutParams(leftParams);
        tx_all_min_2.setText("");
        scrollMenu.addView(tx_all_min_2);

        TextView tx_question = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        leftParams.gravity = Gravity.LEFT;
        tx_question.setLayoutParams(leftParams);
        tx_question.setText(this.getResources().getString(R.string.app_search_drawer_question));
        tx_question.setPadding(20 * density, 15 * density, 0, 15 * density);

        // -1 is the colour int 0xFFFFFFFF, the same white the other items use.
        tx_question.setBackgroundColor(-1);
        tx_question.setTextSize((int) (14 * rootActivity.getZoomScale()));
        tx_question.setTextColor(Color.rgb(34, 34, 34));
        tx_question.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!searchBusy) {
                    searchBusy=true;

                    drawerLayout.closeDrawer(3);
                    String url;

                    // The FAQ address is a string resource with couponListReady and a fixed
                    // address otherwise.
                    if (rootActivity.couponListReady){
                        url = FensaNorTopFragment.this.getResources().getString(R.string.ofuro_search_drawer_link_faq);
                        rootActivity.openWebPage(url);
                    }else {
                        url = "https://help.example/faq/android.html";
                        rootActivity.openWebPage(url);
                    }

                }
            }
        });
        scrollMenu.addView(tx_question);

        TextView tx_all_min_2_1 = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                -1, (int) (1 * density));
        tx_all_min_2_1.setBackgroundColor(Color.rgb(228, 228, 228));
        tx_all_min_2_1.setLayoutParams(leftParams);
        tx_all_min_2_1.setText("");
        scrollMenu.addView(tx_all_min_2_1);

        TextView tx_policy = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        leftParams.gravity = Gravity.LEFT;
        tx_policy.setLayoutParams(leftParams);
        tx_policy.setPadding(20 * density, 15 * density, 0, 15 * density);
        tx_policy.setText(this.getResources().getString(R.string.app_search_drawer_privacy_policy));    // アイテム

        // tx_policy and tx_inquiry swap roles with couponListReady: tx_policy then shows the
        // inquiry text and opens the contact screen, while tx_inquiry shows the privacy policy
        // text and opens the policy URL; without the flag it is the other way round.
        if (rootActivity.couponListReady){
            tx_policy.setText(this.getResources().getString(R.string.ofuro_search_drawer_drawer_inquiry));    // アイテム
        }

        tx_policy.setBackgroundColor(Color.WHITE);
        tx_policy.setTextSize((int) (14 * rootActivity.getZoomScale()));
        tx_policy.setTextColor(Color.rgb(34, 34, 34));

        if (rootActivity.couponListReady) {
            tx_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!searchBusy){
                        searchBusy=true;

                        Bundle bundle = new Bundle();
                        // Tells the contact screen it was opened from this search app.
                        bundle.putBoolean("IS_APP_OMISE_SEARCH",true);
                        FensaNorTopFragment.this.rootActivity.navigateTo(FensaNorTopFragment.this.tag, "move_contact", bundle);

                        drawerLayout.closeDrawer(3);
                        // Cleared right after requesting navigation, so this item does not block
                        // other taps afterwards.
                        searchBusy=false;
                    }
                }
            });
        }else{
            tx_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This handler reads the busy flag but does not set it.
                    if (!searchBusy){
                        drawerLayout.closeDrawer(3);
                        FensaNorTopFragment.this.rootActivity.openWebPage(RootActivityImpl.appConfig3.privacyPolicyUrl); //プライバシーポリシー

                    }
                }
            });
        }
        scrollMenu.addView(tx_policy);
        TextView tx_all_min_2_2 = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                 -1, (int) (1 * density));
        tx_all_min_2_2.setBackgroundColor(Color.rgb(228, 228, 228));
        tx_all_min_2_2.setLayoutParams(leftParams);
        tx_all_min_2_2.setText("");
        scrollMenu.addView(tx_all_min_2_2);

        TextView tx_inquiry = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
             LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        leftParams.gravity = Gravity.LEFT;
        tx_inquiry.setLayoutParams(leftParams);
        tx_inquiry.setText(this.getResources().getString(R.string.app_search_drawer_inquiry));
        if (rootActivity.couponListReady){
            tx_inquiry.setText(this.getResources().getString(R.string.ofuro_search_drawer_privacy_policy));
        }
        tx_inquiry.setPadding(20 * density, 15 * density, 0, 15 * density);
        tx_inquiry.setBackgroundColor(Color.WHITE);
        tx_inquiry.setTextSize((int) (14 * rootActivity.getZoomScale()));
        tx_inquiry.setTextColor(Color.rgb(34, 34, 34));

        if (rootActivity.couponListReady) {
            tx_inquiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!searchBusy){
                        drawerLayout.closeDrawer(3);
                        rootActivity.openWebPage(RootActivityImpl.appConfig3.privacyPolicyUrl); // プライバシーポリシー

                    }

                }
            });
        }else{
            tx_inquiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!searchBusy){
                        searchBusy=true;

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IS_APP_OMISE_SEARCH",true);
                        FensaNorTopFragment.this.rootActivity.navigateTo(FensaNorTopFragment.this.tag, "move_contact", bundle);

                        drawerLayout.closeDrawer(3);
                        searchBusy=false;
                    }
                }
            });
        }

        scrollMenu.addView(tx_inquiry);

        TextView tx_all_min_2_3 = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                -1, (int) (1 * density));
        tx_all_min_2_3.setBackgroundColor(Color.rgb(228, 228, 228));
        tx_all_min_2_3.setLayoutParams(leftParams);
        tx_all_min_2_3.setText("");
        scrollMenu.addView(tx_all_min_2_3);


        // The settings heading and mail setting item appear in both modes.
        TextView tx_setting = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        tx_setting.setLayoutParams(leftParams);
        tx_setting.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tx_setting.setText(this.getResources().getString(R.string.ofuro_search_drawer_setting));   // アイテム
        tx_setting.setPadding(0, 30 * density, 0, 10 * density);

        tx_setting.setTextSize(13);

        tx_setting.setTextColor(Color.rgb(34, 34, 34));
        tx_setting.setTypeface(null, Typeface.BOLD);
        scrollMenu.addView(tx_setting);

        TextView tx_all_setting = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                -1, (int) (1 * density));
        tx_all_setting.setBackgroundColor(Color.rgb(228, 228, 228));
        tx_all_setting.setLayoutParams(leftParams);
        tx_all_setting.setText("");
        scrollMenu.addView(tx_all_setting);

        TextView tx_send_setting = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        leftParams.gravity = Gravity.LEFT;
        tx_send_setting.setLayoutParams(leftParams);
        tx_send_setting.setText(this.getResources().getString(R.string.ofuro_search_drawer_send_mail_setting));
        tx_send_setting.setPadding(20 * density, 15 * density, 0, 15 * density);

        tx_send_setting.setBackgroundColor(Color.WHITE);    // #FFFFFF
        tx_send_setting.setTextSize(14);
        tx_send_setting.setTextColor(Color.rgb(34, 34, 34));

        tx_send_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!searchBusy) {
                    searchBusy=true;

                    rootActivity.navigateTo(tag, "send_code_omise_search", null);
                    drawerLayout.closeDrawer(3);
                    // The flag is cleared in the same click, after navigation is requested and the
                    // drawer is closed.
                    searchBusy=false;
                }
            }
        });
        scrollMenu.addView(tx_send_setting);

        TextView tx_all_send = new TextView(this.getActivity());
        leftParams = new LinearLayout.LayoutParams(
                -1,(int) (1 * density));
        tx_all_send.setBackgroundColor(Color.rgb(228, 228, 228));
        tx_all_send.setLayoutParams(leftParams);
        tx_all_send.setText("");
        scrollMenu.addView(tx_all_send);

        FrameLayout scroll_covered_1 = new FrameLayout(this.getActivity());
        // An empty block 80 units tall at the end of the menu, below the last item.
        scroll_covered_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, density * 80));
        scrollMenu.addView(scroll_covered_1);
    }

    /**
     * Refreshes the favourites from the stored JSON without rebuilding the screen: the existing
     * list object is emptied, refilled in stored order and wrapped in a new adapter. It relies on
     * favouriteList having been found by setupNavigationViews; JSON that parses to null leaves the
     * list empty.
     */
    public void reloadFavouriteShops() {
        if (this.favouriteShops!=null) {
            this.favouriteShops.clear();
            String shop = AppSettings.getInstance(getContext()).getFavoriteShopsJson();
            Gson gson = new Gson();

            ArrayList shopInfoList = gson.fromJson(shop, new TypeToken<List<ShopInfo>>() {
            }.getType());

            for (int i = 0; shopInfoList != null && i < shopInfoList.size(); i++) {
                ShopInfo shopInfo = (ShopInfo) shopInfoList.get(i);
                this.favouriteShops.add(shopInfo);
            }

            this.createShopAdapter();
            this.favouriteList.setAdapter(this.shopAdapter);

            // Same visibility rule as in setupNavigationViews: in coupon mode the edit button
            // shows only with entries and the empty message only without.
            if (rootActivity.couponListReady){
                if (favouriteShops.size() > 0){
                    editButton.setVisibility(View.VISIBLE);
                    emptyMessageView.setVisibility(View.GONE);
                }else{
                    editButton.setVisibility(View.GONE);
                    emptyMessageView.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Returns the same bitmap when the zoom is exactly 1.0; otherwise both sides are multiplied by
     * the zoom. Example: 200 by 100 px at zoom 1.5 becomes 300 by 150 px.
     */
    public Bitmap scaleBitmap(final Bitmap bitmap) {
        if (rootActivity.getZoomScale() == 1.0f) {
            return bitmap;
        }
        return CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getZoomScale(), bitmap.getHeight() * rootActivity.getZoomScale());
    }

    public void createShopAdapter() {
        // A new adapter over the shared favouriteShops list is made on each call, so callers must
        // set it on favouriteList again.
        this.shopAdapter = new FavouriteShopListAdapter(this.favouriteShops);
    }

    /**
     * Shows a blocking error dialog; its close button is the only place in it that clears
     * searchBusy.
     */
    public void showErrorDialog(String message) {
        String title_error = this.getResources().getString(R.string.error_title);
        String error_close = this.getResources().getString(R.string.dialog_button_close);

        // Alert 表示
        new AlertDialog.Builder(this.getActivity()).setTitle(title_error)
                .setMessage(message)
                .setPositiveButton(error_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        FensaNorTopFragment.this.searchBusy=false;
                    }
                }).show().setCancelable(false);
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String shopIdentifier) {
        // A null bitmap, such as from a failed load, leaves the logo empty.
        if (null != bitmap) {
            int imgActualHeight = (int)(0.44 * this.rootActivity.getScale());
            // Fits the image inside a square whose side is 44% of the activity scale, keeping its
            // aspect ratio. Example: scale 1000 gives 440; an 880 by 220 image has ratios 0.5 and
            // 2.0, so 0.5 is used and it becomes 440 by 110.
            float scaleRate = Math.min((float)imgActualHeight / bitmap.getWidth(), (float)imgActualHeight / bitmap.getHeight());

            Bitmap scaledBitmap = CommonMethod.scaleBitmap(bitmap, (float) bitmap.getWidth() * scaleRate, (float)bitmap.getHeight() * scaleRate);
            this.logoView.setImageBitmap(scaledBitmap);

            // The same scaled logo is passed to homeFragment (none yet on an activity made anew
            // from saved state).
            if (this.rootActivity.homeFragment != null) this.rootActivity.homeFragment.setLogoBitmap(scaledBitmap, shopIdentifier);
        }
    }
}
