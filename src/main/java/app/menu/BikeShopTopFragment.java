/*
 * Builds and runs a shop-search top screen: a navigation bar with a logo and a menu button, a
 * search panel with a text box and map and list buttons, a favourites list read from stored JSON,
 * and a left drawer menu. onCreateView inflates the layout once and starts this object as a
 * background thread. That thread waits 700 ms, then posts a block to the main thread that builds
 * the panel and the drawer, hides the loading dialog, and checks the notification permission. That
 * check leads to opening the only favourite shop when exactly one is stored. Nearly every click
 * handler shares the actionInProgress flag: a tap that starts navigation blocks later taps until
 * onResume or the error dialog's close button clears it. Searches without location permission go
 * through a confirm dialog, and onResume finishes a pending system request by calling the saved
 * dialog callback again.
 */
package app.menu;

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
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.settings.AppCommonData;
import app.settings.ShopInfo;

import app.shopedit.FavouriteShopListAdapter;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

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
 * Implements ImageCallback so the logo loader reports to onImageLoaded. Implements Runnable so the
 * fragment itself is the body of the delay thread that onCreateView starts.
 */
public class BikeShopTopFragment extends AbstractCommonFragment implements  PalletImageLoader.ImageCallback, Runnable {

    /**
     * The host activity, cast once in onCreate. Many methods here read and write its public flags
     * (isShopOpened, couponListReady, finishOnBack and others), so this screen's state lives
     * partly on the activity.
     */
    protected RootActivityImpl activity;
    /**
     * Used by buildNavigationView and buildDrawerMenu to turn 1 dp into pixels before dividing by
     * activity.scaleFactor2.
     */
    protected DisplayMetrics displayMetrics;
    protected DrawerLayout drawerLayout;
    /**
     * Created in onCreateView with this fragment as its callback; buildNavigationView starts the
     * single logo load through it.
     */
    protected PalletImageLoader imageLoader;
    /**
     * Holds the inflated layout across view re-creation so onCreateView can hand back the same
     * tree. onDestroy sets it to null, and the posted build block checks for that.
     */
    protected RelativeLayout contentView;
    /**
     * Created in buildNavigationView. onImageLoaded writes into it, which works because the load
     * is only started after this view exists.
     */
    protected ImageView bannerImage;
    public LinearLayout menuLayout;
    public RecyclerView favouriteList;
    /**
     * Static, so every instance of this class shares one list. It is set from stored JSON in
     * buildNavigationView and refilled in place by reloadFavourites; openSingleFavourite reads its
     * size.
     */
    public static ArrayList favouriteShops;
    public FavouriteShopListAdapter favouriteAdapter;
    /**
     * Rebuilt by loadSelectedShopCodes on each onStart that finds stored favourites; it keeps its
     * previous value when nothing is stored.
     */
    public ArrayList shopCodes;
    TextView emptyText;
    ImageView emptyIcon;

    /**
     * Re-entry guard for taps. A handler sets it before navigating or opening a page. Some
     * handlers reset it right away, while others leave it set until onResume or the error dialog's
     * close button clears it.
     */
    public boolean actionInProgress  = false ;
    public boolean syncEnabled = true;
    /**
     * True from the moment a system location request is started until the next onResume consumes
     * it; it also keeps a second request from being started meanwhile.
     */
    private boolean locationPending = false;
    /**
     * Starts at -1. onResume sets it to 1 when the pending location request ends with the
     * permission held and to 0 when it does not.
     */
    private int permissionResult = -1;
    /**
     * The dialog callback that started the pending location request. onResume calls its onPositive
     * after the permission is granted.
     */
    private AlertDialogHelper.DialogCallback onPermissionGranted = null;
    private AlertDialogHelper.DialogCallback onPermissionDenied = null;
    /**
     * Created lazily by the first list or map search that lacks location permission, then reused
     * by both.
     */
    private AlertDialogHelper geolocationDialog = null;

    /**
     * Only registered on API 33 and above; checkNotificationPermission launches it under the same
     * version check, so it is never used while null.
     */
    private ActivityResultLauncher<String> permissionLauncher;

    public BikeShopTopFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag is passed as the source name in every navigateTo call and used as the log tag in
        // run.
        this.tag = "BikeShopTopFragment";

        // activity and displayMetrics are assigned once per instance, on a restore as well.
        if (activity == null) {
            activity = (RootActivityImpl) getActivity();
            displayMetrics = getActivity().getResources().getDisplayMetrics();
        }

        // Pushes the activity's sync data into the settings singleton before the view is built and
        // before any settings are read here.
        if (this.syncEnabled) {
            AppSettings.getInstance(getActivity()).setSyncData(RootActivityImpl.appInfo.getSyncData());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // registerForActivityResult has to be called before the fragment is started, which is
            // why it sits in onCreate; the granted flag goes to onNotificationPermissionResult.
            permissionLauncher = registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    this::onNotificationPermissionResult);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // no container to attach to
        if (container == null) {
            // Returning null leaves the fragment with no view, so none of the building below
            // happens.
            return null;
        }
        // The storage paths are initialised on every call, including when the existing view is
        // reused below.
        String currentCode = AppCommonData.getInstance().getContainerAppId();
        AppSettings appSettings = AppSettings.getInstance(getContext());
        String shopId = appSettings.getStoragePath(currentCode);
        activity.initStoragePaths(currentCode, shopId);

        if (contentView != null) {
            // we've been here before, so just return the view;
            ViewGroup parentViewGroup = (ViewGroup) contentView.getParent();
            // A view can have only one parent; the kept contentView must be detached from its old
            // container before the framework attaches it to the new one, or adding it would throw.
            if (parentViewGroup != null) {
                parentViewGroup.removeView(contentView);
            }
        } else if (contentView == null) {

            // Inflated with a null root so it is not attached here; the framework attaches the
            // returned view.
            contentView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_top_omise_search, null);
            contentView.setBackgroundColor(Color.rgb(255,255,255));

            // The loader reports back through onImageLoaded on this fragment.
            imageLoader = new PalletImageLoader(getActivity());
            imageLoader.setCallback(this);

