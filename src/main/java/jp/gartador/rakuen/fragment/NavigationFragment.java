/*
 * Builds a navigation bar inside a fragment from PNG files in the app's image directory: a
 * background, left and right icon buttons, a title shown as text or as a loaded image, and count
 * badges beside the buttons. onCreate captures the host RootActivityImpl and an image loader whose
 * results come back through onImageLoaded. onCreateView inflates the layout, sizes it from the
 * background bitmap and requests the title. onResume recomputes the shared size and margin fields
 * and resets both buttons to their default icon and click action, so screens wanting other buttons
 * must set them after resume. The icon setters record each side's state, and updateBadges reads
 * those records to choose which badge to show, refreshing the count through a Handler retry loop
 * that onDestroy cancels.
 */
package jp.gartador.rakuen.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Objects;

import app.settings.AppCommonData;
import app.settings.UserResource;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;
import navigation.NavigationButton;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Implements PalletImageLoader.ImageCallback so the loader made in onCreate can hand the title
 * bitmap back to onImageLoaded. callback and tag are inherited fields; the maintenance case and
 * the click listeners built by the listener setters report through callback.navigateTo with this
 * fragment's tag.
 */
public class NavigationFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback {
    /**
     * Badge refresh Runnable posted by updateBadges. It is kept so that a newer updateBadges call
     * or onDestroy can remove it from badgeHandler before it runs or reposts itself.
     */
    Runnable pendingTask;
    /**
     * Created lazily on the first badge refresh and reused afterwards, so removeCallbacks always
     * targets the queue the task was posted to. A no-argument Handler binds to the Looper of the
     * thread that creates it.
     */
    Handler badgeHandler;
    RootActivityImpl rootActivity;
    FrameLayout rootLayout;
    Button leftButton;
    Button rightButton;
    Drawable navBarBackground;
    TextView titleText;
    ImageView titleImage;
    TextView naviBadge;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Button width and height in pixels, computed by updateIconSizes. The icon setters call that
     * method first, so these sizes follow the current zoom scale.
     */
    int iconWidth;
    int iconHeight;
    int sideMargin;
    /**
     * Shared vertical margin for both buttons. updateIconSizes sets it, and the icon setters
     * overwrite it for some states. Because each setter calls updateIconSizes before reading it,
     * such an overwrite is normally replaced at the next setter call.
     */
    int topMargin;
    int largeTopMargin;
    /**
     * Bar height in pixels, set in onCreateView from the background bitmap. It stays 0 until then,
     * and getBarHeight returns that 0 to early callers.
     */
    int barHeight = 0;
    /**
     * Side states set by setLeftIconState and setRightIconState. A value of -1 means setSideIcon
     * took the side over last. updateBadges treats leftState 0 as the left menu icon that carries
     * a badge.
     */
    int leftState = -1;
    int rightState = -1;
    /**
     * Side states set by setSideIcon. Each setter resets the other pair of fields to -1, so only
     * the most recent way of configuring a side counts. A value of 1 marks the menu icon that
     * carries a badge.
     */
    int leftIconState = -1;
    int rightIconState = -1;
    int spacing;
    /**
     * Total from the last badge refresh that finished. updateBadges reads it synchronously, before
     * its newly posted refresh has run, so at that point it still holds the previous total.
     */
    int badgeCount = 0;

    /**
     * Created in onCreate with this fragment as its callback, used by loadTitleImage, and released
     * and nulled in onDestroy.
     */
    PalletImageLoader imageAccessor;

    /**
     * Tells whether the slide menu lists a destination of the given kind. Each menu entry string
     * is turned into a NavigationButton configured for the drawer, and its move type is compared.
     * STAMP also matches MOVE_M3M, NEWS also matches MOVE_M5M, and any other targetType matches
     * nothing. Returns false when the activity, its footer manager or the menu list is missing,
     * and also when the fragment has no activity, since every entry is then skipped. Each call
     * builds a new button per entry, and one badge refresh calls this up to five times.
     */
    private boolean hasSlideMenuEntry(String targetType) {
        if (rootActivity == null || rootActivity.footerManager == null || rootActivity.footerManager.getmSlideMenuContents() == null) {
            return false;
        }
        for (String menuEntry : rootActivity.footerManager.getmSlideMenuContents()) {
            if (getActivity() == null) continue;
            NavigationButton button = new NavigationButton(getActivity());
            button.configure(menuEntry, NavigationButton.NavigationArea.NAVIGATION_DRAWER,false);
            if (targetType.equals("STAMP") && (button.move == NavigationButton.MoveType.MOVE_STAMP || button.move == NavigationButton.MoveType.MOVE_M3M)) {
                return true;
            }
            if (targetType.equals("HISTORY") && button.move == NavigationButton.MoveType.MOVE_HISTORY) {
                return true;
            }
            if (targetType.equals("NEWS") && (button.move == NavigationButton.MoveType.MOVE_NEWS || button.move == NavigationButton.MoveType.MOVE_M5M)) {
                return true;
            }
            if (targetType.equals("COUPON") && button.move == NavigationButton.MoveType.MOVE_COUPON) {
                return true;
            }
            if (targetType.equals("TICKET") && button.move == NavigationButton.MoveType.MOVE_TICKET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes button size and margins from dp values. Each dp value is converted to pixels,
     * divided by rootActivity.scaleFactor2 and multiplied by the zoom scale. Example: with density
     * 3, scaleFactor2 2 and zoom 1, the 60 by 42 dp icon becomes 180 by 126 px, then 90 by 63.
     * When the fragment is detached or has no activity, nothing changes and the previous values
     * stay.
     */
    private void updateIconSizes() {
        if (isDetached() || getActivity() == null || this.rootActivity == null) return;
        float baseIconWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics);
        iconWidth = (int) ((baseIconWidthPx / rootActivity.scaleFactor2) * rootActivity.getZoomScale());

        float baseIconHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, displayMetrics);
        iconHeight = (int) ((baseIconHeightPx / rootActivity.scaleFactor2) * rootActivity.getZoomScale());

        // When drawerWidth is exactly 1080 or 1440, the icon size is replaced by a fixed 53 by 38
        // or 61 by 43 dp size that ignores the zoom scale.
        if (rootActivity.drawerWidth == 1080) {
            baseIconWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53,displayMetrics);
            iconWidth = (int) (baseIconWidthPx / rootActivity.scaleFactor2);

            float baseIconHeightPx2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38,displayMetrics);
            iconHeight = (int) (baseIconHeightPx2 / rootActivity.scaleFactor2);
        }
        if (rootActivity.drawerWidth == 1440) {
            baseIconWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 61, displayMetrics);
            iconWidth = (int) (baseIconWidthPx / rootActivity.scaleFactor2);

