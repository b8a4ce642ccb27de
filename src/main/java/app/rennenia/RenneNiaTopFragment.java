/*
 * Builds and runs a top screen of shop search, a favourite-shop list and a side drawer menu. On
 * the first onCreateView it inflates the layout, shows a loading dialog and starts a worker
 * thread. That thread waits 700 ms, then posts back to the main thread to build the main content
 * and the drawer, hide the loading dialog and ask for notification permission, which ends by
 * opening the only favourite shop when there is exactly one. Favourite shops are read as JSON from
 * AppSettings with Gson into a static list that the RecyclerView adapter shares. A shared busy
 * flag blocks repeated taps from starting a second navigation. Searches without location
 * permission first offer a confirm dialog and, when a permission request is pending, finish it in
 * onResume.
 */
package app.rennenia;

import android.app.AlertDialog;
import android.app.Service;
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
import android.text.SpannableStringBuilder;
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
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.settings.ShopInfo;

import app.shopedit.FavouriteShopAdapter;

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

import app.storage.BitmapLoader;
import app.storage.AppSettings;

/**
 * RenneNia Top画面処理.
 */
public class RenneNiaTopFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback, Runnable {

    /**
     * Set to true before a navigation or dialog starts so that further taps are ignored. It is
     * reset in onResume, in the error dialog's close button, and right away in the drawer toggle
     * and in the drawer items that open a web page.
     */
    public boolean busy = false;
    /**
     * Host activity cast to RootActivityImpl in onCreate. Nearly every method reads its scale
     * values and flags, or navigates through it.
     */
    RootActivityImpl activity;
    //createViewで使い回す用のViewGroup
    RelativeLayout rootView;
    // Image
    PalletImageLoader imageLoader;
    /**
     * Header image placed in the navigation bar by buildLayout. onImageLoaded fills it in once the
     * loader returns a bitmap.
     */
    ImageView mainImageView;
    // Drawer
    DrawerLayout drawerLayout;
    /**
     * Left drawer panel looked up in buildLayout. The menu button checks it to decide between
     * opening and closing the drawer.
     */
    private LinearLayout menuLayout;
    //実機の画面情報
    DisplayMetrics displayMetrics;
    // お気に入り店舗RecyclerView
    private RecyclerView shopRecyclerView;
    // お気に入り店舗アダプター
    private FavouriteShopAdapter shopAdapter;
    // お気に入り編集ボタン
    public ImageView editButton;

    /**
     * Static, so it outlives this instance and is shared with any other. buildLayout replaces it
     * with a freshly decoded list, and reloadFavouriteShops refills that same list object in
     * place. It stays null when the stored JSON is empty or decodes to null.
     */
    public static ArrayList<ShopInfo> favouriteShops;

    /**
     * Rebuilt as a new list on each sendSelectedShopIds call. It holds the favourite shop codes in
     * their stored order.
     */
    public ArrayList<String> shopCodes;
    //お気に入り店舗0の時テキスト表示
    public TextView noShopText;
    //パーミッション許可処理
    private ActivityResultLauncher<String> permissionLauncher;
    //パーミッション待ち状態
    private boolean locationPermissionPending = false;

    //位置情報パーミッションの結果
    private int locationPermissionResult = -1;
    //パーミッション設定の後の処理
    private AlertDialogHelper.DialogCallback locationGrantedCallback = null;
    //パーミッション未設定の後の処理
    private AlertDialogHelper.DialogCallback locationDeniedCallback = null;

    /**
     * Created on first use by either search method, then reused for every later location confirm
     * dialog.
     */
    private AlertDialogHelper locationDialog = null;

    /**
     * Fragments need a public no-argument constructor so that the framework can re-create them
     * after a restore.
     */
    public RenneNiaTopFragment() {
    }

    /**
     * Only delegates to the superclass. All setup happens in onCreate and onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Caches the host activity and the display metrics. On API 33 and above it also registers the
     * notification permission launcher. The launcher has to be registered here, during creation,
     * because activity-result registration is not allowed once the fragment is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as the source name in navigateTo calls and as the log tag.
        tag = "RenneNiaTopFragment";
        if (activity == null) {
            // activity and displayMetrics are set once per instance, after a restore as well.
            activity = (RootActivityImpl) getActivity();
            displayMetrics = getActivity().getResources().getDisplayMetrics();
        }
        // On older APIs permissionLauncher stays null. requestNotificationPermission only uses it
        // behind the same API check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The launcher's result goes to onPermissionResult, which continues to
            // openFavouriteShop.
            permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult
            );
        }
    }

    /**
     * Returns the cached rootView when one exists, so the layout, listeners and loaded images are
     * built only once per instance. Only the first call inflates the layout and starts the delayed
     * build.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container there is nowhere to attach a view, so the fragment shows nothing.
        if (container == null) {
            return null;
        }
        if (rootView != null) {
            // A view can have only one parent, and adding it to a new one throws while it is still
            // attached. The kept view is detached from its old parent before it is returned again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // Layout is built when there is no kept view, after a restore as well.
            if (rootView == null) {
                // Inflated with no parent, so the framework attaches it later through the returned
                // view.
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_app_search_apple_car, null);
                rootView.setBackgroundColor(Color.rgb(255, 255, 255));
                // Image
                imageLoader = new PalletImageLoader(getActivity());
                // Registers this fragment as the loader callback, so the header image arrives in
                // onImageLoaded.
                imageLoader.setCallback(this);
                // プログレスバーの表示
                activity.setLoadingDialog(true);
                // スレッド起動
                Thread thread = new Thread(this);
                // run() executes on this worker thread. It posts the actual view building back to
                // the main thread.
                thread.start();

            }
        }
        return rootView;
    }

    /**
     * Drops the kept view so that a new instance builds its own. It also clears the shown flag
     * that onResume sets.
     */
    @Override
    public void onDestroy() {
        // Clearing rootView here also makes the delayed build in run() skip buildLayout if the
        // fragment dies during the 700 ms wait.
        if (rootView != null) {
            rootView = null;
        }
        activity.isRenneNiaTopShown = false;
        super.onDestroy();
    }

    /**
     * Clears the menu-transition flag. onResume sets that flag whenever no shop is open.
     */
    @Override
    public void onDestroyView() {
        activity.hasMenuTransition = false;
        super.onDestroyView();
    }

