/*
 * Shows the member's point card screen: a card image chosen by card type with the point balance
 * drawn on it, a barcode of the stored member id, and buttons for point history and app data.
 * onCreate captures the activity, resources and barcode type, and turns the loading dialog on.
 * onCreateView inflates the root layout and starts this object on a thread. Its run waits 400 ms
 * and then posts addPointCardViews to the main looper, where the loading dialog is also turned
 * off. Tapping the barcode opens CartPlusPopupFragment with TYPE set to HAKUJU, and onResume sets
 * up the home fragment's buttons and hides the content fragment.
 */
package app.history;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import app.point.CartPlusPopupFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

public class PointCardHakujuFragment extends AbstractCommonFragment implements Runnable {

    RootActivityImpl activity;

    /**
     * Inflated in onCreateView and set to null in onDestroy; the posted build step checks it, so
     * views are only added while it is set.
     */
    RelativeLayout rootView;

    /**
     * Barcode type string read once from appConfig2 in onCreate; the switch in addPointCardViews
     * maps "0" to "3" onto barcode formats.
     */
    String barcodeType;

    Resources resources;

    /**
     * Holds the most recent popup opened by tapping the barcode frame.
     */
    CartPlusPopupFragment typeDialog;

    public PointCardHakujuFragment() {}

    /**
     * Encodes contents with ZXing into a black-and-white ARGB_8888 bitmap. Returns null for null
     * contents or when the writer rejects the data with IllegalArgumentException, e.g. text that
     * does not fit EAN_13; a WriterException is passed on to the caller.
     */
    private Bitmap encodeBarcode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType,Object> hints = null;
        // A UTF-8 character set hint is passed only when some char is above 0xFF; otherwise hints
        // stays null and the writer's default applies.
        String encoding = charsetHint(contents);

        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;

        try {
            result = writer.encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        // The matrix may not match the requested size, so the bitmap takes the matrix's own width
        // and height.
        width = result.getWidth();
        height = result.getHeight();

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row, with (x, y) at y * width + x, which matches setPixels
            // with a stride of width.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bt = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888);
        bt.setPixels(pixels, 0, width, 0, 0, width, height);
        return bt;
    }

    /**
     * Returns "UTF-8" at the first char above 0xFF and null otherwise; an empty sequence also
     * gives null.
     */
    private static String charsetHint(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Makes sure Codabar data starts and ends with a guard letter A to D, adding "A" where one is
     * missing. Example: "12345" becomes "12345A" and then "A12345A", while "B123C" is returned
     * unchanged. Null or empty data throws, because substring needs at least one character.
     */
    private String ensureCodabarGuards(String data) {
        // The end is checked first, so a single digit "1" becomes "1A" and then "A1A".
        String end = data.substring(data.length() - 1);

        if (!end.matches("^[A-D]$"))
            data += "A";

        String begin = data.substring(0, 1);
        if (!begin.matches("^[A-D]$"))
            data = "A" + data;

        return data;
    }

    /**
     * Builds the screen into point_card_linear in this order: card frame with point text, divider,
     * barcode frame, divider, history button, app data button, note text. It runs on the main
     * thread from the runnable posted in run, and reads the parsed point data and the stored
     * member id.
     */
    public void addPointCardViews() {

        ScrollView scrollView1 = rootView.findViewById(R.id.scrollView1);

        LinearLayout linearLayout = scrollView1.findViewById(R.id.point_card_linear);

        // Point card 1
        FrameLayout frameLayout1 = new FrameLayout(getActivity());
        frameLayout1.setBackgroundColor(Color.rgb(219, 234, 241));
        // The card area is 0.7 of the activity scale high, e.g. 756 px at scale 1080, and fills
        // the width.
        LinearLayout.LayoutParams paramsFrameLayout1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getScale() * 1.0 * 0.7));
        paramsFrameLayout1.gravity = Gravity.TOP;
        frameLayout1.setLayoutParams(paramsFrameLayout1);

        // Point card Background

        String pointType = RootActivityImpl.pointParser.getCardType();

        // Default 一般カード
        String bg_file_name = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/point_card_regular.png";

