/*
 * Builds a member-card screen from files in the app's image directory, from static state on
 * RootActivityImpl (member info, shop, coupon, app config) and from barcodes rendered with ZXing.
 * onCreateView returns an empty root and starts this fragment as a thread; that thread sleeps,
 * then posts buildCardViews to the main thread. When activity.isCustomMember is set,
 * buildCardViews shows a paged ViewPager over cardList, which ensureOwnCard fills with the
 * memberships plus the user's own card. Otherwise it stacks a single legacy card: a shop image, an
 * editable name and one or two barcode panels. Page changes go through updateCardPosition, which
 * keeps currentPage, the delete button and the button container in step. reloadCards rebuilds the
 * views after a data change, and syncCardList copies fresh display numbers into the existing
 * pages.
 */
package jp.gartador.rakuen.fragment;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.ViewPager;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;
import app.settings.AppCommonData;
import app.settings.MemberInfo;
import app.shopedit.MemberCardAdapter;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Implements Runnable so the fragment itself is the worker started by onCreateView and
 * reloadCards. It implements ImageCallback so PalletImageLoader can hand the shop image back
 * through onImageLoaded.
 */
public class MemberCardFragment2 extends AbstractCommonFragment implements Runnable, PalletImageLoader.ImageCallback {
    RootActivityImpl activity;
    PalletImageLoader imageLoader;
    /**
     * Root of the inflated layout. onDestroy sets it to null, and the task posted from run()
     * checks for null before building.
     */
    RelativeLayout rootView;

    public ImageView timelineButton;
    public ViewPager viewPager;
    /**
     * Raw list whose entries are always cast to MemberInfo when read. ensureOwnCard clears and
     * refills it in place, and buildCardViews builds the pager adapter from it.
     */
    public ArrayList cardList = new ArrayList();
    public MemberCardAdapter pagerAdapter;
    /**
     * Index of the selected pager page; only updateCardPosition writes it. The delete confirmation
     * reads it to pick the card to delete, and buildCardViews reads it to place the button
     * container. Before any page change it is 0.
     */
    int currentPage;
    /**
     * Starting value only; in the custom-member path buildCardViews recomputes it from
     * multiCardMode and the card count.
     */
    boolean showScanButton = true;
    FrameLayout cardFrame;
    LinearLayout cardContainer;

    ImageView cardImage;
    ImageView scanButton;
    ImageView deleteImage;
    /**
     * readBarcodeFlag only ever sets this to true. Together with a closed drawer it sends the scan
     * button to the member-number scan instead of the general scan.
     */
    boolean barcodeFlag = false;
    /**
     * Checked by both barcode panels and the delete button before they open a dialog. Each barcode
     * panel sets it to true when it shows its dialog.
     */
    public boolean dialogShowing = false;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Built from the member id, zero-padded to seven digits.
     */
    String displayNumber;                //表示用バーコード番号のデータ

    String membershipNumber,grade;
    /**
     * Running vertical offset in pixels used to stack the legacy layout inside cardFrame. Each
     * piece is placed with topMargin equal to this value, and the value then grows by the piece's
     * height.
     */
    double contentHeight;
    EditText nameEdit;
    app.point.CartPlusPopupFragment barcodeDialog;
    BarcodeDialogFragment membershipDialog;
    /**
     * Barcode format code from config: "1" selects EAN_13, "2" CODABAR and "3" CODE_39. "0" and
     * any other value select CODE_128.
     */
    String barcodeType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as the source name in the navigateTo calls made from this fragment.
        tag = "MemberCardNewFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = this.resources.getDisplayMetrics();
        //バーコード設定
        barcodeType = RootActivityImpl.appConfig2.getBarcodeType();
        // The value set here applies to the legacy layout; for custom members buildCardViews
        // decides again once the card list is known.
        if( RootActivityImpl.appConfig3.multiCardMode ) {
            showScanButton = true;
        }
        else {
            showScanButton = false;        //スキャンボタンは表示しない
        }

        // The loading indicator turned on here is turned off by the task that run() posts after
        // the delayed build.
        activity.setLoadingDialog(true);

        activity.pendingMemberReload = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built on every call, including after a restore, and the card build is
        // deferred to a background thread that posts back after a delay.
        {
            // Inflated without a parent, so the fragment controls where the root ends up;
            // onDestroyView detaches it again.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card_new, null);
            imageLoader = new PalletImageLoader(getActivity());
            // Registers this fragment so shop images requested in buildCardViews arrive in
            // onImageLoaded.
            imageLoader.setCallback(this);

            rootView.setBackgroundColor(Color.rgb(243, 240, 235)); // #F3F0EB

            // run() sleeps 400 ms and then posts buildCardViews to the main thread, so the root
            // returned below is empty until that post runs.
            new Thread(this).start();
        }

