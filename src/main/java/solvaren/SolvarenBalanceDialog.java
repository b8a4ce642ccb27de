/*
 * Shows a full-screen dialog on a transparent background that summarizes a balance. It contains a
 * large total drawn over a background image, a header image, three detail rows (basic, bonus,
 * coupon) separated by dotted images, and a close button. onCreate builds the Dialog and all child
 * views, and onCreateDialog hands that ready-made Dialog to the fragment. updateBalance keeps the
 * last non-null JSON it received, fills each row from its sub-object, and shows the sum of the
 * three balances. Every image comes from the app's image directory and is scaled by the activity's
 * zoom scale whenever that scale is not 1.
 */
package solvaren;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class SolvarenBalanceDialog extends DialogFragment {
    Resources resources;
    private RootActivityImpl activity;
    /**
     * Created in onCreate and returned by onCreateDialog. The fragment lifecycle runs onCreate
     * first, so this field is set by the time it is needed.
     */
    private Dialog dialog;
    private ImageView imageView;
    private FrameLayout frame;
    private LinearLayout layout;
    private TextView balanceView;
    /**
     * The row fields and balanceView stay null until buildLayout runs. updateBalance checks for
     * that before touching them.
     */
    private BalanceRow basicRow;
    private BalanceRow bonusRow;
    private BalanceRow couponRow;
    private String tag = "SolvarenBalanceDialog";
    /**
     * Last non-null value given to updateBalance, kept so that a later call with null can render
     * it again.
     */
    private JSONObject balanceJson = null;
    private DisplayMetrics metrics;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No new Dialog is built here; the one fully assembled in onCreate is returned.
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();
        metrics = getActivity().getResources().getDisplayMetrics();


        // Set up the dialog box
        dialog = new Dialog(getActivity());
        // requestFeature has to come before setContentView, because Android throws if a window
        // feature is requested after content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_solvaren_dialog);

        // Order matters: buildLayout needs dialog, activity and metrics from the lines above. The
        // updateBalance call needs the rows that buildLayout creates.
        buildLayout();
        // Passing null re-renders any balance cached before onCreate. Such a call found the rows
        // still null and only stored the JSON. On a first showing with no data, it returns at once
        // and the total stays "0".
        updateBalance(null);

    }

    // Setup child views
    public void buildLayout() {
        Bitmap bitmap;

        frame = dialog.findViewById(R.id.solvaren_dialog_frame);

        // Get the main layout which was already created
        layout = dialog.findViewById(R.id.solvaren_dialog_layout);
        layout.setBackgroundResource(R.drawable.frame_border);

        // Amount pop-up background
        FrameLayout frameInner = new FrameLayout(getActivity());

        // When the zoom scale differs from 1, the image is resized in both dimensions. For
        // example, a 300x200 image at zoom 1.5 becomes 450x300. This same load-and-scale pattern
        // repeats for every image below.
        bitmap = BitmapLoader.loadBitmap(new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/orix/login-popup_balance.png").getAbsolutePath());
        if (activity.getZoomScale() != 1f)
            bitmap = CommonMethod.scaleBitmap(bitmap, (float) bitmap.getWidth() * activity.getZoomScale(), (float) bitmap.getHeight() * activity.getZoomScale());

        imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bitmap);

        // Each margin is the dp value converted to pixels for the display density, then multiplied
        // by zoom and truncated. For example, 15dp at density 2 and zoom 1.5 gives 15*2*1.5 = 45
        // px.
        int topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics) * activity.getZoomScale());
        int leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics) * activity.getZoomScale());
        int rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics) * activity.getZoomScale());
        int bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics) * activity.getZoomScale());

        // The ImageView is sized exactly to the scaled bitmap, so no further scaling happens at
        // draw time.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        layoutParams.topMargin = topMargin;
        layoutParams.leftMargin = leftMargin;
        layoutParams.rightMargin = rightMargin;
        layoutParams.bottomMargin = bottomMargin;
        imageView.setLayoutParams(layoutParams);
        frameInner.addView(imageView);

        // Total balance text shown over the background
        balanceView = new TextView(getActivity());

        balanceView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        balanceView.setTextColor(android.graphics.Color.BLACK);
        Typeface numFaceB = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        balanceView.setTypeface(numFaceB);
        // Single-argument setTextSize takes sp units, so the total is drawn at 70sp times the zoom
        // scale.
        balanceView.setTextSize(70 * activity.getZoomScale());
        balanceView.setText("0");


        // The recomputed left, right and bottom margins are used again later for the header
        // image's params.
        leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics) * activity.getZoomScale());
        rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics) * activity.getZoomScale());
        bottomMargin =(int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics) * activity.getZoomScale());

        // The total's text box is placed relative to the background bitmap. It is 70% of the
        // bitmap's width, 75% of its height, starts 40% of the height down and is shifted 3% of
        // the width from the left. For a 400x200 bitmap, that is a 280x150 box starting 80 px down
        // and 12 px in.
        layoutParams = new FrameLayout.LayoutParams((int) (bitmap.getWidth() * 0.7), (int) (bitmap.getHeight() * 0.75));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        layoutParams.topMargin = (int) (bitmap.getHeight() * 0.4);
        layoutParams.leftMargin = (int) (bitmap.getWidth() * 0.03);
        layoutParams.bottomMargin = bottomMargin;

        balanceView.setLayoutParams(layoutParams);
        frameInner.addView(balanceView);

        // A FrameLayout stacks its children in one cell, so frameInner overlays the total text on
        // the background image before the pair joins the main layout.
        layout.addView(frameInner);

        // "Balance" string graphic at top of pop-up
        bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/orix/login-popup_obi.png").getAbsolutePath());
        if (activity.getZoomScale() != 1f)
            bitmap = CommonMethod.scaleBitmap(bitmap, (float) bitmap.getWidth() * activity.getZoomScale(), (float) bitmap.getHeight() * activity.getZoomScale());;


        imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bitmap);

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        lparams.gravity = Gravity.CENTER_HORIZONTAL;
        lparams.leftMargin = leftMargin;
        lparams.rightMargin = rightMargin;
        lparams.bottomMargin = bottomMargin;
        imageView.setLayoutParams(lparams);
        layout.addView(imageView);

        // Rows to hold balance details for basic account
        basicRow = new BalanceRow(getActivity());

        basicRow.setupViews();
        topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, metrics) * activity.getZoomScale());
        bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, metrics) * activity.getZoomScale());

        // Rows fill the parent's width, and their own margins space them apart vertically.
        lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lparams.gravity = Gravity.CENTER_HORIZONTAL;
        lparams.topMargin = topMargin;
        lparams.bottomMargin = bottomMargin;
        basicRow.setLayoutParams(lparams);
        layout.addView(basicRow);

        // Dotted line under basic account/balance
        bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/orix/login-popup_dotted.png").getAbsolutePath());
        if (activity.getZoomScale() != 1f)
            bitmap = CommonMethod.scaleBitmap(bitmap, (float) bitmap.getWidth() * activity.getZoomScale(), (float) bitmap.getHeight() * activity.getZoomScale());;

        imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bitmap);

        lparams = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        lparams.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(lparams);

        layout.addView(imageView);

        // Rows to hold balance details for bonus account
        bonusRow = new BalanceRow(getActivity());
        bonusRow.setupViews();
        topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, metrics) * activity.getZoomScale());
        bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, metrics) * activity.getZoomScale());

        lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lparams.gravity = Gravity.CENTER_HORIZONTAL;
        lparams.topMargin = topMargin;
        lparams.bottomMargin = bottomMargin;
        bonusRow.setLayoutParams(lparams);
        layout.addView(bonusRow);

        // Another dotted line under bonus
        bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/orix/login-popup_dotted.png").getAbsolutePath());
        if (activity.getZoomScale() != 1f)
            bitmap = CommonMethod.scaleBitmap(bitmap, (float) bitmap.getWidth() * activity.getZoomScale(), (float) bitmap.getHeight() * activity.getZoomScale());;

        imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bitmap);

        lparams = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        lparams.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(lparams);

        layout.addView(imageView);

        // Rows to hold balance details for coupon
        couponRow = new BalanceRow(getActivity());
        couponRow.setupViews();
        topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, metrics) * activity.getZoomScale());
        // The coupon row is last in the layout and gets a 25dp bottom margin instead of 3dp, which
        // leaves extra space at the bottom of the pop-up.
        bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, metrics) * activity.getZoomScale());

        lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lparams.gravity = Gravity.CENTER_HORIZONTAL;
        lparams.topMargin = topMargin;
        lparams.bottomMargin = bottomMargin;
        couponRow.setLayoutParams(lparams);
        layout.addView(couponRow);

        // Close button at the right of the pop-up
        bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"/beacon/pop_close.png").getAbsolutePath());
        if (activity.getZoomScale() != 1f)
            bitmap = CommonMethod.scaleBitmap(bitmap, (float) bitmap.getWidth() * activity.getZoomScale(), (float) bitmap.getHeight() * activity.getZoomScale());;

        ImageButton bt = new ImageButton(getActivity());
        // Removing the default button background leaves only the bitmap visible as the button.
        bt.setBackground(null);
        bt.setImageBitmap(bitmap);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Position close button at the right of the frame
        layoutParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight() + 10);
        layoutParams.gravity = Gravity.RIGHT;
         bt.setLayoutParams(layoutParams);

        // FrameLayout draws later children over earlier ones, so the button sits above the frame's
        // existing content.
        frame.addView(bt);


        // Size the main layout with margins of a quarter of the close button width
        int w = bitmap.getWidth();
        w /= 4;
        FrameLayout.LayoutParams flayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flayoutParams.setMargins(w, w, w, w);
        layout.setLayoutParams(flayoutParams);
    }

    /**
     * A null argument reuses the cached JSON. A call made before buildLayout only stores the data.
     * Each sub-object must be present, because getJSONObject throws JSONException for a missing
     * key, and that exception skips everything after it, including the total.
     */
    public void updateBalance(JSONObject balance)
    {
        try {
            if (balance != null)
                balanceJson = balance;

            if (balanceJson == null)
                return;

            // All four views are created together in buildLayout, so a null here means the layout
            // has not been built yet.
            if (basicRow == null || bonusRow == null || couponRow == null || balanceView == null)
                return;

            JSONObject o;

            o = balanceJson.getJSONObject("basic");
            String title = activity.getResources().getString(R.string.future_pay_balance_account);
            basicRow.bindRow(o, title);

            o = balanceJson.getJSONObject("bonus");
            title = activity.getResources().getString(R.string.future_pay_balance_bonus);
            bonusRow.bindRow(o, title);

            o = balanceJson.getJSONObject("coupon");
            title = activity.getResources().getString(R.string.future_pay_balance_coupon);
            couponRow.bindRow(o, title);

            // The total is the sum of the three balance strings, skipping any that are missing or
            // JSON null (isNull is true in both cases). For example, basic "1200", bonus null and
            // coupon "300" give 1500.
            int balanceTotal = 0;

            o = balanceJson.getJSONObject("basic");
            if (o.isNull("balance") == false)
                balanceTotal += Integer.valueOf(o.getString("balance")).intValue();

            o = balanceJson.getJSONObject("bonus");
            if (o.isNull("balance") == false)
                balanceTotal += Integer.valueOf(o.getString("balance")).intValue();

            o = balanceJson.getJSONObject("coupon");
            if (o.isNull("balance") == false)
                balanceTotal += Integer.valueOf(o.getString("balance")).intValue();

            // %,d uses the default locale's grouping separator, so 1500 displays as "1,500" in an
            // English locale.
            balanceView.setText(String.format("%,d", balanceTotal));

        } catch ( JSONException ex) {

        }

    }

    /**
     * A horizontal row of three text views: title, amount and expiration. It reads the outer
     * dialog's metrics and activity, so setupViews must run after onCreate has set them.
     */
    private class BalanceRow extends LinearLayout {

        private TextView titleView;
        private TextView amountView;
        private TextView expirationView;


        public BalanceRow(Activity messageActivity) {
            super(messageActivity);
        }

        public void setupViews() {
            setOrientation(HORIZONTAL);

            int leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics) * activity.getZoomScale());

            // Start adding subviews
            titleView = new TextView(getActivity());
            titleView.setTextColor(Color.BLACK);
            titleView.setPadding(leftMargin, 0, 0, 0);
            titleView.setGravity(Gravity.LEFT);

            // All three children have MATCH_PARENT width with weight 1, which makes the row split
            // its width roughly equally among them.
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,  1f);
            // The left margin is 5% of the activity's getScale() value, for example 54 px when
            // that value is 1080.
            lparams.leftMargin = (int) (activity.getScale() * 0.05);
            titleView.setLayoutParams(lparams);
            addView(titleView);

            amountView = new TextView(getActivity());
            amountView.setTextColor(Color.BLACK);
            amountView.setGravity(Gravity.RIGHT);

            leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics) * activity.getZoomScale());
            int rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, metrics) * activity.getZoomScale());

            lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,  1f);
            lparams.leftMargin = leftMargin;
            lparams.rightMargin = rightMargin;
            amountView.setLayoutParams(lparams);
            addView(amountView);

            expirationView = new TextView(getActivity());
            expirationView.setTextColor(Color.BLACK);
            expirationView.setGravity(Gravity.RIGHT);

            rightMargin = (int) (activity.getScale() * 0.05);

            lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,  1f);
            lparams.rightMargin = rightMargin;
            expirationView.setLayoutParams(lparams);
            addView(expirationView);
        }

        /**
         * The amount text is only set when balance is present and non-null; otherwise the view
         * keeps its earlier text, which is empty at first. The expiration is split on '-', and its
         * three parts fill YYYY, MM and DD in that order. A missing or null expiration puts "-" in
         * each placeholder.
         */
        public void bindRow(JSONObject o, String title)
        {
            try {
                titleView.setText(title);

                String currency =  activity.getResources().getString(R.string.future_pay_balance_currency);
                int val;

                if (o.isNull("balance") == false) {
                    val = Integer.valueOf(o.getString("balance")).intValue();
                    amountView.setText(String.format("%,d", val) + currency);
                }

                String format_str = activity.getResources().getString(R.string.future_pay_emoney_expired_format);
                String result;
                String values[];

                if (o.isNull("expiration") == false) {
                    values = o.getString("expiration").split("-");
                    result = format_str.replace("YYYY", values[0]).replace("MM", values[1]).replace("DD", values[2]);
                } else {
                    result = format_str.replace("YYYY", "-").replace("MM", "-").replace("DD", "-");
                }
                expirationView.setText(result);

            } catch ( JSONException e) {

            }
        }

    }

}