    /**
     * Brings the host activity's shared flags and header icons back in line with this screen. It
     * also re-checks whether the selected shop is still a favourite, and finishes a location
     * permission request that was in flight while the system dialog paused the fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Returning from a screen this fragment navigated to re-enables taps that the busy flag
        // blocked.
        busy = false;
        if (activity != null) {
            activity.isSubViewOpen = false;
            //受信・非受信の確認
            activity.checkReceiveState();

            // 広告表示
            activity.showAdBanner(true);

            // Paired with onDestroy, which sets it back to false.
            activity.isRenneNiaTopShown = true;

            activity.selectedMenuIndex = 0;
            activity.showAdBanner(false);

            if (activity.contentFragment != null) {
                // A stored value of "null" or an empty string means there are no favourites, so
                // the filter is skipped and isShopOpened keeps its current value.
                String json = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteShopsJson();
                if (!json.equals("null") && json.length() != 0) {
                    // Gson decodes the stored JSON array into a list of ShopInfo. The TypeToken
                    // supplies the generic element type.
                    List<ShopInfo> shopInfoList = new Gson().fromJson(json, new TypeToken<List<ShopInfo>>() {
                    }.getType());
                    //店舗絞込
                    int i;
                    // Looks for the selected shop among the favourites by comparing ids as
                    // strings. Example: selectedShopId "12" with ids [5, 12] stops at i = 1. With
                    // ids [5, 7] the loop ends at i = 2, which equals the size, so isShopOpened
                    // becomes false.
                    for (i = 0; i < shopInfoList.size(); i++) {
                        if (String.valueOf(shopInfoList.get(i).getShopId()).equals(activity.selectedShopId)) {
                            break;
                        }
                    }
                    //絞込店舗OFFの時
                    if (i == shopInfoList.size())
                        activity.isShopOpened = false;
                }
                // The left icon is the same in both branches. Only the right icon and its click
                // handler depend on whether a shop stays open; the codes are passed to
                // homeFragment as they are.
                if (activity.isShopOpened) {

                    activity.homeFragment.setLeftIconState(3);
                    activity.homeFragment.setRightIconState(11);
                    activity.homeFragment.setRightClickListener(5);
                } else {

                    activity.homeFragment.setLeftIconState(3);
                    activity.homeFragment.setRightIconState(4);
                    activity.homeFragment.setRightClickListener(4);
                }
            }

            //アラームフラグOFF
            activity.isAlarmActive = false;
            //直接タブクリックOFF
            activity.isDirectTabClick = false;

            //メニューActivityOPENによる操作不能の解除
            if (activity.menuActivity != null) {
                // Lifts the menu lock only when a menu activity exists.
                activity.setMenuLocked(false);
            }
            //メニューアクティビティからの遷移あり
            if (activity.isShopOpened == false) {
                // Read back in onDestroyView, which resets it to false.
                activity.hasMenuTransition = true;
            }
            // Set by a search dialog's positive button when it asks for location permission. The
            // answer is read here by querying the permission after the system dialog closes.
            if (locationPermissionPending) {
                // Cleared before the callback runs, so a later resume cannot run the same callback
                // again.
                locationPermissionPending = false;
                // Granted re-runs the stored dialog callback's onPositive. Having permission now,
                // that callback navigates to the search it came from.
                boolean granted = RootActivityImpl.hasPermissions(activity, "android.permission.ACCESS_FINE_LOCATION");
                if (granted) {
                    if (locationGrantedCallback != null) {
                        // Records the outcome: 1 for granted, 0 for denied. The field starts at -1
                        // until a pending request resolves.
                        locationPermissionResult = 1;
                        locationGrantedCallback.onPositive();
                    }
                } else {
                    // The denied path runs only when a denied callback is set.
                    if (locationDeniedCallback != null) {
                        locationPermissionResult = 0;
                        locationDeniedCallback.onNegative();
                    }
                }
            }
        }
    }

    /**
     * Each time the fragment starts, the current favourite shop codes are sent on through
     * sendSelectedShopIds.
     */
    @Override
    public void onStart() {
        super.onStart();
        sendSelectedShopIds();
    }

