/*
 * Runs the whole app in one activity with a header, a footer, a drawer and the container that
 * holds each screen. Start-up is a chain of server calls driven by onRequestResult: USER_REGIST on
 * the first run, then APP_SETING_OMISE, then USER_REQUEST, then the skin download if the header
 * image is missing, and finally showMainScreen. Requests from screens arrive in navigateTo or
 * handleMove, pass through the helper classes such as MemberRequests and CouponRequests in a fixed
 * order, and otherwise are looked up in ScreenRoutes and built by openScreen through reflection.
 * Parsed server data is kept in public static fields that screens read directly. loadingCount
 * tracks nested loading indicators.
 */
package jp.gartador.rakuen;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.settings.AppCommonData;
import app.settings.AppConfig2;
import app.settings.BeaconAdList;
import app.settings.CarInfoList;
import app.settings.CartPlusData;
import app.settings.CouponListParser;
import app.settings.DisplayConfig;
import app.settings.MemberInfoList;
import app.settings.NoticeList;
import app.settings.ReserveHandler;
import app.settings.ShopData;
import app.settings.ShopNewsDataParser;
import app.settings.StampCardData;
import app.settings.TicketList;
import app.settings.TimelineList;
import app.settings.UserInfo;
import app.settings.UserResource;
import app.storage.AppSettings;
import jp.gartador.rakuen.common.cache.FileBitmapCache;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.fragment.FooterFragment;
import jp.gartador.rakuen.fragment.NavigationFragment;
import jp.gartador.rakuen.network.accessor.ApiRequestLoader;
import jp.gartador.rakuen.omiseapp.OmiseAppApplication;
import jp.gartador.rakuen.omiseapp.data.repository.MessageRepository;
import jp.gartador.rakuen.omiseapp.viewmodel.AppConfigViewModel;
import jp.gartador.rakuen.omiseapp.data.repository.UserAnswerRepository;
import androidx.lifecycle.ViewModelProvider;
import navigation.NavigationButton;
import navigation.NavigationDrawerView;
import settings.AppInfo;

/**
 * メイン画面。ヘッダー (NavigationFragment)、フッターのタブ (FooterFragment)、ドロワーメニュー
 * (NavigationDrawerView) とコンテンツ領域 R.id.container を持ち、各画面からの遷移要求
 * (navigateTo / handleMove) を受けて画面を切り替える。
 * 画面は完全修飾クラス名の表からリフレクションで生成するので、まだビルドに入っていない画面は
 * ログを出して何もしない。
 */
public class RootActivityImpl extends AppCompatActivity implements AbstractCommonFragment.FragmentCallback {

    private static final String TAG = "RootActivityImpl";

    // ---------------------------------------------------------------- static state

    /** 会員情報 */
    public static UserInfo memberInfo;
    /** アプリ設定 (サーバーの設定 XML) */
    public static AppInfo appInfo;
    /** ポイントカードの照会結果 (PointDetailFragment が読む) */
    public static app.settings.PointResponse dataStoreZ = new app.settings.PointResponse();
    /** UNIVA のポイント (PointUnivaDetailFragment) */
    public static app.settings.PointInfo dataStore2 = new app.settings.PointInfo();
    /** アプリ設定の追加項目 */
    public static AppConfig2 appConfig2 = new AppConfig2();
    public static AppFlags appConfig = new AppFlags();
    public static AppOptions appConfig3 = new AppOptions();
    public static MenuLayoutConfig menuLayoutConfig = new MenuLayoutConfig();
    /** 未読バッジ (ユーザーごとのリソース) */
    public static UserResource dataStore = new UserResource();
    /**
     * Declared before categoryData because that initializer passes this store in, and static
     * initializers run in the order they are written.
     */
    public static HomepageStore dataStoreM = new HomepageStore();
    /** お店情報 (カテゴリ・お店・お店情報のページ。ページは dataStoreM へ) */
    public static app.settings.ShopInfoStore categoryData = new app.settings.ShopInfoStore(dataStoreM);
    /** お気に入りのお店 */
    public static app.settings.AdCache adCache = new app.settings.AdCache();
    /** 表示中のお店の一覧 (お店情報でお気に入りを外したとき、一覧からも外す) */
    public jp.gartador.rakuen.fragment.ShopListFragment cartHelper;
    /** チケット一覧 (TICKET_REQUEST の応答) */
    public static TicketList ticketManager = new TicketList();
    public static TypeNameResolver authManager = new TypeNameResolver();
    public static DisplayConfig customizeStore = new DisplayConfig();
    public static FooterMetrics screenInfo = new FooterMetrics();
    public static StampPageState sharedState = new StampPageState();
    public static CouponListParser couponData = new CouponListParser();
    /**
     * Created in onCreate. On every NEWS_REQUEST answer it is reset and refilled: parsed, given
     * display dates, filtered by the member's attributes, split into favourites and sorted.
     */
    public static ShopNewsDataParser news_list;
    /** ロードサービスの会員の車 */
    public static MemberInfoList carCache = new MemberInfoList();
    /** マイカーの車両一覧 */
    public static CarInfoList bannerHelper = new CarInfoList();
    /** タイムライン */
    public static TimelineList cacheStore;
    /** 予約 (前日 20 時の通知に使う) */
    public static ReserveHandler configStore = new ReserveHandler();
    /** CartPlus のポイントカード */
    public static CartPlusData cartPlusDetails = new CartPlusData();
    /** 白寿のポイントカード (ログインの応答) と ポイント履歴 */
    public static app.settings.HakujuPointParser pointParser = new app.settings.HakujuPointParser();
    public static app.settings.HakujuHistoryParser clipboardHelper = new app.settings.HakujuHistoryParser();
    /** ビーコンのお知らせ */
    public static NoticeList beaconData = new NoticeList();
    /** ビーコン広告 */
    public static BeaconAdList beaconAdData = new BeaconAdList();
    /** スタンプカード */
    public static StampCardData dataStoreI = new StampCardData();
    /** ホーム画面の表示内容 */
    public static ShopData shopData = new ShopData();
    /** トップ画面の独自レイアウト */
    public static TopLayoutConfig customLayout = new TopLayoutConfig();
    /** 選んでいる店舗 */
    public static CurrentShop currentShop = new CurrentShop();
    /** 会員証に載せるクーポンの画像 */
    public static CurrentCoupon currentCoupon = new CurrentCoupon();
    /** 友だち紹介のコード */
    public static IntroduceInfo userInfo = new IntroduceInfo();
    /** 会員サービスの応答の控え */
    public static MemberServiceCache memberServiceData = new MemberServiceCache();
    /** 支払い状態 */
    public static PaymentStateResolver paymentState = new PaymentStateResolver();
    /** 会員バーコードの種類 */
    public static BarcodeSettings barcodeConfig = new BarcodeSettings();
    /** マイカーの Web 画面の自サイト・連携先のドメイン */
    public static LinkDomains siteConfig = new LinkDomains();
    public static LinkDomains linkConfig = new LinkDomains();
    /** 設定画面・Orico の画面の URL */
    public static AppUrls current_app = new AppUrls();
    /** 画面幅に合わせた拡大率 */
    public static DisplayScale displayConfig = new DisplayScale();
    /** 何ページかに分けて読み込む店舗の一覧 */
    public static ShopPageList firstCacheHelper = new ShopPageList();
    public static ShopPageList animationHelper = new ShopPageList();
    public static ShopPageList firstPrefHelper = new ShopPageList();
    public static ShopPageList firstNetHelper = new ShopPageList();
    /** お知らせのカテゴリー */
    public static app.settings.FavoriteStore dataStoreQ = new app.settings.FavoriteStore();
    /** ドロワーメニューの背景色 "r,g,b" と不透明度 */
    public static String bgColorMenu = "255,255,255";
    public static String bgOpacityMenu = "1.0";
    /**
     * Overwritten in onCreate with the language that AppSettings keeps for appId. currentLanguage
     * gets the same value.
     */
    public static String languageCode = "ja";
    public static String currentLanguage = "ja";
    /** FCM トークン更新のブロードキャスト */
    public static String broadcastAction = "jp.gartador.rakuen.FCM_TOKEN_REFRESHED";

    /** 画像の保存 (タイムライン・画像ダイアログの長押し) */
    public navigation.ImageSaver imageSaver = new navigation.ImageSaver(this);
    /** 権限の要求。フィールドなので画面の開始前に登録される */
    public final jp.gartador.rakuen.utils.PermissionObserver permissionObserver = new jp.gartador.rakuen.utils.PermissionObserver(this);
    /** 読み込みを待って開く画面 (メニュー: MENU_REQUEST、お知らせ: NEWS_REQUEST、タイムライン: TIMELINE_REQUEST) */
    private String pendingScreen;
    /**
     * The arguments and the back-stack choice that belong with pendingScreen. onRequestResult
     * replays them when the list answer arrives.
     */
    private Bundle pendingBundle;
    private boolean pendingBackStack;

    /** 画面が前面にあるか (FCM サービスが読む) */
    public static boolean isLoggedIn = false;
    /** 処理中はヘッダー・フッターのタップを無視する */
    public static boolean isAppInForeground = false;
    public static boolean isTopActive = false;
    public static boolean isReady = false;
    /** タップの音 (res/raw/push_sound)。MainDrawerFragment のドロワーのロードサービスで鳴らす */
    public static android.media.Ringtone pushSound;

    /** 機能の切り替え (ロードサービス・マイカー・バーコード読み取り) */
    public static final class FeatureFlags {
        /** マイカーのワンタイムトークンでのログイン */
        public static boolean ottLoginEnabled = false;
        /** お店検索アプリ (FensaNor) として動く */
        public static boolean isAppFensaNor = false;
        /** ロードサービスの電話番号 (会員のロードサービス app.roadservice の電話ボタンと同じ番号) */
        private static String phoneNumber = "0120-000-000";
        /**
         * These are private and nothing in this class assigns them after initialization, so the
         * getters return these starting values, just as getPhoneNumber does for phoneNumber.
         */
        private static String barcodeType = "0";
        private static boolean rawBarcodeMode = false;
        private static boolean favoriteShopEnabled = true;

        private FeatureFlags() {
        }

        /** ロードサービスの電話番号 */
        public static String getPhoneNumber() {
            return phoneNumber;
        }

        /** 読み取るバーコードの種類 ("0" はすべて) */
        public static String getBarcodeType() {
            return barcodeType;
        }

        public static boolean isRawBarcodeMode() {
            return rawBarcodeMode;
        }

        public static boolean isFavoriteShopEnabled() {
            return favoriteShopEnabled;
        }
    }

    // ---------------------------------------------------------------- views and fragments

    /** ヘッダー */
    public NavigationFragment homeFragment;
    /** フッターのタブ */
    public FooterFragment contentFragment;
    /** ドロワーメニュー */
    public NavigationDrawerView footerManager;
    /**
     * Looked up in onCreate after setContentView. The null checks elsewhere cover calls made
     * before that point.
     */
    public DrawerLayout drawerLayout;
    /** スタンプ獲得演出を重ねるレイアウト */
    public RelativeLayout overlayLayout;
    /** スタンプ画面 (スタンプ獲得演出の後に表示を更新する) */
    public StampPage stampFragment;
    /** いま R.id.container に表示している画面 */
    public Fragment currentFragment;
    /** The point input screen while it is open; the amount confirmation reads its card state. */
    public jp.gartador.rakuen.fragment.memberpoint.MemberPointFragment memberPointFragment;
    // 画面への参照。各画面がビルドに入った時点で、その画面のクラスに型を変える。
    public jp.gartador.rakuen.fragment.MemberCardFragment2 memberFragment2;
    /**
     * Like the other screen references below, this is filled by rememberScreen when a screen of
     * the matching class is created or attached. It keeps pointing at the last such instance after
     * that screen closes, because rememberScreen never clears it.
     */
    public Fragment myShopListFragment;
    public app.roadservice.MemberCarListFragment carListFragment;
    public app.mycar.MyCarDataFragment mycarDataFragment;
    public Fragment activeFragmentA;
    public Fragment fensaNorFragment;
    public app.mycar.MyCarMaintenanceHistoryFragment maintenanceHistoryFragment;
    /** マイバイク画面 (バイクの削除確認から使う) */
    public app.garage.MyBikeFragment myBikeFragment;
    public Fragment renneNiaAdvancedSearchFragment;
    public Fragment omiseAdvancedSearchFragment;
    public Fragment renneNiaEditShopFragment;
    public Fragment renneNiaFragment;
    public jp.gartador.rakuen.fragment.SettingFragment settingFragment;
    /** 生年月日の選択を受ける登録画面 (白寿の住所入力、会員登録) */
    public app.history.RegisterHakujuFragment addressFormView;
    public registration.RegistrationFragment barcodeHelper;
    public Fragment webFragment;
    public Fragment appSearchOmiseFragment;
    public Fragment appSearchWagamachiFragment;
    public Fragment omiseEditShopFragment;
    public Fragment pointFragment;
    public Fragment shopEditFragment;
    public Fragment topFragment;
    public Object content;
    public Object menuActivity;

