/*
 * Shows a coupon in a full-screen dialog with one or two generated barcodes, today's date, a live
 * clock and a countdown to the coupon's end. onCreate sets up the window and finds the coupon
 * record named by the COUPON_ID argument. It also restores or creates a per-coupon deadline in the
 * activity's sessionCount map, saves that map, works out the coupon's validity window and then
 * calls buildLayout. buildLayout builds the view tree in code and posts a main-thread Runnable
 * that redraws the countdown and clock every second until the shown time reaches zero, and then it
 * notifies the listener. The hide and close buttons dismiss the dialog and report to the listener,
 * and onDestroyView removes any pending tick.
 */
package jp.gartador.rakuen.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import app.settings.CouponListParser;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * Fields hold the views, the timing state shared between buildLayout and the tick Runnable, and
 * the listener. onCreate builds the whole Dialog, which onCreateDialog later hands back unchanged.
 */
public class CouponBarcodeDialogFragment extends DialogFragment {
    /**
     * Returns a fresh fragment with no arguments. The caller must attach a Bundle holding an int
     * COUPON_ID before showing it, because onCreate reads that value from getArguments().
     */
    public static CouponBarcodeDialogFragment newInstance() {
        return new CouponBarcodeDialogFragment();
    }

    private RootActivityImpl activity;
    private Dialog dialog;
    /**
     * Set in onCreate to the record whose id matches couponId. It stays null when the id is -1 or
     * no record matches, yet buildLayout and both encoders expect it to be set.
     */
    CouponListParser.CouponRecord coupon;
    TextView dateText;
    TextView clockText;
    TextView countdownText;
    TextView ean13Text;
    TextView code128Text;
    TextView noteText;
    TextView validLabel;
    Resources resources;
    /**
     * When non-null, buildLayout returns before starting the countdown; onDestroyView cancels it
     * and clears it.
     */
    Timer timer = null;
    /**
     * Main-looper handler that drives tickTask. onDestroyView sets it to null, and buildLayout
     * creates a new one when it finds it null.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Self-reposting one-second task. It is set to null once it stops, either on expiry or in
     * onDestroyView, and onDestroyView uses that null to tell that no tick is pending.
     */
    Runnable tickTask = null;
    int couponId = 0;
    /**
     * Guards the expiry branch so onTimeExpired fires at most once for this fragment.
     */
    Boolean expired = false;
    private CouponBarcodeDialogFragment.DialogListener listener;
    /**
     * Validity window taken from the coupon in onCreate. A null validUntil selects the plain
     * countdown against deadlineMillis in the tick task.
     */
    private Date validFrom;
    private Date validUntil;
    TextView hideText;
    /**
     * Milliseconds behind the text the countdown last displayed. The tick task treats a value of
     * zero or less as expiry.
     */
    public long shownMillis;
    /**
     * deadlineMillis minus the device's current time, recomputed on every tick.
     */
    public long remainingMillis;
    TextView validTimeText;
    /**
     * Session deadline for this coupon in epoch milliseconds, read from activity.sessionCount in
     * buildLayout.
     */
    public long deadlineMillis;
    public String countdownString;
    /**
     * Value stored for this coupon in activity.extraParams. While it is 0.0 the tick task derives
     * displayMillis itself; once it is nonzero, displayMillis is pinned to it.
     */
    public double savedValue = 0.0;
    public long validUntilMillis;
    public long displayMillis;
    /**
     * Device time adjusted by the gap between the stored system time and the coupon's reference
     * time. It is computed once in buildLayout; the worked example is there.
     */
    long clockOffset;
    /**
     * validUntilMillis minus clockOffset, recomputed each tick. It does not change between ticks
     * because both inputs are fixed once buildLayout has run.
     */
    private long remainingOffset = 0L;
    /**
     * Grows by 1000 on each tick in which remainingOffset is below remainingMillis, so
     * displayMillis drops by one second per tick from remainingOffset.
     */
    long accumulatedMillis;
    /**
     * Coupon valid time read from appConfig3 as hours and minutes joined by a colon.
     */
    public String timeOffsetText;
    /**
     * JSON of activity.extraParams as stored for the app id. An empty string leaves extraParams as
     * it was.
     */
    String savedJson;
    FrameLayout barcodeContainer;

    //リスナ
    public interface DialogListener {
        //ダイアログ非表示
        public void onDismissed(boolean doProductionAfterwards);
        /**
         * Called from the tick task when the displayed remaining time reaches zero, and only when
         * a listener is set.
         */
        public void onTimeExpired();
    }

    /**
     * Must be called before the user can tap hide or close, because those handlers call the
     * listener directly.
     */
    public void setListener(CouponBarcodeDialogFragment.DialogListener listener) {
        this.listener = listener;
    }

