/*
 * Shows a full-screen dialog with the member's barcode, ready for scanning. onCreate builds the
 * window, forces maximum brightness, reads the TYPE argument and the configured barcode type, then
 * calls buildLayout. onCreateDialog hands that prebuilt dialog to the framework. buildLayout picks
 * the value (the stored CART+ code or the zero-padded member number), maps the barcode type to a
 * ZXing format and renders it through encodeBitmap. It then stacks the background image, barcode,
 * number text and close button in one frame. Brightness is switched back off by the close button
 * and in onDestroy, which also clears the showing flags on the member card and point fragments.
 */
package app.point;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.EnumMap;
import java.util.Map;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.fragment.PointFragment;
import jp.gartador.rakuen.fragment.MemberCardFragment2;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

public class CartPlusPopupFragment extends DialogFragment {

    /**
     * Built in onCreate and returned by onCreateDialog, so every view that buildLayout adds ends
     * up in this dialog.
     */
    private Dialog dialog;
    private RootActivityImpl activity;
    Resources resources;

    /**
     * Member mobile number as at least seven digits with leading zeros, used when no CART+ code
     * applies.
     */
    String paddedId;
    String storedCode;
    String barcodeType;
    int screenWidth;
    int offset = 0;
    /**
     * Set from the TYPE argument; the barcode size, the frame size and the positions of barcode,
     * number and font apply only when it equals CART_PLUS_SYSTEM.
     */
    String popupType = "";
    /**
     * Text that is encoded and also printed under the barcode, chosen in buildLayout.
     */
    String barcodeValue = "";

    //--------- バーコード生成用 method --------------------------------------------------------
    private Bitmap encodeBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
        final int WHITE = 0xFFFFFFFF;
        final int BLACK = 0xFF000000;

        // A null value gives no bitmap, which buildLayout treats like an encoding failure.
        if (contents == null) {
            return null;
        }

        Map<EncodeHintType, Object> hints = null;
        // Holds a UTF-8 character-set hint only when some character lies above 0xFF, outside the
        // single-byte Latin-1 range.
        String encoding = needsUtf8Charset(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, desiredWidth, desiredHeight);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major buffer: module (x, y) goes to index y * width + x, with set modules black and
        // the rest white; a 300 x 60 matrix needs 18000 ints.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        // ARGB_8888 matches the 32-bit colour ints written into the buffer.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" at the first character above 0xFF; ASCII or Latin-1 text such as "0000042"
     * gives null.
     */
    private static String needsUtf8Charset(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    private void buildLayout() {

        // Both ids come from R.layout.dialog_cart_plus, so this must run after setContentView in
        // onCreate.
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) dialog.findViewById(R.id.scrollView1)).findViewById(R.id.layout_dialog_frame);

        //拡大率を考慮し1.0に拡大・
        float baseScale = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
        //拡大率を取得
        float zoomScale = activity.getZoomScale();
        float buttonScale = activity.scaleFactor2;

        RelativeLayout layoutHear = new RelativeLayout(getActivity()); // 上部のレイアウト
        // Header strip sized from the activity's scale values; alpha 204 of 255 makes the white
        // about 80 percent opaque.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) activity.getScale(), (int) activity.getScaleFactor());
        layoutHear.setLayoutParams(params);
        int hearColor = Color.argb(204, 255, 255, 255);
        layoutHear.setBackgroundColor(hearColor);
        frameLayout.addView(layoutHear);

        // ---------- 親layout 指定
        FrameLayout popupLayout = new FrameLayout(getActivity());

        // --------- layout背景のBitmap確保
        BitmapFactory.Options pop_opt = new BitmapFactory.Options();
        // inScaled false keeps the image at its file pixel size, so the only resizing is the zoom
        // multiplication below.
        pop_opt.inScaled = false;
        Bitmap popupBitmap = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/point_popup_none.png", pop_opt);

        // At zoom 1.5 a 400 x 300 image becomes 600 x 450.
        if (activity.getZoomScale() != 1) {
            popupBitmap = CommonMethod.scaleBitmap(popupBitmap, popupBitmap.getWidth() * activity.getZoomScale(), popupBitmap.getHeight() * activity.getZoomScale());
        }

        ImageView popupImageView = new ImageView(getActivity());
        FrameLayout.LayoutParams popupImageParam = new FrameLayout.LayoutParams(popupBitmap.getWidth(), popupBitmap.getHeight());