        // Card types "2" to "6" pick the family, silver, gold, platinum and diamond images; any
        // other value keeps the regular image. pointType must not be null.
        if(pointType.equals("2"))
            bg_file_name = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/point_card_family.png";
        else if(pointType.equals("3"))
            // シルバー会員
            bg_file_name = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/point_card_silver.png";
        else if(pointType.equals("4"))
            // ゴールド会員
            bg_file_name = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/point_card_gold.png";
        else if(pointType.equals("5"))
            // プラチナ会員
            bg_file_name = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/point_card_platinum.png";
        else if(pointType.equals("6"))
            // ダイアモンド会員
            bg_file_name = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/point_card_diamond.png";

        // Load image from storage
        Bitmap bmBgImg = BitmapLoader.loadBitmap(new File(bg_file_name).getAbsolutePath());

        Bitmap bmBgImg_s;
        if (activity.getZoomScale() != 1.0f) {
            bmBgImg_s = CommonMethod.scaleBitmap(bmBgImg, bmBgImg.getWidth() * activity.getZoomScale(), bmBgImg.getHeight() * activity.getZoomScale());
        } else {
            bmBgImg_s = bmBgImg;
        }

        // The scaled bitmap becomes the frame's background, so the WRAP_CONTENT frame takes the
        // image's size.
        BitmapDrawable bdBgImg=new BitmapDrawable(getResources(),bmBgImg_s);

        FrameLayout frameBgLayout = new FrameLayout(getActivity());
        frameBgLayout.setBackground(bdBgImg);
        FrameLayout.LayoutParams paramsBgFrameLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsBgFrameLayout.gravity = Gravity.CENTER;
        frameBgLayout.setLayoutParams(paramsBgFrameLayout);
        frameLayout1.addView(frameBgLayout);

        int point = RootActivityImpl.pointParser.getPoint();
        // Groups thousands with the default locale's separator, e.g. 12345 is shown as "12,345".
        String pointFormat = String.format("%,d", point);

        TextView textPoint = new TextView(getActivity());
        textPoint.setText(pointFormat);
        // Text size follows the zoom factor: 50 sp at zoom 1.0, 75 sp at zoom 1.5.
        textPoint.setTextSize(activity.getZoomScale() * 50.0f);
        textPoint.setTextColor(Color.rgb(34, 34, 34));
        textPoint.setTypeface(Typeface.DEFAULT_BOLD);
        textPoint.setMaxLines(1);
        // The diamond card ("6") shows the balance in white instead of dark grey.
        if (pointType.equals("6"))
            textPoint.setTextColor(Color.rgb(255, 255, 255));
        FrameLayout.LayoutParams paramsTextPoint = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTextPoint.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // The balance sits at the card's bottom-right, inset 14% of the scale from the right and
        // 5% from the bottom.
        paramsTextPoint.rightMargin = (int)(activity.getScale() * 0.14);
        paramsTextPoint.bottomMargin = (int)(activity.getScale() * 1.0 * 0.05);
        textPoint.setLayoutParams(paramsTextPoint);
        frameBgLayout.addView(textPoint);

        linearLayout.addView(frameLayout1);

        // Split bar
        FrameLayout frameLayout2 = new FrameLayout(getActivity());
        // A 1-pixel-high grey divider as wide as the activity scale.
        FrameLayout.LayoutParams paramsFrameLayout2 = new FrameLayout.LayoutParams((int)activity.getScale(), 1);
        frameLayout2.setBackgroundColor(Color.rgb(200, 200, 200));
        frameLayout2.setLayoutParams(paramsFrameLayout2);
        linearLayout.addView(frameLayout2);

