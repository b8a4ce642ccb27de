/*
 * Shows a popup dialog with a monthly history table, with one layout for store data (DialogType 0)
 * and one for delivery data (DialogType 1). onCreate builds its own Dialog, picks the layout from
 * the fragment argument and then calls fillHistory, while onCreateDialog just hands that Dialog
 * back. Each layout draws a scaled background bitmap, a close button and rows of month, count and
 * amount labels, and gives each label a numeric string tag. fillHistory finds those labels by tag
 * and writes values from the JSON held in data, so parseData has to run before onCreate or the
 * table keeps its placeholder text.
 */
package app.ctc;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Must be hosted by a RootActivityImpl, because onCreate casts the activity to it and both layouts
 * read its zoom scale and homeFragment bar height.
 */
public class MypageHistoryDialog extends DialogFragment {
    private RootActivityImpl activity;
    private Resources resources;

    private String logTag = "CTCMypageHistoryDialog";

    /**
     * Built in onCreate and returned unchanged by onCreateDialog; the build methods look up the
     * container frame inside it.
     */
    private Dialog dialog;

    private ImageView imageView;
    private Button closeButton;
    /**
     * Container from the dialog's content layout; the close button and the popup frame are both
     * added here, and fillHistory searches it for the tagged labels.
     */
    private FrameLayout frameLayout;

    /**
     * 0 selects the store layout and the "store" JSON array, 1 the delivery layout and the
     * "delivery" array; set from the arguments in onCreate.
     */
    private int dialogType = 0;
    /**
     * Stays null if parseData was never called or only got invalid JSON, in which case fillHistory
     * returns at once.
     */
    private JSONObject data;

    /**
     * Builds the delivery popup: a frame the size of the scaled background, six label rows placed
     * by fractions of that size, and a close button placed in the outer container. Row i gets tags
     * 20020+i (month), 20000+i (count) and 20010+i (amount), which fillHistory reproduces with id
     * 20000.
     */
    public void buildDeliveryLayout() {

        this.frameLayout = this.dialog.findViewById(R.id.ctc_detail_dialog_frame);

        FrameLayout frame = new FrameLayout(getActivity());

        Bitmap bmp = null;

        bmp = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/mypage_popup_box_delivery.png").getAbsolutePath());

        // 拡大縮小
        if(activity.getZoomScale() != 1.0f)
            bmp = CommonMethod.scaleBitmap(bmp,bmp.getWidth()*activity.getZoomScale(),bmp.getHeight()*activity.getZoomScale());

        // Width and height are read after scaling, so every position and column size derived from
        // them below follows the zoom; a 400x300 image at zoom 1.5 gives 600x450.
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bmp);

        this.imageView = new ImageView(getActivity());
        this.imageView.setBackground(drawable);

        // The image view takes the exact bitmap size rather than stretching to fill the frame.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.imageView.setLayoutParams(layoutParams);

        frame.addView(this.imageView);

        Bitmap customBmp = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/mypage_popup_btn_close.png").getAbsolutePath());

        // 拡大縮小
        if(activity.getZoomScale() != 1.0f)
            customBmp = CommonMethod.scaleBitmap(customBmp,customBmp.getWidth()*activity.getZoomScale(),customBmp.getHeight()*activity.getZoomScale());

        BitmapDrawable customDrawable = new BitmapDrawable(this.getResources(), customBmp);

        this.closeButton = new Button(getActivity());
        this.closeButton.setBackground(customDrawable);