    // ---------------------------------------------------------------- helper objects

    public AppConfigViewModel omiseViewModel;
    /** 旧 XML API */
    public ApiRequestLoader networkAccessor;
    /** iBeaconService への接続 (アプリ設定の ibeacon_flag が立っているとき) */
    private BeaconRequests beaconRequests;
    public HashMap<Integer, Long> sessionCount = new HashMap<>();
    public HashMap<Integer, Double> extraParams = new HashMap<>();
    /**
     * Obtained in onCreate. getSessionId reads the cookie string for the base URL from it.
     */
    public CookieManager cookieManager;
    /** サーバー画像のファイルの控え (PalletImageLoader) */
    public FileBitmapCache cacheManager;
    public ArrayList<Integer> cardIndexes = new ArrayList<>();
    /** 地図に出す店舗の一覧 */
    public ShopPageList navigationController = new ShopPageList();
    /**
     * Obtained in onCreate. saveItemRecord and getAnalytics use it, so before onCreate they would
     * find null.
     */
    private FirebaseAnalytics analytics;

    // ---------------------------------------------------------------- display metrics

    /** 画面幅 (px) */
    private float displayWidthPx;
    /** 画面高さ (px) */
    private float displayHeightPx;
    /** 画面密度 */
    private float density = 1.0f;
    /** 画面幅 360dp を 1 とした拡大率 */
    private float zoomScale = 1.0f;
    /** 文字サイズの倍率 (端末の文字サイズ設定)。setTextSize に渡す値をこれで割る。 */
    public float scaleFactor2 = 1.0f;
    /**
     * Set to the display density in updateDisplayMetrics, the same value that getDensity returns.
     */
    public float baseScale = 1.0f;
    /**
     * The screen width in pixels, copied from displayWidthPx on each metrics update.
     */
    public float displayWidth;

    // ---------------------------------------------------------------- storage paths

    private String commonDirPath = "";
    /**
     * Starts from the same directory as commonDirPath. initStoragePaths can point it at a
     * container app's own folder instead.
     */
    private String appFilesPath = "";

    // ---------------------------------------------------------------- state

    private ProgressBar loadingView;
    /**
     * The number of open loading requests. setLoadingDialog(true) adds one, false removes one, and
     * the count never goes below 0. The spinner shows while the count is above 0. For example, two
     * true calls followed by one false leave 1, so the spinner stays until the second false.
     */
    private int loadingCount = 0;
    /** 表示する画面を作り始めたときの読み込み中の数と、その画面が onCreate で出した数 */
    private int loadingBeforeScreen = 0;
    private int screenLoading = 0;
    /**
     * Kept only in memory for the ticket barcode display, so it is gone after the activity is
     * recreated.
     */
    private TicketList.Ticket selectedTicket;
    /**
     * The single pending callback for fileChooserLauncher. It is cleared after each delivery so
     * that a later result cannot reach a page that already got one.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Registered in onCreate, because the Activity Result API requires registration before the
     * activity is started.
     */
    private ActivityResultLauncher<String> fileChooserLauncher;
    /** Web ページの <input type=file> (カメラとギャラリー)。選んだ結果は onActivityResult (1005) で受ける */
    private final app.settings.FileChooserHandler fileChooserHandler = new app.settings.FileChooserHandler();
    /**
     * Guards onDestroy, since unregistering a receiver that was never registered throws.
     */
    private boolean receiverRegistered = false;
    /**
     * Posts work from background threads, such as the message sync and the skin download, back to
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ---------------------------------------------------------------- screen state flags
    public int callCount;
    /**
     * The container app id from AppCommonData, set in onCreate. Most query strings here begin with
     * apps_id= followed by this value.
     */
    public String appId = "";
    /**
     * Set by setPendingFlag and cleared by clearPendingFlag and syncPendingRequests.
     */
    public boolean hasPendingNav;
    public boolean isOmiseOpen;
    /** MainDrawerFragment が表示中 (onResume から onDestroyView まで) */
    public boolean isMainDrawerShown;
    public boolean couponListReady;
    /**
     * When true, the MOVE_OMISE_SEARCH move opens the bike-shop top screen instead of the screen
     * from the route table.
     */
    public boolean dataReady;
    public String container_app_id = "";
    public boolean isBookmarkMode;
    public int shopCount;
    public boolean isMypageRequested;
    public boolean isBusyFlag;
    /**
     * When true, the device back button skips leaveScreen and goes straight to the activity's
     * default back handling.
     */
    public boolean finishOnBack;
    public boolean isStampPending;
    public boolean hasAppSettings;
    /**
     * Tracks the drawer for the open and close calls made in toggleDrawer, handleMove and
     * onBackPressed.
     */
    public boolean isDrawerOpen;
    /**
     * The last known position from updateLocation. It has a meaning only once locationReady is
     * true.
     */
    public double lastLatitude;
    public double lastLongitude;
    public boolean isMybikeLogin;
    public int retryCount;
    public boolean isFragmentShown;
    public boolean isReadyFlag;
    public boolean allLoaded;
    public boolean forceUpdate2;
    public boolean isCardMember;
    public boolean isShopOpened;
    public boolean isLoading2;
    public boolean tokenFetched;
    public boolean isUmedia;
    public boolean isCombinedApp;
    public boolean isAppCarMode;
    public boolean isOfflineFlag;
    public boolean isOmiseMode;
    public boolean isTermsAccepted;
    public boolean isNaviEnabled;
    public boolean isBackFlag;
    public boolean isBusy;
    public boolean keyLocked;
    public String lastStore = "";
    public boolean isCustomMember;
    public boolean isMaxShopFlag;
    public boolean isRegisterName;
    public boolean isWebPageActive;
    public boolean needsReload;
    public boolean autoScrollEnabled;
    public boolean barcodeMode;
    public boolean errorMessage;
    /** ホームのフッター表示 (TopFragment) とドロワーの全メニュー。どちらの既定も表示なので true */
    public boolean errorShown = true;
    public boolean isMaintenanceFlag;
    public boolean isPaused;
    public String lastTitle = "";
    public String memberNumber = "";
    public boolean membershipMode;
    public String languageName = "";
    public String langCode = "";
    public String lastFormat = "";
    public String lastOffset = "";
    public String lastState = "";
    public int drawerWidth;
    public boolean isListShopEnabled;
    public boolean isType2;
    public boolean memberChoseShop;
    public boolean isMemberServiceLayout;
    public boolean isRegistrationMode;
    public boolean cameraScanEnabled;
    public int currentTabIndex2;
    public int dialogTheme;
    public boolean isCompactLayout;
    public boolean isRecruitLayout;
    public boolean isSimpleMode;
    public String lastUserAgent = "";
    public String currentScreen = "";
    public String installTag = "";
    public boolean is2WMode;
    public boolean isJapanSite;
    public String lastSort = "";
    public String lastSource = "";
    public boolean ofuroSearchMode;
    public boolean overrideBackKey;
    public String pendingUrl = "";
    public String shopNameText = "";
    public boolean skipEnabled;
    public int autoScrollInterval = 5000;
    /**
     * Also the base for the notification permission request: checkReceiveState asks with 100 + 1 =
     * 101 while this keeps its default.
     */
    public int cameraRequestCode = 100;
    public int locationPermissionRequestCode = 102;
    public int displayDensityDpi;
    public boolean fullWidthTop;
    public boolean hasInsideMenu;
    public boolean hasMenuTransition;
    public boolean isLeftNaviVisible;
    public boolean isLoginRegistration;
    public boolean isMemberEnabled;
    public boolean isOnlineSales;
    public boolean isRenneNiaTopShown;
    public boolean isTimelineRemoving;
    public boolean isTopVisible;
    public String lastPath = "";
    /**
     * Set by updateLocation once a provider reports a cached position. refreshSpotDistances sorts
     * only after that.
     */
    public boolean locationReady;
    public boolean membershipFirst;
    public boolean prependOwnCard;
    public boolean skipNavigationSetup;
    /**
     * The application context, taken in onCreate. Most AppSettings lookups in this class go
     * through it.
     */
    public Context appContext;
    public String appName = "";
    public String appSettingKey = "";
    public String appType = "";
    public String appUrl = "";
    public boolean appendMembersQuery;
    public String arbeitUrl = "";
    public boolean beaconHandled;
    public String cartId = "";
    public boolean closeButtonEnabled;
    public boolean confirmUserBeforeAttr;
    public boolean contentHidden;
    public boolean couponMenuEnabled;
    public int currentMenu;
    public int currentTabIndex;
    public String currentTitle = "";
    public String currentTitle2 = "";
    public String customerCode = "";
    public String detailText = "";
    public boolean forgotPasswordLinkEnabled;
    public String forgotPasswordUrl = "";
    public boolean fragmentResumed;
    public boolean fromRegisterConfirm;
    public boolean hasRightNavigation;
    public boolean hideStampCount;
    public int initialCardPage;
    public int invitedCount;
    public boolean isAlarmActive;
    public boolean isAnimating;
    public boolean isAppNumberMode;
    public boolean isAppReady;
    public boolean isAttributeEnabled;
    public boolean isCarFlag;
    public boolean isDirectTabClick;
    public boolean isEanBarcode;
    public boolean isEnabledFlag;
    public boolean isExistingMemberRegistration;
    public boolean isExternalTransition;
    public boolean isFavoriteEnabled;
    public boolean isFetching;
    /**
     * True from startUp until showMainScreen has placed the chrome and the home screen.
     */
    public boolean isFirstLaunch;
    public boolean isGuest;
    public boolean isHomeVisible;
    public boolean isIconMenu;
    public boolean isInitialized;
    public boolean isInstallChecking;
    public boolean isLastMessageCleared;
    public boolean isLayoutInProgress;
    /** ホームのヘッダーボタンを使えるか (TopFragment の既定は使える) */
    public boolean isLoadingFlag = true;
    public boolean isLocked;
    public boolean isMemberRequired;
    public boolean isPendingReload;
    public boolean isPhotoSelected;
    public boolean isPopupShown;
    public boolean isRegistered;
    public boolean isRegistrationBlocked;
    public boolean isRegistrationTopShown;
    public boolean isShopMode;
    public boolean isSignedIn;
    public boolean isSingleMode;
    public boolean isSpecialMode;
    public boolean isSubScreenShown;
    public boolean isSubViewOpen;
    public boolean isSyncedFlag;
    public boolean isTopPage;
    public String lastBody = "";
    public String lastCategory = "";
    public String lastGenre = "";
    public String lastGroup = "";
    public String lastItem = "";
    public String lastKey = "";
    public String lastKind = "";
    public String lastLocale = "";
    public String lastMime = "";
    public String lastPayload = "";
    public String lastRegion = "";
    public String lastRegionCode = "";
    public String lastRoute = "";
    public String lastSection = "";
    public String lastStatus = "";
    public String lastSubject = "";
    public String lastTag = "";
    public String lastTitleKey = "";
    public boolean logoutMenuEnabled;
    public boolean memberCardMenuShown;
    /** ドロワーの「会員」。設定に項目はなく、ホームのヘッダーに会員ボタンを出すアプリなので表示する */
    public boolean memberMenuEnabled = true;
    public boolean memberParamEnabled;
    public boolean memberRegistFlag;
    public String mypageUrl = "";
    public boolean nameInputEnabled;
    public boolean navigationHidden;
    public boolean navigationLoading;
    public boolean navigationPending;
    public String nightUrl = "";
    public boolean notificationPermissionRequested;
    /**
     * Set before the notification permission request and never reset in this class, so
     * checkReceiveState asks at most once per activity instance.
     */
    public boolean notificationPermissionRequesting;
    public boolean notificationRequesting;
    public String pendingKey = "";
    public boolean pendingMemberReload;
    public String pendingValue = "";
    public String request_clickname = "";
    public String request_clickname_admin = "";
    public boolean reservationEnabled;
    public String reservationPage = "";
    public boolean resourcesLoaded;
    public boolean rightNavigationHidden;
    public String screenState = "";
    public int selectedMenuIndex;
    /**
     * The shop code from registerShop, which is also stored through AppSettings.setSelectedShop.
     */
    public String selectedShopId = "";
    public String shainUrl = "";
    public String shopCode = "";
    public boolean shopNameInputEnabled;
    public boolean showDefaultIcon;
    public boolean showMemberNumber;
    public boolean stampCancelable;
    public boolean stampRegistering;
    public boolean ticketDetailPending;
    // トップ画面のメニューボタン (NavigationButton.setup のキー; 各枠の既定のボタン。設定からは読まない)
    public String topButtonType1 = "COUPON,";
    public String topButtonType2 = "STAMP,";
    public String topButtonType3 = "NEWS,";
    public String topButtonType4 = "ACCESS,";
    public String topButtonType5 = "FRIENDS,";
    // ================================================================ lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 画面から開かれたダイアログや作り直された画面にも遷移先 (this) を渡す
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            // Runs for every fragment the manager attaches, including dialogs, child fragments
            // (the callbacks are registered recursively) and screens restored after recreation.
            // Each one gets this activity as its callback and is recorded by rememberScreen.
            // Screens that openScreen did not build therefore still get wired up.
            @Override
            public void onFragmentAttached(FragmentManager manager, Fragment fragment, Context context) {
                if (fragment instanceof AbstractCommonFragment) {
                    ((AbstractCommonFragment) fragment).setCallback(RootActivityImpl.this);
                }
                rememberScreen(fragment);
            }