        FrameLayout frameLayout = new FrameLayout(getActivity());
        LinearLayout.LayoutParams paramsFrameLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getScale() * 1.0 * 0.26));
        frameLayout.setLayoutParams(paramsFrameLayout);
        frameLayout.setBackgroundColor(Color.WHITE);

        // The member id stored under "hakuju_id_" plus the app id is the barcode content.
        String barcodeValue = AppSettings.getInstance(getContext()).getString("hakuju_id_" + activity.appId);

        // CODE_128 is the default, so it also covers any barcodeType outside "0" to "3". A null
        // barcodeType throws in the switch.
        BarcodeFormat option = BarcodeFormat.CODE_128;
        switch (barcodeType) {
            case "0":
                option = BarcodeFormat.CODE_128;
                break;
            case "1":
                option = BarcodeFormat.EAN_13;
                break;
            case "2":
                // コーダバー
                option = BarcodeFormat.CODABAR;
                // Only Codabar needs start and stop guard letters, so the value is changed only in
                // this case.
                barcodeValue = ensureCodabarGuards(barcodeValue);
                break;
            case "3":
                // コード39
                option = BarcodeFormat.CODE_39;
                break;
        }

        // Barcode view
        ImageView ivBarcode = new ImageView(getActivity());

        try {
            // Encoded at 1450 x 250 pixels; the ImageView then fits it into a box as wide as the
            // scale and 0.15 of the scale high.
            Bitmap barcode = encodeBarcode(barcodeValue, option, 1450, 250);

            if (barcode != null) {
                ivBarcode.setImageBitmap(barcode);
            } else {
                // Show CODE_128
                Bitmap barcodecoder128 = encodeBarcode(barcodeValue, BarcodeFormat.CODE_128, 1450, 250);
                ivBarcode.setImageBitmap(barcodecoder128);
            }
        } catch (WriterException e) {
        }

        FrameLayout.LayoutParams paramsBarcodeView = new FrameLayout.LayoutParams((int)activity.getScale(), (int)(activity.getScale() * 1.0 * 0.15));
        paramsBarcodeView.gravity = Gravity.CENTER;
        ivBarcode.setLayoutParams(paramsBarcodeView);

        frameLayout.addView(ivBarcode);
        linearLayout.addView(frameLayout);

        // The whole white barcode frame is the tap target, not only the barcode image.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                typeDialog = CartPlusPopupFragment.newInstance();
                Bundle args = new Bundle();
                args.putString("TYPE", "HAKUJU");
                typeDialog.setArguments(args);
                typeDialog.show(ft, "Tag");
            }
        });

        // Split bar
        FrameLayout frameLayout3 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams paramsFrameLayout3 = new FrameLayout.LayoutParams((int)activity.getScale(), 1);
        frameLayout3.setBackgroundColor(Color.rgb(200, 200, 200));
        frameLayout3.setLayoutParams(paramsFrameLayout3);
        linearLayout.addView(frameLayout3);

        // History button
        // Load image from storage
        Bitmap btnLoginBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/point_btn_history.png").getAbsolutePath());

        Bitmap btnLoginBitmap_s;
        if (activity.getZoomScale() != 1.0f) {
            btnLoginBitmap_s = CommonMethod.scaleBitmap(btnLoginBitmap, btnLoginBitmap.getWidth() * activity.getZoomScale(), btnLoginBitmap.getHeight() * activity.getZoomScale());
        } else {
            btnLoginBitmap_s = btnLoginBitmap;
        }

        ImageView imgHistory = new ImageView(getActivity());

        imgHistory.setImageBitmap(btnLoginBitmap_s);

        LinearLayout.LayoutParams paramsHistoryBtn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsHistoryBtn.gravity = Gravity.CENTER_HORIZONTAL;
        paramsHistoryBtn.topMargin = (int)(activity.getScale() * 1.0 * 0.03);
        imgHistory.setLayoutParams(paramsHistoryBtn);

        imgHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bGetPointHistory = new Bundle();
                bGetPointHistory.putString("type_hakuju", "GET_HISTORY");
                // Hands the "request_hakuju_get_point" action to the callback, with type_hakuju
                // set to GET_HISTORY.
                callback.navigateTo(tag, "request_hakuju_get_point", bGetPointHistory);
            }
        });

        linearLayout.addView(imgHistory);

        // AppData button
        // Load image from storage
        Bitmap btnAppDataBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/point_btn_appdata.png").getAbsolutePath());

        Bitmap btnAppDataBitmap_s;
        if (activity.getZoomScale() != 1.0f) {
            btnAppDataBitmap_s = CommonMethod.scaleBitmap(btnAppDataBitmap, btnAppDataBitmap.getWidth() * activity.getZoomScale(), btnAppDataBitmap.getHeight() * activity.getZoomScale());
        } else {
            btnAppDataBitmap_s = btnAppDataBitmap;
        }

        ImageView imgAppData = new ImageView(getActivity());

        imgAppData.setImageBitmap(btnAppDataBitmap_s);

        LinearLayout.LayoutParams paramsAppDataBtn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsAppDataBtn.gravity = Gravity.CENTER_HORIZONTAL;
        paramsAppDataBtn.topMargin = (int)(activity.getScale() * 1.0 * 0.06);
        imgAppData.setLayoutParams(paramsAppDataBtn);

        imgAppData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes to "move_settingtrans" through the activity, with no extra data.
                activity.navigateTo(tag, "move_settingtrans", "");
            }
        });

        linearLayout.addView(imgAppData);

        TextView textPoint1 = new TextView(getActivity());
        textPoint1.setText(resources.getString(R.string.point_card_note));
        textPoint1.setTextSize(activity.getZoomScale() * 11.0f);
        textPoint1.setTextColor(Color.rgb(32, 32, 32));
        LinearLayout.LayoutParams paramsTextPoint1 = new LinearLayout.LayoutParams((int)(0.9 * activity.getScale()), ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTextPoint1.gravity = Gravity.CENTER_HORIZONTAL;
        paramsTextPoint1.topMargin = (int)(0.05 * activity.getScale());
        paramsTextPoint1.topMargin = (int)(0.02 * activity.getScale());
        textPoint1.setLayoutParams(paramsTextPoint1);
        linearLayout.addView(textPoint1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // navigateTo calls from the button listeners use this tag to name the screen that sent
        // them.
        this.tag = "PointCardHakujuFragment";

        // The fields are set once when this instance is created, including after the state is
        // restored.
        if (activity == null) {

            activity = (RootActivityImpl) getActivity();

            resources = getActivity().getResources();

            // Read only on the first onCreate, so a barcode type changed later is not seen by this
            // instance.
            barcodeType = RootActivityImpl.appConfig2.getBarcodeType();

            // The loading dialog stays on until the runnable posted from run turns it off.
            activity.setLoadingDialog(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated and filled whenever there is no saved state, and on a restore
        // while rootView is still null.
        if (savedInstanceState == null || rootView == null) {

            // Inflated with a null parent, so the view has no parent until the container attaches
            // the returned view.
            rootView = (RelativeLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_point_card_hakuju, null);

            rootView.setBackgroundColor(Color.rgb(255, 255, 255));

            // Starts run on a background thread; the views themselves are built later on the main
            // thread.
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {

        // Setting rootView to null makes a runnable that is still pending skip adding views.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // Sets the activity's finishOnBack flag to false whenever this screen's view goes away.
        activity.finishOnBack = false;
        super.onDestroyView();

        // Detaches the kept rootView from its parent so that it can be attached again if
        // onCreateView returns it.
        if (rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(rootView);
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

        // Clears the pending flag and resets the call count and both click names before setting up
        // the home buttons.
        if (activity != null) {
            activity.clearPendingFlag();

            activity.callCount = 1;
            activity.request_clickname_admin = "";
            activity.request_clickname = "";

            if (activity.homeFragment != null) {

                // Left button
                activity.homeFragment.setLeftIconState(0);
                activity.homeFragment.setLeftClickListener(0);

                // Right button
                activity.homeFragment.setRightIconState(2);
                activity.homeFragment.setRightClickListener(2);
            }

            if (activity.contentFragment != null) {
                // Selects all items in the content fragment and then hides it.
                activity.contentFragment.selectAllItems();
                activity.setContentFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Body of the background thread: sleeps 400 ms, then posts the view build to the main looper,
     * since views may only be changed on the main thread. If the sleep is interrupted, the catch
     * ends run and nothing is posted.
     */
    @Override
    public void run() {

        try {
            Thread.sleep(400);

            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    // Add view
                    if (rootView != null)
                        addPointCardViews();

                    // Runs whether or not views were added.
                    activity.setLoadingDialog(false);
                    if(activity != null && activity.homeFragment != null){
                        // Refreshes the point display only when the home fragment exists.
                        activity.updatePoint(true);
                    }
                }
            });
        } catch (Exception ex) {
        }
    }
}