    /**
     * Runs on the worker thread started by onCreateView. It sleeps 700 ms while the loading dialog
     * is up, then hands all view work to the main looper, because views may only be changed on the
     * UI thread.
     */
    @Override
    public void run() {
        try {
            // An interrupt here skips the post, so nothing is built and only the log entry
            // remains.
            Thread.sleep(700L);
            // Post a runnable to the main/UI thread
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // rootView is null when onDestroy ran during the wait. In that case building
                    // is skipped, but the loading dialog is still hidden.
                    if (rootView != null) {
                        // buildLayout has to come first. It assigns drawerLayout, which
                        // buildDrawerMenu and the search methods use.
                        buildLayout();
                        buildDrawerMenu();
                    }

                    // プログレスバーの非表示
                    activity.setLoadingDialog(false);
                    // 初期化時の広告表示
                    if (activity != null && activity.contentFragment != null) {
                        // Asks for the ad banner once more after the delayed build, but only while
                        // a content fragment exists.
                        activity.showAdBanner(false);
                    }
                    // Runs after buildLayout has loaded favouriteShops, so openFavouriteShop sees
                    // the current list on either branch.
                    requestNotificationPermission();
                }
            });
        } catch (InterruptedException e) {
            // Logs the interruption through the Sentry logcat adapter along with the exception.
            SentryLogcatAdapter.e(tag, "InterruptedException occurred:", e);
        }
    }

    /**
     * お気に入り店舗が1件の時、その店舗を表示.
     */
    private void openFavouriteShop() {
        // Acts only when no shop is open yet and the list holds exactly one entry. With two or
        // more favourites, or none, nothing happens.
        if (activity != null && !activity.isShopOpened) {
            if (favouriteShops != null && favouriteShops.size() == 1) {
                ShopInfo shopInfo = favouriteShops.get(0);
                if (shopInfo != null) {
                    // Records the shop's name and code and counts the opening before navigating.
                    // The shop id travels in the bundle under SHOP_ID.
                    activity.saveItemRecord(shopInfo.getName(), String.valueOf(shopInfo.getShopCode()));
                    activity.shopCount++;
                    Bundle bundle = new Bundle();
                    bundle.putInt("SHOP_ID", shopInfo.getShopId());
                    // The source name passed here is a fixed string, not this fragment's tag.
                    activity.navigateTo("FavouriteShopRenneNiaAdapter", "load_app_omise", bundle);
                }
            }
        }
    }

    /**
     * Notification許可要求.
     */
    private void requestNotificationPermission() {
        // On API 33 and above, a denied POST_NOTIFICATIONS permission is requested through the
        // launcher registered in onCreate. Its result reaches onPermissionResult, which opens the
        // single favourite. Otherwise the favourite shop is opened directly, so both paths end in
        // openFavouriteShop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                androidx.core.content.ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_DENIED) {
            // Lets the host activity know a notification permission request is in progress.
            activity.notificationPermissionRequesting = true;
            permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
        } else {
            openFavouriteShop();
        }
    }

    /**
     * レイアウト生成.
     */
    private void buildLayout() {
        // Builds the main screen inside the inflated layout. It must run on the UI thread after
        // rootView exists, and it sets drawerLayout and favouriteShops for later code.
        FrameLayout navigationLayout = rootView.findViewById(R.id.navigation);
        drawerLayout = rootView.findViewById(R.id.drawer);
        menuLayout = drawerLayout.findViewById(R.id.left_omise_menu);
        NestedScrollView scrollView = drawerLayout.findViewById(R.id.scroll);
        LinearLayout contentLayout = scrollView.findViewById(R.id.content);
        // One density-independent pixel in pixels, divided by scaleFactor2 and truncated to an
        // int. Example: density 3.0 and scaleFactor2 1.5 give 2. Density 2.0 and scaleFactor2 3
        // give 0.66, which truncates to 0, so every margin built from it is 0.
        int one = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.scaleFactor2);
        String json = AppSettings.getInstance(getContext()).getFavoriteShopsJson();
        // Replaces the static list. An empty or "null" JSON string gives null, which later skips
        // the RecyclerView setup and leaves the empty-list text showing.
        favouriteShops = new Gson().fromJson(json, new TypeToken<List<ShopInfo>>() {
        }.getType());
        // Closes the drawer without animation so the freshly built screen starts with it shut.
        if (drawerLayout.isDrawerOpen(menuLayout)) {
            drawerLayout.closeDrawer(menuLayout, false);
        }
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerOpened(View view) {
            }

            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerSlide(View view, float slideOffset) {
            }
        });
        // ナビゲーションバー.
        Bitmap navBitmap = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/nav_bar_bg.png").getAbsolutePath());
        navBitmap = scaleBitmap(navBitmap);
        navigationLayout.setBackground(new BitmapDrawable(getResources(), navBitmap));
        // 画像
        mainImageView = new ImageView(getActivity());
        mainImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Size comes from the activity scale times scaleFactor2. Example: scale 1080 and
        // scaleFactor2 1 give 594 × 108 px.
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
                (int) (0.55 * activity.getScale() * activity.scaleFactor2),
                (int) (0.100 * activity.getScale() * activity.scaleFactor2));
        imgParams.gravity = Gravity.CENTER;
        mainImageView.setLayoutParams(imgParams);
        // An empty or null stored id becomes 0 and no image is requested. A non-numeric id would
        // make parseInt throw NumberFormatException.
        String shopId = AppSettings.getInstance(getContext()).getHeaderImageFilesId();
        int kShopsId = 0;
        if (shopId != null && !shopId.equals("")) {
            kShopsId = Integer.parseInt(shopId);
        }
        if (kShopsId > 0) {
            String imageApi = "";
            // The string resource flag picks the request form. Example: id "42" is sent as
            // "id=42", or as "42" when the flag is "1". The id itself is the callback key either
            // way.
            if (!activity.getString(R.string.use_image_v2023_api).equals("1")) {
                imageApi = "id=" + shopId;
            } else {
                imageApi = shopId;
            }
            imageLoader.loadImage(getActivity(), imageApi, shopId);
        }
        navigationLayout.addView(mainImageView);
        // The post runs after the next layout pass. onLayoutPosted then clears the activity's
        // layout-in-progress flag.
        navigationLayout.post(() -> onLayoutPosted());

        // メニューボタン
        Bitmap menuBitmap = scaleBitmap(BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/nav_icon_menu.png").getAbsolutePath()));
        ImageView menuButton = new ImageView(getActivity());
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        menuParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        menuButton.setLayoutParams(menuParams);
        menuButton.setImageBitmap(menuBitmap);
        // Toggles the drawer. busy is set and cleared within the same call, so this only skips the
        // toggle while some other action holds busy.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    if (drawerLayout.isDrawerOpen(menuLayout)) {
                        drawerLayout.closeDrawers();
                    } else {
                        drawerLayout.openDrawer(menuLayout);
                    }
                    busy = false;
                }
            }
        });
        navigationLayout.addView(menuButton);
        // メインコンテンツ.
        // 背景色
        LinearLayout mainLayout = new LinearLayout(getActivity());
        // Vertical container for all main content. It is appended to the scroll view's content
        // layout at the end of this method.
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        // 説明メッセージ.
        TextView expainText = new TextView(getActivity());
        // All side paddings and margins below are based on this. Example: one = 2 gives 30 px.
        int padding = 15 * one;
        expainText.setPadding(padding, padding, padding, padding);
        expainText.setBackgroundColor(Color.rgb(245, 245, 245));// 背景色
        expainText.setTextSize(12 * activity.getZoomScale());
        expainText.setTextColor(Color.rgb(95, 95, 95));
        // Adds 6 dp of extra line spacing, converted with the real display metrics, with a spacing
        // multiplier of 1.
        expainText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1);
        expainText.setText(R.string.apple_car_expain);
        mainLayout.addView(expainText);
        // 検索タイトル.
        TextView titleText = new TextView(getActivity());
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginTop = (int) (20 * one);
        titleParams.topMargin = marginTop;
        titleParams.leftMargin = padding;
        titleText.setLayoutParams(titleParams);
        titleText.setTextSize(15 * activity.getZoomScale());
        titleText.setTextColor(Color.rgb(34, 34, 34));
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setText(getResources().getString(R.string.apple_car_search_title));
        mainLayout.addView(titleText);
        // 検索入力欄
        FrameLayout searchLayout = new FrameLayout(getActivity());
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginTopSearch = (int) (12 * one);
        searchParams.topMargin = marginTopSearch;
        searchParams.leftMargin = padding;
        searchParams.rightMargin = padding;
        searchLayout.setLayoutParams(searchParams);
        Bitmap searchBitmap = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/top_input_code_ver3.png").getAbsolutePath());
        searchBitmap = scaleBitmap(searchBitmap);
        searchLayout.setBackground(new BitmapDrawable(getResources(), searchBitmap));
        EditText searchEdit = new EditText(getActivity());
        searchEdit.setBackground(null);
        searchEdit.bringToFront();
        // A plain single-line text field. The length filter below caps its input.
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT); //コード入力可能
        searchEdit.setTextSize(14 * activity.getZoomScale());
        searchEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        searchEdit.setHint(getResources().getString(R.string.app_search_placeholder));
        searchEdit.setHintTextColor(Color.rgb(198, 198, 198));
        searchEdit.setEnabled(true);
        searchEdit.setEllipsize(TextUtils.TruncateAt.END);
        searchEdit.setSingleLine();
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH); //確定ボタンを検索ボタンに変更
        searchEdit.setImeActionLabel(getResources().getString(R.string.keyboard_button_text_search), EditorInfo.IME_ACTION_SEARCH);
        //テキスト左のスペース
        searchEdit.setPadding(padding, 0, 0, 0);
        //15文字までの入力
        InputFilter code_input = new InputFilter.LengthFilter(15);
        InputFilter[] InputFilters = {code_input};
        searchEdit.setFilters(InputFilters);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Typed text is shown at 20 × zoom and the hint at 14 × zoom. The darker text
                // colour is set on the first input and is not reset when the field empties.
                if (!searchEdit.getText().toString().equals("")) {
                    searchEdit.setTextSize(activity.getZoomScale() * 20);
                    searchEdit.setTextColor(Color.rgb(34, 34, 34));
                } else {
                    searchEdit.setTextSize(activity.getZoomScale() * 14);

                }
            }
        });
        // Handles the keyboard search action or an Enter key press. It hides the keyboard and then
        // either starts the keyword search or shows an error dialog for blank input. Returning
        // true consumes the event; false lets the default handling continue.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //Enterキーが押された時
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                        (event.getAction() == event.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    //入力された検索語を取得する
                    SpannableStringBuilder searchWord_ = (SpannableStringBuilder) searchEdit.getText();
                    String searchWord = searchWord_.toString();

                    //検索語の空判定
                    if (!searchWord.trim().equals("")) {
                        if (!busy) {
                            busy = true;
                            Bundle bundle = new Bundle();
                            bundle.putString("SEARCH_WORD", searchWord);
                            activity.setLoadingDialog(true);
                            // Without location permission the bundle carries a fixed latitude and
                            // longitude. With permission no coordinates are added.
                            if (!CommonMethod.hasLocationPermission(activity)) {
                                bundle.putDouble("GMO_Latitude", 35.65654754638672);
                                bundle.putDouble("GMO_Longitude", 139.6995849609375);
                            }
                            // busy stays true after navigating and is cleared again in onResume.
                            callback.navigateTo(tag, "search_app_apple_car", bundle);
                        }
                    } else {
                        String noInput = getResources().getString(R.string.app_search_no_input_2);
                        showErrorDialog(noInput);
                    }
                    return true;
                }
                return false;
            }
        });
        // The field's width is the background bitmap's width less 80 × one, and its height matches
        // the bitmap. Example: a 900 px wide bitmap with one = 2 gives a 740 px field.
        searchEdit.setLayoutParams(new FrameLayout.LayoutParams(searchBitmap.getWidth() - 80 * one, searchBitmap.getHeight()));
        searchLayout.addView(searchEdit);
        // 検索クリックイベント.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (searchEdit.getText().toString().trim() != null && !searchEdit.getText().toString().trim().equals("")) {
                    if (!busy) {
                        busy = true;
                        activity.setLoadingDialog(true);
                        Bundle bundle = new Bundle();
                        // The search word is sent untrimmed, the same as the keyboard path.
                        bundle.putString("SEARCH_WORD", String.valueOf(searchEdit.getText()));
                        if (!CommonMethod.hasLocationPermission(activity)) {
                            bundle.putDouble("GMO_Latitude", 35.65654754638672);
                            bundle.putDouble("GMO_Longitude", 139.6995849609375);
                        }
                        callback.navigateTo(tag, "search_app_apple_car", bundle);
                    }
                } else {
                    if (!busy) {
                        busy = true;
                        String noInput = getResources().getString(R.string.app_search_no_input_2);
                        showErrorDialog(noInput);
                    }
                }
            }
        });
        mainLayout.addView(searchLayout);
