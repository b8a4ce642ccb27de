package jp.gartador.rakuen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import app.binding.BarcodePointBinding;
import app.binding.PointBirthdayPopupBinding;
import app.binding.PointDefaultPopupBinding;
import app.binding.PointQrBinding;
import app.binding.PointTopPopupBinding;
import app.dialog.DialogHolder;
import app.dialog.Overlay;
import app.settings.LayoutStyleManager;
import app.settings.ShopData;
import app.storage.AppSettings;
import app.storage.ButtonClickHelperKt;
import app.storage.BitmapLoader;
import app.storage.ImagePicker;
import navigation.NavigationButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.gartador.rakuen.CurrentShop;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.CustomPagerAdapter;
import jp.gartador.rakuen.common.method.DurationScroller;
import jp.gartador.rakuen.common.method.PageControl;
import jp.gartador.rakuen.data.model.DataPointBirthday;
import jp.gartador.rakuen.data.model.DataPointQr;
import jp.gartador.rakuen.data.model.DataPointStartup;
import jp.gartador.rakuen.data.model.DataStartupPoint;
import jp.gartador.rakuen.fragment.memberpoint.MemberPointApi;
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import kotlin.Unit;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Also implements PageControl.PageControlListener, so taps on the indicator move the pager, and
 * Runnable, whose run() is started on a worker thread from onCreateView to defer the heavy layout
 * work.
 */
public class TopFragment extends AbstractCommonFragment implements PageControl.PageControlListener, Runnable {

    /**
     * Upper bound for pageIndex during auto-scroll; each tick resets it to pageTotal + 1, the page
     * count including the repeated first image.
     */
    int loopLimit;
    /**
     * Delay in milliseconds before the next auto-scroll tick; scheduleAutoScroll recomputes it on
     * every call, 550 when pageIndex is 0 and rootActivity.autoScrollInterval otherwise.
     */
    int scrollDelay;
    RootActivityImpl rootActivity;
    /**
     * Replaced with a one-element list holding "1" just before each showMessagesAsync call.
     */
    public List pointTypes = new ArrayList<>();
    /**
     * Index of the next page the auto-scroller will select; it is advanced after each move and
     * reset to 0 at the wrap point.
     */
    int pageIndex;
    /**
     * Number of top images from shopData, not counting the copy of the first image that
     * setupViewPager appends for wrapping.
     */
    int pageTotal;
    /**
     * Copied from rootActivity.autoScrollInterval in setupViewPager.
     */
    int scrollInterval;

    /**
     * Inflated once and kept for the fragment's lifetime; onCreateView returns this same instance
     * when the view is recreated, after detaching it from its old parent.
     */
    RelativeLayout rootLayout;

    private ViewPager viewPager = null;

    private CustomPagerAdapter pagerAdapter;

    /**
     * Created only in resolveUrl, so it stays null in layouts without an embedded page;
     * reloadWebView and onResume check for null before loading.
     */
    private TopWebView webView;
    /**
     * Which of the five buttons exist depends on the layout mode chosen in createButtonViews; the
     * member-service layout creates only buttons 2, 4 and 5, and the custom layout creates none of
     * them.
     */
    private NavigationButton navButton1;
    private NavigationButton navButton2;
    private NavigationButton navButton3;
    private NavigationButton navButton4;
    private NavigationButton navButton5;
    /**
     * Turned on by the first auto-scroll tick; the pager's touch listener only treats a drag as
     * user interruption once this is set.
     */
    boolean isAutoScrolling = false;
    /**
     * Set when the user drags the pager during auto-scroll, so the following ACTION_UP restarts
     * scheduling.
     */
    boolean userDragged = false;
    boolean wrapping = false;
    /**
     * Created on the thread that constructs the fragment, the main thread, and carries only the
     * auto-scroll runnables, so cancelAutoScroll can clear everything on it at once.
     */
    final Handler handler = new Handler();
    /**
     * Holds the most recently posted tick; each tick creates and posts a fresh runnable, so this
     * always refers to the pending one that onDestroy removes.
     */
    Runnable autoScrollTask;
    /** コンテンツビュー内のボタンタグ名のリスト. */
    private List buttonTags;

    /**
     * One overlay slot reused by the startup, default-point, birthday and QR popups;
     * showPointDialog, showBirthdayDialog and handleQrUri hide it before the next popup is
     * attached, and SplashCountdownTimer may hide it on finish.
     */
    final Overlay dialogA = new DialogHolder();
    /**
     * Separate slot for the full-screen barcode, so opening it does not disturb whatever dialogA
     * shows.
     */
    private final Overlay dialogB = new DialogHolder();

    /**
     * Replacement scroller injected into the ViewPager by reflection in setupViewPager; it stays
     * null if injection fails, which is why every use checks for null before setting a duration.
     */
    DurationScroller scroller;

    /**
     * Filled from appConfig in ensureMemberQuery; a URL containing any of the three keys gets the
     * member number appended.
     */
    private String urlKeyOne;
    private String urlKeyTwo;
    private String urlKeyThree;

    /**
     * Taken from rootActivity.isLoadingFlag in onCreate and passed to setNavigationEnabled on
     * every resume.
     */
    private boolean showHeader = true;
    /**
     * Whether the top image area is shown; when false in custom or member mode, layoutAll hides
     * the image frame and web/button offsets are measured from the top instead of below the image.
     */
    private boolean hasTopRoom = true;
    /**
     * In custom layout this triggers building the web view and places JSON buttons below both the
     * 620-unit image area and a screen-height web area.
     */
    private boolean useWideLayout = false;
    /** ButtonViewの有無 */
    private boolean showButtons = true;
    /**
     * Compact mode subtracts 200 × densityScale from the usable height for web content and
     * buttons; it starts from rootActivity.errorShown and is forced true when the web footer is
     * enabled.
     */
    private boolean isCompact = true;
    /** フッターの有無 */
    private boolean hasFooter = false;
    /**
     * Set when appConfig enables the web bottom bar; the footer strip is then shown and the
     * content fragment's own footer is hidden in onResume.
     */
    private boolean hasBottomBar = false;
    /** トップイメージのサイズ比率 */
    private double imageScale = 1.0;
    /** トップイメージのアスペクト比 */
    private double imageRatio = 1.0;
    /** トップイメージのX座標スライド比率 */
    private double imageOffset = 0.0;
    /** トップイメージのY座標スライド比率 */
    private double itemOffset = 0.0;
    /**
     * Chooses the extra margin under the carousel (44 versus 11 design units in setupViewPager)
     * and the button anchor offset in buildButtonsFromJson.
     */
    private boolean isLandscapeLike = true;
    /** ページコントロールの有無 */
    private boolean showPageControl = true;
    /** 遷移先URLの保管 */
    private String savedUrl = null;
    /**
     * Copied from rootActivity.isAppReady; without a custom layout it hides the image area and
     * buttons and makes layoutAll build the web view.
     */
    private boolean isMemberMode = false;
    /**
     * Combined with shopData.isStoreTokenRequired in loadPageUrl to decide whether the store token
     * header is sent.
     */
    private boolean useStoreToken = false;
    /** メンバ番号を付加フラグ */
    private boolean needsMemberParam = false;
    /** ウェブのサイズ比率 */
    private double webWidthScale = 1.0;
    /** ウェブのサイズアスペクト比 */
    private double webHeightScale = 1.0;
    /** ウェブコンテンツのX座標サイズ位置の比率 */
    private double webLeftRatio = 0.0;
    /** ウェブコンテンツのY座標サイズ位置の比率 */
    private double webTopRatio = 0.0;
    /** カスタムレイアウトフラグ */
    private boolean isCustomLayout = false;

    private NavigationButton memberServiceButton;
    private NavigationButton memberButton;
    private NavigationButton topBanner;
    private NavigationButton nightBanner;
    private NavigationButton companyBanner;
    ImageView imageView;
    ImageView uploadImage;

    /**
     * Row of indicator buttons under the carousel, one per top image; it is created only when
     * showPageControl is true and may stay null.
     */
    private PageControl pageControl;

    /**
     * Address the WebView loads; resolveUrl sets it and loadPageUrl or ensureMemberQuery may
     * append a members parameter to it.
     */
    private String url;
    Resources resources;
    /**
     * Data URI of the launching intent; when it is non-null the app was opened through a QR link
     * and popups hand over to handleQrUri.
     */
    Uri launchUri;
    boolean fromQr = false;
    private float screenWidth = 0;
    /**
     * Square of rootActivity.getDensity(), used to scale fixed design values; with getDensity() at
     * 1.5 it is 2.25, so the 200-unit compact reduction becomes 450 px.
     */
    float densityScale;
    /**
     * Shared click animation; every click handler replaces its listener before starting it, so
     * only the action of the button clicked last runs when the animation ends.
     */
    Animation buttonAnimation;
    final Handler uiHandler = new Handler();
    DisplayMetrics displayMetrics;
    /**
     * Default picture of the upload slot, also used as the Glide placeholder and restored when the
     * user clears the chosen image; recycled in onDestroy.
     */
    Bitmap uploadBitmap;

    /**
     * Started by bindStartupDialog; showPointDialog cancels it so its onFinish cannot close the
     * popup that replaces the startup one.
     */
    CountDownTimer countDownTimer = null;