            // The loading dialog stays up until the posted block in run hides it after the build.
            activity.setLoadingDialog(true);
            // Runs run() on a new thread, so the 700 ms wait does not block the main thread.
            new Thread(this).start();
        }
        return contentView;
    }

    @Override
    public void run() {
        try {
            // Waits 700 ms off the main thread before any building starts.
            Thread.sleep(700);

            // Views may only be touched on the main thread, so the build is posted to the main
            // looper instead of running here.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                public void run() {
                    // contentView is null if onDestroy ran during the wait; the build is then
                    // skipped, but the dialog is still hidden below.
                    if (contentView != null) {
                        buildNavigationView();

                        // buildDrawerMenu uses the drawerLayout found by buildNavigationView, so
                        // this order must hold.
                        buildDrawerMenu();
                    }

                    activity.setLoadingDialog(false);

                    if( activity != null && activity.homeFragment != null ) {
                        activity.setNavigationEnabled(false);
                    }
                    // Runs after the build so that favouriteShops has been loaded before
                    // openSingleFavourite reads it.
                    checkNotificationPermission();
                }
            };
            mainHandler.post(myRunnable);
        } catch (InterruptedException e){
            // An interruption is only logged; the block above is then never posted.
            SentryLogcatAdapter.e(tag, "InterruptedException occurred:", e);
        }
    }

    // call when we get image;
    @Override
    public void onImageLoaded(Bitmap bitmap, String imageUrl ) {
        Bitmap rawScaledBitmap = null;
        // check valid param
        if (bitmap!=null) {
            // The logo is fitted into a square of 44% of activity.getScale() while keeping its
            // aspect ratio. Example: getScale 1000 gives contentWidth 440; an 880x220 bitmap gives
            // widthRate 0.5 and heightRate 2.0, so rate 0.5 and the result is 440x110.
            int contentWidth =  (int)(activity.getScale()*0.44);
            float widthRate = (float)contentWidth / (float)bitmap.getWidth();
            float heightRate = (float)contentWidth / (float)bitmap.getHeight();
            // Taking the smaller rate keeps both sides within contentWidth.
            float rate = Math.min(widthRate,heightRate);


            // scale to screen size
            rawScaledBitmap = CommonMethod.scaleBitmap(
                    bitmap,
                    bitmap.getWidth()*rate,
                    bitmap.getHeight()*rate);
            // bannerImage exists here because buildNavigationView creates it before it starts the
            // load.
            bannerImage.setImageBitmap(rawScaledBitmap);

            // send to homefragment (none yet on an activity made anew from saved state)
           if (activity.homeFragment != null) activity.homeFragment.setLogoBitmap(rawScaledBitmap,imageUrl);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends the stored favourite shop codes on every start, not only the first.
        loadSelectedShopCodes();
    }

    // お気に入りショップが１件の場合、すぐにomiseapp起動
    private void openSingleFavourite() {
        // Does nothing without an activity or once a shop is already open, so returning to this
        // screen does not reopen it.
        if (null == activity || activity.isShopOpened) {
            return;
        }
        // Only exactly one favourite opens a shop directly; zero or several leave the user on this
        // screen.
        if (null != favouriteShops && favouriteShops.size() == 1) {
            ShopInfo shop = (ShopInfo) favouriteShops.get(0);
            if (shop != null) {
                // コンテンツ表示を開始
                activity.saveItemRecord(shop.getName(),
                        String.valueOf(shop.getShopCode()));
                activity.shopCount += 1;
                Bundle params = new Bundle();
                // The shop id is passed under the key SHOP_ID for the route below.
                params.putInt("SHOP_ID", shop.getShopId());

                activity.navigateTo("FavouriteShopFensaNorAdapter", "load_app_omise", params);
            }
        }
    }

    /**
     * Builds the navigation bar and the search panel into the inflated layout, and wires the
     * favourites list. It needs contentView, displayMetrics, activity and imageLoader already set,
     * and run calls it only once per inflated view. The next line computes frame_width as 1 dp in
     * pixels divided by activity.scaleFactor2, truncated to int; density 3.0 with scaleFactor2 1.5
     * gives 2. A quotient below 1 gives 0, and every margin and padding built from it then
     * vanishes.
     */
    public void buildNavigationView() {
        // navigation bar container
        FrameLayout navigationFrame = contentView.findViewById(R.id.navigation);
        // drawer
        drawerLayout = contentView.findViewById(R.id.drawer);

        // drawer menu
        menuLayout = drawerLayout.findViewById(R.id.left_omise_menu);
        NestedScrollView scrollView = drawerLayout.findViewById(R.id.scroll);
        // content layout
        LinearLayout contentLayout = scrollView.findViewById(R.id.content);
        // frame_width = 1dp
        int frame_width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)
                / activity.scaleFactor2);

        // close the menu if it is open
        if (drawerLayout.isDrawerOpen(menuLayout)) {
            // false closes the drawer without animation so the screen starts with it shut.
            drawerLayout.closeDrawer(menuLayout, false);
        }

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }
        });

        // add a Navigation container
        Bitmap plateScaledBitmap = null;
        File plateImageFile;
        Bitmap rawBitmap;

        // Every image here is read from the omiseapp folder under the settings image directory and
        // then passed through scaleBitmap.
        plateImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "omiseapp/" + "nav_bar_bg.png");

        rawBitmap = BitmapLoader.loadBitmap(plateImageFile.getAbsolutePath());

        // scale down to match screen width
        plateScaledBitmap = scaleBitmap(rawBitmap);

        // set layout param
        navigationFrame.setBackground(new BitmapDrawable(getResources(), plateScaledBitmap));
        // add image to container
        bannerImage = new ImageView(getActivity());
        // CENTER_INSIDE keeps the whole logo visible inside the frame set below.
        bannerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The logo frame is 55% by 10% of getScale, times scaleFactor2. Example: getScale 1000 and
        // scaleFactor2 1.0 give 550 by 100 pixels.
        FrameLayout.LayoutParams imageLayout = new FrameLayout.LayoutParams(
                (int) (activity.getScale() * 0.55 * activity.scaleFactor2),
                (int) (activity.getScale() * 0.1 * activity.scaleFactor2)
        );
        imageLayout.gravity = Gravity.CENTER;
        bannerImage.setLayoutParams(imageLayout);

        // launch delayed image load;
        String logoId = AppSettings.getInstance(getContext()).getHeaderImageFilesId();
        String imageUrl = logoId;

        // A null or empty id skips the load and leaves the logo area empty.
        if (imageUrl != null && !imageUrl.equals("")) {
            // The id must be numeric: Integer.parseInt throws NumberFormatException for anything
            // else, and ids of 0 or less are skipped.
            if (Integer.parseInt(imageUrl) > 0) {
                // Unless the use_image_v2023_api string is "1", the request becomes a query form.
                // Example: logoId "42" becomes "id=42"; with the flag set, "42" is sent as it
                // stands. The raw id is always passed as the second argument.
                if (!activity.getString(R.string.use_image_v2023_api).equals("1")) {
                    imageUrl = "id=" + logoId;
                }
                imageLoader.loadImage(getActivity(), imageUrl, logoId);
            }
        }

        navigationFrame.addView(bannerImage);
        // The posted runnable runs on the main thread after the current work, and clears the
        // activity's navigationPending flag.
        navigationFrame.post(() -> onNavigationLaidOut());

        // add Menu Button

        // load pallet image
        File file;

        file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "omiseapp/" + "nav_icon_menu.png");

        rawBitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());

        // scale down to match screen width
        plateScaledBitmap = scaleBitmap(rawBitmap);

        ImageView menuImage = new ImageView(getActivity());
        FrameLayout.LayoutParams menuLayout1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Left-aligned and vertically centred, taking the bar's full height.
        menuLayout1.gravity = Gravity.LEFT | Gravity.CENTER;
        menuImage.setLayoutParams(menuLayout1);

        // create/add Image to our layout
        menuImage.setImageBitmap(plateScaledBitmap);
        // listener
        menuImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The flag is set and cleared within this one click, so it only guards this
                // handler's own toggle between open and closed.
                if (!actionInProgress) {
                    actionInProgress = true;

                    if (drawerLayout.isDrawerOpen(menuLayout)) {
                        drawerLayout.closeDrawers();
                    } else {
                        drawerLayout.openDrawer(menuLayout);
                    }

                    actionInProgress = false;
                }

            }
        });

        // attach to navigationFrame
        navigationFrame.addView(menuImage);
        // --------------

        // add Navigation Menu contents to container
        LinearLayout layout = new LinearLayout(getActivity());
        // White vertical panel that collects the sections below; it is added to the scroll view's
        // content layout at the end of this method.
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.rgb(255, 255, 255));

        // 説明テキスト
        TextView describedText = new TextView(getActivity());
        // 15 frame widths of padding on all four sides; with frame_width 2 that is 30 px.
        describedText.setPadding((int)(frame_width*(15)),(int)(frame_width*(15)),(int)(frame_width*(15)),(int)(frame_width*(15)));
        describedText.setBackgroundColor(Color.rgb(245, 245, 245));
        describedText.setTextSize(12);
        describedText.setTextColor(Color.rgb(95, 95, 95));
        describedText.setText(getActivity().getResources().getString(R.string.bikeshop_text_explain));
        layout.addView(describedText);

        // 1. 検索ページヘ移動
        TextView title = new TextView(getActivity());
        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // This top margin is reused later as the bottom margin of the link plate, so the two gaps
        // stay equal.
        textLayout.topMargin = (int)(frame_width*(20));
        textLayout.leftMargin = (int)(frame_width*(15));

        title.setLayoutParams(textLayout);
        title.setTextSize(15);
        title.setTextColor(Color.rgb(34, 34, 34));
        title.setTypeface(null, Typeface.BOLD);
        title.setText(getResources().getString(R.string.bikeshop_title_text));
        layout.addView(title);

        // ----------inputBox---------
        FrameLayout inputBox = new FrameLayout(getActivity());
        LinearLayout.LayoutParams inputBoxLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The input box sits 12 frame widths below the title and is inset 15 on each side.
        inputBoxLayout.topMargin = (int) (frame_width * 12);
        inputBoxLayout.leftMargin = (int) (frame_width * (15));
        inputBoxLayout.rightMargin = (int) (frame_width * (15));
        inputBox.setLayoutParams(inputBoxLayout);

        // scale bitmap img
        file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "omiseapp/" + "top_input_code_ver3.png");

        rawBitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());

        // scale down to match screen width
        plateScaledBitmap = scaleBitmap(rawBitmap);

        // set layout param
        inputBox.setBackground(new BitmapDrawable(getResources(), plateScaledBitmap));

        // add editText
        EditText searchInput = new EditText(getActivity());
        // Removing the text field's own background lets the input box bitmap show behind it.
        searchInput.setBackground(null);
        searchInput.bringToFront();
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setTextSize(14);
        searchInput.setGravity(Gravity.LEFT | Gravity.CENTER);
        searchInput.setHint(getResources().getString(R.string.app_search_placeholder));
        searchInput.setHintTextColor(Color.rgb(198, 198, 198));
        searchInput.setEnabled(true);
        searchInput.setEllipsize(TextUtils.TruncateAt.END);
        searchInput.setSingleLine();
        // The search IME action with a custom label makes the keyboard's action key trigger the
        // editor listener below.
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setImeActionLabel(getResources().getString(R.string.keyboard_button_text_search), EditorInfo.IME_ACTION_SEARCH);
        searchInput.setPadding((int) (frame_width * (15)), 0, 0 ,0);
        // add filter
        InputFilter[] filterArray = new InputFilter[1];
        // Input is capped at 15 characters.
        filterArray[0] = new InputFilter.LengthFilter(15);
        searchInput.setFilters(filterArray);

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text size grows to 20 once the field has text and returns to 14 when it is
                // empty; the text colour is set only in the non-empty branch.
                if (!searchInput.getText().toString().equals("")) {
                    searchInput.setTextSize(20);
                    searchInput.setTextColor(Color.rgb(34, 34, 34));
                } else {
                    searchInput.setTextSize(14);
                }
            }

        });

        // search action listener
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Identifier of the action. This will be either the identifier you supplied,
                // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    // hide soft keyboard
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before either the search or the error dialog.
                    inputMethodManager.hideSoftInputFromWindow(
                            v.getWindowToken(),
                            0);


                    // get input
                    String input2 = ((SpannableStringBuilder) searchInput.getText()).toString();
                    // Input that is only whitespace counts as empty and shows the error dialog.
                    // That branch does not set actionInProgress; the dialog's close button clears
                    // it anyway.
                    if (!input2.trim().equals("")) {
                        if (!actionInProgress) {
                            actionInProgress = true;
                            activity.setLoadingDialog(true);
                            // search shop list
                            Bundle params = new Bundle();
                            // The untrimmed text is sent as the search word, so leading and
                            // trailing spaces are kept.
                            params.putString("SEARCH_WORD", input2);
                            // Without location permission, the fixed coordinates are sent under
                            // GMO_Latitude and GMO_Longitude; with permission, no coordinates are
                            // put in the bundle.
                            if (!CommonMethod.hasLocationPermission(activity)) {
                                params.putDouble("GMO_Latitude", 35.65654754638672);
                                params.putDouble("GMO_Longitude", 139.6995849609375);
                            }

                            callback.navigateTo(tag,
                                    "search_app_omise_search",
                                    params);
                        }
                    } else {

                        // show error message
                        String errMessage = getResources().getString(R.string.app_search_no_input_2);
                        showErrorDialog(errMessage);

                    }

                    // Returning true consumes the action; other actions fall through to false so
                    // the default handling applies.
                    return true;
                }

                return false;
            }
        });

        // layout param
        FrameLayout.LayoutParams frameInputLayout = new FrameLayout.LayoutParams(
                plateScaledBitmap.getWidth() - (int) (frame_width * 80),
                plateScaledBitmap.getHeight());

        searchInput.setLayoutParams(frameInputLayout);
        inputBox.addView(searchInput);

        // listener
        inputBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //hide soft keyboard
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(
                        view.getWindowToken(),
                        0);

                if (searchInput.getText().toString().trim() != null
                && !searchInput.getText().toString().trim().equals("")) {
                    if (!actionInProgress) {
                        actionInProgress = true;
                        activity.setLoadingDialog(true);
                        // search shop list
                        Bundle params = new Bundle();
                        params.putString("SEARCH_WORD", String.valueOf(searchInput.getText()));
                        if (!CommonMethod.hasLocationPermission(activity)) {
                            params.putDouble("GMO_Latitude", 35.65654754638672);
                            params.putDouble("GMO_Longitude", 139.6995849609375);
                        }
                        callback.navigateTo(tag,
                                "search_app_omise_search",
                                params);
                    }
                } else {

                    // Unlike the keyboard path, the empty case here sets the flag before the error
                    // dialog, so repeated taps cannot stack dialogs; closing the dialog clears it.
                    if (!actionInProgress) {
                        actionInProgress = true;
                        // show error message
                        String errMessage = getResources().getString(R.string.app_search_no_input_2);
                        showErrorDialog(errMessage);
                    }

                }

            }
        });

        layout.addView(inputBox);
        // --------------

        // --------------
        // Two Button layout
        LinearLayout buttonLayout = new LinearLayout(getActivity());
        // Horizontal row holding the map and list buttons, 15 frame widths above and below.
        LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParam.topMargin = (int) (frame_width * 15);
        buttonLayoutParam.bottomMargin = (int) (frame_width * 15);

        buttonLayout.setLayoutParams(buttonLayoutParam);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        // 地図　bitmap img
        file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "omiseapp/" + "top_searchbtn_map.png");
        rawBitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());
        plateScaledBitmap = scaleBitmap(rawBitmap);

        ImageView shopMapButton = new ImageView(getActivity());
        shopMapButton.setImageBitmap(plateScaledBitmap);
        // Both buttons use weight 1.0, so they split the row's width equally after their margins.
        LinearLayout.LayoutParams mapBtnLayoutParam = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        mapBtnLayoutParam.leftMargin = (int) (frame_width * 15);
        mapBtnLayoutParam.rightMargin = (int) (frame_width * 5);
        shopMapButton.setLayoutParams(mapBtnLayoutParam);
        shopMapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // false because this button is in the panel, not the drawer, so no drawer is
                // closed.
                searchShopMap(false);
            }
        });

        // list　bitmap img
        file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "omiseapp/" + "top_searchbtn_list.png");
        rawBitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());
        plateScaledBitmap = scaleBitmap(rawBitmap);

        ImageView shopListButton = new ImageView(getActivity());
        shopListButton.setImageBitmap(plateScaledBitmap);
        LinearLayout.LayoutParams listBtnLayoutParam = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        listBtnLayoutParam.rightMargin = (int) (frame_width * 15);
        listBtnLayoutParam.leftMargin = (int) (frame_width * 5);
        shopListButton.setLayoutParams(listBtnLayoutParam);
        shopListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                searchShopList(false);
            }
        });

        buttonLayout.addView(shopMapButton);
        buttonLayout.addView(shopListButton);
        layout.addView(buttonLayout);
        // --------------

        // --------------
        // ZUTTO RIDE ページリンク
        String zttoridePlateImage = "top_zuttoridebtn.jpg";

        file = new File(AppSettings.getInstance(getContext()).getImageDirectory()
                + "omiseapp/" + zttoridePlateImage);

        rawBitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());
        plateScaledBitmap = scaleBitmap(rawBitmap);

        ImageView zttoridePlate = new ImageView(getActivity());
        LinearLayout.LayoutParams zttoridePlateParam = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        zttoridePlateParam.leftMargin = (int) (frame_width * 15);
        zttoridePlateParam.rightMargin = (int) (frame_width * 15);
        // Matches the title's top margin: 20 frame widths.
        zttoridePlateParam.bottomMargin = textLayout.topMargin;

        zttoridePlate.setLayoutParams(zttoridePlateParam);
        zttoridePlate.setImageBitmap(plateScaledBitmap);
        zttoridePlate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The flag stays set after the drawer closes and the page opens, so further taps
                // are ignored until onResume clears it.
                if (!actionInProgress) {
                    actionInProgress = true;
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    // load url
                    activity.openWebPage(getResources().getString(R.string.bikeshop_zt_market_url));
                }
            }
        });

        layout.addView(zttoridePlate);
        // --------------

        // --------------
        // Favourite layout
        FrameLayout headerLayout = new FrameLayout(getActivity());
        // Header row for the favourites; it is added to the panel after the list is wired below.
        FrameLayout.LayoutParams linearlayoutrParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        headerLayout.setLayoutParams(linearlayoutrParam);

        // --------------
        // ヘッダーレイアウト
        // --------------
        // scale bitmap img
        file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "omiseapp/" + "top_title_favorite.png");

        rawBitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());

        // scale down to match screen width
        plateScaledBitmap = scaleBitmap(rawBitmap);

        // set layout param
        headerLayout.setBackground(new BitmapDrawable(getResources(), plateScaledBitmap));

        // 編集ボタン
        // bitmap img
        file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "omiseapp/" + "btn-edit.png");
        rawBitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());
        plateScaledBitmap = scaleBitmap(rawBitmap);

        ImageView editBtn = new ImageView(getActivity());

        FrameLayout.LayoutParams editBtnParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // The edit button sits at the end of the header row, vertically centred, 10 frame widths
        // from the edge.
        editBtnParam.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        editBtnParam.rightMargin = (int) (frame_width * 10);

        editBtn.setLayoutParams(editBtnParam);
        editBtn.setBackground(new BitmapDrawable(getResources(), plateScaledBitmap));
        editBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!actionInProgress) {
                    // The flag stays set across the navigation and is cleared by onResume when
                    // this screen returns.
                    actionInProgress = true;
                    // 編集ページに移動
                    Bundle bundle = new Bundle();
                    // TYPE_CALL "ASF" is passed as the route's parameter as it stands.
                    bundle.putString("TYPE_CALL", "ASF");
                    activity.navigateTo(tag, "move_edit_shop_omise_search", bundle);
                }
            }
        });

        headerLayout.addView(editBtn);
        // --------------

        // --------------
        // お気に入りリスト

        // 受け取った値をリストに
        Gson gson = new Gson();
        // Gson returns null for a null or empty JSON string. Gson also builds a List type as an
        // ArrayList, which is what lets the result sit in the raw ArrayList field.
        String shopstr = AppSettings.getInstance(getContext()).getFavoriteShopsJson();
            favouriteShops = gson.fromJson(shopstr, new TypeToken< List< ShopInfo > >() {}.getType());


        // When nothing is stored the list view gets no adapter, and reloadFavourites later returns
        // early because favouriteShops is null.
        if (favouriteShops != null) {
            // The favourites RecyclerView comes from the inflated layout, not from the panel built
            // in this method.
            favouriteList = scrollView.findViewById(R.id.favourite_shop_list);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            favouriteList.setLayoutManager(layoutManager);
            // With nested scrolling off, the list moves with the surrounding NestedScrollView
            // instead of scrolling on its own.
            favouriteList.setNestedScrollingEnabled(false);

            createFavouriteAdapter();

            favouriteList.setAdapter(favouriteAdapter);
        }

        layout.addView(headerLayout);

        // The whole panel is attached in one step after all its children are in place.
        contentLayout.addView(layout);
    }

    private void onNavigationLaidOut() {
        // Called from the runnable posted in buildNavigationView after the logo is added to the
        // bar.
        activity.navigationPending = false;
    }

    /**
     * Fills the drawer's scroll content with section headers, grey separators and tappable rows.
     * It relies on drawerLayout from buildNavigationView, and run calls it right after that
     * method. It recomputes frame_width with the same formula as buildNavigationView.
     */
    public void buildDrawerMenu() {
        // drawer menu
        menuLayout = drawerLayout.findViewById(R.id.left_omise_menu);
        menuLayout.setBackgroundColor(Color.rgb(242, 246, 248));
        // Setting a click listener, even null, marks the panel clickable, so taps on its empty
        // areas are consumed instead of reaching the content underneath.
        menuLayout.setOnClickListener(null);

        // content layout
        LinearLayout contentLayout = menuLayout.findViewById(R.id.scrollMenu);
        // frame_width = 1dp
        int frame_width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)
                / activity.scaleFactor2);

        // --------------
        // Header
        // --------------
        TextView headerTextView = new TextView(getActivity());
        // The first header is 290 frame widths times the zoom scale wide. Example: frame_width 2
        // and zoom 1.0 give 580 px; the later headers match the parent's width instead.
        LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams(
                (int) (frame_width * 290 * activity.getZoomScale()),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        headerTextView.setLayoutParams(headerLayout);
        headerTextView.setText(getResources().getString(R.string.bikeshop_drawer_search_title));
        headerTextView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        headerTextView.setPadding(0, (int) (frame_width * 30), 0 ,(int) (frame_width * 10));
        headerTextView.setTextSize(13);
        headerTextView.setTextColor(Color.rgb(34, 34, 34));
        headerTextView.setTypeface(null, Typeface.BOLD);
        contentLayout.addView(headerTextView);

        // Each separator is an empty TextView with a grey background, one frame width tall.
        TextView separate0 = new TextView(getActivity());
        LinearLayout.LayoutParams separate0Param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(frame_width*(1)));
        separate0.setBackgroundColor(Color.rgb(228, 228, 228));
        separate0.setLayoutParams(separate0Param);
        separate0.setText("");
        contentLayout.addView(separate0);

        // ---------- map search ---------
        TextView zsButtonText = new TextView(getActivity());
        LinearLayout.LayoutParams zsButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        zsButtonLayout.gravity = Gravity.LEFT;
        zsButtonText.setLayoutParams(zsButtonLayout);
        zsButtonText.setText(getResources().getString(R.string.app_search_drawer_search_map));
        zsButtonText.setPadding((int)(frame_width*(20)), (int)(frame_width*(15)), 0, (int)(frame_width*15));
        zsButtonText.setBackgroundColor(Color.WHITE);
        zsButtonText.setTextSize(14);
        zsButtonText.setTextColor(Color.rgb(34, 34, 34));
        contentLayout.addView(zsButtonText);
        zsButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 地図検索
                searchShopMap(true);
            }
        });

        TextView separate0_1 = new TextView(getActivity());
        LinearLayout.LayoutParams separate0_1Param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(frame_width*(1)));
        separate0_1.setBackgroundColor(Color.rgb(228, 228, 228));
        separate0_1.setLayoutParams(separate0_1Param);
        separate0_1.setText("");
        contentLayout.addView(separate0_1);

        TextView listSearchText = new TextView(getActivity());
        LinearLayout.LayoutParams listSearchLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        listSearchLayout.gravity = Gravity.LEFT;
        listSearchText.setLayoutParams(listSearchLayout);
        listSearchText.setText(getResources().getString(R.string.app_search_drawer_search_list));
        listSearchText.setPadding((int)(frame_width*(20)), (int)(frame_width*(15)), 0, (int)(frame_width*15));
        listSearchText.setBackgroundColor(Color.WHITE);
        listSearchText.setTextSize(14);
        listSearchText.setTextColor(Color.rgb(34, 34, 34));
        contentLayout.addView(listSearchText);
        listSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // リスト検索
                searchShopList(true);
            }
        });

        TextView separate0_2 = new TextView(getActivity());
        LinearLayout.LayoutParams separate0_2Param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(frame_width*(1)));
        separate0_2.setBackgroundColor(Color.rgb(228, 228, 228));
        separate0_2.setLayoutParams(separate0_2Param);
        separate0_2.setText("");
        contentLayout.addView(separate0_2);

        // --------------
        TextView headerTextView1 = new TextView(getActivity());
        LinearLayout.LayoutParams headerLayout1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        headerTextView1.setLayoutParams(headerLayout1);
        headerTextView1.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        headerTextView1.setText(getResources().getString(R.string.bikeshop_drawer_zt_title));
        headerTextView1.setPadding(0, (int) (frame_width * 30), 0 ,(int) (frame_width * 10));
        headerTextView1.setTextSize(13);
        headerTextView1.setTextColor(Color.rgb(34, 34, 34));
        headerTextView1.setTypeface(null, Typeface.BOLD);
        contentLayout.addView(headerTextView1);

        TextView separate0_3 = new TextView(getActivity());
        LinearLayout.LayoutParams separate0_3Param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(frame_width*(1)));
        separate0_3.setBackgroundColor(Color.rgb(228, 228, 228));
        separate0_3.setLayoutParams(separate0_3Param);
        separate0_3.setText("");
        contentLayout.addView(separate0_3);

        // ----------zt page---------
        TextView ztButtonText = new TextView(getActivity());
        LinearLayout.LayoutParams ztButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ztButtonLayout.gravity = Gravity.LEFT;
        ztButtonText.setLayoutParams(ztButtonLayout);
        ztButtonText.setText(getResources().getString(R.string.bikeshop_drawer_zt_market));
        ztButtonText.setPadding((int)(frame_width*(20)), (int)(frame_width*(15)), 0, (int)(frame_width*15));
        ztButtonText.setBackgroundColor(Color.WHITE);
        ztButtonText.setTextSize(14);
        ztButtonText.setTextColor(Color.rgb(34, 34, 34));
        contentLayout.addView(ztButtonText);
        ztButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!actionInProgress) {
                    // The drawer closes before the page opens; the flag stays set until onResume.
                    actionInProgress = true;
                    // zt page へ行き
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    activity.openWebPage(getResources().getString(R.string.bikeshop_zt_market_url));
                }
            }
        });

        TextView separate0_4 = new TextView(getActivity());
        LinearLayout.LayoutParams separate0_4Param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(frame_width*(1)));
        separate0_4.setBackgroundColor(Color.rgb(228, 228, 228));
        separate0_4.setLayoutParams(separate0_4Param);
        separate0_4.setText("");
        contentLayout.addView(separate0_4);

        TextView ztResevationListText = new TextView(getActivity());
        LinearLayout.LayoutParams ztResevationListLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ztResevationListLayout.gravity = Gravity.LEFT;
        ztResevationListText.setLayoutParams(ztResevationListLayout);
        ztResevationListText.setText(getResources().getString(R.string.bikeshop_drawer_zt_loadservices));
        ztResevationListText.setPadding((int)(frame_width*(20)), (int)(frame_width*(15)), 0, (int)(frame_width*15));
        ztResevationListText.setBackgroundColor(Color.WHITE);
        ztResevationListText.setTextSize(14);
        ztResevationListText.setTextColor(Color.rgb(34, 34, 34));
        contentLayout.addView(ztResevationListText);
        ztResevationListText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!actionInProgress) {
                    actionInProgress = true;
                    // Cached members are cleared before the member info request, so the next
                    // screen does not show stale members. The flag is released right after both
                    // navigations.
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    RootActivityImpl.carCache.clearMembers();
                    callback.navigateTo(tag, "get_zuttoride_member_info", null);
                    // ページ遷移
                    activity.navigateTo(tag, "move_loadservice_bikeshop", null);
                    actionInProgress = false;
                }
            }
        });

        TextView separate0_5 = new TextView(getActivity());
        LinearLayout.LayoutParams separate0_5Param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(frame_width*(1)));
        separate0_5.setBackgroundColor(Color.rgb(228, 228, 228));
        separate0_5.setLayoutParams(separate0_5Param);
        separate0_5.setText("");
        contentLayout.addView(separate0_5);

        // --------------
        TextView headerTextView2 = new TextView(getActivity());
        LinearLayout.LayoutParams headerLayout2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        headerTextView2.setLayoutParams(headerLayout2);
        headerTextView2.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        headerTextView2.setText(getResources().getString(R.string.app_search_drawer_info));
        headerTextView2.setPadding(0, (int) (frame_width * 30), 0 ,(int) (frame_width * 10));
        headerTextView2.setTextSize(13);
        headerTextView2.setTextColor(Color.rgb(34, 34, 34));
        headerTextView2.setTypeface(null, Typeface.BOLD);
        contentLayout.addView(headerTextView2);

        TextView separate1 = new TextView(getActivity());
        LinearLayout.LayoutParams separate1Param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(frame_width*(1)));
        separate1.setBackgroundColor(Color.rgb(228, 228, 228));
        separate1.setLayoutParams(separate1Param);
        separate1.setText("");
        contentLayout.addView(separate1);

        // ---------- how to use ---------
        TextView howToUseText = new TextView(getActivity());
        LinearLayout.LayoutParams howToUseLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        howToUseLayout.gravity = Gravity.LEFT;
        howToUseText.setLayoutParams(howToUseLayout);
        howToUseText.setText(getResources().getString(R.string.app_search_drawer_how_to_use));
        howToUseText.setPadding((int)(frame_width*(20)), (int)(frame_width*(15)), 0, (int)(frame_width*15));
        howToUseText.setBackgroundColor(Color.WHITE);
        howToUseText.setTextSize(14);
        howToUseText.setTextColor(Color.rgb(34, 34, 34));
        contentLayout.addView(howToUseText);
        howToUseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // how to use へ行き
                if (!actionInProgress) {
                    // Navigation happens before the drawer closes; the flag stays set until
                    // onResume.
                    actionInProgress = true;
                    activity.navigateTo(tag, "move_guide_omise_search_fragment", null);
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });

        TextView separate2 = new TextView(getActivity());
        LinearLayout.LayoutParams separate2Param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(frame_width*(1)));
        separate2.setBackgroundColor(Color.rgb(228, 228, 228));
        separate2.setLayoutParams(separate2Param);
        separate2.setText("");
        contentLayout.addView(separate2);

        // ---------- よくあるご質問 ---------
        TextView questionText = new TextView(getActivity());
        LinearLayout.LayoutParams questionLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        questionLayout.gravity = Gravity.LEFT;
        questionText.setLayoutParams(questionLayout);
        questionText.setText(getResources().getString(R.string.app_search_drawer_question));
        questionText.setPadding((int)(frame_width*(20)), (int)(frame_width*(15)), 0, (int)(frame_width*15));
        questionText.setBackgroundColor(Color.WHITE);
        questionText.setTextSize(14);
        questionText.setTextColor(Color.rgb(34, 34, 34));
        contentLayout.addView(questionText);
        questionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!actionInProgress) {
                    actionInProgress = true;
                    // Like the other web links, the flag stays set after the page opens, until
                    // onResume.
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    // load url
                    activity.openWebPage(getResources().getString(R.string.bikeshop_qa_url));
                }
            }
        });

        TextView separate3 = new TextView(getActivity());
        LinearLayout.LayoutParams separate3Param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(frame_width*(1)));
        separate3.setBackgroundColor(Color.rgb(228, 228, 228));
        separate3.setLayoutParams(separate3Param);
        separate3.setText("");
        contentLayout.addView(separate3);

        // ---------- お問い合わせ ---------
        TextView sufText = new TextView(getActivity());
        LinearLayout.LayoutParams sufLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sufLayout.gravity = Gravity.LEFT;
        sufText.setLayoutParams(sufLayout);
        sufText.setText(getResources().getString(R.string.bikeshop_drawer_qa));
        sufText.setPadding((int)(frame_width*(20)), (int)(frame_width*(15)), 0, (int)(frame_width*15));
        sufText.setBackgroundColor(Color.WHITE);
        sufText.setTextSize(14);
        sufText.setTextColor(Color.rgb(34, 34, 34));

        contentLayout.addView(sufText);
        sufText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!actionInProgress) {
                    actionInProgress = true;
                    Bundle bundle = new Bundle();
                    // IS_APP_OMISE_SEARCH true is passed to the contact route; the flag is
                    // released as soon as the navigation call returns.
                    bundle.putBoolean("IS_APP_OMISE_SEARCH", true);
                    activity.navigateTo(tag, "move_contact", bundle);
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    actionInProgress = false;
                }
            }
        });

        TextView separate3_a = new TextView(getActivity());
        LinearLayout.LayoutParams separate3_aParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(frame_width*(1)));
        separate3_a.setBackgroundColor(Color.rgb(228, 228, 228));
        separate3_a.setLayoutParams(separate3_aParam);
        separate3_a.setText("");
        contentLayout.addView(separate3_a);

        // ---------- privacy policy ---------
        TextView policyButtonText = new TextView(getActivity());
        LinearLayout.LayoutParams policyButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        policyButtonLayout.gravity = Gravity.LEFT;
        policyButtonText.setLayoutParams(policyButtonLayout);
        policyButtonText.setText(getResources().getString(R.string.bikeshop_drawer_policy));
        policyButtonText.setPadding((int)(frame_width*(20)), (int)(frame_width*(15)), 0, (int)(frame_width*15));
        policyButtonText.setBackgroundColor(Color.WHITE);
        policyButtonText.setTextSize(14);
        policyButtonText.setTextColor(Color.rgb(34, 34, 34));
        contentLayout.addView(policyButtonText);
        policyButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This handler only checks the flag and never sets it, so each tap that finds it
                // clear opens the page.
                if (!actionInProgress) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    // load url
                    activity.openWebPage(getResources().getString(R.string.bikeshop_zt_privacy_url));
                }
            }
        });

        TextView separate6 = new TextView(getActivity());
        LinearLayout.LayoutParams separate6Param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(frame_width*(1)));
        separate6.setBackgroundColor(Color.rgb(228, 228, 228));
        separate6.setLayoutParams(separate6Param);
        separate6.setText("");
        contentLayout.addView(separate6);

        // --------------
        TextView headerTextView3 = new TextView(getActivity());
        LinearLayout.LayoutParams headerLayout3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        headerTextView3.setLayoutParams(headerLayout3);
        headerTextView3.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        headerTextView3.setText(getResources().getString(R.string.ofuro_search_drawer_setting));
        headerTextView3.setPadding(0, (int) (frame_width * 30), 0 ,(int) (frame_width * 10));
        headerTextView3.setTextSize(13);
        headerTextView3.setTextColor(Color.rgb(34, 34, 34));
        headerTextView3.setTypeface(null, Typeface.BOLD);
        contentLayout.addView(headerTextView3);

        TextView separate9 = new TextView(getActivity());
        LinearLayout.LayoutParams separate9Param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(frame_width*(1)));
        separate9.setBackgroundColor(Color.rgb(228, 228, 228));
        separate9.setLayoutParams(separate9Param);
        separate9.setText("");
        contentLayout.addView(separate9);

        // ----------code settings---------
        TextView codeSettingsText = new TextView(getActivity());
        LinearLayout.LayoutParams codeSettingsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        codeSettingsLayout.gravity = Gravity.LEFT;
        codeSettingsText.setLayoutParams(codeSettingsLayout);
        codeSettingsText.setText(getResources().getString(R.string.ofuro_search_drawer_send_mail_setting));
        codeSettingsText.setPadding((int)(frame_width*(20)), (int)(frame_width*(15)), 0, (int)(frame_width*15));
        codeSettingsText.setBackgroundColor(Color.WHITE);
        codeSettingsText.setTextSize(14);
        codeSettingsText.setTextColor(Color.rgb(34, 34, 34));
        contentLayout.addView(codeSettingsText);
        codeSettingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!actionInProgress) {
                    actionInProgress = true;
                    // The flag is released right after the route is requested and the drawer
                    // closes.
                    activity.navigateTo(tag, "send_code_omise_search", null);
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    actionInProgress = false;
                }
            }
        });

        TextView separate10 = new TextView(getActivity());
        LinearLayout.LayoutParams separate10Param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(frame_width*(1)));
        separate10.setBackgroundColor(Color.rgb(228, 228, 228));
        separate10.setLayoutParams(separate10Param);
        separate10.setText("");
        contentLayout.addView(separate10);

        // --------------
        FrameLayout headerLayoutEmpty = new FrameLayout(getActivity());
        // Leaves a blank block 80 frame widths tall below the last row; with frame_width 2 that is
        // 160 px.
        LinearLayout.LayoutParams headerLayoutEmptyParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(frame_width*(80)));
        headerLayoutEmpty.setLayoutParams(headerLayoutEmptyParam);
        contentLayout.addView(headerLayoutEmpty);
    }

    // reload the favourite list from the saved settings
    public void reloadFavourites() {

        // null check
        if( this.favouriteShops != null ) {
            // clear old data
            favouriteShops.clear();
            // read saved favourites
            Gson gson = new Gson();
            // The static list is cleared and refilled in place instead of replaced, so anything
            // holding the same list object sees the new contents.
            String currentShopsJson = AppSettings.getInstance(getContext()).getFavoriteShopsJson();
            ArrayList tempFavourites = gson.fromJson(currentShopsJson, new TypeToken<List<ShopInfo>>() {
            }.getType());


            // build list (Gson gives null for an empty text or "null")
            for (int i = 0; tempFavourites != null && i < tempFavourites.size(); i++) {
                favouriteShops.add((ShopInfo) tempFavourites.get(i));
            }

            // A new adapter is built over the refilled list and set each time.
            createFavouriteAdapter();
            favouriteList.setAdapter(favouriteAdapter);

            // The markers only change once the activity reports couponListReady: the icon is shown
            // when there are favourites and the text when there are none.
            if (activity.couponListReady) {

                if (favouriteShops.size() > 0) {
                    emptyIcon.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                } else {
                    emptyIcon.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to this screen releases the tap guard that a navigation handler left set.
        actionInProgress = false;

        if (this.activity != null) {
            // Clears pending navigation state on the activity and syncs pending requests before
            // this screen sets its own flags.
            activity.hasPendingNav = false;

            activity.clearPendingFlag();
            activity.syncPendingRequests(true);

            activity.isOmiseOpen = true;
            activity.callCount = 0;
            activity.setNavigationEnabled(false);

            if (activity.homeFragment != null) {
                String currentShopsJson = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteShopsJson();
                // 共有プロにshopidのリストゼロ場合の処理
                if (!currentShopsJson.equals("null") && currentShopsJson.length() != 0) {
                    Gson gson = new Gson();
                    List<ShopInfo> tempFavourites = gson.fromJson(currentShopsJson, new TypeToken<List<ShopInfo>>() {
                    }.getType());

                    int i;
                    // Looks for a favourite whose shop id, as a string, equals activity.appId.
                    // Example: ids [12, 34] with appId "34" break at i=1 and keep isShopOpened;
                    // appId "56" runs to i=2, which equals the size, so the shop is treated as
                    // closed.
                    for (i = 0; i < tempFavourites.size(); i++) {
                        ShopInfo favourite = tempFavourites.get(i);
                        String favouriteAppId = String.valueOf(favourite.getShopId());
                        if (favouriteAppId.equals(activity.appId)) {
                            break;
                        }
                    }
                    if (i == tempFavourites.size())
                        activity.isShopOpened = false;
                }

                // With a shop open, the right icon is state 5, or 12 when couponListReady is set;
                // the click listener stays on 5 in both cases. Without one, both are 4.
                if (activity.isShopOpened) {
                    activity.homeFragment.setLeftIconState(3);
                    activity.homeFragment.setRightIconState(5);
                    if (activity.couponListReady) {
                        activity.homeFragment.setRightIconState(12);
                    }
                    activity.homeFragment.setRightClickListener(5);
                } else {
                    activity.homeFragment.setLeftIconState(3);
                    activity.homeFragment.setRightIconState(4);
                    activity.homeFragment.setRightClickListener(4);
                }
            }
            activity.isOmiseMode = false;
            activity.isNaviEnabled = false;
            activity.forceUpdate2 = false;
            if (this.activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
            }
            // Back finishes the activity only when no shop is open; onDestroyView clears this flag
            // again.
            if (!activity.isShopOpened) {
                activity.finishOnBack = true;
            }

            // handle pending location-based API call…
            if (this.locationPending) {
                this.locationPending = false;
                // The permission is checked here, after the system dialog has returned, instead of
                // in a request-result callback.
                if (RootActivityImpl.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (this.onPermissionGranted != null) {
                        this.permissionResult = 1;
                        // This re-enters the same dialog callback that started the request. With
                        // the permission now held, its onPositive branch takes the direct search
                        // path instead of asking again.
                        this.onPermissionGranted.onPositive();
                    }
                } else {
                    if (this.onPermissionDenied != null) {
                        // Records a denial as 0 before the denial callback runs.
                        this.permissionResult = 0;
                        this.onPermissionDenied.onNegative();
                    }
                }
            }
        }
    }
    /**
     * Lets other code see whether a location request from this screen is still waiting for
     * onResume.
     */
    public boolean isLocationPending() {
        return this.locationPending;
    }

    public void loadSelectedShopCodes(){
        // 保存済みのお気に入りデータを取得
        String omiseListJson = AppSettings.getInstance(getContext()).getFavoriteShopsJson();

        // An empty or "null" string means nothing is stored; the method returns without sending
        // anything, and shopCodes keeps its previous value.
        if (omiseListJson.equals("") || omiseListJson.equals("null")) {
            return;
        }
        Gson gson = new Gson();
        ArrayList<ShopInfo> tempFavourites = gson.fromJson(omiseListJson, new TypeToken<List<ShopInfo>>() {
        }.getType());
        // A new list each call; codes keep the stored order, and duplicates are kept.
        shopCodes = new ArrayList<String>();
        for(int i = 0; i < tempFavourites.size(); i++){
            ShopInfo shop = (ShopInfo) tempFavourites.get(i);
            shopCodes.add(shop.getShopCode()); //shopcodes
        }
        Bundle params = new Bundle();
        params.putStringArrayList("shop_code", shopCodes);

        // The codes go to the select_ids_omise_app route under the key shop_code.
        callback.navigateTo(tag, "select_ids_omise_app", params);
    }

    /**
     * The grant result is ignored: the single favourite is opened whether or not notifications
     * were allowed.
     */
    private void onNotificationPermissionResult(Boolean isGranted) {
        openSingleFavourite();
    }

    // 通知許可を確認してからお気に入りショップを開く
    private void checkNotificationPermission() {
        // Only on API 33 and above with the permission denied is the system request launched; the
        // activity's flag records that it was asked. Otherwise the favourite opens at once.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_DENIED ) {
            activity.notificationPermissionRequested = true;
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            openSingleFavourite();
        }
    }

    /**
     * With permission, searches at once. Without it, a dialog asks first. No searches with fixed
     * coordinates. Yes starts the system permission request, and onResume finishes that request by
     * calling this same callback's onPositive again.
     */
    private void searchShopList(boolean inDrawer) {
        // Request location
        if (CommonMethod.hasLocationPermission(activity)) {
            // The flag keeps a double tap from starting two searches.
            if( !actionInProgress ) {
                actionInProgress = true;
                if( inDrawer ) {
                    drawerLayout.closeDrawers();
                }
                // search shop list
                callback.navigateTo(tag, "search_all_app_omise_search", null);
                activity.setLoadingDialog(true);
            }
        } else {
            // The dialog helper is created once and reused for later list and map searches.
            if( geolocationDialog == null ) {
                geolocationDialog = new AlertDialogHelper(getContext());
            }
            String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
            String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
            String positiveButton = getActivity().getResources().getString(R.string.dialog_button_yes);
            String negativeButton = getActivity().getResources().getString(R.string.dialog_button_no);
            geolocationDialog.showConfirmDialog(title, message, positiveButton, negativeButton, new AlertDialogHelper.DialogCallback() {
                @Override
                public void onNegative() {
                    // Declining still searches, but sends the fixed coordinates in place of the
                    // device's location.
                    if( !actionInProgress ) {
                        actionInProgress = true;
                        if( inDrawer ) {
                            drawerLayout.closeDrawers();
                        }
                        Bundle params = new Bundle();
                        params.putDouble("GMO_Latitude", 35.65654754638672);
                        params.putDouble("GMO_Longitude", 139.6995849609375);
                        callback.navigateTo(tag, "search_all_app_omise_search", params);
                        activity.setLoadingDialog(true);
                    }
                }
                @Override
                public void onPositive() {
                    // Checks again because this same callback is re-entered from onResume after a
                    // grant, and must then search instead of asking again.
                    if (CommonMethod.hasLocationPermission(activity)) {
                        if( !actionInProgress ) {
                            actionInProgress = true;
                            callback.navigateTo(tag, "search_all_app_omise_search", null);
                            activity.setLoadingDialog(true);
                        }
                    } else {
                        // Only one system request is started while one is pending; this callback
                        // is saved so onResume can finish it.
                        if( !locationPending ) {
                            locationPending = true;
                            onPermissionGranted = this;
                            String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                            // request permission
                            ActivityCompat.requestPermissions(activity, permission, 1003);
                        }
                        // The drawer closes even while the permission request is still pending.
                        if( inDrawer ) {
                            drawerLayout.closeDrawers();
                        }
                    }
                }
            });
        }
    }

    /**
     * Same flow as searchShopList, but every path goes to the map route
     * search_all_app_omise_search_map.
     */
    private void searchShopMap(boolean inDrawer) {
        // Request location
        if (CommonMethod.hasLocationPermission(activity)) {
            if( !actionInProgress ) {
                actionInProgress = true;
                if( inDrawer ) {
                    drawerLayout.closeDrawers();
                }
                // search shop map
                callback.navigateTo(tag, "search_all_app_omise_search_map", null);
                activity.setLoadingDialog(true);
            }
        } else {
            if( geolocationDialog == null ) {
                geolocationDialog = new AlertDialogHelper(getContext());
            }
            String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
            String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
            String positiveButton = getActivity().getResources().getString(R.string.dialog_button_yes);
            String negativeButton = getActivity().getResources().getString(R.string.dialog_button_no);
            geolocationDialog.showConfirmDialog(title, message, positiveButton, negativeButton, new AlertDialogHelper.DialogCallback() {
                @Override
                public void onNegative() {
                    if( !actionInProgress ) {
                        actionInProgress = true;
                        if( inDrawer ) {
                            drawerLayout.closeDrawers();
                        }
                        Bundle params = new Bundle();
                        params.putDouble("GMO_Latitude", 35.65654754638672);
                        params.putDouble("GMO_Longitude", 139.6995849609375);
                        callback.navigateTo(tag, "search_all_app_omise_search_map", params);
                        activity.setLoadingDialog(true);
                    }
                }
                @Override
                public void onPositive() {
                    if (CommonMethod.hasLocationPermission(activity)) {
                        if( !actionInProgress ) {
                            actionInProgress = true;
                            callback.navigateTo(tag, "search_all_app_omise_search_map", null);
                            activity.setLoadingDialog(true);
                        }
                    } else {
                        if( !locationPending ) {
                            locationPending = true;
                            onPermissionGranted = this;
                            String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                            // request permission
                            ActivityCompat.requestPermissions(getActivity(), permission, 1003);
                        }
                        if( inDrawer ) {
                            drawerLayout.closeDrawers();
                        }
                    }
                }
            });
        }
    }

    /**
     * Multiplies both sides by the activity's zoom scale; at exactly 1 the input is returned
     * unchanged as the same object. Example: a 400x100 bitmap at zoom 0.75 becomes 300x75. At any
     * other zoom the bitmap must not be null.
     */
    public Bitmap scaleBitmap(Bitmap rawBitmap) {

        float scale = activity.getZoomScale();
        Bitmap plateScaledBitmap = rawBitmap;

        if (scale != 1) {
            int width = rawBitmap.getWidth();
            int height = rawBitmap.getHeight();

            // scale down to match screen width
            plateScaledBitmap = CommonMethod .scaleBitmap(
                    rawBitmap,
                    width * scale,
                    height * scale);
        }
        return plateScaledBitmap;
    }

    public void createFavouriteAdapter() {
        // Builds a new adapter over the static favourites list, replacing any earlier one; callers
        // must then set it on favouriteList.
        favouriteAdapter =  new FavouriteShopListAdapter(favouriteShops);
    }

    public void showErrorDialog(String errMassage){

        String dialog_title = getResources().getString(R.string.error_title);
        String dialog_close_button_name = getResources().getString(R.string.dialog_button_close);

        // display error message
        new AlertDialog.Builder(getActivity())
                .setTitle(dialog_title)
                .setMessage(errMassage)
                .setPositiveButton(dialog_close_button_name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Closing the dialog is what releases the tap guard for the error paths of
                        // the search box.
                        dialog.dismiss();
                        actionInProgress = false;

                    }
                })
                .show().setCancelable(false);

    }

    @Override
    public void onDestroyView() {
        // Clears the back-finishes flag that onResume may have set, before the view goes away.
        activity.finishOnBack = false;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (contentView != null) {
            // Dropping the kept view makes the next onCreateView inflate and build afresh, and
            // makes a still-waiting posted build skip its work.
            contentView = null;
        }
        super.onDestroy();
    }
}