// マップ入力欄
        LinearLayout searchFnLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams searchFnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginTopSearchFn = (int) (15 * one);
        searchFnParams.topMargin = marginTopSearchFn;
        searchFnParams.bottomMargin = marginTop;
        searchFnLayout.setLayoutParams(searchFnParams);
        searchFnLayout.setOrientation(LinearLayout.HORIZONTAL);
        Bitmap searchFnBitmap = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/top_searchbtn_map.png").getAbsolutePath());
        searchFnBitmap = scaleBitmap(searchFnBitmap);
        ImageView imgMap = new ImageView(getActivity());
        imgMap.setImageBitmap(searchFnBitmap);
        // Both buttons take weight 1, so the map and list buttons split the row equally.
        LinearLayout.LayoutParams layoutParamsMap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layoutParamsMap.leftMargin = padding;
        layoutParamsMap.rightMargin = 5 * one;
        imgMap.setLayoutParams(layoutParamsMap);
        imgMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false because this button is not in the drawer, so there is no drawer to close.
                searchMapShops(false);
            }
        });
        // リスト入力欄
        Bitmap searchListBitmap = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/top_searchbtn_list.png").getAbsolutePath());
        searchListBitmap = scaleBitmap(searchListBitmap);
        ImageView searchListBtn = new ImageView(getActivity());
        searchListBtn.setImageBitmap(searchListBitmap);
        LinearLayout.LayoutParams layoutParamsSearchList = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layoutParamsSearchList.rightMargin = padding;
        layoutParamsSearchList.leftMargin = 5 * one;
        searchListBtn.setLayoutParams(layoutParamsSearchList);
        searchListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the map button, but for the list search.
                searchAllShops(false);
            }
        });

        searchFnLayout.addView(imgMap);
        searchFnLayout.addView(searchListBtn);
        mainLayout.addView(searchFnLayout);
        //お気に入り画像ボタン.
        Bitmap imgFavouriteBitmap = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/top_title_favorite.png").getAbsolutePath());
        imgFavouriteBitmap = scaleBitmap(imgFavouriteBitmap);

        // お気に入りタイトルのレイアウト
        FrameLayout favouriteEditLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams LayoutParamsfavouriteEditLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        favouriteEditLayout.setLayoutParams(LayoutParamsfavouriteEditLayout);
        favouriteEditLayout.setBackground(new BitmapDrawable(getResources(), imgFavouriteBitmap));

        //編集ボタン
        Bitmap editBitmap = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/btn-edit.png").getAbsolutePath());
        editBitmap = scaleBitmap(editBitmap);

        // Public so other code can reach it. It stays hidden unless the favourite list is
        // non-empty.
        editButton = new ImageView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        params.rightMargin = 10 * one;
        editButton.setLayoutParams(params);
        editButton.setBackground(new BitmapDrawable(getResources(), editBitmap));

//お気に入り0の場合編集ボタンを非表示にする
        editButton.setVisibility(View.GONE);
