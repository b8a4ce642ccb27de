/*
 * Shows a point card screen: a card image with the current and expiring points, a barcode of the
 * member's card number, and two buttons that open web pages. onCreate shows a loading dialog and
 * reads the barcode type. onCreateView inflates the root once and starts a background thread. That
 * thread waits 400 ms, then on the main thread builds the content only when the shared data store
 * reports result code "200". Pull-to-refresh asks the activity for token info after two seconds;
 * refreshPoints, when called, redraws the card text from the data store and clears the
 * refreshInProgress flag that gates both paths.
 */
package app.point.univa;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import app.settings.AppCommonData;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import app.point.CartPlusPopupFragment;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * ポイントカード詳細フラグメントクラス
 */
public class PointUnivaDetailFragment extends AbstractCommonFragment implements Runnable,
        PalletImageLoader.ImageCallback{

    /**
     * Resources of the hosting activity, read in onCreate and used for the year and month suffixes
     * of the expiry label.
     */
    Resources resources;

    /**
     * Inflated layout kept across onCreateView calls so the built card is reused; it is null until
     * the first view creation and again after onDestroy.
     */
    RelativeLayout rootView;
    /**
     * Host activity cast in onCreate; buildLayout, refreshPoints and onResume all read scale
     * values, shared fragments and flags from it.
     */
    RootActivityImpl activity;
    SwipeRefreshLayout refreshLayout;
    ScrollView scrollView;
    LinearLayout contentLayout;
    FrameLayout cardFrame;
    /**
     * Card background image whose bitmap refreshPoints swaps; it stays null until buildLayout has
     * run, which is why refreshPoints checks it.
     */
    ImageView cardImage;
    /**
     * Reassigned for each button built, so after buildLayout it refers to the exchange button, not
     * the history button.
     */
    ImageView actionButton;
    /**
     * Right-hand label showing the expiring point amount with a "P" suffix, blank when no limit
     * date is set.
     */
    TextView pointsText;
    /**
     * Left-hand label naming the year and month at whose end points expire.
     */
    TextView expiryLabel;
    /**
     * Popup opened by a tap on the barcode; kept here after it is shown.
     */
    CartPlusPopupFragment exchangeDialog;

    /**
     * Large current-point number centred on the card, updated again by refreshPoints.
     */
    TextView pointValue;
    /**
     * Barcode type code read once in onCreate; in buildLayout "0" to "3" select a format, and any
     * other value gives CODE 128.
     */
    String  barcodeType;

    // 有効期限の取得
    String expiryYear;
    String expiryMonth;
    String expiryText;

    String emptyText = "";

    /**
     * Set once the barcode popup has been shown so further taps do not open another; this class
     * never sets it back to false.
     */
    public boolean dialogShown = false;
    /**
     * Keeps refreshes from overlapping: the swipe handler sets it before requesting data,
     * refreshPoints clears it, and while it is set the delayed build in run does nothing.
     */
    public boolean refreshInProgress = false;


    /**
     * Runs before any view exists, so only the activity, resources, loading dialog and barcode
     * type are set up here; the dialog stays up until run has built the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //--- ページ種別セット
        this.tag = "PointUnivaDetailFragment";

        activity = (RootActivityImpl) this.getActivity();
        resources = this.getActivity().getResources();

        //--- ローディングダイアログ表示
        activity.setLoadingDialog(true);

        // バーコード種別取得
        barcodeType = RootActivityImpl.appConfig2.getBarcodeType();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // すでに作成済みのViewが存在しているかチェック
        if (this.rootView != null) {
            // すでに存在している場合はローカル変数のViewをそのまま返す
            // 親ViewGroupから現在のViewを削除
            ViewGroup parent = (ViewGroup) rootView.getParent();
            // The cached root must be detached from its old parent before it is returned, because
            // a view can have only one parent and adding it to the new container would otherwise
            // fail.
            if (parent != null) {
                parent.removeView(rootView);
            }

            return this.rootView;
        }


        //--- 各種データの作成
        if (this.rootView == null) {
            //--- 画面の構築
            this.rootView = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_point_univa_detail, null);

            this.rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));

            // The fragment itself is the Runnable, so the content is built later from run;
            // onCreateView returns the still-empty inflated root at once.
            Thread thread = new Thread(this);
            thread.start();

        }

        return rootView;
    }

    /**
     * 表示用Viewを構築する。
     */
    private void buildLayout() {

        activity.getDensity();
        // Zoom factor applied to bitmap sizes and text sizes; 1 means images are used at their
        // file size.
        float   scale   = activity.getZoomScale();

        refreshLayout = this.rootView.findViewById(R.id.refresh_point);

        scrollView = refreshLayout.findViewById(R.id.scrollView1);  //scrollViewの追加
        contentLayout = scrollView.findViewById(R.id.point_frame);

        // Bottom padding equal to the footer height keeps the last button from being hidden behind
        // the footer.
        contentLayout.setPadding(0, 0, 0, (int)activity.contentFragment.getFooterHeight());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        //--- ポイントカード表示
        //カードレイアウト作成
        cardFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams cardParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardFrame.setLayoutParams(cardParam);

        //カードイメージ追加
        Bitmap src_card;
        // An empty limit date selects the frameless card background. getLimitDate must not
        // return null, because equals is called on it.
        if(RootActivityImpl.dataStore2.getLimitDate().equals("")) {
            File f = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"point/point_card_bg_un_noframe.png");
            src_card  = BitmapLoader.loadBitmap(f.getAbsolutePath());
        }
        else{
            File f = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"point/point_card_bg_un.png");
            src_card  = BitmapLoader.loadBitmap(f.getAbsolutePath());
        }
        // リサイズ処理
        if(activity.getZoomScale() != 1f) {
            // Example: a 600 by 380 card at zoom 1.5 becomes 900 by 570; at zoom 1 the loaded
            // bitmap is used as it is.
            float resize_w = src_card.getWidth() * scale;
            float resize_h = src_card.getHeight() * scale;
            src_card = CommonMethod.scaleBitmap(src_card, resize_w, resize_h);
        }

        cardImage  = new ImageView(getActivity());
        cardImage.setImageBitmap(src_card);
        // The frame matches the possibly scaled bitmap, so the card is shown at exactly its bitmap
        // size.
        FrameLayout.LayoutParams paramCard = new FrameLayout.LayoutParams(src_card.getWidth(), src_card.getHeight());
        cardImage.setLayoutParams(paramCard);
        cardFrame.addView(cardImage);


        //ポイント値表示用
        int font_size = 80;
        //ポイント表示(pt単位)
        pointValue = new TextView(getActivity());
        pointValue.setText(RootActivityImpl.dataStore2.getCurrentPoint());
        // Text size follows the zoom, for example 80 at zoom 1 and 120 at zoom 1.5.
        pointValue.setTextSize(font_size * scale);
        pointValue.setTextColor(Color.parseColor("#000000"));
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        pointValue.setTypeface(typeface);

        FrameLayout.LayoutParams paramPointValue = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramPointValue.gravity = Gravity.CENTER_HORIZONTAL;
        // Margins here are fractions of activity.getScale(), which also serves as the full width
        // of the divider and barcode rows below; with a value of 1080 this top margin is 259
        // pixels.
        paramPointValue.topMargin = (int)(0.24*activity.getScale());
        pointValue.setLayoutParams(paramPointValue);
        cardFrame.addView(pointValue);

        //ラベル表示用
        expiryLabel = new TextView(getActivity());
        expiryLabel.setTypeface(Typeface.SANS_SERIF);
        expiryLabel.setTextSize(10f*scale);
        expiryLabel.setTextColor(Color.rgb(255, 255, 255));

        FrameLayout.LayoutParams paramText = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        paramText.gravity = Gravity.LEFT;
        paramText.leftMargin = (int)(0.15*activity.getScale());
        // Both bottom labels share this top offset, so they sit on one line, one pinned left and
        // the other right, each with a 0.15 margin.
        paramText.topMargin = (int)(0.568*activity.getScale());
        expiryLabel.setLayoutParams(paramText);
        cardFrame.addView(expiryLabel);

        //pt単位のポイント表示用
        pointsText = new TextView(getActivity());
        pointsText.setTypeface(Typeface.SANS_SERIF);
        pointsText.setTextSize(10f*scale);
        pointsText.setTextColor(Color.rgb(255, 255, 255));
        FrameLayout.LayoutParams paramPoint = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramPoint.gravity = Gravity.RIGHT;
        paramPoint.rightMargin = (int)(0.15*activity.getScale());
        paramPoint.topMargin = (int)(0.568*activity.getScale());
        pointsText.setLayoutParams(paramPoint);
        cardFrame.addView(pointsText);

        // The labelled block lets the no-limit-date case skip both the expiry text and the amount
        // with a single break.
        first_flag: {
            if(RootActivityImpl.dataStore2.getLimitDate().equals("")){
                // 有効期限が未設定な場合には非表示とする。
                expiryLabel.setText("");
                pointsText.setText("");
                break first_flag;
            }
            //有効期限を表示
            if(RootActivityImpl.dataStore2.getLimitYear() != null && RootActivityImpl.dataStore2.getLimitMonth() != null && RootActivityImpl.dataStore2.getLimitHour() != null){
                // Expiry text is set only when year, month and hour are all present; otherwise the
                // label keeps its current text, while the amount below is still shown.
                expiryYear = RootActivityImpl.dataStore2.getLimitYear() + resources.getString(R.string.date_year);
                expiryMonth = RootActivityImpl.dataStore2.getLimitMonth() + resources.getString(R.string.date_month);

                // Year and month each get their suffix from resources, followed by a fixed phrase
                // saying the points expire at the end of that month.
                expiryText = expiryYear + expiryMonth + "末で無効となるポイント";
                expiryLabel.setText(expiryText);
            }

            // Shown whenever a limit date exists, even when the year or month is missing.
            pointsText.setText(RootActivityImpl.dataStore2.getExpirePoint() +"P");
        }

        // The order of additions sets the top-to-bottom order: card, divider, then the column
        // holding the barcode and buttons.
        contentLayout.addView(cardFrame);

        // 線
        FrameLayout lineFrame = new FrameLayout(getActivity());
        // A width of getScale and a height of 1 pixel make a full-width hairline divider.
        LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(
                (int) (activity.getScale()),
                1);
        lineFrame.setBackgroundColor(Color.parseColor("#c8c7cc"));
        lineParam.topMargin = (int) (0.001*activity.getScale());
        lineFrame.setLayoutParams(lineParam);
        contentLayout.addView(lineFrame);

        //縦に並べる為のLinearLayout準備
        LinearLayout cardListVerticalLayout = new LinearLayout(getActivity());
        cardListVerticalLayout.setOrientation(LinearLayout.VERTICAL);
        cardListVerticalLayout.setGravity(Gravity.CENTER);
        contentLayout.addView(cardListVerticalLayout);

        //カードバーコード表示
        int width = (int)activity.getScale();
        // The barcode row is 0.25 of getScale high, for example 270 for 1080, on a white
        // background behind the bars.
        int height = (int)(0.25*activity.getScale());
        LinearLayout wordStroke = new LinearLayout(getActivity());
        LinearLayout.LayoutParams paramStroke = new LinearLayout.LayoutParams(width,height);
        paramStroke.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wordStroke.setLayoutParams(paramStroke);
        wordStroke.setBackgroundColor(Color.parseColor("#FFFFFF"));
        //
        String supplier = RootActivityImpl.appInfo.getPointNumber().replaceAll(" ", "");
        // The payload is the configured point number with spaces removed, followed by the member
        // id; for example "1234 5678" and "90" give "1234567890".
        String member_id = RootActivityImpl.memberInfo.getMemberId();
        String  cardInfoStringForBarcode    = supplier + member_id;

        //バーコード生成
        int barSizeW = 1450;
        // Requested barcode size in pixels; the image view below fits it into a box getScale wide
        // and 0.15 of getScale high.
        int barSizeH = 250;
        ImageView barcodeView = new ImageView(getActivity());
        try {

            Bitmap bmp = null;

            BarcodeFormat format = BarcodeFormat.CODE_128;
            // An open drawer overrides the configured type and always produces EAN-13.
            if(activity.isDrawerOpen){
                // 強制的にJAN13表示
                format = BarcodeFormat.EAN_13;
            }
            else {
                switch (barcodeType) {
                    // default sits before case "0" and falls through into it, so any unknown type
                    // code gives CODE 128.
                    default:
                    case "0":       // CODE128
                        format = BarcodeFormat.CODE_128;
                        break;
                    case "1":       // JAN13
                        format = BarcodeFormat.EAN_13;
                        break;
                    case "2":       // NW7
                        // Codabar needs start and stop characters A to D, added here before
                        // encoding.
                        cardInfoStringForBarcode = fixCodabarGuards(cardInfoStringForBarcode);
                        format = BarcodeFormat.CODABAR;
                        break;
                    case "3":       // CODE39
                        format = BarcodeFormat.CODE_39;
                        break;
                }
            }
            bmp = createBarcode(cardInfoStringForBarcode, format, barSizeW, barSizeH);
            // A null result means the payload could not be encoded in the chosen format, such as
            // EAN-13 given a payload of the wrong length; the same content is then tried as CODE
            // 128.
            if (bmp == null ) {
                bmp = createBarcode(cardInfoStringForBarcode, BarcodeFormat.CODE_128, barSizeW, barSizeH);
            }
            // If the fallback also returns null, the view shows no image; a WriterException
            // likewise leaves it empty.
            barcodeView.setImageBitmap(bmp);

        } catch (WriterException e) {
        }

        LinearLayout.LayoutParams paramImage = new LinearLayout.LayoutParams((int)activity.getScale(), (int) (0.15*activity.getScale()));
        paramImage.gravity = Gravity.CENTER;
        barcodeView.setLayoutParams(paramImage);

        wordStroke.addView(barcodeView);

        barcodeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag lets the popup open only on the first tap.
                if(!dialogShown) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    //表示するダイアログを設定
                    exchangeDialog = CartPlusPopupFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE", "POINT");
                    exchangeDialog.setArguments(bundle);
                    //ダイアログ表示
                    exchangeDialog.show(ft, "Tag");
                    dialogShown = true;
                }
            }
        });


        cardListVerticalLayout.addView(wordStroke);

        // 線
        FrameLayout line2 = new FrameLayout(getActivity());
        LinearLayout.LayoutParams line2param = new LinearLayout.LayoutParams(
                (int) (activity.getScale()),
                1);
        line2.setBackgroundColor(Color.parseColor("#c8c7cc"));
        line2.setLayoutParams(line2param);
        cardListVerticalLayout.addView(line2);

        Bitmap base_bmp, dst_bmp;
        float resize_w;
        float resize_h;

        //履歴を見るボタン
        File f = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"point/point_btn_history_2.png");
        base_bmp = BitmapLoader.loadBitmap(f.getAbsolutePath());
        // Same scaling rule as the card image; at zoom 1 the loaded bitmap is used unchanged.
        if(scale != 1f) {
            resize_w = base_bmp.getWidth() * scale;
            resize_h = base_bmp.getHeight() * scale;
            dst_bmp = CommonMethod.scaleBitmap(base_bmp,resize_w,resize_h);
        }
        else{
            dst_bmp = base_bmp;
        }

        actionButton  = new ImageView(getActivity());
        actionButton.setImageBitmap(dst_bmp);
        LinearLayout.LayoutParams paramButtonH =  new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramButtonH.topMargin = (int)(0.018*activity.getScale());
        actionButton.setLayoutParams(paramButtonH);
        cardListVerticalLayout.addView(actionButton);

        actionButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Bundle bundle = new Bundle();
                // The history button opens the activity's last store URL in the web screen, and
                // only this button also passes ACCESS "1".
                bundle.putString("MOVE_URL",activity.lastStore);
                bundle.putString("ACCESS", "1");
                callback.navigateTo(tag, "move_web",bundle);

            }
        });


        //ポイント交換ボタン
        f = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"point/point_btn_exchange.png");
        base_bmp = BitmapLoader.loadBitmap(f.getAbsolutePath());
        if(scale != 1f) {
            resize_w = base_bmp.getWidth() * scale;
            resize_h = base_bmp.getHeight() * scale;
            dst_bmp = CommonMethod.scaleBitmap(base_bmp,resize_w,resize_h);
        }
        else{
            dst_bmp = base_bmp;
        }

        actionButton  = new ImageView(getActivity());
        actionButton.setImageBitmap(dst_bmp);
        LinearLayout.LayoutParams paramButtonE =  new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramButtonE.topMargin = (int)(0.032*activity.getScale());
        actionButton.setLayoutParams(paramButtonE);
        cardListVerticalLayout.addView(actionButton);

        actionButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Bundle bundle = new Bundle();
                // The exchange button opens the store URL held in the shared common data.
                bundle.putString("MOVE_URL",AppCommonData.getInstance().getUrlStoreUniva());
                callback.navigateTo(tag, "move_web",bundle);

            }
        });

        // Refresh状態を解除
        refreshLayout.setRefreshing(false);

        // Swipeを実装
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The request starts two seconds after the pull; the flag then stops another pull
                // from requesting again until refreshPoints clears it.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!refreshInProgress) {
                            refreshInProgress = true;
                            // This only starts the request; refreshPoints is what updates the
                            // views, stops the spinner and clears the flag.
                            activity.requestTokenInfo();
                        }
                    }
                }, 2000);
            }
        });

    }

    /**
     * バーコード生成メソッド
     * @param contents バーコードにセットする文字列
     * @param format バーコード形式
     * @param desiredWidth バーコード幅
     * @param desiredHeight バーコード高さ
     * @return バーコードのビットマップイメージ
     */
    private Bitmap createBarcode(String contents, BarcodeFormat format,int desiredWidth,int desiredHeight) throws WriterException {
        // A null payload gives null rather than an exception, which buildLayout treats like an
        // encoding failure.
        if(contents == null) {
            return null;
        }

        // Hints stay null for plain content so the writer uses its defaults; only content with a
        // character above 255 gets a UTF-8 character set hint.
        Map<EncodeHintType,Object> hints = null;
        String encoding = getCharsetHint(contents);
        if(encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try{
            result = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        }catch (IllegalArgumentException iae){
            // Formats reject content they cannot encode with IllegalArgumentException, and
            // returning null lets buildLayout fall back to CODE 128; WriterException is not caught
            // here and reaches buildLayout.
            return null;
        }

        // The matrix size comes from the writer and may differ from the requested size, so the
        // bitmap is sized from the matrix.
        int            width  = result.getWidth();
        int            height = result.getHeight();
        // One int per pixel in row-major order; for example, a 1450 by 250 matrix needs 362,500
        // entries.
        int[]          pixels = new int[width * height];
        for(int y=0; y < height; y++){
            int offset = y *width;
            for(int x = 0; x < width; x++){
                // Set modules become opaque black and all others opaque white, so the bitmap has
                // no transparent pixels.
                pixels[offset +x] =  result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }

        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width, matching the row-major layout filled above.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * 文字列に文字コードを指定する
     */
    private static String getCharsetHint(CharSequence str){
        // Returns null unless some character is above 255, so "A123" gives null while any kanji
        // gives "UTF-8"; Latin-1 characters up to 255 count as plain.
        String encoding = null;
        for(int i=0; i < str.length(); i++){
            if(str.charAt(i) > 255){
                encoding = "UTF-8";
                break;
            }
        }
        return encoding;
    }

    /**
     * Adds Codabar guard letters. It checks the last character first and appends "A" unless that
     * character is A to D, then checks the first character of the possibly extended string and
     * prepends "A" the same way. Example: "12345" becomes "12345A", then "A12345A"; "B123" becomes
     * "B123A" and keeps its B start. Only upper-case A to D count as guards.
     */
    private String fixCodabarGuards(String original)
    {
        // NW-7フォーマットの場合、先頭・末尾がA〜Dの英字でなければAを付加する。
        String str_last = original.substring(original.length()-1);
        boolean hasEndGuard = str_last.matches("^[A-D]$");
        if (!hasEndGuard) {
            // マッチしない場合
            original += "A";
        }
        String str_first = original.substring(0,1);
        boolean hasStartGuard = str_first.matches("^[A-D]$");
        if (!hasStartGuard) {
            // マッチしない場合
            original = "A" + original;
        }
        return original;
    }

    // *****************************************************
    // 画像ダウンロード完了コールバック
    // *****************************************************
    @Override
    public void onImageLoaded( Bitmap bmp, String path ) {

    }

    /**
     * ポイント表示を更新する。
     */
    public void refreshPoints() {

        // Redraws the card from the data store without rebuilding the layout: the background
        // bitmap is reloaded and scaled by the zoom, and each view is updated only if buildLayout
        // has already created it.
        Bitmap src_card;
        // The same card and background choice as buildLayout. An empty limit date selects the
        // frameless image and blanks both labels.
        if(RootActivityImpl.dataStore2.getLimitDate().equals("")) {
            File f = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"point/point_card_bg_un_noframe.png");
            src_card  = BitmapLoader.loadBitmap(f.getAbsolutePath());
        }
        else{
            File f = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"point/point_card_bg_un.png");
            src_card  = BitmapLoader.loadBitmap(f.getAbsolutePath());
        }
        if(activity.getZoomScale() != 1f) {
            float resize_w = src_card.getWidth() * activity.getZoomScale();
            float resize_h = src_card.getHeight() * activity.getZoomScale();
            src_card = CommonMethod.scaleBitmap(src_card, resize_w, resize_h);
        }
        if(cardImage != null){
            cardImage.setImageBitmap(src_card);
        }

        first_flag: {
            if(RootActivityImpl.dataStore2.getLimitDate().equals("")){
                // 有効期限が未設定な場合には非表示とする。
                if(pointsText != null) {
                    pointsText.setText("");
                }
                if(expiryLabel != null) {
                    expiryLabel.setText("");
                }
                break first_flag;
            }

            //有効期限を表示
            if(RootActivityImpl.dataStore2.getLimitYear() != null && RootActivityImpl.dataStore2.getLimitMonth() != null && RootActivityImpl.dataStore2.getLimitHour() != null){
                expiryYear = RootActivityImpl.dataStore2.getLimitYear() + resources.getString(R.string.date_year);
                expiryMonth = RootActivityImpl.dataStore2.getLimitMonth() + resources.getString(R.string.date_month);

                expiryText = expiryYear + expiryMonth + "末で無効となるポイント";
                if(expiryLabel != null){
                    expiryLabel.setText(expiryText);
                }
            }
            if(pointsText != null) {
                pointsText.setText(RootActivityImpl.dataStore2.getExpirePoint() + "P");
            }
        }

        // Current points are refreshed whether or not a limit date is set.
        if(pointValue != null){
            pointValue.setText(RootActivityImpl.dataStore2.getCurrentPoint());
        }
        // Refresh対応
        refreshLayout.setRefreshing(false);
        // Clearing the flag lets the next swipe request new data and lets a build still pending in
        // run go ahead.
        refreshInProgress = false;
    }

    /**
     * this.rootViewのレイアウトが破棄された時に呼ばれる。
     */
    @Override
    public void onDestroy() {

        // Removing the children and dropping the cached root makes the next onCreateView inflate
        // and build a fresh layout.
        if(this.rootView != null){

            ViewGroup vg = (ViewGroup)rootView;
            vg.removeAllViews();
            this.rootView = null;
        }

        super.onDestroy();

    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        if(activity != null){

            activity.clearPendingFlag();

            activity.callCount = 2;

            //--- フラグメントの取得
            if(activity.homeFragment != null){

                //--- 左右のポジションが指定済みの場合は上書き
                if(leftNavigation >= 0) {
                    // A navigation position of zero or more replaces the default icon and click
                    // action for that side; side index 0 is left, and without a position the left
                    // side gets state 0.
                    activity.homeFragment.setSideIcon(leftNavigation, 0);
                    activity.homeFragment.setSideClickAction(leftNavigation, 0);
                }
                else{
                    //--- 左ボタン変化
                    activity.homeFragment.setLeftIconState(0);

                    //--- 左ボタンクリック時
                    activity.homeFragment.setLeftClickListener(0);
                }

                //--- 右のポジションが指定済みの場合は上書き
                if(rightNavigation >= 0) {
                    // Same override for the right side with index 1; without a position the right
                    // side gets state 2.
                    activity.homeFragment.setSideIcon(rightNavigation, 1);
                    activity.homeFragment.setSideClickAction(rightNavigation, 1);
                }
                else{
                    //--- 右ボタン変化
                    activity.homeFragment.setRightIconState(2);

                    //--- 右ボタンクリック時
                    activity.homeFragment.setRightClickListener(2);
                }
            }
            // Each time this screen resumes, all items of the content fragment are selected and
            // the fragment is made visible.
            if(activity.contentFragment != null){
                activity.contentFragment.selectAllItems();
                activity.setContentFragmentVisible(true);
            }
        }

    }

    //少し待ってから画面を構築する
    @Override
    public void run() {

        try {
            // The 400 ms wait runs on the background thread started in onCreateView; the view work
            // is posted to the main looper because views may only be touched there.
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // The layout is built and the loading dialog dismissed only when the stored
                    // result code is "200" and no refresh is running; otherwise both are left as
                    // they are.
                    if(RootActivityImpl.dataStore2.resultCode.equals("200")) {
                        if(!refreshInProgress) {
                            //--- 領域を構築
                            if(rootView != null) {
                                buildLayout();
                            }

                            //--- ローディングダイアログを消す。
                            activity.setLoadingDialog(false);
                        }
                    }
                }
            });

        } catch(Exception ex) {
            // Any exception, including an interrupted sleep, is only logged through Sentry, and
            // the layout is then not built.
            SentryLogcatAdapter.e(tag, "Exception occurred:", ex);
        }
    }

}