            return rootView;
    }

    /**
     * Viewの解放
     */
    @Override
    public void onDestroy() {
        // Clearing the children and nulling rootView makes a build that is still pending skip its
        // view work, because the posted task checks rootView first.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null ;
        }

        super.onDestroy();
    }



    @Override
    public void onDestroyView() {
        activity.finishOnBack = false;

        super.onDestroyView();
        // Removes the root from whatever parent still holds it after the base class has torn the
        // view down.
        if (this.rootView != null) {
            ViewGroup parent = (ViewGroup) (this.rootView.getParent());
            if ( parent != null ) {
                parent.removeView(this.rootView);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the activity's pending state on every resume: pending flags cleared, callCount
        // set to 1, and the pending key and value emptied.
        if (activity != null) {
            activity.clearPendingFlag();
            activity.callCount = 1;
            activity.pendingKey = "";
            //キー送信未処理を初期化
            activity.pendingValue = "";

            if (activity.homeFragment != null) {

                if (activity.homeFragment != null) {
                    // Sets the header's left icon and listener to mode 0 and the right ones to
                    // mode 2, as those modes are defined by homeFragment.
                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setLeftClickListener(0);
                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);
                }
                activity.setNavigationVisible(true);
            }
            //下部ボタンをOFF
            if (activity.contentFragment != null) {
                // Selects every item in the content fragment and then hides that fragment while
                // the card screen is visible.
                activity.contentFragment.selectAllItems();
                activity.setContentFragmentVisible(false);
            }


            // Rebuilds activity.cardIndexes from the current shop ids each time the screen
            // resumes.
            refreshCardList();
            //画面表示ログを送信
            AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_member), this.getClass().getName());
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * カードを差し替えます
     */
    public void reloadCards() {
        // buildCardViews only adds children, so the old views must be cleared first or the cards
        // would stack twice. cardFrame is assigned in buildCardViews, so this method needs one
        // build to have run already.
        cardFrame.removeAllViews();

        //再読み込み開始
        activity.setLoadingDialog(true);

        refreshCardList();

        // Same delayed build path as the first display; the posted task turns the loading
        // indicator off again.
        new Thread(this).start();

    }

    /**
     * カードの表示番号を同期します
     */
    public void syncCardList() {
        // Copies each membership's display number into the matching cardList page. Example:
        // prependOwnCard true, memberships [A, B] and the own id not first gives cardList [own, A,
        // B], offset 1, so A goes to slot 1 and B to slot 2. When the own card was appended
        // instead, getOwnCardIndex is the last index, the offset stays 0 and member i maps to slot
        // i.
        int offset = 0;

        // When the own card was prepended at index 0 it is not one of memberInfo's members, so
        // member i maps to cardList slot i + 1. Otherwise no shift is needed.
        if (getOwnCardIndex() == 0 && !membershipsStartWithOwnCard()) {
            offset = 1;
        }

        for (int i = 0; i < RootActivityImpl.memberInfo.getMemberships().size(); i++) {
            // Stops when memberships hold more entries than cardList, which happens if the
            // memberships grew after ensureOwnCard last ran.
            if (i + offset >= cardList.size()) {
                break;
            }
            ((MemberInfo) cardList.get(i + offset)).setDisplayNumber(((MemberInfo) RootActivityImpl.memberInfo.getMemberships().get(i)).getDisplayNumber());
        }

        // pagerAdapter is only assigned in the custom-member branch of buildCardViews, so this
        // method expects that branch to have run.
        pagerAdapter.finishUpdate();

        activity.setLoadingDialog(false);
    }

    @Override
    public void run() {
        // View changes must happen on the main thread, so only the wait runs on this worker and
        // the build is posted through a main-looper Handler. If the sleep is interrupted, the
        // empty catch swallows it, nothing is posted, and the loading indicator stays on.
        try {
            //少し遅延させる
            Thread.sleep(400);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // rootView is null once onDestroy has run, and the build is skipped in that
                    // case.
                    if( MemberCardFragment2.this.rootView != null ) {
                        buildCardViews();
                    }
                    activity.setLoadingDialog(false);
                    if ( activity!= null && activity.homeFragment != null) {
                        activity.setNavigationVisible(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }
    /**
     * Must run on the main thread. It appends to cardFrame in this order: header, then either the
     * pager or the legacy stack, then the button container. It also reads member data from
     * RootActivityImpl at call time.
     */
    public void buildCardViews() {
        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        cardFrame = (FrameLayout) scrollView.findViewById(R.id.member_card_frame);

        membershipNumber = RootActivityImpl.memberInfo.getMembershipNumber();
        // Must run before the scan button listener below is used, because that listener reads
        // barcodeFlag.
        readBarcodeFlag();

        File f = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_title.png");
        Bitmap cardBgBmp = BitmapLoader.loadBitmap(f.getAbsolutePath());
        // Bitmaps are scaled only when the zoom differs from 1, and both sides are multiplied by
        // it. A 400 by 100 image at zoom 1.5 becomes 600 by 150.
        if (activity.getZoomScale() != 1) {
            cardBgBmp = CommonMethod.scaleBitmap(cardBgBmp, cardBgBmp.getWidth() * activity.getZoomScale(), cardBgBmp.getHeight() * activity.getZoomScale());
        }
        Drawable background = new BitmapDrawable(getResources(), cardBgBmp);

        //会員カード背景
        FrameLayout cardBGImage = new FrameLayout(getActivity());
        cardBGImage.setBackground(background);

        // The header is as tall as its bitmap, and that height starts contentHeight so the legacy
        // pieces begin below it.
        FrameLayout.LayoutParams cardBGImageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cardBgBmp.getHeight());
        cardBGImage.setLayoutParams(cardBGImageLayoutParams);
        contentHeight = cardBgBmp.getHeight();
        // The stamp rank chooses the background of the legacy card further down.
        grade = RootActivityImpl.memberInfo.getStampRank();

        String memberName = RootActivityImpl.memberInfo.getUserName();
        String language = RootActivityImpl.currentLanguage;
        if (language.equals("yo")) {
            memberName = "";
        }

        // Converts 20 dp to pixels, multiplies by the zoom and divides by scaleFactor2. It is used
        // as the name's right margin, not as a text size. At density 2, zoom 1 and scaleFactor2 1
        // it is 40 px.
        int fontSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) * activity.getZoomScale() / activity.scaleFactor2);

        TextView memberNameText = new TextView(getActivity());
        memberNameText.setText(memberName);
        memberNameText.setGravity(Gravity.RIGHT);
        memberNameText.setMaxLines(1);
        memberNameText.setEllipsize(TextUtils.TruncateAt.END);

        memberNameText.setTextColor(Color.rgb(255, 255, 255));

        // With no unit argument the size is in sp.
        memberNameText.setTextSize(16 * activity.getZoomScale() / activity.scaleFactor2);                            //サイズ
        FrameLayout.LayoutParams memberNameTextLayoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        memberNameTextLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        memberNameTextLayoutParams.rightMargin = fontSize ;
        // The left margin is half of the activity's scale value, so a long name is cut off with an
        // ellipsis before reaching the left half.
        memberNameTextLayoutParams.leftMargin = (int) (activity.getScale()/2) ;
        memberNameText.setLayoutParams(memberNameTextLayoutParams);
        cardBGImage.addView(memberNameText);

        cardFrame.addView(cardBGImage);

        deleteImage = new ImageView(getActivity());

        if( activity.isCustomMember) {
            // Must run before the list size is checked and before the adapter is built, because it
            // rebuilds cardList.
            ensureOwnCard();
            if( RootActivityImpl.appConfig3.multiCardMode ) {
                // Only a count of exactly five hides the scan button in multi-card mode.
                if (cardList.size() == 5) {
                    showScanButton = false;
                }
                else {
                    showScanButton = true;
                }
            }
            else {
                showScanButton = false;        //スキャンボタンは表示しない
            }
            viewPager = new ViewPager(getActivity());
            // Pager height is 1.35 times the scale, and its top margin is 0.18 times the scale. At
            // scale 720 that is 972 px high, placed 129 px down.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.getScale() * 1.35));
            layoutParams.topMargin = (int) (activity.getScale() * 0.180);
            viewPager.setLayoutParams(layoutParams);

            //アダプターを設定
            MemberCardAdapter adapter = new MemberCardAdapter(getActivity(), cardList);
            pagerAdapter = adapter;
            viewPager.setAdapter(adapter);
            // Keeps every page alive off screen, since the limit equals the number of cards.
            viewPager.setOffscreenPageLimit(cardList.size());    //ここを変更してもよい
            viewPager.initLayout();
            viewPager.setCurrentItemInCenter(viewPager.getCurrentItem());


            //カード間の距離
            int margin = (int)(activity.getScale() * 0.085);
            // A negative page margin makes neighbouring cards overlap. At scale 720 the margin is
            // 61 px, so pages overlap by 61 px.
            viewPager.setPageMargin(-margin);
            viewPager.setPadding(0, 0, 0, 0);

            final ScrollView sv = scrollView;

            // Decides on each move which scroller gets the gesture. Once the vertical travel is
            // larger than the horizontal travel and over 30 px, interception is allowed up from
            // the pager, so the ScrollView scrolls. Otherwise it is blocked up the chain so the
            // pager swipes. Example: a drag from (100,100) to (110,150) has dx 10 and dy 50, so it
            // goes to vertical scrolling.
            viewPager.setOnTouchListener(new View.OnTouchListener() {

                //スクロール量を判定するための変数
                int touchMoveX;
                int touchMoveY;
                int touchPointNowX;
                int touchPointNowY;
                int touchPointBeforeX;
                int touchPointBeforeY;

                //無視をする閾値の変数、ピクセル単位の値を代入
                int allowablePixelValue = 30;

                //タッチされた時のイベントを取得
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // getAction is not masked, so only single-pointer down, move and up values
                    // match these cases.
                    int eventAction = event.getAction();
                    switch (eventAction) {
                        //画面に指が触れた場合
                        case MotionEvent.ACTION_DOWN:
                            touchPointBeforeX = (int) event.getRawX();
                            touchPointBeforeY = (int) event.getRawY();
                            break;

                        //画面上を指で移動している場合のイベント
                        case MotionEvent.ACTION_MOVE:
                            //移動している指の座標を取得
                            touchPointNowX = (int) event.getRawX();
                            touchPointNowY = (int) event.getRawY();

                            //変数を使って算出、指が動いた量を取得
                            touchMoveX = Math.abs(touchPointNowX - touchPointBeforeX);
                            touchMoveY = Math.abs(touchPointNowY - touchPointBeforeY);

                            //縦方法の指の動きの値 > 横方向の指の移動量 && 縦方向の動きの値>許容値の時
                            if (touchMoveY > touchMoveX && touchMoveY > allowablePixelValue) {
                                //横スクロールは無効にして、縦スクロールを有効にする
                                viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                                // This only blocks the ancestors above the ScrollView; the
                                // ScrollView itself may still intercept because of the call just
                                // before.
                                sv.getParent().requestDisallowInterceptTouchEvent(true);
                            }//縦方向の指の動きの値 < 横方向の指の移動量、もしくは、縦方向の動きの値<=許容値の時
                            else {
                                //縦スクロールは無効にして、横スクロールを有効にする
                                viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                                sv.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            break;

                        // Lifting the finger allows interception again on both chains for the next
                        // gesture.
                        case MotionEvent.ACTION_UP:
                            //スクロールを無効にして終わったことを知らせる
                            sv.getParent().requestDisallowInterceptTouchEvent(false);
                            viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                            break;

                        default:
                            break;
                    }
                    // Returning false leaves the event to the pager's own touch handling.
                    return false;
                }
            });

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    //ページ遷移時に呼び出される
                    updateCardPosition(viewPager, position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    //スクロール状態が変更された場合に呼び出される
                    //ここではイベントは使わない
                }
            });


            cardFrame.addView(viewPager);
            // Opens the pager on the activity's initial page. The explicit update afterwards sets
            // currentPage and the delete button's visibility for that page. On the first build
            // cardContainer is still null there, so its margin is computed from currentPage
            // further down in this method.
            viewPager.setCurrentItem(activity.initialCardPage);
            updateCardPosition(viewPager, viewPager.getCurrentItem());
        }
        else {
        //従来互換
                final String appImgDir = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory();

                // Any rank not listed below, including a regular one, keeps the regular card
                // image.
                String bgFileName = appImgDir + "member/member-card_regular.png";
                if (grade.equals("bronze")) {
                    bgFileName = appImgDir + "member/member-card_bronze.png";
                } else if (grade.equals("silver")) {
                    bgFileName = appImgDir + "member/member-card_silver.png";
                } else if (grade.equals("gold")) {
                    bgFileName = appImgDir + "member/member-card_gold.png";
                } else if (grade.equals("platinum")) {
                    bgFileName = appImgDir + "member/member-card_platinum.png";
                } else if (grade.equals("add1")) {
                    bgFileName = appImgDir + "member/member-card_additional1_2.png";
                } else if (grade.equals("add2")) {
                    bgFileName = appImgDir + "member/member-card_additional2_2.png";
                } else if (grade.equals("add3")) {
                    bgFileName = appImgDir + "member/member-card_additional3_2.png";
                }

                f = new File(bgFileName);
                cardBgBmp = BitmapLoader.loadBitmap(f.getAbsolutePath());
                if (activity.getZoomScale() != 1) {
                    cardBgBmp = CommonMethod.scaleBitmap(cardBgBmp, cardBgBmp.getWidth() * activity.getZoomScale(), cardBgBmp.getHeight() * activity.getZoomScale());
                }
                background = new BitmapDrawable(getResources(), cardBgBmp);

                //会員カード背景
                FrameLayout middleCard = new FrameLayout(getActivity());
                middleCard.setBackground(background);
                FrameLayout.LayoutParams cardBgImageLayoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                cardBgImageLayoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
                // Places the card directly under the header, then advances the offset. Example:
                // with a 150 px header and a 400 px card, the card sits at 150 and contentHeight
                // becomes 550.
                cardBgImageLayoutParams2.topMargin = (int)contentHeight;
                middleCard.setLayoutParams(cardBgImageLayoutParams2);
                contentHeight += cardBgBmp.getHeight();


                // Recomputed as 38 dp divided by scaleFactor2, without the zoom, and used below as
                // the shop image's right margin.
                fontSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, displayMetrics) / activity.scaleFactor2);


            //カードに表示する画像
            cardImage = new ImageView(getActivity());

            // Picks the image source. With app settings and a bookmark, coupon-list or data-ready
            // state, it uses the current coupon's image; with app settings otherwise, it requests
            // the current shop's image; without app settings, it uses the bundled default
            // drawable.
            if( activity.hasAppSettings ) {
                if ( activity.isBookmarkMode  || activity.couponListReady || activity.dataReady ) {
                    //クーポンの画像を使用する
                    String imageUrl2 = RootActivityImpl.currentCoupon.getImageUrl();
                    // An empty coupon URL leaves cardImage without an image.
                    if (!imageUrl2.equals("")) {
                        Resources indicatorResources = getResources();
                        Drawable couponImageIndicator = indicatorResources.getDrawable(R.drawable.shop_fv_default);
                        int width = (int) (activity.getScale() * 0.2);
                        int height = (int) (activity.getScale() * 0.2);

                        // Builds an HTTP Basic authorization value: user id and password joined by
                        // a colon, then Base64 encoded on one line.
                        String webLogin = AppCommonData.getInstance().getUserId() + ":" + AppCommonData.getInstance().getUserPass();
                        String encodeHeader = Base64.encodeToString(webLogin.getBytes(), Base64.NO_WRAP);

                        GlideUrl glideUrl = new GlideUrl(
                                imageUrl2, new LazyHeaders.Builder()
                                .addHeader("Authorization", "Basic " + encodeHeader)
                                .build());
                        // Glide loads the image with the auth header, skips its memory cache,
                        // sizes it to a square of 0.2 times the scale and sets it into cardImage
                        // when it is ready.
                        Glide.with(activity.getApplicationContext()).load(glideUrl).skipMemoryCache(true).override(width, height).into(cardImage);
                    }
                }
                else {
                    //IDがある場合のみ画像の取得を試みる
                    String shopId = String.valueOf(RootActivityImpl.currentShop.getId());
                    int id = 0;
                    if (shopId != null && !shopId.equals("")) {
                        id = RootActivityImpl.currentShop.getId();
                    }
                    // Only a positive shop id sends a request; otherwise cardImage stays empty.
                    if (id > 0) {
                        String query;
                        // When the resource flag is "1" the query is the bare id, otherwise it is
                        // "id=" plus the id. Shop 42 gives "42" or "id=42".
                        if( activity.getString(R.string.use_image_v2023_api).equals("1")  ) {
                            query = shopId;
                        }
                        else {
                            query = "id=" + shopId;
                        }
                        // The loaded bitmap comes back through onImageLoaded, which scales it and
                        // sets cardImage.
                        imageLoader.loadImage(activity, query, shopId);
                    }
                }
            }
            else {
                Bitmap bitmap300 = BitmapFactory.decodeResource(getResources(), R.drawable.shop_fv_default);
                if (activity.getZoomScale() != 1) {
                    bitmap300 = CommonMethod.scaleBitmap(bitmap300, bitmap300.getWidth() * activity.getZoomScale(), bitmap300.getHeight() * activity.getZoomScale());
                }

                //店舗画像
                cardImage.setImageBitmap(bitmap300);
            }

            // The shop image is a square of 0.2 times the scale at the card's top right. At scale
            // 720 it is 144 px, placed 108 px from the top.
            FrameLayout.LayoutParams cardImageLayoutParams = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.2), (int) (activity.getScale() * 0.2));
            cardImageLayoutParams.gravity = Gravity.RIGHT;
            cardImageLayoutParams.rightMargin = fontSize;
            cardImageLayoutParams.topMargin = (int) (activity.getScale() * 0.150);

            cardImage.setLayoutParams(cardImageLayoutParams);
            middleCard.addView(cardImage);

            FrameLayout textArea = new FrameLayout(getActivity());
            FrameLayout.LayoutParams textAreaLayoutParams = new FrameLayout.LayoutParams(
                    (int) (activity.getScale() * 0.925),
                    (int) (activity.getScale() * 0.06));
            textAreaLayoutParams.gravity = Gravity.TOP;
            textAreaLayoutParams.leftMargin = (int) (activity.getScale() * 0.0357);
            // The name strip sits 0.431 times the scale down the card and spans 0.925 times the
            // scale.
            textAreaLayoutParams.topMargin = (int) (activity.getScale() * 0.431);

            textArea.setLayoutParams(textAreaLayoutParams);


            nameEdit = new EditText(getActivity());
            nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            //文字サイズ
            nameEdit.setTextSize(18 * activity.getZoomScale()/ activity.scaleFactor2);    // 文字サイズ
            nameEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            nameEdit.setLines(1); // 1行.
            nameEdit.setBackground(null);   //下の表示テクスチャを消す
            //会員編集名が設定されている場合
            if( RootActivityImpl.memberInfo.getUserName() != null && !RootActivityImpl.memberInfo.getUserName().equals("")) {
                nameEdit.setText(RootActivityImpl.memberInfo.getUserName());
            }
            // Only an Enter key-down is handled. It hides the keyboard, stores the text in
            // memberInfo and sends it to the callback as "update_name" under the key "NAME". It
            // returns true so the Enter key does not add a line. Other keys return false and keep
            // their usual handling.
            nameEdit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // 一旦キーボードを消す
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        // Perform action on key press

                        //入力内容を保存する
                        SpannableStringBuilder sb = (SpannableStringBuilder)nameEdit.getText();
                        String editedName = nameEdit.getText().toString();
                        // Setting the text again as a plain string drops any spans the input
                        // method left on it.
                        nameEdit.setText(editedName);

                        RootActivityImpl.memberInfo.setUserName(editedName);

                        //名前を送る
                        Bundle bundle = new Bundle();
                        bundle.putString("NAME", editedName);

                        callback.navigateTo(tag, "update_name", bundle);

                        return true;
                    }
                    return false;
                }
            });

            FrameLayout.LayoutParams nameEditLayoutParams = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.925),
                    (int) (activity.getScale() * 0.08));
            nameEditLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            nameEditLayoutParams.leftMargin = (int) (activity.getScale() * 0.200);

            // The field is moved down only when the scale is exactly 480, and then by 4 px.
            if (activity.getScale() == 480) {
                nameEditLayoutParams.topMargin = (int) (activity.getScale() * 0.01);
            }

            nameEdit.setLayoutParams(nameEditLayoutParams);
            textArea.addView(nameEdit);


            middleCard.addView(textArea);
            //フレームレイアウトに追加する
            cardFrame.addView(middleCard);


            // This path, the shared divider image, stays in bgFileName and is reused for the
            // second divider below the barcode.
            bgFileName = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_line.png";
            //区切り線を追加する
            f = new File(bgFileName);
            Bitmap lineBmp1 = BitmapLoader.loadBitmap(f.getAbsolutePath());
            if (activity.getZoomScale() != 1) {
                // When the zoom is not 1, dividers are stretched to the scale width and keep their
                // own height. The 2 px layout height is added to contentHeight so later pieces
                // start below the line.
                lineBmp1 = CommonMethod.scaleBitmap(lineBmp1, activity.getScale(), lineBmp1.getHeight());
            }
            FrameLayout.LayoutParams cardBgImageLineLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
            ImageView topImageLineView = new ImageView(getActivity());
            topImageLineView.setImageBitmap(lineBmp1);

            cardBgImageLineLayoutParams.topMargin = (int) contentHeight;
            topImageLineView.setLayoutParams(cardBgImageLineLayoutParams);
            topImageLineView.setScaleType(ImageView.ScaleType.FIT_XY);
            cardFrame.addView(topImageLineView);
            contentHeight += 2;

            FrameLayout barcodeArea = new FrameLayout(getActivity());
            // The white barcode panel is the full scale wide and 0.35 times the scale high. At
            // scale 720 it is 252 px, and contentHeight grows by the same amount.
            FrameLayout.LayoutParams barcodeAreaLayoutParams = new FrameLayout.LayoutParams((int) (activity.getScale()),
                    (int) (activity.getScale() * 0.35));
            barcodeAreaLayoutParams.topMargin = (int) contentHeight;
            barcodeArea.setLayoutParams(barcodeAreaLayoutParams);
            barcodeArea.setBackgroundColor(Color.WHITE);
            contentHeight += activity.getScale() * 0.35;
            //バーコード作成
            int codeNo = Integer.parseInt(RootActivityImpl.memberInfo.getMemberId());
            // Pads to at least seven digits: 1234 becomes "0001234", while 12345678 stays eight
            // digits.
            displayNumber = String.format("%1$07d", codeNo);        //表示用バーコード番号
            // This is the size requested from the encoder; the ImageView then scales the bitmap
            // into its own layout box.
            final int BARCODE_WIDTH_ = 1450;                    //バーコードの大きさ
            final int BARCODE_HEIGHT_ = 250;                    //バーコードの大きさ

            ImageView barCodeImage1 = new ImageView(getActivity());
            try {
                BarcodeFormat type;
                String writeString = displayNumber;
                // While the drawer is open, EAN_13 is used whatever barcodeType says.
                if( activity.isDrawerOpen ) {
                    type = BarcodeFormat.EAN_13;
                }
                else if( barcodeType.equals("0") ) {
                    type = BarcodeFormat.CODE_128;
                } else switch (barcodeType) {
                    case "1":
                        type = BarcodeFormat.EAN_13;
                        break;
                    case "2":
                        type = BarcodeFormat.CODABAR;
                        // Codabar text needs A–D start and stop characters, so wrapCodabarText
                        // adds them.
                        writeString = wrapCodabarText(writeString);

                        break;
                    case "3":
                        type = BarcodeFormat.CODE_39;
                        break;
                    default:
                        type = BarcodeFormat.CODE_128;
                        break;
                }

                Bitmap bitmap;
                bitmap = createBarcodeBitmap(writeString, type, BARCODE_WIDTH_, BARCODE_HEIGHT_);
                // createBarcodeBitmap returns null when the writer rejects the input. For example,
                // the seven-digit "0001234" is the wrong length for EAN_13, so the number is
                // encoded again as CODE_128. A WriterException skips both attempts and leaves the
                // image empty.
                if( bitmap == null) {
                    bitmap = createBarcodeBitmap(writeString, BarcodeFormat.CODE_128, BARCODE_WIDTH_, BARCODE_HEIGHT_);
                }
                barCodeImage1.setImageBitmap(bitmap);
            } catch (WriterException e) {
            }

            // The barcode image is 0.15 times the scale high and sits 0.055 times the scale below
            // the top of the panel.
            FrameLayout.LayoutParams barcodeImageLayoutParams = new FrameLayout.LayoutParams((int) (activity.getScale() ),
                (int) (activity.getScale() * 0.15));
            barcodeImageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            barcodeImageLayoutParams.topMargin = (int) (activity.getScale() * 0.055);
            barCodeImage1.setLayoutParams(barcodeImageLayoutParams);
            barcodeArea.addView(barCodeImage1);

            //バーコード領域をクリックした時の動作
            barcodeArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( !dialogShowing ) {
                        FragmentTransaction transaction;
                        transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        barcodeDialog = app.point.CartPlusPopupFragment.newInstance();
                        Bundle bundle = new Bundle();
                        bundle.putString("TYPE", "MEMBER");
                        barcodeDialog.setArguments(bundle);
                        barcodeDialog.show(transaction, "Tag");
                        dialogShowing = true;
                    }
                }
            });

            // The number row sits at the bottom center of the panel, 0.21 times the scale from its
            // top.
            LinearLayout numberRow = new LinearLayout(getActivity());
            numberRow.setOrientation(LinearLayout.HORIZONTAL);
            numberRow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            FrameLayout.LayoutParams numberRowLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            numberRowLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            numberRowLayoutParams.topMargin = (int) (activity.getScale() * 0.210);
            numberRow.setLayoutParams(numberRowLayoutParams);

            TextView noText = new TextView(getActivity());
            noText.setText("NO. ");
            noText.setGravity(Gravity.BOTTOM);
            // These sizes are in sp and scaled by the zoom over scaleFactor2, unlike the second
            // panel's labels, which use dp and no zoom.
            noText.setTextSize(14  * activity.getZoomScale()/ activity.scaleFactor2);
            noText.setTextColor(Color.rgb(14, 14, 14));
            numberRow.addView(noText);

            TextView numberText1 = new TextView(getActivity());
            numberText1.setText(displayNumber);
            numberText1.setTextSize(26  * activity.getZoomScale()/ activity.scaleFactor2);
            numberText1.setTextColor(Color.rgb(14, 14, 14));
            numberText1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            numberText1.setMaxLines(1);
            numberRow.addView(numberText1);
            barcodeArea.addView(numberRow);

            cardFrame.addView(barcodeArea);

            f = new File(bgFileName);
            Bitmap lineBmp2 = BitmapLoader.loadBitmap(f.getAbsolutePath());
            if (activity.getZoomScale() != 1) {
                lineBmp2 = CommonMethod.scaleBitmap(lineBmp2, activity.getScale(), lineBmp2.getHeight());
            }

            FrameLayout.LayoutParams cardBgImageLineLayoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
            ImageView topImageLineView2 = new ImageView(getActivity());
            topImageLineView2.setImageBitmap(lineBmp2);

            cardBgImageLineLayoutParams2.topMargin = (int) contentHeight;
            topImageLineView2.setLayoutParams(cardBgImageLineLayoutParams2);
            topImageLineView2.setScaleType(ImageView.ScaleType.FIT_XY);
            cardFrame.addView(topImageLineView2);
            contentHeight += 2;


            // The second divider, spacer and barcode panel are added only when the member has a
            // membership number.
            if( !membershipNumber.equals("")) {
                FrameLayout lineArea2 = new FrameLayout(getActivity());
                FrameLayout.LayoutParams lineArea2LayoutParams = new FrameLayout.LayoutParams((int) (activity.getScale()),
                        (int) (activity.getScale() * 0.06));
                lineArea2LayoutParams.gravity = Gravity.TOP;
                lineArea2LayoutParams.topMargin = (int) contentHeight;
                lineArea2.setLayoutParams(lineArea2LayoutParams);
                cardFrame.addView(lineArea2);
                contentHeight += activity.getScale() * 0.06;

                String image3FileName = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_line.png";
                f = new File(image3FileName);

                Bitmap lineBmp3 = BitmapLoader.loadBitmap(f.getAbsolutePath());
                if (activity.getZoomScale() != 1) {
                    lineBmp3 = CommonMethod.scaleBitmap(lineBmp3, activity.getScale(), lineBmp3.getHeight());
                }

                FrameLayout.LayoutParams cardBgImageLineLayoutParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
                ImageView topImageLineView3 = new ImageView(getActivity());
                topImageLineView3.setImageBitmap(lineBmp3);

                cardBgImageLineLayoutParams3.topMargin = (int) contentHeight;
                topImageLineView3.setLayoutParams(cardBgImageLineLayoutParams3);
                topImageLineView3.setScaleType(ImageView.ScaleType.FIT_XY);
                cardFrame.addView(topImageLineView3);
                contentHeight += 2;

                FrameLayout barcodeArea2 = new FrameLayout(getActivity());
                FrameLayout.LayoutParams barcodeArea2LayoutParams = new FrameLayout.LayoutParams((int) (activity.getScale()),
                        (int) (activity.getScale() * 0.35));
                barcodeArea2LayoutParams.gravity = Gravity.TOP;
                barcodeArea2LayoutParams.topMargin = (int) contentHeight;
                barcodeArea2.setLayoutParams(barcodeArea2LayoutParams);
                barcodeArea2.setBackgroundColor(Color.WHITE);
                contentHeight += activity.getScale() * 0.35;
                //バーコード作成

                ImageView barCodeImage2 = new ImageView(getActivity());
                try {
                    BarcodeFormat type;
                    String writeString;
                    // Same choice of format as the member barcode, but it encodes the membership
                    // number instead.
                    if( activity.isDrawerOpen ) {
                        type = BarcodeFormat.EAN_13;
                        writeString = membershipNumber;
                    }
                    else if( barcodeType.equals("0") ) {
                        type = BarcodeFormat.CODE_128;
                        writeString = membershipNumber;
                    } else {
                        switch (barcodeType) {
                            case "1":
                                type = BarcodeFormat.EAN_13;
                                writeString = membershipNumber;
                                break;
                            case "2":
                                type = BarcodeFormat.CODABAR;
                                writeString = wrapCodabarText(membershipNumber);

                                break;
                            case "3":
                                type = BarcodeFormat.CODE_39;
                                writeString = membershipNumber;
                                break;
                            default:
                                type = BarcodeFormat.CODE_128;
                                writeString = membershipNumber;
                                break;
                        }
                    }


                    Bitmap bitmap;
                    bitmap = createBarcodeBitmap(writeString, type, BARCODE_WIDTH_, BARCODE_HEIGHT_);
                    if( bitmap == null) {
                        bitmap = createBarcodeBitmap(writeString, BarcodeFormat.CODE_128, BARCODE_WIDTH_, BARCODE_HEIGHT_);
                    }
                    barCodeImage2.setImageBitmap(bitmap);
                } catch (WriterException e) {
                }

                FrameLayout.LayoutParams barcodeImageLayoutParams2 = new FrameLayout.LayoutParams((int) (activity.getScale()),
                        (int) (activity.getScale() * 0.15));
                barcodeImageLayoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
                barcodeImageLayoutParams2.topMargin = (int) (activity.getScale() * 0.055);
                barCodeImage2.setLayoutParams(barcodeImageLayoutParams2);
                barcodeArea2.addView(barCodeImage2);

                //バーコード領域をクリックした時の動作
                barcodeArea2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!dialogShowing) {
                            // Here the flag is set before the dialog is shown, and the number and
                            // position 1 are passed as arguments.
                            dialogShowing = true;
                            FragmentTransaction transaction;
                            transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            membershipDialog = BarcodeDialogFragment.newInstance();
                            Bundle bundle = new Bundle();
                            bundle.putString("MEMBERSHIP_NUMBER", membershipNumber);        //会員番号
                            bundle.putInt("POSITION", 1);
                            membershipDialog.setArguments(bundle);
                            membershipDialog.show(transaction, "Tag");
                        }

                    }
                });

                numberRow = new LinearLayout(getActivity());
                numberRow.setOrientation(LinearLayout.HORIZONTAL);
                numberRow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                numberRowLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                numberRowLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                numberRowLayoutParams.topMargin = (int) (activity.getScale() * 0.210);
                numberRow.setLayoutParams(numberRowLayoutParams);

                noText = new TextView(getActivity());
                noText.setText("NO. ");
                // Sized in dp divided by scaleFactor2, with no zoom factor.
                noText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 / activity.scaleFactor2);
                noText.setGravity(Gravity.BOTTOM);
                noText.setTextColor(Color.rgb(14, 14, 14));
                numberRow.addView(noText);

                numberText1 = new TextView(getActivity());
                numberText1.setText(membershipNumber);
                numberText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26 / activity.scaleFactor2);
                numberText1.setTextColor(Color.rgb(14, 14, 14));
                numberText1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                numberText1.setMaxLines(1);
                numberRow.addView(numberText1);


                barcodeArea2.addView(numberRow);

                cardFrame.addView(barcodeArea2);

                // f still points to the shared divider image, so this closing line matches the
                // others.
                Bitmap lineBmp4 = BitmapLoader.loadBitmap(f.getAbsolutePath());
                if (activity.getZoomScale() != 1) {
                    lineBmp4 = CommonMethod.scaleBitmap(lineBmp4, activity.getScale(), lineBmp4.getHeight());
                }

                FrameLayout.LayoutParams cardBgImageLineLayoutParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
                ImageView topImageLineView4 = new ImageView(getActivity());
                topImageLineView4.setImageBitmap(lineBmp4);

                cardBgImageLineLayoutParams4.topMargin = (int) contentHeight;
                topImageLineView4.setLayoutParams(cardBgImageLineLayoutParams4);
                topImageLineView4.setScaleType(ImageView.ScaleType.FIT_XY);
                cardFrame.addView(topImageLineView4);
                contentHeight += 2;
            }
        }
        // The button container is added last, so it is drawn above the card views it overlaps.
        cardContainer = new LinearLayout(getActivity());
        cardContainer.setOrientation( LinearLayout.VERTICAL );
        cardContainer.setBackgroundColor(Color.rgb(242, 240, 235));		//背景色

        FrameLayout.LayoutParams cardContainerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The default top margin is 1.25 times the scale. The legacy layout uses 1.6 with a
        // membership number and 1.2 without one.
        cardContainerLayoutParams.topMargin = (int) (activity.getScale() * 1.25);
        //従来のカードの場合
        if( !activity.isCustomMember ) {
            if( !membershipNumber.equals("")) {
                cardContainerLayoutParams.topMargin = (int) (activity.getScale() * 1.6);
            }
            else {
                cardContainerLayoutParams.topMargin = (int) (activity.getScale() * 1.20);
            }
        }
        // On screens that are not small, the margin follows the same rule as updateCardPosition:
        // 0.86 times the scale on the own-card page, 1.25 otherwise. In the legacy layout cardList
        // is empty and currentPage is 0, so the own-card case applies. At scale 720 that gives 619
        // px.
        if( !RootActivityImpl.appConfig3.isSmallScreen() ) {
            int ownCardIndex = getOwnCardIndex();

            if (currentPage == ownCardIndex ) {
                cardContainerLayoutParams.topMargin = (int) (activity.getScale() * 0.86);
            }
            else {
                cardContainerLayoutParams.topMargin = (int) (activity.getScale() * 1.25);
            }
        }
        cardContainer.setLayoutParams(cardContainerLayoutParams);

        //スキャンボタンを表示する
        if( showScanButton) {
            File f_scanBtnOff = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_btn-scan.png");
            Bitmap listBtnOffBmp = BitmapLoader.loadBitmap(f_scanBtnOff.getAbsolutePath());
            if (activity.getZoomScale() != 1) {
                listBtnOffBmp = CommonMethod.scaleBitmap(listBtnOffBmp, listBtnOffBmp.getWidth() * activity.getZoomScale(), listBtnOffBmp.getHeight() * activity.getZoomScale());
            }
            scanButton = new ImageView(getActivity());
            scanButton.setImageBitmap(listBtnOffBmp);

            LinearLayout.LayoutParams scanButtonLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, listBtnOffBmp.getHeight());
            scanButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            scanButtonLayoutParams.bottomMargin = (int) (activity.getScale() * 0.05);
            scanButton.setLayoutParams(scanButtonLayoutParams);

            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    activity.clearPendingFlag();
                    // With a closed drawer and the barcode flag set, the button opens the
                    // member-number scan; otherwise it opens the general scan.
                    if( !activity.isDrawerOpen && barcodeFlag ) {
                        //会員番号読み取りシーンに移動
                        activity.navigateTo(tag, "move_member_barcode", null);
                    }
                    else {
                        //QR読み取りシーンに移動
                        activity.navigateTo(tag, "move_barcode", null);
                    }
                }
            });

            cardContainer.addView( scanButton );
        }
        //会員番号がある場合はスキャンボタンを隠す
        if (!activity.isCustomMember) {
            // In the legacy layout the scan button is hidden once a membership number exists.
            if (scanButton != null && RootActivityImpl.memberInfo.getMembershipNumber() != null && RootActivityImpl.memberInfo.getMembershipNumber().length() > 0) {
                scanButton.setVisibility(View.GONE);
            }
        }

        //タイムラインが有効ならタイムラインボタンを表示する
        if( RootActivityImpl.appConfig3.timelineEnabled ) {
            File file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_timeline.png");
            Bitmap timelineBitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());
            if (activity.getZoomScale() != 1) {
                timelineBitmap = CommonMethod.scaleBitmap(timelineBitmap, timelineBitmap.getWidth() * activity.getZoomScale(), timelineBitmap.getHeight() * activity.getZoomScale());
            }
            timelineButton = new ImageView(getActivity());
            timelineButton.setImageBitmap(timelineBitmap);

            LinearLayout.LayoutParams timelineButtonLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, timelineBitmap.getHeight());
            timelineButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            timelineButtonLayoutParams.bottomMargin = (int) (activity.getScale() * 0.05);
            timelineButton.setLayoutParams(timelineButtonLayoutParams);

            timelineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.clearPendingFlag();
                    activity.navigateTo(tag, "update_timeline", null);
                }
            });

            cardContainer.addView(timelineButton);
        }
        //カード削除ボタンを表示する
        if (RootActivityImpl.appConfig3.deleteEnabled && activity.isCustomMember) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks for the image without density scaling, so only the zoom factor changes its
            // size.
            options.inScaled = false;

            String imageFilename = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_btn-delete_card.png";

            Bitmap deleteBitmap = BitmapLoader.loadBitmap(imageFilename, options);
            if (activity.getZoomScale() != 1) {
                deleteBitmap = CommonMethod.scaleBitmap(deleteBitmap, deleteBitmap.getWidth() * activity.getZoomScale(), deleteBitmap.getHeight() * activity.getZoomScale());
            }
            deleteImage.setImageBitmap(deleteBitmap);

            LinearLayout.LayoutParams deleteImageLayoutParams = new LinearLayout.LayoutParams(deleteBitmap.getWidth(), deleteBitmap.getHeight());
            deleteImageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            deleteImageLayoutParams.bottomMargin = (int) (activity.getScale() * 0.05);
            deleteImage.setLayoutParams(deleteImageLayoutParams);
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation cannot be cancelled by tapping outside; only its two
                    // buttons close it.
                    if( !dialogShowing ) {

                        String title = MemberCardFragment2.this.resources.getString(R.string.dialog_confirm_title);
                        String message = MemberCardFragment2.this.resources.getString(R.string.dialog_confirm_member);
                        String yesName = MemberCardFragment2.this.resources.getString(R.string.dialog_button_delete);
                        String noName = MemberCardFragment2.this.resources.getString(R.string.dialog_button_cancel);


                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // アラートダイアログのタイトルを設定します
                        builder.setTitle(title);
                        // アラートダイアログのメッセージを設定します
                        builder.setMessage(message);

                        builder.setNegativeButton(noName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //キャンセル処理
                                dialog.dismiss();
                            }
                        });

                        builder.setPositiveButton(yesName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //ＯＫをクリックした時の処理

                                int position = currentPage;
                                // Looks up the card at this fragment's current page in the list of
                                // the fragment held as activity.memberFragment2, so both lists
                                // must hold the same order.
                                String targetNumber = ((MemberInfo) activity.memberFragment2.cardList.get(position)).getNumber();

                                // Sends the delete request for that number, shows the loading
                                // indicator and turns off maximum screen brightness.
                                activity.navigateTo("MemberCardNewFragment", "delete_membership_number", targetNumber);
                                activity.setLoadingDialog(true);
                                dialog.dismiss();

                                CommonMethod.setMaxBrightnessEnabled(activity,false);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        /**
                         * ボタン領域がlayoutParams.weight = 1で自動的に等幅になるようにリスナを設定する
                         */
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                LinearLayout.LayoutParams layoutParams;

                                AlertDialog alert = (AlertDialog) dialog;

                                Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (b != null) {
                                    layoutParams = (LinearLayout.LayoutParams) b.getLayoutParams();
                                    layoutParams.weight = 1;
                                    b.setLayoutParams(layoutParams);
                                    b.setSingleLine();
                                }

                                b = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                                if (b != null) {
                                    layoutParams = (LinearLayout.LayoutParams) b.getLayoutParams();
                                    layoutParams.weight = 1;
                                    b.setLayoutParams(layoutParams);
                                    b.setSingleLine();
                                }
                                b = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                                if (b != null) {
                                    layoutParams = (LinearLayout.LayoutParams) b.getLayoutParams();
                                    layoutParams.weight = 1;
                                    b.setLayoutParams(layoutParams);
                                    b.setSingleLine();
                                }
                            }
                        });

                        dialog.setCancelable(false);
                        dialog.show();

                    }

                }
            });
            //レイアウトに追加
            cardContainer.addView( deleteImage );
        }

        // Added after the card views so the buttons are drawn on top.
        cardFrame.addView( cardContainer );

        // Clears the activity's pending flags once the build has finished.
        activity.clearPendingFlag();

    }


    //自分のカードがリストに含まれるようにする
    public void ensureOwnCard() {
        //ユーザカード確認
        cardList.clear();
        //リストを確認
        cardList.addAll(RootActivityImpl.memberInfo.getMemberships());
        //一番目かを判定する
        boolean hasOwnCard = false;
        // Only index 0 is checked. The user's own card counts as present only if the first
        // membership's number equals the member id; a match at a later index does not count.
        if (0 < cardList.size()) {
            if (((MemberInfo) cardList.get(0)).getNumber().equals(RootActivityImpl.memberInfo.getMemberId())) {
                hasOwnCard = true;
            }
        }
        //userIdと一番目が一致しない場合は自分のid情報をリストに追加する
        if (!hasOwnCard) {
            int targetIndex = 0;

            // Inserts the own card first or appends it last. With memberships [A, B] and no
            // prepend, the list becomes [A, B, own] and the target index is 2. The new entry then
            // gets the member id as number and code, plus the app id and app name.
            if( activity.prependOwnCard ) {
                cardList.add(0, new MemberInfo());
                targetIndex = 0;
            }
            else {
                cardList.add( new MemberInfo());
                targetIndex = cardList.size() - 1;
            }

            ((MemberInfo) cardList.get(targetIndex)).setNumber(RootActivityImpl.memberInfo.getMemberId());
            ((MemberInfo) cardList.get(targetIndex)).setAppId(activity.appId);
            ((MemberInfo) cardList.get(targetIndex)).setAppName(RootActivityImpl.appInfo.getAppName());
            ((MemberInfo) cardList.get(targetIndex)).setCode(RootActivityImpl.memberInfo.getMemberId());
        }
    }

    public MemberCardAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    //会員リストを更新
    public void refreshCardList() {
        // Replaces activity.cardIndexes with a new list and writes an empty value to AppSettings.
        // Then it copies the shop ids in order; each one must be an Integer. When the shop ids are
        // null, cardIndexes stays empty.
        activity.cardIndexes = new ArrayList<Integer>();
        AppSettings.getInstance(getContext()).setValue("");
        if (RootActivityImpl.memberInfo.getShopIds() == null) {
            return;
        }

        int count = RootActivityImpl.memberInfo.getShopIds().size();

        for (int i = 0; i < count; i++) {
            activity.cardIndexes.add((Integer) RootActivityImpl.memberInfo.getShopIds().get(i));
        }
    }

    private void readBarcodeFlag() {
        String flag = activity.getResources().getString(R.string.open_input_barcode_flg);
        // Any value other than "1" leaves the flag as it was.
        if( flag.equals("1") ) {
            barcodeFlag = true;
        }
    }

    private Bitmap createBarcodeBitmap(String contents, BarcodeFormat type, int width, int height) throws WriterException {
        String contentsToEncode;

        // A null text gives null, and the caller then retries with CODE_128.
        if (contents == null) {
            return null;
        }

        contentsToEncode = contents;
        // A character-set hint is passed only for text with characters above 0xFF; otherwise the
        // writer's default is used.
        String encoding = encodingFor(contentsToEncode);

        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();

        BitMatrix result;
        try {
            // An IllegalArgumentException, for example an unsupported length for the chosen
            // format, becomes null so the caller can fall back. A WriterException still goes up to
            // the caller.
            result = writer.encode(contentsToEncode, type, width, height, hints);
        } catch (IllegalArgumentException e) {
            // Unsupported format
            return null;
        }

        // The bitmap takes the matrix's own size, which can differ from the requested 1450 by 250.
        int inputWidth = result.getWidth();
        int inputHeight = result.getHeight();
        int[] outputPixels = new int[inputWidth * inputHeight];

        for (int y = 0; y < inputHeight; y++) {
            for (int x = 0, offset = y * inputWidth; x < inputWidth; x++) {
                // Pixels are stored row by row at y times the width plus x: set modules are opaque
                // black and the rest opaque white.
                outputPixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(outputPixels, 0, inputWidth, 0, 0, inputWidth, inputHeight);

        return bitmap;
    }

    private static String encodingFor(CharSequence content) {
        int length = content.length();
        for (int i = 0; i < length; i++) {
            // Returns "UTF-8" as soon as one character is outside Latin-1; "0001234" gives null.
            if (content.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    //リストのスクロールが変更された
    private void updateCardPosition(ViewPager viewPager, int position) {
        //ユーザカードの時は距離を変更する
        int targetIndex = getOwnCardIndex();

        //自分のカードでは削除ボタンを隠す
        if (position == targetIndex) {
            // The own card cannot be deleted, so the delete button is hidden on its page.
            // deleteImage must exist, which buildCardViews ensures before the pager can report a
            // page.
            deleteImage.setVisibility(View.GONE);
        }
        else {
            deleteImage.setVisibility(View.VISIBLE);
        }

        //会員バーコード、会員番号バーコードの座標を変更する
        if( !RootActivityImpl.appConfig3.isSmallScreen() ) {
            // cardContainer is still null during the first build; it is created after the pager's
            // initial update.
            if (cardContainer != null) {

                FrameLayout.LayoutParams cardContainerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                if (position == targetIndex) {
                    cardContainerLayoutParams.topMargin = (int) (activity.getScale() * 0.86);
                } else {
                    cardContainerLayoutParams.topMargin = (int) (activity.getScale() * 1.25);
                }
                cardContainer.setLayoutParams(cardContainerLayoutParams);
            }
        }
        // Updated last, so the delete confirmation reads the page the user now sees.
        currentPage = position;
    }

    //ユーザカードインデックスを取得する
    private int getOwnCardIndex(){
        // With prependOwnCard the own card is at 0. Otherwise it is the last index when there are
        // at least two cards and the first is not the member's own. Example: [A, B, own] gives 2,
        // while [own, A] and [own] give 0.
        int ownCardIndex = 0;
        if( !activity.prependOwnCard) {
            if (1 < cardList.size() && !((MemberInfo) cardList.get(0)).getNumber().equals(RootActivityImpl.memberInfo.getMemberId())) {
                ownCardIndex = cardList.size() - 1;
            }
        }
        return ownCardIndex;
    }

    //会員リストの先頭が自分のカードかを判定する
    private boolean membershipsStartWithOwnCard() {
        // True only when the membership list is non-empty and its first number equals the member
        // id; syncCardList uses this to decide the slot offset.
        return 0 < RootActivityImpl.memberInfo.getMemberships().size()
                && ((MemberInfo) RootActivityImpl.memberInfo.getMemberships().get(0)).getNumber().equals(RootActivityImpl.memberInfo.getMemberId());
    }

    /**
     * The text must not be empty, because the last-character substring would throw. Only uppercase
     * A to D count as start or stop characters. Example: "12345" becomes "A12345A", and "B123"
     * becomes "B123A".
     */
    private String wrapCodabarText(String contents) {
        //最後の一文字をreg expressionでチェック
        String value = contents.substring(contents.length() - 1);

        if( value.matches("^[A-D]$")) {
            ;
        }
        else {
            contents = contents + "A";
        }
        //1文字目をチェック
        value = contents.substring(0, 1);

        if( value.matches("^[A-D]$")) {
            ;
        }
        else {
            contents = "A" + contents;
        }

        return contents;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String imageUrl) {
        // A null bitmap is ignored, so cardImage keeps whatever it showed before. Otherwise the
        // image is scaled to fit a square of 0.3 times the scale, keeping its aspect ratio.
        // Example: at scale 720 the square is 216 px, a 432 by 324 image gets factors 0.5 and
        // 0.667, and the smaller one gives 216 by 162.
        if (bitmap != null) {
            float size = (int) (0.3 * activity.getScale());
            float widthScale = size / bitmap.getWidth();
            float heightScale = size / bitmap.getHeight();
            float smaller = Math.min(widthScale, heightScale);

            Bitmap displayBmp = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * smaller, bitmap.getHeight() * smaller);
            cardImage.setImageBitmap(displayBmp);
        }
    }
}