        popupImageParam.topMargin = (int) (activity.getScale() * 0.02);
        popupImageParam.gravity = Gravity.CENTER_HORIZONTAL;

        popupImageView.setLayoutParams(popupImageParam);
        popupImageView.setImageBitmap(popupBitmap);

        // ==========   ダイアログ大枠の調整   ==================================================================
        // Without CART_PLUS_SYSTEM the popup frame shares the image's layout params
        if (popupType.equals("CART_PLUS_SYSTEM")) {
            // The frame gets its own params, 100 times zoom wider and 50 times zoom taller than
            // the image, so a 600 x 450 image at zoom 1.5 gives a 750 x 525 frame.
            popupImageParam = new FrameLayout.LayoutParams(
                    (int) (popupBitmap.getWidth() + (100 * activity.getZoomScale())),
                    (int) (popupBitmap.getHeight() + (50 * activity.getZoomScale())));
        }

        // When this object is shared with the image, it also replaces the image's
        // CENTER_HORIZONTAL gravity with CENTER.
        popupImageParam.gravity = Gravity.CENTER;

        popupLayout.setLayoutParams(popupImageParam);

        popupLayout.addView(popupImageView);

        // ==========   会員コードの読み込み処理   =============================================
        paddedId = String.format("%1$07d", ((int) RootActivityImpl.memberInfo.getMobileNumber()));

        // paddedId casts the mobile number to int and pads it to seven digits, so 42 becomes
        // "0000042"; longer numbers keep all their digits.
        storedCode = RootActivityImpl.cartPlusDetails.getCode();

        // 設定値により、CART+コードか会員IDを表示
        if (AppSettings.getInstance(getContext()).getCartPlusSetting(activity.appId).equals("") || storedCode == null || storedCode.equals("null") || storedCode.equals("")) {
            // The padded member number is used when the app's CART+ setting is empty or the stored
            // code is null, the text "null" or empty; otherwise the stored code is used.
            barcodeValue = paddedId;
        } else {
            barcodeValue = storedCode;
        }

        // ========== バーコード生成処理   =======================================================================
        //バーコードの種類を確定
        BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;

        // Starts as the raw value; only CODABAR changes it.
        String convertedString = barcodeValue;

        // With type "2" a value of "0000042" is encoded as "A0000042A".
        if (barcodeType.equals("2")) {
            barcodeFormat = BarcodeFormat.CODABAR;
            // CODABARは先頭・末尾ABCDであることが必要
            convertedString = padCodabarText(barcodeValue);
        } else if (barcodeType.equals("1")) {
            barcodeFormat = BarcodeFormat.EAN_13;
            convertedString = barcodeValue;
        } else if (barcodeType.equals("3")) {
            barcodeFormat = BarcodeFormat.CODE_39;
            convertedString = barcodeValue;
        }

        // ========== バーコード生成   =======================================================================
        ImageView imgv;
        imgv = new ImageView(getActivity());

        // Both stay 0 unless the type is CART_PLUS_SYSTEM, where they become 85 and 18 percent of
        // the activity scale, so a scale of 1080 gives 918 x 194.
        int width = 0;
        int height = 0;
        // get compute width and height
        if (popupType.equals("CART_PLUS_SYSTEM")) {
            width = (int) (activity.getScale() * 0.85);
            height = (int) (activity.getScale() * 0.18);
        }

        //バーコード作成
        Bitmap bitmap = null;

        try {
            bitmap = encodeBitmap(convertedString, barcodeFormat, width, height);
            if (bitmap == null) {
                // If encoding fails, retry as CODE_128
                barcodeFormat = BarcodeFormat.CODE_128;
                // The retry encodes barcodeValue rather than convertedString, so any CODABAR
                // letters added above are dropped.
                bitmap = encodeBitmap(barcodeValue, barcodeFormat, width, height);
            }

            //新規バーコード生成
            imgv.setImageBitmap(bitmap);
        } catch (WriterException e) {
        }