            float basicIconHeightPx3 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43,displayMetrics);
            iconHeight = (int) (basicIconHeightPx3/ rootActivity.scaleFactor2);
        }
        spacing = (int) (9 * rootActivity.getZoomScale());

        // The side and top margins start equal, at 4 dp scaled like the icon. largeTopMargin uses
        // 8 dp and is read only by setLeftIconState for states 4 and 5.
        float basicMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics);
        sideMargin = (int) ((basicMarginPx / rootActivity.scaleFactor2) * rootActivity.getZoomScale());
        topMargin = (int) ((basicMarginPx / rootActivity.scaleFactor2) * rootActivity.getZoomScale());

        float basicLargeMarginPx= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);
        largeTopMargin = (int) ((basicLargeMarginPx / rootActivity.scaleFactor2) * rootActivity.getZoomScale());

        // At drawerWidth 1440 the top margin becomes 10 dp with zoom. In the compact layout with
        // currentTabIndex2 640 it becomes 8 dp without zoom instead. This block must stay after
        // the 4 dp assignment above, because it overrides it.
        if (rootActivity.drawerWidth == 1440 && rootActivity.currentTabIndex2 == 640 && rootActivity.isCompactLayout) {
            float baseTopMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);
            topMargin = (int) (baseTopMarginPx / rootActivity.scaleFactor2);
        }else if(rootActivity.drawerWidth == 1440){
            float baseTopMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            topMargin = (int) ((baseTopMarginPx / rootActivity.scaleFactor2) * rootActivity.getZoomScale());
        }
    }

    /**
     * Receives the title image from the loader. The key "maintenance" carries no image: it makes
     * the host navigate to the maintenance screen. A null bitmap is ignored and the current title
     * stays. Otherwise the bitmap is scaled to the activity's getScale width with its aspect ratio
     * kept, then shown and stored under the URL key by cacheBitmap.
     */
    @Override
    public void onImageLoaded(Bitmap imageBitmap, String imageUrl) {
        if(imageUrl.equals("maintenance")){
            callback.navigateTo(tag, "maintenance",null);
            return;
        }

        if(imageBitmap == null) return;

        // Example: getScale 1080 and a 540 by 120 bitmap give a rate of 2 and a height of 240, so
        // the image is scaled to 1080 by 240.
        float navResizeRate =  rootActivity.getScale() / imageBitmap.getWidth();
        int navHeight = (int)((float)imageBitmap.getHeight() * navResizeRate);
        imageBitmap = CommonMethod.scaleBitmap(imageBitmap, rootActivity.getScale() ,navHeight);

        titleImage.setImageBitmap(imageBitmap);
        cacheBitmap(imageBitmap, imageUrl);
    }

    /**
     * Shows a logo that another screen also shows (the shop-search tops' header logo). onImageLoaded
     * recycles the bitmap it scales, so it gets a copy and the caller's bitmap stays drawable.
     */
    public void setLogoBitmap(Bitmap logo, String imageUrl) {
        // The copy is made immutable (second argument false), and that copy is what gets scaled,
        // shown and cached.
        onImageLoaded(logo.copy(logo.getConfig(), false), imageUrl);
    }

    public int getBarHeight() {
        return barHeight;
    }

    /**
     * Hides both buttons, plus the left badge once updateBadges has looked it up. The right badge
     * is not touched here. INVISIBLE keeps the buttons' space in the layout.
     */
    public void hideButtons() {
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        if (naviBadge != null) {
            naviBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Empties only the title text; a title image stays as it is.
     */
    public void clearTitle() {
        titleText.setText("");
    }

    /**
     * Stores the bitmap as a Base64 PNG string in AppSettings under the key. If a non-empty value
     * is already stored, it returns early, so the first bitmap saved for a key is kept and later
     * ones are dropped.
     */
    public void cacheBitmap(Bitmap bitmap, String key){
        String bitmapData = AppSettings.getInstance(rootActivity).getCachedImage(key);

        if(!bitmapData.isEmpty()){
            return;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output. Flag 0 is
        // Base64.DEFAULT, which puts line breaks into the encoded text.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] imageBytes = outputStream.toByteArray();
        String imageAsString = Base64.encodeToString(imageBytes,0);

        AppSettings.getInstance(rootActivity).saveCachedImage(key, imageAsString);
    }

    /**
     * Runs before onCreateView, which depends on rootActivity, resources and displayMetrics set
     * here. requireNonNull throws at once if the fragment has no activity. Registering this
     * fragment as the loader's callback is what routes title images to onImageLoaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tag identifies the fragment in each callback.navigateTo call it makes.
        tag = "NavigationFragment";

        // Fields are set up on every create, including after a state restore.
        {
            rootActivity = (RootActivityImpl) getActivity();

            resources = Objects.requireNonNull(getActivity()).getResources();
            displayMetrics = resources.getDisplayMetrics();

            imageAccessor = new PalletImageLoader(getActivity());
            imageAccessor.setCallback(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built on every call, including after a state restore.
        {

            // The layout is inflated without a parent, so the XML root's layout params are not
            // applied. Width MATCH_PARENT and height WRAP_CONTENT are set by hand below.
            rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_navigation, null);
            // The background comes from nav_bar_bg.png in the app image directory. It must load,
            // because its width and height are read below.
            File navBarBackgroundFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_bar_bg.png");
            String navigationBarFilePath = navBarBackgroundFile.getAbsolutePath();
            Bitmap navigationBarBackground = BitmapLoader.loadBitmap(navigationBarFilePath);

            // On API 24 and up with a zoom other than 1, the background is resized by the zoom
            // factor first, so barHeight reflects the zoomed height. Below API 24 the file's own
            // size is kept.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (this.rootActivity.getZoomScale() != 1.0f) {
                    float scaleFactor = rootActivity.getZoomScale();
                    navigationBarBackground = CommonMethod.scaleBitmap(navigationBarBackground,navigationBarBackground.getWidth()*scaleFactor,navigationBarBackground.getHeight()*scaleFactor);
                }
            }

            // The background is applied unless the activity has app settings and also asks to skip
            // navigation setup. In that case navBarBackground is not assigned here, and
            // setNavigationVisible(true) later sets whatever that field holds.
            if (!rootActivity.hasAppSettings) {
                navBarBackground = new BitmapDrawable(getResources(), navigationBarBackground);
                rootLayout.setBackground(navBarBackground);
            } else {
                if(!rootActivity.skipNavigationSetup) {
                    navBarBackground = new BitmapDrawable(getResources(), navigationBarBackground);
                    rootLayout.setBackground(navBarBackground);
                }
            }

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;

            rootLayout.setLayoutParams(layoutParams);

            // Example: a 150 px tall background with scaleFactor2 1.5 gives a barHeight of 225.
            barHeight = (int)((float)navigationBarBackground.getHeight() * rootActivity.scaleFactor2);

            leftButton = (Button) rootLayout.findViewById(R.id.Button1);
            rightButton = (Button) rootLayout.findViewById(R.id.Button2);
            titleText = (TextView) rootLayout.findViewById(R.id.textView1);
            titleImage = (ImageView) rootLayout.findViewById(R.id.imageView1);

            titleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The title image box is 55% by 10% of getScale times scaleFactor2, or 45% by 8% in
            // the compact layout. With getScale 1080 and scaleFactor2 1 that is 594 by 108 px, or
            // 486 by 86. CENTER_INSIDE fits the bitmap into this box without cropping.
            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams((int)(rootActivity.getScale()*0.55*rootActivity.scaleFactor2),(int)(rootActivity.getScale()*0.1*rootActivity.scaleFactor2));
            if (rootActivity.isCompactLayout) {
                imageLayoutParams = new FrameLayout.LayoutParams((int)(rootActivity.getScale()*0.45*rootActivity.scaleFactor2),(int)(rootActivity.getScale()*0.08*rootActivity.scaleFactor2));
            }
            imageLayoutParams.gravity = Gravity.CENTER;

            // At getScale 1440 with currentTabIndex2 640, the image gets a bottom margin of 4 dp
            // divided by scaleFactor2.
            if (rootActivity.getScale() == 1440 && rootActivity.currentTabIndex2 == 640) {
                int bottomPadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                        displayMetrics) / rootActivity.scaleFactor2);
                imageLayoutParams.bottomMargin = bottomPadding;
            }

            titleImage.setLayoutParams(imageLayoutParams);

            // The title is requested under the same condition as the background, so a skipped
            // setup shows neither of them.
            if (!rootActivity.hasAppSettings) {
                this.loadTitleImage();
            }else{
                if(!rootActivity.skipNavigationSetup) {
                    this.loadTitleImage();
                }
            }
        }
        return rootLayout;
    }

    /**
     * Clears drawables and listeners, then drops view, activity and loader references. After this,
     * methods that use the views without a null check, such as showTitle, clearTitle and
     * hideButtons, must not be called. Setters that check their button return early instead.
     */
    @Override
    public void onDestroy(){
        if (rootLayout != null){
            rootLayout.setBackground(null);
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        rootActivity = null;
        resources = null;
        displayMetrics = null;

        if(imageAccessor != null){
            imageAccessor.release();
            imageAccessor = null;
        }

        if (leftButton != null){
            leftButton.setBackground(null);
            leftButton.setOnClickListener(null);
            leftButton = null;
        }

        if (rightButton != null){
            rightButton.setBackground(null);
            rightButton.setOnClickListener(null);
            rightButton = null;
        }

        if (navBarBackground != null){
            navBarBackground = null;
        }

        if (titleText != null){
            titleText.setBackground(null);
            titleText.setOnClickListener(null);
            titleText = null;
        }

        if (titleImage != null){
            titleImage.setImageDrawable(null);
            titleImage.setBackgroundDrawable(null);
            titleImage = null;
        }

        // Removing the pending task ends the badge retry loop. Now that rootActivity is null, that
        // loop would otherwise keep reposting itself every 200 ms.
        if (badgeHandler != null && pendingTask != null) badgeHandler.removeCallbacks(pendingTask);
        pendingTask = null;

        if (naviBadge != null){
            naviBadge.setBackground(null);
            naviBadge.setOnClickListener(null);
            naviBadge = null;
        }

        super.onDestroy();
    }

    /**
     * Only delegates. The views are released in onDestroy, so references to them remain between
     * these two callbacks.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    /**
     * Each resume resets both sides to their defaults: left icon state 0 (menu) with left action
     * 0, and right icon state 0 with right action 0. updateIconSizes runs first so sizes and
     * margins match the current zoom. setLeftIconState(0) also starts a badge refresh through
     * updateBadges.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateIconSizes();
        setLeftIconState(0);
        setLeftClickListener(0);
        setRightIconState(0);
        setRightClickListener(0);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    // side: 0 = left button, anything else = right button
    public void setSideIcon(int state, int side) {
        // Second icon setter with its own numbering. States 0 and 8 hide the button and its badge.
        // State 1 is the menu icon, with its badge shown and the count refreshed. The others are:
        // 2 back, 3 cancel, 4 setting or member depending on isBusyFlag, 5 close, 6 add, 7 done, 9
        // setting, 10 mypage. The state goes into leftIconState or rightIconState, and leftState
        // or rightState becomes -1; this is how updateBadges tells this setter's states apart from
        // the other setters'. Returns without change if that side's button does not exist yet.
        View hasbutton;
        if (side == 0) {
            if (leftButton == null) {
                return;
            }
            hasbutton = leftButton;
            leftIconState = state;
            leftState = -1;

        } else {
            if (rightButton == null) {
                return;
            }
            hasbutton = rightButton;
            rightIconState = state;
            rightState = -1;
        }

        if (state != 0 && state != 8) {
            TextView badgeView = null;
            if (state == 1) {
                if (side == 0) {
                    badgeView = rootLayout.findViewById(R.id.navi_badge);
                    badgeView.setVisibility(View.VISIBLE);
                } else {
                    badgeView = rootLayout.findViewById(R.id.right_navi_badge);
                    badgeView.setVisibility(View.VISIBLE);
                }
                hasbutton.setVisibility(View.VISIBLE);
            } else {
                if (side == 0) {
                    badgeView = rootLayout.findViewById(R.id.navi_badge);
                    badgeView.setVisibility(View.INVISIBLE);
                    hasbutton.setVisibility(View.VISIBLE);
                } else {
                    badgeView = rootLayout.findViewById(R.id.right_navi_badge);
                    badgeView.setVisibility(View.INVISIBLE);
                    hasbutton.setVisibility(View.VISIBLE);
                }
            }
            // Sizes are recomputed before the layout params below read iconWidth, iconHeight and
            // the margins.
            updateIconSizes();

            File navIconFile;
            String navigationIconFilePath;
            Bitmap navigationIcon = null;
            switch (state) {
                case 1:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_menu.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;
                case 2:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_back.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;
                case 3:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_cancel.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;
                case 4:
                    if(rootActivity.isBusyFlag){
                        navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_setting.png");
                    }else {
                        navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_member.png");
                    }
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;
                case 5:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_close.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;
                case 6:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_add.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;
                case 7:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_done.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;
                case 9:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_setting.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;
                case 10:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_mypage.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;
            }

            Drawable displayImage = new BitmapDrawable(getResources(), navigationIcon);
            hasbutton.setBackground(displayImage);
            // The button takes the full icon size, with the shared margins on top, bottom and its
            // outer edge. Gravity pins it to the left or right of the bar.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iconWidth, iconHeight);

            if (side == 0) {
                layoutParams.gravity = Gravity.LEFT;
                layoutParams.topMargin = topMargin;
                layoutParams.leftMargin = sideMargin;
                layoutParams.bottomMargin = topMargin;
            } else {
                layoutParams.gravity = Gravity.RIGHT;
                layoutParams.topMargin = topMargin;
                layoutParams.rightMargin = sideMargin;
                layoutParams.bottomMargin = topMargin;
            }

            // Menu, back and close lower the shared topMargin to 6 dp divided by scaleFactor2,
            // with no zoom. Example: density 3 and scaleFactor2 1.5 give 12 px. The params take
            // this value only at getScale 1080; at other scales they keep the value set above.
            if (state == 1 || state == 2 || state == 5) {
                float basicMarginPx= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,displayMetrics);
                topMargin = (int) (basicMarginPx / rootActivity.scaleFactor2);
                if (rootActivity.getScale() == 1080) {
                    layoutParams.topMargin = topMargin;
                }
            }

            // At getScale 1080 the setting or member icon sits 1.75% of the scale from the top:
            // 0.0175 × 1080 = 18.9, truncated to 18 px.
            if (state == 4) {
                if (rootActivity.getScale() == 1080) {
                    layoutParams.topMargin = (int)(0.0175 *rootActivity.getScale());
                }
            }

            hasbutton.setLayoutParams(layoutParams);

            // Only the menu state carries a badge, so only it triggers a count refresh.
            if (state == 1) {
                updateBadges();
            }
        } else {
            // Hidden states hide the side's badge together with the button. The button keeps its
            // previous background.
            if (side == 0) {
                TextView badgeView = rootLayout.findViewById(R.id.navi_badge);
                badgeView.setVisibility(View.INVISIBLE);
            } else {
                TextView badgeView = rootLayout.findViewById(R.id.right_navi_badge);
                badgeView.setVisibility(View.INVISIBLE);
            }
            hasbutton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces that side's click listener with one that reports "navigation_custom" and the given
     * action. Unlike setLeftClickListener and setRightClickListener, it does not check
     * RootActivityImpl.isAppInForeground. Does nothing if the button does not exist.
     */
    public void setSideClickAction(int action, int side) {
        View hasbutton;
        if (side == 0) {
            if (leftButton == null) return;
            hasbutton = leftButton;
        } else {
            if (rightButton == null) return;
            hasbutton = rightButton;
        }

        hasbutton.setOnClickListener(null);

        hasbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.navigateTo(tag, "navigation_custom", action);
            }
        });
    }

    /**
     * Reads the title image id from dataStoreM. If it parses to a number above 0, the request
     * string is "id=" plus the id, or the bare id when the use_image_v2023_api resource is "1",
     * and the bitmap later arrives in onImageLoaded. A null, empty, zero or negative id shows the
     * stored title text instead. A non-numeric id makes Integer.valueOf throw
     * NumberFormatException.
     */
    public void loadTitleImage(){
        String imageRequestURL;
        int requestImageMID;

        String imageIdString = RootActivityImpl.dataStoreM.getTitleImageId();
        requestImageMID = (imageIdString != null && !imageIdString.equals("")) ? Integer.valueOf(imageIdString) : 0;

        if(requestImageMID > 0) {
            if(!this.rootActivity.getString(R.string.use_image_v2023_api).equals("1")){
                imageRequestURL = "id="+imageIdString;
            }else{
                imageRequestURL = imageIdString;
            }

            imageAccessor.loadImageWithContext(this.rootActivity, imageRequestURL,imageIdString,this.rootActivity);

        }else {
            titleText.setText(RootActivityImpl.dataStoreM.getTitleText());
        }
    }

    /**
     * Left icon setter with its own numbering. State 3 hides the button and the left badge. The
     * others are: 0 menu, 1 back, 2 cancel, and 4 and 5 the omiseapp top and back icons. The state
     * goes into leftState and leftIconState becomes -1. Whenever the button is shown, the method
     * ends with updateBadges. Does nothing when the button does not exist yet.
     */
    public void setLeftIconState(int state) {
        if (leftButton == null) return;

        if (state == 3) {
            leftIconState = -1;
            leftState = -1;
            TextView badgeLeft = rootLayout.findViewById(R.id.navi_badge);
            badgeLeft.setVisibility(View.INVISIBLE);
            leftButton.setVisibility(View.INVISIBLE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
            updateIconSizes();
            leftState = state;
            leftIconState = -1;
            File navIconFile = null;
            String navigationIconFilePath;
            Bitmap navigationIcon = null;
            switch (state) {
                case 0:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_menu.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;

                case 1:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_back.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;

                case 5:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_icon_back.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;

                case 2:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_cancel.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;

                case 4:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_icon_top.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;
            }

            // With a zoom other than 1, the icon bitmap is resized by that factor before it
            // becomes the background. The button itself is still sized by iconWidth and
            // iconHeight, and the background stretches to those bounds.
            if(this.rootActivity.getZoomScale() != 1.0f){
                navigationIcon = CommonMethod.scaleBitmap(navigationIcon, navigationIcon.getWidth() * rootActivity.getZoomScale(), navigationIcon.getHeight() * rootActivity.getZoomScale());
            }

            Drawable displayImage = new BitmapDrawable(getResources(), navigationIcon);
            leftButton.setBackground(displayImage);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iconWidth, iconHeight);
            layoutParams.gravity = Gravity.LEFT;

            layoutParams.topMargin = topMargin;
            layoutParams.leftMargin = sideMargin;
            layoutParams.bottomMargin = topMargin;

            // States 4 and 5 use largeTopMargin (8 dp) at getScale 1080 or above, and the shared
            // topMargin below that. States 0 and 1 set the 6 dp margin, which applies only at
            // getScale 1080, as in setSideIcon.
            if (state == 4 || state == 5) {
                layoutParams.topMargin = topMargin;
                if (rootActivity.getScale() >= 1080) {
                    layoutParams.topMargin = largeTopMargin;
                }
            }else if (state == 0 || state == 1) {
                float basicMarginPx= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,displayMetrics);
                topMargin = (int) (basicMarginPx / rootActivity.scaleFactor2);
                if (rootActivity.getScale() == 1080) {
                    layoutParams.topMargin = topMargin;
                }
            }

            // The compact layout case with drawerWidth 1440 and currentTabIndex2 640 sets the top
            // and bottom margins last: 8 dp divided by scaleFactor2, with no zoom.
            if (rootActivity.drawerWidth == 1440 && rootActivity.currentTabIndex2 == 640 && rootActivity.isCompactLayout) {
                float basicMarginPx= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,displayMetrics);
                topMargin = (int) (basicMarginPx / rootActivity.scaleFactor2);
                layoutParams.topMargin = topMargin;
                layoutParams.leftMargin = sideMargin;
                layoutParams.bottomMargin = topMargin;
            }

            this.leftButton.setLayoutParams(layoutParams);
            // updateBadges must run after leftState is stored, because it decides the left badge
            // from that value.
            updateBadges();
        }
    }

    /**
     * Sets a left listener that reports "navigation_left" with the action. Clicks are ignored
     * while RootActivityImpl.isAppInForeground is true. The action is captured when the listener
     * is created, so changing it needs another call.
     */
    public void setLeftClickListener(int action) {
        if (null == leftButton) {return;}

        leftButton.setOnClickListener(null);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(RootActivityImpl.isAppInForeground){
                    return;
                }
                callback.navigateTo(tag, "navigation_left", action);
            }
        });
    }

    /**
     * Makes a left click run the given task instead of reporting to the callback, with no
     * isAppInForeground check. A later setLeftClickListener call, such as the one in onResume,
     * replaces it.
     */
    public void setLeftClickAction(Runnable task) {
        if (null == leftButton) {
            return;
        }

        leftButton.setOnClickListener(null);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                task.run();
            }
        });
    }

    /**
     * Right icon setter. State 4 hides only the button and leaves its badge as it was. Other
     * states show the button with its badge hidden: 0 setting or member depending on isBusyFlag, 1
     * add, 2 close, 3 done, 10 mypage, 5 and 12 the omiseapp and ofurosearch close icons from the
     * image directory, and 11 the omiseapp close icon from getCommonDirPath. rightIconState
     * becomes -1, so badge refreshes keep the right badge hidden until setSideIcon gives this side
     * state 1. This setter does not call updateBadges.
     */
    public void setRightIconState(int state) {
        if (null == rightButton) {return;}

        if (state == 4) {
            rightButton.setVisibility(View.INVISIBLE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
            TextView badgeRight = rootLayout.findViewById(R.id.right_navi_badge);
            badgeRight.setVisibility(View.INVISIBLE);
            updateIconSizes();
            rightState = state;
            rightIconState = -1;
            Bitmap navigationIcon = null;
            File navIconFile;
            String navigationIconFilePath;
            switch (state) {
                case 0:
                    if(rootActivity.isBusyFlag) {
                        navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_setting.png");
                    }else{
                        navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_member.png");
                    }
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);

                    break;

                case 1:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_add.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;

                case 2:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_close.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;

                case 3:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_done.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;

                case 10:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "nav_icon_mypage.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;

                case 11:
                    navIconFile = new File(this.rootActivity.getCommonDirPath() + "omiseapp/nav_icon_close.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;

                case 5:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_icon_close.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;

                case 12:
                    navIconFile = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "ofurosearch/nav_icon_close.png");
                    navigationIconFilePath = navIconFile.getAbsolutePath();
                    navigationIcon = BitmapLoader.loadBitmap(navigationIconFilePath);
                    break;
            }

            // A state with no case leaves the icon null, so the previous background stays in
            // place.
            if(navigationIcon != null){
                if(this.rootActivity.getZoomScale() != 1.0f){
                    navigationIcon = CommonMethod.scaleBitmap(navigationIcon, navigationIcon.getWidth() * rootActivity.getZoomScale(), navigationIcon.getHeight() * rootActivity.getZoomScale());
                }

                Drawable displayImage = new BitmapDrawable(getResources(), navigationIcon);
                rightButton.setBackground(displayImage);
            }

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iconWidth, iconHeight);

            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.topMargin = topMargin;
            layoutParams.rightMargin = sideMargin;
            layoutParams.bottomMargin = topMargin;

            // States 0, 2 and 5 follow the same 6 dp top margin rule as the left side, applied
            // only at getScale 1080.
            if (state == 0 || state == 2 || state == 5) {
                float basicMarginPx= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,displayMetrics);
                topMargin = (int) (basicMarginPx / rootActivity.scaleFactor2);
                if (rootActivity.getScale() == 1080) {
                    layoutParams.topMargin = topMargin;
                }
            }

            // Same compact 1440/640 override as the left side: 8 dp divided by scaleFactor2 on top
            // and bottom, with no zoom.
            if (rootActivity.drawerWidth == 1440 && rootActivity.currentTabIndex2 == 640 && rootActivity.isCompactLayout) {
                float basicMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,displayMetrics);
                topMargin = (int) (basicMargin / rootActivity.scaleFactor2);
                layoutParams.topMargin = topMargin;
                layoutParams.rightMargin = sideMargin;
                layoutParams.bottomMargin = topMargin;
            }

            this.rightButton.setLayoutParams(layoutParams);
        }
    }

    /**
     * Same as setLeftClickListener, but reports "navigation_right". Clicks are also ignored while
     * RootActivityImpl.isAppInForeground is true.
     */
    public void setRightClickListener(int action) {
        if (null == rightButton) {return;}

        rightButton.setOnClickListener(null);

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(RootActivityImpl.isAppInForeground){
                    return;
                }
                callback.navigateTo(tag, "navigation_right", action);
            }
        });
    }

    /**
     * Switches the bar to a text title: sets the text, the size in sp (the unit setTextSize(float)
     * uses) and the color. The title image is set to GONE, so it takes no space. The typeface
     * changes only when isBold is true, so a bold face set earlier stays after a call with false.
     */
    public void showTitle(String title, float titleSize, int titleColor, boolean isBold) {
        this.titleText.setVisibility(View.VISIBLE);

        titleText.setText(title);
        titleText.setTextSize(titleSize);
        titleText.setTextColor(titleColor);

        if(isBold) {
            titleText.setTypeface(Typeface.DEFAULT_BOLD);
        }

        this.titleImage.setVisibility(View.GONE);
    }

    /**
     * Showing restores the background kept in navBarBackground and makes both the title image and
     * the text visible, including an image that showTitle had set to GONE. Hiding keeps the bar in
     * place with no background while the activity is in bookmark mode or reports dataReady or
     * couponListReady. Otherwise the whole bar becomes invisible but keeps its space. The buttons
     * are not touched here. Does nothing when the fragment is detached.
     */
    public void setNavigationVisible(boolean isVisible) {
        if (isDetached() || getActivity() == null || this.rootActivity == null) return;
        if (isVisible) {
            titleImage.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            rootLayout.setBackground(navBarBackground);
            rootLayout.setVisibility(View.VISIBLE);
        } else {
            titleImage.setVisibility(View.INVISIBLE);
            titleText.setVisibility(View.INVISIBLE);
            if (naviBadge != null) naviBadge.setVisibility(View.INVISIBLE);
            if (rootActivity.isBookmarkMode || rootActivity.dataReady || rootActivity.couponListReady) {
                rootLayout.setBackground(null);
            } else {
                rootLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The left badge belongs to the left menu icon (leftState 0 or leftIconState 1), and the right
     * badge to setSideIcon's right state 1. Any side without a badge has it hidden first. Because
     * && binds tighter than ||, the first test reads "left has no badge or right has no badge".
     * The count is then refreshed only for a known member id, with the install tag "INSTALL_END"
     * present in the per-app preferences.
     */
    public void updateBadges() {
        if (leftState != 0 && leftIconState != 1 || rightIconState != 1) {
            TextView leftBadge = null;
            TextView rightBadge = null;
            if (leftState != 0 && leftIconState != 1) {
                leftBadge = rootLayout.findViewById(R.id.navi_badge);
                leftBadge.setVisibility(View.INVISIBLE);
            }

            if (rightIconState != 1) {
                rightBadge = rootLayout.findViewById(R.id.right_navi_badge);
                rightBadge.setVisibility(View.INVISIBLE);
            }

            // Both lookups are non-null only when both sides were just hidden, so this returns
            // exactly when neither side has a badge to show.
            if (leftBadge != null && rightBadge != null && leftBadge.getVisibility() == View.INVISIBLE && rightBadge.getVisibility() == View.INVISIBLE) {
                return;
            }
        }
        if (RootActivityImpl.memberInfo.getMemberId() != null && !RootActivityImpl.memberInfo.equals("") && resources != null) {
            // The preferences file is named with the common pref key, "_" and the app id; the tag
            // key is "INSTALL_TAG_" plus the app id. A missing tag reads as "" and ends the method
            // here.
            String allPrefKey = AppCommonData.getInstance().getPrefKey() + "_" + this.rootActivity.appId;
            SharedPreferences prefAll = this.rootActivity.getSharedPreferences(allPrefKey, Context.MODE_PRIVATE);
            String checkInstallEndTag = prefAll.getString("INSTALL_TAG_" + this.rootActivity.appId, "");
            if (checkInstallEndTag.equals("INSTALL_END")) {
                if (RootActivityImpl.memberInfo.getMemberId().equals("")) {
                    return;
                }
                naviBadge = rootLayout.findViewById(R.id.navi_badge);
                // Distance of each badge from its outer edge of the bar: 38 dp divided by
                // scaleFactor2, times zoom. Example: density 3, scaleFactor2 1.5 and zoom 1 give
                // 76 px.
                float basicWidth3 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38,displayMetrics);
                int wid = (int) (basicWidth3 / rootActivity.scaleFactor2 * rootActivity.getZoomScale());

                TextView rightBadge = rootLayout.findViewById(R.id.right_navi_badge);

                // While isOmiseOpen is true, no refresh is posted and only the zero check at the
                // end runs.
                if (!rootActivity.isOmiseOpen) {
                    // Retry every 200 ms until the activity has finished loading, then refresh the counts
                    if (badgeHandler == null) badgeHandler = new Handler();
                    final Handler handler = badgeHandler;
                    // Removing the earlier pending task before posting keeps repeated calls from
                    // stacking refresh chains.
                    if (pendingTask != null) handler.removeCallbacks(pendingTask);
                    handler.postDelayed(pendingTask = new Runnable() {
                        @Override
                        public void run() {
                            if (rootActivity != null && rootActivity.allLoaded) {
                                // The count is rebuilt from zero on each run. Coupons, news,
                                // history and tickets add their list sizes, and stamps add 1 if
                                // there is at least one. Each kind counts only when the slide menu
                                // has an entry for it. Example: 2 coupons, 3 news, 4 stamps and 1
                                // ticket, with no history entry in the menu, give 2 + 3 + 1 + 1 =
                                // 7. If no user resource is found, the total stays 0.
                                badgeCount = 0;
                                String mid = AppSettings.getInstance(getContext()).getUserId(rootActivity.appId);
                                UserResource userResource = RootActivityImpl.dataStore.findByUserId(mid);
                                if (userResource != null) {
                                    if (hasSlideMenuEntry("COUPON")) {
                                        // When the use_new_coupon resource is 1, the coupon part
                                        // comes from omiseViewModel's badge count instead of the
                                        // coupon list; a missing view model adds nothing. A
                                        // non-numeric resource value makes parseInt throw.
                                        if (Integer.parseInt(getString(R.string.use_new_coupon)) == 1) {
                                            if(rootActivity.omiseViewModel != null) {
                                                badgeCount = badgeCount + rootActivity.omiseViewModel.getCouponBadgeCount();
                                            }
                                        }else{
                                            if (userResource.coupons != null) {
                                                badgeCount = badgeCount + userResource.coupons.size();
                                            }
                                        }
                                    }
                                    if (userResource.news != null && hasSlideMenuEntry("NEWS")) {
                                        badgeCount = badgeCount + userResource.news.size();
                                    }
                                    if (userResource.timeline != null && hasSlideMenuEntry("HISTORY")) {
                                        int totalTimelineCount = userResource.timeline.size();
                                        badgeCount = badgeCount + totalTimelineCount;
                                    }
                                    if (userResource.stamps != null && hasSlideMenuEntry("STAMP") && userResource.stamps.size() > 0) {
                                        badgeCount = badgeCount + 1;
                                    }
                                    if (userResource.tickets != null && hasSlideMenuEntry("TICKET")) {
                                        badgeCount = badgeCount + userResource.tickets.size();
                                    }
                                }

                                // Text size is 11 times the zoom, truncated to an integer and read
                                // as sp. Zoom 1.5 gives 16.
                                int textSizeInt = (int) (11 * rootActivity.getZoomScale());
                                naviBadge.setTextSize(textSizeInt);
                                rightBadge.setTextSize(textSizeInt);
                                naviBadge.setTextColor(Color.WHITE);
                                rightBadge.setTextColor(Color.WHITE);

                                // Counts 0 to 9 get a fixed square of 21 dp divided by
                                // scaleFactor2, times zoom; that is 63 px for density 3,
                                // scaleFactor2 1 and zoom 1. Counts of 10 or more, and negative
                                // counts, wrap their text so longer numbers fit. Both badges get
                                // the same text, whichever of them is shown.
                                if (badgeCount < 0 || badgeCount >= 10) {
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    params.gravity = Gravity.LEFT | Gravity.TOP;
                                    params.leftMargin = wid;
                                    naviBadge.setLayoutParams(params);
                                    naviBadge.setText(String.valueOf(badgeCount));
                                    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    params2.gravity = Gravity.RIGHT | Gravity.TOP;
                                    params2.rightMargin = wid;
                                    rightBadge.setLayoutParams(params2);
                                    rightBadge.setText(String.valueOf(badgeCount));
                                } else {
                                    float basicWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21,displayMetrics);
                                    int width = (int) (basicWidth / rootActivity.scaleFactor2 * rootActivity.getZoomScale());
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width);
                                    params.gravity = Gravity.LEFT | Gravity.TOP;
                                    params.leftMargin = wid;
                                    naviBadge.setLayoutParams(params);
                                    naviBadge.setText(String.valueOf(badgeCount));
                                    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(width, width);
                                    params2.gravity = Gravity.RIGHT | Gravity.TOP;
                                    params2.rightMargin = wid;
                                    rightBadge.setLayoutParams(params2);
                                    rightBadge.setText(String.valueOf(badgeCount));
                                }

                                // Visibility changes only on a side that owns a badge, judged by
                                // the states at run time rather than at posting time. A zero total
                                // hides the owned badges.
                                if (badgeCount != 0) {
                                    if (leftIconState == 1 || leftState == 0) {
                                        naviBadge.setVisibility(View.VISIBLE);
                                    }
                                    if (rightIconState == 1) {
                                        rightBadge.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    if (leftIconState == 1 || leftState == 0) {
                                        naviBadge.setVisibility(View.INVISIBLE);
                                    }
                                    if (rightIconState == 1) {
                                        rightBadge.setVisibility(View.INVISIBLE);
                                    }
                                }
                                // Once the counts are applied, the retry chain stops. Any other
                                // branch reposts this same Runnable, so the loop runs until
                                // allLoaded is true, a new call replaces it or onDestroy cancels it.
                                handler.removeCallbacks(this);
                            } else {
                                // Retries every 200 ms until rootActivity.allLoaded is true. The
                                // first attempt runs 500 ms after posting. A new call or onDestroy
                                // cancels the pending retry.
                                handler.postDelayed(this, 200);
                            }
                        }
                    }, 500);
                }
                // This runs immediately, before the posted refresh. badgeCount still holds the
                // total of the last finished refresh (0 before the first one), so a zero hides the
                // left badge now, and the refresh may show it again later.
                if (this.badgeCount == 0) {
                    naviBadge.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
