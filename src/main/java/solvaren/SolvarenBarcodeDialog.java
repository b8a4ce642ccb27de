/*
 * Shows a full-screen dialog on a transparent background that presents the member's membership
 * number as a CODE_128 barcode. The dialog also contains an explanation line above the barcode,
 * the number in plain text below it, and a close button. onCreate builds the Dialog and its views
 * through buildLayout, and onCreateDialog returns that prepared Dialog. createBarcodeBitmap
 * encodes the text with ZXing's MultiFormatWriter and turns the resulting bit matrix into a
 * black-and-white bitmap. chooseEncoding reports UTF-8 only for text that contains a character
 * above code 255.
 */
package solvaren;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class SolvarenBarcodeDialog extends DialogFragment {
    Resources resources;
    private RootActivityImpl activity;
    private Dialog dialog;
    private FrameLayout frame;
    private LinearLayout layout;
    private String tag = "SolvarenBarcodeDialog";
    private JSONObject data = null;
    private DisplayMetrics metrics;

    public static  SolvarenBarcodeDialog newInstance() {
        SolvarenBarcodeDialog fragment = new SolvarenBarcodeDialog();
        return fragment;
    }

    // Renders the contents as a black-and-white barcode bitmap
    private Bitmap createBarcodeBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
        Map<EncodeHintType,Object> hints = null;
        String encoding = null;
        if (contents == null)
            return null;

        encoding = chooseEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, desiredWidth, desiredHeight);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        // The bitmap takes its size from the returned matrix rather than from the requested size,
        // because the writer can widen a one-dimensional code to fit all its bars.
        int width = result.getWidth();
        int height = result.getHeight();
        // One ARGB int per module, opaque black or opaque white.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row, so (x, y) sits at y*width + x. With width 300, pixel
            // (5, 2) is index 605.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A stride equal to the width tells setPixels that the rows in the array are packed with
        // no gaps.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" at the first character whose code is above 255, which is outside the
     * single-byte Latin-1 range. Otherwise it returns null. A string of only digits, for example,
     * yields null.
     */
    private static String chooseEncoding(CharSequence displayContents) {
        for (int i = 0; i < displayContents.length(); i++) {
            if (displayContents.charAt(i) > 255) {
                return "UTF-8";
            }
        }
        return null;
    }

    private void buildLayout() {
        Bitmap bitmap;
        int topMargin;
        int bottomMargin;

        // Get the main frame (layout), we already created it
        frame = dialog.findViewById(R.id.solvaren_dialog_frame);
        layout = dialog.findViewById(R.id.solvaren_dialog_layout);
        layout.setBackgroundResource(R.drawable.frame_border);

        // Explanation text
        String explain = resources.getString(R.string.future_pay_barcode_explain);
        TextView explainView = new TextView(activity);
        explainView.setTextColor(Color.BLACK);
        explainView.setTextSize(17 * activity.getZoomScale());

        explainView.setGravity(Gravity.CENTER_HORIZONTAL);
        explainView.setText(explain);

        topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, metrics) * activity.getZoomScale());
        bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, metrics) * activity.getZoomScale());

        // The explanation text is 90% as wide as the activity's getScale() value and wraps within
        // that width.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams((int) (activity.getScale() * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.CENTER_HORIZONTAL;
        lparams.topMargin = topMargin;
        lparams.bottomMargin = bottomMargin;
        explainView.setLayoutParams(lparams);
        layout.addView(explainView);

        // Generate bar code and add it
        String bcodeValue = RootActivityImpl.memberInfo.getMembershipNumber();

        ImageView bcodeView = new ImageView(getActivity());
        bitmap = null;
        try {
            // The requested barcode size is 60% by 18% of getScale(). For example, a value of 1000
            // requests 600x180, though the writer may return a wider matrix.
            int barcodeWidth = (int) (activity.getScale() * 0.6);
            int barcodeHeight = (int) (activity.getScale() * 0.18);

            bitmap = createBarcodeBitmap(bcodeValue, BarcodeFormat.CODE_128, barcodeWidth, barcodeHeight);
            bcodeView.setImageBitmap(bitmap);
        } catch (WriterException e) {
        }

        // The ImageView is sized to the generated bitmap, so the barcode is shown at its exact
        // pixel size without rescaling.
        lparams = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        lparams.gravity = Gravity.CENTER;
        bcodeView.setLayoutParams(lparams);
        layout.addView(bcodeView);

        // Bar code in text form
        TextView membershipView = new TextView(getActivity());
        membershipView.setTextColor(Color.parseColor("#000000"));
        membershipView.setText(bcodeValue);
        lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.CENTER;
        // The 30dp bottom margin from the explanation text is reused here to space the close of
        // the content.
        lparams.bottomMargin  = bottomMargin ;
        membershipView.setLayoutParams(lparams);
        layout.addView(membershipView);

        // Close button at the right of the pop-up
        bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(getActivity().getApplicationContext()).getImageDirectory()+"/point/point_popup_close.png").getAbsolutePath());
        if (activity.getZoomScale() != 1f)
            bitmap = CommonMethod.scaleBitmap(bitmap, (float) bitmap.getWidth() * activity.getZoomScale(), (float) bitmap.getHeight() * activity.getZoomScale());;

        ImageButton bt = new ImageButton(getActivity());
        bt.setBackground(null);
        bt.setImageBitmap(bitmap);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Position close button at the right of the frame
        FrameLayout.LayoutParams flayoutParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight() + 10);
        flayoutParams.gravity = Gravity.RIGHT;
        bt.setLayoutParams(flayoutParams);

        frame.addView(bt);

        // The layout is inset by a quarter of the close button's width on every side. For example,
        // an 80 px wide button gives 20 px margins.
        int wd = bitmap.getWidth();
        wd /= 4;
        flayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flayoutParams.setMargins(wd, wd, wd, wd);
        layout.setLayoutParams(flayoutParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        metrics = getActivity().getResources().getDisplayMetrics();


        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_solvaren_dialog);

        // buildLayout relies on activity, resources, metrics and dialog, all of which are set just
        // above, so it has to run last.
        buildLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }
}