//編集ボタンクリックイベント
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    Bundle bundle = new Bundle();
                    // Passes the caller type "ASF" to the edit screen.
                    bundle.putString("TYPE_CALL", "ASF");
                    activity.navigateTo(tag, "move_edit_shop_apple_car", bundle);

                }
            }
        });
        favouriteEditLayout.addView(editButton);
        mainLayout.addView(favouriteEditLayout);
        //お気に入りを選ばれていない時テキスト.
        noShopText = new TextView(getActivity());
        noShopText.setText(R.string.apple_car_search_noshop_title);
        noShopText.setTextSize(14 * activity.getZoomScale());
        noShopText.setTextColor(Color.rgb(162, 162, 162));
        // The 60 px top padding is raw pixels and does not scale with one.
        noShopText.setPadding(0, 60, 0, 0);
        FrameLayout noShopLayout = new FrameLayout(getActivity());
        LinearLayout.LayoutParams layoutParamsNoShopLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The extra top margin applies only with no favourites and a scale of at least 1080.
        // Example: scale 1080 gives 43 px.
        if (favouriteShops == null || favouriteShops.size() == 0) {
            if (activity.getScale() >= 1080) {

                layoutParamsNoShopLayout.topMargin = (int) (0.04 * activity.getScale());
            }

        }
        layoutParamsNoShopLayout.gravity = Gravity.CENTER_HORIZONTAL;
        noShopLayout.setLayoutParams(layoutParamsNoShopLayout);
        noShopLayout.addView(noShopText);
        mainLayout.addView(noShopLayout);