    /**
     * The Dialog is built eagerly here rather than in onCreateDialog. The coupon, its sessionCount
     * entry and the validity dates must all exist before buildLayout reads them, which fixes the
     * order of the steps below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (RootActivityImpl) this.getActivity();
        this.resources = getActivity().getResources();
        // Black full-screen theme with no title. The window background is made transparent further
        // down, so only the drawn layout shows.
        this.dialog = new Dialog(getActivity(),android.R.style.Theme_Black_NoTitleBar_Fullscreen );
        this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //フルスクリーン
        this.dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        //その他フラグ追加 ロック画面上に表示、画面を点灯し点けたままにする
        this.dialog.getWindow().addFlags(
                LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        LayoutParams.FLAG_DISMISS_KEYGUARD |
                        LayoutParams.FLAG_TURN_SCREEN_ON |
                        LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        // Fully transparent backdrop, so only the content view is visible over the screen behind.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        this.dialog.setContentView(R.layout.dialog_coupon_barcode);

        //画面の明るさを最大にする
        CommonMethod.setMaxBrightnessEnabled(activity,true);

        //クーポン取得
        this.couponId = this.getArguments().getInt("COUPON_ID");
        // -1 means no coupon. Otherwise a linear search over couponData stops at the first record
        // with a matching id, so if ids repeat, the earliest record wins.
        if (this.couponId != -1){
            for(CouponListParser.CouponRecord record : (ArrayList<CouponListParser.CouponRecord>) RootActivityImpl.couponData.getEntries()){
                if(record.getRecordId() == couponId){
                    this.coupon = record;
                    break;
                }
            }
        }

        //セッションカウントの復元
        String session_count_strs = AppSettings.getInstance(getContext()).getSessionCountJson(activity.appId);
        // An empty string means nothing has been saved for this app id yet, so the activity's
        // current map is kept.
        if(!session_count_strs.isEmpty()){
            activity.sessionCount = new Gson().fromJson(session_count_strs, new TypeToken<HashMap<Integer, Long>>() {}.getType());
        }

        //存在しないならデータ追加
        if (activity.sessionCount == null || !activity.sessionCount.containsKey(couponId)) {
            // A deadline is created only for a coupon that has none stored, so reopening the
            // dialog keeps counting toward the first deadline instead of restarting it.
            Date date = new Date();
            timeOffsetText = RootActivityImpl.appConfig3.getCouponValidTime();
            //「時:分」形式の有効時間
            String[] offsets = timeOffsetText.split(":");
            // The text must have an hour part and a minute part. A missing part throws
            // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
            int hour = Integer.valueOf(offsets[0]);
            int minute = Integer.valueOf(offsets[1]);
            // The deadline is now plus the configured hours and minutes; for example, "1:30" at
            // 1,000,000,000 ms gives 1,000,000,000 + 5,400,000 = 1,005,400,000. In the GMT zone
            // these additions are plain elapsed time.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
            calendar.setTime(date);
            calendar.add(Calendar.HOUR_OF_DAY, hour);
            calendar.add(Calendar.MINUTE, minute);
            Long expirationDate = calendar.getTime().getTime();
            // The map's toString form is what gets stored here, and the restore step above parses
            // the stored text with Gson.
            activity.sessionCount.put(couponId, expirationDate);

            //保存
            AppSettings.getInstance(getContext()).setSessionCountJson(activity.appId, activity.sessionCount.toString());
        }

        // Everything below needs a matched coupon. Without one the validity dates stay null. With
        // one, a "coupon" payload carrying its record id is posted each time the dialog is
        // created.
        if (coupon != null) {
            //クーポンを利用したフラグを追加
            this.activity.postArrayPayload("coupon", String.valueOf(this.coupon.getRecordId()));

            //特定カテゴリではcoupon_issue_dateからcoupon_exp_dateの制限日時があるので、それに対応させる
            if (this.coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_BIRTH
                    || this.coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_STAMP
                    || this.coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_INSTALL
                    || this.coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_INTRODUCE) {
                // For these four categories the window runs from the record's issue date to its
                // expiry date.
                this.validFrom = this.coupon.getIssueDate();
                this.validUntil = this.coupon.getExpiryDate();
                // Equal issue and expiry dates count as having no end date, which makes the tick
                // task count down against the session deadline alone.
                if (this.validUntil != null && this.validFrom.compareTo(this.validUntil) == 0) {
                    this.validUntil = null;
                }
            } else {
                //上記以外
                //クーポンごとの設定を取得
                this.validFrom = this.coupon.getCoupon().getExpirationStart();
                this.validUntil = this.coupon.getCoupon().getExpirationEnd();
            }
        }

        // Runs last, so the coupon, the validity dates and the sessionCount entry are all in
        // place.
        this.buildLayout();
    }

    /**
     * Most sizes here are fractions of activity.getScale(), and text sizes and padding scale by
     * getZoomScale() / scaleFactor2. The card, the expiry bar, the note and the button each have
     * two placements, chosen by whether both barcode values are present.
     */
    private void buildLayout() {
        //バーコードの背景
        this.barcodeContainer = (FrameLayout) dialog.findViewById(R.id.coupon_barcode);
        //スクロール
        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.layout_dialog_frame);
        // One dp in pixels, adjusted by zoom. For example, density 3.0, zoom 1.0 and scaleFactor2
        // 1.0 give 3, so the padding below is 30 px at the sides and 45 px at the top. The cast
        // truncates, so any product below 1 becomes 0 and removes all of that padding.
        int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()) * this.activity.getZoomScale() / this.activity.scaleFactor2);
        // The bar image is loaded only to measure it. Its height, scaled by zoom when zoom is not
        // 1.0, becomes the barcode background's top margin.
        Bitmap textBarBitmapBottom = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "nav_bar_bg.png").getAbsolutePath());
        if (this.activity.getZoomScale() !=1.0f) textBarBitmapBottom = CommonMethod.scaleBitmap(textBarBitmapBottom, textBarBitmapBottom.getWidth() * this.activity.getZoomScale(),  textBarBitmapBottom.getHeight() * this.activity.getZoomScale());
        FrameLayout.LayoutParams barcodeContainerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        barcodeContainerParams.topMargin = textBarBitmapBottom.getHeight();
        this.barcodeContainer.setLayoutParams(barcodeContainerParams);
        // Alpha 51 of 255 makes this white 20% opaque.
        this.barcodeContainer.setBackgroundColor(Color.argb(51, 255, 255, 255));
        //コンテンツレイアウト
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        // With both barcodes present, the top margin shrinks from 5% to 3% of scale to make room
        // for the taller card.
        if (coupon.getBarcode1() != null && coupon.getBarcode2() != null) {
            frameLayoutParams.topMargin = (int) (this.activity.getScale() * 0.03);
        } else {
            frameLayoutParams.topMargin = (int) (this.activity.getScale() * 0.05);
        }
        frameLayout.setLayoutParams(frameLayoutParams);
        FrameLayout contentContainer = new FrameLayout(getActivity());
        FrameLayout.LayoutParams contearnerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int contentDimension = 10 * margin;
        int topContentPadding = 15 * margin;
        contentContainer.setPadding(contentDimension, topContentPadding, contentDimension, contentDimension);
        contentContainer.setLayoutParams(contearnerParams);
        //クーポンカードレイアウト
        FrameLayout cardviewLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams cardviewLayoutParams;
        if (coupon.getBarcode1() != null && coupon.getBarcode2() != null) {
            // The card is 0.9 × scale wide and 1.4 × scale tall with two barcodes, or 1.2 × scale
            // tall otherwise. For example, scale 1080 gives 972 × 1512 or 972 × 1296.
            cardviewLayoutParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.90), (int) (this.activity.getScale() * 1.4));
        } else {
            cardviewLayoutParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.90), (int) (this.activity.getScale() * 1.20));
        }
        cardviewLayout.setLayoutParams(cardviewLayoutParams);
        cardviewLayout.setBackground(getResources().getDrawable(R.drawable.bg_dialog_coupon_barcode));
        //ヘッダーレイアウト
        FrameLayout headerLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams headderLayoutParams = new FrameLayout.LayoutParams( (int)(this.activity.getScale() * 0.90), (int) (this.activity.getScale() * 0.4));
        headerLayout.setLayoutParams(headderLayoutParams);
        headerLayout.setBackground(getResources().getDrawable(R.drawable.bg_header_coupon_barcode));
        //ヘッダーテキスト
        TextView headerTextView = new TextView(getActivity());
        FrameLayout.LayoutParams headerTextViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        headerTextViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        headerTextView.setLayoutParams(headerTextViewParams);
        headerTextView.setMaxLines(2);
        headerTextView.setLines(2);
        headerTextView.setTextSize(28.0f * this.activity.getZoomScale() / this.activity.scaleFactor2);
        headerTextView.setLineSpacing(1.3f, 1.3f);
        headerTextView.setTypeface(Typeface.DEFAULT_BOLD);
        headerTextView.setTextColor(Color.rgb(255, 255, 255));
        // Titles longer than 20 characters are cut to their first 20 characters plus "...". The
        // two fixed lines keep the header the same height for short and long titles.
        if (this.coupon.getCoupon().getTitle().length() > 20) {
            headerTextView.setText(this.coupon.getCoupon().getTitle().substring(0, 20) + "...");
        } else {
            headerTextView.setText(this.coupon.getCoupon().getTitle());
        }
        int header_textpad = 25 * margin;
        headerTextView.setPadding(header_textpad, header_textpad, header_textpad, header_textpad);
        headerLayout.addView(headerTextView);
        cardviewLayout.addView(headerLayout);

        //コンテンツレイアウト
        FrameLayout contentLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams ContentLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Content starts at 35% of scale, while the header is 40% of scale tall, so the two
        // overlap by 5% of scale.
        ContentLayoutParams.topMargin = (int) (this.activity.getScale() * 0.35);
        contentLayout.setLayoutParams(ContentLayoutParams);

        //時間レイアウト
        FrameLayout timeLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams timeLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        timeLayoutParams.topMargin = (int) (this.activity.getScale() * 0.06);
        timeLayout.setLayoutParams(timeLayoutParams);
        //日付
        this.dateText = new TextView(getContext());
        FrameLayout.LayoutParams dateTextViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dateTextViewParams.leftMargin = (int) (this.activity.getScale() * 0.19);
        dateTextViewParams.topMargin = (int) (this.activity.getScale() * 0.025);
        this.dateText.setLayoutParams(dateTextViewParams);
        this.dateText.setTextSize(16.0f * this.activity.getZoomScale() / this.activity.scaleFactor2);
        this.dateText.setTypeface(Typeface.DEFAULT_BOLD);
        this.dateText.setTextColor(Color.rgb(0, 0, 0));
        // The date is formatted once, at build time. The tick task does not refresh it, unlike the
        // clock.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
        String formattedDate = dateFormat.format(new Date());
        this.dateText.setText(formattedDate);
        timeLayout.addView(this.dateText);
        //時間
        this.clockText = new TextView(getContext());
        FrameLayout.LayoutParams clockTextViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        clockTextViewParams.leftMargin = (int) (this.activity.getScale() * 0.41);
        this.clockText.setLayoutParams(clockTextViewParams);
        this.clockText.setTextSize(28.0f * this.activity.getZoomScale() / this.activity.scaleFactor2);
        this.clockText.setTypeface(Typeface.DEFAULT_BOLD);
        this.clockText.setTextColor(Color.rgb(0, 0, 0));
        timeLayout.addView(this.clockText);

        //時間部分
        if (this.timer != null) {
            // Returning here happens before anything is added to the scroll frame, so none of the
            // card is shown.
            return;
        }
        //期限 更新
        this.deadlineMillis = (Long) this.activity.sessionCount.get(this.couponId);
        this.savedJson = AppSettings.getInstance(this.getContext()).getExtraParamsJson(this.activity.appId);
        if (!this.savedJson.isEmpty()) {
            this.activity.extraParams = new Gson().fromJson(this.savedJson, new TypeToken<HashMap<Integer, Double>>() {}.getType());
        }
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Only a coupon with an end date needs the clock correction.
        if (this.validUntil != null) {
            this.validUntilMillis = this.validUntil.getTime();
            long initialMillis;
            if (this.coupon.getCurrentTime() == null) {
                initialMillis = now.getTime().getTime();
            } else {
                initialMillis = this.coupon.getCurrentTime().getTime();
            }
            // Example: with a coupon current time of 9,000, a stored system time of 9,500 and a
            // device time of 10,000, offsetMillis is 500 and clockOffset is 9,500. Without a
            // coupon current time, initialMillis equals now and clockOffset becomes 2 × now −
            // stored system time.
            long baseMillis = AppSettings.getInstance(this.activity.getApplicationContext()).getSystemTime(this.activity.appId);
            long offsetMillis = baseMillis - initialMillis;
            long nowMillis = now.getTime().getTime();
            this.clockOffset = nowMillis - offsetMillis;
        }
        // onDestroyView sets the handler to null, so a later build needs a fresh one on the main
        // looper.
        if (this.handler == null) {
            this.handler = new Handler(Looper.getMainLooper());
        }

        //1秒ごとに残り時間と現在時刻を更新し、残り時間が0になったら通知して停止
        this.tickTask = new Runnable() {
            int tick = 0;

            @Override
            public void run() {
                // With no end date, the countdown is simply the session deadline minus now.
                if (CouponBarcodeDialogFragment.this.validUntil == null) {
                    Date currentTime = new Date();
                    CouponBarcodeDialogFragment.this.remainingMillis = CouponBarcodeDialogFragment.this.deadlineMillis - currentTime.getTime();
                    // Splits milliseconds into hours, minutes within the hour and seconds within
                    // the minute. For example, 3,725,000 ms gives 1, then 62 − 60 = 2, then 3,725
                    // − 3,720 = 5, shown as "01:02:05". %02d only pads, so 100 hours or more shows
                    // three digits.
                    String format = String.format("%02d:%02d:%02d", new Object[]{TimeUnit.MILLISECONDS.toHours(CouponBarcodeDialogFragment.this.remainingMillis), TimeUnit.MILLISECONDS.toMinutes(CouponBarcodeDialogFragment.this.remainingMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(CouponBarcodeDialogFragment.this.remainingMillis)), TimeUnit.MILLISECONDS.toSeconds(CouponBarcodeDialogFragment.this.remainingMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(CouponBarcodeDialogFragment.this.remainingMillis))});
                    CouponBarcodeDialogFragment.this.countdownString = format;
                    CouponBarcodeDialogFragment.this.shownMillis = CouponBarcodeDialogFragment.this.remainingMillis;
                    CouponBarcodeDialogFragment.this.countdownText.setText(CouponBarcodeDialogFragment.this.countdownString);
                } else if (CouponBarcodeDialogFragment.this.validUntil != null) {
                    Date currentTime = new Date();
                    // Two remaining times are computed on each tick: the time left to the session
                    // deadline, and the time left to validUntil on the corrected clock.
                    CouponBarcodeDialogFragment.this.remainingMillis = CouponBarcodeDialogFragment.this.deadlineMillis - currentTime.getTime();
                    CouponBarcodeDialogFragment.this.remainingOffset = CouponBarcodeDialogFragment.this.validUntilMillis - CouponBarcodeDialogFragment.this.clockOffset;
                    // A stored value for this coupon overrides the derived time. It fixes
                    // displayMillis and makes savedValue nonzero, which skips the derivation
                    // below.
                    if (CouponBarcodeDialogFragment.this.activity.extraParams != null && CouponBarcodeDialogFragment.this.activity.extraParams.get(CouponBarcodeDialogFragment.this.couponId) != null) {
                        CouponBarcodeDialogFragment.this.savedValue = (Double) CouponBarcodeDialogFragment.this.activity.extraParams.get(CouponBarcodeDialogFragment.this.couponId);
                        CouponBarcodeDialogFragment.this.displayMillis = (long) CouponBarcodeDialogFragment.this.savedValue;
                    }
                    if (CouponBarcodeDialogFragment.this.savedValue == 0.0) {
                        // When the end date falls before the session deadline, the countdown
                        // starts at remainingOffset and drops one second per tick. For example,
                        // remainingMillis 3,600,000 and remainingOffset 1,800,000 give 1,799,000
                        // on the first tick, shown as "00:29:59".
                        if (CouponBarcodeDialogFragment.this.remainingOffset < CouponBarcodeDialogFragment.this.remainingMillis) {
                            CouponBarcodeDialogFragment.this.accumulatedMillis += 1000L;
                            CouponBarcodeDialogFragment.this.displayMillis = CouponBarcodeDialogFragment.this.remainingOffset - CouponBarcodeDialogFragment.this.accumulatedMillis;
                        } else {
                            // Otherwise the session remainder is the shorter of the two and is
                            // used directly.
                            CouponBarcodeDialogFragment.this.displayMillis = CouponBarcodeDialogFragment.this.remainingMillis;
                        }
                    }
                    // Shows whichever of displayMillis and remainingMillis is smaller, so the
                    // countdown never runs past the session deadline.
                    if (CouponBarcodeDialogFragment.this.displayMillis < CouponBarcodeDialogFragment.this.remainingMillis) {
                        String format = String.format("%02d:%02d:%02d", new Object[]{TimeUnit.MILLISECONDS.toHours(CouponBarcodeDialogFragment.this.displayMillis), TimeUnit.MILLISECONDS.toMinutes(CouponBarcodeDialogFragment.this.displayMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(CouponBarcodeDialogFragment.this.displayMillis)), TimeUnit.MILLISECONDS.toSeconds(CouponBarcodeDialogFragment.this.displayMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(CouponBarcodeDialogFragment.this.displayMillis))});
                        CouponBarcodeDialogFragment.this.countdownString = format;
                        CouponBarcodeDialogFragment.this.shownMillis = CouponBarcodeDialogFragment.this.displayMillis;
                        CouponBarcodeDialogFragment.this.countdownText.setText(CouponBarcodeDialogFragment.this.countdownString);
                    } else {
                        String format2 = String.format("%02d:%02d:%02d", new Object[]{TimeUnit.MILLISECONDS.toHours(CouponBarcodeDialogFragment.this.remainingMillis), TimeUnit.MILLISECONDS.toMinutes(CouponBarcodeDialogFragment.this.remainingMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(CouponBarcodeDialogFragment.this.remainingMillis)), TimeUnit.MILLISECONDS.toSeconds(CouponBarcodeDialogFragment.this.remainingMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(CouponBarcodeDialogFragment.this.remainingMillis))});
                        CouponBarcodeDialogFragment.this.countdownString = format2;
                        CouponBarcodeDialogFragment.this.shownMillis = CouponBarcodeDialogFragment.this.remainingMillis;
                        CouponBarcodeDialogFragment.this.countdownText.setText(CouponBarcodeDialogFragment.this.countdownString);
                    }
                }
                // This check comes after the text is set, so on the last tick the text shows a
                // time of zero or less before the loop stops.
                if (CouponBarcodeDialogFragment.this.shownMillis <= 0L && !CouponBarcodeDialogFragment.this.expired) {
                    CouponBarcodeDialogFragment.this.expired = true;
                    if (CouponBarcodeDialogFragment.this.listener != null) {
                        CouponBarcodeDialogFragment.this.listener.onTimeExpired();
                    }
                    // Removing pending callbacks and clearing tickTask ends the loop. The return
                    // skips the repost and the clock update.
                    CouponBarcodeDialogFragment.this.handler.removeCallbacks(CouponBarcodeDialogFragment.this.tickTask);
                    CouponBarcodeDialogFragment.this.tickTask = null;
                    return;
                }
                // The clock shows the device's local time, not the corrected clock used for the
                // countdown.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                String currentTime2 = sdf.format(new Date());
                CouponBarcodeDialogFragment.this.clockText.setText(currentTime2);
                // Reposting after 1000 ms keeps the loop going. Each delay counts from the end of
                // a run, so the ticks can drift slightly.
                CouponBarcodeDialogFragment.this.handler.postDelayed(this, 1000);
            }
        };
        // The first run is posted rather than called, so it happens after buildLayout returns. By
        // then countdownText and clockText, created further down, exist.
        this.handler.post(this.tickTask);

        //コンテンツレイアウトに追加
        contentLayout.addView(timeLayout);
        // Each barcode block is built only when its value is present. The first barcode tries
        // EAN-13 and falls back to Code 128 when the value is not valid EAN-13.
        if(coupon.getBarcode1() != null) {
            //バーコードレイアウト
            FrameLayout barcodeLayout = new FrameLayout(getActivity());
            FrameLayout.LayoutParams barcodeLayoutParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.70), (int) (this.activity.getScale() * 0.40));
            barcodeLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            barcodeLayoutParams.topMargin = (int) (this.activity.getScale() * 0.01);
            barcodeLayout.setLayoutParams(barcodeLayoutParams);
            //バーコード
            String barcode1 = coupon.getBarcode1();
            ImageView barcodeImage1 = new ImageView(getActivity());
            try {
                // 1450 × 250 is the requested size. The bitmap takes whatever dimensions the
                // writer's matrix ends up with.
                Bitmap bitmap = encodeBarcodeBitmap(barcode1, BarcodeFormat.EAN_13, 1450, 250);
                if (bitmap == null) {
                    bitmap = encodeBarcodeBitmap(barcode1, BarcodeFormat.CODE_128, 1450, 250);
                }
                // When both formats reject the value, the bitmap is null and the ImageView stays
                // empty, but the number below is still shown.
                barcodeImage1.setImageBitmap(bitmap);
            } catch (WriterException e) {
                // 生成できなければ画像なしで表示
            }
            FrameLayout.LayoutParams barcodeImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            barcodeImageParams.gravity = Gravity.CENTER_HORIZONTAL;
            barcodeImageParams.topMargin = (int)(this.activity.getScale() * 0.055);
            barcodeImage1.setLayoutParams(barcodeImageParams);
            barcodeLayout.addView(barcodeImage1);
            contentLayout.addView(barcodeLayout);

            //バーコード番号
            this.ean13Text = new TextView(getActivity());
            FrameLayout.LayoutParams ean13TextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            ean13TextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            ean13TextParams.topMargin = (int) (this.activity.getScale() * 0.20);
            this.ean13Text.setLayoutParams(ean13TextParams);
            this.ean13Text.setTextSize(16.0f * this.activity.getZoomScale() / this.activity.scaleFactor2);
            this.ean13Text.setTextColor(Color.rgb(0, 0, 0));
            // Shows the raw barcode value as text under the first image.
            this.ean13Text.setText(barcode1);
            contentLayout.addView(this.ean13Text);
        }

        if(coupon.getBarcode2() != null) {
            //バーコードレイアウト
            FrameLayout barcodeLayout = new FrameLayout(getActivity());
            FrameLayout.LayoutParams barcodeLayoutParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.70), (int) (this.activity.getScale() * 0.40));
            // The top margin depends on whether a first barcode sits above and on scale thresholds
            // of 1440 and 1080. For example, scale 1080 with both barcodes gives 0.28 × 1080 =
            // 302.4, truncated to 302 px.
            if(coupon.getBarcode1() == null) {
                //重なり調整
                if (this.activity.getScale() >= 1440.0f) {
                    barcodeLayoutParams.topMargin = (int) (this.activity.getScale() * 0.09);
                } else if (this.activity.getScale() >= 1080.0f) {
                    barcodeLayoutParams.topMargin = (int) (this.activity.getScale() * 0.06);
                } else {
                    barcodeLayoutParams.topMargin = (int) (this.activity.getScale() * 0.01);
                }
            } else {
                if (this.activity.getScale() >= 1440.0f) {
                    barcodeLayoutParams.topMargin = (int) (this.activity.getScale() * 0.30);
                } else if (this.activity.getScale() >= 1080.0f) {
                    barcodeLayoutParams.topMargin = (int) (this.activity.getScale() * 0.28);
                } else {
                    barcodeLayoutParams.topMargin = (int) (this.activity.getScale() * 0.23);
                }
            }
            barcodeLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            barcodeLayout.setLayoutParams(barcodeLayoutParams);
            //バーコード
            String barcode2 = coupon.getBarcode2();
            ImageView barcodeImage2 = new ImageView(getActivity());
            try {
                // The second barcode uses its own encoder, which draws green bars only when the
                // colour flag is "1" and there is no first barcode.
                Bitmap bitmap = encodeInvertedBarcodeBitmap(barcode2, BarcodeFormat.EAN_13, 1450, 250);
                if (bitmap == null) {
                    bitmap = encodeInvertedBarcodeBitmap(barcode2, BarcodeFormat.CODE_128, 1450, 250);
                }
                barcodeImage2.setImageBitmap(bitmap);
            } catch (WriterException e) {
                // 生成できなければ画像なしで表示
            }
            FrameLayout.LayoutParams barcodeImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            barcodeImageParams.gravity = Gravity.CENTER_HORIZONTAL;
            barcodeImageParams.topMargin = (int)(this.activity.getScale() * 0.055);
            barcodeImage2.setLayoutParams(barcodeImageParams);
            barcodeLayout.addView(barcodeImage2);
            contentLayout.addView(barcodeLayout);

            //バーコード番号
            this.code128Text = new TextView(getActivity());
            FrameLayout.LayoutParams code128TextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            code128TextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            // The number's offset follows the same two cases as the barcode block above it.
            if(coupon.getBarcode1() == null) {
                //重なり調整
                code128TextParams.topMargin = (int)(this.activity.getScale() * 0.195);
            } else {
                code128TextParams.topMargin = (int)(this.activity.getScale() * 0.34);
            }
            this.code128Text.setLayoutParams(code128TextParams);
            this.code128Text.setTextSize(16.0f * this.activity.getZoomScale() / this.activity.scaleFactor2);
            this.code128Text.setTextColor(Color.rgb(0, 0, 0));
            this.code128Text.setText(barcode2);
            contentLayout.addView(this.code128Text);
        }

        //有効期限レイアウト
        FrameLayout expiryLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams expiryLayoutParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.90), (int) (this.activity.getScale() * 0.13));
        // The expiry bar sits at 60% of scale with both barcodes and at 38% otherwise, matching
        // the two card heights.
        if (coupon.getBarcode1() != null && coupon.getBarcode2() != null) {
            expiryLayoutParams.topMargin = (int) (this.activity.getScale() * 0.60);
        } else {
            expiryLayoutParams.topMargin = (int) (this.activity.getScale() * 0.38);
        }
        expiryLayout.setLayoutParams(expiryLayoutParams);
        expiryLayout.setBackgroundColor(Color.rgb(33, 33, 33));

        //有効期限文言
        this.validLabel = new TextView(getActivity());
        FrameLayout.LayoutParams expiryTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        expiryTextParams.gravity = Gravity.LEFT;
        expiryTextParams.leftMargin = (int) (this.activity.getScale() * 0.15);
        expiryTextParams.topMargin = (int) (this.activity.getScale() * 0.04);
        this.validLabel.setLayoutParams(expiryTextParams);
        this.validLabel.setTextSize(12.0f * this.activity.getZoomScale() / this.activity.scaleFactor2);
        this.validLabel.setTypeface(Typeface.DEFAULT_BOLD);
        this.validLabel.setTextColor(Color.rgb(255, 255, 255));
        this.validLabel.setText("クーポン有効時間");
        expiryLayout.addView(validLabel);
        //カウントダウン
        this.countdownText = new TextView(getActivity());
        // countdownText is created after the tick task was posted. The task first reads it only
        // once buildLayout has returned.
        FrameLayout.LayoutParams countdownParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        countdownParams.gravity = Gravity.RIGHT;
        countdownParams.rightMargin = (int) (this.activity.getScale() * 0.15);
        if (this.activity.getScale() >= 1440.0f) {
            //重なり調整
            countdownParams.topMargin = (int) (this.activity.getScale() * 0.01);
        }
        this.countdownText.setLayoutParams(countdownParams);
        this.countdownText.setTextSize(29.0f * this.activity.getZoomScale() / this.activity.scaleFactor2);
        this.countdownText.setTypeface(Typeface.DEFAULT_BOLD);
        this.countdownText.setTextColor(Color.rgb(255, 255, 255));
        expiryLayout.addView(countdownText);

        //コンテンツレイアウトに追加
        contentLayout.addView(expiryLayout);

        //注意事項
        this.noteText = new TextView(getActivity());
        FrameLayout.LayoutParams noteTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        noteTextParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        // The params object is changed after setLayoutParams. Because the view keeps a reference
        // to that same object, the margins still apply when the view is laid out.
        this.noteText.setLayoutParams(noteTextParams);
        noteTextParams.leftMargin = (int) (this.activity.getScale() * 0.12);
        if (coupon.getBarcode1() != null && coupon.getBarcode2() != null) {
            //重なり調整
            noteTextParams.topMargin = (int) (this.activity.getScale() * 0.26);
        } else {
            noteTextParams.topMargin = (int) (this.activity.getScale() * 0.135);
        }
        this.noteText.setTextSize(12.0f * this.activity.getZoomScale() / this.activity.scaleFactor2);
        this.noteText.setTypeface(Typeface.DEFAULT_BOLD);
        this.noteText.setTextColor(Color.rgb(198, 21, 10));
        this.noteText.setText(getResources().getString(R.string.dialog_coupon_barcode_note));
        contentLayout.addView(this.noteText);

        //ボタン部分
        FrameLayout hideButtonLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams hideButtonLayoutParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.75), (int) (this.activity.getScale() * 0.15));
        if (coupon.getBarcode1() != null && coupon.getBarcode2() != null) {
            hideButtonLayoutParams.topMargin = (int) (this.activity.getScale() * 0.40);
        } else {
            hideButtonLayoutParams.topMargin = (int) (this.activity.getScale() * 0.28);
        }
        hideButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        hideButtonLayout.setLayoutParams(hideButtonLayoutParams);
        hideButtonLayout.setBackground(getResources().getDrawable(R.drawable.bg_button_coupon_barcode));
        // Dismisses the dialog, turns off maximum brightness and reports onDismissed(false). The
        // listener must already be set.
        hideButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //ダイアログ非表示
                CouponBarcodeDialogFragment.this.dialog.dismiss();
                //画面の明るさの変更を解除
                CommonMethod.setMaxBrightnessEnabled(CouponBarcodeDialogFragment.this.activity,false);
                //閉じる
                CouponBarcodeDialogFragment.this.listener.onDismissed(false);
            }
        });

        //ボタンテキスト
        this.hideText = new TextView(getActivity());
        FrameLayout.LayoutParams hideTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        hideTextParams.leftMargin = (int) (this.activity.getScale() * 0.225);
        hideTextParams.topMargin = (int) (this.activity.getScale() * 0.025);
        this.hideText.setLayoutParams(hideTextParams);
        this.hideText.setTextSize(16.0f * this.activity.getZoomScale() / this.activity.scaleFactor2);
        this.hideText.setTypeface(Typeface.DEFAULT_BOLD);
        this.hideText.setTextColor(Color.rgb(198, 21, 10));
        this.hideText.setText(getResources().getString(R.string.dialog_coupon_barcode_hide));
        hideButtonLayout.addView(this.hideText);
        // Second caption inside the button, placed below the hide text.
        this.validTimeText = new TextView(getActivity());
        FrameLayout.LayoutParams validTimeTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        validTimeTextParams.leftMargin = (int) (this.activity.getScale() * 0.2425);
        validTimeTextParams.topMargin = (int) (this.activity.getScale() * 0.08);
        this.validTimeText.setLayoutParams(validTimeTextParams);
        this.validTimeText.setTextSize(10.0f * this.activity.getZoomScale() / this.activity.scaleFactor2);
        this.validTimeText.setTypeface(Typeface.DEFAULT_BOLD);
        this.validTimeText.setTextColor(Color.rgb(198, 21, 10));
        this.validTimeText.setText(getResources().getString(R.string.dialog_coupon_barcode_valid_time));
        hideButtonLayout.addView(this.validTimeText);

        //コンテンツレイアウトに追加
        contentLayout.addView(hideButtonLayout);

        //カードビューに追加
        cardviewLayout.addView(contentLayout);

        //コンテンツコンテナに追加
        contentContainer.addView(cardviewLayout);

        //スクロールに追加
        frameLayout.addView(contentContainer);

        //閉じるボタン
        Bitmap pointCloseButtonBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.getContext()).getImageDirectory() + "point/point_popup_close.png").getAbsolutePath());
        // The close image is loaded from the app's image directory and scaled by zoom in the same
        // way as the nav bar image.
        if (this.activity.getZoomScale() !=1.0f) pointCloseButtonBitmap = CommonMethod.scaleBitmap(pointCloseButtonBitmap, pointCloseButtonBitmap.getWidth() * this.activity.getZoomScale(),  pointCloseButtonBitmap.getHeight() * this.activity.getZoomScale());
        ImageView closeView = new ImageView(getActivity());
        FrameLayout.LayoutParams closeViewparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        closeViewparams.gravity = Gravity.END;
        closeView.setLayoutParams(closeViewparams);
        closeView.setImageBitmap(pointCloseButtonBitmap);
        // Same three steps as the hide button, so both exits behave the same way.
        closeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //ダイアログ非表示
                CouponBarcodeDialogFragment.this.dialog.dismiss();
                //画面の明るさの変更を解除
                CommonMethod.setMaxBrightnessEnabled(CouponBarcodeDialogFragment.this.activity,false);
                //閉じる
                CouponBarcodeDialogFragment.this.listener.onDismissed(false);
            }
        });
        // Added to the scroll frame after the content, so it is drawn on top of it at the end
        // edge.
        frameLayout.addView(closeView);

        //開く時バウンド
        Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.bounce_dialog);
        // The bounce plays on the whole scroll frame, close button included.
        frameLayout.startAnimation(animation);
    }

    /**
     * Encodes contents into a bitmap with white space and bars that are green when the coupon's
     * colour flag is "1", and black otherwise. It returns null for null contents or when the
     * writer throws IllegalArgumentException, which lets callers retry with another format.
     * WriterException passes up to the caller.
     */
    private Bitmap encodeBarcodeBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        if(contents == null) {
            return null;
        }

        // A character-set hint is added only when some character is above 0xFF. Plain content is
        // encoded with no hints.
        String encoding = hasWideChars(contents);

        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // EAN-13 accepts only digit strings of the lengths it supports, so any other content
            // reaches the catch below.
            result = writer.encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            // 有効なバーコードを生成できなかった
            return null;
        }

        int barcodeWidth = result.getWidth();
        int barcodeHeight = result.getHeight();
        // Row-major array: pixel (x, y) sits at index y × width + x. For example, (3, 2) in a
        // 1450-wide matrix is index 2903.
        int[] pixels = new int[barcodeWidth * barcodeHeight];
        for (int y = 0; y < barcodeHeight; y++) {
            int offset = y * barcodeWidth;
            for (int x = 0; x < barcodeWidth; x++) {
                // The flag is read again for every pixel and must not be null.
                if (this.coupon.getBarcodeColorFlag().equals("1")) {
                    // 緑色のバーコード
                    pixels[offset + x] = result.get(x, y) ? Color.rgb(0, 128, 0) : 0xFFFFFFFF;
                } else {
                    // 黒色のバーコード
                    pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
        }
        // An ARGB_8888 bitmap of the matrix's size receives the whole array in one call, with the
        // stride equal to the width.
        Bitmap bitmap = Bitmap.createBitmap(barcodeWidth, barcodeHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, barcodeWidth, 0, 0, barcodeWidth, barcodeHeight);

        return bitmap;
    }

    /**
     * Same encoding and null handling as encodeBarcodeBitmap, with one colour rule changed. Bars
     * are green only when the flag is "1" and the coupon has no first barcode; otherwise they are
     * black. With two barcodes, only the first can be green.
     */
    private Bitmap encodeInvertedBarcodeBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        if(contents == null) {
            return null;
        }

        String encoding = hasWideChars(contents);

        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            // 有効なバーコードを生成できなかった
            return null;
        }

        int barcodeWidth = result.getWidth();
        int barcodeHeight = result.getHeight();
        int[] pixels = new int[barcodeWidth * barcodeHeight];
        for (int y = 0; y < barcodeHeight; y++) {
            int offset = y * barcodeWidth;
            for (int x = 0; x < barcodeWidth; x++) {
                if (this.coupon.getBarcodeColorFlag().equals("1")) {
                    if (this.coupon.getBarcode1() == null){
                        //緑色のバーコード
                        pixels[offset + x] = result.get(x, y) ? Color.rgb(0, 128, 0) : 0xFFFFFFFF;
                    }else{
                        // 黒色のバーコード
                        pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                    }
                } else {
                    // 黒色のバーコード
                    pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(barcodeWidth, barcodeHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, barcodeWidth, 0, 0, barcodeWidth, barcodeHeight);

        return bitmap;
    }

    /**
     * 2バイト以上の文字が入っているかどうかを判定して、適切なエンコーダを返す。
     */
    private static String hasWideChars(CharSequence contents) {
        // Returns "UTF-8" at the first character above 0xFF; for example, "123" gives null and any
        // katakana gives "UTF-8". A null result means the caller adds no hint.
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF /* 1byte */) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Returns the Dialog already built in onCreate, which the fragment lifecycle runs before this
     * method.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return this.dialog;
    }

    /**
     * Cancels any Timer, removes the pending tick and sets the handler to null, so a later
     * buildLayout would need a new one. After the view is gone, it also marks the app as not in
     * the foreground.
     */
    @Override
    public void onDestroyView() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        if (this.handler != null) {
            if (this.tickTask != null) {
                // Removing the pending callback is enough to stop the loop, because each tick
                // schedules the next one only while it runs.
                this.handler.removeCallbacks(this.tickTask);
                this.tickTask = null;
            }
            this.handler = null;
        }

        super.onDestroyView();
        RootActivityImpl.isAppInForeground = false;
    }

    /**
     * The key listener is installed again on every resume. It consumes the Back key so Back cannot
     * close the dialog; other keys return false and keep their default handling.
     */
    @Override
    public void onResume() {
        super.onResume();
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                //ダイアログを表示した時にバックキーの処理を無効にする
                switch (keyCode) {
                    // Both the press and the release of Back are consumed, because the event's
                    // action is not checked.
                    case KeyEvent.KEYCODE_BACK:
                        //Back Key
                        result = true;
                        break;
                }

                return result;
            }
        });
    }
}
