/*
 * Shows a member's stored-value balance, point balance, card rank and a scannable membership
 * barcode, all taken from a server reply and refreshed by pull-to-refresh. onCreateView inflates
 * the layout once and starts a thread whose run posts back to the main looper; there the accessor
 * is created and the first balance request is sent, and onRefresh sends later ones. Each reply
 * goes to responseListener, which parses it into payData. On the first good reply it calls
 * buildDetailView, which uses buildMoneyLayout and buildPointLayout; after that it refreshes the
 * rank, balance and point texts. payData is state shared by the view builders, the balance dialog
 * and getTotalBalance, so a reply must be parsed before any of them runs.
 */
package solvaren;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.SolvaRenAccessor;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.common.BitMatrix;

/**
 * Runs the startup request through its own Runnable and listens for refreshes on the swipe layout.
 */
public class SolvaRenDetailFragment extends AbstractCommonFragment implements Runnable, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Loader id handed to the accessor. It goes up by one after each started request, so the first
     * request uses 60000 and the next 60001.
     */
    private int requestId = 60000;
    FrameLayout rootView;
    SwipeRefreshLayout swipeRefresh;
    RootActivityImpl rootActivity;

    /**
     * Created on the first money-button tap and reused after that; each time it is shown, it is
     * first given the current payData.
     */
    SolvarenBalanceDialog solvaRenDialog;
    SolvarenBarcodeDialog barcodeDialog;

    /**
     * Set by buildDetailView from whether card_rank_name is null. buildDetailView runs once, so
     * this keeps the first reply's value, and the listener refreshes the rank text only when it is
     * true.
     */
    boolean hasRank = false;
    DisplayMetrics displayMetrics;
    ImageButton moneyButton;

    FrameLayout rankLayout;
    FrameLayout balanceLayout;

    TextView rankText;
    TextView balanceText;
    TextView pointText;
    TextView pointExpiryText;

    ImageButton historyButton;

    /**
     * Stays null until initAccessor runs in the main-looper post; requestBalance dereferences it,
     * so a refresh depends on that post having run.
     */
    SolvaRenAccessor accessor = null;
    /**
     * Latest parsed reply. It is replaced on every reply before the error check, including replies
     * that carry an error key.
     */
    JSONObject payData;

    /**
     * Stacks three children in a frame: the background image, a top-right button that opens the
     * balance dialog, and the centred balanceText, which it stores in the field. It reads payData
     * through getTotalBalance, so it must run after a reply has been parsed.
     */
    private FrameLayout buildMoneyLayout(){
        FrameLayout moneyLayout = new FrameLayout(getActivity());

        File imgFile =  new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "orix/login_money-bg.png");
        Bitmap bitmap = BitmapLoader.loadBitmap(imgFile.getAbsolutePath());
        // A zoom of 1 keeps the file's pixel size; any other zoom multiplies both sides, e.g. zoom
        // 1.5 turns a 400x200 bitmap into 600x300.
        if (rootActivity.getZoomScale() != 1) {
            bitmap = CommonMethod.scaleBitmap(bitmap, rootActivity.getZoomScale() * bitmap.getWidth(), rootActivity.getZoomScale() * bitmap.getHeight());
        }
        ImageView moneyBackground = new ImageView(getActivity());
        moneyBackground.setBackground(null);
        moneyBackground.setImageBitmap(bitmap);

        moneyLayout.addView(moneyBackground);

        moneyButton = new ImageButton(getActivity());
        File btnFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "orix/login_money-btn.png");
        bitmap = BitmapLoader.loadBitmap(btnFile.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1) {
            bitmap = CommonMethod.scaleBitmap(bitmap, rootActivity.getZoomScale() * bitmap.getWidth(), rootActivity.getZoomScale() * bitmap.getHeight());
        }
        moneyButton.setBackground(null);
        moneyButton.setImageBitmap(bitmap);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        flp.gravity =  Gravity.RIGHT | Gravity.TOP;
        moneyButton.setLayoutParams(flp);

        // INVISIBLE hides the button but keeps its space, so the frame does not shift. This
        // visibility is set only here at build time; updateBalanceText does not touch the button.
        if (getTotalBalance() > 0)
        {
            moneyButton.setVisibility(View.VISIBLE);
        }else{
            moneyButton.setVisibility(View.INVISIBLE);
        }

        moneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (solvaRenDialog == null) {
                    solvaRenDialog = new SolvarenBalanceDialog();
                }

                // The dialog cannot be dismissed by back press or an outside touch. It receives
                // the data before show, so it reflects the latest reply.
                solvaRenDialog.setCancelable(false);
                solvaRenDialog.updateBalance(payData);
                solvaRenDialog.show(getActivity().getSupportFragmentManager(),"solvaren");
            }
        });

        moneyLayout.addView(moneyButton);

        balanceText = new TextView(getActivity());
        balanceText.setTextColor(Color.BLACK);
        // setTextSize with one argument uses scaled pixels, so zoom scales the 80sp base, e.g.
        // zoom 0.5 gives 40sp.
        balanceText.setTextSize(80 * rootActivity.getZoomScale());
        balanceText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

        // 10dp is turned into pixels for this screen and then multiplied by zoom; with density 2
        // and zoom 1.5 that gives 10*2*1.5 = 30 px after the int cast.
        int topMargin = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * rootActivity.getZoomScale());

        flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_HORIZONTAL |  Gravity.CENTER_VERTICAL;
        flp.topMargin = topMargin;
        balanceText.setLayoutParams(flp);
        moneyLayout.addView(balanceText);

        return moneyLayout;
    }

    /**
     * Builds the point row: a background image, the large centred pointText, and pointExpiryText
     * at the bottom centre. It sets both text fields, which updatePointText fills in later.
     */
    private FrameLayout buildPointLayout(){
        FrameLayout pointLayout = new FrameLayout(getActivity());

        File imgFile =  new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "orix/login_point-bg.png");
        Bitmap bitmap = BitmapLoader.loadBitmap(imgFile.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1) {
            bitmap = CommonMethod.scaleBitmap(bitmap, rootActivity.getZoomScale() * bitmap.getWidth(), rootActivity.getZoomScale() * bitmap.getHeight());
        }
        ImageView moneyBackground = new ImageView(getActivity());
        moneyBackground.setBackground(null);
        moneyBackground.setImageBitmap(bitmap);

        pointLayout.addView(moneyBackground);

        pointText = new TextView(getActivity());
        pointText.setTextColor(Color.BLACK);
        pointText.setTextSize(80 * rootActivity.getZoomScale());
        pointText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

        int topMargin = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * rootActivity.getZoomScale());

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_HORIZONTAL |  Gravity.CENTER_VERTICAL;
        flp.topMargin = topMargin;
        pointText.setLayoutParams(flp);
        pointLayout.addView(pointText);

        pointExpiryText = new TextView(getActivity());
        pointExpiryText.setTextColor(Color.WHITE);
        pointExpiryText.setTextSize(15 * rootActivity.getZoomScale());

        // Unlike the other margins, zoom is applied before the dp conversion and cut to an int
        // first: zoom 1.5 gives (int)7.5 = 7dp, which is 14 px at density 2.
        int bottomMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (int)(5 * rootActivity.getZoomScale()), displayMetrics);

        flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        flp.bottomMargin = bottomMargin;
        pointExpiryText.setLayoutParams(flp);
        pointLayout.addView(pointExpiryText);

        return pointLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Name this fragment passes as the source when it asks the callback to navigate.
        tag = "SolvaRenDetailFragment";
        // The builders all read this activity and these metrics. The cast requires the host
        // activity to be a RootActivityImpl.
        rootActivity = (RootActivityImpl) getActivity();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment shows no view and sends no request.
        if (container == null) {
            return null;
        }
        // 再表示の場合
        if(rootView!=null){
            // Viewを構築するContainerからViewを削除
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }

            // The cached view already holds the built content, so it is handed back as is and no
            // new request starts.
            return rootView;
        }

        // 新値フラグメント生成
        if (rootView == null) {

            // The view and the background request are created when there is no cached view, on a
            // restore from saved state as well.
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_solvaren_detail, null);
            swipeRefresh = rootView.findViewById(R.id.solvaren_detail_swipe);
            swipeRefresh.setOnRefreshListener(this);
            rootView.setBackgroundColor(Color.rgb(242,240,235));
            // run posts its work to the main looper, so the accessor setup and the first request
            // happen on the UI thread after this method returns.
            Thread t = new Thread(this);
            t.start();

        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onResume() {
        super.onResume();

        // NavigationFragment update
        if (rootActivity != null) {
            // Resets the activity's pending-navigation state and call counter each time the
            // fragment becomes visible, then sets up the side icons.
            rootActivity.hasPendingNav = false;
            rootActivity.clearPendingFlag();
            rootActivity.callCount = 0;

            if (rootActivity.homeFragment != null)
            {
                // Left
                if(leftNavigation >= 0){
                    rootActivity.homeFragment.setSideIcon(leftNavigation, 0);
                    rootActivity.homeFragment.setSideClickAction(leftNavigation, 0);
                }else{
                    // A negative navigation index means no custom side action, so fixed states are
                    // used: 0 for the left and 2 for the right.
                    rootActivity.homeFragment.setLeftIconState(0);
                    rootActivity.homeFragment.setLeftClickListener(0);
                }
                // RIGHT
                if(rightNavigation >= 0){
                    rootActivity.homeFragment.setSideIcon(rightNavigation, 1);
                    rootActivity.homeFragment.setSideClickAction(rightNavigation, 1);
                }else {
                    rootActivity.homeFragment.setRightIconState(2);
                    rootActivity.homeFragment.setRightClickListener(2);
                }
            }

            // The footer and content visibility change only when the activity has a content
            // fragment.
            if (rootActivity.contentFragment != null) {
                rootActivity.addNavigationFooter("DETAIL,", null);
                rootActivity.setContentFragmentVisible(true);
            }
        }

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
    public void run() {
        try {
            // Handler on the main looper, so initAccessor, the loader start and the loading-dialog
            // calls run on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initAccessor();
                    requestBalance();
                    rootActivity.setLoadingDialog(false);
                }
            });
        }catch(Exception e){

        }
    }

    @Override
    public void onRefresh() {
        // Shows the loading dialog and sends a new request. The swipe spinner is stopped in the
        // finally block of the response listener.
        rootActivity.setLoadingDialog(true);
        requestBalance();
    }

    /**
     * Adds, in order, the rank row, money row, point row, barcode area and history button to the
     * layout's LinearLayout. It reads payData and sets the view fields. The listener checks
     * whether rankLayout is non-null to avoid building the view again.
     */
    private void buildDetailView() {
        LinearLayout linearLayout =
                (LinearLayout) rootView.findViewById(R.id.fragment_solvaren_detail);

        // ------------------- ランクアイコン -------------------//
        rankLayout = new FrameLayout(getActivity());

        File imgFile =  new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "orix/login_rank.png");
        Bitmap bitmap = BitmapLoader.loadBitmap(imgFile.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1) {
            bitmap = CommonMethod.scaleBitmap(bitmap, rootActivity.getZoomScale() * bitmap.getWidth(), rootActivity.getZoomScale() * bitmap.getHeight());
        }
        ImageView rankIcon = new ImageView(getActivity());
        rankIcon.setBackground(null);
        rankIcon.setImageBitmap(bitmap);
        rankLayout.addView(rankIcon);

        rankText = new TextView(getActivity());
        rankText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        rankText.setTextSize(18 * rootActivity.getZoomScale());

        int rightMargin = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) * rootActivity.getZoomScale());

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.RIGHT |  Gravity.CENTER_VERTICAL;
        flp.rightMargin = rightMargin;
        rankText.setLayoutParams(flp);
        // isNull is true both when the key is missing and when it holds JSON null. Either case
        // hides the row with GONE, which also removes its space.
        if(payData.isNull("card_rank_name"))
        {
            hasRank = false;
            rankLayout.setVisibility(View.GONE);
        } else {
            hasRank = true;
            rankLayout.setVisibility(View.VISIBLE);
        }
        rankLayout.addView(rankText);

        int topMargin = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) * rootActivity.getZoomScale());

        flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        flp.topMargin = topMargin;
        rankLayout.setLayoutParams(flp);
        linearLayout.addView(rankLayout);

        // ------------------- Money balance line -------------------
        balanceLayout = buildMoneyLayout();

        topMargin = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) * rootActivity.getZoomScale());

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.topMargin = topMargin;
        balanceLayout.setLayoutParams(llp);
        // The money row collapses when the three balances add up to zero; updateBalanceText
        // applies the same rule on later replies.
        if (getTotalBalance() == 0)
        {
            balanceLayout.setVisibility(View.GONE);
        } else {
            balanceLayout.setVisibility(View.VISIBLE);
        }
        linearLayout.addView(balanceLayout);

        // ------------------- Point balance line -------------------
        FrameLayout line3 = buildPointLayout();

        topMargin = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * rootActivity.getZoomScale());

        llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.topMargin = topMargin;
        line3.setLayoutParams(llp);
        linearLayout.addView(line3);

        // ------------------- Barcode Area -------------------//
        FrameLayout barcodeLayout = new FrameLayout(getActivity());
        // getScale is used as a pixel width. The area is 25% of that high and the barcode image
        // 15%, e.g. scale 1000 gives a 1000x250 area around a 1000x150 image.
        llp = new LinearLayout.LayoutParams((int) rootActivity.getScale(), (int) (rootActivity.getScale() * .25));
        llp.topMargin = topMargin;
        barcodeLayout.setLayoutParams(llp);

        barcodeLayout.setBackgroundColor(Color.WHITE);

        // The same membership number is the barcode content and the card_no of every balance
        // request.
        String code = RootActivityImpl.memberInfo.getMembershipNumber();

        ImageView barView = new ImageView(getActivity());
        try {
            // Encoded at a fixed 1450x250 size and then fitted by the ImageView into the smaller
            // layout box. If a WriterException is thrown or null comes back, the view stays empty.
            Bitmap barBitmap = createBarcodeBitmap(code, BarcodeFormat.CODE_128, 1450, 250);
            barView.setImageBitmap(barBitmap);
        }catch (WriterException e) {

        }
        flp = new FrameLayout.LayoutParams((int) rootActivity.getScale(), (int) (rootActivity.getScale() * .15));
        flp.gravity = Gravity.CENTER;
        barView.setLayoutParams(flp);

        barcodeLayout.addView(barView);

        // Each tap opens a new barcode dialog; the field keeps only the most recent one.
        barcodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                barcodeDialog = SolvarenBarcodeDialog.newInstance();
                barcodeDialog.show(ft , "Tag");
            }
        });
        linearLayout.addView(barcodeLayout);

        // ------------------- History Button -------------------//
        historyButton = new ImageButton(getActivity());
        // CENTER_CROP fills the button's bounds with the image, cropping any overflow instead of
        // letterboxing.
        historyButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

        File btnFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "orix/login-btn_history.png");
        bitmap = BitmapLoader.loadBitmap(btnFile.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1) {
            bitmap = CommonMethod.scaleBitmap(bitmap, rootActivity.getZoomScale() * bitmap.getWidth(), rootActivity.getZoomScale() * bitmap.getHeight());
        }
        historyButton.setImageBitmap(bitmap);
        historyButton.setBackground(null);

        topMargin = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) * rootActivity.getZoomScale());
        // The 70dp bottom margin, scaled by zoom, leaves space below the last item in the list.
        int bottomMargin = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 70, displayMetrics) * rootActivity.getZoomScale());

        llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        llp.topMargin = topMargin;
        llp.bottomMargin = bottomMargin;
        historyButton.setLayoutParams(llp);

        linearLayout.addView(historyButton);

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the host to move to the history screen, giving this fragment's tag as the
                // source.
                callback.navigateTo(tag, "move_solvaren_history", null);

            }
        });
    }

    /**
     * Returns null for null contents, or when ZXing rejects the contents for this format with
     * IllegalArgumentException; a WriterException goes up to the caller. Each matrix cell becomes
     * one ARGB pixel, black where set and white elsewhere.
     */
    private Bitmap createBarcodeBitmap(String contents, BarcodeFormat format,
                                       int desiredWidth, int desiredHeight) throws WriterException {
        if (contents == null){
            return null;
        }

        String encodeStr = getEncodingHint(contents);

        Map<EncodeHintType, Object> hints = null;
        if (encodeStr != null)
        {
            // The character-set hint is added only when some character is above 255; otherwise
            // hints stays null and the writer uses its default encoding.
            hints = new EnumMap(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encodeStr);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = null;
        try {
            result = writer.encode(contents, format, desiredWidth,
                    desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        // The bitmap takes its size from the returned matrix, not from the requested width and
        // height.
        int width = result.getWidth();
        int height = result.getHeight();

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
        {
            // Row-major index: pixel (x, y) is at y*width + x, so in a 1450-wide matrix (3, 2) is
            // index 2903.
            int offset = y * width;
            for (int x = 0; x < width; x++)
            {
                pixels[(offset + x)] = (result.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Sends an inquiry_balance request with the membership number as card_no, and the accessor
     * passes the reply to responseListener. If building the params throws a JSONException, nothing
     * is sent and requestId stays the same.
     */
    private void requestBalance(){
        JSONObject params = new JSONObject();
        try{
            params.put("Path", "inquiry_balance");
            params.put("card_no", RootActivityImpl.memberInfo.getMembershipNumber());

            rootActivity.setLoadingDialog(true);
            accessor.startLoader(this.getActivity(), params, requestId);

            requestId++;

        }catch(JSONException ex){
            return;
        }
    }

    /**
     * Adds up the balance strings of basic, bonus and coupon, skipping any section or balance that
     * is missing or null. For example, basic "1200", bonus absent and coupon "300" give 1500. Any
     * JSONException, such as a section that is not an object, makes the whole sum 0.
     */
    private int getTotalBalance(){
        int totalBalance = 0;

        try {
            if (!payData.isNull("basic")) {
                JSONObject bData = payData.getJSONObject("basic");
                if (!bData.isNull("balance"))
                    totalBalance += Integer.valueOf(bData.getString("balance"));
            }

            if (!payData.isNull("bonus")) {
                JSONObject bData = payData.getJSONObject("bonus");
                if (!bData.isNull("balance"))
                    totalBalance += Integer.valueOf(bData.getString("balance"));
            }

            if (!payData.isNull("coupon")) {
                JSONObject bData = payData.getJSONObject("coupon");
                if (!bData.isNull("balance"))
                    totalBalance += Integer.valueOf(bData.getString("balance"));
            }
        } catch(JSONException e) {
            return 0;
        }

        return totalBalance;
    }

    /**
     * Returns UTF-8 when any character is above 255, beyond the ISO-8859-1 range, and null
     * otherwise; a membership number made only of digits gives null.
     */
    private static String getEncodingHint(CharSequence content)
    {
        for (int i = 0; i < content.length(); i++) {
            if (content.charAt(i) > 255) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Every reply hides the loading dialog, and the finally block stops the swipe spinner whether
     * parsing worked or not. A parse failure leaves payData and the views as they were.
     */
    SolvaRenAccessor.ResponseListener responseListener = new SolvaRenAccessor.ResponseListener(){
        @Override
        public void onResponse(String strResponse) {
            try {
                rootActivity.setLoadingDialog(false);
                // The detail view is built only once, on the first successful response; later
                // responses from pull-to-refresh only update the existing text views, so the
                // layout is never duplicated.
                boolean _first_time = rankLayout == null;

                // Drop the first and last character of the response before parsing
                payData = new JSONObject(strResponse.substring(1, strResponse.length() - 1));

                // A reply whose error key is non-null shows the server-error alert and leaves the
                // views as they were.
                if(!payData.isNull("error")) {
                    String title = getActivity().getString(R.string.dialog_server_error_title);
                    String message = getActivity().getString(R.string.future_pay_regist_server_error);
                    String btnTitle = getActivity().getString(R.string.dialog_button_close);
                    rootActivity.showAlertDialog(title, message, btnTitle);
                }else{
                    if (_first_time)
                        buildDetailView();
                    // The rank text is refreshed only if the first build found a rank.
                    if (hasRank)
                        updateRankText();
                    updateBalanceText();
                    updatePointText();
                }
            } catch (JSONException e) {
                if(swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
            } finally {
                if(swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);

            }
        }
    };

    /**
     * Must run before requestBalance, which uses accessor. The listener set here is what sends
     * replies to responseListener.
     */
    private void initAccessor(){
        accessor = new SolvaRenAccessor(this.getActivity());
        accessor.setListener(responseListener);
    }
    /**
     * Does nothing until buildDetailView has created balanceText. %,d adds the default locale's
     * grouping separators, e.g. 1234567 becomes 1,234,567 in an English locale.
     */
    private void updateBalanceText(){
        if (balanceText != null)
        {
            int totalBalance = getTotalBalance();
            if (totalBalance == 0)
            {
                balanceLayout.setVisibility(View.GONE);
            }else{
                balanceLayout.setVisibility(View.VISIBLE);
            }
            balanceText.setText(String.format("%,d", totalBalance));
        }
    }

    /**
     * Reads point.balance and point.expiration. The expiration is split on hyphens, and its first
     * three parts go into the YYYY, MM and DD placeholders of the format string, in that order. On
     * a JSONException the point text shows 0, even if the balance was set just before, and the
     * expiry text keeps its old value.
     */
    private void updatePointText(){
        try {
            JSONObject oData = payData.getJSONObject("point");
            int balance = Integer.valueOf(oData.getString("balance"));

            pointText.setText(String.format("%,d", balance));

            // Display expiry date
            String expiryFormat = getActivity().getResources().getString(R.string.future_pay_point_expired_format);
            String dateStr = oData.getString("expiration");
            String[] dateItem = dateStr.split("-");
            dateStr = expiryFormat.replace("YYYY", dateItem[0]).replace("MM", dateItem[1]).replace("DD", dateItem[2]);

            pointExpiryText.setText(dateStr);
        } catch(JSONException e) {
            pointText.setText("0");
        }
    }

    /**
     * Shows the rank name and makes the row visible. On a JSONException the text and visibility
     * are left as they were.
     */
    private void updateRankText(){
        try {
            String rankStr = payData.getString("card_rank_name");
            rankText.setText(rankStr);
            rankLayout.setVisibility(View.VISIBLE);
        } catch(JSONException e) {
        }
    }
}