//お気に入りRecyclerviewを生成する
        if (favouriteShops != null) {
            shopRecyclerView = scrollView.findViewById(R.id.favourite_shop_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            shopRecyclerView.setLayoutManager(layoutManager);
            // Lets the list scroll as part of the outer NestedScrollView instead of scrolling on
            // its own.
            shopRecyclerView.setNestedScrollingEnabled(false);
            // The adapter receives the static list itself, which reloadFavouriteShops later
            // refills in place.
            shopAdapter = new FavouriteShopAdapter(favouriteShops);
            shopRecyclerView.setAdapter(shopAdapter);
            if (favouriteShops.size() > 0) {
                editButton.setVisibility(View.VISIBLE);
                noShopText.setVisibility(View.GONE);
            } else {
                editButton.setVisibility(View.GONE);
                noShopText.setVisibility(View.VISIBLE);
            }
        }
        // All content is added in one step after it is fully built.
        contentLayout.addView(mainLayout);

    }

    /**
     * Runs from the post queued in buildLayout, after the navigation bar has been laid out.
     */
    private void onLayoutPosted() {
        activity.isLayoutInProgress = false;
    }

    /**
     * 許可リクエストコールバック
     *
     * @param result リクエスト結果
     */
    private void onPermissionResult(Boolean result) {
        // The granted or denied result is not read. Either way the flow continues to
        // openFavouriteShop.
        openFavouriteShop();
    }

    /**
     * 全店舗検索.
     */
    private void searchAllShops(boolean closeDrawer) {
        // With permission the list search starts right away, and the drawer is closed first when
        // called from the drawer. Without permission a yes/no dialog is shown.
        if (CommonMethod.hasLocationPermission(activity)) {
            if (!busy) {
                busy = true;
                if (closeDrawer) {
                    drawerLayout.closeDrawers();
                }
                callback.navigateTo(tag, "search_all_app_apple_car", null);
                activity.setLoadingDialog(true);
            }
        } else {
            if (locationDialog == null) {
                // Created on first use and kept for later dialogs.
                locationDialog = new AlertDialogHelper(getContext());
            }
            String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
            String body = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
            String positive = getActivity().getResources().getString(R.string.dialog_button_yes);
            String negative = getActivity().getResources().getString(R.string.dialog_button_no);
            locationDialog.showConfirmDialog(title, body, positive, negative, new AlertDialogHelper.DialogCallback() {
                @Override
                public void onPositive() {
                    // Re-checks the permission, since it may have been granted while the dialog
                    // was open.
                    if (CommonMethod.hasLocationPermission(activity)) {
                        if (!busy) {
                            busy = true;
                            callback.navigateTo(tag, "search_all_app_apple_car", null);
                            activity.setLoadingDialog(true);
                        }
                    } else {
                        // Only one request is in flight at a time. onResume reads the outcome and
                        // re-runs this callback when permission is granted.
                        if (!locationPermissionPending) {
                            locationPermissionPending = true;
                            // Stores this dialog callback itself, so onResume can call its
                            // onPositive again once permission is granted.
                            locationGrantedCallback = this;
                            // Asks the system for fine location with request code 1003. The result
                            // is picked up in onResume.
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                                    1003);
                        }
                        // The drawer is closed even when a request is already pending.
                        if (closeDrawer) {
                            drawerLayout.closeDrawers();
                        }
                    }
                }

                @Override
                public void onNegative() {
                    // In the list search, "No" without permission sends fixed coordinates.
                    if (!CommonMethod.hasLocationPermission(activity)) {
                        // When busy is already set, or permission exists by the time "No" is
                        // pressed, this does nothing.
                        if (!busy) {
                            busy = true;
                            if (closeDrawer) {
                                drawerLayout.closeDrawers();
                            }
                            Bundle bundle = new Bundle();
                            bundle.putDouble("GMO_Latitude", 35.65654754638672);
                            bundle.putDouble("GMO_Longitude", 139.6995849609375);
                            callback.navigateTo(tag, "search_all_app_apple_car", bundle);
                            activity.setLoadingDialog(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * マップ検索.
     *
     * @param closeDrawer Drawerクローズフラグ
     */
    private void searchMapShops(boolean closeDrawer) {
        if (CommonMethod.hasLocationPermission(activity)) {
            if (!busy) {
                busy = true;
                if (closeDrawer) {
                    drawerLayout.closeDrawers();
                }
                callback.navigateTo(tag, "search_all_app_apple_car_map", null);
                activity.setLoadingDialog(true);
            }
        } else {
            // Shares the dialog helper with searchAllShops.
            if (locationDialog == null) {
                locationDialog = new AlertDialogHelper(getContext());
            }
            String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
            String body = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
            String positive = getActivity().getResources().getString(R.string.dialog_button_yes);
            String negative = getActivity().getResources().getString(R.string.dialog_button_no);
            locationDialog.showConfirmDialog(title, body, positive, negative, new AlertDialogHelper.DialogCallback() {
                @Override
                public void onPositive() {
                    // Re-checks the permission, since it may have been granted while the dialog
                    // was open.
                    if (CommonMethod.hasLocationPermission(activity)) {
                        if (!busy) {
                            busy = true;
                            callback.navigateTo(tag, "search_all_app_apple_car_map", null);
                            activity.setLoadingDialog(true);
                        }
                    } else {
                        // A second request is not started while one is pending. The drawer is
                        // still closed below.
                        if (!locationPermissionPending) {
                            locationPermissionPending = true;
                            // onResume re-runs this callback's onPositive once the permission
                            // turns out granted.
                            locationGrantedCallback = this;
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                                    1003);
                        }
                        if (closeDrawer) {
                            drawerLayout.closeDrawers();
                        }
                    }

                }

                @Override
                public void onNegative() {
                    // "No" here always runs the map search with fixed coordinates, whether or
                    // not permission is held.
                    if (!busy) {
                        busy = true;
                        if (closeDrawer) {
                            drawerLayout.closeDrawers();
                        }
                        Bundle bundle = new Bundle();
                        // Uses the same fixed coordinates as the keyword and list searches.
                        bundle.putDouble("GMO_Latitude", 35.65654754638672);
                        bundle.putDouble("GMO_Longitude", 139.6995849609375);
                        callback.navigateTo(tag, "search_all_app_apple_car_map", bundle);
                        activity.setLoadingDialog(true);
                    }
                }
            });
        }
    }

    /**
     * Drawerレイアウト生成.
     */
    private void buildDrawerMenu() {
        // Fills the drawer's scroll menu with section headers, one-pixel-scale divider rows and
        // tappable items. Each item either starts a search, opens a web page or navigates within
        // the app. It must run after buildLayout, which assigns drawerLayout.
        LinearLayout leftLlayout = drawerLayout.findViewById(R.id.left_omise_menu);
        ScrollView scrollView = leftLlayout.findViewById(R.id.scrollView1);
        LinearLayout menuLayout = scrollView.findViewById(R.id.scrollMenu);
        leftLlayout.setBackgroundColor(Color.rgb(242, 246, 248));
        // setOnClickListener makes a view clickable even with a null listener. Taps on empty parts
        // of the panel are therefore consumed instead of reaching the content underneath.
        leftLlayout.setOnClickListener(null);
        // Unlike buildLayout's one, this value also includes the zoom scale. Example: density 2.0,
        // zoom 1.5 and scaleFactor2 1 give 3.
        int one = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getZoomScale() / activity.scaleFactor2);
        //コード検索から始める
        TextView menuText1 = new TextView(getActivity());
        // Zoom is applied again on top of one. Example: one = 3 and zoom 1.5 give 290 × 3 × 1.5 =
        // 1305 px.
        int scaleWidth = (int) (290 * one * activity.getZoomScale());
        menuText1.setLayoutParams(new LinearLayout.LayoutParams(scaleWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        menuText1.setText(R.string.apple_car_drawer_title_find);
        menuText1.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        int spaceTopSearchFn = 30 * one;
        int padding = 10 * one;
        menuText1.setPadding(0, spaceTopSearchFn, 0, padding);
        menuText1.setTextSize(13 * activity.getZoomScale());
        menuText1.setTextColor(Color.rgb(34, 34, 34));
        menuText1.setTypeface(null, Typeface.BOLD);
        menuLayout.addView(menuText1);
        //灰色の線
        TextView textView = new TextView(getActivity());
        // Each divider is an empty TextView one unit high with a light grey background.
        int height = 1 * one;
        LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textView.setBackgroundColor(Color.rgb(228, 228, 228));
        textView.setLayoutParams(lineParam);
        textView.setText("");
        menuLayout.addView(textView);
        //マップから探す
        TextView menuMapText = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT;
        menuMapText.setLayoutParams(layoutParams);
        menuMapText.setText(getResources().getString(R.string.app_search_drawer_search_map));
        int spaceMenuText = 20 * one;
        int spaceMenuText15 = 15 * one;
        menuMapText.setPadding(spaceMenuText, spaceMenuText15, 0, spaceMenuText15);
        menuMapText.setBackgroundColor(Color.WHITE);
        menuMapText.setTextSize(14 * activity.getZoomScale());
        menuMapText.setTextColor(Color.rgb(34, 34, 34));
        menuMapText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true so the drawer is closed once the search proceeds.
                searchMapShops(true);
            }
        });
        menuLayout.addView(menuMapText);
        //灰色の線
        TextView textLine = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParLine = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textLine.setBackgroundColor(Color.rgb(228, 228, 228));
        textLine.setLayoutParams(layoutParLine);
        textLine.setText("");
        menuLayout.addView(textLine);
        //リストから探す
        TextView menuLIstText = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.gravity = Gravity.LEFT;
        menuLIstText.setLayoutParams(layoutParams2);
        menuLIstText.setText(getResources().getString(R.string.app_search_drawer_search_list));
        menuLIstText.setPadding(spaceMenuText, spaceMenuText15, 0, spaceMenuText15);
        menuLIstText.setBackgroundColor(Color.WHITE);
        menuLIstText.setTextSize(14 * activity.getZoomScale());
        menuLIstText.setTextColor(Color.rgb(34, 34, 34));
        menuLIstText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true so the drawer is closed once the list search proceeds.
                searchAllShops(true);
            }
        });
        menuLayout.addView(menuLIstText);
        //灰色の線
        TextView textLine2 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParLine2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textLine2.setBackgroundColor(Color.rgb(228, 228, 228));
        textLine2.setLayoutParams(layoutParLine2);
        textLine2.setText("");
        menuLayout.addView(textLine2);
        //インフォメーション
        TextView menuText3 = new TextView(getActivity());
        menuText3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menuText3.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        menuText3.setText(R.string.apple_car_information);
        menuText3.setPadding(0, spaceTopSearchFn, 0, padding);
        menuText3.setTextSize(13 * activity.getZoomScale());
        menuText3.setTextColor(Color.rgb(34, 34, 34));
        menuText3.setTypeface(null, Typeface.BOLD);
        menuLayout.addView(menuText3);
        //灰色の線
        TextView textLine3 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParLine3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textLine3.setBackgroundColor(Color.rgb(228, 228, 228));
        textLine3.setLayoutParams(layoutParLine3);
        textLine3.setText("");
        menuLayout.addView(textLine3);
        // 検査依頼書リスト
        TextView good1 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsGood1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsGood1.gravity = Gravity.LEFT;
        good1.setLayoutParams(layoutParamsGood1);
        good1.setText(R.string.apple_car_inspection_list);
        good1.setPadding(spaceMenuText, spaceMenuText15, 0, spaceMenuText15);
        good1.setBackgroundColor(Color.WHITE);
        good1.setTextSize(14 * activity.getZoomScale());
        good1.setTextColor(Color.rgb(34, 34, 34));
        good1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web-page items set busy and clear it again within the same click, so busy
                // only blocks taps made while something else holds it.
                if (!busy) {
                    busy = true;
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    // The page address comes from a string resource and is opened by the host
                    // activity.
                    String url = getResources().getString(R.string.apple_car_drawer_charge);
                    activity.openWebPage(url);
                    busy = false;
                }
            }
        });
        menuLayout.addView(good1);
        //灰色の線
        TextView textLine4 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParLine4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textLine4.setBackgroundColor(Color.rgb(228, 228, 228));
        textLine4.setLayoutParams(layoutParLine4);
        textLine4.setText("");
        menuLayout.addView(textLine4);
        // 査定車両リスト
        TextView good2 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsGood2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsGood2.gravity = Gravity.LEFT;
        good2.setLayoutParams(layoutParamsGood2);
        good2.setText(R.string.apple_car_inspection_vehicle);
        good2.setPadding(spaceMenuText, spaceMenuText15, 0, spaceMenuText15);
        good2.setBackgroundColor(Color.WHITE);
        good2.setTextSize(14 * activity.getZoomScale());
        good2.setTextColor(Color.rgb(34, 34, 34));
        good2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    String url = getResources().getString(R.string.apple_car_drawer_knowledge);
                    activity.openWebPage(url);
                    busy = false;
                }
            }
        });
        menuLayout.addView(good2);
        //灰色の線
        TextView textLine5 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParLine5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textLine5.setBackgroundColor(Color.rgb(228, 228, 228));
        textLine5.setLayoutParams(layoutParLine5);
        textLine5.setText("");
        menuLayout.addView(textLine5);
        // お客様の声
        TextView good3 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsGood3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsGood3.gravity = Gravity.LEFT;
        good3.setLayoutParams(layoutParamsGood3);
        good3.setText(R.string.apple_car_custmer_voice);
        good3.setPadding(spaceMenuText, spaceMenuText15, 0, spaceMenuText15);
        good3.setBackgroundColor(Color.WHITE);
        good3.setTextSize(14 * activity.getZoomScale());
        good3.setTextColor(Color.rgb(34, 34, 34));
        good3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    String url = getResources().getString(R.string.apple_car_drawer_voice);
                    activity.openWebPage(url);
                    busy = false;
                }
            }
        });
        menuLayout.addView(good3);
        //灰色の線
        TextView textLine6 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParLine6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textLine6.setBackgroundColor(Color.rgb(228, 228, 228));
        textLine6.setLayoutParams(layoutParLine6);
        textLine6.setText("");
        menuLayout.addView(textLine6);
        //インフォメーション
        TextView menuText4 = new TextView(getActivity());
        menuText4.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menuText4.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        menuText4.setText(getResources().getString(R.string.app_search_drawer_info));
        menuText4.setPadding(0, spaceTopSearchFn, 0, padding);
        menuText4.setTextSize(13 * activity.getZoomScale());
        menuText4.setTextColor(Color.rgb(34, 34, 34));
        menuText4.setTypeface(null, Typeface.BOLD);
        menuLayout.addView(menuText4);
        //灰色の線
        TextView textLine7 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParLine7 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textLine7.setBackgroundColor(Color.rgb(228, 228, 228));
        textLine7.setLayoutParams(layoutParLine7);
        textLine7.setText("");
        menuLayout.addView(textLine7);
        //利用方法を確認する
        TextView menuHowTo = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams3.gravity = Gravity.LEFT;
        menuHowTo.setLayoutParams(layoutParams3);
        menuHowTo.setText(getResources().getString(R.string.app_search_drawer_how_to_use));
        menuHowTo.setPadding(spaceMenuText, spaceMenuText15, 0, spaceMenuText15);
        menuHowTo.setBackgroundColor(Color.WHITE);
        menuHowTo.setTextSize(14 * activity.getZoomScale());
        menuHowTo.setTextColor(Color.rgb(34, 34, 34));
        menuHowTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates first and closes the drawer afterwards. busy is cleared right away,
                // unlike the search paths.
                if (!busy) {
                    busy = true;
                    activity.navigateTo(tag, "move_guide_apple_car_fragment", null);
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    busy = false;
                }
            }
        });
        menuLayout.addView(menuHowTo);
        //灰色の線
        TextView textLine8 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParLine8 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textLine8.setBackgroundColor(Color.rgb(228, 228, 228));
        textLine8.setLayoutParams(layoutParLine8);
        textLine8.setText("");
        menuLayout.addView(textLine8);

        //よくある質問
        TextView menuQuestion = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams4.gravity = Gravity.LEFT;
        menuQuestion.setLayoutParams(layoutParams4);
        menuQuestion.setText(getResources().getString(R.string.app_search_drawer_question));
        menuQuestion.setPadding(spaceMenuText, spaceMenuText15, 0, spaceMenuText15);
        menuQuestion.setBackgroundColor(Color.WHITE);
        menuQuestion.setTextSize(14 * activity.getZoomScale());
        menuQuestion.setTextColor(Color.rgb(34, 34, 34));
        menuQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the drawer before the busy check, so the drawer shuts even when busy
                // blocks opening the page.
                drawerLayout.closeDrawer(Gravity.LEFT);
                if (!busy) {
                    busy = true;
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    String url = getResources().getString(R.string.apple_car_drawer_faq);
                    activity.openWebPage(url);
                    busy = false;
                }
            }
        });

        menuLayout.addView(menuQuestion);

        //灰色の線
        TextView textLine9 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParLine9 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textLine9.setBackgroundColor(Color.rgb(228, 228, 228));
        textLine9.setLayoutParams(layoutParLine9);
        textLine9.setText("");
        menuLayout.addView(textLine9);
        //お問い合わせ
        TextView menuInquiry = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams5.gravity = Gravity.LEFT;
        menuInquiry.setLayoutParams(layoutParams5);
        menuInquiry.setText(getResources().getString(R.string.app_search_drawer_inquiry));
        menuInquiry.setPadding(spaceMenuText, spaceMenuText15, 0, spaceMenuText15);
        menuInquiry.setBackgroundColor(Color.WHITE);
        menuInquiry.setTextSize(14 * activity.getZoomScale());
        menuInquiry.setTextColor(Color.rgb(34, 34, 34));
        menuInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    // Opens the contact screen. The drawer closes and busy clears in the same tap.
                    activity.navigateTo(tag, "move_contact", null);
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    busy = false;
                }
            }
        });
        menuLayout.addView(menuInquiry);
        //灰色の線
        TextView textLine10 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParLine10 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textLine10.setBackgroundColor(Color.rgb(228, 228, 228));
        textLine10.setLayoutParams(layoutParLine10);
        textLine10.setText("");
        menuLayout.addView(textLine10);
        //プライバシーポリシー
        TextView menuPrivacy = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams6.gravity = Gravity.LEFT;
        menuPrivacy.setLayoutParams(layoutParams6);
        menuPrivacy.setText(R.string.apple_car_privacy_policy);
        menuPrivacy.setPadding(spaceMenuText, spaceMenuText15, 0, spaceMenuText15);
        menuPrivacy.setBackgroundColor(Color.WHITE);
        menuPrivacy.setTextSize(14 * activity.getZoomScale());
        menuPrivacy.setTextColor(Color.rgb(34, 34, 34));
        menuPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    // The privacy policy address comes from the shared app configuration rather
                    // than a string resource.
                    String url = RootActivityImpl.appConfig.privacyPolicyUrl;
                    activity.openWebPage(url);
                    busy = false;
                }
            }
        });
        menuLayout.addView(menuPrivacy);
        //灰色の線
        TextView textLine11 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParLine11 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textLine11.setBackgroundColor(Color.rgb(228, 228, 228));
        textLine11.setLayoutParams(layoutParLine11);
        textLine11.setText("");
        menuLayout.addView(textLine11);
        // An empty wrap-content frame, which takes no visible space.
        FrameLayout strLayout3 = new FrameLayout(getActivity());
        LinearLayout.LayoutParams layoutParamsSpace = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        strLayout3.setLayoutParams(layoutParamsSpace);
        menuLayout.addView(strLayout3);
        // 設定
        TextView menuText5 = new TextView(getActivity());
        menuText5.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menuText5.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        menuText5.setText(getResources().getString(R.string.ofuro_search_drawer_setting));
        menuText5.setPadding(0, spaceTopSearchFn, 0, padding);
        // This header and the mail setting item use fixed text sizes that do not scale with zoom,
        // unlike the other drawer text.
        menuText5.setTextSize(13);
        menuText5.setTextColor(Color.rgb(34, 34, 34));
        menuText5.setTypeface(null, Typeface.BOLD);
        menuLayout.addView(menuText5);
        //灰色の線
        TextView textLine12 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParLine12 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textLine12.setBackgroundColor(Color.rgb(228, 228, 228));
        textLine12.setLayoutParams(layoutParLine12);
        textLine12.setText("");
        menuLayout.addView(textLine12);
        // メール設定
        TextView menuMailSetting = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams7.gravity = Gravity.LEFT;
        menuMailSetting.setLayoutParams(layoutParams7);
        menuMailSetting.setText(getResources().getString(R.string.ofuro_search_drawer_send_mail_setting));
        menuMailSetting.setPadding(spaceMenuText, spaceMenuText15, 0, spaceMenuText15);
        menuMailSetting.setBackgroundColor(Color.WHITE);
        menuMailSetting.setTextSize(14);
        menuMailSetting.setTextColor(Color.rgb(34, 34, 34));
        menuMailSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    // Opens the mail setting screen. The drawer closes and busy clears in the same
                    // tap.
                    activity.navigateTo(tag, "send_code_omise_search", null);
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    busy = false;
                }
            }
        });
        menuLayout.addView(menuMailSetting);
        //灰色の線
        TextView textLine13 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParLine13 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        textLine13.setBackgroundColor(Color.rgb(228, 228, 228));
        textLine13.setLayoutParams(layoutParLine13);
        textLine13.setText("");
        menuLayout.addView(textLine13);
        FrameLayout strLayout4 = new FrameLayout(getActivity());
        // An empty spacer 80 × one high closes off the end of the menu list.
        LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80 * one);
        strLayout4.setLayoutParams(layoutParams8);
        menuLayout.addView(strLayout4);
    }

    /**
     * 画像ロード後のコールバック.<br>
     *
     * @param bitmap ロードした画像
     * @param key    キー
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String key) {
        // Fits the loaded image inside a square of 0.44 × scale while keeping its aspect ratio,
        // scaling up or down. Example: scale 1000 gives a 440 px box, and a 880 × 220 bitmap has
        // ratios 0.5 and 2.0, so 0.5 makes it 440 × 110. A null bitmap is ignored.
        if (bitmap != null) {
            int maxWidth = (int) (0.44 * activity.getScale());
            int maxHeight = (int) (0.440 * activity.getScale());
            float widthRatio = (float) (maxWidth) / bitmap.getWidth();
            float heightRatio = (float) (maxHeight) / bitmap.getHeight();
            float minRatio = Math.min(widthRatio, heightRatio);
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * minRatio, bitmap.getHeight() * minRatio);
            mainImageView.setImageBitmap(bitmap);
        }
    }

//お気に入り店舗ロケーション許可の状態
    public boolean isLocationPending() {
        // Reports whether a location permission request started by a search dialog is still
        // waiting for onResume.
        return locationPermissionPending;
    }

//選択されている店舗コードを通知する
    public void sendSelectedShopIds() {
        // Sends the stored favourite shop codes, in stored order, to the host through navigateTo.
        // An empty or "null" JSON string returns without sending anything, so shopCodes then keeps
        // its previous value.
        String json = AppSettings.getInstance(getContext()).getFavoriteShopsJson();
        if (json.equals("") || json.equals("null")) {
            return;
        }
        List<ShopInfo> shops = new Gson().fromJson(json, new TypeToken<List<ShopInfo>>() {
        }.getType());
        // A new list is made on every call, so a reference taken by an earlier call is not
        // changed.
        shopCodes = new ArrayList<String>();
        for (int i = 0, n = shops.size(); i < n; i++) {
            ShopInfo shopInfo = shops.get(i);
            shopCodes.add(shopInfo.getShopCode());
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("shop_code", shopCodes);
        callback.navigateTo(tag, "select_ids_apple_car", bundle);
    }

    public void reloadFavouriteShops() {

        // Works only after buildLayout has created the list and the RecyclerView. Before that, or
        // when the stored JSON was empty, this call does nothing.
        if (favouriteShops != null) {
            // Clears and refills the same list object, because the static field and the adapter
            // both refer to it.
            favouriteShops.clear();
            String json = AppSettings.getInstance(getContext()).getFavoriteShopsJson();
            List<ShopInfo> shops = new Gson().fromJson(json, new TypeToken<List<ShopInfo>>() {
            }.getType());
            for (int i = 0, n = shops.size(); i < n; i++) {
                ShopInfo shopInfo = shops.get(i);
                favouriteShops.add(shopInfo);
            }

            // A new adapter is set over the refilled list instead of notifying the old one, so the
            // whole list is bound again.
            shopAdapter = new FavouriteShopAdapter(favouriteShops);

            shopRecyclerView.setAdapter(shopAdapter);
            // Keeps the edit button and the empty-list text in step with the new count, as
            // buildLayout does.
            if (favouriteShops.size() > 0) {
                editButton.setVisibility(View.VISIBLE);
                noShopText.setVisibility(View.GONE);
            } else {
                editButton.setVisibility(View.GONE);
                noShopText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * エラーダイアログの表示
     *
     * @param errorMsg エラーメッセージ.<br>
     */
    public void showErrorDialog(String errorMsg) {

        // Shows a modal error dialog that cannot be dismissed by back or outside taps. Only its
        // close button ends it, and that button also resets busy, re-enabling the search controls.
        String title = getResources().getString(R.string.error_title);
        String buttonText = getResources().getString(R.string.dialog_button_close);
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(errorMsg)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        busy = false;
                    }
                })
                .show().setCancelable(false);
    }

    /**
     * 端末のスケール値でビットマップを拡大縮小する.<br>
     *
     * @param bmp 元のビットマップ
     * @return ScaledBitmap
     */
    private Bitmap scaleBitmap(Bitmap bmp) {
        // 端末のスケール値で縮小、拡大
        if (activity.getZoomScale() != 1) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getZoomScale(), bmp.getHeight() * activity.getZoomScale());
        }
        return bmp;
    }
}
