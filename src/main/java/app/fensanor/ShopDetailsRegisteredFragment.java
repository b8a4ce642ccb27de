/*
 * Builds a shop detail screen from the ShopInfo passed under the "SHOP" argument. The screen has a
 * navigation bar with a back icon, the shop name, address, company, a description block with a
 * favorite button, a table of category, notes, reservation, phone, hours and day off, and an image
 * pager with a dot indicator. onCreate reads the arguments and sizes once. onCreateView inflates
 * and caches rootView, then starts this Runnable on a worker thread, which waits 500 ms and posts
 * buildLayout and addPageIndicator to the main thread. Pager auto-scroll re-posts itself on the
 * shared handler until cancelAutoScroll clears it. Icons load from the app image directory under
 * "omiseapp/", or "ofurosearch/" when couponListReady is set.
 */
package app.fensanor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.settings.AppCommonData;
import app.settings.ShopInfo;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import com.bumptech.glide.Glide;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.DurationScroller;
import jp.gartador.rakuen.common.method.PageControl;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

/**
 * Serves as PageControl's listener through onPageSelected and as the image loader's callback
 * through onImageLoaded. Its own run() is the worker-thread body that delays building the layout.
 */
public class ShopDetailsRegisteredFragment
        extends AbstractCommonFragment
        implements PageControl.PageControlListener,
        PalletImageLoader.ImageCallback, Runnable{

    // ルートView
    LinearLayout rootView;

    // ルートアクチビティ
    protected RootActivityImpl rootActivity;

    /**
     * Fragment arguments captured in onCreate; later code reads the keys "SHOP", "REGISTER",
     * "SHOP_CODE" and "APP_ID" from it.
     */
    public Bundle arguments;

    /**
     * Assigned only inside buildLayout, so they stay null until the posted build has run on the
     * main thread.
     */
    protected TextView shopNameView;
    protected TextView phoneLabel;
    protected TextView businessTimeLabel;
    protected TextView dayOffLabel;
    protected TextView naviTitle;
    protected TextView categoryLabel;

    /**
     * Reused for every separator line; each new separator reassigns it, so after a block it points
     * at the most recently added line.
     */
    ImageView divider;

    /**
     * Created in buildLayout; the touch listener, the page-change listener and onPageSelected all
     * read this field.
     */
    private ViewPager viewPager = null;


    /**
     * Created in addPageIndicator, which runs after buildLayout, so pageChangeListener checks it
     * for null before use.
     */
    private PageControl pageControl;

    /**
     * autoScroller exists only when auto-scroll is enabled and there is more than one image.
     * pageIndex is the next item auto-scroll will move to, and pageCount is the number of
     * collected image URLs.
     */
    DurationScroller autoScroller;
    int pageIndex,pageCount;


    /**
     * isAutoScrolling is set by the first auto-scroll step. isTouching marks a drag that cancelled
     * auto-scroll, so that the release can restart it once.
     */
    boolean isAutoScrolling = false;
    boolean isTouching = false;


    /**
     * The most recent auto-scroll step; each call to scheduleAutoScroll replaces it.
     */
    Runnable r;
    /**
     * Bound to the main looper, so posted steps may touch views. Every auto-scroll step goes
     * through this one handler, which lets cancelAutoScroll drop all of them in a single call.
     */
    final Handler hander = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds before the next auto-scroll step, chosen in scheduleAutoScroll; the
     * touch-release path sets it to 100.
     */
    int autoScrollDelay;

    boolean wrapAround = false;
    /**
     * Recomputed on each auto-scroll step as pageCount + 1, and used as the wrap limit for
     * pageIndex.
     */
    int nextPageLimit;

    DisplayMetrics displayMetrics;
    /**
     * Blocks a second favorite click from starting while one is being handled.
     */
    public boolean isFavoriteBusy=false;

    /**
     * Non-empty image URLs, in slot order 1 to 4, appended by buildLayout. The list feeds the
     * pager adapter, pageCount and the number of indicator dots.
     */
    List imageUrls = new ArrayList();
    ShopInfo shop = null;

    /**
     * Density times zoom scale. For example, density 2.0 and zoom 1.5 give 3.0, which makes
     * pagerHeight 480 × 3.0 = 1440 px.
     */
    float scaleFactor = 0;

    int pagerWidth=0;
    int pagerHeight=0;

    /**
     * Looked up by category id minus one, so id 1 maps to the first entry. onCreate swaps in a
     * resource array when couponListReady is set.
     */
    public String[] categoryNames = {
            "リラク・ボディケア",
            "ビューティー",
            "医療",
            "趣味・教育",
            "暮らし・生活",
            "グルメ",
            "お出かけ・レジャー",
            "ショッピング",
            "ビジネス",
            "ファッション",
            "ペット",
            "エンターテーメント",
            "アプリのあるお店" };



    /**
     * 画面作成
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tag used for logging and as the source name in every navigateTo call this fragment
        // makes.
        tag ="ShopDeatailsRegistered";
        // Fields are read once per instance, on a restore from saved state as well.
        if (rootActivity == null) {
            // The host activity must be a RootActivityImpl; the cast throws otherwise.
            rootActivity = (RootActivityImpl)getActivity();
            displayMetrics = getResources().getDisplayMetrics();
            arguments = getArguments();
            // The arguments must carry a Serializable ShopInfo under "SHOP". Every field that
            // buildLayout reads comes from this object.
            shop = (ShopInfo)arguments.getSerializable("SHOP");

            scaleFactor = rootActivity.getDensity()*rootActivity.getZoomScale();
            // The pager width is taken directly from getScale(), truncated to int. The height is a
            // fixed 480 units multiplied by scaleFactor.
            pagerWidth = (int)rootActivity.getScale();
            pagerHeight = (int)(480.0f*(scaleFactor));

            if(rootActivity.couponListReady) {
                categoryNames = getResources().getStringArray(R.array.ofuro_search_catelogy);
            }

        }
    }

    /**
     * 画面表示生成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nowhere to attach, so no view is created and rootView stays
        // null.
        if (container == null) {
            return null;
        }
        // A View can have only one parent, so the cached layout is detached from its old parent
        // before it is returned for re-attachment. Without this, adding it again throws
        // IllegalStateException.
        if (rootView != null) {            //保存している画面があれば、
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }
            return rootView;                //返す
        }

        // The layout is built when there is no cached view, on a restore as well.
        if (rootView == null) {
            // Inflated with a null root, so the root's layout params come from the container that
            // later adds it.
            rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_shop_details_registered, null);
            rootView.setBackgroundColor(Color.WHITE);//背景色を白にする

            // Building is deferred to the worker thread's post. The loading dialog shown on the
            // next line is hidden by that same post.
            new Thread(this).start();
            rootActivity.setLoadingDialog(true);

        }
        return rootView;
    }

    /**
     * 画面破棄を検知
     */
    @Override
    public void onDestroy() {
        // Viewインスタンス破棄
        if(rootView != null){
            // Clearing the cache means a new instance of the view would be inflated and built
            // again. It also lets the posted build skip its work when destruction happens during
            // the 500 ms wait.
            rootView = null;
        }
        // Removes pending auto-scroll steps, so no step runs against the pager after the fragment
        // is gone.
        cancelAutoScroll();
        super.onDestroy();
    }
    /**
     * 画面VIEW破棄を検知
     */

    @Override
    public void onDestroyView() {
        // 対象のViewを親Viewから削除する
        if(rootView != null){
            // Detaches the cached root from its parent so the next onCreateView can hand it to a
            // new container.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }
        }
        super.onDestroyView();
    }

    /**
     * 画面が表示されるタイミングの処理
     */
    @Override
    public void onResume() {
        super.onResume();

        if(rootActivity!= null) {

            // Resets the activity's navigation bookkeeping and call counter each time this screen
            // becomes visible.
            rootActivity.hasPendingNav = false;
            rootActivity.clearPendingFlag();
            rootActivity.callCount = 0;
            if (rootActivity.homeFragment != null) {
                // Sets the home fragment's left and right icons and click handlers to states 3 and
                // 4 while this screen is shown.
                rootActivity.homeFragment.setLeftIconState(3);
                rootActivity.homeFragment.setLeftClickListener(3);
                rootActivity.homeFragment.setRightIconState(4);
                rootActivity.homeFragment.setRightClickListener(4);
            }

            if (rootActivity.contentFragment != null) {
                // The shared content fragment is hidden while this screen is in front.
                rootActivity.setContentFragmentVisible(false);
            }
        }
        // Flag on the activity that this screen is open.
        rootActivity.isOmiseOpen = true;
    }

    @Override
    public void run() {

        try {
            // Runs on the worker thread started by onCreateView. The sleep delays the build by 500
            // ms without blocking the UI.
            Thread.sleep(500);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    // rootView is null if onDestroy ran during the wait; the build is then
                    // skipped, but the dialog is still hidden below.
                    if (rootView != null) {
                        buildLayout();
                        addPageIndicator(); // ページインディケーター表示します
                    }

                    rootActivity.setLoadingDialog(false);

                }
            });
        } catch (InterruptedException e) {
            // If interrupted, the sleep ends early, nothing is posted, and the layout is not
            // built.
            SentryLogcatAdapter.e(tag, "InterruptedException occurred:", e);
        }


    }

    /**
     * Appends every section to R.id.content in display order and fills imageUrls. It must run only
     * once per rootView, because a second call would duplicate both the views and the URLs.
     */
    void buildLayout() {
        ScrollView scrollView = rootView.findViewById(R.id.scrollView);
        FrameLayout navi = rootView.findViewById(R.id.navi);   //ナビバー

        ViewGroup content = (LinearLayout) scrollView.findViewById(R.id.content);

        LinearLayout forReserve = new LinearLayout(getActivity());
        forReserve.setOrientation(LinearLayout.HORIZONTAL);

        // One density-independent pixel, scaled by zoom squared and divided by scaleFactor2, then
        // truncated. For example, density 2.0, zoom 1.0 and scaleFactor2 2.0 give 2×1×1/2 = 1. A
        // product below 1 truncates to 0, which zeroes every margin derived from it.
        int dp1 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)
                * rootActivity.getZoomScale() * rootActivity.getZoomScale() / rootActivity.scaleFactor2);

        // ナビバー背景ドローアブル
        File navFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"omiseapp/nav_bar_bg.png");
        // The same file name is looked up in the "ofurosearch" folder instead when couponListReady
        // is set; each icon below follows the same rule.
        if(rootActivity.couponListReady)
            navFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"ofurosearch/nav_bar_bg.png");
        Bitmap loadedBitmapNav = BitmapLoader.loadBitmap(navFile.getAbsolutePath());
        // ナビバー背景ドローアブルの設定
        loadedBitmapNav = scaleBitmap(loadedBitmapNav);
        BitmapDrawable navBg = new BitmapDrawable(getResources(), loadedBitmapNav);
        navi.setBackground(navBg);



        // ナビバー文言
        naviTitle = new TextView(getActivity());
        naviTitle.setText(R.string.app_shop_details_registered_navi);
        naviTitle.setTextSize((int) (12 * rootActivity.getZoomScale()));
        naviTitle.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
        naviTitle.setTextColor(Color.rgb(0x22,0x22,0x22));
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centers the title both ways inside the FrameLayout bar, over the background.
        fp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        naviTitle.setLayoutParams(fp);
        navi.addView(naviTitle); // ナビバーに文言を追加します

        File naviFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"omiseapp/nav_icon_back.png");
        if(rootActivity.couponListReady)
            naviFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"ofurosearch/nav_icon_back.png");
        // ナビバー戻るアイコン
        Bitmap loadedBitmap = BitmapLoader.loadBitmap(naviFile.getAbsolutePath());
        loadedBitmap = scaleBitmap(loadedBitmap);
        ImageView balloonIcon = new ImageView(getActivity());
        balloonIcon.setImageBitmap(loadedBitmap);
        FrameLayout.LayoutParams balloonIconParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        balloonIconParams.gravity = Gravity.CENTER_VERTICAL;
        // The back icon is vertically centered and sits 7 dp1 from the left edge; its tap
        // navigates to "page_back".
        balloonIconParams.leftMargin = (int) (7 * dp1); //  ナビバーアイコンのX位置
        balloonIcon.setLayoutParams(balloonIconParams);
        balloonIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rootActivity.navigateTo(tag, "page_back", null);
            }
        });
        navi.addView(balloonIcon); // ナビバーにアイコンを追加する


        // お店名
        LinearLayout parts = new LinearLayout(getActivity());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These params are shared by the row and by shopNameView below, so the name text gets the
        // same 10 dp1 margins inside the row.
        param.setMargins((int)(10*dp1), (int)(10*dp1), 0, (int)(10*dp1)); //  marginにdp1を掛け算する
        parts.setLayoutParams(param);
        parts.setOrientation(LinearLayout.VERTICAL);
        parts.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));

        shopNameView = new TextView(getActivity());
        shopNameView.setText(shop.getName());
        shopNameView.setTextSize((int) (20 * rootActivity.getZoomScale()));
        shopNameView.setTextColor(Color.rgb(0x22,0x22,0x22));
        shopNameView.setTypeface(null, Typeface.BOLD);
        shopNameView.setLayoutParams(param);

        parts.addView(shopNameView);
        content.addView(parts);


        // 区切り線
        divider = new ImageView(getActivity());
        // A one-dp1-tall grey strip used as a horizontal rule; it is inset 20 dp1 on both sides.
        LinearLayout.LayoutParams divp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * dp1));
        divp.setMargins((int)(20*dp1), 0, (int)(20*dp1), 0); //  marginにdp1を掛け算する
        divider.setLayoutParams(divp);
        divider.setBackgroundColor(Color.rgb(0xd1,0xd1,0xd1));
        content.addView(divider);


        // 位置情報
        LinearLayout parts2 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param2.setMargins(0, 0, 0, 0);
        // The left margin overrides the zero set by the line above and indents the address row by
        // 20 dp1.
        param2.leftMargin = (int)(20*dp1);
        parts2.setLayoutParams(param2);
        parts2.setOrientation(LinearLayout.HORIZONTAL);

        File pinIconFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"omiseapp/shop_icon-pin.png");
        if(rootActivity.couponListReady)
            pinIconFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"ofurosearch/shop_icon-pin.png");
        Bitmap pinBitmap = BitmapLoader.loadBitmap(pinIconFile.getAbsolutePath());
        pinBitmap = scaleBitmap(pinBitmap);

        ImageView pinIcon = new ImageView(getActivity());
        LinearLayout.LayoutParams pinIconParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 15 dp1 top offset plus a 20 dp1 left margin place the pin next to the address text.
        pinIconParams.setMargins(0, (int) (15 * dp1), 0, 0);
        pinIconParams.leftMargin = (int)(20*dp1);
        pinIcon.setLayoutParams(pinIconParams);
        pinIcon.setImageBitmap(pinBitmap);
        parts2.addView(pinIcon);

        TextView addressText = new TextView(getActivity());
        addressText.setText(shop.getAddress());
        addressText.setTextColor(Color.rgb(0x22,0x22,0x22));
        addressText.setTextSize((int) (14 * rootActivity.getZoomScale()));
        LinearLayout.LayoutParams txp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the address 8 dp1 to the right of the pin and 12 dp1 down.
        txp.leftMargin=(int)(8*dp1);
        txp.topMargin=(int)(12*dp1);
        addressText.setLayoutParams(txp);
        parts2.addView(addressText);

        content.addView(parts2);


        // 社名
        LinearLayout parts3 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parts2.setLayoutParams(param3);
        parts2.setOrientation(LinearLayout.HORIZONTAL);

        File companyIconFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"omiseapp/shop_icon-co.png");
        if(rootActivity.couponListReady)
            companyIconFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"ofurosearch/shop_icon-co.png");
        Bitmap companyBitmap = BitmapLoader.loadBitmap(companyIconFile.getAbsolutePath());
        companyBitmap = scaleBitmap(companyBitmap);
        ImageView companyIcon = new ImageView(getActivity());
        LinearLayout.LayoutParams companyIconParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Left, top and bottom margins for the company icon, in dp1 units.
        companyIconParams.setMargins((int)(20*dp1), (int) (10*dp1), 0, (int)(8*dp1));
        companyIcon.setLayoutParams(companyIconParams);
        companyIcon.setImageBitmap(companyBitmap);
        parts3.addView(companyIcon);

        TextView companyText = new TextView(getActivity());
        companyText.setText(shop.getCompany());
        companyText.setTextColor(Color.rgb(0x22,0x22,0x22));
        companyText.setTextSize((int) (14 * rootActivity.getZoomScale()));
        ViewGroup.MarginLayoutParams mlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gap after the icon, plus space above and 15 dp1 of space below the company name.
        mlp.setMargins((int) (8 * dp1), (int) (6 * dp1), 0,(int) (15 * dp1));
        companyText.setLayoutParams(mlp);
        parts3.addView(companyText);

        content.addView(parts3);


        // お店解説文
        LinearLayout parts4 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Grey block that holds the explanation text and, below it, the favorite button.
        parts4.setBackgroundColor(Color.rgb(0xed, 0xed, 0xed));
        parts4.setOrientation(LinearLayout.VERTICAL);
        parts4.setLayoutParams(param4);

        LinearLayout parts5 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams paramT = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parts5.setBackgroundColor(Color.rgb(0xed, 0xed, 0xed));

        // The paramT object is shared by parts5 and txtE, so both get these margins.
        paramT.setMargins((int)(3*dp1), (int)(3*dp1), (int) (10 * dp1), 0);
        parts5.setOrientation(LinearLayout.VERTICAL);
        parts5.setLayoutParams(paramT);

        TextView txtE = new TextView(getActivity());
        txtE.setText(R.string.app_shop_details_expain);

        txtE.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1f);
        txtE.setTextColor(Color.rgb(0x22,0x22,0x22));
        txtE.setTextSize((int) (12 * rootActivity.getZoomScale()));
        // This padding is in raw pixels and is not multiplied by dp1, so it does not follow zoom.
        txtE.setPadding(30, 22, 0, 0);
        txtE.setLayoutParams(paramT);

        parts5.addView(txtE);
        parts4.addView(parts5);

        content.addView(parts4);

        // 画像
        boolean isFavorite = arguments.getBoolean("REGISTER");
        File favoriteIconFile=new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"omiseapp/shop_btn_favorite.png");

        if(isFavorite)
            favoriteIconFile=new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"omiseapp/shop_btn_favorite_registered.png");

        if(rootActivity.couponListReady) {
            favoriteIconFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "ofurosearch/shop_btn_favorite.png");

            if(isFavorite)
                favoriteIconFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "ofurosearch/shop_btn_favorite_registered.png");

        }

        Bitmap favoriteBitmap = BitmapLoader.loadBitmap(favoriteIconFile.getAbsolutePath());
        favoriteBitmap = scaleBitmap(favoriteBitmap);

        // A plain View whose background is the button image. MATCH_PARENT width stretches the
        // image across the block between the 20 dp1 margins.
        View favoButton = new ImageView(getActivity());
        LinearLayout.LayoutParams favoriteButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        favoriteButtonParams.setMargins((int)(20*dp1), (int)(15*dp1), (int) (20 * dp1),(int)(30*dp1));
        favoButton.setLayoutParams(favoriteButtonParams);

        BitmapDrawable favoriteBackground = new BitmapDrawable(getResources(), favoriteBitmap);
        favoButton.setBackground(favoriteBackground);

        parts4.addView(favoButton);


        // On tap, it saves a record of the shop name and "SHOP_CODE", bumps the activity's shop
        // count, and navigates to "load_app_omise" with SHOP_ID taken from the "APP_ID" argument.
        // The busy flag is cleared in the same call once navigateTo returns.
        favoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isFavoriteBusy) {
                    rootActivity.forceUpdate2 = false;
                    isFavoriteBusy = true;
                    rootActivity.saveItemRecord(shop.getName(), arguments.getString("SHOP_CODE"));
                    rootActivity.shopCount++;

                    Bundle params = new Bundle();
                    params.putInt("SHOP_ID", arguments.getInt("APP_ID"));
                    rootActivity.navigateTo(tag, "load_app_omise", params);

                    isFavoriteBusy = false;
                }

            }
        });

        // 店舗情報
        LinearLayout parts6 = new LinearLayout(getActivity());
        ViewGroup.MarginLayoutParams param6 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parts6.setLayoutParams(param6);
        // The margins are set after setLayoutParams, but they still apply because they change the
        // same params object before layout.
        param6.setMargins((int)(20*dp1), (int)(15*dp1), (int)(20*dp1), 0);
        parts6.setOrientation(LinearLayout.VERTICAL);
        // Bordered container for the labelled info rows and the separators between them.
        parts6.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));


        // カテゴリ
        LinearLayout parts7 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams param7 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parts7.setOrientation(LinearLayout.HORIZONTAL);
        param7.topMargin = (int)(10*dp1);
        parts7.setLayoutParams(param7);

        categoryLabel = new TextView(getActivity());
        categoryLabel.setText(R.string.app_shop_details_category);
        categoryLabel.setTextColor(Color.rgb(0x3c,0x3c,0x3c));
        categoryLabel.setTextSize((int) (13 * rootActivity.getZoomScale()));
        categoryLabel.setPadding(40, 0, 0, 0);
        // Each row label is a quarter of rootActivity.getScale() wide, the same value used for the
        // pager width, so the values line up in a column.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(0.25f * rootActivity.getScale()), ViewGroup.LayoutParams.WRAP_CONTENT);
        categoryLabel.setLayoutParams(lp);
        parts7.addView(categoryLabel);

        LinearLayout parts8 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams param8 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parts8.setOrientation(LinearLayout.VERTICAL);
        parts8.setLayoutParams(param8);

        String categoryIds = shop.getCategoryIds();
        Bitmap categoryBitmap=null;
        // Category ids are joined with "+". For example, "3+12" shows categoryNames[2] and
        // categoryNames[11]. An empty id (a shop with no category) shows nothing; any other id
        // that is not a number throws NumberFormatException from parseInt.
        for(String categoryId : categoryIds.split("\\+")) {
            // カテゴリIDが範囲外の場合は表示しません。

            if(categoryId.isEmpty() || Integer.parseInt(categoryId)-1>=categoryNames.length || Integer.parseInt(categoryId)-1<0)
                continue;
            File categoryIconFile=null;
            // Icons come from "omiseapp" in bookmark or dataReady mode, otherwise from
            // "ofurosearch" when couponListReady is set. When neither applies, the file stays null
            // and the category is skipped by the null check below.
            if(rootActivity.isBookmarkMode || rootActivity.dataReady)
                categoryIconFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"omiseapp/pop_icon_"+categoryId+".png");
            else if(rootActivity.couponListReady)
                categoryIconFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"ofurosearch/pop_icon_"+categoryId+".png");
            categoryBitmap=null;
            categoryBitmap = categoryIconFile == null ? null : BitmapLoader.loadBitmap(categoryIconFile.getAbsolutePath());

            // カテゴリアイコン無かったら飛ばす。
            if (categoryBitmap == null) continue;

            categoryBitmap = scaleBitmap(categoryBitmap);

            // Halves the icon after zoom scaling. For example, an 80×80 file at zoom 1.5 becomes
            // 120×120, then 60×60.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(categoryBitmap, (int) (categoryBitmap.getWidth() * 0.5), (int) (categoryBitmap.getHeight() * 0.5), true);

            ViewGroup.MarginLayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams.bottomMargin = (int) (3 * dp1);
            TextView masterLabelView = new TextView(getActivity());
            masterLabelView.setText(categoryNames[Integer.parseInt(categoryId) - 1]);
            masterLabelView.setTextColor(Color.rgb(0x3c, 0x3c, 0x3c));
            masterLabelView.setGravity(Gravity.CENTER_VERTICAL);
            masterLabelView.setTextSize((int) (11 * rootActivity.getZoomScale()));
            masterLabelView.setLayoutParams(lparams);


            Drawable drawM  = new BitmapDrawable(getResources(), resizedBitmap);
            // Draws the icon to the left of the category name at its intrinsic size, with a 10 dp1
            // gap.
            masterLabelView.setCompoundDrawablesWithIntrinsicBounds(drawM, null, null, null);
            masterLabelView.setCompoundDrawablePadding((int) (10 * dp1));
            parts8.addView(masterLabelView);
        }

        parts7.addView(parts8);
        parts6.addView(parts7);

        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams divp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * dp1));
        divp2.topMargin = (int) (8 * dp1);
        divider.setLayoutParams(divp2);
        divider.setBackgroundColor(Color.rgb(0xd1,0xd1,0xd1));
        parts6.addView(divider);

        // 備考
        LinearLayout parts9 = null;
        parts9 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams param9 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param9.topMargin = (int) (8 * dp1);
        parts9.setLayoutParams(param9);
        parts9.setOrientation(LinearLayout.HORIZONTAL);

        TextView lavel2 = new TextView(getActivity());
        lavel2.setText(R.string.app_shop_details_note);

        if(rootActivity.couponListReady)
            lavel2.setText(R.string.ofuro_search_details_note);

        lavel2.setTextColor(Color.rgb(0x3c,0x3c,0x3c));
        lavel2.setTextSize((int) (13 * rootActivity.getZoomScale()));
        lavel2.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams((int)(0.25f * rootActivity.getScale()), ViewGroup.LayoutParams.WRAP_CONTENT);
        lavel2.setLayoutParams(lp2);
        parts9.addView(lavel2);

        // 項目
        TextView shopTitleText2 = new TextView(getActivity());
        shopTitleText2.setText(shop.getRemarks());
        shopTitleText2.setTextColor(Color.rgb(0x3c,0x3c,0x3c));;
        shopTitleText2.setTextSize((int) (13 * rootActivity.getZoomScale()));
        // The right padding of 20 is in raw pixels and keeps long remarks off the border.
        shopTitleText2.setPadding(0,0,20,0);

        shopTitleText2.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()), 1f);

        LinearLayout.LayoutParams lpR = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shopTitleText2.setLayoutParams(lpR);
        parts9.addView(shopTitleText2);



        parts6.addView(parts9);

        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams divp3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * dp1));
        divp3.topMargin = (int) (8 * dp1);
        divider.setLayoutParams(divp3);
        divider.setBackgroundColor(Color.rgb(0xd1,0xd1,0xd1));
        parts6.addView(divider);

        // 予約
        LinearLayout parts10 = null;

        parts10 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams param10 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param10.topMargin = (int) (8 * dp1);
        parts10.setLayoutParams(param10);
        parts10.setOrientation(LinearLayout.HORIZONTAL);

        TextView lavel3 = new TextView(getActivity());
        lavel3.setText(R.string.app_shop_details_reserve);
        lavel3.setTextColor(Color.rgb(0x3c,0x3c,0x3c));
        lavel3.setTextSize((int) (13 * rootActivity.getZoomScale()));
        lavel3.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams((int)(0.25f * rootActivity.getScale()), ViewGroup.LayoutParams.WRAP_CONTENT);
        lavel3.setLayoutParams(lp3);
        parts10.addView(lavel3);


        // 項目に挿入する予約アイコン
        File reserveIconFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"omiseapp/shop_btn_reserve.png");
        if(rootActivity.couponListReady)
            reserveIconFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"ofurosearch/shop_btn_reserve.png");
        Bitmap reserveBitmap = BitmapLoader.loadBitmap(reserveIconFile.getAbsolutePath());
        reserveBitmap = scaleBitmap(reserveBitmap);

        ImageView reserveIcon= new ImageView(getActivity());
        LinearLayout.LayoutParams reserveIconParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        reserveIcon.setLayoutParams(reserveIconParams);
        reserveIcon.setImageBitmap(reserveBitmap);
        parts10.addView(reserveIcon);

        reserveIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the shop URL in a web page only when it is non-empty.
                if (!shop.getUrl().equals("")) {
                        rootActivity.openWebPage(shop.getUrl());
                }
            }
        });

        // An empty or whitespace-only URL hides the reservation row. It also hides the separator
        // above it, which is what divider points to at this moment.
        if( shop.getUrl().equals("") || shop.getUrl().trim().equals("")){
            reserveIcon.setVisibility(View.GONE);
            parts10.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);

        }

        parts6.addView(parts10);

        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams divp4 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * dp1));
        divp4.topMargin = (int) (8 * dp1);
        divider.setLayoutParams(divp4);
        divider.setBackgroundColor(Color.rgb(0xd1,0xd1,0xd1));
        parts6.addView(divider);

        // 店舗TEL
        LinearLayout parts11 = null;

        parts11 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams param11 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param11.topMargin = (int) (8 * dp1);
        parts11.setLayoutParams(param11);
        parts11.setOrientation(LinearLayout.HORIZONTAL);

        phoneLabel = new TextView(getActivity());
        phoneLabel.setText(R.string.app_shop_details_phone_number);
        phoneLabel.setTextColor(Color.rgb(0x3c,0x3c,0x3c));
        phoneLabel.setTextSize((int) (13 * rootActivity.getZoomScale()));
        phoneLabel.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams((int)(0.25f * rootActivity.getScale()), ViewGroup.LayoutParams.WRAP_CONTENT);
        phoneLabel.setLayoutParams(lp4);
        parts11.addView(phoneLabel);

        // TEL項目
        TextView shopTitleText = new TextView(getActivity());
        // Concatenating with "" turns the phone value into a String; a null value shows as "null".
        shopTitleText.setText(""+shop.getPhone());
        shopTitleText.setTextColor(Color.rgb(0x3c,0x3c,0x3c));
        shopTitleText.setTextSize((int) (13 * rootActivity.getZoomScale()));

        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shopTitleText.setLayoutParams(lp5);
        parts11.addView(shopTitleText);

        parts6.addView(parts11);

        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams divp5 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * dp1));
        divp5.topMargin = (int) (8 * dp1);
        divider.setLayoutParams(divp5);
        divider.setBackgroundColor(Color.rgb(0xd1,0xd1,0xd1));
        parts6.addView(divider);


        // 営業時間
        LinearLayout parts12 = null;

        parts12 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams param12 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param12.topMargin = (int) (8 * dp1);
        parts12.setLayoutParams(param12);
        parts12.setOrientation(LinearLayout.HORIZONTAL);

        businessTimeLabel = new TextView(getActivity());
        businessTimeLabel.setText(R.string.app_shop_details_business_time);
        businessTimeLabel.setTextColor(Color.rgb(0x3c,0x3c,0x3c));
        businessTimeLabel.setTextSize((int) (13 * rootActivity.getZoomScale()));
        businessTimeLabel.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams((int)(0.25f * rootActivity.getScale()), ViewGroup.LayoutParams.WRAP_CONTENT);
        businessTimeLabel.setLayoutParams(lp6);
        parts12.addView(businessTimeLabel);

        // 営業項目
        TextView shopTitleText3 = new TextView(getActivity());
        shopTitleText3.setText(shop.getBusinessTime());
        shopTitleText3.setTextColor(Color.rgb(0x3c, 0x3c, 0x3c));
        shopTitleText3.setTextSize((int) (13 * rootActivity.getZoomScale()));
        LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shopTitleText3.setLayoutParams(lp7);
        parts12.addView(shopTitleText3);

        parts6.addView(parts12);

        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams divp6 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * dp1));
        divp6.topMargin = (int) (8 * dp1);
        divider.setLayoutParams(divp6);
        divider.setBackgroundColor(Color.rgb(0xd1,0xd1,0xd1));
        parts6.addView(divider);

        // 定休日
        LinearLayout parts13 = null;

        parts13 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams param13 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param13.topMargin = (int) (8 * dp1);
        parts13.setLayoutParams(param13);
        parts13.setOrientation(LinearLayout.HORIZONTAL);

        dayOffLabel = new TextView(getActivity());
        dayOffLabel.setText(R.string.app_shop_details_day_off);
        dayOffLabel.setTextColor(Color.rgb(0x3c,0x3c,0x3c));
        dayOffLabel.setTextSize((int) (13 * rootActivity.getZoomScale()));
        dayOffLabel.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams lp8 = new LinearLayout.LayoutParams((int)(0.25f * rootActivity.getScale()), ViewGroup.LayoutParams.WRAP_CONTENT);
        dayOffLabel.setLayoutParams(lp8);
        parts13.addView(dayOffLabel);

        // 定休項目
        TextView shopTitleText4 = new TextView(getActivity());
        shopTitleText4.setText(shop.getDayOff());
        shopTitleText4.setTextColor(Color.rgb(0x3c,0x3c,0x3c));
        shopTitleText4.setTextSize((int) (13 * rootActivity.getZoomScale()));
        LinearLayout.LayoutParams lp9 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shopTitleText4.setLayoutParams(lp9);
        parts13.addView(shopTitleText4);

        parts6.addView(parts13);




        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams divp7 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * dp1));
        divp7.topMargin = (int) (8 * dp1);
        divider.setLayoutParams(divp7);
        divider.setBackgroundColor(Color.rgb(0xd1,0xd1,0xd1));
        parts6.addView(divider);

        content.addView(parts6);


        // Keeps only the non-empty URL slots, in order 1 to 4. For example, slots "a", "", "c", ""
        // give the list [a, c] and pageCount 2.
        if (!shop.getImageUrl1().equals(""))
            imageUrls.add(shop.getImageUrl1());

        if (!shop.getImageUrl2().equals(""))
            imageUrls.add(shop.getImageUrl2());

        if (!shop.getImageUrl3().equals(""))
            imageUrls.add(shop.getImageUrl3());
        if (!shop.getImageUrl4().equals(""))
            imageUrls.add(shop.getImageUrl4());

        viewPager = new ViewPager(getActivity());
        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(pagerWidth, pagerHeight);// width, height
        pagerParams.topMargin = (int) (15 * dp1);
        viewPager.setLayoutParams(pagerParams);

        ImagePagerAdapter adapter = new ImagePagerAdapter(imageUrls);
        pageCount=imageUrls.size();
        try {

            // Auto-scroll needs at least two images. Otherwise the pager gets only the page-change
            // listener that keeps the indicator in step; in the auto-scroll branch, each scroll
            // step registers that listener instead.
            if (rootActivity.autoScrollEnabled && pageCount > 1) {

                autoScroller = new DurationScroller(getActivity());
                viewPager.setAdapter(adapter);
                scheduleAutoScroll(viewPager);

                // A move during auto-scroll cancels all pending steps and marks the touch, so the
                // release below can restart scrolling.
                viewPager.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                            if (isAutoScrolling) {
                                isTouching = true;
                                cancelAutoScroll();
                                return false;
                            }
                        }

                        // After a drag, the scroll resumes on release, once. From the last page
                        // it restarts at index 0, so it wraps to the first image.
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            if(isTouching) {
                                isTouching = false;
                                autoScroller.setDuration(100);
                                int currentItem = viewPager.getCurrentItem();
                                // For example, with pageCount 3, a release on item 1 reschedules
                                // from the current pageIndex, and a release on item 2 sets
                                // pageIndex to 0.
                                if (currentItem < pageCount - 1) {
                                    scheduleAutoScroll(viewPager);

                                } else {
                                    wrapAround = true;
                                    autoScrollDelay = 100;
                                    pageIndex = 0;
                                    scheduleAutoScroll(viewPager);
                                }
                            }
                        }

                        return false;
                    }
                });
            } else {
                viewPager.setAdapter(adapter);
                viewPager.addOnPageChangeListener(pageChangeListener);
            }

            // Any exception while attaching the adapter or starting auto-scroll is caught and
            // dropped. The pager is still added below when a URL exists.
            viewPager.setVisibility(View.VISIBLE);
        }catch (Exception e){

        }

        // The pager is added only if at least one URL slot is non-empty, which matches imageUrls
        // being non-empty.
        if (!shop.getImageUrl1().equals("") || !shop.getImageUrl2().equals("")
                || !shop.getImageUrl3().equals("") || !shop.getImageUrl4().equals(""))
            content.addView(viewPager);


    }



    /**
     * One page per entry in the list it is given. Each page is a LinearLayout wrapper that acts
     * both as the page view and as the key returned to ViewPager, which is why isViewFromObject
     * compares them by identity.
     */
    class ImagePagerAdapter extends PagerAdapter {
        List items;
        public ImagePagerAdapter(List itemst) {
            items = itemst;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // When the fragment is detached there is no Context to build views with, so the method
            // returns null.
            if(getActivity()!=null) {

                String imageUrl = (String) items.get(position);
                ImageView imageView = new ImageView(getActivity());
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(imageParams);

                AppCommonData commonData = AppCommonData.getInstance();
                String userId = commonData.getUserId();
                String userPass = commonData.getUserPass();

                // Basic認証ヘッダー付きで画像を読み込む
                String auth = userId + ":" + userPass;
                // Builds an HTTP Basic credential from the stored user id and password as
                // "id:pass". NO_WRAP keeps the Base64 text on one line, which a header value
                // requires.
                String base64Encoded = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

                LazyHeaders.Builder builder = new LazyHeaders.Builder();
                builder = builder.addHeader("Authorization", ("Basic " + base64Encoded));
                LazyHeaders httpHeaders = builder.build();
                GlideUrl authUrl = new GlideUrl(imageUrl, httpHeaders);

                // Glide loads the image into the ImageView through the Authorization header.
                // skipMemoryCache(true) bypasses Glide's memory cache on each load.
                Glide.with(rootActivity.getApplicationContext())
                        .load(authUrl).skipMemoryCache(true).into(imageView);


                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout.addView(imageView);

                // The wrapper is added to the container here and removed again in destroyItem.
                container.addView(linearLayout);

                return linearLayout;
            }

            return null;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int state) {
            // The indicator moves to the current item once scrolling comes to rest, unless the
            // activity's busy flag is set.
            if (state == ViewPager.SCROLL_STATE_IDLE && !rootActivity.isBusyFlag && pageControl != null) {
                int currentItem =  viewPager.getCurrentItem();
                pageControl.setSelectedControl(currentItem);
            }
        }
        public void onPageScrolled(int page, float offset, int pixels) {
        }
        public void onPageSelected(int page) {
            // Each selection change also updates the indicator dot, with no check of the busy
            // flag.
            if (pageControl != null) {
                int currentItem =  viewPager.getCurrentItem();
                pageControl.setSelectedControl(currentItem);
            }
        }
    };

    
    /**
     * Posts one auto-scroll step after autoScrollDelay. Each step moves the pager, then calls this
     * method again, so the loop runs until cancelAutoScroll clears the handler. The step reads and
     * advances the shared pageIndex, and it needs autoScroller to exist.
     */
    public void scheduleAutoScroll(ViewPager viewPager) {
        final ViewPager pager=viewPager;
        r = new Runnable() {
            public void run() {
                isAutoScrolling = true;
                int currentItem = pager.getCurrentItem();
                int limit;
                nextPageLimit = pageCount + 1;
                limit = nextPageLimit;

                // With exactly two pages, pageIndex runs 0, 1, 2; when it reaches 2 it resets to
                // 0, so the items shown go 0, 1, 0, 1 and so on.
                if (pageCount == 2) {
                    if (pageIndex == pageCount) {
                        pageIndex = 0;
                    }

                    autoScroller.setDuration(500);
                    pager.setCurrentItem(pageIndex++, true);

                    pager.addOnPageChangeListener(pageChangeListener);
                } else {

                    // If the pager was moved away from pageIndex by other means, the step resyncs
                    // pageIndex to one past the current item before it moves.
                    if (currentItem > pageIndex && currentItem != limit - 1) {
                        pageIndex = currentItem + 1;
                    } else if (currentItem < pageIndex - 1) {
                        pageIndex = currentItem + 1;
                    }


                    // A zero duration is used for the step from the limit item, and 500 ms is used
                    // otherwise.
                    if (currentItem == limit - 1) {
                        autoScroller.setDuration(0);
                    } else {
                        autoScroller.setDuration(500);
                    }
                    pager.setCurrentItem(pageIndex, true);
                    pager.addOnPageChangeListener(pageChangeListener);
                    // pageIndex wraps to 0 once it reaches limit (pageCount + 1). For example,
                    // with 3 pages starting at item 0, the steps go to items 0, 1 and 2, then
                    // pageIndex hits 4 and is reset.
                    if (++pageIndex >= limit) {
                        autoScroller.setDuration(0);
                        pageIndex = 0;
                    }
                }
                scheduleAutoScroll(pager);
            }
        };
        
        // The first step, or a step after a wrap, waits 550 ms. Other steps wait for
        // rootActivity.currentTabIndex milliseconds.
        if (pageIndex == 0) {
            autoScrollDelay = 550;
        } else {
            autoScrollDelay = rootActivity.currentTabIndex;
        }


        hander.postDelayed(r, autoScrollDelay);
    }


    
    public void cancelAutoScroll() {
        // A null token removes every pending callback and message on this handler. Only
        // auto-scroll steps are posted to it here.
        hander.removeCallbacksAndMessages(null);
    }


    /**
     * Called by PageControl; it shifts the index down by one, so index 1 selects pager item 0.
     */
    @Override
    public void onPageSelected(int index) {
        viewPager.setCurrentItem(index - 1);
    }

    /**
     * Resizes a bitmap by the zoom scale and returns the input unchanged at zoom 1.0. For example,
     * 40×30 at zoom 1.5 becomes 60×45.
     */
    private Bitmap scaleBitmap(Bitmap loadedBitmap) {
        if(rootActivity.getZoomScale() != 1.0f) {
            float scale = rootActivity.getZoomScale();
            float imageWidth= loadedBitmap.getWidth() * scale;
            float imageHeight = loadedBitmap.getHeight() * scale;

            loadedBitmap = CommonMethod.scaleBitmap(loadedBitmap, imageWidth, imageHeight);
        }
        return loadedBitmap;
    }

    /**
     * Adds one indicator dot per image URL below the pager. It must run after buildLayout has
     * filled imageUrls and added the pager to content. When the list is empty, the control is
     * added with no dots.
     */
    private void addPageIndicator(){

        ScrollView scrollView = rootView.findViewById(R.id.scrollView);
        LinearLayout content = scrollView.findViewById(R.id.content);
        // Unlike buildLayout, this scales by zoom only once. For example, density 2.0, zoom 1.5
        // and scaleFactor2 2.0 give 1.5, truncated to 1, where buildLayout gets 2.25, truncated to
        // 2.
        int dp1 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)
                * rootActivity.getZoomScale() / rootActivity.scaleFactor2);

        pageControl = new PageControl(getActivity());
        // Clears any default children, so the dot count equals the URL count.
        pageControl.removeAllViews();
        pageControl.setOnPageControlListener(this);
        int size = imageUrls.size();
        for ( int i = 0; i<size; i++) {
            pageControl.addDefaultButton();
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.topMargin = (int)(8*dp1);
        params.bottomMargin = (int)(12*dp1);
        pageControl.setLayoutParams(params);
        content.addView(pageControl);

    }

    /**
     * 画像読み込み完了時処理。
     *
     * @param bitmap 取得した画像のBitmapオブジェクト
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String original_url) {

        // Fits the bitmap inside a square whose side is 0.44 of getScale(), keeping the aspect
        // ratio. For example, a 440-px target and an 880×440 image give scale min(0.5, 1.0) = 0.5,
        // which yields 440×220.
        if (bitmap != null) {
            int targetWidth = (int)(0.44 * rootActivity.getScale());
            float scaleX = targetWidth / (float)bitmap.getWidth();
            float scaleY = targetWidth / (float)bitmap.getHeight();
            float scale = Math.min(scaleX, scaleY);
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);

        }


    }

}