        // bitmap is still null if both attempts fail or a WriterException was caught, and the
        // image view then wraps its empty content.
        FrameLayout.LayoutParams imgvParam = (bitmap != null)
                ? new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight())
                : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        if (popupType.equals("CART_PLUS_SYSTEM")) {
            imgvParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // The barcode starts 16 percent of the scale below the frame top and the number text
            // 36 percent below, so at scale 1080 these are 172 and 388 px.
            imgvParam.topMargin = (int) (activity.getScale() * 0.16);
        }

        imgv.setLayoutParams(imgvParam);

        popupLayout.addView(imgv);

        // ∇--------- ID TextField for a center
        TextView IDView = new TextView(getActivity());

        IDView.setTextColor(Color.rgb(0, 0, 0));
        IDView.setText(barcodeValue);

        if (popupType.equals("CART_PLUS_SYSTEM")) {
            // The size is truncated to int and applied in sp, so zoom 1.5 gives 27 and zoom 1.3
            // gives 23.
            IDView.setTextSize((int) (18 * activity.getZoomScale()));
            Typeface typeface = Typeface.SANS_SERIF;
            IDView.setTypeface(typeface);
        }

        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        if (popupType.equals("CART_PLUS_SYSTEM")) {
            layoutParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            layoutParam.topMargin = (int) (activity.getScale() * 0.36);
        }

        IDView.setLayoutParams(layoutParam);

        popupLayout.addView(IDView);

        // ==========   CLOCEボタンの作成   =======================================================================
        // ---------------- Close画像確保
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap closeBitmap = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/point_popup_close.png", options);

        if (activity.getZoomScale() != 1) {
            closeBitmap = CommonMethod.scaleBitmap(closeBitmap, closeBitmap.getWidth() * activity.getZoomScale(), closeBitmap.getHeight() * activity.getZoomScale());
        }

        ImageView closeImage = new ImageView(getActivity());
        closeImage.setImageBitmap(closeBitmap);

        FrameLayout.LayoutParams closeParam = new FrameLayout.LayoutParams(closeBitmap.getWidth(), closeBitmap.getHeight());

        closeParam.gravity = Gravity.TOP | Gravity.RIGHT;
        // Pinned to the frame's top-right corner and inset 5 percent of the scale from the right.
        closeParam.rightMargin = (int) (activity.getScale() * 0.05);

        closeImage.setLayoutParams(closeParam);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Restore screen brightness
                CommonMethod.setMaxBrightnessEnabled(activity, false);
            }
        });
        popupLayout.addView(closeImage);

        frameLayout.addView(popupLayout);

    }

    /**
     * No arguments bundle is attached here; onCreate reads TYPE from getArguments(), so the caller
     * has to supply one.
     */
    public static CartPlusPopupFragment newInstance() {
        CartPlusPopupFragment fragment = new CartPlusPopupFragment();
        return fragment;
    }

    /**
     * Adds CODABAR start and stop letters: the end is checked first, then the start of the already
     * extended text, so "0000042" becomes "A0000042A" while "A123" only gains a trailing A to give
     * "A123A". The input must be non-empty, since its last character is read first.
     */
    private String padCodabarText(String input) {
        String padded = input;

        // 最後が A〜D　以外なら、最後にAを付け足す
        String lastChar = input.substring(input.length() - 1);
        if (!lastChar.matches("^[A-D]$")) {
            padded += "A";
        }

        // 最初が A〜D　以外なら、最初にAを付け足す
        String firstChar = padded.substring(0, 1);
        if (!firstChar.matches("^[A-D]$")) {
            padded = "A" + padded;
        }

        return padded;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a RootActivityImpl, because the scale, zoom and member data all come
        // from it.
        this.activity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();

        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These flags wake the screen, keep it on and let the dialog appear over the lock screen.
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Colour 0 is fully transparent, so only the views added by buildLayout are visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_cart_plus);

        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Force full brightness when showing
        CommonMethod.setMaxBrightnessEnabled(activity, true);

        // Must be read before buildLayout, which compares popupType several times.
        popupType = getArguments().getString("TYPE");

        // 1: EAN-13, 2: CODABAR, 3: CODE39, otherwise CODE128
        barcodeType = RootActivityImpl.appConfig2.getBarcodeType();

        // Runs last because it needs the content view, popupType and barcodeType set above.
        buildLayout();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the dialog prepared in onCreate instead of building a new one.
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Brightness is reset here as well, so it is turned off however the fragment ends, not
        // only through the close button.
        CommonMethod.setMaxBrightnessEnabled(activity, false);
        if (activity.memberFragment2 != null) {
            MemberCardFragment2 memberCardFragment = activity.memberFragment2;
            // Resets the showing flags held by the member card fragment and its pager adapter to
            // false.
            memberCardFragment.dialogShowing = false;
            memberCardFragment.getPagerAdapter().setDialogShown(false);
        }
        PointFragment pointFrag = (PointFragment) activity.pointFragment;
        if (pointFrag != null) {
            pointFrag.dialogShown = false;
        }
    }
}