            @Override
            public void onFragmentPreCreated(FragmentManager manager, Fragment fragment, Bundle savedInstanceState) {
                // Only the container screen counts here. The number of loading levels already open
                // before that screen is created is saved.
                if (fragment.getId() == R.id.container) {
                    loadingBeforeScreen = loadingCount;
                    screenLoading = 0;
                }
            }

            @Override
            public void onFragmentCreated(FragmentManager manager, Fragment fragment, Bundle savedInstanceState) {
                if (fragment.getId() == R.id.container) {
                    // The screen's own levels are the ones its onCreate opened. For example, 1
                    // open before and 2 after gives 1. Math.max keeps the value at 0 if something
                    // closed a level while the screen was being created. clearPendingFlag uses the
                    // result.
                    screenLoading = Math.max(0, loadingCount - loadingBeforeScreen);
                }
            }
        }, true);
        // The callbacks are registered before super.onCreate because saved fragments are restored
        // inside that call, and those fragments need the callback too.
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        // The metrics are computed before any view or screen is built, so zoomScale and the size
        // fields are ready for the first layout.
        updateDisplayMetrics();
        // AppCommonData has to be initialized before getInstance is used, and the next line uses
        // it.
        AppCommonData.initialize(appContext);
        appId = AppCommonData.getInstance().getContainerAppId();
        container_app_id = appId;
        languageCode = AppSettings.getInstance(appContext).getLanguage(appId);
        currentLanguage = languageCode;
        analytics = FirebaseAnalytics.getInstance(this);
        cookieManager = CookieManager.getInstance();
        cacheManager = new FileBitmapCache(appContext);
        pushSound = android.media.RingtoneManager.getRingtone(appContext, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.push_sound));

        // The static member and app info objects are replaced on every onCreate, so screens read
        // the instances created for the current activity.
        memberInfo = new UserInfo(this);
        appInfo = new AppInfo(this);
        // Orico のカードの画面が開くページ (orico_base_url の下)
        current_app.setOricoUrls(getString(R.string.orico_not_found_url), getString(R.string.orico_card_info_url),
                getString(R.string.orico_login_url), getString(R.string.orico_regist_passcode_url));
        news_list = new ShopNewsDataParser();
        cacheStore = new TimelineList(appContext);
        // アプリ設定 (api/config: 質問、規約、ログイン画面) と回答・クーポンのリポジトリ
        omiseViewModel = new ViewModelProvider(this, new AppConfigViewModel.Factory(this,
                new UserAnswerRepository(OmiseAppApplication.Companion.getAppContainer().getUserAnswerDao()),
                OmiseAppApplication.Companion.getAppContainer().getSettingsRepository())).get(AppConfigViewModel.class);
        // Called once appId is known. ViewModelProvider ties the view model to this activity, so
        // it survives configuration changes.
        omiseViewModel.loadAppConfig(appId);

        setContentView(R.layout.activity_root);
        drawerLayout = findViewById(R.id.drawer_layout);
        overlayLayout = findViewById(R.id.overlay_layout);
        loadingView = findViewById(R.id.loading_progress);

        // GetMultipleContents returns a List, which is turned into the array that WebView's
        // ValueCallback expects. A null list reaches the page as null, meaning nothing was chosen.
        fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(uris == null ? null : uris.toArray(new Uri[0]));
                fileChooserCallback = null;
            }
        });

        networkAccessor = new ApiRequestLoader(this);
        // Every legacy XML answer, including failures, comes back to onRequestResult through this
        // callback.
        networkAccessor.setCallback(this::onRequestResult);

        // A restored activity skips startUp, and its screens come back from the fragment manager
        // instead.
        if (savedInstanceState == null) {
            startUp();
        }
        // Runs on every creation. On the first start homeFragment is still null, so the content
        // named by the intent is opened later, from showMainScreen.
        handleIntent(getIntent());
        // Registered on each creation and unregistered in onDestroy, with receiverRegistered
        // tracking which state applies.
        registerTokenReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent for later readers such as
        // showMainScreen.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared in onPause, so it is true only between onResume and onPause.
        isLoggedIn = true;
        isTopActive = true;
        jp.gartador.rakuen.common.method.ReceiveActivity.appRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isLoggedIn = false;
        jp.gartador.rakuen.common.method.ReceiveActivity.appRunning = false;
    }

    /** 権限の結果: 登録済みの launcher へ (super)、PermissionManager が出した要求はそれへ渡す */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super delivers the result to registered launchers. PermissionManager gets only the
        // request codes it is waiting for.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        app.storage.PermissionManager manager = app.storage.PermissionManager.Companion.getInstance();
        if (manager.isRequesting(requestCode)) {
            manager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (requestCode == 1000) { // FileChooserHandler.checkCameraPermission: 許可で選択画面を開き、拒否ではページへ何も選ばなかったと返す
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fileChooserHandler.launchFileChooser(this);
            } else {
                fileChooserHandler.onActivityResult(this, RESULT_CANCELED, null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(tokenReceiver);
            receiverRegistered = false;
        }
        if (beaconRequests != null) {
            // Releases the iBeacon service binding made when the settings were read.
            beaconRequests.unbind();
        }
        if (networkAccessor != null) {
            networkAccessor.release();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes zoomScale, the size fields and isCompactLayout after a rotation or another
        // display change.
        updateDisplayMetrics();
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press before any screen change happens.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            isDrawerOpen = false;
            return;
        }
        // 端末の戻るはヘッダーの戻る・閉じると同じ。finishOnBack の画面とホームではアプリを閉じる
        if (!finishOnBack && leaveScreen()) {
            return;
        }
        // Reached when finishOnBack is set or when no screen could be left, such as the home
        // screen with an empty back stack.
        super.onBackPressed();
    }

    /** ヘッダー・フッター・ドロワーメニューを置く */
    private void buildChrome() {
        // The callbacks are set before the commit, so the header and footer can route taps as soon
        // as they are added.
        homeFragment = new NavigationFragment();
        homeFragment.setCallback(this);
        // ヘッダーは右に会員ボタンを持つ: HOME のタブで開き直したホームもそれを出す (TopFragment.onResume)
        hasRightNavigation = true;
        contentFragment = new FooterFragment();
        contentFragment.setCallback(this);
        // commitNow adds both fragments synchronously, so the isAdded checks in updateNavigation
        // pass as soon as buildChrome returns.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.header, homeFragment, "navigation")
                .replace(R.id.footer, contentFragment, "footer")
                .commitNow();
        footerManager = new NavigationDrawerView(this);
        // ドロワーのうちフッターと同じ枠 (NavigationDrawerView.buildFooterItems の順: ホーム, クーポン, アクセス,
        // メニュー, 設定。独自メニューの一つはフッターの 2W と同じく C2W・A2W をクーポン・アクセスの位置に置く) はフッターのボタンと同じ。
        // ほかの枠 (currentScreen, lastSource, pendingUrl, lastSort, installTag, lastLocale ...) を埋める設定はないので空のまま
        languageName = appConfig2.homeIcon;
        lastOffset = appConfig2.couponIcon;
        lastState = appConfig2.accessIcon;
        lastFormat = appConfig2.menuIcon;
        langCode = appConfig2.settingIcon;
        footerManager.setOnClickListener(v -> handleMove(TAG, (NavigationButton) v));
        FrameLayout drawerMenu = findViewById(R.id.drawer_menu);
        // The drawer view fills the drawer_menu frame. buildDrawer runs only after the icon fields
        // above have been set.
        drawerMenu.addView(footerManager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        footerManager.buildDrawer(footerManager);
        allLoaded = true;
    }

    /** 画面の大きさから拡大率などを求める */
    private void updateDisplayMetrics() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        displayWidthPx = metrics.widthPixels;
        displayHeightPx = metrics.heightPixels;
        density = metrics.density;
        displayDensityDpi = metrics.densityDpi;
        // The width in dp divided by 360. For example, 1080 px at density 3 is 360 dp and gives
        // 1.0, while 1440 px at density 3.5 is about 411 dp and gives about 1.14.
        zoomScale = (displayWidthPx / density) / 360.0f;
        displayConfig.scaleFactor = zoomScale;
        scaleFactor2 = getResources().getConfiguration().fontScale;
        displayWidth = displayWidthPx;
        baseScale = density;
        drawerWidth = (int) displayWidthPx;
        // The screen height in dp; for example, 2400 px at density 3 gives 800.
        currentTabIndex2 = (int) (displayHeightPx / density);
        // True when height divided by width is below 1.8. For example, 1920 x 1080 (1.78) counts
        // as compact and 2400 x 1080 (2.22) does not.
        isCompactLayout = displayHeightPx / displayWidthPx < 1.8f;
    }

    // ================================================================ start-up data

    /** 起動時に表示するメッセージのトリガー */
    private static final String START_TRIGGER = "1";

    /**
     * Returns a new list on every call, so the background thread gets a list that no one else
     * changes.
     */
    private List<String> startMessages() {
        List<String> triggers = new ArrayList<>();
        triggers.add(START_TRIGGER);
        return triggers;
    }

    /**
     * メッセージを取り直し、起動時のトリガーに合うメッセージがあればダイアログで表示する
     * (RootActivityImpl$TriggeredMessageDialogTask)。通信とデータベースは別スレッドで扱う。
     */
    private void showStartMessages() {
        // Read on the main thread before the thread starts, so the thread uses the id as it was
        // when this was called.
        final String userId = AppSettings.getInstance(appContext).getUserId(appId);
        final List<String> triggers = startMessages();
        new Thread(() -> {
            try {
                MessageRepository.INSTANCE.syncMessages(appContext, appId, userId);
                // The dialog is posted only when at least one stored message matches the triggers.
                // Any failure during the sync or the lookup is logged, and no dialog is shown.
                if (OmiseAppApplication.database.getMessageListDao().fetchOne(triggers) != null) {
                    mainHandler.post(new RootActivityImpl$TriggeredMessageDialogTask(this, triggers));
                }
            } catch (Exception e) {
                Log.w(TAG, "messages not available", e);
            }
        }).start();
    }

    /** 通知やディープリンクから起動されたときの処理 */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Push payloads are handled first and then the deep link. An account-reset link opens its
        // URL through openWebPage.
        new jp.gartador.rakuen.omiseapp.data.model.push.PushMessageHandler(this, intent).handleIntent();
        app.settings.DeepLinkHandler deepLink = new app.settings.DeepLinkHandler(this);
        deepLink.parse(intent.getData());
        if (deepLink.handleAccountResetUrl()) {
            openWebPage(deepLink.webUrl);
        }
        String messageId = intent.getStringExtra("push_messages_id");
        // An empty id and "0" both count as no message.
        if (messageId != null && !messageId.isEmpty() && !messageId.equals("0")) {
            // 通知に付いたメッセージを表示する
            updateDataAsync(messageId);
        }
        // Content opens only once the chrome exists. On the first start, showMainScreen calls
        // openIntentContent itself after the home screen is placed.
        if (homeFragment != null) {
            openIntentContent(intent);
        }
    }

    /** 通知が名指すお知らせ・クーポンを開く (起動時はホーム画面を出した後) */
    private void openIntentContent(Intent intent) {
        String newsId = intent.getStringExtra("news_id");
        String couponId = intent.getStringExtra("coupons_id");
        // When both ids are present, the news id wins. Empty or "0" counts as absent.
        if (newsId != null && !newsId.isEmpty() && !newsId.equals("0")) {
            // 通知のお知らせ (news_id) は、お知らせを読み込んでからその記事を開く
            new jp.gartador.rakuen.omiseapp.service.ContentNavigationService(this).checkNews(newsId);
        } else if (couponId != null && !couponId.isEmpty() && !couponId.equals("0")) {
            // 通知のクーポン (coupons_id) は、クーポンを読み込んでから会員の持つものを探して開く
            new jp.gartador.rakuen.omiseapp.service.ContentNavigationService(this).checkCoupon(couponId);
        }
        // Runs for every intent, whether or not news or a coupon was opened.
        BeaconRequests.openNotice(this, intent);
    }

    /**
     * Only logs the refresh. It is registered for broadcastAction in onCreate and released in
     * onDestroy.
     */
    private final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "FCM token refreshed");
        }
    };

    private void registerTokenReceiver() {
        IntentFilter filter = new IntentFilter(broadcastAction);
        // The three-argument form exists from API 33. RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(tokenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(tokenReceiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * 起動の手順: 利用者の登録 (初回だけ) → アプリ設定の取得 → スキン画像の取得 → ヘッダー・フッター
     * とホーム画面の表示。画像がすでにあれば取得を飛ばす (ホームは設定を読んでから作る: 先に作るとトップ画像のない空のホームになる)。
     */
    private void startUp() {
        isFirstLaunch = true;
        // Opens one loading level. The USER_REQUEST branch closes it, or downloadSkin does when
        // the skin has to be fetched.
        setLoadingDialog(true);
        // An empty stored user id means this is the first run, so registration comes first. Its
        // answer stores the new id and then continues with APP_SETING_OMISE.
        if (AppSettings.getInstance(appContext).getUserId(appId).isEmpty()) {
            networkAccessor.startRequest("USER_REGIST", this, null, null);
        } else {
            networkAccessor.startRequest("APP_SETING_OMISE", this, null, null);
        }
    }

    /** スキン画像 (ヘッダーの背景) がダウンロード済みか */
    private boolean skinReady() {
        // The header background file stands in for the whole skin. If it exists, the zip is not
        // downloaded.
        return new File(AppSettings.getInstance(appContext).getImageDirectory() + "nav_bar_bg.png").exists();
    }

    /** ヘッダー・フッター・ドロワーとホーム画面を出す */
    private void showMainScreen() {
        // buildChrome sets homeFragment, so this runs only once per activity. A later USER_REQUEST
        // answer, such as the one after login, leaves the screens alone.
        if (homeFragment != null || isFinishing()) {
            return;
        }
        // 起動が済んだ印 (ヘッダー・フッターはこの印があるときだけバッジを出す)
        saveInstallTag(appId, "INSTALL_END");
        buildChrome();
        // The home screen replaces the container without a back-stack entry.
        openScreen(ScreenRoutes.TOP, null, false);
        // Uses the launch intent, because handleIntent skipped its content while homeFragment was
        // still null.
        openIntentContent(getIntent());
        isFirstLaunch = false;
        // Start messages are checked only after the home screen has been placed.
        showStartMessages();
    }

    /** スキン画像の zip を取得し、AppSettings の画像フォルダに展開する (別スレッド) */
    private void downloadSkin() {
        final String url = AppCommonData.getInstance().getBaseUrl() + AppCommonData.getInstance().getDownloadCommon();
        final File dir = new File(AppSettings.getInstance(appContext).getImageDirectory());
        new Thread(() -> {
            boolean ok = false;
            java.net.HttpURLConnection connection = null;
            try {
                connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                // The timeouts are in milliseconds: 15 seconds to connect and 30 seconds to read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Only a 200 answer is unpacked. The template zip is then fetched on the same
                // thread, and a template failure does not change ok.
                if (connection.getResponseCode() == 200) {
                    unzip(connection.getInputStream(), dir);
                    ok = true;
                    downloadTemplate();
                }
            } catch (java.io.IOException e) {
                Log.e(TAG, "skin download failed", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Copied into a final local so the posted lambda can capture it.
            final boolean downloaded = ok;
            mainHandler.post(() -> {
                // Closes the level that startUp opened, whatever the outcome.
                setLoadingDialog(false);
                // A failed download still shows the main screen if an older skin file is already
                // on disk. The error dialog appears only when there is no skin at all.
                if (downloaded || skinReady()) {
                    showMainScreen();
                } else {
                    showErrorDialog(getString(R.string.dialog_error_mes));
                }
            });
        }).start();
    }

    /**
     * テンプレート画像の zip を取得し、コンテナアプリのフォルダ
     * (外部ファイル領域/&lt;app_name&gt;_&lt;コンテナアプリID&gt;/: template/ja/… と common/ja/…) に展開する。
     * お店アプリの画面が戻る・閉じるボタンの画像をここから読む。downloadSkin のスレッドで呼ぶ。
     */
    private void downloadTemplate() {
        File dir = new File(getExternalFilesDir(null), getString(R.string.app_name) + "_" + AppCommonData.getInstance().getContainerAppId());
        java.net.HttpURLConnection connection = null;
        try {
            connection = (java.net.HttpURLConnection) new java.net.URL(AppCommonData.getInstance().getBaseUrl()
                    + AppCommonData.getInstance().getDownloadTemplateUpdate()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any other status, like an I/O error, leaves the folder as it was. Nothing is
            // reported back to downloadSkin.
            if (connection.getResponseCode() == 200) {
                unzip(connection.getInputStream(), dir);
            }
        } catch (java.io.IOException e) {
            Log.e(TAG, "template download failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** zip の各項目を dir の下に書き出す。dir の外を指す項目は飛ばす。 */
    private static void unzip(java.io.InputStream in, File dir) throws java.io.IOException {
        // The separator is added so that a sibling folder such as ".../skin2" does not count as
        // being inside ".../skin".
        String root = dir.getCanonicalPath() + File.separator;
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.BufferedInputStream(in))) {
            byte[] buffer = new byte[8192];
            java.util.zip.ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // An entry named "../x.png" resolves above dir, fails the prefix test and is
                // skipped. Entries are compared by canonical path, so "a/../b" is checked as "b".
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Creates the parent folders for file entries whose folder entries are absent or
                // come later in the zip.
                out.getParentFile().mkdirs();
                try (java.io.FileOutputStream os = new java.io.FileOutputStream(out)) {
                    int n;
                    // read returns -1 at the end of the current entry, which ends the copy.
                    // try-with-resources closes each output file and, at the end, the zip together
                    // with the stream under it.
                    while ((n = zip.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    private static String orDefault(String value, String fallback) {
        // A null or empty value becomes the fallback. The news filter below uses this to fill
        // unset member attributes with the not-selected label.
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** XML の応答から最初の tag 要素の文字列を取り出す。なければ "" */
    static String xmlValue(String xml, String tag) {
        // Example: "<users_id>42</users_id>" gives "42". A value that contains '<', such as a
        // nested element or CDATA, does not match and gives "". The pattern is compiled again on
        // every call.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** 旧 XML API の応答 */
    private void onRequestResult(String requestType, String responseString, String extra) {
        if (responseString == null || requestType.equals("TokenNewError")) {
            // 応答がない、またはトークンを取り直せない (ApiRequestLoader が十回で諦めた): 要求は届かない
            pendingScreen = null;
            // A null body closes the loading level without a message. TokenNewError with a body
            // also shows the error dialog. pendingScreen is dropped, so a later open of the same
            // screen asks for its list again.
            showLoadError(responseString != null);
            return;
        }
        // The helpers are tried in this order, and the first one that returns true owns the
        // answer. An owned answer never reaches the branches below, including the final
        // setLoadingDialog(false), so closing any loading level is up to that helper.
        if (CarRoadRequests.onResult(this, requestType, responseString, extra)) {
            return;
        }
        if (ShopRequests.onResult(this, requestType, responseString, extra)) {
            return;
        }
        if (FinderRequests.onResult(this, requestType, responseString, extra)) {
            return;
        }
        if (MemberRequests.onResult(this, requestType, responseString, extra)) {
            return;
        }
        if (PartnerRequests.onResult(this, requestType, responseString, extra)) {
            return;
        }
        if (CouponRequests.onResult(this, requestType, responseString, extra)) {
            return;
        }
        if (StampRequests.onResult(this, requestType, responseString, extra)) {
            return;
        }
        if (PointRequests.onResult(this, requestType, responseString, extra)) {
            return;
        }
        if (NewsRequests.onResult(this, requestType, responseString, extra)) {
            return;
        }
        if (BeaconRequests.onResult(this, requestType, responseString, extra)) {
            return;
        }
        if (StartRequests.onResult(this, requestType, responseString, extra)) {
            return;
        }
        if (requestType.equals("USER_REGIST")) {
            // 利用者を登録した: ID・パスワード・トークンを保存して設定の取得へ進む
            AppSettings settings = AppSettings.getInstance(appContext);
            settings.setUserId(appId, xmlValue(responseString, "users_id"));
            settings.setStoredPassword(appId, xmlValue(responseString, "password"));
            settings.setAccessToken(appId, xmlValue(responseString, "access_token"));
            // Read back from AppSettings, so memberInfo holds exactly the id that was stored.
            memberInfo.setMemberId(settings.getUserId(appId));
            networkAccessor.startRequest("APP_SETING_OMISE", this, null, null);
            return;
        }
        if (requestType.equals("APP_SETING_OMISE")) {
            // アプリ設定を読み込み、会員情報 (未読の ID など) の取得へ進む
            appInfo.parseXml(responseString);
            // The card entry from insertOricoCardTop is added only when isOrixSolvaRenOn is true,
            // after the XML has been parsed.
            if (appInfo.isOrixSolvaRenOn()) appInfo.insertOricoCardTop(this);
            StartRequests.settingsLoaded(this);
            if (appInfo.isIbeaconFlag()) {
                startService(new Intent(this, jp.gartador.rakuen.beacon.service.iBeaconService.class));
                // Bound only once per activity, even if the settings are read again. onDestroy
                // unbinds it.
                if (beaconRequests == null) {
                    beaconRequests = BeaconRequests.bind(this);
                }
            }
            CarRoadRequests.readReservation(this);
            // The reservation request goes out only after the settings say reservations are on.
            // Its answer schedules the alarms in the RESERVE_REQUEST branch.
            if (appInfo.isReserveFlag()) {
                // 予約を読み込み、前日 20 時のリマインダーを登録する (設定を読んでから)
                networkAccessor.startRequest("RESERVE_REQUEST", this,
                        "apps_id=" + appId + "&users_id=" + AppSettings.getInstance(this).getUserId(appId), null);
            }
            // Every settings answer continues to USER_REQUEST, including the one from
            // loadSettings. The homeFragment check in showMainScreen keeps a second pass from
            // rebuilding the chrome.
            networkAccessor.startRequest("USER_REQUEST", this, null, null);
            return;
        }
        if (requestType.equals("USER_REQUEST")) {
            // 会員情報を読み込み、スキン画像がまだなければ取得する
            memberInfo.clearUnreadLists();
            memberInfo.parseXml(responseString);
            // Asks for unread counts without marking anything as read.
            requestUnread("");
            if (skinReady()) {
                // Closes the start-up loading level; downloadSkin closes it otherwise. A
                // USER_REQUEST sent after login opens no level, and this false is then ignored
                // because the count is already 0.
                setLoadingDialog(false);
                showMainScreen();
            } else {
                downloadSkin();
            }
            return;
        }
        if (requestType.equals("USER_UNREAD")) {
            // 未読の ID (会員一人: UserResource のモード 1) を読み、バッジを描き直す
            try {
                dataStore.resetUserResources();
                // Mode 1 is the single-member form. If the JSON is bad, the store stays reset and
                // the badges are still redrawn from it.
                dataStore.parse(new JSONObject(responseString), 1);
            } catch (org.json.JSONException e) {
                Log.w(TAG, "unread answer not read", e);
            }
            updateNavigation();
            // Returns before the shared tail, because requestUnread opens no loading level.
            return;
        }
        // The add type is passed along as the extra, so the TIMELINE_REQUEST branch knows to close
        // the editor. The loading level that sendTimeline opened stays open until that second
        // answer reaches the shared tail.
        if (requestType.equals("TIMELINE_ADD_REQUEST")) {
            // 送った記録を含めてタイムラインを読み直し、編集画面を閉じる
            networkAccessor.startRequest("TIMELINE_REQUEST", this,
                    "apps_id=" + appId + "&users_id=" + AppSettings.getInstance(this).getUserId(appId), requestType);
            return;
        }
        if (requestType.equals("MENU_REQUEST")) {
            dataStoreQ.reset();
            dataStoreQ.parseXml(responseString);
        } else if (requestType.equals("NEWS_REQUEST")) {
            // ContentNavigationService.requestNewsList と同じ手順: 会員の属性で絞り込み、お気に入りを分けて並べる
            String notSelected = getString(R.string.attribute_not_selected);
            // Each unset attribute is replaced by the not-selected label, so the filter compares
            // against that label and not against an empty string.
            String[] filterLabels = {
                    orDefault(memberInfo.getGender(), notSelected), orDefault(memberInfo.getAge(), notSelected),
                    orDefault(memberInfo.getPropertyParam1(), notSelected), orDefault(memberInfo.getPropertyParam2(), notSelected)};
            news_list.reset();
            news_list.parseXml(responseString);
            news_list.computeDisplayDates();
            news_list.computeReserveTimes();
            news_list.filterNewsList(filterLabels);
            news_list.splitFavoriteItems();
            news_list.sortLists();
        } else if (requestType.equals("TIMELINE_REQUEST")) {
            cacheStore.clearEntries();
            cacheStore.parseXml(responseString);
            // Deleted entries are removed before sorting.
            cacheStore.removeDeleted();
            cacheStore.sortEntries();
            if ("TIMELINE_ADD_REQUEST".equals(extra)) {
                // The flag is set for the editor that is closing, before popScreen removes it.
                isTimelineRemoving = true;
                popScreen();
            }
        } else if (requestType.equals("RESERVE_REQUEST")) {
            configStore.reset();
            configStore.parseXml(responseString);
            // Alarms are scheduled from the reservations that were just parsed.
            jp.gartador.rakuen.common.method.ReceiveActivity.scheduleAlarms(this);
        } else if (requestType.equals("GET_POINT")) {
            // ポイントカードの照会結果。PointDetailFragment は resultCode が入るのを待って読む
            app.settings.PointResponse point = new app.settings.PointResponse();
            point.parseXml(responseString);
            // The whole object is replaced, so a screen that still holds the old object keeps the
            // old answer.
            dataStoreZ = point;
            if ("GET_POINT_REQUEST_START".equals(extra)) {
                // 照会の画面 (PointFragment) から: ポイントカードの画面を開く
                openScreen("jp.gartador.rakuen.fragment.PointDetailFragment", null, true);
            }
        }
        // Closes one loading level for every type that reaches this point, whether or not a branch
        // above matched it.
        setLoadingDialog(false);
        // Replays a screen that openScreen held back until its list arrived. For example,
        // NewsFragment first sends NEWS_REQUEST and returns null. When the answer comes,
        // openScreen finds the same name in pendingScreen, skips the request and builds the
        // screen.
        if (pendingScreen != null && (requestType.equals("MENU_REQUEST") || requestType.equals("NEWS_REQUEST")
                || requestType.equals("TIMELINE_REQUEST") || requestType.equals("FAVORITE_REQUEST") || requestType.equals("COUPON_REQUEST") || requestType.equals("STAMP_REQUEST"))) {
            openScreen(pendingScreen, pendingBundle, pendingBackStack);
        }
        if (requestType.equals("GET_CART_PLUS_REQUEST_START") || requestType.equals("GET_POINT_REQUEST_START")) {
            refreshScreen();
        }
    }

    // ================================================================ routing

    /** 各画面からの遷移要求。action が開く画面を表から引き、params (Bundle) を渡して開く。 */
    @Override
    public void navigateTo(String tag, String action, Object params) {
        // Helpers that take params still get the raw object, so a String or an Integer reaches
        // them even when bundle is null.
        Bundle bundle = params instanceof Bundle ? (Bundle) params : null;
        if (action == null) {
            return;
        }
        switch (action) {
            case "page_back":
            case "move_back":
                // Pops one back-stack entry, and does nothing when the stack is empty.
                popScreen();
                return;
            case "move_returns_result_barcode_to_fragment_web":
            case "move_returns_result_qrcode_to_fragment_web":
                // 読み取り結果を前の Web 画面のページへ返す (読み取り画面は自分で page_back する)
                if (bundle != null && webFragment instanceof jp.gartador.rakuen.fragment.WebFragment
                        && webFragment.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.CREATED)) {
                    // The field keeps the last web screen even after it closes, which is why the
                    // state check above limits delivery to one that is at least created.
                    jp.gartador.rakuen.fragment.WebFragment web = (jp.gartador.rakuen.fragment.WebFragment) webFragment;
                    // The key follows the action: a barcode action reads BARCODE_RESULT and a QR
                    // code action reads QRCODE_RESULT, both defaulting to "".
                    web.sendEvent(bundle.getString("OMISE_MESSAGE", ""), bundle.getString(action.contains("barcode") ? "BARCODE_RESULT" : "QRCODE_RESULT", ""));
                    web.flushPendingJs();
                }
                return;
            case "move_guide":
                // 使い方のガイド。設定の画面からは引数なしで来るので、設定から開くガイド (GUIDE_ID 1) にする
                Bundle guide = bundle != null ? bundle : new Bundle();
                if (!guide.containsKey("GUIDE_ID")) {
                    guide.putInt("GUIDE_ID", 1);
                }
                openScreen("jp.gartador.rakuen.fragment.GuideFragment", guide, true);
                return;
            case "user_login":
                // ログインに成功した: 会員のデータを読み直し、ホームを開き直す
                networkAccessor.startRequest("USER_REQUEST", this, null, null);
                openScreen(ScreenRoutes.TOP, null, true);
                return;
            case "move_faq":
            case "move_howto":
                // URL が無ければアプリ内の FAQ (SETTING_ID 0) / 使い方 (1) の表を開く
                if (bundle == null || !bundle.containsKey("MOVE_URL")) {
                    Bundle table = bundle == null ? new Bundle() : bundle;
                    table.putInt("SETTING_ID", "move_faq".equals(action) ? 0 : 1);
                    openScreen("jp.gartador.rakuen.fragment.SettingTableFragment", table, true);
                    return;
                }
                // With a MOVE_URL present, the action leaves the switch, and the helpers or the
                // route table handle the URL.
                break;
            case "move_timeline_howto":
                // タイムラインの使い方: 使い方の表の「使い方：history」の行と同じページ (SETTING_ID 1)
                Bundle timelineHowto = new Bundle();
                timelineHowto.putInt("SETTING_ID", 1);
                openScreen("jp.gartador.rakuen.fragment.SettingDetailFragment", timelineHowto, true);
                return;
            case "maintenance":
                showAlertDialog(getString(R.string.dialog_confirm_title), getString(R.string.maintenance_message), getString(R.string.dialog_button_close));
                return;
            case "move_contact":
            case "move_contact_gnote":
            case "move_contact_hakuju":
            case "open_mail":
                // A MOVE_URL opens the web screen. Otherwise the mail app opens with MAIL_ADDRESS,
                // or with no recipient if there is none.
                if (bundle != null && bundle.containsKey("MOVE_URL")) {
                    openScreen(ScreenRoutes.WEB, bundle, true);
                } else {
                    sendMail(bundle == null ? "" : bundle.getString("MAIL_ADDRESS", ""));
                }
                return;
            case "FAVORITE_CHANGE":
                ShopRequests.favoriteChange(this, bundle);
                return;
            case "CALLING":
                // The number is looked for in this order: TEL in the bundle, then tel, then a
                // plain String in params, then, with no params at all, the reserve number from
                // appInfo. Any other params type dials nothing.
                if (bundle != null) {
                    callPhoneNumber(bundle.getString("TEL", bundle.getString("tel", "")));
                } else if (params instanceof String) {
                    // お店情報の画面は電話番号をそのまま渡す
                    callPhoneNumber((String) params);
                } else if (params == null) {
                    // クーポンの予約の電話: お店の電話番号 (reserve_tel) へかける
                    callPhoneNumber(appInfo.getReserveTel());
                }
                return;
            case "open_map":
            case "open_map_stamp":
                // お店情報の地図ボタンとスタンプラリーのスポットのルート案内: 緯度,経度 (LOCATION) とお店の名前を地図のアプリに渡す
                if (bundle != null) {
                    String location = bundle.getString("LOCATION", "");
                    // Example: LOCATION "35.0,135.0" and name "A B" give
                    // "geo:35.0,135.0?q=35.0,135.0(A%20B)".
                    openExternal("geo:" + location + "?q=" + location + "(" + Uri.encode(bundle.getString("SHOP_NAME", "")) + ")");
                }
                return;
            case "load_app_omise":
                // コンテナ内のお店アプリを切り替えて、ホームを開き直す
                if (bundle != null) {
                    String containerAppId = bundle.getString("APP_ID", bundle.getString("app_id", ""));
                    // An empty id keeps the current container app. The home screen opens either
                    // way, with the same bundle.
                    if (!containerAppId.isEmpty()) {
                        container_app_id = containerAppId;
                    }
                }
                openScreen(ScreenRoutes.TOP, bundle, true);
                return;
            case "navigation_left":
            case "navigation_right":
            case "navigation_custom":
                onHeaderButton(action, params);
                return;
            case "unread_stamp_update":
            case "update_unread_timeline":
                // スタンプ・タイムラインの未読を取り直す
                requestUnread("");
                return;
            case "move_solvaren_regist": // FuturePay の登録画面は引数の Bundle を必ず読む
            case "move_member":
                // Web 画面の会員証の呼び出し (movePointMember) は引数なしで来る: 会員証 (MEMBER_ID 1) を開く
                if (bundle == null) {
                    // Only the local bundle is filled in. Helpers that take params still get null,
                    // while the helpers that take bundle, and the route table, see MEMBER_ID 1.
                    bundle = new Bundle();
                    bundle.putInt("MEMBER_ID", 1);
                }
                break;
            default:
                break;
        }
        // Order matters: the first helper that returns true ends the search, so an action known to
        // two helpers goes to the earlier one.
        if (MemberRequests.handle(this, tag, action, params)) {
            return;
        }
        if (PartnerRequests.handle(this, tag, action, params)) {
            return;
        }
        if (HakujuRequests.handle(this, action, params)) {
            return;
        }
        if (CouponRequests.handle(this, tag, action, params)) {
            return;
        }
        if (StampRequests.handle(this, tag, action, params)) {
            return;
        }
        if (PointRequests.handle(this, tag, action, params)) {
            return;
        }
        if (NewsRequests.handle(this, tag, action, params)) {
            return;
        }
        if (BeaconRequests.handle(this, action, bundle)) {
            return;
        }
        if (StartRequests.handle(this, tag, action, params)) {
            return;
        }
        if (FinderRequests.navigate(this, action, bundle)) {
            return;
        }
        if (CarRoadRequests.navigate(this, tag, action, bundle)) {
            return;
        }
        // An action that no helper owns is looked up in ScreenRoutes.ACTIONS and opened with a
        // back-stack entry.
        String screen = ScreenRoutes.ACTIONS.get(action);
        if (screen == null) {
            // 画面を開かない通知 (更新要求など) は、表示中の画面へ渡す
            deliverToCurrent(tag, action, params);
            return;
        }
        openScreen(screen, bundle, true);
    }

    /** NavigationButton の遷移先を開く (フッターのタブ、ドロワーメニュー、メッセージ) */
    @Override
    public void handleMove(String key, NavigationButton button) {
        if (button == null || button.move == null) {
            return;
        }
        // The drawer closes first, so the next screen does not open behind it.
        if (isDrawerOpen && drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
            isDrawerOpen = false;
        }
        String move = button.move.name();
        Bundle bundle = new Bundle();
        // Every move gets the header button types, and the URL is added only when the button has
        // one.
        if (button.url != null && !button.url.isEmpty()) {
            bundle.putString("MOVE_URL", button.url);
        }
        bundle.putInt("LEFT_NAVIGATION", button.leftButtonType.getValue());
        bundle.putInt("RIGHT_NAVIGATION", button.rightButtonType.getValue());
        // These moves act directly and never open a screen from the table. Contact and the two
        // login moves go back through navigateTo as actions, carrying the bundle built above.
        switch (move) {
            case "MOVE_NONE":
                return;
            case "MOVE_DRAWER":
                toggleDrawer();
                return;
            case "MOVE_MAIL":
            case "MOVE_MAIL_HAKUJU":
                sendMail(button.url == null ? "" : button.url);
                return;
            case "MOVE_TEL":
            case "MOVE_TEL_CUSTOMIZE":
                callPhoneNumber(button.url == null ? "" : button.url);
                return;
            case "MOVE_OPENWEB":
                openExternal(button.url);
                return;
            case "MOVE_CONTACT":
                navigateTo(TAG, "move_contact", bundle);
                return;
            case "MOVE_GNOTE":
                navigateTo(TAG, "request_ott_gnote", bundle);
                return;
            case "MOVE_UMEDIA_LOGIN":
                navigateTo(TAG, "request_one_time_token_umedia", bundle);
                return;
            default:
                break;
        }
        String screen = ScreenRoutes.MOVES.get(move);
        // The use_new_ui string resource is read on every move, so the setting screen follows the
        // resource value.
        if ("MOVE_SETTING".equals(move) && "1".equals(getString(R.string.use_new_ui))) {
            // 新しい UI のアプリ (use_new_ui 1) の設定は一覧の画面
            screen = "jp.gartador.rakuen.fragment.SettingsFragment";
        }
        if ("MOVE_OMISE_SEARCH".equals(move) && dataReady) {
            // バイクショップのアプリ (dataReady) のお店探しはバイクショップのトップ (お気に入りの再読込も activeFragmentA へ)
            screen = "app.menu.BikeShopTopFragment";
        }
        if (screen == null) {
            Log.i(TAG, "no screen for " + move);
            return;
        }
        // タブの切り替えは戻る履歴を積まない (履歴は openScreen が画面を置くときに消す: 一覧を読み込んでから開く画面もある)
        openScreen(screen, bundle, false);
    }

    @Override
    public void notify(String tag, String action, Object params) {
        navigateTo(tag, action, params);
    }

    /**
     * 画面を生成して R.id.container に表示する。クラスがまだビルドに入っていなければ何もしない。
     * DialogFragment はダイアログとして表示する。
     */
    public Fragment openScreen(String className, Bundle bundle, boolean addToBackStack) {
        // メニューとお知らせは、一覧を読み込んでから開く
        String request = className.equals("jp.gartador.rakuen.fragment.NewsListFragment") ? "MENU_REQUEST"
                : className.equals("jp.gartador.rakuen.fragment.NewsFragment") ? "NEWS_REQUEST"
                : className.equals("jp.gartador.rakuen.fragment.TimelineDetailFragment") ? "TIMELINE_REQUEST"
                : ShopRequests.SCREENS.contains(className) ? "SHOP_INFO_REQUEST"
                : className.equals(CouponRequests.LIST) ? "APPS_REQUEST_COUPON"
                : className.equals(StampRequests.CARD) ? "STAMP_REQUEST" : null;
        // A screen that needs a list first sends its list request and returns null. The answer
        // calls openScreen again, and because the name now equals pendingScreen, this block is
        // skipped. A request for a different screen in the meantime replaces the pending one.
        if (request != null && !className.equals(pendingScreen)) {
            pendingScreen = className;
            pendingBundle = bundle;
            pendingBackStack = addToBackStack;
            // Opens one loading level, closed by the shared tail of onRequestResult or by the
            // helper that owns the answer.
            setLoadingDialog(true);
            // お店情報の URL はもう ?apps_id= を持つ (PalletXmlLoader は続けて足すだけ): GET_SHOP と同じく何も足さない
            networkAccessor.startRequest(request, this, request.equals("SHOP_INFO_REQUEST") ? null :
                    "apps_id=" + appId + "&users_id=" + AppSettings.getInstance(this).getUserId(appId), null);
            return null;
        }
        // Cleared before the screen is built, so a later call for the same class asks for the list
        // again.
        pendingScreen = null;
        Fragment fragment;
        try {
            // The class needs a public no-argument constructor. A class that is not a Fragment
            // raises ClassCastException, which is logged, and nothing opens.
            fragment = (Fragment) Class.forName(className).newInstance();
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "screen not built yet: " + className);
            return null;
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(TAG, "cannot create " + className, e);
            return null;
        }
        if (bundle != null) {
            // A copy, so later changes to the caller's Bundle do not reach the screen's arguments.
            // The values inside are shared.
            fragment.setArguments(new Bundle(bundle));
        }
        if (fragment instanceof AbstractCommonFragment) {
            ((AbstractCommonFragment) fragment).setCallback(this);
        }
        // Dialogs get no back-stack entry and do not become currentFragment. Their tag is the
        // simple class name.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(getSupportFragmentManager(), fragment.getClass().getSimpleName());
            return fragment;
        }
        // Recorded now so the references are set even before the transaction runs. The attach
        // callback records the screen again.
        rememberScreen(fragment);
        if (!addToBackStack) {
            // 履歴を積まない画面は、それまでの履歴を消して置く。消す操作と置く操作は並べ替えを許して一度に行い、
            // 履歴の下の画面を作り直さない (作り直すと、その画面の遅れて動く組み立てが外された画面で動く)
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The tag and the back-stack name are the full class name, which backCount compares
        // against.
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.container, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        // Allows the switch after onSaveInstanceState, for example when a network answer arrives
        // while the app is in the background. The transaction is then not part of the saved state.
        transaction.commitAllowingStateLoss();
        // Set at commit time, before the screen is actually attached. Going back through the
        // fragment manager leaves this unchanged.
        currentFragment = fragment;
        return fragment;
    }

    /** 他の画面から参照される画面を覚えておく */
    private void rememberScreen(Fragment fragment) {
        String name = fragment.getClass().getName();
        // The two instanceof checks run for every fragment, apart from the name chain, so one
        // screen can set one of these and one name field.
        if (fragment instanceof StampPage) {
            stampFragment = (StampPage) fragment;
        }
        if (fragment instanceof jp.gartador.rakuen.fragment.ShopListFragment) {
            cartHelper = (jp.gartador.rakuen.fragment.ShopListFragment) fragment;
        }
        if (name.equals(ScreenRoutes.TOP)) {
            topFragment = fragment;
        } else if (name.endsWith(".WebFragment")) {
            // Matches any class whose name ends in .WebFragment, in any package.
            webFragment = fragment;
        } else if (name.equals("jp.gartador.rakuen.fragment.MemberCardFragment2")) {
            memberFragment2 = (jp.gartador.rakuen.fragment.MemberCardFragment2) fragment;
        } else if (name.equals("jp.gartador.rakuen.fragment.SettingFragment")) {
            settingFragment = (jp.gartador.rakuen.fragment.SettingFragment) fragment;
        } else if (name.equals("app.history.RegisterHakujuFragment")) {
            addressFormView = (app.history.RegisterHakujuFragment) fragment;
        } else if (name.equals("registration.RegistrationFragment")) {
            barcodeHelper = (registration.RegistrationFragment) fragment;
        } else if (name.equals("jp.gartador.rakuen.fragment.PointFragment")) {
            pointFragment = fragment;
        } else if (name.equals("app.roadservice.MemberCarListFragment")) {
            carListFragment = (app.roadservice.MemberCarListFragment) fragment;
        } else if (name.equals("app.mycar.MyCarDataFragment")) {
            mycarDataFragment = (app.mycar.MyCarDataFragment) fragment;
        } else if (name.equals("app.mycar.MyCarMaintenanceHistoryFragment")) {
            maintenanceHistoryFragment = (app.mycar.MyCarMaintenanceHistoryFragment) fragment;
        } else if (name.equals("app.garage.MyBikeFragment")) {
            myBikeFragment = (app.garage.MyBikeFragment) fragment;
        } else if (name.equals("app.menu.BikeShopTopFragment")) {
            activeFragmentA = fragment;
        } else if (name.equals("app.fensanor.FensaNorTopFragment")) {
            fensaNorFragment = fragment;
        } else if (name.equals("app.rennenia.RenneNiaTopFragment")) {
            renneNiaFragment = fragment;
        } else if (name.equals("app.rennenia.RenneNiaAdvancedSearchFragment")) {
            renneNiaAdvancedSearchFragment = fragment;
        } else if (name.equals("app.fensanor.OmiseAdvancedSearchFragment")) {
            omiseAdvancedSearchFragment = fragment;
        } else if (name.equals("app.rennenia.RenneNiaEditShopFragment")) {
            renneNiaEditShopFragment = fragment;
        } else if (name.equals("app.myshop.SearchOmiseFragment")) {
            appSearchOmiseFragment = fragment;
        } else if (name.equals("app.alert.AppSearchOmiseFragment")) {
            appSearchWagamachiFragment = fragment;
        } else if (name.equals("app.myshop.MyListShopFragment") || name.equals("app.alert.MyListShopFragment")) {
            myShopListFragment = fragment;
        } else if (name.equals("app.fensanor.EditShopFragment")) {
            omiseEditShopFragment = fragment;
        } else if (name.equals("app.alert.EditShopFragment") || name.equals("app.myshop.EditShopFragment")) {
            shopEditFragment = fragment;
        }
    }

    /** 一つ前の画面に戻る */
    private void popScreen() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        }
    }

    /** 画面を開かないアクションは、表示中の画面 (AbstractCommonFragment) へ通知として渡す */
    private void deliverToCurrent(String tag, String action, Object params) {
        Log.i(TAG, "action " + action + " from " + tag);
    }

    /** タイムライン編集の完了: 日付とコメント (と送り済みの写真の ID) を TIMELINE_ADD_REQUEST で送る */
    private void sendTimeline(jp.gartador.rakuen.fragment.TimelineEditFragment editor) {
        // When tryStartRequest returns true, nothing is sent from here.
        if (editor.tryStartRequest()) {
            return;
        }
        String query = editor.buildSubmitQuery();
        // An empty query sends nothing and opens no loading level.
        if (!query.isEmpty()) {
            setLoadingDialog(true);
            // The loading level stays open through the image upload, and NewsRequests handles the
            // upload's answer.
            if (NewsRequests.uploadPendingImage(this, editor)) {
                // 選んだ写真を先に送り、その ID を付けて送る (NewsRequests.onResult)
                return;
            }
            networkAccessor.startRequest("TIMELINE_ADD_REQUEST", this, query, null);
        }
    }

    /**
     * ヘッダーの左右ボタン。navigation_custom (setSideClickAction) は NavigationButton.ButtonType の番号
     * (1 メニュー, 2 戻る, 3 キャンセル, 4 会員, 5 閉じる, 7 完了)。navigation_left / navigation_right
     * (setLeftClickListener / setRightClickListener) は左右ごとの番号なので、ButtonType の番号に直す:
     * 左は 0 メニュー、3 は非表示、ほか (1 戻る, 2 キャンセル, 4, 5 と、戻るのアイコンと組む 6, 7, 11〜14) は戻る。
     * 右は 0 会員、3 完了、2・5・11・12 と閉じるのアイコンと組む 6・7 は閉じる (1 追加, 4 非表示, 10 マイページは何もしない)。
     */
    private void onHeaderButton(String action, Object params) {
        // Anything other than an Integer becomes -1 and ends in the default case.
        int type = params instanceof Integer ? (Integer) params : -1;
        if (action.equals("navigation_left")) {
            // Left examples: 0 becomes 1 (drawer), 3 or -1 become -1 (nothing), and 4 becomes 2
            // (leave the screen).
            type = type == 0 ? 1 : type == 3 || type < 0 ? -1 : 2;
        } else if (action.equals("navigation_right")) {
            // Right examples: 0 becomes 4 (member card), 3 becomes 7, 6 becomes 5 (leave the
            // screen), and 10 becomes -1 (nothing).
            type = type == 0 ? 4 : type == 3 ? 7 : java.util.Arrays.asList(2, 5, 6, 7, 11, 12).contains(type) ? 5 : -1;
        }
        switch (type) {
            case 1:
                toggleDrawer();
                break;
            case 7:
                // On the timeline editor, 7 submits the entry. On any other screen, case 7 falls
                // through to leaveScreen.
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
                if (shown instanceof jp.gartador.rakuen.fragment.TimelineEditFragment) {
                    sendTimeline((jp.gartador.rakuen.fragment.TimelineEditFragment) shown);
                    break;
                }
            case 2:
            case 3:
            case 5:
                leaveScreen();
                break;
            case 4:
                // 会員ボタン: 会員証 (MEMBER_ID 1)
                Bundle member = new Bundle();
                member.putInt("MEMBER_ID", 1);
                navigateTo(TAG, "move_member", member);
                break;
            default:
                break;
        }
    }

    /**
     * 表示中の画面を出る: 戻る履歴があれば一つ前の画面へ、履歴のない画面 (タブやメニューで開いた画面) は
     * ホームへ戻る。ホームでは何もせず false。
     */
    private boolean leaveScreen() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        // With no screen in the container, or on the home screen, it returns false, so
        // onBackPressed falls back to the default back handling.
        if (shown == null || shown.getClass().getName().equals(ScreenRoutes.TOP)) {
            return false;
        }
        openScreen(ScreenRoutes.TOP, null, false);
        return true;
    }

    private void toggleDrawer() {
        if (drawerLayout == null) {
            return;
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            isDrawerOpen = false;
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
            isDrawerOpen = true;
        }
    }

    // ================================================================ other screen actions

    /** フッターの種類に合わせてフッターを表示する ("" は非表示) */
    public void addNavigationFooter(String footerType, Object extra) {
        // The extra argument is ignored; only whether footerType is empty decides.
        setContentFragmentVisible(footerType != null && !footerType.isEmpty());
    }

    public void callPhoneNumber(String tel) {
        if (tel == null || tel.isEmpty()) {
            return;
        }
        // ACTION_DIAL opens the dialer with the number filled in and needs no call permission. A
        // value that already starts with tel: is used as it is.
        String number = tel.startsWith("tel:") ? tel : "tel:" + tel;
        startExternal(new Intent(Intent.ACTION_DIAL, Uri.parse(number)));
    }

    private void sendMail(String address) {
        // Removes mailto: so it is not doubled. An empty address opens a mail with no recipient.
        String to = address == null ? "" : address.replace("mailto:", "");
        startExternal(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to)));
    }

    private void openExternal(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        startExternal(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void startExternal(Intent intent) {
        // If no app can take the intent, it is only logged, and nothing visible happens.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent, e);
        }
    }

    /** サーバーへの要求を始める (GET_CART_PLUS_REQUEST_START, GET_POINT_REQUEST_START) */
    public void runRequestStep(String requestType, String query, Bundle extra) {
        // Opens a loading level for every request type, including the ones that
        // PointRequests.start sends.
        setLoadingDialog(true);
        if ("SEND_MAIL_LOAD_SERVICE".equals(requestType)) {
            query = CarRoadRequests.mailQuery(this, query, extra);
        }
        // The start type is passed as the extra, so the GET_POINT branch of onRequestResult opens
        // PointDetailFragment only for this path. requestPointUrl sends no extra, and its answer
        // only refreshes dataStoreZ.
        if ("GET_POINT_REQUEST_START".equals(requestType) && extra != null) {
            // ポイントカードの照会: メールアドレスとフリガナを付けてポイント (API get_point) を取る
            networkAccessor.startRequest("GET_POINT", this, "mail_address=" + Uri.encode(extra.getString("mail_address", ""))
                    + "&name_kana=" + Uri.encode(extra.getString("name_kana", "")), requestType);
            return;
        }
        if (PointRequests.start(this, requestType, extra)) {
            return;
        }
        // Anything that PointRequests does not take is sent unchanged, with the Bundle's toString
        // form as the extra.
        networkAccessor.startRequest(requestType, this, query, extra == null ? null : extra.toString());
    }

    /** 画面を開かずにサーバーへ要求を送る (SEND_MAIL_ZUTTORIDE) */
    public void sendMessageWithoutData(String requestType, Object extra) {
        // No loading level is opened for these requests.
        networkAccessor.startRequest(requestType, this, null, extra == null ? null : extra.toString());
    }

    /** Web 画面で URL を開く */
    public void openWebPage(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);
        // A non-null brand screen from FinderRequests opens the URL there instead of going through
        // the generic move_web route.
        String brandWeb = FinderRequests.webScreen(this);
        if (brandWeb != null) {
            // お店アプリ検索 (わがまち・お店アプリ) の画面からは、そのブランドのブラウザー画面で開く
            openScreen(brandWeb, bundle, true);
            return;
        }
        navigateTo(TAG, "move_web", bundle);
    }

    /** ヘッダーの左ボタン (leftNavigation: 1 = メニュー ... 5 = 閉じる) を指定してアプリ内のブラウザで開く */
    public void openWebPage(String url, int leftNavigation) {
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);
        bundle.putInt("LEFT_NAVIGATION", leftNavigation);
        navigateTo(TAG, "move_web", bundle);
    }

    /** マイカーの Web 画面 (予約ページなど) で開く */
    public void openMyCarPage(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);
        openScreen("app.mycar.MyCarWebFragment", bundle, true);
    }

    /** Web ページのファイル入力 (params あり) はカメラとギャラリー (FileChooserHandler)、アプリ自身の呼び出し (params なし) は端末のファイル */
    public void openFileChooser(WebView webView, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        if (params != null) {
            fileChooserHandler.setFileChooserCallback(callback, params);
            // When checkCameraPermission returns false, the chooser opens later from
            // onRequestPermissionsResult with request code 1000.
            if (fileChooserHandler.checkCameraPermission(this)) {
                fileChooserHandler.launchFileChooser(this);
            }
            return;
        }
        fileChooserCallback = callback;
        String[] types = params == null ? null : params.getAcceptTypes();
        String type = types != null && types.length > 0 && !types[0].isEmpty() ? types[0] : "*/*";
        fileChooserLauncher.launch(type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1005) {
            fileChooserHandler.onActivityResult(this, resultCode, data);
        }
    }

    /** 端末のファイル (type: "image/*" など) を選ばせ、選ばれた Uri を callback へ渡す (選ばなければ null) */
    public void pickContent(String type, ValueCallback<Uri[]> callback) {
        // A new call replaces any callback that is still waiting, so the earlier caller never gets
        // a result.
        fileChooserCallback = callback;
        fileChooserLauncher.launch(type);
    }

    /** アプリの詳細設定画面を開く */
    public void openAppDetailSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        startExternal(intent);
    }

    /** その種類 ("news", "timeline", "stamp") をすべて既読にし、未読を取り直す */
    public void postFlagPayload(String kind) {
        // Example: kind "news" appends "&kind=news" to the unread query.
        requestUnread("&kind=" + kind);
    }

    /** 項目 ("ticket", "coupon" とその ID) を既読にし、未読を取り直す */
    public void postArrayPayload(String kind, String id) {
        // Example: ("coupon", "12") appends "&kind=coupon&id=12".
        requestUnread("&kind=" + kind + "&id=" + id);
    }

    /** 会員の未読 (user_unread) を取得する。read は既読の印 ("" なら取得だけ) */
    public void requestUnread(String read) {
        // Opens no loading level. The USER_UNREAD branch parses the answer and redraws the badges.
        networkAccessor.startRequest("USER_UNREAD", this,
                "apps_id=" + appId + "&users_id=" + AppSettings.getInstance(this).getUserId(appId) + read, null);
    }

    /** fragment が戻る履歴の中にあるか */
    public boolean backCount(String tag, Fragment fragment) {
        if (fragment == null) {
            return false;
        }
        FragmentManager manager = getSupportFragmentManager();
        // Compares against back-stack names, which openScreen sets to full class names, so any
        // instance of the same class counts. If there is no match, the fragment's own isAdded
        // decides.
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            if (fragment.getClass().getName().equals(manager.getBackStackEntryAt(i).getName())) {
                return true;
            }
        }
        return fragment.isAdded();
    }

    public void clearLoadServiceFragment() {
        popScreen();
    }

    public void popLoadServicesFragment() {
        popScreen();
    }

    public void closeGuide() {
        popScreen();
        // Shows the header and footer again, whatever their state was before the guide.
        setNavigationVisible(true);
        setContentFragmentVisible(true);
    }

    public void finishBackProcess(boolean goBack) {
        isBackFlag = false;
        if (goBack) {
            popScreen();
        }
    }

    public void initScreen() {
        setNavigationVisible(true);
        setContentFragmentVisible(true);
        // Closes one loading level.
        setLoadingDialog(false);
    }

    public void prepareScreen() {
        initScreen();
    }

    /** ホームを開き直す */
    public void reloadHomeScreen() {
        openScreen(ScreenRoutes.TOP, null, false);
    }

    public void refreshHome(boolean reload) {
        // ホームを表示中のときだけ開き直す (スタンプカードなど他の画面の上からホームへ移らない)
        if (reload && currentFragment != null && currentFragment.getClass().getName().equals(ScreenRoutes.TOP)) {
            reloadHomeScreen();
        }
    }

    /** 表示中の画面を作り直す */
    public void refreshScreen() {
        Fragment fragment = currentFragment;
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        // Detaching and then attaching with commitNow rebuilds the screen's view at once, while
        // keeping the same instance and arguments.
        getSupportFragmentManager().beginTransaction().detach(fragment).commitNowAllowingStateLoss();
        getSupportFragmentManager().beginTransaction().attach(fragment).commitNowAllowingStateLoss();
    }

    public void dismissOverlay() {
        if (overlayLayout != null) {
            overlayLayout.removeAllViews();
            overlayLayout.setVisibility(View.GONE);
        }
        // keyLocked was set by showStampOverlay.
        keyLocked = false;
    }

    /** お店の地図を開く */
    public void showShopMap() {
        navigateTo(TAG, "search_all_app_omise_search_map", null);
    }

    /**
     * スタンプ獲得の演出。2 枚の画像を重ね、タップで閉じてスタンプ画面を更新する
     * (RootActivityImpl$OverlayCloseListener)。
     */
    public void showStampOverlay(ImageView startImage, ImageView endImage, boolean showTarget, String target) {
        if (overlayLayout == null) {
            return;
        }
        isAnimating = true;
        // keyLocked stays set until dismissOverlay runs.
        keyLocked = true;
        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.addView(startImage);
        overlayLayout.addView(endImage);
        RootActivityImpl$OverlayCloseListener listener = new RootActivityImpl$OverlayCloseListener(this, overlayLayout, startImage, endImage, showTarget, target);
        // Both images share one listener, so tapping either one closes the overlay.
        startImage.setOnClickListener(listener);
        endImage.setOnClickListener(listener);
    }

    // ================================================================ screen chrome

    /** フッター (タブ) の表示 */
    public void setContentFragmentVisible(boolean visible) {
        View footer = findViewById(R.id.footer);
        if (footer != null) {
            footer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** ヘッダーの表示。ヘッダーを隠すとドロワーは画面の上端まで広がる。 */
    public void setNavigationVisible(boolean visible) {
        View header = findViewById(R.id.header);
        if (header != null) {
            header.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // The header task runs right away on the calling thread rather than being posted.
        new RootActivityImpl$HeaderLayoutTask(this, visible).run();
    }

    public void setHeaderFooterVisible(boolean visible) {
        setNavigationVisible(visible);
        setContentFragmentVisible(visible);
    }

    /** 読み込み中の表示。呼び出しの入れ子を数え、最後の false で消す。 */
    public void setLoadingDialog(boolean show) {
        if (show) {
            loadingCount++;
        } else if (loadingCount > 0) {
            loadingCount--;
        }
        // Follows the count here, overwriting any value that setNavigationEnabled set.
        isAppInForeground = loadingCount > 0;
        Runnable update = () -> {
            if (loadingView != null) {
                loadingView.setVisibility(loadingCount > 0 ? View.VISIBLE : View.GONE);
            }
        };
        // The count changes on the caller's thread. Only the view update moves to the main thread
        // when the call comes from another thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            update.run();
        } else {
            mainHandler.post(update);
        }
    }

    /** 画面の読み込みが終わるまでヘッダーのボタンを無効にする */
    public void setNavigationEnabled(boolean enabled) {
        // Kept apart from the count, so the next call to setLoadingDialog or clearPendingFlag
        // overwrites it.
        isAppInForeground = !enabled;
    }

    /**
     * 画面の表示開始時に、前の画面の保留状態を消す。表示する画面が自分の onCreate で出した読み込み中
     * (画面を組み立て終えるまでヘッダー・フッターのタップを受けない) は、その画面が消すまで残す。
     */
    public void clearPendingFlag() {
        hasPendingNav = false;
        // Example: a count of 3 with screenLoading 1 becomes 1. This drops the levels left by
        // earlier screens and keeps only the one that the new screen's onCreate opened.
        loadingCount = Math.min(loadingCount, screenLoading);
        screenLoading = 0;
        isAppInForeground = loadingCount > 0;
        if (loadingView != null) {
            loadingView.setVisibility(loadingCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setOverlayVisible(boolean visible) {
        if (overlayLayout != null) {
            overlayLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setFullScreen(boolean fullScreen) {
        // The mask limits setFlags to FLAG_FULLSCREEN, so passing 0 clears only that flag.
        getWindow().setFlags(fullScreen ? android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void setMenuLocked(boolean locked) {
        if (drawerLayout != null) {
            // Locked closed also blocks the edge swipe that opens the drawer.
            drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void setMenuVisible(boolean visible) {
        setMenuLocked(!visible);
    }

    public void updateLayout() {
        View root = findViewById(R.id.root_layout);
        if (root != null) {
            root.requestLayout();
        }
    }

    /** ヘッダー・フッター・ドロワーのバッジを更新する */
    public void updateNavigation() {
        // The isAdded checks keep calls made before buildChrome, or during teardown, from reaching
        // fragments that are not attached.
        if (homeFragment != null && homeFragment.isAdded()) {
            homeFragment.updateBadges();
        }
        if (contentFragment != null && contentFragment.isAdded()) {
            contentFragment.updateAllBadges();
        }
        if (footerManager != null) {
            footerManager.refreshBadges();
        }
    }

    public void refreshNavigation(boolean refresh) {
        if (refresh) {
            updateNavigation();
        }
    }

    // ================================================================ dialogs

    public void showAlertDialog(String title, String message, String button) {
        // Skipped while finishing, because a dialog cannot be attached to a closing window.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    public void showErrorDialog(String message) {
        showAlertDialog(getString(R.string.dialog_confirm_title), message, getString(R.string.dialog_button_close));
    }

    /** 閉じるとアプリを終了するダイアログ */
    public void showExitDialog(String title, String message, String button) {
        if (isFinishing()) {
            return;
        }
        // Not cancelable, so only the button closes it, and pressing it finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, (dialog, which) -> finish())
                .show();
    }

    /** 確認ダイアログ。OK で onConfirm を実行する。 */
    public void showConfirmDialog(String title, String message, String ok, String cancel, Runnable onConfirm) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, (dialog, which) -> onConfirm.run())
                .setNegativeButton(cancel, null)
                .show();
    }

    // ================================================================ scale helpers

    /** 画面幅 360dp を 1 とした拡大率。文字や画像の大きさに掛ける。 */
    public float getZoomScale() {
        return zoomScale;
    }

    /** 画面幅 (px) */
    public float getScale() {
        return displayWidthPx;
    }

    /** 画面高さ (px) */
    public float getScaleFactor() {
        return displayHeightPx;
    }

    /** 画面密度 (dp あたりの px) */
    public float getDensity() {
        return density;
    }

    /** 画像の拡大率 */
    public float getImageScale() {
        return zoomScale;
    }

    /** dp の値を px にする倍率 */
    public float getContactClient() {
        return density;
    }

    /** フッターの画像の倍率 */
    public float getFooterRate() {
        // Example: density 3 gives 1.5.
        return density / 2.0f;
    }

    /** 横に対する縦の比 (縦長の画面ほど大きい) */
    public float getVerticalScale() {
        // Compares the screen's height-to-width ratio with 640:360. Example: 2400 x 1080 gives
        // 2.22 / 1.78 = 1.25.
        return (displayHeightPx / displayWidthPx) / (640.0f / 360.0f);
    }

    /** 画面の下端からのずれ (フッターの高さ) */
    public float getOffset() {
        // Stays 0 until buildChrome has created the footer.
        return contentFragment == null ? 0 : contentFragment.getFooterHeight();
    }

    /** 拡大率の補正 (横に広い画面では拡大率を抑える) */
    public float getScaleBias() {
        // Example: a vertical scale of 1.25 gives 0.8, while 1280 x 800 gives 0.9, whose inverse
        // of 1.11 is capped at 1. The value drops below 1 only on screens taller than 640:360.
        return Math.min(1.0f, 1.0f / getVerticalScale());
    }

    // ================================================================ storage paths

    /** ダウンロードした共通画像のディレクトリ ("…/bikeshop/x.png" のように続ける) */
    public String getCommonDirPath() {
        if (commonDirPath.isEmpty()) {
            commonDirPath = AppSettings.getInstance(appContext).getImageDirectory();
        }
        return commonDirPath;
    }

    /** ダウンロードしたアプリ別画像のディレクトリ */
    public String getAppFilesPath() {
        if (appFilesPath.isEmpty()) {
            appFilesPath = AppSettings.getInstance(appContext).getImageDirectory();
        }
        return appFilesPath;
    }

    /** コンテナ内のお店アプリを選んだとき、その画像ディレクトリに切り替える */
    public void initStoragePaths(String containerAppId, String path) {
        container_app_id = containerAppId;
        if (path != null && !path.isEmpty()) {
            // Example: "/data/app_x" becomes "/data/app_x/". A null or empty path keeps the
            // previous folder.
            appFilesPath = path.endsWith("/") ? path : path + "/";
        }
    }

    // ================================================================ other helpers

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or array gives false, while an empty permission list passes the loop and
        // gives true.
        if (context == null || permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Web 画面とアプリの橋渡し (JsBridge) を使うか */
    public static boolean useWebAppBridge() {
        return true;
    }

    public boolean isValidEmail(String address) {
        return address != null && Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    /** HTML の本文を表示用の文字列にする */
    public Spanned formatAsHtml(String html) {
        // A null body becomes empty text.
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** "r,g,b" の色を "#rrggbb" にする。形式が違えばそのまま返す。 */
    public String getColorCode(String rgb) {
        if (rgb == null || rgb.isEmpty()) {
            return "#FFFFFF";
        }
        // Example: "255, 128,0" becomes "#FF8000" after trimming. "1,2" (two parts) and "a,b,c"
        // (not numbers) come back unchanged. Null or empty gives "#FFFFFF".
        String[] parts = rgb.split(",");
        if (parts.length != 3) {
            return rgb;
        }
        try {
            return String.format("#%02X%02X%02X", Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
        } catch (NumberFormatException e) {
            return rgb;
        }
    }

    /** 選んだチケット (チケットのバーコード表示で使う) */
    public void setSelectedTicket(TicketList.Ticket ticket) {
        selectedTicket = ticket;
    }

    public TicketList.Ticket getSelectedTicket() {
        return selectedTicket;
    }

    /** Web 画面のセッション ID (Cookie) */
    public String getSessionId() {
        // Returns the whole cookie header for the base URL, not one cookie. It returns "" when
        // there is no cookie or no manager yet.
        String cookie = cookieManager == null ? null : cookieManager.getCookie(AppCommonData.getInstance().getBaseUrl());
        return cookie == null ? "" : cookie;
    }

    /** URL がブロック対象のパターンを含むか */
    public boolean containsBlockedPattern(String url) {
        if (url == null) {
            return false;
        }
        JSONArray excluded = appConfig2 == null ? null : appConfig2.excludedKeywordList;
        if (excluded == null) {
            return false;
        }
        for (int i = 0; i < excluded.length(); i++) {
            // A plain substring test. Empty entries are skipped because every string contains "".
            String keyword = excluded.optString(i, "");
            if (!keyword.isEmpty() && url.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /** 通信できるか */
    public boolean networkReceiver() {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** 権限が拒否されたとき、アプリの設定画面へ案内する */
    public void onPermissionDenied() {
        openAppDetailSetting();
    }

    // ================================================================ more screen actions

    /** 店舗を選んだことを記録する (アナリティクス) */
    public void saveItemRecord(String shopName, String shopCode) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, shopName);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, shopCode);
        // Logged as the standard Firebase select_item event, with the shop name and code as item
        // name and id.
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle);
    }

    /** お店アプリのインストール済みの印を書く ("INSTALL_END" で完了、"" で未完了) */
    public void saveInstallTag(String targetAppId, String tag) {
        String prefsName = AppCommonData.getInstance().getPrefKey() + "_" + targetAppId;
        // Uses the preference file <prefKey>_<appId> and the key INSTALL_TAG_<appId>. apply writes
        // in the background.
        getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString("INSTALL_TAG_" + targetAppId, tag).apply();
    }

    /** お店アプリを一覧から外す */
    public void removeInstalledItem(String targetAppId, String shopId) {
        saveInstallTag(targetAppId, "");
        FinderRequests.removeFromMyList(this, targetAppId);
    }

    /** アプリのスタンプ表示の記録を消す */
    public void removeStampById(String targetAppId) {
        AppSettings.getInstance(appContext).setStampShown(targetAppId, false);
    }

    /** お店の一覧を、端末の最後の位置からの距離で近い順に並べる (位置がまだなければそのまま) */
    public void refreshSpotDistances() {
        if (locationReady) {
            categoryData.sortByDistance(lastLatitude, lastLongitude);
        }
    }

    /** 端末の最後の位置を lastLatitude / lastLongitude に入れる */
    public void updateLocation() {
        // Either the fine or the coarse permission is enough.
        if (!hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && !hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return;
        }
        android.location.LocationManager manager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            // Takes the first enabled provider that has a cached position. No new fix is
            // requested, so with no cached position anywhere, locationReady stays as it was.
            for (String provider : manager.getProviders(true)) {
                android.location.Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    lastLatitude = location.getLatitude();
                    lastLongitude = location.getLongitude();
                    locationReady = true;
                    return;
                }
            }
        } catch (SecurityException e) {
            // The permission can be withdrawn between the check and the call, and that raises
            // SecurityException.
            Log.w(TAG, "location permission revoked", e);
        }
    }

    /** 保留中の表示更新を流す */
    public void syncPendingRequests(boolean refresh) {
        if (refresh) {
            updateNavigation();
        }
        hasPendingNav = false;
    }

    public void setPendingFlag(boolean pending) {
        hasPendingNav = pending;
    }

    public void setPausedFlag(boolean paused) {
        isPaused = paused;
    }

    public void setBackButtonFlag(boolean flag) {
        isBackFlag = flag;
    }

    public void showLoadError(boolean show) {
        // Always closes one loading level, with or without the dialog.
        setLoadingDialog(false);
        if (show) {
            showErrorDialog(getString(R.string.dialog_error_mes));
        }
    }

    /** コンテンツ領域の表示 */
    public void setShowContentView(boolean visible) {
        View container = findViewById(R.id.container);
        if (container != null) {
            // INVISIBLE keeps the container's space in the layout.
            container.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** 広告バナーの表示。この画面構成にはバナー枠がないので、重ねる表示を切り替える。 */
    public void showAdBanner(boolean visible) {
        // A true value changes nothing.
        if (!visible) {
            setOverlayVisible(false);
        }
    }

    /** 通知のメッセージを表示する (PushMessageHandler) */
    public void updateDataAsync(String notificationId) {
        if (notificationId == null || notificationId.isEmpty()) {
            return;
        }
        // The user id is read on the calling thread before the sync thread starts.
        final String userId = AppSettings.getInstance(appContext).getUserId(appId);
        new Thread(() -> {
            try {
                // The dialog is posted only when the sync reports true. Errors are logged and
                // nothing is shown.
                if (MessageRepository.INSTANCE.syncNotificationMessage(appContext, appId, userId, notificationId)) {
                    mainHandler.post(new RootActivityImpl$NotificationMessageDialogTask(this, notificationId));
                }
            } catch (Exception e) {
                Log.w(TAG, "message " + notificationId + " not available", e);
            }
        }).start();
    }

    /** アプリの設定を読み直す */
    public void loadSettings() {
        setLoadingDialog(true);
        // Runs the settings step of start-up again. Its answer continues through USER_REQUEST,
        // whose branch closes this loading level when the skin is already present.
        networkAccessor.startRequest("APP_SETING_OMISE", this, null, null);
    }

    /** ポイントを取り直す */
    public void requestPointUrl() {
        setLoadingDialog(true);
        // Sends no extra, so the answer only replaces dataStoreZ and closes the loading level,
        // without opening a screen.
        networkAccessor.startRequest("GET_POINT", this, null, null);
    }

    public void requestCustomUrl() {
        requestPointUrl();
    }

    public void updatePoint(boolean reload) {
        if (reload) {
            requestPointUrl();
        }
    }

    /** アクセストークンを取り直す */
    public void requestTokenInfo() {
        // buildAuthParams supplies the query. An answer typed TokenNewError is handled at the top
        // of onRequestResult.
        networkAccessor.startRequest("TokenNew", this, networkAccessor.buildAuthParams(), null);
    }

    /**
     * 一覧から項目 (登録したお店アプリ) を外す確認ダイアログ。OK で項目のアプリ ID と店舗 ID の
     * 登録を外し、表示中の画面を作り直す。
     */
    public void showRemoveItemDialog(String title, String message, String ok, String cancel, Object item) {
        showConfirmDialog(title, message, ok, cancel, () -> {
            String itemAppId = readProperty(item, "getAppId");
            String itemShopId = readProperty(item, "getShopId");
            // An item without an app id skips the removal, but the screen is rebuilt either way.
            if (!itemAppId.isEmpty()) {
                removeInstalledItem(itemAppId, itemShopId);
            }
            refreshScreen();
        });
    }

    /** 項目の getter の値を文字列で返す。getter がなければ "" */
    private static String readProperty(Object item, String getter) {
        if (item == null) {
            return "";
        }
        try {
            // getMethod finds only public methods. A missing getter, or one that throws, gives "",
            // and any other value is turned into text with String.valueOf.
            Object value = item.getClass().getMethod(getter).invoke(item);
            return value == null ? "" : String.valueOf(value);
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /** 選んだお店を覚える (appKey が空でなければコンテナ内のアプリも切り替える) */
    public void registerShop(String appKey, String shopCode) {
        selectedShopId = shopCode;
        AppSettings.getInstance(appContext).setSelectedShop(shopCode);
        // A null or empty key keeps the current container app.
        if (appKey != null && !appKey.isEmpty()) {
            container_app_id = appKey;
        }
    }

    /** 通知を受け取れるか確かめ、受け取れなければ許可を求める */
    public void checkReceiveState() {
        // Only on API 33 and later, where POST_NOTIFICATIONS is a runtime permission. The
        // requesting flag stops a second request.
        if (Build.VERSION.SDK_INT >= 33 && !hasPermissions(this, "android.permission.POST_NOTIFICATIONS")
                && !notificationPermissionRequesting) {
            notificationPermissionRequesting = true;
            requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, cameraRequestCode + 1);
        }
    }
}
