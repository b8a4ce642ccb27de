/*
 * Shows a member's point card screen, built in code inside an inflated layout. Once the view
 * exists, a background thread waits 400 ms and then posts to the main thread, which reads the
 * shared result code in RootActivityImpl.dataStoreZ. On "100" it adds the card image, point count,
 * limit date, rank-up label, member barcode and two link buttons. Any other code shows a
 * non-cancelable error dialog that navigates with "move_point". Pull-to-refresh sends a
 * "GET_POINT" request, polls until the result code is non-null, then reruns the same thread. The
 * static dataStoreZ, memberInfo, appInfo and appConfig2 are the shared state it reads.
 */
package jp.gartador.rakuen.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;
import app.point.CartPlusPopupFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * The fragment is its own Runnable, so new Thread(this) runs the delayed result handling in run();
 * onImageLoaded is the PalletImageLoader.ImageCallback hook and does nothing, since all card
 * images are read from files in buildPointCard.
 */
public class PointDetailFragment extends AbstractCommonFragment implements Runnable, PalletImageLoader.ImageCallback {

    /**
     * Kept across onCreateView calls so the view is not inflated again; onDestroy sets it to null,
     * and the posted task in run() checks for that before touching views.
     */
    RelativeLayout rootLayout;
    RootActivityImpl activity;
    Resources resources;
    FrameLayout pointFrame;
    FrameLayout cardFrame;
    ScrollView scrollView;
    CartPlusPopupFragment pointSystemDialog;
    ImageView cardImage;
    /**
     * Reused for both link buttons, so after buildPointCard it refers to the second (history)
     * button.
     */
    ImageView buttonImage;
    SwipeRefreshLayout refreshLayout;
    /**
     * Filled in buildPointCard from memberInfo, padded to 7 characters when it has 6, and used as
     * the tail of the barcode text.
     */
    String memberNumber;
    String date;
    String year;
    String month;
    String day;
    /**
     * Keeps whatever it held before when the rank-up stage matches none of the four names checked
     * in buildPointCard.
     */
    String rankUpText = "";
    /**
     * Read once in onCreate, so a config change after creation only takes effect when the fragment
     * is created again; buildPointCard matches it against "0" to "3".
     */
    String barcodeType;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The tag is passed as the source in every callback.navigateTo call from this fragment.
        tag = "PointDetailFragment";

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // The loading layer shown here is hidden in the posted task in run(), either after the
        // card is built or when the view is already gone.
        activity.setLoadingDialog(true);