        this.closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ダイアログを閉じる
                dismiss();
            }
        });

        // 92dp here against the 100dp frame offset below puts the close button's top 8dp above the
        // popup's top edge; both offsets add the navigation bar height.
        int ctcLabelMarginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, getActivity().getResources().getDisplayMetrics());
        int ctcLabelMarginRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getActivity().getResources().getDisplayMetrics());

        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(customBmp.getWidth(), customBmp.getHeight());
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams2.topMargin = ctcLabelMarginTop + this.activity.homeFragment.getBarHeight();
        // Uses the scaled background width against the scaled button width, so the button sits
        // half the leftover width plus 8dp to the right of center.
        layoutParams2.leftMargin = (width - customBmp.getWidth())/2 + ctcLabelMarginRight;

        this.closeButton.setLayoutParams(layoutParams2);

        // The button goes into the outer container, not into frame, so its margins are measured
        // from the container and it can stick out above the popup's edge.
        this.frameLayout.addView(this.closeButton);

        LinearLayout linearLayout;
        TextView labelCtc;
        TextView labelUseCtc;
        TextView labelBuyCtc;
        LinearLayout.LayoutParams linearLayoutParams;
        FrameLayout.LayoutParams layoutParams3;

        // Six rows for delivery; the store layout has five.
        for(int i=0;i<6;i++){
            // Placeholder month text from CommonMethod.getMonthOffset(i + 1) plus one; fillHistory
            // replaces it with the JSON month when data is present.
            int month = CommonMethod.getMonthOffset(i + 1) + 1;

            linearLayout = new LinearLayout(this.getActivity());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelCtc = new TextView(this.getActivity());

            // setTextSize takes scaled pixels, so 11 is multiplied by the zoom scale to keep the
            // text in step with the scaled background.
            labelCtc.setTextSize(11 * activity.getZoomScale());
            // Tags are strings because fillHistory looks labels up with findViewWithTag on
            // String.valueOf values, which match by equals.
            labelCtc.setTag(String.valueOf(20020+i));
            labelCtc.setTextColor(Color.rgb(0xf9, 0x70, 0x11));
            labelCtc.setTypeface(null, Typeface.BOLD);
            labelCtc.setGravity(Gravity.RIGHT);
            labelCtc.setText(String.valueOf(month)+"月");

            // Column widths are 14%, 31% plus a 2% left margin, and 44% of the background width,
            // 91% in all; at width 500 that is 70, 10 + 155 and 220 pixels.
            linearLayoutParams = new LinearLayout.LayoutParams((int)((double)width*0.14), LinearLayout.LayoutParams.WRAP_CONTENT);
            labelCtc.setLayoutParams(linearLayoutParams);

            linearLayout.addView(labelCtc);

            labelUseCtc = new TextView(this.getActivity());

            labelUseCtc.setTag(String.valueOf(20000+i));
            labelUseCtc.setTextSize(11 * activity.getZoomScale());
            labelUseCtc.setTextColor(Color.rgb(0x20, 0x20, 0x20));
            labelUseCtc.setTypeface(null, Typeface.BOLD);
            labelUseCtc.setGravity(Gravity.CENTER_HORIZONTAL);

            // Count and amount start as "0" plus their unit strings until fillHistory overwrites
            // them.
            labelUseCtc.setText("0"+resources.getString(R.string.ctc_mypage_info_use_unit));

            linearLayoutParams = new LinearLayout.LayoutParams((int)((double)width*0.31), LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.leftMargin = (int)((double)width*0.02);
            labelUseCtc.setLayoutParams(linearLayoutParams);

            linearLayout.addView(labelUseCtc);

            labelBuyCtc = new TextView(this.getActivity());
            labelBuyCtc.setTag(String.valueOf(20010+i));
            labelBuyCtc.setTextSize(11 * activity.getZoomScale());
            labelBuyCtc.setTextColor(Color.rgb(0x20, 0x20, 0x20));
            labelBuyCtc.setTypeface(null, Typeface.BOLD);
            labelBuyCtc.setGravity(Gravity.RIGHT);

            labelBuyCtc.setText("0"+resources.getString(R.string.ctc_mypage_info_amount_unit));

            linearLayoutParams = new LinearLayout.LayoutParams((int)((double)width*0.44), LinearLayout.LayoutParams.WRAP_CONTENT);
            labelBuyCtc.setLayoutParams(linearLayoutParams);

            linearLayout.addView(labelBuyCtc);

            // The first row sits at 26% of the height and each later row a further truncated
            // 12.35%; at height 400 that is 104 + i * 49, so the sixth row is at 349.
            int topMargin = (int)(height*0.26);
            if(i > 0) {
                topMargin += i * (int) (height * 0.1235);
            }

            int rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            layoutParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams3.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams3.topMargin = topMargin;
            layoutParams3.rightMargin = rightMargin;
            linearLayout.setLayoutParams(layoutParams3);

            // Rows go into frame rather than the outer container, so their top margins are
            // relative to the background image.
            frame.addView(linearLayout);
        }


        // Frame offset of 100dp plus the bar height; the frame is sized exactly to the scaled
        // background so the row fractions line up with it.
        int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());

        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(width, height);
        layoutParams4.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams4.topMargin = topMargin + this.activity.homeFragment.getBarHeight();

        frame.setLayoutParams(layoutParams4);

        this.frameLayout.addView(frame);
        // The button was added to the container before frame, so without this the frame added
        // later would draw over it and could take its touches.
        this.closeButton.bringToFront();
    }


    /**
     * Store counterpart of buildDeliveryLayout, with a different background, five rows, row tags
     * 10020+i, 10000+i and 10010+i, and larger vertical offsets.
     */
    public void buildStoreLayout() {
        this.frameLayout = this.dialog.findViewById(R.id.ctc_detail_dialog_frame);

        FrameLayout frame = new FrameLayout(getActivity());

        Bitmap bmp = null;

        bmp = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/mypage_popup_box_store.png").getAbsolutePath());

        // 拡大縮小
        if(activity.getZoomScale() != 1.0f)
            bmp = CommonMethod.scaleBitmap(bmp,bmp.getWidth()*activity.getZoomScale(),bmp.getHeight()*activity.getZoomScale());

        int width = bmp.getWidth();
        int height = bmp.getHeight();

        BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bmp);

        this.imageView = new ImageView(getActivity());
        this.imageView.setBackground(drawable);

        int marginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110 + 8, getActivity().getResources().getDisplayMetrics());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.imageView.setLayoutParams(layoutParams);

        frame.addView(this.imageView);

        Bitmap customBmp = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/mypage_popup_btn_close.png").getAbsolutePath());

        // 拡大縮小
        if(activity.getZoomScale() != 1.0f)
            customBmp = CommonMethod.scaleBitmap(customBmp,customBmp.getWidth()*activity.getZoomScale(),customBmp.getHeight()*activity.getZoomScale());

        BitmapDrawable customDrawable = new BitmapDrawable(this.getResources(), customBmp);

        this.closeButton = new Button(getActivity());
        this.closeButton.setBackground(customDrawable);


        this.closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ダイアログを閉じる
                dismiss();
            }
        });

        // 110dp against the 118dp frame offset below again puts the button 8dp above the popup.
        int ctcLabelMarginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getActivity().getResources().getDisplayMetrics());
        int ctcLabelMarginRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getActivity().getResources().getDisplayMetrics());

        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(customBmp.getWidth(), customBmp.getHeight());
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams2.topMargin = ctcLabelMarginTop + this.activity.homeFragment.getBarHeight();
        layoutParams2.leftMargin = (width - customBmp.getWidth())/2 + ctcLabelMarginRight;

        this.closeButton.setLayoutParams(layoutParams2);

        this.frameLayout.addView(this.closeButton);


        LinearLayout linearLayout;
        TextView labelCtc;
        TextView labelUseCtc;
        TextView labelBuyCtc;
        LinearLayout.LayoutParams linearLayoutParams;
        FrameLayout.LayoutParams layoutParams3;

        // Five rows; fillHistory maps them to JSON entries 1 to 5 through id 9999.
        for(int i=0;i<5;i++){
            int month = CommonMethod.getMonthOffset(i + 1) + 1;

            linearLayout = new LinearLayout(this.getActivity());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            labelCtc = new TextView(this.getActivity());

            labelCtc.setTextSize(11 * activity.getZoomScale());
            labelCtc.setTag(String.valueOf(10020+i));
            labelCtc.setTextColor(Color.rgb(0xf9, 0x70, 0x11));
            labelCtc.setTypeface(null, Typeface.BOLD);
            labelCtc.setGravity(Gravity.RIGHT);
            labelCtc.setText(String.valueOf(month)+"月");

            linearLayoutParams = new LinearLayout.LayoutParams((int)((double)width*0.14), LinearLayout.LayoutParams.WRAP_CONTENT);

            labelCtc.setLayoutParams(linearLayoutParams);

            linearLayout.addView(labelCtc);

            labelUseCtc = new TextView(this.getActivity());
            labelUseCtc.setTextSize(11* activity.getZoomScale());
            labelUseCtc.setTag(String.valueOf(10000+i));
            labelUseCtc.setTextColor(Color.rgb(0x20, 0x20, 0x20));
            labelUseCtc.setTypeface(null, Typeface.BOLD);
            labelUseCtc.setGravity(Gravity.CENTER_HORIZONTAL);
            labelUseCtc.setText("0"+resources.getString(R.string.ctc_mypage_info_use_unit));

            linearLayoutParams = new LinearLayout.LayoutParams((int)((double)width*0.31), LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.leftMargin = (int)((double)width*0.02);
            labelUseCtc.setLayoutParams(linearLayoutParams);

            linearLayout.addView(labelUseCtc);

            labelBuyCtc = new TextView(this.getActivity());
            labelBuyCtc.setTag(String.valueOf(10010+i));
            labelBuyCtc.setTextSize(11 * activity.getZoomScale());
            labelBuyCtc.setTextColor(Color.rgb(0x20, 0x20, 0x20));
            labelBuyCtc.setTypeface(null, Typeface.BOLD);
            labelBuyCtc.setGravity(Gravity.RIGHT);
            labelBuyCtc.setText("0"+resources.getString(R.string.ctc_mypage_info_amount_unit));

            linearLayoutParams = new LinearLayout.LayoutParams((int)((double)width*0.44), LinearLayout.LayoutParams.WRAP_CONTENT);
            labelBuyCtc.setLayoutParams(linearLayoutParams);

            linearLayout.addView(labelBuyCtc);

            // The first row sits at 30% of the height and each later row a further truncated 14%;
            // at height 400 that gives 120 + i * 56, with the last row at 344.
            int topMargin = (int)(height*0.3);
            if(i > 0) {
                topMargin += i * (int) (height * 0.14);
            }

            int rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            layoutParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams3.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams3.topMargin = topMargin;
            layoutParams3.rightMargin = rightMargin;
            linearLayout.setLayoutParams(layoutParams3);

            frame.addView(linearLayout);
        }


        int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 118, getActivity().getResources().getDisplayMetrics());

        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(width, height);
        layoutParams4.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams4.topMargin = topMargin + this.activity.homeFragment.getBarHeight();

        frame.setLayoutParams(layoutParams4);

        this.frameLayout.addView(frame);
        this.closeButton.bringToFront();
    }

    /**
     * Invalid JSON is swallowed before the assignment, so data keeps whatever an earlier
     * successful call stored.
     */
    public void parseData(String result) {
        try {
            this.data = new JSONObject(result);
        } catch (JSONException e) {
        }
    }

    /**
     * Writes month, count and amount from the chosen JSON array into the labels made by the build
     * methods, matching them by tag.
     */
    public void fillHistory() {
        if(this.data == null)
            return;

        JSONArray infoList = null;
        int id = 0;

        try {
            if(this.dialogType == 0) {
                infoList = this.data.getJSONArray("store");
                // 9999 lines the store tags up with the skipped first index: for i = 1 it looks up
                // 10000, 10010 and 10020, which is row 0 of buildStoreLayout, so store rows show
                // JSON entries 1 to 5 and entry 0 is never read.
                id = 9999;
            }
            else {
                infoList = this.data.getJSONArray("delivery");
                // With 20000, index i maps straight to delivery row i and JSON entry i.
                id = 20000;
            }

            if(infoList == null)
                return;

            JSONObject info = null;

            TextView labelMonth;
            TextView labelAmount;
            TextView labelCount;
            String month;
            String count;
            String amount;
            String buf[];

            for(int i=0;i<6;i++) {
                if(this.dialogType == 0 && i == 0)
                    continue;

                labelMonth = (TextView) this.frameLayout.findViewWithTag(String.valueOf(id+i+20));
                labelCount = (TextView) this.frameLayout.findViewWithTag(String.valueOf(id+i));
                labelAmount = (TextView) this.frameLayout.findViewWithTag(String.valueOf(10+id+i));
                // A row whose count or amount label is not found is skipped without reading its
                // JSON entry.
                if(labelCount != null && labelAmount != null){
                    // A shorter array or a missing key throws JSONException, which ends filling at
                    // that row and leaves the remaining rows as placeholders.
                    info = infoList.getJSONObject(i);
                    if(info == null)
                        return;

                    // The month text is split on "/" and its second part parsed, so a value like
                    // "A/04" gives buf[1] "04", Integer.valueOf 4 and the label "4月".
                    buf = info.getString("month").split("/");
                    count = info.getString("count");
                    amount = info.getString("amount");

                    // Integer.valueOf throws NumberFormatException for non-numeric text, and the
                    // JSONException handler of this method does not catch it.
                    month = String.format("%d", Integer.valueOf(buf[1]));
                    labelMonth.setText(month+"月");

                    // %,d adds the locale's grouping separator, so a count of "12345" shows as
                    // 12,345 in a locale that uses commas, followed by the unit string.
                    labelCount.setText(String.format("%,d", Integer.valueOf(count))+resources.getString(R.string.ctc_mypage_info_use_unit));

                    labelAmount.setText(String.format("%,d", Integer.valueOf(amount))+resources.getString(R.string.ctc_mypage_info_amount_unit));
                }
            }
        }
        catch (JSONException e){
        }
    }


    // ダイアログのサイズ調整
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreate, so the dialog already exists; its window width and height come from
        // the activity's getScale and getScaleFactor values, truncated to int.
        super.onActivityCreated(savedInstanceState);
        Dialog mDialog = getDialog();
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        lp.width  = (int)this.activity.getScale();
        lp.height = (int)this.activity.getScaleFactor();
        mDialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = (RootActivityImpl)this.getActivity();

        this.resources = this.getActivity().getResources();

        this.dialog = new Dialog(this.getActivity());
        // requestFeature must come before setContentView or Android throws; the transparent
        // background leaves only the popup bitmap visible.
        this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This content layout must contain ctc_detail_dialog_frame, which both build methods look
        // up.
        this.dialog.setContentView(R.layout.fragment_ctc_detail_dialog);

        // getInt returns 0 when the key is absent, so a missing DialogType gives the store layout,
        // but the arguments bundle itself must be set; values other than 0 and 1 build no layout.
        this.dialogType = getArguments().getInt("DialogType");
        if(this.dialogType == 0) {
            this.buildStoreLayout();
        }
        else if(this.dialogType == 1){
            this.buildDeliveryLayout();
        }

        // Shows real values only if parseData was called on this instance before onCreate.
        this.fillHistory();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment calls onCreateDialog after onCreate, so the dialog prebuilt there is
        // ready and no new one is made here.
        return this.dialog;
    }

}
