/*
 * Builds a maintenance date screen for one car entirely in code: a title bar with a close button,
 * a description, a history button, then six rows whose storage keys begin DATE_WASHER_MYCAR_,
 * DATE_WIPER_MYCAR_, DATE_ENGINE_OIL_MYCAR_, DATE_OIL_FILTER_MYCAR_, DATE_BATTERY_MYCAR_ and
 * DATE_AIR_FILTER_MYCAR_. onCreate reads the car id from the arguments and shows the loading
 * dialog. onCreateView inflates the base layout and starts a thread that waits, then posts
 * buildHistoryViews to the main thread and hides the dialog. Each row reads a date from
 * AppSettings under its prefix plus the car id and shows either a calendar icon, when nothing is
 * stored, or the date text. Tapping either one opens MaintenanceDateDialog with that key, guarded
 * by dialogOpen, and refreshItem re-reads a key into its row and lowers that guard.
 */
package app.mycar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * 愛車登録画面-メンテナンス履歴
 */


public class MyCarMaintenanceHistoryFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Root of the inflated layout; the rows are built inside its scroll view. It is null before
     * onCreateView and again after onDestroyView, and the posted build checks it so that no rows
     * are added to a discarded view.
     */
    RelativeLayout rootView = null;

    /**
     * Host activity, cast in onCreate, which supplies the scale factors, navigation and the
     * loading dialog; the host must be a RootActivityImpl or that cast throws.
     */
    RootActivityImpl rootActivity = null;

    Resources resources = null;

    /**
     * Set in onCreate from the activity's resources and used to turn dp into pixels, both for
     * dpBias and for the description's line spacing.
     */
    DisplayMetrics displayMetrics;


    /**
     * Each of the six rows keeps its calendar icon and its date text in a field pair so
     * refreshItem can toggle them after the build. They stay null until buildHistoryViews has run,
     * so refreshItem needs the build to have happened first.
     */
    ImageView washerImage = null;
    TextView washerText = null;
    ImageView wiperImage = null;
    TextView wiperText = null;
    ImageView engineOilImage = null;
    TextView engineOilText = null;
    ImageView oilFilterImage = null;
    TextView oilFilterText = null;
    ImageView batteryImage = null;
    TextView batteryText = null;
    ImageView airFilterImage = null;
    TextView airFilterText = null;

    /**
     * Pixel height shared by every maintenance row, set in onCreate as getScale() times 0.13 and
     * truncated; a scale of 1000, for example, gives 130 px.
     */
    int rowHeight = 0;
    /**
     * Car id from the CAR_ID argument, or empty when it is absent. It is appended to every storage
     * key, so each car keeps its own set of six dates.
     */
    String carId ;


    /**
     * Raised by any of the twelve date tap handlers before a dialog opens and checked by all of
     * them, so a second tap on any row is ignored. Within this class only refreshItem lowers it
     * again.
     */
    public boolean dialogOpen = false;

    // メンテナンス日付ダイアログを表示
    private void showMaintenanceDialog(String key, String value ){
        // Needs the fragment to be attached, since it goes through getActivity() for the fragment
        // manager. The dialog receives the host activity through its factory method.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        MaintenanceDateDialog  fragmentDialog = MaintenanceDateDialog.newInstance(rootActivity);
        Bundle bundle = new Bundle();
        // Empty strings are left out of the bundle entirely. A tap on a calendar icon passes "" as
        // the value, so that dialog gets KEY_VALUE with no MAINTENANCE_DAY entry, while a tap on a
        // date text passes the displayed date.
        if(!TextUtils.isEmpty(key))
            bundle.putString("KEY_VALUE", key);
        if(!TextUtils.isEmpty(value))
            bundle.putString("MAINTENANCE_DAY", value);

        // Arguments are attached before show, which adds the dialog through the given transaction
        // under the tag "Tag".
        fragmentDialog.setArguments(bundle);
        fragmentDialog.show(fragmentTransaction, "Tag");
    }
    ////////////////////////////////////////////////////////
    //メンテナンス履歴の描画
    ////////////////////////////////////////////////////////
    /**
     * メンテナンス履歴の各項目を表示
     */
    public void buildHistoryViews( ) {

        // Builds every view and appends each one to mainFrame in screen order: title bar,
        // description, history button, divider, then six rows, each closed by lines. Nothing is
        // cleared first, so a second call on the same rootView would append the whole list again;
        // run() calls it once per inflated layout.
        LinearLayout.LayoutParams lparam;
        int margin;
        // Both containers come from fragment_mycar_maintenance_history. mainFrame is a
        // LinearLayout, so the order of the addView calls below is the vertical order on screen.
        ScrollView scrollView = rootView.findViewById(R.id.scrollView1);
        LinearLayout mainFrame  = scrollView.findViewById(R.id.mycar_maintenance_history_frame);


        // dp 補正率作成
        final int dpBias = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * rootActivity.getZoomScale() / rootActivity.scaleFactor2);



        //----ナビゲーションバー----
        Bitmap bmp1;

        // ナビゲーションフレーム
        FrameLayout navigationFrame = new FrameLayout(getActivity());
        // dpBias, computed above, is the pixel size of 1 dp times the zoom scale divided by
        // scaleFactor2, truncated to an int. With 1 dp = 3 px, zoom 1.0 and scaleFactor2 1.5 it is
        // 2, so a 9-dp margin becomes 18 px. Any product below 1 truncates to 0, which zeroes
        // every dp-based margin and line. The bar's height is getScale() times 0.18, for example
        // 180 px for a scale of 1000.
        lparam = new  LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, (int)(rootActivity.getScale() * 0.18));

        navigationFrame.setLayoutParams(lparam);

        // タイトル
        TextView titleText = new TextView(getActivity());
        FrameLayout.LayoutParams textParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        // Centred in the bar on both axes, independent of the close button, which is placed by its
        // own gravity.
        textParam.gravity = Gravity.CENTER;
        titleText.setLayoutParams(textParam);
        // setTextSize takes sp by default, and the size is multiplied by the zoom scale, so zoom
        // 1.5 turns 14 into 21 sp.
        titleText.setTextSize(14 * rootActivity.getZoomScale());
        titleText.setTextColor(Color.rgb(34, 34, 34));
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setText(getResources().getString(R.string.title_mycar_maintenance_history));

        navigationFrame.addView(titleText);

        //閉じるボタン
        String nav_close = "nav_icon_close.png";
        // Icons are read as files from the app image directory, not from packaged resources; the
        // close icon sits under omiseapp/, while the row icons below come from gnote/.
        AppSettings settings = AppSettings.getInstance(getContext());
        String basepath =   settings.getImageDirectory();
        String fpath = basepath + "omiseapp/" + nav_close;
        File fobj = new File(fpath);
        Bitmap bitmapClose = BitmapLoader.loadBitmap(fobj.getAbsolutePath());
        // Resizing happens only when the zoom differs from 1, with a requested size of the
        // bitmap's own width and height times the zoom; a 40x40 icon at zoom 1.5 asks for 60x60.
        if (rootActivity.getZoomScale() != 1) {
            bitmapClose = CommonMethod.scaleBitmap(bitmapClose,
                    bitmapClose.getWidth() * rootActivity.getZoomScale(),
                    bitmapClose.getHeight() * rootActivity.getZoomScale());
        }
        // 閉じるボタン
        ImageView closeButton = new ImageView(getActivity());
        FrameLayout.LayoutParams lparamNavi = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        // END with CENTER_VERTICAL pins the button to the right edge of the bar, its 9-dp right
        // margin scaled through dpBias.
        lparamNavi.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

        margin = (int)(9 * dpBias);
        lparamNavi.rightMargin = margin;
        closeButton.setLayoutParams(lparamNavi);


        closeButton.setImageBitmap(bitmapClose);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving the screen is delegated to the activity with this fragment's tag and
                // "page_back"; the fragment does not pop itself off the back stack.
                rootActivity.navigateTo(tag, "page_back", null);
            }
        });
        navigationFrame.addView(closeButton);
        // 下線
        ImageView image = new ImageView(getActivity());
        // A 1-dp line with bottom gravity draws the divider under the title inside the bar, so it
        // takes no extra row in the list.
        FrameLayout.LayoutParams param =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(1 * dpBias));
        param.gravity = Gravity.BOTTOM;
        image.setLayoutParams(param);
        image.setBackgroundColor(Color.rgb(0xe0, 0xe0, 0xe0));  // #e0e0e0
        navigationFrame.addView(image);
        // The bar is appended only once it is complete, which makes it the first child of
        // mainFrame.
        mainFrame.addView(navigationFrame);

        // 説明文
        TextView descriptionText =   new TextView(getActivity());
        // Full width, so the text wraps inside the 20-dp side padding set below rather than being
        // centred as one block by its gravity.
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionParams.gravity = Gravity.CENTER_HORIZONTAL;
        margin = (int)(24*dpBias);
        descriptionParams.topMargin = margin;
        descriptionText.setLayoutParams(descriptionParams);
        descriptionText.setTextSize(14 * rootActivity.getZoomScale());
        descriptionText.setTextColor(Color.rgb(34, 34, 34));


        margin = (int)(20*dpBias);
        descriptionText.setPadding(margin,0,margin,0);
        descriptionText.setTypeface(Typeface.DEFAULT);
        // This extra 6 dp of line spacing is converted straight from displayMetrics, without the
        // zoom and scaleFactor2 correction that dpBias applies.
        descriptionText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics), 1.0f);


        descriptionText.setText(getResources().getString( R.string.text_body_mycar_maintenance_history));
        mainFrame.addView(descriptionText);
        // 履歴ボタン
        ImageView historyButton = new ImageView(getActivity());
        LinearLayout.LayoutParams historyParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Right-aligned with a 10-dp right margin. Every date frame below uses the same right
        // margin and this button's bitmap width, so the six date columns line up under it.
        historyParam.gravity = Gravity.END;

        margin = (int)(10 * dpBias);
        historyParam.rightMargin = margin;
        margin = (int)(32 *dpBias);
        historyParam.topMargin = margin;
        historyButton.setLayoutParams(historyParam);

        // Set from the history button bitmap after any zoom scaling and then reused as the fixed
        // width of all six date frames; it must be assigned before the first row is built.
        int imageWidth = 0;
        String history_button = "history_button.png";
        bmp1 = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(getContext()).getImageDirectory() + "gnote/" + history_button).getAbsolutePath());
        if (rootActivity.getZoomScale() != 1) {
            bmp1 = CommonMethod.scaleBitmap(bmp1, bmp1.getWidth() * rootActivity.getZoomScale(), bmp1.getHeight() * rootActivity.getZoomScale());
        }
        imageWidth = bmp1.getWidth();
        historyButton.setImageBitmap(bmp1);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // クリック時の処理なし
            }
        });
        mainFrame.addView(historyButton);

        // 水平線
        image = new ImageView(getActivity());
        // A 1-dp divider placed 5 dp below the history button, separating it from the first row.
        LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(1 * dpBias));
        margin = (int)(5 * dpBias);
        lineParam.topMargin = margin;
        image.setLayoutParams(lineParam);
        image.setBackgroundColor(Color.rgb(0xe0, 0xe0, 0xe0));  // #e0e0e0
        mainFrame.addView(image);

        // First row: a white FrameLayout of rowHeight that layers three children by gravity and
        // margins, with the item icon at the left, its title beside it and a date frame at the
        // right.
        FrameLayout fframe1 = new FrameLayout(getActivity());
        LinearLayout.LayoutParams fframe1param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
        fframe1.setLayoutParams(fframe1param);
        fframe1.setBackgroundColor(Color.rgb(255, 255, 255));

        // ６種のアイコン開始

        String iconpath = "";
        String icon_washer = "icon-washer.png";
        // Holds the same image directory as basepath; each row loads its item icon from the gnote/
        // folder under it.
        iconpath =  AppSettings.getInstance(getContext()).getImageDirectory();
        fpath = iconpath + "gnote/" + icon_washer;
        fobj = new File(fpath);
        bmp1 = BitmapLoader.loadBitmap(fobj.getAbsolutePath());

        if( rootActivity.getZoomScale() != (float)1.0 ){
            bmp1 = CommonMethod.scaleBitmap(bmp1,
                    bmp1.getWidth() * rootActivity.getZoomScale(), bmp1.getHeight() * rootActivity.getZoomScale());
        }
        ImageView washer_icon = new ImageView(getActivity());
        margin = (int)(10 * dpBias);
        FrameLayout.LayoutParams iparam = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // The item icon sits 10 dp from the left edge and is centred vertically within the row's
        // height.
        iparam.leftMargin = margin;
        iparam.gravity = Gravity.CENTER_VERTICAL;
        washer_icon.setLayoutParams(iparam);
        washer_icon.setImageBitmap(bmp1);
        fframe1.addView(washer_icon);
        // 洗車
        TextView title8 = new TextView(getActivity());
        FrameLayout.LayoutParams  tp = new FrameLayout.LayoutParams  (FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        tp.gravity = Gravity.CENTER_VERTICAL;
        // The title starts past the icon: its left margin is the icon bitmap's width plus 15 dp.
        // With a 60 px icon and dpBias 2 that is 90 px, leaving 10 px (5 dp) after the icon, which
        // itself spans 20 to 80 px. This has to read bmp1 before it is reused for the calendar
        // icon.
        margin = bmp1.getWidth() + 15 * dpBias;
        tp.leftMargin = margin;
        title8.setLayoutParams(tp);
        title8.setTextSize(12 * rootActivity.getZoomScale());
        title8.setTextColor(Color.rgb(51, 51, 51));
        title8.setTypeface(Typeface.DEFAULT_BOLD);
        title8.setText(getResources().getString(R.string.text_washer_service_mycar));
        fframe1.addView(title8);
        // 日付
        FrameLayout dateFrame = new FrameLayout(getActivity());
        // Fixed to imageWidth, so the date column has the same width in every row whatever the
        // date text's length.
        FrameLayout.LayoutParams dparam =
                new FrameLayout.LayoutParams(imageWidth, FrameLayout.LayoutParams.WRAP_CONTENT );
        margin = (int)(10 * dpBias);
        dparam.rightMargin = margin;
        dparam.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        dateFrame.setLayoutParams(dparam);

        // カレンダーアイコン
        String icon_unregsitered = "history_unregistered.png";
        // All six rows show this same file as the calendar icon when no date is stored, but each
        // row loads and scales its own bitmap from it.
        fpath = basepath + "gnote/" + icon_unregsitered;
        File unregisteredFile = new File(fpath);
        washerImage = new ImageView(getActivity());
        FrameLayout.LayoutParams dateParam =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        // The icon and the date text are both centred in the date frame, on the same spot; only
        // one of them is visible at a time, chosen from the stored date below.
        dateParam.gravity = Gravity.CENTER;
        washerImage.setLayoutParams(dateParam);
        bmp1 = BitmapLoader.loadBitmap(unregisteredFile.getAbsolutePath());
        if( rootActivity.getZoomScale() != (float)1.0 ){
            bmp1 = CommonMethod.scaleBitmap(bmp1,
                    bmp1.getWidth() * rootActivity.getZoomScale(), bmp1.getHeight() * rootActivity.getZoomScale());
        }
        washerImage.setImageBitmap(bmp1);
        // カレンダーアイコン  -- クリック
        washerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard is raised before the dialog opens, so further taps on any row do
                // nothing until refreshItem lowers it. The icon passes an empty value, so the
                // dialog gets no MAINTENANCE_DAY.
                if( ! dialogOpen ) {
                    dialogOpen = true;
                    String key = "DATE_WASHER_MYCAR_" + carId;
                    showMaintenanceDialog(key ,"" );

                }
            }
        });


        dateFrame.addView(washerImage);


        // 洗車日付
        washerText = new TextView(getActivity());
        FrameLayout.LayoutParams date1Param =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        date1Param.gravity = Gravity.CENTER;

        washerText.setLayoutParams(date1Param);
        washerText.setTextSize(13 * rootActivity.getZoomScale());
        washerText.setTextColor(Color.rgb(51, 51, 51));
        washerText.setTypeface(Typeface.DEFAULT_BOLD);

        // 日付 -- クリック
        washerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the shown date passes its current text, which is the stored value, so
                // the dialog receives that date as MAINTENANCE_DAY.
                if( ! dialogOpen ) {
                    dialogOpen = true;
                    String key = "DATE_WASHER_MYCAR_" + carId;
                    showMaintenanceDialog(key ,washerText.getText().toString() );
                }
            }
        });

        dateFrame.addView(washerText);
        fframe1.addView(dateFrame);
        // 洗車 -- データを読み込み表示
        String maintenance_day_washer = "DATE_WASHER_MYCAR_" + carId ;
        // The key must match the one built in the tap handlers so the dialog and refreshItem act
        // on the same stored value. equals is called on the result, so getMaintenanceDate must not
        // return null here.
        String washerDate = AppSettings.getInstance(getContext()).getMaintenanceDate(maintenance_day_washer);
        // An empty value shows the calendar icon and removes the text from layout with GONE; any
        // other value becomes the text, and the icon is hidden instead.
        if( washerDate.equals("")) {
            washerImage.setVisibility(View.VISIBLE);
            washerText.setVisibility(View.GONE);
        } else {
            washerImage.setVisibility(View.GONE);
            washerText.setText(washerDate);
            washerText.setVisibility(View.VISIBLE);
        }

        mainFrame.addView(fframe1);

        // 水平線
        ImageView hr1 = new ImageView(getActivity());
        // Two 1-dp lines close each row, the second 5 dp below the first, which leaves a gap
        // framed by a line on either side before the next row; only the last row gets a single
        // line.
        LinearLayout.LayoutParams hr1param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(1 * dpBias));
        hr1.setLayoutParams(hr1param);
        hr1.setBackgroundColor(Color.rgb(224, 224, 224));  // #e0e0e0
        mainFrame.addView(hr1);
        // 水平線
        hr1 = new ImageView(getActivity());
        hr1param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(1 * dpBias));
        hr1param.topMargin = (int)(5 * dpBias);

        hr1.setLayoutParams(hr1param);
        hr1.setBackgroundColor(Color.rgb(224, 224, 224));  // #e0e0e0
        mainFrame.addView(hr1);

        // フレーム2
        FrameLayout fframe2 = new FrameLayout(getActivity());
        // The second row repeats the first row's layout with the DATE_WIPER_MYCAR_ key; its title
        // offset again follows its own icon's width.
        fframe2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        fframe2.setBackgroundColor(Color.rgb(255, 255, 255));
        String icon_wiper = "icon-wiper.png";
        fpath = iconpath + "gnote/" + icon_wiper;
        fobj = new File(fpath);
        bmp1 = BitmapLoader.loadBitmap(fobj.getAbsolutePath());
        if( rootActivity.getZoomScale() != (float)1.0 ){
            bmp1 = CommonMethod.scaleBitmap(bmp1,
                    bmp1.getWidth() * rootActivity.getZoomScale(), bmp1.getHeight() * rootActivity.getZoomScale());
        }
        ImageView wupper_icon = new ImageView(getActivity());
        margin = (int)(10 * dpBias);
        FrameLayout.LayoutParams icon2param = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        icon2param.leftMargin = margin;
        icon2param.gravity = Gravity.CENTER_VERTICAL;
        wupper_icon.setLayoutParams(icon2param);
        wupper_icon.setImageBitmap(bmp1);
        fframe2.addView(wupper_icon);
        // ワイパーブレード
        TextView title9 = new TextView(getActivity());
        FrameLayout.LayoutParams  tp2 = new FrameLayout.LayoutParams  (FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        tp2.gravity = Gravity.CENTER_VERTICAL;
        margin = bmp1.getWidth() + 15 * dpBias;
        tp2.leftMargin = margin;
        title9.setLayoutParams(tp2);
        title9.setTextSize(12 * rootActivity.getZoomScale());
        title9.setTextColor(Color.rgb(51, 51, 51));
        title9.setTypeface(Typeface.DEFAULT_BOLD);
        title9.setText(getResources().getString(R.string.text_wiper_service_mycar));
        fframe2.addView(title9);
        // 日付
        FrameLayout dateFrame2 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams ddparam =
                new FrameLayout.LayoutParams(imageWidth, FrameLayout.LayoutParams.WRAP_CONTENT );
        margin = (int)(10 * dpBias);
        ddparam.rightMargin = margin;
        ddparam.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        dateFrame2.setLayoutParams(ddparam);

        // カレンダーアイコン
        wiperImage = new ImageView(getActivity());
        FrameLayout.LayoutParams dateWiperParam =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        dateWiperParam.gravity = Gravity.CENTER;
        wiperImage.setLayoutParams(dateWiperParam);
        bmp1 = BitmapLoader.loadBitmap(unregisteredFile.getAbsolutePath());
        if( rootActivity.getZoomScale() != (float)1.0 ){
            bmp1 = CommonMethod.scaleBitmap(bmp1,
                    bmp1.getWidth() * rootActivity.getZoomScale(), bmp1.getHeight() * rootActivity.getZoomScale());
        }
        wiperImage.setImageBitmap(bmp1);


        // カレンダーアイコン  -- クリック
        wiperImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( ! dialogOpen ) {
                    dialogOpen = true;
                    String key = "DATE_WIPER_MYCAR_" + carId;
                    // Like every calendar icon tap, this opens the dialog with the key alone,
                    // since the empty value is dropped from the bundle.
                    showMaintenanceDialog(key ,"" );
                }
            }
        });
        dateFrame2.addView(wiperImage);
        // 日付
        wiperText = new TextView(getActivity());
        FrameLayout.LayoutParams wdateParam =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        wdateParam.gravity = Gravity.CENTER;

        wiperText.setLayoutParams(wdateParam);
        wiperText.setTextSize(13 * rootActivity.getZoomScale());
        wiperText.setTextColor(Color.rgb(51, 51, 51));
        wiperText.setTypeface(Typeface.DEFAULT_BOLD);

        // 日付 -- クリック
        wiperText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( ! dialogOpen ) {
                    dialogOpen = true;
                    String key = "DATE_WIPER_MYCAR_" + carId;
                    showMaintenanceDialog(key ,wiperText.getText().toString() );
                }
            }
        });

        dateFrame2.addView(wiperText);
        fframe2.addView(dateFrame2);
        // ワイパー -- データを読み込み表示
        String maintenance_day_wiper = "DATE_WIPER_MYCAR_" + carId ;
        // Initial state of the second row: calendar icon when nothing is stored under this car's
        // wiper key, otherwise the date text.
        String wiperDate = AppSettings.getInstance(getContext()).getMaintenanceDate(maintenance_day_wiper);
        if(wiperDate.equals("") ) {
            wiperImage.setVisibility(View.VISIBLE);
            wiperText.setVisibility(View.GONE);
        } else {
            wiperImage.setVisibility(View.GONE);
            wiperText.setText(wiperDate);
            wiperText.setVisibility(View.VISIBLE);
        }

        mainFrame.addView(fframe2);
        // 水平線
        hr1 = new ImageView(getActivity());
        hr1param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(1 * dpBias));
        hr1.setLayoutParams(hr1param);
        hr1.setBackgroundColor(Color.rgb(224, 224, 224));  // #e0e0e0
        mainFrame.addView(hr1);
        // 水平線
        hr1 = new ImageView(getActivity());
        hr1param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(1 * dpBias));
        hr1param.topMargin = (int)(5 * dpBias);
        hr1.setLayoutParams(hr1param);
        hr1.setBackgroundColor(Color.rgb(224, 224, 224));  // #e0e0e0
        mainFrame.addView(hr1);
        // フレーム3
        FrameLayout fframe3 = new FrameLayout(getActivity());
        // The third row follows the same pattern under the DATE_ENGINE_OIL_MYCAR_ key.
        fframe3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        fframe3.setBackgroundColor(Color.rgb(255, 255, 255));
        String icon_engineoil = "icon-engineoil.png";
        fpath = iconpath + "gnote/" + icon_engineoil;
        fobj = new File(fpath);
        bmp1 = BitmapLoader.loadBitmap(fobj.getAbsolutePath());
        if( rootActivity.getZoomScale() != (float)1.0 ){
            bmp1 = CommonMethod.scaleBitmap(bmp1,
                    bmp1.getWidth() * rootActivity.getZoomScale(), bmp1.getHeight() * rootActivity.getZoomScale());
        }
        ImageView engineoil_icon = new ImageView(getActivity());
        margin = (int)(10 * dpBias);
        FrameLayout.LayoutParams icon3param = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        icon3param.leftMargin = margin;
        icon3param.gravity = Gravity.CENTER_VERTICAL;
        engineoil_icon.setLayoutParams(icon3param);
        engineoil_icon.setImageBitmap(bmp1);
        fframe3.addView(engineoil_icon);
        //エンジンオイル
        TextView title10 = new TextView(getActivity());
        FrameLayout.LayoutParams  tp3 = new FrameLayout.LayoutParams  (FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        tp3.gravity = Gravity.CENTER_VERTICAL;
        // Offset from this row's own icon, recomputed because each icon file may have a different
        // width.
        margin = bmp1.getWidth() + 15 * dpBias;
        tp3.leftMargin = margin;
        title10.setLayoutParams(tp3);
        title10.setTextSize(12 * rootActivity.getZoomScale());
        title10.setTextColor(Color.rgb(51, 51, 51));
        title10.setTypeface(Typeface.DEFAULT_BOLD);
        title10.setText(getResources().getString(R.string.text_engineoil_service_mycar));
        fframe3.addView(title10);
        // 日付
        FrameLayout dateFrame3 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams dddparam =
                new FrameLayout.LayoutParams( imageWidth, FrameLayout.LayoutParams.WRAP_CONTENT );
        margin = (int)(10 * dpBias);
        dddparam.rightMargin = margin;
        dddparam.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        dateFrame3.setLayoutParams(dddparam);
        // カレンダーアイコン
        engineOilImage = new ImageView(getActivity());
        FrameLayout.LayoutParams dateEngineOilParam =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        dateEngineOilParam.gravity = Gravity.CENTER;
        engineOilImage.setLayoutParams(dateEngineOilParam);
        bmp1 = BitmapLoader.loadBitmap(unregisteredFile.getAbsolutePath());
        if( rootActivity.getZoomScale() != (float)1.0 ){
            bmp1 = CommonMethod.scaleBitmap(bmp1,
                    bmp1.getWidth() * rootActivity.getZoomScale(), bmp1.getHeight() * rootActivity.getZoomScale());
        }
        engineOilImage.setImageBitmap(bmp1);


        // カレンダーアイコン  -- クリック
        engineOilImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( ! dialogOpen ) {
                    dialogOpen = true;
                    String key = "DATE_ENGINE_OIL_MYCAR_" + carId;
                    showMaintenanceDialog(key,"");
                }
            }
        });

        dateFrame3.addView(engineOilImage);
        // 日付
        engineOilText = new TextView(getActivity());
        FrameLayout.LayoutParams date3Param =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        date3Param.gravity = Gravity.CENTER;

        engineOilText.setLayoutParams(date3Param);
        engineOilText.setTextSize(13 * rootActivity.getZoomScale());
        engineOilText.setTextColor(Color.rgb(51, 51, 51));
        engineOilText.setTypeface(Typeface.DEFAULT_BOLD);
        // 日付 -- クリック
        engineOilText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( ! dialogOpen ) {
                    dialogOpen = true;
                    String key = "DATE_ENGINE_OIL_MYCAR_" + carId;
                    // The displayed date is sent back to the dialog exactly as shown, without
                    // reformatting.
                    showMaintenanceDialog(key,engineOilText.getText().toString());
                }
            }
        });

        dateFrame3.addView(engineOilText);
        fframe3.addView(dateFrame3);
        // エンジンオイル -- データを読み込み表示
        String maintenance_day_engineOil = "DATE_ENGINE_OIL_MYCAR_" + carId ;
        // The same toggle as the earlier rows, driven by this car's engine oil key.
        String engineDate = AppSettings.getInstance(getContext()).getMaintenanceDate(maintenance_day_engineOil);
        if( engineDate.equals("") ) {
            engineOilImage.setVisibility(View.VISIBLE);
            engineOilText.setVisibility(View.GONE);
        } else {
            engineOilImage.setVisibility(View.GONE);
            engineOilText.setText(engineDate);
            engineOilText.setVisibility(View.VISIBLE);
        }


        mainFrame.addView(fframe3);

        // 水平線
        hr1 = new ImageView(getActivity());
        hr1param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(1 * dpBias));
        hr1.setLayoutParams(hr1param);
        hr1.setBackgroundColor(Color.rgb(224, 224, 224));  // #e0e0e0
        mainFrame.addView(hr1);
        // 水平線
        hr1 = new ImageView(getActivity());
        hr1param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(1 * dpBias));
        hr1param.topMargin = (int)(5 * dpBias);
        hr1.setLayoutParams(hr1param);
        hr1.setBackgroundColor(Color.rgb(224, 224, 224));  // #e0e0e0
        mainFrame.addView(hr1);
        // フレーム4
        FrameLayout fframe4 = new FrameLayout(getActivity());
        // The fourth row uses the DATE_OIL_FILTER_MYCAR_ key; none of the six prefixes begins
        // another one, so refreshItem cannot confuse it with the engine oil row.
        fframe4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        fframe4.setBackgroundColor(Color.rgb(255, 255, 255));
        String icon_oilfilter = "icon-oilfilter.png";
        fpath = iconpath + "gnote/" + icon_oilfilter;
        fobj = new File(fpath);
        bmp1 = BitmapLoader.loadBitmap(fobj.getAbsolutePath());
        if( rootActivity.getZoomScale() != (float)1.0 ){
            bmp1 = CommonMethod.scaleBitmap(bmp1,
                    bmp1.getWidth() * rootActivity.getZoomScale(), bmp1.getHeight() * rootActivity.getZoomScale());
        }
        ImageView oilfilter_icon = new ImageView(getActivity());
        margin = (int)(10 * dpBias);
        FrameLayout.LayoutParams icon4param = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        icon4param.leftMargin = margin;
        icon4param.gravity = Gravity.CENTER_VERTICAL;
        oilfilter_icon.setLayoutParams(icon4param);
        oilfilter_icon.setImageBitmap(bmp1);
        fframe4.addView(oilfilter_icon);
        // オイルフィルター
        TextView title11 = new TextView(getActivity());
        FrameLayout.LayoutParams  tp4 = new FrameLayout.LayoutParams  (FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        tp4.gravity = Gravity.CENTER_VERTICAL;
        margin = bmp1.getWidth() + 15 * dpBias;
        tp4.leftMargin = margin;
        title11.setLayoutParams(tp4);
        title11.setTextSize(12 * rootActivity.getZoomScale());
        title11.setTextColor(Color.rgb(51, 51, 51));
        title11.setTypeface(Typeface.DEFAULT_BOLD);
        title11.setText(getResources().getString(R.string.text_oilfilter_service_mycar));
        fframe4.addView(title11);
        // 日付
        FrameLayout dateFrame4 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams dateparam4 =
                new FrameLayout.LayoutParams(imageWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        margin = (int)(10 * dpBias);
        dateparam4.rightMargin = margin;
        // Same placement as the other date frames; gravity flags combine with OR, so their order
        // here does not matter.
        dateparam4.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        dateFrame4.setLayoutParams(dateparam4);
        // カレンダーアイコン
        oilFilterImage = new ImageView(getActivity());
        FrameLayout.LayoutParams dateOilFilterParam =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        dateOilFilterParam.gravity = Gravity.CENTER;
        oilFilterImage.setLayoutParams(dateOilFilterParam);
        bmp1 = BitmapLoader.loadBitmap(unregisteredFile.getAbsolutePath());
        if( rootActivity.getZoomScale() != (float)1.0 ){
            bmp1 = CommonMethod.scaleBitmap(bmp1,
                    bmp1.getWidth() * rootActivity.getZoomScale(), bmp1.getHeight() * rootActivity.getZoomScale());
        }
        oilFilterImage.setImageBitmap(bmp1);

        // カレンダーアイコン  -- クリック
        oilFilterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( ! dialogOpen ) {
                    dialogOpen = true;
                    String key = "DATE_OIL_FILTER_MYCAR_" + carId;
                    showMaintenanceDialog(key ,"" );
                }
            }
        });
        dateFrame4.addView(oilFilterImage);
        // 日付
        oilFilterText = new TextView(getActivity());
        FrameLayout.LayoutParams date4Param =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        date4Param.gravity = Gravity.CENTER;

        oilFilterText.setLayoutParams(date4Param);
        oilFilterText.setTextSize(13 * rootActivity.getZoomScale());
        oilFilterText.setTextColor(Color.rgb(51, 51, 51));
        oilFilterText.setTypeface(Typeface.DEFAULT_BOLD);
        // 日付 -- クリック
        oilFilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( ! dialogOpen ) {
                    dialogOpen = true;
                    String key = "DATE_OIL_FILTER_MYCAR_" + carId;
                    showMaintenanceDialog(key ,oilFilterText.getText().toString() );

                }
            }
        });

        dateFrame4.addView(oilFilterText);
        fframe4.addView(dateFrame4);
        // オイルフィルター -- データを読み込み表示
        String maintenance_day_oilFilter = "DATE_OIL_FILTER_MYCAR_" + carId ;
        // Initial state of the oil filter row, read once during the build; later changes arrive
        // through refreshItem.
        String oilFilterDate = AppSettings.getInstance(getContext()).getMaintenanceDate(maintenance_day_oilFilter);
        if(oilFilterDate.equals("") ) {
            oilFilterImage.setVisibility(View.VISIBLE);
            oilFilterText.setVisibility(View.GONE);
        } else {
            oilFilterImage.setVisibility(View.GONE);
            oilFilterText.setText(oilFilterDate);
            oilFilterText.setVisibility(View.VISIBLE);
        }


        mainFrame.addView(fframe4);

        // 水平線
        hr1 = new ImageView(getActivity());
        hr1param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(1 * dpBias));
        hr1.setLayoutParams(hr1param);
        hr1.setBackgroundColor(Color.rgb(224, 224, 224));  // #e0e0e0
        mainFrame.addView(hr1);
        // 水平線
        hr1 = new ImageView(getActivity());
        hr1param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(1 * dpBias));
        hr1param.topMargin = (int)(5 * dpBias);
        hr1.setLayoutParams(hr1param);
        hr1.setBackgroundColor(Color.rgb(224, 224, 224));  // #e0e0e0
        mainFrame.addView(hr1);

        // フレーム5
        FrameLayout fframe5 = new FrameLayout(getActivity());
        // The fifth row follows the same pattern under the DATE_BATTERY_MYCAR_ key.
        fframe5.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        fframe5.setBackgroundColor(Color.rgb(255, 255, 255));
        String icon_battery = "icon-battery.png";
        fpath = iconpath + "gnote/" + icon_battery;
        fobj = new File(fpath);
        bmp1 = BitmapLoader.loadBitmap(fobj.getAbsolutePath());
        if( rootActivity.getZoomScale() != (float)1.0 ){
            bmp1 = CommonMethod.scaleBitmap(bmp1,
                    bmp1.getWidth() * rootActivity.getZoomScale(), bmp1.getHeight() * rootActivity.getZoomScale());
        }
        ImageView battery_icon = new ImageView(getActivity());
        margin = (int)(10 * dpBias);
        FrameLayout.LayoutParams icon5param = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        icon5param.leftMargin = margin;
        icon5param.gravity = Gravity.CENTER_VERTICAL;
        battery_icon.setLayoutParams(icon5param);
        battery_icon.setImageBitmap(bmp1);
        fframe5.addView(battery_icon);
        // バッテリー
        TextView title12 = new TextView(getActivity());
        FrameLayout.LayoutParams  tp5 = new FrameLayout.LayoutParams  (FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        tp5.gravity = Gravity.CENTER_VERTICAL;
        margin = bmp1.getWidth() + 15 * dpBias;
        tp5.leftMargin = margin;
        title12.setLayoutParams(tp5);
        title12.setTextSize(12 * rootActivity.getZoomScale());
        title12.setTextColor(Color.rgb(51, 51, 51));
        title12.setTypeface(Typeface.DEFAULT_BOLD);
        title12.setText(getResources().getString(R.string.text_battery_service_mycar));
        fframe5.addView(title12);
        // 日付
        FrameLayout dateFrame5 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams dateparam5 =
                new FrameLayout.LayoutParams(imageWidth, FrameLayout.LayoutParams.WRAP_CONTENT );
        margin = (int)(10 * dpBias);
        dateparam5.rightMargin = margin;
        dateparam5.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        dateFrame5.setLayoutParams(dateparam5);


        // カレンダーアイコン
        batteryImage = new ImageView(getActivity());
        FrameLayout.LayoutParams dateBatteryParam =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        dateBatteryParam.gravity = Gravity.CENTER;
        batteryImage.setLayoutParams(dateBatteryParam);
        bmp1 = BitmapLoader.loadBitmap(unregisteredFile.getAbsolutePath());
        if( rootActivity.getZoomScale() != (float)1.0 ){
            bmp1 = CommonMethod.scaleBitmap(bmp1,
                    bmp1.getWidth() * rootActivity.getZoomScale(), bmp1.getHeight() * rootActivity.getZoomScale());
        }
        batteryImage.setImageBitmap(bmp1);



        // カレンダーアイコン  -- クリック
        batteryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( ! dialogOpen ) {
                    dialogOpen = true;
                    String key = "DATE_BATTERY_MYCAR_" + carId;
                    showMaintenanceDialog(key ,"" );
                }
            }
        });

        dateFrame5.addView(batteryImage);
        // 日付
        batteryText = new TextView(getActivity());
        FrameLayout.LayoutParams date5Param =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        date5Param.gravity = Gravity.CENTER;

        batteryText.setLayoutParams(date5Param);
        batteryText.setTextSize(13 * rootActivity.getZoomScale());
        batteryText.setTextColor(Color.rgb(51, 51, 51));
        batteryText.setTypeface(Typeface.DEFAULT_BOLD);
        // 日付 -- クリック
        batteryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( ! dialogOpen ) {
                    dialogOpen = true;
                    String key = "DATE_BATTERY_MYCAR_" + carId;
                    showMaintenanceDialog(key ,batteryText.getText().toString() );
                }
            }
        });

        dateFrame5.addView(batteryText);
        fframe5.addView(dateFrame5);
        // バッテリー -- データを読み込み表示
        String maintenance_day_battery = "DATE_BATTERY_MYCAR_" + carId ;
        // Initial state of the battery row from this car's stored date.
        String batteryDate = AppSettings.getInstance(getContext()).getMaintenanceDate(maintenance_day_battery);
        if( batteryDate.equals("") ) {
            batteryImage.setVisibility(View.VISIBLE);
            batteryText.setVisibility(View.GONE);
        } else {
            batteryImage.setVisibility(View.GONE);
            batteryText.setText(batteryDate);
            batteryText.setVisibility(View.VISIBLE);
        }


        mainFrame.addView(fframe5);

        // 水平線
        hr1 = new ImageView(getActivity());
        hr1param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(1 * dpBias));
        hr1.setLayoutParams(hr1param);
        hr1.setBackgroundColor(Color.rgb(224, 224, 224));  // #e0e0e0
        mainFrame.addView(hr1);
        // 水平線
        hr1 = new ImageView(getActivity());
        hr1param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(1 * dpBias));
        hr1param.topMargin = (int)(5 * dpBias);
        hr1.setLayoutParams(hr1param);
        hr1.setBackgroundColor(Color.rgb(224, 224, 224));  // #e0e0e0
        mainFrame.addView(hr1);
        // フレーム6
        FrameLayout fframe6 = new FrameLayout(getActivity());
        // The sixth and last row uses the DATE_AIR_FILTER_MYCAR_ key.
        fframe6.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        fframe6.setBackgroundColor(Color.rgb(255, 255, 255));
        String icon_airfilter = "icon-airfilter.png";
        fpath = iconpath + "gnote/" + icon_airfilter;
        fobj = new File(fpath);
        bmp1 = BitmapLoader.loadBitmap(fobj.getAbsolutePath());
        if( rootActivity.getZoomScale() != (float)1.0 ){
            bmp1 = CommonMethod.scaleBitmap(bmp1,
                    bmp1.getWidth() * rootActivity.getZoomScale(), bmp1.getHeight() * rootActivity.getZoomScale());
        }
        ImageView airfilter_icon = new ImageView(getActivity());
        margin = (int)(10 * dpBias);
        FrameLayout.LayoutParams icon6param = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        icon6param.leftMargin = margin;
        icon6param.gravity = Gravity.CENTER_VERTICAL;
        airfilter_icon.setLayoutParams(icon6param);
        airfilter_icon.setImageBitmap(bmp1);
        fframe6.addView(airfilter_icon);
        //エアフィルター
        TextView title13 = new TextView(getActivity());
        FrameLayout.LayoutParams  tp6 = new FrameLayout.LayoutParams  (FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        tp6.gravity = Gravity.CENTER_VERTICAL;
        margin = bmp1.getWidth() + 15 * dpBias;
        tp6.leftMargin = margin;
        title13.setLayoutParams(tp6);
        title13.setTextSize(12 * rootActivity.getZoomScale());
        title13.setTextColor(Color.rgb(51, 51, 51));
        title13.setTypeface(Typeface.DEFAULT_BOLD);
        title13.setText(getResources().getString(R.string.text_airfilter_service_mycar));
        fframe6.addView(title13);
        // 日付
        FrameLayout dateFrame6 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams dateparam6 =
                new FrameLayout.LayoutParams( imageWidth, FrameLayout.LayoutParams.WRAP_CONTENT );
        margin = (int)(10 * dpBias);
        dateparam6.rightMargin = margin;
        dateparam6.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        dateFrame6.setLayoutParams(dateparam6 );
        // カレンダーアイコン
        airFilterImage = new ImageView(getActivity());
        FrameLayout.LayoutParams dateAirFilterParam =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        dateAirFilterParam.gravity = Gravity.CENTER;
        airFilterImage.setLayoutParams(dateAirFilterParam);
        bmp1 = BitmapLoader.loadBitmap(unregisteredFile.getAbsolutePath());
        if( rootActivity.getZoomScale() != (float)1.0 ){
            bmp1 = CommonMethod.scaleBitmap(bmp1,
                    bmp1.getWidth() * rootActivity.getZoomScale(), bmp1.getHeight() * rootActivity.getZoomScale());
        }
        airFilterImage.setImageBitmap(bmp1);

        // カレンダーアイコン  -- クリック
        airFilterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( ! dialogOpen ) {
                    dialogOpen = true;
                    String key = "DATE_AIR_FILTER_MYCAR_" + carId;
                    showMaintenanceDialog(key ,"" );
                }
            }
        });
        dateFrame6.addView(airFilterImage);
        // 日付
        airFilterText = new TextView(getActivity());
        FrameLayout.LayoutParams date6Param =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        date6Param.gravity = Gravity.CENTER;

        airFilterText.setLayoutParams(date6Param);
        airFilterText.setTextSize(13 * rootActivity.getZoomScale());
        airFilterText.setTextColor(Color.rgb(51, 51, 51));
        airFilterText.setTypeface(Typeface.DEFAULT_BOLD);
        // 日付 -- クリック
        airFilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( ! dialogOpen ) {
                    dialogOpen = true;
                    String key = "DATE_AIR_FILTER_MYCAR_" + carId;
                    showMaintenanceDialog(key ,airFilterText.getText().toString() );
                }
            }
        });

        dateFrame6.addView(airFilterText);
        fframe6.addView(dateFrame6);
        // エアフィルター -- データを読み込み表示
        String maintenance_day_airFilter = "DATE_AIR_FILTER_MYCAR_" + carId ;
        // Initial state of the air filter row; showing the text before setting it has the same
        // effect as the other rows, since both happen before the next draw.
        String airFilterDate = AppSettings.getInstance(getContext()).getMaintenanceDate(maintenance_day_airFilter);
        if(airFilterDate.equals("") ) {
            airFilterImage.setVisibility(View.VISIBLE);
            airFilterText.setVisibility(View.GONE);
        } else {
            airFilterImage.setVisibility(View.GONE);
            airFilterText.setVisibility(View.VISIBLE);
            airFilterText.setText(airFilterDate);
        }


        mainFrame.addView(fframe6);
        // 水平線
        hr1 = new ImageView(getActivity());
        // The list ends with a single line rather than the pair that separates rows.
        hr1param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(1 * dpBias));
        hr1.setLayoutParams(hr1param);
        hr1.setBackgroundColor(Color.rgb(224, 224, 224));  // #e0e0e0
        mainFrame.addView(hr1);



    }

    /**
     * アイテム更新
     * 　key 項目キー
     */
    public void refreshItem(String key){

            // "DATE_WASHER_MYCAR"で始まるkey
            if( key.startsWith("DATE_WASHER_MYCAR")) {
                // Dispatches on the key's prefix, not on an exact match, so the row on screen is
                // updated with whatever is stored under the full key; for example
                // "DATE_BATTERY_MYCAR_7" reaches the battery branch. A key matching no prefix
                // changes no row.
                String maintenanceDate = AppSettings.getInstance(getContext()).getMaintenanceDate(key);
                // 保存値無し
                if((maintenanceDate.equals("") )) {
                    washerImage.setVisibility(View.VISIBLE);
                    washerText.setVisibility(View.GONE);
                } else {
                    // 保存値あり
                    washerImage.setVisibility(View.GONE);
                    washerText.setText(maintenanceDate);
                    washerText.setVisibility(View.VISIBLE);
                }
            } else if(key.startsWith("DATE_WIPER_MYCAR")) { // "DATE_WIPER_MYCAR"で始まるkey
                // Same toggle as in the build: an empty stored value brings back the calendar
                // icon, anything else replaces it with the date text.
                String maintenanceDate = AppSettings.getInstance(getContext()).getMaintenanceDate(key);
                if(maintenanceDate.equals("")) {
                    // 保存値無し
                    wiperImage.setVisibility(View.VISIBLE);
                    wiperText.setVisibility(View.GONE);
                } else {
                    wiperImage.setVisibility(View.GONE);
                    wiperText.setText(maintenanceDate);
                    wiperText.setVisibility(View.VISIBLE);
                }
            } else if(key.startsWith("DATE_ENGINE_OIL_MYCAR")) { // "DATE_ENGINE_OIL_MYCAR"で始まるkey
                String maintenanceDate = AppSettings.getInstance(getContext()).getMaintenanceDate(key);
                // equals is called on the stored value, so a null result would throw before the
                // row is touched.
                if((maintenanceDate.equals(""))) {
                    // 保存値無し
                    engineOilImage.setVisibility(View.VISIBLE);
                    engineOilText.setVisibility(View.GONE);
                } else {
                    engineOilImage.setVisibility(View.GONE);
                    engineOilText.setText(maintenanceDate);
                    engineOilText.setVisibility(View.VISIBLE);
                }
            } else if(key.startsWith("DATE_OIL_FILTER_MYCAR")) { // "DATE_OIL_FILTER_MYCAR"で始まるkey
                String maintenanceDate = AppSettings.getInstance(getContext()).getMaintenanceDate(key);
                if((maintenanceDate.equals("") )) {
                    // 保存値無し
                    oilFilterImage.setVisibility(View.VISIBLE);
                    oilFilterText.setVisibility(View.GONE);
                } else {
                    oilFilterImage.setVisibility(View.GONE);
                    oilFilterText.setText(maintenanceDate);
                    oilFilterText.setVisibility(View.VISIBLE);
                }
            } else if(key.startsWith("DATE_BATTERY_MYCAR")) { // "DATE_BATTERY_MYCAR"で始まるkey
                String maintenanceDate = AppSettings.getInstance(getContext()).getMaintenanceDate(key);
                // Re-reading from AppSettings, rather than taking a value from the caller, keeps
                // the row in step with what was actually stored.
                if((maintenanceDate.equals(""))) {
                    // 保存値無し
                    batteryImage.setVisibility(View.VISIBLE);
                    batteryText.setVisibility(View.GONE);
                } else {
                    batteryImage.setVisibility(View.GONE);
                    batteryText.setText(maintenanceDate);
                    batteryText.setVisibility(View.VISIBLE);
                }
            }else if(key.startsWith("DATE_AIR_FILTER_MYCAR")) { // "DATE_AIR_FILTER_MYCAR"で始まるkey
                String maintenanceDate = AppSettings.getInstance(getContext()).getMaintenanceDate(key);
                // 保存値無し
                if((maintenanceDate.equals(""))) {
                    airFilterImage.setVisibility(View.VISIBLE);
                    airFilterText.setVisibility(View.GONE);
                } else {
                    // 保存値あり
                    airFilterImage.setVisibility(View.GONE);
                    // The text is shown before it is set, as in the build; the order does not
                    // change what is drawn.
                    airFilterText.setVisibility(View.VISIBLE);
                    airFilterText.setText(maintenanceDate);
                }
            }
        // Lowered after every call, whether or not a prefix matched, which allows date taps on
        // every row again.
        dialogOpen = false;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag is set before anything else because the close button's navigation and the error
        // logging in run() both use it.
        tag = "MyCarMaintenanceHistoryFragment";


        // The cast ties this fragment to a RootActivityImpl host; the scale, navigation and
        // loading dialog calls throughout need it.
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // Computed once here and shared by all six rows; for example a scale of 1200 gives 156 px.
        rowHeight = (int)(rootActivity.getScale() * 0.13);


        Bundle bundle;

        // The fragment must be created with an arguments bundle; without one getArguments returns
        // null and the next line throws.
        bundle = this.getArguments();
        // A missing CAR_ID gives an empty id, so every key becomes just its prefix, such as
        // DATE_WASHER_MYCAR_.
        carId= bundle.getString("CAR_ID","");
        // POSITION defaults to 0 when absent and is stored on the activity's retryCount field.
        rootActivity.retryCount = bundle.getInt("POSITION");
        // Shown here and hidden only by the task that run() posts after the rows are built.
        rootActivity.setLoadingDialog(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        // A fresh start inflates the layout and starts the build, and so does a restore that has
        // no view yet.
        if( savedInstanceState == null || rootView == null ) {
            // Layoutをinflate
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_maintenance_history, null);

            // The inflated root is light grey (#f2f2f2), while each row paints itself white.
            rootView.setBackgroundColor(Color.rgb(0xf2, 0xf2, 0xf2));  // #f2f2f2

            // The build is deferred: a new thread runs run(), which sleeps and then posts
            // buildHistoryViews to the main thread, so this method returns the still-empty layout
            // straight away.
            Thread thread = new Thread(this);
            thread.start();

        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Emptying and dropping rootView makes the next onCreateView inflate and build again, and
        // makes a build that is still pending skip its work.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroyView();
    }
    @Override
    public void onResume(){
        super.onResume();
        // Each resume re-applies shared host state: it clears the pending flag, sets left icon
        // state 3 and right icon state 4 on homeFragment with the matching click listeners, and
        // hides the content fragment.
        if( rootActivity != null ) {
            rootActivity.clearPendingFlag();

            if (rootActivity.homeFragment != null) {
                rootActivity.homeFragment.setLeftIconState(3);
                rootActivity.homeFragment.setLeftClickListener(3);
                rootActivity.homeFragment.setRightIconState(4);
                rootActivity.homeFragment.setRightClickListener(4);
            }
            // The content fragment is hidden only when one exists, keeping this screen in view.
            if (rootActivity.contentFragment != null) {
                rootActivity.setContentFragmentVisible(false);
            }
        }
    }

    /**
     * thread処理
     */
    @Override
    public void run() {
        // Only the wait happens on this worker thread; all view work is posted to the main thread,
        // because views may only be touched there.
        try{
            Thread.sleep(700);
            // A Handler bound to the main looper runs the posted task on the UI thread after the
            // 700 ms sleep.
            final Handler handler = new Handler(Looper.getMainLooper());
            // メインスレッドで実行する処理
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // rootView may have been nulled by onDestroyView while the thread slept; in
                    // that case nothing is built, but the loading dialog is still turned off.
                    if (rootView != null) {
                        buildHistoryViews();
                    }
                    rootActivity.setLoadingDialog(false);
                    // Navigation is disabled only while homeFragment exists.
                    if( rootActivity != null && rootActivity.homeFragment != null ) {
                        rootActivity.setNavigationEnabled(false);
                    }
                }
            });
        }catch (Exception e){
            // Any exception, including an interrupt during the sleep, is logged under the
            // fragment's tag, and in that case no build task is posted.
            SentryLogcatAdapter.e(tag, "Exception occurred:", e);
        }



    }



}