    /**
     * Acts only on ACTION_DOWN of the back key: it steps back through web history and consumes the
     * key, or finishes the activity when there is no history while still returning false.
     */
    private boolean handleBackKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                } else {
                    rootActivity.finish();
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tag identifies this screen in navigateTo and handleMove calls and in log output.
        tag = "TopFragment";

        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        screenWidth = rootActivity.getScale();
        // Density is squared here, matching the scale factor the layout methods compute locally.
        densityScale = rootActivity.getDensity() * rootActivity.getDensity();
        displayMetrics = getResources().getDisplayMetrics();

        // rootActivity is already dereferenced on the lines above, so this guard only groups the
        // setup that follows.
        if (rootActivity != null) {
            rootActivity.hasPendingNav = false;
            rootActivity.clearPendingFlag();

            // 直前の画面の左右アイコン設定を引き継ぐ
            Bundle bundle = this.getArguments();
            // The arguments carry the header's left and right icon states from the previous
            // screen; they are applied to homeFragment now and stored for onResume.
            rootActivity.callCount = 0;
            if (bundle != null && rootActivity.homeFragment != null) {
                leftNavigation = bundle.getInt("LEFT_NAVIGATION");
                rootActivity.homeFragment.setLeftIconState(leftNavigation);
                rootActivity.homeFragment.setLeftClickListener(leftNavigation);

                rightNavigation = bundle.getInt("RIGHT_NAVIGATION");
                rootActivity.homeFragment.setRightIconState(rightNavigation);
                rootActivity.homeFragment.setRightClickListener(rightNavigation);
            }
            // Makes the content fragment visible unless the activity is already finishing.
            if (rootActivity.contentFragment != null && !rootActivity.isFinishing())
                rootActivity.setContentFragmentVisible(true);
            showHeader = rootActivity.isLoadingFlag;

            isMemberMode = rootActivity.isAppReady;
            isCompact = rootActivity.errorShown;

            // A web footer forces compact mode so web content and buttons leave room for both the
            // footer and the content fragment's footer.
            if (RootActivityImpl.appConfig.webFooterEnabled) {
                isCompact = true;
                hasFooter = true;
            }
            if (RootActivityImpl.appConfig.webBottomBarEnabled) {
                hasBottomBar = true;
            }

            // Custom layout copies every geometry ratio from the shared configuration; these
            // ratios multiply screen width or usable height later, so 0.5 means half of that size.
            isCustomLayout = RootActivityImpl.customLayout.enabled;
            if (isCustomLayout) {
                // Custom layout
                hasTopRoom = RootActivityImpl.customLayout.hasTopRoom;
                useWideLayout = RootActivityImpl.customLayout.useWideLayout;
                showButtons = RootActivityImpl.customLayout.showButtons;
                imageScale = RootActivityImpl.customLayout.imageScale;
                imageRatio = RootActivityImpl.customLayout.imageRatio;
                imageOffset = RootActivityImpl.customLayout.imageOffset;
                itemOffset = RootActivityImpl.customLayout.itemOffset;
                isLandscapeLike = RootActivityImpl.customLayout.isLandscapeLike;
                showPageControl = RootActivityImpl.customLayout.showPageControl;

                webWidthScale = RootActivityImpl.customLayout.webWidthScale;
                webHeightScale = RootActivityImpl.customLayout.webHeightScale;
                webLeftRatio = RootActivityImpl.customLayout.webLeftRatio;
                webTopRatio = RootActivityImpl.customLayout.webTopRatio;
            } else if (isMemberMode) {
                hasTopRoom = false;
                showButtons = false;
            }
        }
    }

    // ビューの初期化をしている箇所
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs on every view creation, including when the cached rootLayout is reused, so storage
        // paths always match the current appId.
        rootActivity.initStoragePaths(rootActivity.appId, AppSettings.getInstance(getContext()).getStoragePath(rootActivity.appId));
        // With no container the fragment has no UI to show, and nothing below runs, including the
        // startup point request.
        if (container == null) return null;
        // A View can have only one parent, so the cached layout is removed from the old container
        // before being returned; layout and point requests are not repeated on reuse.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }
        if (rootLayout == null) {
            // Inflated with a null parent because the container attaches it; the button press
            // animation is loaded once here and shared by every button.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_top, null);
            buttonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);

            // run() only posts layoutAll to the main looper, so the actual layout work happens
            // after this method returns and the view is attached.
            new Thread(this).start();
        }

        // The first time a non-empty access token is seen without the saved-login flag, the flag
        // is stored and the home screen is reloaded if a navigation is still pending.
        if (!AppSettings.getInstance(rootActivity).getAccessToken(rootActivity.appId).isEmpty() && !AppSettings.getInstance(rootActivity).isLoginSaved()) {
            AppSettings.getInstance(rootActivity).setLoginSaved(true);
            if (rootActivity.hasPendingNav) {
                rootActivity.reloadHomeScreen();
            }
        }

        // The asynchronous startup point state decides which popup, if any, opens first; see
        // handleStartupPoint.
        MemberPointApi.INSTANCE.fetchPointStartup(dataPointStartup -> {
            return handleStartupPoint((DataPointStartup) dataPointStartup);
        });

        return rootLayout;
    }


    /**
     * WebView placed inside the page's ScrollView that decides per touch whether the parent may
     * take the gesture, so vertical drags can scroll either the page or the outer screen.
     */
    public class TopWebView extends WebView {
        private float currentY;
        private float previousY;

        public TopWebView(Context ctx) {
            super(ctx);
        }

        @Override
        protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            // Over-scrolling keeps the gesture with the WebView instead of handing it to the
            // ScrollView.
            requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                // Every new touch first claims the gesture for the WebView; ACTION_MOVE then
                // decides whether to release it.
                case MotionEvent.ACTION_DOWN:
                    requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only the previous and current Y of the gesture are compared, so direction is
                    // judged from the last two move events.
                    previousY = currentY;
                    currentY = event.getY();

                    // When the finger moves down and the page is already scrolled to its end
                    // (scrollY plus view height reaches the scroll range), the outer ScrollView
                    // may intercept the gesture.
                    if (currentY > previousY) {
                        if (webView.getScrollY() + this.getHeight() >= webView.computeVerticalScrollRange()) {
                            requestDisallowInterceptTouchEvent(false);
                        } else {
                            requestDisallowInterceptTouchEvent(true);
                        }
                    } else if (0.0f >= webView.getScaleY()) {
                        requestDisallowInterceptTouchEvent(false);
                    } else {
                        requestDisallowInterceptTouchEvent(true);
                    }
                    break;
            }

            return super.onTouchEvent(event);
        }
    }


    /**
     * Callback for requestStartupPoints; the response is not used.
     */
    private static Unit ignorePoint(DataStartupPoint ignored) {
        return null;
    }


    /**
     * Takes exactly one branch in priority order: birthday popup, startup popup, QR link from the
     * launching intent, otherwise the message list; both point popups need a network connection
     * and show an exit dialog without one.
     */
    private Unit handleStartupPoint(DataPointStartup response) {
        // Set before any branch so a later showMessagesAsync call from a popup close handler sees
        // the same list.
        pointTypes = Arrays.asList("1");
        if (response.isBirthdayPoint()) {
            boolean networkAvailable = CommonMethod.isNetworkAvailable(rootActivity);
            if (!(networkAvailable))
            {
                String title = getResources().getString(R.string.dialog_error_title);
                String message = getResources().getString(R.string.communication_can_not_performed);
                String button = getResources().getString(R.string.dialog_button_close);
                rootActivity.showExitDialog(title, message, button);
            } else {
                showBirthdayDialog();
            }
        } else if (response.isStartupPoint()) {
            boolean networkAvailable = CommonMethod.isNetworkAvailable(rootActivity);
            if (!(networkAvailable))
            {
                String title = getResources().getString(R.string.dialog_error_title);
                String message = getResources().getString(R.string.communication_can_not_performed);
                String button = getResources().getString(R.string.dialog_button_close);
                rootActivity.showExitDialog(title, message, button);
            } else {
                requestStartupPoint();
            }
        } else if ((this.launchUri = rootActivity.getIntent().getData()) != null) {
            handleQrUri();
        } else {
            showMessagesAsync(getActivity(), pointTypes);
        }
        return null;
    }


    /**
     * Closes any popup in dialogA, then sends the launching link's query to the server and shows
     * the awarded points; returns quietly when the app was not opened through a link.
     */
    final void handleQrUri() {
        dialogA.hide();
        launchUri = rootActivity.getIntent().getData();
        if (launchUri == null) {
            return;
        }
        // Everything after the last '?' is sent; for a link ending in ?a=1&b=2 the query is
        // a=1&b=2, and StringUtils gives an empty string when there is no '?'.
        String query = StringUtils.substringAfterLast(launchUri.toString(), "?");
        if (query == null) {
            return;
        }

        // The response is handled by showQrDialog, which shows a popup or opens the point history.
        MemberPointApi.INSTANCE.fetchQrPoint(rootActivity, query, resp -> {
            return showQrDialog((DataPointQr) resp);
        });
    }

    /**
     * Brightness is reset before hiding so the screen does not stay at maximum after the barcode
     * closes.
     */
    private void onCloseButton(View v) {
        CommonMethod.setMaxBrightnessEnabled(rootActivity, false);
        dialogB.hide();
    }

    /**
     * Fills the barcode popup with the member number encoded in the configured symbology, falling
     * back to CODE_128 when that symbology rejects the content.
     */
    private Unit buildBarcodeDialog(BarcodePointBinding b) {
        b.imgClosePointPopup.setOnClickListener(v -> {
            onCloseButton(v);
        });

        // The membership number is zero-padded to seven digits, so "123" becomes "0000123"; the
        // number must parse as an Integer.
        String code = String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMembershipNumber()));
        // Bar unit in pixels: one dp in pixels, times density squared, divided by scaleFactor2 and
        // truncated; with 1 dp = 3 px, density 1.0 and scaleFactor2 1.0 the unit is 3, giving an
        // 840 × 222 barcode.
        float dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        float widthPx = dip * rootActivity.getDensity() * rootActivity.getDensity();
        int barUnit = (int) (widthPx / rootActivity.scaleFactor2);

        try {
            BarcodeFormat format;
            // isEanBarcode overrides the configured type and always requests EAN-13.
            if (rootActivity.isEanBarcode) {
                format = BarcodeFormat.EAN_13;
            } else {
                // Configured type codes: "1" EAN-13, "2" Codabar, "3" Code 39, anything else Code
                // 128.
                switch (RootActivityImpl.barcodeConfig.getBarcodeType()) {
                    case "1":
                        format = BarcodeFormat.EAN_13;
                        break;
                    case "2":
                        // Codabar needs start and stop characters, which toCodabar adds.
                        code = toCodabar(code);
                        format = BarcodeFormat.CODABAR;
                        break;
                    case "3":
                        format = BarcodeFormat.CODE_39;
                        break;
                    default:
                        format = BarcodeFormat.CODE_128;
                        break;
                }
            }
            // Target size keeps a 280:74 width-to-height ratio scaled by the bar unit.
            int barWidth = barUnit * 280;
            int barHeight = barUnit * 74;
            Bitmap bmp = renderBarcode(code, format, barWidth, barHeight);
            // renderBarcode returns null when the writer rejects content; for example a
            // seven-digit code is not a valid EAN-13 payload, so it is rendered as CODE_128
            // instead.
            if (bmp == null) {
                bmp = renderBarcode(code, BarcodeFormat.CODE_128, barWidth, barHeight);
            }
            b.ivBarcodePoint.setImageBitmap(bmp);
        } catch (WriterException ignored) {
        }

        // Tapping the brightness control raises the screen to maximum for scanning; onCloseButton
        // turns it back off.
        b.ivBrightScreen.setOnClickListener(new SplashClickListener(this));

        return null;
    }

    /**
     * Encodes content with ZXing into a BitMatrix and converts it to an opaque ARGB bitmap,
     * returning null for null content or content the chosen format rejects.
     */
    private Bitmap renderBarcode(String content, BarcodeFormat format, int width, int height)
            throws WriterException {
        if (content == null) {
            return null;
        }

        // A character-set hint is passed only when some character needs it; otherwise hints stay
        // null and the writer uses its default.
        String charset = needsUtf8(content);
        Map<EncodeHintType, Object> hints = null;
        if (charset != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix matrix;

        try {
            // The writer may return a matrix larger than requested when the code needs more
            // modules, so the bitmap below is sized from the matrix, not from width and height.
            matrix = writer.encode(content, format, width, height, hints);
        } catch (IllegalArgumentException ex) {
            // Null here tells buildBarcodeDialog to retry with CODE_128.
            return null;
        }

        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int found = w * h;
        // Row-major pixel buffer: index y × w + x, black for set modules and white otherwise.
        int[] pixels = new int[found];

        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                pixels[row + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Returns "UTF-8" as soon as any character is above 255, that is outside ISO-8859-1, and null
     * when every character fits.
     */
    private static String needsUtf8(CharSequence s) {
        for (int i = 0, len = s.length(); i < len; i++) {
            if (s.charAt(i) > 255) {
                return "UTF-8";
            }
        }
        return null;
    }

    // Codabar needs a start and a stop character (A-D)
    private String toCodabar(String code) {
        // Checks are case-sensitive: "A" is appended unless the code already ends in A–D, then "A"
        // is prepended unless it starts with one, so "0001234" becomes "A0001234A".
        if (!code.substring(code.length() - 1).matches("^[A-D]$")) {
            code = code + "A";
        }
        return !code.substring(0, 1).matches("^[A-D]$") ? "A" + code : code;
    }

    /**
     * Full-screen barcode in its own slot, made non-cancelable so it closes only through its close
     * button.
     */
    public void showBarcodeDialog() {
        dialogB.attach(requireContext(),
                R.style.AlertDialog_AppCompat_FULLSCREEN,
                inflater -> BarcodePointBinding.inflate((LayoutInflater) inflater),
                binding -> buildBarcodeDialog((BarcodePointBinding) binding),
                dialog -> lockDialog((Dialog) dialog)
        );
        dialogB.show();
    }

    private static Unit lockDialogCancel(Dialog dialog) {
        dialog.setCancelable(false);
        return null;
    }

    /**
     * Wires the close button and fills the point text once the birthday point response arrives;
     * the popup first shows without the value.
     */
    private Unit bindBirthdayView(PointBirthdayPopupBinding binding) {
        binding.imgClosePointPopup.setOnClickListener(v -> {
            TopFragment.this.onBirthdayClick(v);
        });

        MemberPointApi.INSTANCE.fetchBirthdayPoint(resp -> {
            return bindBirthdayPoint(binding, (DataPointBirthday) resp);
        });
        return null;
    }

    /**
     * After the birthday popup closes, a QR launch link takes priority; otherwise the popup is
     * hidden and the message list follows, the same continuation as in handleStartupPoint.
     */
    private void onBirthdayClick(View v) {
        launchUri = rootActivity.getIntent().getData();
        if (launchUri != null) {
            handleQrUri();
        } else {
            this.dialogA.hide();
            pointTypes = Arrays.asList("1");
            showMessagesAsync(getActivity(), pointTypes);
        }
    }

    private Unit bindBirthdayPoint(PointBirthdayPopupBinding b, DataPointBirthday response) {
        // The point number goes through a string because formatPoint parses a string.
        String pointEnd = response.getPoint() + "";
        String formatted = this.formatPoint(pointEnd);
        b.txtPointPopup.setText(formatted);
        return null;
    }

    private void onQrClose(View v) {
        dialogA.hide();
    }

    /**
     * Close handler of the default point popup; continues with the QR link or the message list
     * just like onBirthdayClick.
     */
    private void onPointClick(View v) {
        this.launchUri = rootActivity.getIntent().getData();
        if (launchUri != null) {
            handleQrUri();
        } else {
            this.dialogA.hide();
            pointTypes = Arrays.asList("1");
            showMessagesAsync(getActivity(), pointTypes);
        }
    }


    private Unit bindQrCard(DataPointQr response, PointQrBinding b) {
        b.imgClosePointPopup.setOnClickListener(v -> {
            TopFragment.this.onQrClose(v);
        });

        b.txtPointPopup.setText(this.formatPoint(String.valueOf(response.getPoint())));
        return null;
    }

    /**
     * A positive point amount opens the QR point popup; zero or less skips the popup and navigates
     * to the point history screen instead.
     */
    private Unit showQrDialog(DataPointQr response) {
        if (response.getPoint() > 0) {
            dialogA.attach(requireContext(),
                    R.style.AlertDialog_AppCompat_FULLSCREEN,
                    inflater -> PointQrBinding.inflate((LayoutInflater) inflater),
                    binding -> bindQrCard(response, (PointQrBinding) binding),
                    null);
            dialogA.show();
        } else {
            rootActivity.navigateTo(tag, "move_history_point", null);
        }

        return null;
    }


    /**
     * Closing the startup popup first fires a startup point request whose response is ignored,
     * then continues with the QR link (setting fromQr) or the message list.
     */
    private void onStartupClick(View v) {
        requestStartupPoints();

        this.launchUri = rootActivity.getIntent().getData();
        if (launchUri != null) {
            fromQr = true;
            handleQrUri();
        } else {
            this.dialogA.hide();
            pointTypes = Arrays.asList("1");
            showMessagesAsync(getActivity(), pointTypes);
        }
    }

    /**
     * Handler of the receive-points label in the startup popup: if the response still marks a
     * startup point and the network is up, the default point popup replaces the startup popup.
     */
    private Unit handleStartupNoPoint(DataPointStartup response) {
        if (response.isStartupPoint()) {
            boolean available = CommonMethod.isNetworkAvailable(rootActivity);
            if (!available) {
                String title = getResources().getString(R.string.dialog_error_title);
                String message = getResources().getString(R.string.communication_can_not_performed);
                String label = getResources().getString(R.string.dialog_button_close);
                rootActivity.showExitDialog(title, message, label);
            } else {
                showPointDialog();
            }
        }
        return null;
    }

    private Unit bindStartupDialog(DataPointStartup response, PointTopPopupBinding b) {
        TextFieldStyles.applyDeleteTextStyle(rootActivity, b.txtReceivePoints);
        b.imgClosePointPopup.setOnClickListener(v -> {
            TopFragment.this.onStartupClick(v);
        });

        // Debounced so repeated taps do not open the default popup more than once; the response
        // captured when the popup was built is passed along.
        ButtonClickHelperKt.setOnDebouncedClick(b.txtReceivePoints, requireActivity(), false, () -> {
            return handleStartupNoPoint(response);
        });

        // Counts down 11 seconds, updating every second; SplashCountdownTimer closes the popup at
        // the end unless the receive label was hidden.
        countDownTimer = new SplashCountdownTimer(this, 11000L, 1000L, b).start();
        return null;
    }


    /**
     * Sends the startup point request for its server-side effect only; the response goes to
     * ignorePoint.
     */
    final void requestStartupPoints() {
        MemberPointApi.INSTANCE.fetchStartupPoint(resp -> {
            return ignorePoint((DataStartupPoint) resp);
        });
    }

    /**
     * Only a response marked as a startup point opens the popup; otherwise nothing is shown.
     */
    private Unit showStartupDialog(DataPointStartup response) {
        if (response.isStartupPoint()) {
            dialogA.attach(requireContext(),
                    R.style.AlertDialog_AppCompat_FULLSCREEN,
                    inflater -> PointTopPopupBinding.inflate((LayoutInflater) inflater),
                    binding -> bindStartupDialog(response, (PointTopPopupBinding) binding),
                    dialog -> setupViewPagerDialog((Dialog) dialog));
            dialogA.show();
        }
        return null;
    }

    /**
     * Tapping the point image closes the popup and opens the response's destination in the in-app
     * web screen, with ACCESS set to "1".
     */
    private void openPointPage(DataStartupPoint response, View v) {
        this.dialogA.hide();
        String url = response.getDestination();
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);
        bundle.putString("ACCESS", "1");
        callback.navigateTo(tag, "move_web", bundle);
    }


    /**
     * Image-loader callback for the default popup: with an image it shows the image, layout and
     * close button and makes the image open the destination; without one it hides the title and
     * still reveals the rest, and the progress indicator is hidden in both cases.
     */
    private void showPointImage(PointDefaultPopupBinding b, DataStartupPoint response, Bitmap bitmap,
                                String ignored) {
        if (bitmap != null) {
            // Images taller than 750 px cap the scroll card at 80% of screen height, e.g. 1600 px
            // on a 2000 px display, so the popup fits on screen.
            if (bitmap.getHeight() > 750) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int targetHeight = (int) (dm.heightPixels * 0.8);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        targetHeight);
                params.gravity = Gravity.CENTER;
                b.scrollCardView.setLayoutParams(params);
            }
            b.imgClosePointPopup.setVisibility(View.VISIBLE);

            b.pointPopupLinerLayout1.setVisibility(View.VISIBLE);
            b.imgShowPoint.setImageBitmap(bitmap);
            b.progressShow.setVisibility(View.GONE);
            b.pointPopupRelativeLayout.setVisibility(View.VISIBLE);
            b.imgClosePointPopup.setVisibility(View.VISIBLE);
            b.imgShowPoint.setOnClickListener(v -> {
                TopFragment.this.openPointPage(response, v);
            });
        } else {
            b.imgTitle.setVisibility(View.GONE);
            b.pointPopupLinerLayout1.setVisibility(View.VISIBLE);
            b.progressShow.setVisibility(View.GONE);
            b.pointPopupRelativeLayout.setVisibility(View.VISIBLE);
            b.imgClosePointPopup.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Starts the image download (the image file id serves as both arguments) and sets the point
     * text at once; showPointImage runs when the download finishes.
     */
    private Unit bindStartupPoint(PointDefaultPopupBinding b, DataStartupPoint response) {
        PalletImageLoader loader =
                new PalletImageLoader(this.requireActivity());
        loader.setCallback((bmp, name) -> showPointImage(b, response, bmp, name));
        loader.loadImage(rootActivity, "" + response.getImageFileId(),
                "" + response.getImageFileId());

        String pointEnd = "" + response.getPoint();
        String formatted = this.formatPoint(pointEnd);
        b.txtPointPopup.setText(formatted);
        return null;
    }

    /**
     * The default popup fetches the startup point again and fills itself from that response, not
     * from the one that opened the startup popup.
     */
    private Unit bindStartupCard(PointDefaultPopupBinding b) {
        b.imgClosePointPopup.setOnClickListener(v -> {
            TopFragment.this.onPointClick(v);
        });

        MemberPointApi.INSTANCE.fetchStartupPoint(resp -> {
            return bindStartupPoint(b, (DataStartupPoint) resp);
        });
        return null;
    }

    private static Unit styleDialogCenter(Dialog dialog) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // Clearing FLAG_DIM_BEHIND keeps the screen behind the popup undimmed.
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(layoutParams);
        dialog.setCancelable(false);
        return null;
    }

    /**
     * Replaces the startup popup with the default point popup; countDownTimer must already have
     * been started by bindStartupDialog, and cancelling it stops its onFinish from closing the new
     * popup in the shared slot.
     */
    public void showPointDialog() {
        dialogA.hide();
        countDownTimer.cancel();
        dialogA.attach(requireContext(),
                R.style.AlertDialog_AppCompat_FULLSCREEN,
                inflater -> PointDefaultPopupBinding.inflate((LayoutInflater) inflater),
                binding -> bindStartupCard((PointDefaultPopupBinding) binding),
                dialog -> styleDialogCenter((Dialog) dialog)
        );
        dialogA.show();
    }


    /**
     * Startup popup window: anchored to the bottom, as wide as rootActivity.getScale(), undimmed
     * and non-cancelable.
     */
    private Unit setupViewPagerDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = (int) (rootActivity.getScale());
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(layoutParams);
        dialog.setCancelable(false);
        return null;
    }


    /**
     * Hides whatever dialogA shows before attaching the birthday popup to the same slot.
     */
    public void showBirthdayDialog() {
        dialogA.hide();
        dialogA.attach(requireContext(),
                R.style.AlertDialog_AppCompat_FULLSCREEN,
                inflater -> PointBirthdayPopupBinding.inflate((LayoutInflater) inflater),
                binding -> bindBirthdayView((PointBirthdayPopupBinding) binding),
                dialog -> lockDialogCancel((Dialog) dialog)
        );
        dialogA.show();
    }

    private static Unit lockDialog(Dialog dialog) {
        dialog.setCancelable(false);
        return null;
    }

    /**
     * Static nested class holding an explicit reference to the fragment, so it can hide dialogA
     * when time runs out.
     */
    private static class SplashCountdownTimer extends CountDownTimer {

        private final PointTopPopupBinding binding;
        private final TopFragment outer;

        public SplashCountdownTimer(TopFragment outer, long millisInFuture, long countDownInterval,
                                    PointTopPopupBinding binding) {
            super(millisInFuture, countDownInterval);
            this.outer = outer;
            this.binding = binding;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 5400 ms remaining shows "5".
            binding.txtTimer.setText(String.valueOf(millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Closes the popup only while the receive-points label is still visible.
            if (binding.txtReceivePoints.getVisibility() == View.VISIBLE) {
                outer.dialogA.hide();
            }
        }
    }

    /**
     * Static listener with an explicit fragment reference; it only switches the screen to maximum
     * brightness.
     */
    private static class SplashClickListener implements View.OnClickListener {

        private final TopFragment outer;

        SplashClickListener(TopFragment outer) {
            this.outer = outer;
        }

        @Override
        public void onClick(View v) {
            CommonMethod.setMaxBrightnessEnabled(outer.rootActivity, true);
        }
    }

    /**
     * Appends members=<seven-digit number> when the URL contains any of the three configured keys
     * and a member number exists; "…/page?x=1" with number 42 becomes
     * "…/page?x=1&members=0000042", and an existing members parameter is left alone.
     */
    public void ensureMemberQuery() {

        urlKeyOne = RootActivityImpl.appConfig.getUrlKeyOne();
        urlKeyTwo = RootActivityImpl.appConfig.getUrlKeyTwo();
        urlKeyThree = RootActivityImpl.appConfig.getUrlKeyThree();
        if (url.contains(urlKeyOne) || url.contains(urlKeyTwo) || url.contains(urlKeyThree)) {

            if (RootActivityImpl.memberInfo.getMembershipNumber().equals("")) {
                return;
            }
            // Recorded so loadPageUrl reattaches webViewClient after loading.
            needsMemberParam = true;

            String memberstr = String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMembershipNumber()));

            if (url.contains("?") && !url.contains("?members") && !url.contains("&members")) {
                url = url + "&members=" + memberstr;
            } else if (!url.contains("?") && !url.contains("?members")) {
                url = url + "?members=" + memberstr;
            }
        }
    }

    /**
     * Returns false when PackageManager throws NameNotFoundException for the package.
     */
    public boolean isAppInstalled(String packageName) {
        PackageManager pm = rootActivity.getPackageManager();
        boolean installed = false;
        try {
            // 端末にインストール済みのアプリ情報が取得できる
            // アプリがない場合はNameNotFoundException発生
            ApplicationInfo applicationInfo = null;
            applicationInfo = pm.getApplicationInfo(packageName, 0);
            installed = (applicationInfo != null);
        } catch (PackageManager.NameNotFoundException e) {

        }

        return installed;
    }

    /**
     * Skips the request while the stored point-pending flag for this appId is set; otherwise a
     * startup-point response opens the startup popup.
     */
    public void requestStartupPoint() {
        if (!AppSettings.getInstance(rootActivity.getApplicationContext()).isPointPending(rootActivity.appId)) {
            MemberPointApi.INSTANCE.fetchPointStartup(resp -> {
                return showStartupDialog((DataPointStartup) resp);
            });
        }
    }

    /**
     * Parses the value and groups thousands with no decimals, so "1234567" becomes "1,234,567";
     * DecimalFormat rounds half to even, so "1234.5" gives "1,234", and a non-numeric value throws
     * NumberFormatException.
     */
    private String formatPoint(String value) {
        double valueDouble = Double.parseDouble(value);
        DecimalFormat conversion = new DecimalFormat("###,###,###");
        return conversion.format(valueDouble);
    }

    /**
     * Restores the URL saved in resolveUrl, which excludes any members parameter appended later,
     * so loadPageUrl can add it again without repeating it.
     */
    public void reloadWebView() {
        if (webView == null) {
            return;
        }
        if (savedUrl != null) {
            url = savedUrl;
        }
        loadPageUrl();
    }

    // Pages through the top images; with more than two images the adapter repeats the first one at the end
    public void scheduleAutoScroll(final ViewPager viewPagerInner) {
        // Each tick moves the pager one step and schedules a new tick, forming a loop until
        // cancelAutoScroll or onDestroy removes the pending runnable.
        autoScrollTask = new Runnable() {
            @Override
            public void run() {
                isAutoScrolling = true;
                int currentItem = viewPagerInner.getCurrentItem();
                int wrapCap = pageTotal + 1;
                loopLimit = wrapCap;
                // With exactly two images no copy is appended: pages go 0, 1, then pageIndex wraps
                // from 2 to 0 and the pager animates back to page 0 over 500 ms.
                if (pageTotal == 2) {
                    if (pageIndex == pageTotal) {
                        pageIndex = 0;
                    }
                    if (scroller != null) scroller.setDuration(500);
                    viewPagerInner.setCurrentItem(pageIndex++, true);
                    viewPagerInner.setOnPageChangeListener(pageChangeListener);
                } else {
                    // Resyncs pageIndex after the user moved the pager: if the current page is
                    // ahead (and not the copy page) or more than one page behind, the next target
                    // becomes current + 1.
                    if (currentItem > pageIndex && currentItem != wrapCap - 1) {
                        pageIndex = currentItem + 1;
                    } else if (currentItem < pageIndex - 1) {
                        pageIndex = currentItem + 1;
                    }

                    // Standing on the copy of the first image, the move to page 0 gets zero
                    // duration so the jump is invisible; other moves animate over 500 ms.
                    if (currentItem == wrapCap - 1) {
                        if (scroller != null) scroller.setDuration(0);
                    } else {
                        if (scroller != null) scroller.setDuration(500);
                    }

                    viewPagerInner.setCurrentItem(pageIndex, true);
                    viewPagerInner.setOnPageChangeListener(pageChangeListener);

                    pageIndex++;
                    // Three images give four pages: targets 0, 1, 2, then 3 (the copy); pageIndex
                    // reaches 4, equals loopLimit, and resets to 0, so the next tick jumps from 3
                    // to 0 instantly.
                    if (pageIndex >= loopLimit) {
                        if (scroller != null) scroller.setDuration(0);

                        pageIndex = 0;
                    }
                }
                scheduleAutoScroll(viewPagerInner);
            }

        };
        // The first move after a reset waits only 550 ms; later moves use the configured interval.
        if (pageIndex == 0) {
            scrollDelay = 550;
        } else {
            scrollDelay = rootActivity.autoScrollInterval;
        }
        handler.postDelayed(autoScrollTask, scrollDelay);
    }

    @Override
    public void onPageSelected(int index) {
        viewPager.setCurrentItem(index - 1);
    }

    /**
     * Keeps the page indicator in step with the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // Pageのスクロール状態が変わった場合に呼び出される。
            // stateには3つの状態(SCROLL_STATE_IDLE:静止、SCROLL_STATE_DRAGGING:ドラッグ中、SCROLL_STATE_SETTLING:指が離れた時)が渡される。
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    // On idle the indicator follows the current page, except in the recruit
                    // layout.
                    if (!rootActivity.isRecruitLayout && pageControl != null) {
                        pageControl.setSelectedControl(viewPager.getCurrentItem());
                    }
                    break;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Pageがスクロールされた場合
            // positionには現在のページ位置、positionOffsetにはページの位置オフセット(0~1の間の値)、positionOffsetPixelsにはピクセル単位でのオフセットが渡される。
        }

        @Override
        public void onPageSelected(int position) {
            // 選択されたPageが切り替わった時に呼び出される。
            // positionには新しく選ばれたページの位置が渡される。
            if (pageControl != null) {
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }

    };

    /**
     * Clears every pending callback on handler, which here carries only auto-scroll ticks.
     */
    public void cancelAutoScroll() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on the worker thread started in onCreateView and only posts the layout work to the main
     * thread.
     */
    @Override
    public void run() {
        try {

            Handler notifier = new Handler(Looper.getMainLooper());
            notifier.post(new Runnable() {
                @Override
                public void run() {
                    // By the time the post runs the fragment may be detached or its activity gone;
                    // the layout is skipped in that case.
                    if (isDetached() || getActivity() == null) {
                        return;
                    }
                    // layoutAll must come first because bindFooterButtons and the messages rely on
                    // the views it creates.
                    layoutAll();
                    bindFooterButtons();
                    rootActivity.setLoadingDialog(false);
                    // Messages are shown from here only once the activity reports it is
                    // initialized.
                    if (rootActivity.isInitialized) {
                        pointTypes = Arrays.asList("1");
                        showMessagesAsync(getActivity(), pointTypes);
                    }
                }
            });

        } catch (Exception ex) {

        }
    }

    /**
     * Chooses headers by destination: the platform URL gets client id and secret headers, a
     * required store token is sent as a header, and otherwise a members parameter may be appended;
     * an empty or null URL loads nothing.
     */
    private void loadPageUrl() {
        if (url != null && !url.equals("")) {
            if (url.equals(RootActivityImpl.shopData.getPlatformUrl())) {
                String clientId = RootActivityImpl.shopData.getClientId();
                String clientSecret = RootActivityImpl.shopData.getClientSecret();
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Pallet-Client-Id", clientId);
                headers.put("X-Pallet-Client-Secret", clientSecret);
                webView.loadUrl(url, headers);
            } else if (RootActivityImpl.shopData.isStoreTokenRequired() && useStoreToken) {

                String storeToken = AppSettings.getInstance(getContext()).getAccessToken(rootActivity.appId);

                Map<String, String> headers = new HashMap<>();
                headers.put("X-BizPalletStore-Token", storeToken);
                // With an empty store token the member parameter is tried as well, so the page can
                // still identify the member.
                if ("".equals(storeToken)) {
                    ensureMemberQuery();
                }
                webView.loadUrl(url, headers);
            } else {
                if (rootActivity.memberParamEnabled) {
                    if (RootActivityImpl.memberInfo.getMembershipNumber().equals("")) {
                        ensureMemberQuery();
                    } else {
                        // Appends with & when the URL already has a query and ? otherwise: "…/top"
                        // with number 42 becomes "…/top?members=0000042"; an existing members
                        // parameter is left as is.
                        String memberNo = String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMembershipNumber()));
                        if (!url.contains("&members") && !url.contains("?members")) {
                            url = url + (url.contains("?") ? "&" : "?") + "members=" + memberNo;
                        }
                    }
                }
                webView.loadUrl(url);

                if (needsMemberParam) {
                    webView.setWebViewClient(webViewClient);
                }
            }
        }
    }

    /**
     * Handles page-finish button states, certificate errors and link routing for the embedded
     * page.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        // Enables the footer back and forward buttons according to web history; their state-list
        // drawables then switch to the matching images.
        @Override
        public void onPageFinished(WebView view, String url) {

            ImageButton back;
            ImageButton forward;
            if (view.canGoBack()) {
                back = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button1);
                back.setEnabled(true);
            } else {
                back = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button1);
                back.setEnabled(false);
            }
            if (view.canGoForward()) {
                forward = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button2);
                forward.setEnabled(true);
            } else {
                forward = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button2);
                forward.setEnabled(false);
            }

            // Only on releases before KitKat the web view is brought to the front of its parent
            // after each load.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                view.bringToFront();
            }

        }

        // For security warning
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.ofuro_search_security_title);
            builder.setMessage(R.string.ofuro_search_security_warning);
            builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    rootActivity.navigateTo(tag, "page_back", null);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // http and https links stay in the WebView (false); every other scheme is handled here and
        // the load is consumed (true), even when opening it fails.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                if (url.startsWith("intent:")) {
                    // intent: links are opened only when a fixed app package is installed;
                    // otherwise its store listing opens, first by market URI and, when nothing
                    // handles that, by the store's web page.
                    if (TopFragment.this.isAppInstalled("jp.naver.line.android")) {
                        try {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            // Clearing component and selector and adding BROWSABLE limits the
                            // parsed intent to activities that accept browsable links.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            TopFragment.this.getActivity().startActivity(intent);
                        } catch (URISyntaxException e) {
                        } catch (ActivityNotFoundException e) {
                        }
                    } else {
                        try {
                            TopFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android")));
                        } catch (ActivityNotFoundException e) {
                            TopFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
                        }
                    }
                } else {
                    // Other schemes go to any app that can view them; failures are ignored.
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        view.getContext().startActivity(intent);
                        return true;
                    } catch (Exception e) {
                    }
                }
                return true;
            } else {
                return false;
            }
        }

    };

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // 1006 is the request code used by the upload image's picker; the chosen URI is stored and
        // loaded with Glide without disk caching, showing the default bitmap until it arrives.
        if (reqCode == 1006) {
            try {
                final Uri uri = data.getData();
                if (uri == null)
                    return;
                final String imagePath = uri.toString();
                AppSettings.getInstance(getActivity()).setUploadImagePath(imagePath);
                Glide.with(getContext())
                        .load(imagePath)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(new BitmapDrawable(getContext().getResources(), uploadBitmap)).into(uploadImage);
            } catch (Exception e) {
                Timber.tag(tag).e(e, "Exception occurred:");
            }

        }
    }


    /**
     * 各種インスタンスの解放処理
     */
    @Override
    public void onDestroy() {

        if (webView != null) {
            // Loading is stopped and clients detached before destroy so no callbacks reach the
            // fragment during teardown.
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
        if (webViewClient != null) webViewClient = null;


        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }

        if (uploadImage != null) {
            uploadImage.setOnClickListener(null);
            uploadImage.setImageDrawable(null);
            uploadImage.setBackgroundDrawable(null);
            uploadImage = null;
        }

        // Recycled only after uploadImage has dropped its drawable, so no view draws the freed
        // bitmap.
        if (uploadBitmap != null) {
            uploadBitmap.recycle();
            uploadBitmap = null;
        }


        if (pageControl != null) {
            pageControl.release();
            pageControl = null;
        }

        if (navButton1 != null) {
            navButton1.setOnClickListener(null);
            navButton1.reset();
            navButton1 = null;
        }
        if (navButton2 != null) {
            navButton2.setOnClickListener(null);
            navButton2.reset();
            navButton2 = null;
        }
        if (navButton3 != null) {
            navButton3.setOnClickListener(null);
            navButton3.reset();
            navButton3 = null;
        }
        if (navButton4 != null) {
            navButton4.setOnClickListener(null);
            navButton4.reset();
            navButton4 = null;
        }
        if (navButton5 != null) {
            navButton5.setOnClickListener(null);
            navButton5.reset();
            navButton5 = null;
        }


        if (cardClickListener != null) cardClickListener = null;

        if (topBanner != null) {
            topBanner.setBackgroundDrawable(null);
            topBanner.reset();
            topBanner = null;
        }
        if (nightBanner != null) {
            nightBanner.setBackgroundDrawable(null);
            nightBanner.reset();
            nightBanner = null;
        }
        if (companyBanner != null) {
            companyBanner.setBackgroundDrawable(null);
            companyBanner.reset();
            companyBanner = null;
        }
        if (memberServiceButton != null) {
            memberServiceButton.setBackgroundDrawable(null);
            memberServiceButton.reset();
            memberServiceButton = null;
        }
        if (memberButton != null) {
            memberButton.setBackgroundDrawable(null);
            memberButton.reset();
            memberButton = null;
        }

        if (scroller != null) scroller = null;


        if (pagerAdapter != null) {
            pagerAdapter.release();
            pagerAdapter = null;
        }

        // Touch, page-change and adapter references are cleared so the pager no longer calls into
        // this fragment.
        if (viewPager != null) {
            viewPager.setOnTouchListener(null);
            viewPager.setOnPageChangeListener(null);
            viewPager.setAdapter(null);
            viewPager = null;
        }


        if (pageChangeListener != null) pageChangeListener = null;

        // Removes the one pending tick; since each tick posts its successor and stores it here,
        // this stops the loop.
        if (autoScrollTask != null) {
            handler.removeCallbacks(autoScrollTask);
            autoScrollTask = null;
        }


        if (rootLayout != null) {
            rootLayout.setBackgroundDrawable(null);
            rootLayout.setBackground(null);
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        // isTopActive is cleared after the superclass finishes destroying.
        super.onDestroy();

        RootActivityImpl.isTopActive = false;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Detaches the cached layout from its parent so the next onCreateView can add it to a new
     * container.
     */
    @Override
    public void onDestroyView() {

        // Marks the top screen as no longer visible before the view goes away.
        rootActivity.isTopVisible = false;

        super.onDestroyView();

        if (rootLayout != null) {

            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        rootActivity.initStoragePaths(rootActivity.appId, AppSettings.getInstance(getContext()).getStoragePath(rootActivity.appId));

        if (rootActivity != null) {
            // Each resume scrolls the page back to the top.
            ScrollView scrollView1 = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
            scrollView1.fullScroll(ScrollView.FOCUS_UP);
            rootActivity.hasPendingNav = false;
            rootActivity.clearPendingFlag();

            rootActivity.updateLayout();
            rootActivity.isTopVisible = true;
            rootActivity.isSubScreenShown = false;
            rootActivity.isPopupShown = false;
            rootActivity.callCount = 0;

            if (rootActivity.homeFragment != null) {

                // A stored navigation value of zero or more is applied through the side-icon API;
                // a negative one resets the left icon and listener to state 0.
                if (leftNavigation >= 0) {
                    rootActivity.homeFragment.setSideIcon(leftNavigation, 0);
                    rootActivity.homeFragment.setSideClickAction(leftNavigation, 0);
                } else {
                    rootActivity.homeFragment.setLeftIconState(0);
                    rootActivity.homeFragment.setLeftClickListener(0);
                }

                if (rightNavigation >= 0) {
                    // The right icon is shown only when the activity has right navigation and it
                    // is not hidden; otherwise state 4 is applied.
                    if (rootActivity.hasRightNavigation && !rootActivity.rightNavigationHidden) {
                        rootActivity.homeFragment.setSideIcon(rightNavigation, 1);
                        rootActivity.homeFragment.setSideClickAction(rightNavigation, 1);
                    } else {
                        rootActivity.homeFragment.setRightIconState(4);
                        rootActivity.homeFragment.setRightClickListener(4);
                    }
                } else {
                    rootActivity.homeFragment.setRightIconState(0);
                    rootActivity.homeFragment.setRightClickListener(0);
                }

                rootActivity.setNavigationEnabled(showHeader);
            }

            if (rootActivity.contentFragment != null) {
                // With the bottom bar the content fragment's footer is hidden; otherwise a HOME
                // footer is added and its visibility follows isCompact.
                if (hasBottomBar) {
                    rootActivity.setContentFragmentVisible(false);
                } else {
                    rootActivity.addNavigationFooter("HOME,", null);
                    rootActivity.setContentFragmentVisible(isCompact);
                }
            }


            rootActivity.isPendingReload = false;

            // The card refresh runs once per request: needsReload is cleared before the adapter
            // refreshes.
            if (RootActivityImpl.appInfo.isOrixSolvaRenOn() && rootActivity.needsReload) {
                rootActivity.needsReload = false;
                if (pagerAdapter != null) pagerAdapter.refreshOricoCard();
            }

            // Analytics
            AnalyticsLogger.logScreenView(rootActivity.getAnalytics(), getString(R.string.ga_top),
                    getClass().getName());

        }

        // The web page is loaded again on every resume, picking up changes in member number or
        // token.
        if (webView != null) {
            loadPageUrl();
        }

    }


    /**
     * Picks the start URL in priority order: override URL, platform URL (platform home or payment
     * state), home URL, home URL with top-URL fallback, then the current shop's top URL; then
     * builds the web view, sizes it and adds it to the frame.
     */
    void resolveUrl() {
        String status = RootActivityImpl.paymentState.resolveState(RootActivityImpl.shopData.getPaymentStatus());
        if (RootActivityImpl.customLayout.getOverrideUrl() != null) {
            url = RootActivityImpl.customLayout.getOverrideUrl();
        } else if (RootActivityImpl.shopData.isPlatformHome() || status.equals("Payment")) {
            url = RootActivityImpl.shopData.getPlatformUrl();
        } else if (RootActivityImpl.shopData.getHomeType().equals("1") || RootActivityImpl.shopData.isCustomHome()) {
            url = RootActivityImpl.shopData.getHomeUrl();
        } else if (RootActivityImpl.shopData.hasHomeUrl() == true) {
            url = RootActivityImpl.shopData.getHomeUrl();
            if (url == null || url.equals("")) {
                url = RootActivityImpl.currentShop.getTopUrl();
            }
        } else {
            url = RootActivityImpl.currentShop.getTopUrl();
        }
        // Snapshot taken before loadPageUrl may append a members parameter; reloadWebView restores
        // from it.
        savedUrl = url;

        ScrollView pageFrame = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) pageFrame.findViewById(R.id.top_frame);

        webView = new TopWebView(getActivity());
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

                String title = TopFragment.this.getActivity().getResources().getString(R.string.dialog_geolocation_title);
                String message = TopFragment.this.getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String positive = TopFragment.this.getActivity().getResources().getString(R.string.dialog_button_yes);
                String negative = TopFragment.this.getActivity().getResources().getString(R.string.dialog_button_no);
                new android.app.AlertDialog.Builder(TopFragment.this.getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show()
                        .setCancelable(false);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {

                String title = TopFragment.this.getActivity().getResources().getString(R.string.dialog_error_title);
                String message = TopFragment.this.getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String button = TopFragment.this.getActivity().getResources().getString(R.string.dialog_button_close);
                CommonMethod.showCenteredAlert(TopFragment.this.getActivity(), title, message, button);
            }
        });


        // The back-key handler is attached only when back-key support is enabled in the
        // configuration.
        if ((RootActivityImpl.appConfig.isBackKeyEnabled())) {
            webView.setOnKeyListener((v, keyCode, event) -> {
                return handleBackKey(v, keyCode, event);
            });
        }
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        String webAgentSetting = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(webAgentSetting + " PalletApp");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Before Android N a geolocation database path under the app's localstorage directory is
        // set, creating it if needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File database = getActivity().getDir("localstorage", 0);
            if (!database.exists()) database.mkdirs();
            webView.getSettings().setGeolocationDatabasePath(database.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);
        // Loading starts before the layout parameters are applied; the view is sized below.
        loadPageUrl();
        webView.setScrollContainer(true);

        // Space kept free below the web view: 200 design units in compact mode, or with a footer
        // its height plus 25 dp plus the header bar; with 1 dp = 3 px that middle term is 150 − 75
        // = 75 px.
        float heightConfigCompact = 200.0f * densityScale;
        if (hasFooter) {
            DisplayMetrics dm = resources.getDisplayMetrics();
            int dp25 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, dm);
            int dp50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm);
            heightConfigCompact = (int) rootActivity.contentFragment.getFooterHeight() + (dp50 - dp25) + rootActivity.homeFragment.getBarHeight();
        }
        // Width is the screen scale times webWidthScale; height is the remaining height times
        // webHeightScale, e.g. scaleFactor 2000 minus 450 gives 1550 px at ratio 1.0.
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams((int) (rootActivity.getScale() * webWidthScale), (int) ((rootActivity.getScaleFactor() - heightConfigCompact) * webHeightScale));
        webParams.gravity = Gravity.TOP;


        // In the free style or without top room, the top margin is a fraction of the usable
        // height; otherwise the page sits below the 620-unit image area, e.g. 1395 px at
        // densityScale 2.25 plus the ratio offset.
        if (LayoutStyleManager.getInstance(getActivity()).getLayoutStyle() == LayoutStyleManager.LayoutStyle.LAYOUT_STYLE_FREE ||
                !hasTopRoom) {
            if (isCompact) {
                webParams.topMargin = (int) ((rootActivity.getScaleFactor() - (200.0f * densityScale)) * webTopRatio);
            } else {
                webParams.topMargin = (int) (rootActivity.getScaleFactor() * webTopRatio);
            }
        } else {
            float imageAnchor = 620.0f * densityScale;
            webParams.topMargin = (int) imageAnchor + (int) ((rootActivity.getScaleFactor() - (200.0f * densityScale)) * webTopRatio);
        }

        webParams.leftMargin = (int) (rootActivity.getScale() * webLeftRatio);


        webView.setLayoutParams(webParams);
        frameLayout.addView(webView);

    }

    /**
     * One indicator button per top image, added below the carousel in the image frame; indicator
     * taps come back through onPageSelected.
     */
    private void setupPageControl() {
        ScrollView pageFrame = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        LinearLayout webFrame = (LinearLayout) pageFrame.findViewById(R.id.top_image_frame);
        pageControl = new PageControl(getActivity());
        pageControl.setOnPageControlListener(this);
        int pages = RootActivityImpl.shopData.getTopImages().size();
        for (int i = 0; i < pages; i++) {
            pageControl.addDefaultButton();
        }
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        pageControl.setLayoutParams(indicatorParams);
        webFrame.addView(pageControl);

    }

    private void setupViewPager() {
        float scale = rootActivity.getDensity() * rootActivity.getDensity();
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getActivity().getResources().getDisplayMetrics());
        scrollInterval = rootActivity.autoScrollInterval;
        FrameLayout topImage = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_image);
        viewPager = (ViewPager) topImage.findViewById(R.id.viewPager);
        viewPager.setBackground(null);
        try {
            AccelerateInterpolator interpolator = new AccelerateInterpolator();
            // Swap the ViewPager's internal scroller so the page change duration can be set
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scroller = new DurationScroller(viewPager.getContext(), interpolator);
            scrollerField.set(viewPager, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
        }
        int width = (int) rootActivity.getScale();
        // Default carousel height is 580 design units; custom layout uses 536 × imageRatio plus a
        // 44 or 11 unit margin, so at ratio 1.0 with the 44 margin it matches the default, e.g.
        // 1206 + 99 = 1305 px at scale 2.25.
        int height = (int) (580.0f * scale);
        if (RootActivityImpl.customLayout.enabled) {
            width = (int) (width * imageScale);
            float margin = isLandscapeLike ? 44.0f : 11.0f;
            height = (int) (536.0f * scale * imageRatio + margin * scale);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        // The member-service layout replaces the parameters: 96% width, a quarter of the screen
        // scale in height, and fixed margins placing it below its buttons.
        if (rootActivity.isMemberServiceLayout) {
            int pagerHeight = (int) (rootActivity.getScale() * 0.25);
            params = new LinearLayout.LayoutParams((int) (width * 0.96), pagerHeight);
            params.topMargin = (int) (877.0f * scale);
            params.bottomMargin = (int) (rootActivity.getScale() * 0.15);
            params.leftMargin = (int) (scale * 14.0f);
        }
        topImage.setLayoutParams(params);
        pageTotal = RootActivityImpl.shopData.getTopImages().size();
        try {
            pagerAdapter = new CustomPagerAdapter(getActivity());
            for (int i = 0; i < pageTotal; i++) {
                ShopData.TopImage image = (ShopData.TopImage) RootActivityImpl.shopData.getTopImages().get(i);
                pagerAdapter.addImageId(image.getImageId());
            }
            // Auto-scroll needs the setting and more than one image; with more than two a copy of
            // the first image is appended so the wrap from the last page can be an invisible jump.
            if (rootActivity.autoScrollEnabled && pageTotal > 1) {
                if (pageTotal > 2) {
                    ShopData.TopImage first = (ShopData.TopImage) RootActivityImpl.shopData.getTopImages().get(0);
                    pagerAdapter.addImageId(first.getImageId());
                }
                viewPager.setAdapter(pagerAdapter);
                scheduleAutoScroll(viewPager);
                // A drag during auto-scroll cancels the loop; releasing restarts it with a short
                // 100 ms move, starting over from page 0 when the user ended on or past the last
                // real page.
                viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && isAutoScrolling) {
                            userDragged = true;
                            cancelAutoScroll();
                            // Returning false lets the ViewPager process every touch normally.
                            return false;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP && userDragged) {
                            if (scroller != null) {
                                scroller.setDuration(100);
                            }
                            if (viewPager.getCurrentItem() >= pageTotal - 1) {
                                wrapping = true;
                                scrollDelay = 100;
                                pageIndex = 0;
                                scheduleAutoScroll(viewPager);
                            } else {
                                scheduleAutoScroll(viewPager);
                            }
                        }
                        return false;
                    }
                });
            } else {
                // Without auto-scroll the pager only keeps the indicator in step.
                viewPager.setAdapter(pagerAdapter);
                viewPager.setOnPageChangeListener(pageChangeListener);
            }
            viewPager.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Creates the views for the layout mode and adds them to the frame; layoutTopButtons sizes
     * them afterwards, and the custom layout builds its buttons in buildButtonsFromJson instead.
     */
    private void createButtonViews() {
        if (isCustomLayout) {
            return;
        }
        RootActivityImpl activity = (RootActivityImpl) getActivity();
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_frame);
        if (activity.isRecruitLayout) {
            topBanner = new NavigationButton(getActivity());
            companyBanner = new NavigationButton(getActivity());
            nightBanner = new NavigationButton(getActivity());
            frameLayout.addView(topBanner);
            frameLayout.addView(companyBanner);
            frameLayout.addView(nightBanner);
        } else if (activity.isMemberServiceLayout) {
            memberServiceButton = new NavigationButton(getActivity());
            memberButton = new NavigationButton(getActivity());
            navButton2 = new NavigationButton(getActivity());
            navButton4 = new NavigationButton(getActivity());
            navButton5 = new NavigationButton(getActivity());
            frameLayout.addView(memberServiceButton);
            frameLayout.addView(memberButton);
            frameLayout.addView(navButton2);
            frameLayout.addView(navButton4);
            frameLayout.addView(navButton5);
        } else {
            navButton1 = new NavigationButton(getActivity());
            navButton2 = new NavigationButton(getActivity());
            navButton3 = new NavigationButton(getActivity());
            navButton4 = new NavigationButton(getActivity());
            navButton5 = new NavigationButton(getActivity());
            frameLayout.addView(navButton1);
            frameLayout.addView(navButton2);
            frameLayout.addView(navButton3);
            frameLayout.addView(navButton4);
            frameLayout.addView(navButton5);
        }
    }

    /**
     * Member-service upload slot: the frame is set to screen width by 500 design units, the
     * default picture is shown, a saved image is loaded over it, tapping opens the picker and a
     * long press offers to clear the saved image.
     */
    private void setupUploadImage() {

        float listScale = (rootActivity.getDensity() * rootActivity.getDensity());
        ScrollView pageFrame = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) pageFrame.findViewById(R.id.top_frame);

        FrameLayout.LayoutParams parames = new FrameLayout.LayoutParams(
                (int) rootActivity.getScale(), (int) (500 * listScale));
        frameLayout.setLayoutParams(parames);

        uploadBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "zuttoride/home_upload.png").getAbsolutePath());
        // Off density 1.0 the default picture is scaled to screen width and its height multiplied
        // by the density.
        if (rootActivity.getDensity() != 1.0f)
            uploadBitmap = CommonMethod.scaleBitmap(uploadBitmap, rootActivity.getScale(), uploadBitmap.getHeight() * rootActivity.getDensity());

        uploadImage = new ImageView(getActivity());
        uploadImage.setImageBitmap(uploadBitmap);
        uploadImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        String imagePath = AppSettings.getInstance(getContext()).getUploadImagePath();
        // A saved image path is loaded with Glide, with the default picture as placeholder.
        if (imagePath != null && !imagePath.isEmpty())
            Glide.with(getContext()).load(imagePath).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(new BitmapDrawable(getContext().getResources(), uploadBitmap)).into(uploadImage);

        // The view takes the default picture's size after scaling, whatever image Glide later
        // loads.
        FrameLayout.LayoutParams imagParams = new FrameLayout.LayoutParams(uploadBitmap.getWidth(), uploadBitmap.getHeight());

        uploadImage.setLayoutParams(imagParams);
        uploadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(ImagePicker.createIntent(), 1006);
            }

        });

        uploadImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A clear is offered only when an image path is saved; confirming shows the
                // default picture again and stores an empty path.
                if (!AppSettings.getInstance(getContext()).getUploadImagePath().equals("")) {
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String message = resources.getString(R.string.dialog_confirm_delete);
                    String positive = resources.getString(R.string.dialog_button_yes);
                    String negative = resources.getString(R.string.dialog_button_cancel);
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    uploadImage.setImageBitmap(uploadBitmap);
                                    AppSettings.getInstance(getActivity()).setUploadImagePath("");
                                }
                            })
                            .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show()
                            .setCancelable(false);

                }
                return false;
            }
        });
        frameLayout.addView(uploadImage);

    }

    /**
     * Builds the whole screen on the main thread; the member-service layout has a fixed order of
     * steps, and the other layouts decide image area, web view, buttons and footer from the mode
     * flags.
     */
    private void layoutAll() {
        if (rootActivity.isMemberServiceLayout) {

            ScrollView pageFrame = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
            LinearLayout webFrame = (LinearLayout) pageFrame.findViewById(R.id.top_image_frame);
            webFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            applyHomeBackground();
            setupUploadImage();
            createButtonViews();
            layoutTopButtons();
            setupClickListeners();
            setupViewPager();
        } else {
            ScrollView pageFrame = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
            LinearLayout webFrame = (LinearLayout) pageFrame.findViewById(R.id.top_image_frame);
            // The image area is hidden only without top room in custom or member mode; otherwise
            // carousel and indicator are built and shifted by the custom offsets.
            if (!hasTopRoom && (isCustomLayout || isMemberMode)) {
                webFrame.setVisibility(View.GONE);
            } else {
                setupViewPager();
                if (showPageControl) setupPageControl();
                int galleryOffset = 0;
                int galleryTop = 0;
                if (RootActivityImpl.customLayout.enabled) {
                    galleryOffset = (int) (rootActivity.getScale() * imageOffset);
                    // Only the free layout type moves the carousel vertically, by itemOffset times
                    // the usable height.
                    if (RootActivityImpl.customLayout.layoutType.equals("free")) {
                        double resolvedHeight = isCompact ? ((rootActivity.getScaleFactor()) - (200.0f * densityScale)) : rootActivity.getScaleFactor();
                        galleryTop = (int) (resolvedHeight * itemOffset);
                    }
                }
                FrameLayout.LayoutParams galleryParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                galleryParams.topMargin = galleryTop;
                galleryParams.leftMargin = galleryOffset;
                webFrame.setLayoutParams(galleryParams);
            }
            // The web view is built in the wide custom layout and in member mode without a custom
            // layout.
            if (useWideLayout || (!isCustomLayout && isMemberMode)) {
                resolveUrl();
            }

            applyHomeBackground();

            // Buttons are built when enabled, and always in the plain default mode; custom layouts
            // take them from JSON.
            if (showButtons || (!isCustomLayout && !isMemberMode)) {
                createButtonViews();

                if (isCustomLayout) {
                    buildButtonsFromJson();
                } else {
                    layoutTopButtons();
                }
                setupClickListeners();
            }

            //Footer
            if (hasFooter || hasBottomBar) {
                ImageButton forward2;
                ImageButton back2;
                back2 = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button1);
                Bitmap bitmap;
                bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_back.png").getAbsolutePath());
                BitmapDrawable imageDrawable = new BitmapDrawable(resources, bitmap);
                Bitmap bitmapDis;
                bitmapDis = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_back_disabled.png").getAbsolutePath());
                BitmapDrawable disableImageDrawable = new BitmapDrawable(resources, bitmapDis);
                StateListDrawable main_selector = new StateListDrawable();
                main_selector.addState(new int[] {android.R.attr.state_enabled}, imageDrawable);
                main_selector.addState(new int[] {-android.R.attr.state_enabled}, disableImageDrawable);

                back2.setImageDrawable(main_selector);

                forward2 = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button2);
                bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_next.png").getAbsolutePath());
                BitmapDrawable imageDrawable2 = new BitmapDrawable(resources, bitmap);
                bitmapDis = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_next_disabled.png").getAbsolutePath());
                BitmapDrawable disableImageDrawable2 = new BitmapDrawable(resources, bitmapDis);
                StateListDrawable main_selector2 = new StateListDrawable();
                main_selector2.addState(new int[] {android.R.attr.state_enabled}, imageDrawable2);
                main_selector2.addState(new int[] {-android.R.attr.state_enabled}, disableImageDrawable2);
                forward2.setImageDrawable(main_selector2);

                ImageButton browser = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button3);
                bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_out.png").getAbsolutePath());
                BitmapDrawable imageDrawable3 = new BitmapDrawable(resources, bitmap);
                StateListDrawable main_selector3 = new StateListDrawable();
                main_selector3.addState(new int[] {android.R.attr.state_enabled}, imageDrawable3);
                browser.setImageDrawable(main_selector3);

                ImageButton reload;
                reload = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button4);
                bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_reload.png").getAbsolutePath());
                BitmapDrawable imageDrawable4 = new BitmapDrawable(resources, bitmap);
                StateListDrawable main_selector4 = new StateListDrawable();
                main_selector4.addState(new int[] {android.R.attr.state_enabled}, imageDrawable4);
                reload.setImageDrawable(main_selector4);

                LinearLayout footer = (LinearLayout) rootLayout.findViewById(R.id.top_footer);
                // With the web footer the strip sits above the content fragment's footer,
                // overlapping it by 15 dp; with only the bottom bar it sits at the bottom edge.
                if (hasFooter) {
                    DisplayMetrics dm = resources.getDisplayMetrics();
                    int dp15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm);
                    int dp50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp50);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.bottomMargin = (int) rootActivity.contentFragment.getFooterHeight() - dp15;
                    footer.setLayoutParams(params);
                } else {
                    int dp50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp50);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    footer.setLayoutParams(params);
                }


            } else {
                // Without footer or bottom bar the strip is hidden.
                LinearLayout footer = (LinearLayout) rootLayout.findViewById(R.id.top_footer);
                footer.setVisibility(View.GONE);
            }


        }
    }

    /**
     * Each footer button acts on the web view at click time, so the footer works only when the web
     * view exists.
     */
    private void bindFooterButtons() {

        ImageButton back = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button1);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });

        ImageButton forward = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button2);
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });

        ImageButton jump = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button3);
        jump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the page currently shown in an external app that can view its URL.
                Uri uri = Uri.parse(webView.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        ImageButton reload = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button4);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

    }

    /**
     * Clears the scroll view and frame backgrounds so home_bg.png, set on the root layout, shows
     * through.
     */
    private void applyHomeBackground() {

        RootActivityImpl rootActivity = (RootActivityImpl) getActivity();
        ScrollView pageFrame = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) pageFrame.findViewById(R.id.top_frame);

        pageFrame.setBackground(null);
        frameLayout.setBackground(null);
        File file = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "home_bg.png");
        Bitmap baseImage = BitmapLoader.loadBitmap(file.getAbsolutePath());
        BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), baseImage);
        rootLayout.setBackgroundDrawable(backgroundImage);

    }

    /**
     * Sizes and places buttons for the recruit, member-service or default layout, using design
     * units multiplied by the density square and fractions of screen scale.
     */
    private void layoutTopButtons() {

        int dip;
        int dipW;
        int dipH;

        // Recruit layout: three full-width banners, each a fifth of the width in height (scale /
        // 5.3), stacked at 620, 760 and 900 design units.
        if (rootActivity.isRecruitLayout) {
            float scale = rootActivity.getDensity() * rootActivity.getDensity();

            Bitmap bitmap;
            bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "top_arbeit.png").getAbsolutePath());
            if (rootActivity.getDensity() != 1.0f) {
                bitmap = CommonMethod.scaleBitmap(bitmap, rootActivity.getScale(), bitmap.getHeight() * rootActivity.getDensity());
            }
            BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), bitmap);
            topBanner.setBackgroundDrawable(backgroundImage);

            Bitmap bitmap2;
            bitmap2 = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "top_shain.png").getAbsolutePath());
            if (rootActivity.getDensity() != 1.0f) {
                bitmap2 = CommonMethod.scaleBitmap(bitmap2, rootActivity.getScale(), bitmap2.getHeight() * rootActivity.getDensity());
            }
            BitmapDrawable backgroundImage2 = new BitmapDrawable(getResources(), bitmap2);
            companyBanner.setBackgroundDrawable(backgroundImage2);

            Bitmap bitmap3;
            bitmap3 = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "top_night.png").getAbsolutePath());
            if (rootActivity.getDensity() != 1.0f) {
                bitmap3 = CommonMethod.scaleBitmap(bitmap3, rootActivity.getScale(), bitmap3.getHeight() * rootActivity.getDensity());
            }
            BitmapDrawable backgroundImage3 = new BitmapDrawable(getResources(), bitmap3);
            nightBanner.setBackgroundDrawable(backgroundImage3);

            dip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            dipW = (int) (rootActivity.getScale());
            dipH = (int) (rootActivity.getScale() / 5.3);

            // define layout-parameter
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(dipW, dipH);

            params1.gravity = Gravity.CENTER_HORIZONTAL;
            params1.topMargin = (int) (620 * scale);
            params1.bottomMargin = dip;
            topBanner.setLayoutParams(params1);


            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(dipW, dipH);

            params2.gravity = Gravity.CENTER_HORIZONTAL;
            params2.topMargin = (int) (760 * scale);
            params2.bottomMargin = dip;
            companyBanner.setLayoutParams(params2);

            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(dipW, dipH);

            params3.gravity = Gravity.CENTER_HORIZONTAL;
            params3.topMargin = (int) (900 * scale);
            params3.bottomMargin = (int) (110 * scale);
            nightBanner.setLayoutParams(params3);


        } else if (rootActivity.isMemberServiceLayout) {
            float scale = rootActivity.getDensity() * rootActivity.getDensity();

            Bitmap bitmap;
            bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "top_btn_m-1_service.png").getAbsolutePath());

            if (rootActivity.getDensity() != 1.0f) {
                bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * rootActivity.getDensity(), bitmap.getHeight() * rootActivity.getDensity());
            }
            BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), bitmap);
            memberServiceButton.setBackgroundDrawable(backgroundImage);

            Bitmap bitmap2 = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "top_btn_m-2_member.png").getAbsolutePath());

            if (rootActivity.getDensity() != 1.0f) {
                bitmap2 = CommonMethod.scaleBitmap(bitmap2, bitmap2.getWidth() * rootActivity.getDensity(), bitmap2.getHeight() * rootActivity.getDensity());
            }
            BitmapDrawable backgroundImage2 = new BitmapDrawable(getResources(), bitmap2);
            memberButton.setBackgroundDrawable(backgroundImage2);

            Bitmap bitmap3 = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "top_btn_m-3_stamp.png").getAbsolutePath());
            if (rootActivity.getDensity() != 1.0f) {
                bitmap3 = CommonMethod.scaleBitmap(bitmap3, bitmap3.getWidth() * rootActivity.getDensity(), bitmap3.getHeight() * rootActivity.getDensity());
            }
            BitmapDrawable backgroundImage3 = new BitmapDrawable(getResources(), bitmap3);
            navButton2.setBackgroundDrawable(backgroundImage3);

            Bitmap bitmap4 = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "top_btn_m-4_column.png").getAbsolutePath());

            if (rootActivity.getDensity() != 1.0f) {
                bitmap4 = CommonMethod.scaleBitmap(bitmap4, bitmap4.getWidth() * rootActivity.getDensity(), bitmap4.getHeight() * rootActivity.getDensity());
            }
            BitmapDrawable backgroundImage4 = new BitmapDrawable(getResources(), bitmap4);
            navButton4.setBackgroundDrawable(backgroundImage4);

            Bitmap bitmap5 = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "top_btn_m-5_news.png").getAbsolutePath());

            if (rootActivity.getDensity() != 1.0f) {
                bitmap5 = CommonMethod.scaleBitmap(bitmap5, bitmap5.getWidth() * rootActivity.getDensity(), bitmap5.getHeight() * rootActivity.getDensity());
            }
            BitmapDrawable backgroundImage5 = new BitmapDrawable(getResources(), bitmap5);
            navButton5.setBackgroundDrawable(backgroundImage5);


            dip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getActivity().getResources().getDisplayMetrics());

            // define layout-parameter
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            params1.gravity = Gravity.TOP;
            params1.topMargin = (int) (435 * scale);
            params1.bottomMargin = dip * 16;
            memberServiceButton.setLayoutParams(params1);

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(bitmap2.getWidth(), bitmap2.getHeight());
            params2.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params2.topMargin = (int) (435 * scale);
            params2.rightMargin = (int) (rootActivity.getScale() * 0.005);
            params2.bottomMargin = dip * 16;
            memberButton.setLayoutParams(params2);

            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(bitmap3.getWidth(), bitmap3.getHeight());
            params3.gravity = Gravity.TOP | Gravity.RIGHT;
            params3.topMargin = (int) (435 * scale);
            navButton2.setLayoutParams(params3);

            FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(bitmap4.getWidth(), bitmap4.getHeight());
            params4.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params4.rightMargin = (int) (rootActivity.getScale() * 0.005);
            params4.topMargin = (int) (rootActivity.getScale() * 0.912);
            navButton4.setLayoutParams(params4);

            FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(bitmap5.getWidth(), bitmap5.getHeight());
            params5.gravity = Gravity.TOP | Gravity.RIGHT;
            params5.topMargin = (int) (rootActivity.getScale() * 0.912);
            params5.bottomMargin = (int) (110 * scale);
            navButton5.setLayoutParams(params5);
        } else {
            float scale = rootActivity.getDensity() * rootActivity.getDensity();

            navButton1.setup(rootActivity.topButtonType1, NavigationButton.NavigationArea.NAVIGATION_TOP);
            navButton2.setup(rootActivity.topButtonType2, NavigationButton.NavigationArea.NAVIGATION_TOP);
            navButton3.setup(rootActivity.topButtonType3, NavigationButton.NavigationArea.NAVIGATION_TOP);
            navButton4.setup(rootActivity.topButtonType4, NavigationButton.NavigationArea.NAVIGATION_TOP);
            navButton5.setup(rootActivity.topButtonType5, NavigationButton.NavigationArea.NAVIGATION_TOP);


            dip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            //各ボタンの横幅指定
            dipW = (int) (rootActivity.getScale() / 2.0f);
            // With getScale() at 1080, the large buttons are 540 × 360 px.
            dipH = (int) (rootActivity.getScale() / 6.0f * 2.0f);

            // define layout-parameter
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(dipW, dipH);
            params1.gravity = Gravity.TOP;
            params1.topMargin = (int) (620 * scale);
            params1.bottomMargin = dip;
            navButton1.setLayoutParams(params1);

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(dipW, dipH);
            params2.gravity = Gravity.TOP | Gravity.RIGHT;
            params2.topMargin = (int) (620 * scale);
            params2.bottomMargin = dip;
            navButton2.setLayoutParams(params2);

            dipW = (int) rootActivity.getScale() / 3;

            // Truncated twice: 1080 × 0.334 = 360.72 becomes 360, and 360 × 0.801 = 288.36 becomes
            // 288 px.
            dipH = (int) ((int) (rootActivity.getScale() * 0.334) * 0.801);

            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(dipW, dipH);
            params3.gravity = Gravity.TOP | Gravity.LEFT;
            params3.topMargin = (int) (850 * scale) + dip / 3;
            navButton3.setLayoutParams(params3);

            FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(dipW, dipH);
            params4.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params4.topMargin = (int) (850 * scale) + dip / 3;
            navButton4.setLayoutParams(params4);

            FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(dipW, dipH);
            params5.gravity = Gravity.TOP | Gravity.RIGHT;
            params5.topMargin = (int) (850 * scale) + dip / 3;
            params5.bottomMargin = (int) (110 * scale);

            // The last button's bottom margin reserves room so the scroll view can move it clear
            // of the footers: footer height plus 35 dp with a web footer, 50 dp with a bottom bar,
            // nothing outside compact mode, otherwise the content footer's height.
            if (hasFooter) {
                DisplayMetrics dm = resources.getDisplayMetrics();
                int dp15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm);
                int dp50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm);
                params5.bottomMargin = (int) rootActivity.contentFragment.getFooterHeight() + (dp50 - dp15);
            } else if (hasBottomBar) {
                params5.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
            } else if (!isCompact) {
                params5.bottomMargin = 0;
            } else {
                params5.bottomMargin = (int) rootActivity.contentFragment.getFooterHeight();
            }
            navButton5.setLayoutParams(params5);
        }

    }

    /**
     * Wires click handlers per layout mode; each handler plays the shared animation and navigates
     * only when it ends.
     */
    private void setupClickListeners() {

        if (rootActivity.isRecruitLayout) {
            topBanner.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                           buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                               @Override
                                                               public void onAnimationStart(Animation animation) {
                                                               }

                                                               @Override
                                                               public void onAnimationEnd(Animation animation) {
                                                                   Bundle bundle = new Bundle();
                                                                   bundle.putString("MOVE_URL", rootActivity.arbeitUrl);
                                                                   callback.navigateTo(tag, "move_web", bundle);
                                                               }

                                                               @Override
                                                               public void onAnimationRepeat(Animation animation) {
                                                               }
                                                           });
                                                           v.startAnimation(buttonAnimation);
                                                       }
                                                   }
            );
            companyBanner.setOnClickListener(new View.OnClickListener() {
                                                          @Override
                                                          public void onClick(View v) {
                                                              buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                                  @Override
                                                                  public void onAnimationStart(Animation animation) {
                                                                  }

                                                                  @Override
                                                                  public void onAnimationEnd(Animation animation) {
                                                                      // The current shop is registered before the company
                                                                      // page opens.
                                                                      selectStore(RootActivityImpl.currentShop);
                                                                      Bundle bundle = new Bundle();
                                                                      bundle.putString("MOVE_URL", rootActivity.shainUrl);
                                                                      callback.navigateTo(tag, "move_web", bundle);
                                                                  }

                                                                  @Override
                                                                  public void onAnimationRepeat(Animation animation) {
                                                                  }
                                                              });
                                                              v.startAnimation(buttonAnimation);
                                                          }
                                                      }
            );

            nightBanner.setOnClickListener(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {
                                                             buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                                 @Override
                                                                 public void onAnimationStart(Animation animation) {
                                                                 }

                                                                 @Override
                                                                 public void onAnimationEnd(Animation animation) {
                                                                     Bundle bundle = new Bundle();
                                                                     bundle.putString("MOVE_URL", rootActivity.nightUrl);
                                                                     callback.navigateTo(tag, "move_web", bundle);
                                                                 }

                                                                 @Override
                                                                 public void onAnimationRepeat(Animation animation) {
                                                                 }
                                                             });
                                                             v.startAnimation(buttonAnimation);
                                                         }
                                                     }
            );
        } else if (rootActivity.isMemberServiceLayout) {
            memberServiceButton.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                           buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                               @Override
                                                               public void onAnimationStart(Animation animation) {
                                                               }

                                                               @Override
                                                               public void onAnimationEnd(Animation animation) {
                                                                   // Cached member-service data is cleared, then member
                                                                   // info is requested before the service screen is
                                                                   // opened.
                                                                   RootActivityImpl.memberServiceData.clearCache();
                                                                   callback.navigateTo(tag, "get_zuttoride_member_info", null);
                                                                   callback.navigateTo(tag, "move_loadservice", null);
                                                               }

                                                               @Override
                                                               public void onAnimationRepeat(Animation animation) {
                                                               }
                                                           });
                                                           v.startAnimation(buttonAnimation);
                                                       }
                                                   }
            );

            memberButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(Animation animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            RootActivityImpl.memberServiceData.clearCache();
                                                            callback.navigateTo(tag, "move_zuttoride_login", null);
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {
                                                        }
                                                    });
                                                    v.startAnimation(buttonAnimation);
                                                }
                                            }
            );

            navButton2.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                      @Override
                                                      public void onAnimationStart(Animation animation) {
                                                      }

                                                      @Override
                                                      public void onAnimationEnd(Animation animation) {
                                                          callback.navigateTo(tag, "move_stamp", null);
                                                      }

                                                      @Override
                                                      public void onAnimationRepeat(Animation animation) {
                                                      }
                                                  });
                                                  v.startAnimation(buttonAnimation);
                                              }
                                          }
            );

            navButton4.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                      @Override
                                                      public void onAnimationStart(Animation animation) {
                                                      }

                                                      @Override
                                                      public void onAnimationEnd(Animation animation) {
                                                          Bundle bundle = new Bundle();
                                                          bundle.putString("MOVE_URL", resources.getString(R.string.zuttoride_column_url));
                                                          callback.navigateTo(tag, "move_web", bundle);
                                                      }

                                                      @Override
                                                      public void onAnimationRepeat(Animation animation) {
                                                      }
                                                  });
                                                  v.startAnimation(buttonAnimation);
                                              }
                                          }
            );

            navButton5.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                      @Override
                                                      public void onAnimationStart(Animation animation) {
                                                      }

                                                      @Override
                                                      public void onAnimationEnd(Animation animation) {
                                                          callback.navigateTo(tag, "move_news", null);
                                                      }

                                                      @Override
                                                      public void onAnimationRepeat(Animation animation) {
                                                      }
                                                  });
                                                  v.startAnimation(buttonAnimation);
                                              }
                                          }
            );
        } else if (isCustomLayout) {
            // Custom-layout buttons are looked up by the tags recorded in buildButtonsFromJson and
            // all share cardClickListener.
            ScrollView pageFrame = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
            FrameLayout frameLayout = (FrameLayout) pageFrame.findViewById(R.id.top_frame);
            NavigationButton btn;
            for (String tag : (List<String>) buttonTags) {
                btn = (NavigationButton) frameLayout.findViewWithTag(tag);
                btn.setOnClickListener(cardClickListener);
            }
        } else {
            navButton1.setOnClickListener(cardClickListener);

            navButton2.setOnClickListener(cardClickListener);

            navButton3.setOnClickListener(cardClickListener);

            navButton4.setOnClickListener(cardClickListener);

            navButton5.setOnClickListener(cardClickListener);

        }
    }

    /** 選んでいる店舗を、アプリの選んだ店舗として覚える */
    private void selectStore(CurrentShop shop) {
        rootActivity.registerShop("", String.valueOf(shop.getShopId()));
    }

    /**
     * Shared handler for the default and custom buttons: a button whose move type is MOVE_NONE
     * ignores the click; others animate and then pass the button to handleMove.
     */
    private View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final NavigationButton button = (NavigationButton) v;
            if (button == null || button.move != NavigationButton.MoveType.MOVE_NONE) {
                buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        callback.handleMove(tag, button);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                v.startAnimation(buttonAnimation);
            }
        }
    };

    /**
     * Builds the custom-layout buttons from keys button1, button2 and so on until the first
     * missing number, placing each by its x and y fractions, and gives the lowest button a bottom
     * margin that clears the footers.
     */
    private void buildButtonsFromJson() {
        ScrollView pageFrame = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) pageFrame.findViewById(R.id.top_frame);

        if (buttonTags != null && buttonTags.size() > 0) buttonTags.clear();
        buttonTags = new ArrayList<>();

        try {
            int dip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
            String maxTag = "";
            int maxTop = 0;
            int i = 1;
            FrameLayout.LayoutParams params;
            NavigationButton button;
            JSONObject json = RootActivityImpl.customLayout.buttonJson;
            // Numbering must be gap-free: if button3 is missing, button4 and later are never read.
            while(json.has("button" + String.valueOf(i))) {
                String type = json.getJSONObject("button" + String.valueOf(i)).getString("type");
                double x = json.getJSONObject("button" + String.valueOf(i)).getDouble("x_position");
                double y = json.getJSONObject("button" + String.valueOf(i)).getDouble("y_position");
                boolean visible = true;
                // A missing or null top_visible counts as visible; invisible buttons get no view
                // and no tag.
                if(!json.getJSONObject("button" + String.valueOf(i)).isNull("top_visible")){
                    visible = json.getJSONObject("button" + String.valueOf(i)).getBoolean("top_visible");
                }
                if(visible) {
                    // Visibility suffixes are stripped from the type, so "ta-3,true" becomes
                    // "ta-3".
                    if(type.contains(",false")) type = type.replace(",false","");
                    if(type.contains(",true"))  type = type.replace(",true","");
                    button = new NavigationButton(getActivity());
                    button.setup(type, NavigationButton.NavigationArea.NAVIGATION_TOP);
                    button.setTag("button" + String.valueOf(i));

                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.TOP;
                    // In the free style, or with neither top room nor wide layout, y is a fraction
                    // of the usable height, reduced by 200 design units with a footer or in
                    // compact mode.
                    if (LayoutStyleManager.getInstance(getActivity()).getLayoutStyle() == LayoutStyleManager.LayoutStyle.LAYOUT_STYLE_FREE ||
                            (!hasTopRoom && !useWideLayout)){
                        if (hasFooter) {
                            params.topMargin = (int) ((rootActivity.getScaleFactor() - (200.0f * densityScale)) * y);
                        } else if (isCompact) {
                            params.topMargin = (int) ((rootActivity.getScaleFactor() - (200.0f * densityScale)) * y);
                        } else {
                            params.topMargin = (int) (rootActivity.getScaleFactor() * y);
                        }
                    }else {
                        // Wide layout places buttons below the 620-unit image area and a web area
                        // of screen height minus 200 units, spreading y over 445 units.
                        if(hasTopRoom && useWideLayout) {
                            params.topMargin = ((int) (620 * densityScale)) + (int) rootActivity.getScaleFactor() - (int) (densityScale * 200.0f) + (int) (densityScale * 445.0f * y);
                        }else if(hasTopRoom) {
                            double imageAnchor;
                            // The anchor matches the carousel height plus indicator space: 74, 33
                            // or 11 extra units by orientation and indicator; at ratio 1.0 and
                            // densityScale 2 with both set it is 1072 + 148 = 1220 px.
                            if (isLandscapeLike && showPageControl) {
                                imageAnchor = (536.0f * densityScale * imageRatio) + (74.0f * densityScale);
                            } else if (!isLandscapeLike && showPageControl || isLandscapeLike && !showPageControl) {
                                imageAnchor = (536.0f * densityScale * imageRatio) + (33.0f * densityScale);
                            } else {
                                imageAnchor = (536.0f * densityScale * imageRatio) + (11.0f * densityScale);
                            }
                            // Compact mode spreads y over 445 design units below the anchor,
                            // otherwise over 645.
                            if(isCompact) {
                                params.topMargin = ((int) imageAnchor) + (int)(densityScale * 445.0f * y);
                            }else {
                                params.topMargin = ((int) imageAnchor) + (int) (densityScale * 645.0f * y);
                            }
                        }else {
                            params.topMargin = ((int) rootActivity.getScaleFactor()) - (int) (densityScale * 200.0f) + (int) (densityScale * 445.0f * y);
                        }
                    }
                    // The "ta-17" button type gets a fixed height of 2.8 × 10 dp.
                    if (type.contains("ta-17")) {
                        params.height = (int) (dip * 2.8);
                    }
                    // x is a fraction of the screen scale, so 0.5 starts the button at the middle.
                    params.leftMargin = (int) (rootActivity.getScale() * x);
                    params.bottomMargin = dip;
                    button.setLayoutParams(params);
                    // For this one appId, fixed heights and positions override the computed ones;
                    // params is the same object just set on the button, and addView below lays it
                    // out with these values.
                    if (rootActivity.appId.equals("1292")) {
                        // contains matches substrings, so "r-10", "r-11" and "r-12" also match
                        // "r-1"; the later blocks then overwrite their height and top margin.
                        if (type.contains("r-1")) {
                            params.topMargin = (int) (densityScale * 10.0f);
                            params.height  = (int) (dip * 3.2);
                        }
                        if (type.contains("r-6")) {
                            params.height  = (int) (dip * 2.8);
                            params.topMargin = (int) (densityScale * 495.0f);
                        }
                        if (type.contains("r-7") || type.contains("r-8")) {
                            params.topMargin = (int) (densityScale * 560.0f);
                        }
                        if (type.contains("r-9"))
                        {
                            params.height  = (int) (dip * 2.8);
                            params.topMargin  = (int) (densityScale * 770.0f);

                        }
                        if (type.contains("r-10") || type.contains("r-11"))
                        {
                            params.height  = ViewGroup.LayoutParams.WRAP_CONTENT;
                            params.topMargin = (int) (densityScale * 830.0f);
                        }

                        if (type.contains("r-12")) {
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            // Large, high-density or standard 1080-wide displays get 80 units
                            // instead of 70.
                            if ((rootActivity.displayWidth >= 1440.0f && rootActivity.displayDensityDpi >= 520) || (rootActivity.displayWidth >= 1080.0f && rootActivity.displayDensityDpi <= 445))
                                params.topMargin   = (int) (densityScale * 80.0f);
                            else
                                params.topMargin   = (int) (densityScale * 70.0f);
                        }
                    }
                    frameLayout.addView(button);
                    // Tracks the button with the largest top margin; with equal margins the first
                    // one found is kept.
                    if(maxTop < params.topMargin) {
                        maxTag = "button" + String.valueOf(i);
                        maxTop = params.topMargin;
                    }
                    buttonTags.add("button" + String.valueOf(i));
                }
                i++;
            }
            // With no visible buttons there is no last button to adjust.
            if(maxTag.length() == 0) return;

            button = (NavigationButton) frameLayout.findViewWithTag(maxTag);
            params = (FrameLayout.LayoutParams) button.getLayoutParams();
            // Same footer clearance as the last default button in layoutTopButtons.
            if (hasFooter) {
                DisplayMetrics dm = resources.getDisplayMetrics();
                int dp15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm);
                int dp50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm);

                params.bottomMargin = (int) rootActivity.contentFragment.getFooterHeight() + (dp50 - dp15);
            } else if (hasBottomBar) {
                params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
            } else if (!isCompact){
                params.bottomMargin = 0;
            } else {
                params.bottomMargin = (int) rootActivity.contentFragment.getFooterHeight();
            }
            button.setLayoutParams(params);

        } catch (JSONException e) { }
    }
}