        barcodeType = RootActivityImpl.appConfig2.getBarcodeType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 再生成を抑制する
        if (rootLayout != null) {
            // A view can have only one parent, so the kept layout must be detached from its old
            // container before it is returned for a new one.
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) parent.removeView(rootLayout);
            return rootLayout;
        }

        // The layout and the loading thread are created whenever no view is kept, including
        // after a restore with a saved state.
        if (rootLayout == null) {

            // 画面レイアウトを作成
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point_detail, null);
            rootLayout.setBackgroundColor(Color.parseColor("#f2f0eb"));

            // The layout is returned empty; its contents are added later on the main thread, about
            // 400 ms after this thread starts.
            new Thread(this).start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {

        if (rootLayout != null) {
            // Clearing the field is what the posted task in run() checks, so a late post only
            // hides the loading layer instead of building into a destroyed view.
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // activity is assigned in onCreate; the check guards the header and footer updates that
        // follow.
        if(activity != null) {
            // 処理発生フラグクリア
            activity.clearPendingFlag();

            //フラグメント呼び出し数設定
            activity.callCount = 2;

            // ヘッダー更新
            if (null != activity.homeFragment) {
                // A non-negative navigation index sets both the icon and its click action for that
                // side; a negative one falls back to the fixed states 0 (left) and 2 (right).
                if (leftNavigation >= 0) {
                    activity.homeFragment.setSideIcon(leftNavigation, 0);
                    activity.homeFragment.setSideClickAction(leftNavigation, 0);
                } else {
                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setLeftClickListener(0);
                }
                if (rightNavigation >= 0) {
                    activity.homeFragment.setSideIcon(rightNavigation, 1);
                    activity.homeFragment.setSideClickAction(rightNavigation, 1);
                } else {
                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);
                }
            }

            // フッター更新(項目全体選択)
            if (null != activity.contentFragment) {
                // Selects every footer item and makes the content fragment visible again when this
                // screen resumes.
                activity.contentFragment.selectAllItems();
                activity.setContentFragmentVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String url) {
    }

    @Override
    public void run() {
        // If the sleep is interrupted, the exception is caught below and nothing is posted to the
        // main thread.
        try {
            Thread.sleep(400);

            // Views and dialogs must be touched on the UI thread, so the result handling is posted
            // to a Handler bound to the main looper.
            Looper mainLooper = Looper.getMainLooper();
            Handler handler = new Handler(mainLooper);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // onDestroy clears rootLayout; a post that comes later only hides the loading
                    // layer.
                    if (rootLayout == null) {
                        activity.setLoadingDialog(false);
                        return;
                    }
                    String title = resources.getString(R.string.dialog_error_title);
                    String okButton = resources.getString(R.string.dialog_button_close);

                    // Only "100" builds the card. The codes "111" or "131", "112", "999" and
                    // "1111" each get a fixed message, and any other code gets a blank one. Every
                    // dialog's button navigates with "move_point", and setCancelable(false) on the
                    // shown dialog stops the back key from dismissing it.
                    if (RootActivityImpl.dataStoreZ.resultCode.equals("100")) {
                        // ユーザ情報取得成功時、レイアウト作成
                        buildPointCard();
                        // 処理中レイヤーを消す
                        activity.setLoadingDialog(false);

                    } else if (RootActivityImpl.dataStoreZ.resultCode.equals("111")
                            || RootActivityImpl.dataStoreZ.resultCode.equals("131")) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(title)
                                .setMessage("認証エラー")
                                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 画面遷移
                                        callback.navigateTo(tag, "move_point", null);
                                    }
                                })
                                .show().setCancelable(false);
                    } else if (RootActivityImpl.dataStoreZ.resultCode.equals("112")) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(title)
                                .setMessage("認証パラメータエラー")
                                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 画面遷移
                                        callback.navigateTo(tag, "move_point", null);
                                    }
                                })
                                .show().setCancelable(false);
                    } else if (RootActivityImpl.dataStoreZ.resultCode.equals("999")) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(title)
                                .setMessage("エラー")
                                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 画面遷移
                                        callback.navigateTo(tag, "move_point", null);
                                    }
                                })
                                .show().setCancelable(false);
                    } else if (RootActivityImpl.dataStoreZ.resultCode.equals("1111")) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(title)
                                .setMessage("サーバ疎通エラー")
                                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 画面遷移
                                        callback.navigateTo(tag, "move_point", null);
                                    }
                                })
                                .show().setCancelable(false);
                    } else {
                        // その他のコードはメッセージなしで表示
                        new AlertDialog.Builder(getContext())
                                .setTitle(title)
                                .setMessage("")
                                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 画面遷移
                                        callback.navigateTo(tag, "move_point", null);
                                    }
                                })
                                .show().setCancelable(false);
                    }
                }
            });
        } catch (Exception e) {
            // Exception Do nothing.
        }
    }

    /*********************************************
     * ユーザ情報レイアウト作成
     ********************************************/
    private void buildPointCard() {

        // Density times zoom, used only for the buttons' bottom margins; for example, density 2
        // and zoom 1 give 150 * 2 = 300 px.
        float scale = activity.getDensity() * activity.getZoomScale();

        Bitmap resizeImage1;


        // The layout must contain refresh_point, scrollView1 and point_frame nested in this order,
        // or the lookups return null.
        refreshLayout = (SwipeRefreshLayout) rootLayout.findViewById(R.id.refresh_point);
        scrollView = (ScrollView) refreshLayout.findViewById(R.id.scrollView1);
        pointFrame = (FrameLayout) scrollView.findViewById(R.id.point_frame);

        cardFrame = new FrameLayout(getActivity());

        File file;
        // A null rank-up stage selects the plain card background, and any non-null stage selects
        // the rank-up one; the same null test later decides whether the rank label is added.
        if (RootActivityImpl.dataStoreZ.getRankupStage() == null) {
            file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/point_card_bg.png");
        } else {
            file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/point_card_rankup.png");
        }
        resizeImage1 = BitmapLoader.loadBitmap(file.getAbsolutePath());

        // Scaling happens only when zoom differs from 1; for example, a 750x450 bitmap at zoom 1.5
        // becomes 1125x675.
        if(activity.getZoomScale() != 1.0f) {
            float bmpWidth = resizeImage1.getWidth() * activity.getZoomScale();
            float bmpHeight = resizeImage1.getHeight() * activity.getZoomScale();
            resizeImage1 = CommonMethod.scaleBitmap(resizeImage1, bmpWidth, bmpHeight);
        }
        cardImage = new ImageView(getActivity());
        cardImage.setImageBitmap(resizeImage1);
        // The card view is sized to the bitmap's pixel size, and that height drives every later
        // vertical offset in pointFrame.
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(resizeImage1.getWidth(), resizeImage1.getHeight());
        cardImage.setLayoutParams(lp1);
        cardFrame.addView(cardImage);

        TextView pointsView = new TextView(getActivity());
        pointsView.setText(RootActivityImpl.dataStoreZ.getPoints());
        // Text size is in sp and follows zoom: 80 at zoom 1.5 gives 120 sp.
        pointsView.setTextSize(80 * activity.getZoomScale());
        pointsView.setTextColor(Color.parseColor("#000000"));
        pointsView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

        FrameLayout.LayoutParams pointsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pointsParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Overlay positions are fractions of activity.getScale(); with 1080 this top margin is
        // (int) 259.2 = 259.
        pointsParams.topMargin = (int)(activity.getScale() * 0.24);
        pointsView.setLayoutParams(pointsParams);
        cardFrame.addView(pointsView);

        TextView limitDateView = new TextView(getActivity());
        // The date shows only when year, month and getLimitHour are all non-null, and the day part
        // comes from getLimitHour; each part is followed by its localized unit string. Otherwise
        // the view stays empty but is still added.
        if (RootActivityImpl.dataStoreZ.getLimitYear() != null && RootActivityImpl.dataStoreZ.getLimitMonth() != null && RootActivityImpl.dataStoreZ.getLimitHour() != null) {
            year  = RootActivityImpl.dataStoreZ.getLimitYear() + resources.getString(R.string.date_year);
            month = RootActivityImpl.dataStoreZ.getLimitMonth() + resources.getString(R.string.date_month);
            day = RootActivityImpl.dataStoreZ.getLimitHour() + resources.getString(R.string.date_day);
            date = year + month + day;
            limitDateView.setText(date);
        }
        limitDateView.setTypeface(Typeface.SANS_SERIF);
        limitDateView.setTextSize(10 * activity.getZoomScale());
        limitDateView.setTextColor(Color.parseColor("#FFFFFF"));

        FrameLayout.LayoutParams limitDateParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        limitDateParams.gravity = Gravity.RIGHT;
        limitDateParams.rightMargin = (int)(activity.getScale() * 0.2);
        // With getScale() at 1080 this is (int) 613.44 = 613.
        limitDateParams.topMargin = (int)(activity.getScale() * 0.568);
        limitDateView.setLayoutParams(limitDateParams);
        cardFrame.addView(limitDateView);

        // rankチェック
        if (RootActivityImpl.dataStoreZ.getRankupStage() != null) {
            if (RootActivityImpl.dataStoreZ.getRankupStage().equals("regular")) {
                rankUpText = resources.getString(R.string.regular_rankup);
            } else if (RootActivityImpl.dataStoreZ.getRankupStage().equals("silver")) {
                rankUpText = resources.getString(R.string.silver_rankup);
            } else if (RootActivityImpl.dataStoreZ.getRankupStage().equals("gold")) {
                rankUpText = resources.getString(R.string.gold_rankup);
            } else if (RootActivityImpl.dataStoreZ.getRankupStage().equals("premium")) {
                rankUpText = resources.getString(R.string.premium_rankup);
            }
            TextView rankUpView = new TextView(getActivity());
            rankUpView.setText(rankUpText);
            rankUpView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            rankUpView.setTextSize(14 * activity.getZoomScale());
            rankUpView.setTextColor(Color.rgb(255,255,255));

            FrameLayout.LayoutParams rankUpParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            rankUpParams.gravity = Gravity.RIGHT;
            // With getScale() at 1080 this is (int) 689.04 = 689, which sits just below the limit
            // date.
            rankUpParams.rightMargin = (int)(activity.getScale() * 0.225);
            rankUpParams.topMargin = (int)(activity.getScale() * 0.638);
            rankUpView.setLayoutParams(rankUpParams);
            cardFrame.addView(rankUpView);
        }
        // pointFrame is a FrameLayout, so its children overlap and only their topMargin values
        // stack them vertically.
        pointFrame.addView(cardFrame);

        FrameLayout dividerfl = new FrameLayout(getActivity());
        // A 1 px divider as wide as getScale(), placed at the card's bottom edge.
        FrameLayout.LayoutParams lpdivider = new FrameLayout.LayoutParams((int)activity.getScale(), 1);
        dividerfl.setBackgroundColor(Color.parseColor("#c8c7cc"));
        lpdivider.topMargin = (int)(resizeImage1.getHeight());
        dividerfl.setLayoutParams(lpdivider);
        pointFrame.addView(dividerfl);

        FrameLayout barcode = new FrameLayout(getActivity());
        // The barcode band is 0.25 * getScale() tall and starts 1 px below the divider; with a
        // card 675 px high and 1080 this gives a 270 px band at 676.
        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams((int)activity.getScale(), (int)(activity.getScale() * 0.25));
        lp3.topMargin = (int)(resizeImage1.getHeight() + 1);
        barcode.setLayoutParams(lp3);
        barcode.setBackgroundColor(Color.WHITE);

        memberNumber = RootActivityImpl.memberInfo.getMembershipNumber();
        // Only a 6-character number is padded; for example, "123456" becomes "0123456", and other
        // lengths are used unchanged.
        if(memberNumber.length() == 6){
            memberNumber = "0" + RootActivityImpl.memberInfo.getMembershipNumber();
        }

        // The barcode text is the app code with all spaces removed, followed by the member number;
        // for example, "AB 12" and "0123456" give "AB120123456".
        String barcodeNumber = RootActivityImpl.appInfo.getAppCode().replaceAll(" ", "") + memberNumber;

        ImageView barcodeImage = new ImageView(getActivity());
        // A WriterException leaves the image view empty, but it is still sized and added below.
        try {
            // Create barcode with 1450x250 px
            BarcodeFormat format = BarcodeFormat.CODE_128;

            // An open drawer forces EAN_13 whatever barcodeType says. A barcodeType outside "0" to
            // "3" keeps the CODE_128 default.
            if (activity.isDrawerOpen) {
                format = BarcodeFormat.EAN_13;
            } else {
                switch (barcodeType) {

                    case "0":
                        format = BarcodeFormat.CODE_128;
                        break;

                    case "1":
                        format = BarcodeFormat.EAN_13;
                        break;

                    case "2":
                        // Codabar needs a start and a stop character from A to D, so they are
                        // added to the text before encoding.
                        barcodeNumber = fixCodabarGuards(barcodeNumber);
                        format = BarcodeFormat.CODABAR;
                        break;

                    case "3":
                        format = BarcodeFormat.CODE_39;
                        break;
                }
            }
            Bitmap bm = createBarcode(barcodeNumber, format, 1450, 250);

            // If un-scannable format, fallback to CODE_128
            if (bm == null) {
                bm = createBarcode(barcodeNumber, BarcodeFormat.CODE_128, 1450, 250);
            }
            barcodeImage.setImageBitmap(bm);

        } catch (WriterException e) {    // Could not generate barcode
        }

        // The image view is 0.15 * getScale() tall and centered in the 0.25 band; ImageView's
        // default FIT_CENTER scales the 1450x250 bitmap down to fit it.
        FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams((int)(activity.getScale()), (int)(activity.getScale() * 0.15));
        lp4.gravity = Gravity.CENTER;
        barcodeImage.setLayoutParams(lp4);
        barcode.addView(barcodeImage);

        // Each tap on the barcode band creates a new CartPlusPopupFragment with TYPE
        // "POINT_SYSTEM" and shows it in its own transaction.
        barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                pointSystemDialog = CartPlusPopupFragment.newInstance();
                args.putString("TYPE", "POINT_SYSTEM");
                pointSystemDialog.setArguments(args);
                pointSystemDialog.show(ft, "Tag");
            }
        });

        pointFrame.addView(barcode);

        FrameLayout dividerfl2 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams lpdivider2 = new FrameLayout.LayoutParams((int)activity.getScale(), 1);
        // Placed just below the barcode band at card height + 1 + 0.25 * getScale(); for example,
        // 675 + 1 + 270 = 946.
        lpdivider2.topMargin = (int)(resizeImage1.getHeight() + 1 + (activity.getScale() * 0.25));
        dividerfl2.setBackgroundColor(Color.parseColor("#c8c7cc"));
        dividerfl2.setLayoutParams(lpdivider2);
        pointFrame.addView(dividerfl2);

        // Holds the two link buttons, each positioned by its own gravity and margins.
        FrameLayout bt = new FrameLayout(getActivity());

        File file_btn1 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/point_btn_about.png");
        Bitmap resizeImage_bt1 = BitmapLoader.loadBitmap(file_btn1.getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            float bmpWidth = resizeImage_bt1.getWidth() * activity.getZoomScale();
            float bmpHeight = resizeImage_bt1.getHeight() * activity.getZoomScale();
            resizeImage_bt1 = CommonMethod.scaleBitmap(resizeImage_bt1, bmpWidth, bmpHeight);
        }
        buttonImage = new ImageView(getActivity());
        buttonImage.setImageBitmap(resizeImage_bt1);
        FrameLayout.LayoutParams lp_btn1 = new FrameLayout.LayoutParams(resizeImage_bt1.getWidth(), resizeImage_bt1.getHeight());
        lp_btn1.gravity = Gravity.TOP | Gravity.RIGHT;
        // 0.03 * getScale() below the second divider; with 1080 and a 675 px card this is
        // (int)(32.4 + 947) = 979.
        lp_btn1.topMargin = (int)(activity.getScale() * 0.03 + (resizeImage1.getHeight() + 2 + activity.getScale() * 0.25));
        lp_btn1.rightMargin = (int)(activity.getScale() * 0.045);
        // The bottom margin leaves 150 * scale px of empty space after the buttons at the end of
        // the scroll.
        lp_btn1.bottomMargin = (int)(150 * scale);
        buttonImage.setLayoutParams(lp_btn1);
        bt.addView(buttonImage);
        buttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The right-hand button passes activity.lastTitle as MOVE_URL, and the left-hand
                // one below passes activity.lastStore, both with ACCESS "1".
                args.putString("MOVE_URL", activity.lastTitle);
                args.putString("ACCESS", "1");
                callback.navigateTo(tag, "move_web", args);
            }
        });

        File file_btn2 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/point_btn_history.png");
        Bitmap resizeImage_bt2 = BitmapLoader.loadBitmap(file_btn2.getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            float bmpWidth = resizeImage_bt2.getWidth() * activity.getZoomScale();
            float bmpHeight = resizeImage_bt2.getHeight() * activity.getZoomScale();
            resizeImage_bt2 = CommonMethod.scaleBitmap(resizeImage_bt2, bmpWidth, bmpHeight);
        }
        buttonImage = new ImageView(getActivity());
        buttonImage.setImageBitmap(resizeImage_bt2);
        FrameLayout.LayoutParams lp_btn2 = new FrameLayout.LayoutParams(resizeImage_bt2.getWidth(), resizeImage_bt2.getHeight());
        // Same vertical offset as the first button, mirrored to the left edge.
        lp_btn2.gravity = Gravity.TOP | Gravity.LEFT;
        lp_btn2.topMargin = (int)(activity.getScale() * 0.03 + (resizeImage1.getHeight() + 2 + activity.getScale() * 0.25));
        lp_btn2.leftMargin = (int)(activity.getScale() * 0.045);
        lp_btn2.bottomMargin = (int)(150 * scale);
        buttonImage.setLayoutParams(lp_btn2);
        bt.addView(buttonImage);
        buttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("MOVE_URL", activity.lastStore);
                args.putString("ACCESS", "1");
                callback.navigateTo(tag, "move_web", args);
            }
        });
        pointFrame.addView(bt);

        // 更新処理(SwipeRefreshLayout)
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh waits 2000 ms before sending GET_POINT and hiding the spinner. After
                // 800 ms it checks resultCode and re-checks every 200 ms while it is null, then
                // runs the whole load-and-post sequence again.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // ポイントAPI
                        activity.networkAccessor.startRequest("GET_POINT", activity, null, null);
                        refreshLayout.setRefreshing(false);
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (RootActivityImpl.dataStoreZ.resultCode != null) {
                                    // Drops any copy of this poll still queued on the handler
                                    // before starting the reload thread.
                                    handler.removeCallbacks(this);
                                    new Thread(PointDetailFragment.this).start();
                                } else {
                                    handler.postDelayed(this, 200);
                                }
                            }
                        }, 800);
                    }
                }, 2000);
            }
        });
    }

    /*********************************************
     * バーコード作成
     ********************************************/
    private Bitmap createBarcode(String text, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
        // A null text gives null, which the caller treats the same as an unsupported format.
        if (text == null) {
            return null;
        }

        // ZXing
        String encoding = needsUtf8(text);
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        final BitMatrix result;
        try {
            // IllegalArgumentException becomes a null result, while a WriterException passes on to
            // the caller.
            result = writer.encode(text, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException e) {
            // Unsupported format
            return null;
        }
        final int width = result.getWidth();
        final int height = result.getHeight();
        // Pixels are row-major, at index y * width + x; for example, with width 1450, pixel (3, 2)
        // sits at 2903.
        final int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set modules become black and clear ones white, so the ARGB_8888 bitmap holds
                // only those two colors.
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as a character is above 0xFF, which is outside the single-byte
     * Latin-1 range. Plain or empty text returns null.
     */
    private static String needsUtf8(CharSequence s) {
        String RECORDS_CHARSET = "UTF-8";
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xFF) {
                return RECORDS_CHARSET;
            }
        }
        return null;
    }

    /* Codabar */
    private String fixCodabarGuards(String code) {

        // The code must not be empty, since both substring calls need at least one character. The
        // first character is taken before any change, so appending the end guard does not affect
        // the start check.
        String last = code.substring(code.length() - 1);
        String first = code.substring(0, 1);

        // Only uppercase A to D count as guards. For example, "123" becomes "A123A", "A123"
        // becomes "A123A", and "A123B" stays unchanged.
        if (!last.matches("^[A-D]$")) {
            code += "A";
        }
        if (!first.matches("^[A-D]$")) {
            code = "A" + code;
        }
        return code;
    }
}
