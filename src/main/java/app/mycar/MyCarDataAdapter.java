/*
 * Builds one card page per car for a pager: each page shows the car image, rows of labels and
 * values, an inspection-date box, and history, reservation and close buttons. Rows are placed by
 * absolute top margins computed as fractions of activity.getScale(). When the car has a user rank,
 * every row below the image moves down so the extra rank row fits. Pages are cached by position in
 * viewCache while attached. The image, car and clickLocked fields are shared by all pages, and the
 * image listeners read and write them through the adapter.
 */
package app.mycar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.settings.CarInfoList;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.BasePagerAdapter;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.ViewPager;

public class MyCarDataAdapter extends BasePagerAdapter {

    /**
     * Same object as activity; the constructor casts it to RootActivityImpl, so any other Context
     * throws ClassCastException there.
     */
    Context context;
    private LayoutInflater inflater;
    /**
     * Raw list of CarInfoList items, held by reference rather than copied; the page count and
     * every click handler read it by position.
     */
    ArrayList cars;
    RootActivityImpl activity;

    /**
     * Overwritten by each instantiateItem call, so it names the car of the page built last; the
     * click handlers read cars.get(position) instead, which keeps them tied to their own page.
     */
    CarInfoList car;
    DisplayMetrics metrics;
    /**
     * Scratch bitmap reused for each asset load in instantiateItem and by
     * DeleteImageConfirmListener; after a page is built it holds the close-button bitmap, not the
     * car image.
     */
    Bitmap image;
    final String screenName = "CustomMyCarDataAdapter";
    /**
     * Maps position to page view while that page is attached: filled at the end of instantiateItem
     * and cleared in destroyItem.
     */
    SparseArray viewCache = new SparseArray();
    /**
     * One flag for the whole adapter: once a tap on the history, reservation or close button sets
     * it, taps on any of those buttons on any page return early while it stays true.
     */
    boolean clickLocked = false;
    /**
     * Holds the dialog fragment most recently shown by a close button.
     */
    MyCarDialogFragment dialog;

    public MyCarDataAdapter(Context c, ArrayList cars) {
        this.context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cars = cars;
        activity = (RootActivityImpl)context;
        this.metrics = activity.getResources().getDisplayMetrics();
    }

    @Override
    public int getCount() {
        return cars.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // 常にページを作り直す
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = inflater.inflate(R.layout.custom_mycar_data, container, false);
        FrameLayout background         = view.findViewById(R.id.frame_backgroup);
        FrameLayout card               = view.findViewById(R.id.frame_card_mycar);
        CardView slide                 = view.findViewById(R.id.frame_slide_mycar);
        ImageView noimg                = view.findViewById(R.id.img_noimage);
        FrameLayout document           = view.findViewById(R.id.frame_document);
        ImageView button_history       = view.findViewById(R.id.img_button_history);
        ImageView button_reservation   = view.findViewById(R.id.img_button_reservation);
        ImageView button_close         = view.findViewById(R.id.img_button_close);

        view.setTag(position);

        car = (CarInfoList) cars.get(position);
        // Pixel thickness of the divider lines: one dip converted by display density, times the
        // zoom, divided by scaleFactor2, then truncated. With density 3.0, zoom 1.0 and
        // scaleFactor2 1.5 this gives 2 px; any result below 1 truncates to 0.
        int sw = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) * activity.getZoomScale() / activity.scaleFactor2);
        FrameLayout.LayoutParams layoutParams;

        // backgroundカスタマイズ
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // All margins here are fractions of activity.getScale(); with a scale of 1000 px the
        // background starts 50 px down.
        layoutParams.topMargin = (int) (activity.getScale() * 0.05);
        background.setBackgroundColor(Color.rgb(238, 238, 238));
        background.setLayoutParams(layoutParams);

        // mycar_data_cardカスタマイズ
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        card.setLayoutParams(layoutParams);

        // mycar_data_slideカスタマイズ
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        slide.setLayoutParams(layoutParams);

        // noimageカスタマイズ
        File imgFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "gnote/mycardate_noimage.png");
        image = BitmapLoader.loadBitmap(imgFile.getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            image = CommonMethod.scaleBitmap(image, image.getWidth() * activity.getZoomScale(), image.getHeight() * activity.getZoomScale());
        }
        // The image fills the width and is 0.59 of the scale tall, which is why the first divider
        // below it sits at 0.59.
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.getScale() * 0.59));
        noimg.setLayoutParams(layoutParams);
        noimg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        noimg.setImageBitmap(image);
        // 画像の読み込み
        String imgUrl = (AppSettings.getInstance(context).getCarImageUrl(((CarInfoList) cars.get(position)).getLatestResource()));
        if (imgUrl != null && ! imgUrl.equals("")){ // 選択した画像があるとき
            // Glide draws the scaled placeholder until the chosen image arrives, then replaces it
            // center-cropped; skipMemoryCache(false) keeps the memory cache in use. The
            // BitmapDrawable wraps the bitmap held in image at this moment, so later reassignments
            // of the field do not change it.
            RequestBuilder glide = Glide.with(context).load(imgUrl).skipMemoryCache(false);                          //  glideオブジェクト作成
            ((RequestBuilder) ((RequestBuilder) glide.centerCrop()).placeholder(new BitmapDrawable(context.getResources(), image))).into(noimg);       // noimageを代わりの画像に指定
        }
        // A tap opens the image picker screen for this car, passing its latest resource id as
        // CAR_ID.
        noimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("CAR_ID", ((CarInfoList)cars.get(position)).getLatestResource());
                activity.navigateTo(screenName, "pick_car_image", bundle);
            }
        });
        // The listener keeps this adapter, position and view so the confirm step can reset the
        // same page's image.
        noimg.setOnLongClickListener(new ImageLongClickListener(this, position, noimg));

        // ランク表示
        if (!car.getUserRank().equals("")) {
            // The rank row is added only when the rank string is non-empty. Its solid divider at
            // 0.59 takes the place of the one the maker section would otherwise draw there. Label
            // and value share top margin 0.61; the label is placed by its left margin and the
            // value is pushed right by Gravity.RIGHT.
            ImageView line1 = new ImageView(activity.getApplicationContext());
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, sw);
            layoutParams.topMargin = (int)(activity.getScale() * 0.59);
            line1.setLayoutParams(layoutParams);
            line1.setBackgroundColor(Color.rgb(211, 211, 211));
            slide.addView(line1);
            TextView rank1 = new TextView(activity.getApplicationContext());
            rank1.setText(activity.getResources().getString(R.string.mycar_data_car_user_rank));
            rank1.setTextColor(Color.rgb(55, 55, 55));
            rank1.setTextSize(14 * activity.getZoomScale());
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.topMargin = (int)(activity.getScale() * 0.61);
            layoutParams.leftMargin = (int)(activity.getScale() * 0.05);
            rank1.setLayoutParams(layoutParams);
            slide.addView(rank1);
            TextView rank2 = new TextView(activity.getApplicationContext());
            rank2.setText(car.getUserRank());
            rank2.setTextColor(Color.rgb(55, 55, 55));
            rank2.setTextSize(14 * activity.getZoomScale());
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.topMargin = (int)(activity.getScale() * 0.61);
            layoutParams.rightMargin = (int)(activity.getScale() * 0.05);
            rank2.setLayoutParams(layoutParams);
            slide.addView(rank2);
        }

        // メーカー
        ImageView line2 = new ImageView(activity.getApplicationContext());
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, sw);
        // Without a rank row, this maker divider is the first line under the image and is solid.
        // With one, it becomes dotted and moves from 0.59 to 0.68, e.g. 590 px to 680 px at scale
        // 1000; each later row shifts by 0.09 or 0.10 in the same way.
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int)(activity.getScale() * 0.59);
        }else{
            layoutParams.topMargin = (int)(activity.getScale() * 0.68);
        }
        // Dividers are inset 0.035 of the scale on each side while text sits 0.05 in, so the lines
        // reach slightly past the text.
        layoutParams.leftMargin = (int)(activity.getScale() * 0.035);
        layoutParams.rightMargin = (int)(activity.getScale() * 0.035);

        line2.setLayoutParams(layoutParams);
        if(car.getUserRank().equals("")){
            line2.setBackgroundColor(Color.rgb(211, 211, 211));
        }else{
            line2.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        }
        slide.addView(line2);
        TextView maker1 = new TextView(activity.getApplicationContext());
        maker1.setText(activity.getResources().getString(R.string.mycar_data_car_maker));
        maker1.setTextColor(Color.rgb(55, 55, 55));
        maker1.setTextSize(14 * activity.getZoomScale());
        // Each label sits 0.02 of the scale below its divider, e.g. divider at 0.59 and label at
        // 0.61.
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int)(activity.getScale() * 0.61);
        }else{
            layoutParams.topMargin = (int)(activity.getScale() * 0.7);
        }
        layoutParams.leftMargin = (int)(activity.getScale() * 0.05);
        maker1.setLayoutParams(layoutParams);
        slide.addView(maker1);
        TextView maker2 = new TextView(activity.getApplicationContext());
        maker2.setText(car.getCarMaker());
        maker2.setTextColor(Color.rgb(55, 55, 55));
        maker2.setTextSize(14 * activity.getZoomScale());
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.RIGHT;
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int)(activity.getScale() * 0.61);
        }else{
            layoutParams.topMargin = (int)(activity.getScale() * 0.7);
        }
        layoutParams.rightMargin = (int)(activity.getScale() * 0.05);
        maker2.setLayoutParams(layoutParams);
        slide.addView(maker2);

        // 品名
        ImageView line3 = new ImageView(activity.getApplicationContext());
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, sw);
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int)(activity.getScale() * 0.68);
        }else{
            layoutParams.topMargin = (int)(activity.getScale() * 0.77);
        }
        layoutParams.leftMargin = (int)(activity.getScale() * 0.035);
        layoutParams.rightMargin = (int)(activity.getScale() * 0.035);
        line3.setLayoutParams(layoutParams);
        line3.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        slide.addView(line3);
        TextView name1 = new TextView(activity.getApplicationContext());
        name1.setText(activity.getResources().getString(R.string.mycar_data_car_name));
        name1.setTextColor(Color.rgb(55, 55, 55));
        name1.setTextSize(14 * activity.getZoomScale());
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int)(activity.getScale() * 0.7);
        }else{
            layoutParams.topMargin = (int)(activity.getScale() * 0.79);
        }
        layoutParams.leftMargin = (int)(activity.getScale() * 0.05);
        name1.setLayoutParams(layoutParams);
        slide.addView(name1);
        TextView name2 = new TextView(activity.getApplicationContext());
        name2.setText(car.getCarName());
        name2.setTextColor(Color.rgb(55, 55, 55));
        name2.setTextSize(14 * activity.getZoomScale());
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.RIGHT;
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int)(activity.getScale() * 0.7);
        }else{
            layoutParams.topMargin = (int)(activity.getScale() * 0.79);
        }
        layoutParams.rightMargin = (int)(activity.getScale() * 0.05);
        name2.setLayoutParams(layoutParams);
        slide.addView(name2);

        // 初年度
        ImageView line4 = new ImageView(activity.getApplicationContext());
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, sw);
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int)(activity.getScale() * 0.77);
        }else{
            layoutParams.topMargin = (int)(activity.getScale() * 0.86);
        }
        layoutParams.leftMargin = (int)(activity.getScale() * 0.035);
        layoutParams.rightMargin = (int)(activity.getScale() * 0.035);
        line4.setLayoutParams(layoutParams);
        line4.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        slide.addView(line4);
        TextView date1 = new TextView(activity.getApplicationContext());
        date1.setText(activity.getResources().getString(R.string.mycar_data_regis_fisrt_date));
        date1.setTextColor(Color.rgb(55, 55, 55));
        date1.setTextSize(14 * activity.getZoomScale());
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int)(activity.getScale() * 0.79);
        }else{
            layoutParams.topMargin = (int)(activity.getScale() * 0.88);
        }
        layoutParams.leftMargin = (int)(activity.getScale() * 0.05);
        date1.setLayoutParams(layoutParams);
        slide.addView(date1);
        TextView date2 = new TextView(activity.getApplicationContext());
        date2.setText(car.getCarRegistFirstDate());
        date2.setTextColor(Color.rgb(55, 55, 55));
        date2.setTextSize(14 * activity.getZoomScale());
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.RIGHT;
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int)(activity.getScale() * 0.79);
        }else{
            layoutParams.topMargin = (int)(activity.getScale() * 0.88);
        }
        layoutParams.rightMargin = (int)(activity.getScale() * 0.05);
        date2.setLayoutParams(layoutParams);
        slide.addView(date2);

        // 車両番号
        ImageView line5 = new ImageView(activity.getApplicationContext());
        // This divider shifts by 0.10 rather than 0.09 when a rank row is present (0.86 to 0.96),
        // and the rows after it follow that larger offset.
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, sw);
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int)(activity.getScale() * 0.86);
        }else{
            layoutParams.topMargin = (int)(activity.getScale() * 0.96);
        }
        layoutParams.leftMargin = (int)(activity.getScale() * 0.035);
        layoutParams.rightMargin = (int)(activity.getScale() * 0.035);
        line5.setLayoutParams(layoutParams);
        line5.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        slide.addView(line5);
        TextView number1 = new TextView(activity.getApplicationContext());
        number1.setText(activity.getResources().getString(R.string.mycar_data_car_number));
        number1.setTextColor(Color.rgb(55, 55, 55));
        number1.setTextSize(14 * activity.getZoomScale());
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int)(activity.getScale() * 0.88);
        }else{
            layoutParams.topMargin = (int)(activity.getScale() * 0.98);
        }
        layoutParams.leftMargin = (int)(activity.getScale() * 0.05);
        number1.setLayoutParams(layoutParams);
        slide.addView(number1);
        TextView number2 = new TextView(activity.getApplicationContext());
        number2.setText(car.getCarNumber());
        number2.setTextColor(Color.rgb(55, 55, 55));
        number2.setTextSize(14 * activity.getZoomScale());
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.RIGHT;
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int)(activity.getScale() * 0.88);
        }else{
            layoutParams.topMargin = (int)(activity.getScale() * 0.98);
        }
        layoutParams.rightMargin = (int)(activity.getScale() * 0.05);
        number2.setLayoutParams(layoutParams);
        slide.addView(number2);

        // mycar_data_documentカスタマイズ
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.getScale() * 0.11));
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int)(activity.getScale() * 0.96);
        }else{
            layoutParams.topMargin = (int)(activity.getScale() * 1.06);
        }
        layoutParams.leftMargin = (int)(activity.getScale() * 0.035);
        layoutParams.rightMargin = (int)(activity.getScale() * 0.035);
        document.setLayoutParams(layoutParams);
        document.setBackground(activity.getResources().getDrawable(R.drawable.border_mycar_document));
        // 車検
        TextView inspec = new TextView(activity.getApplicationContext());
        // Joins year, month and day exactly as the car returns them with Japanese year/month/day
        // markers; no padding or formatting is applied here.
        inspec.setText("車検満了日  " + car.getInspectionYear() + "年" + car.getInspectionMonth() + "月" + car.getInspectionDay() + "日");
        inspec.setTextColor(Color.rgb(218, 44, 45));
        inspec.setTypeface(null, Typeface.BOLD);
        inspec.setTextSize(14 * activity.getZoomScale());
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        inspec.setLayoutParams(layoutParams);
        document.addView(inspec);

        // img_button_historyカスタマイズ
        imgFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "gnote/mycardate_button_history.png");
        image = BitmapLoader.loadBitmap(imgFile.getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            image = CommonMethod.scaleBitmap(image, image.getWidth() * activity.getZoomScale(), image.getHeight() * activity.getZoomScale());
        }
        // The history and reservation buttons sit at the bottom-left and bottom-right, with top
        // margin 1.1 (1.2 with a rank row) placing them below the inspection box and 0.04 of the
        // scale below them.
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int) (activity.getScale() * 1.1);
        }else{
            layoutParams.topMargin = (int) (activity.getScale() * 1.2);
        }
        layoutParams.leftMargin = (int) (activity.getScale() * 0.035);
        layoutParams.bottomMargin = (int) (activity.getScale() * 0.04);

        button_history.setLayoutParams(layoutParams);
        button_history.setImageBitmap(image);
        button_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is checked and set before any work, so a second fast tap on this or
                // another locked button does nothing.
                if(clickLocked){
                    return;
                }
                clickLocked = true;
                Bundle bundle = new Bundle();
                // The car id and POSITION both come from this page's position, so they match even
                // if a neighbouring page's button is tapped.
                bundle.putString("CAR_ID", ((CarInfoList)cars.get(position)).getLatestResource());
                bundle.putInt("POSITION", position);
                // The history screen receives the car's latest resource id as CAR_ID plus this
                // page's POSITION.
                activity.navigateTo(screenName, "move_history_car", bundle);
            }
        });

        // img_button_reservationカスタマイズ
        imgFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "gnote/mycardate_button_reservation.png");
        image = BitmapLoader.loadBitmap(imgFile.getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            image = CommonMethod.scaleBitmap(image, image.getWidth() * activity.getZoomScale(), image.getHeight() * activity.getZoomScale());
        }
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        if(car.getUserRank().equals("")){
            layoutParams.topMargin = (int) (activity.getScale() * 1.1);
        }else{
            layoutParams.topMargin = (int) (activity.getScale() * 1.2);
        }
        layoutParams.rightMargin = (int) (activity.getScale() * 0.035);
        layoutParams.bottomMargin = (int) (activity.getScale() * 0.04);
        button_reservation.setLayoutParams(layoutParams);
        button_reservation.setImageBitmap(image);
        button_reservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickLocked){
                    return;
                }
                clickLocked = true;
                // Builds the reservation address from the configured URL plus the member id and
                // user car id. If the URL already has a query (contains "?") and no "&members",
                // the parameters are joined with "&", e.g. reserve?shop=1 becomes
                // reserve?shop=1&members=M&cars=C; otherwise they are appended after "?".
                String oldAddress = activity.appConfig2.getReservationUrl();
                String address;
                if (oldAddress.contains("?") && !oldAddress.contains("&members")) {
                    address = oldAddress + "&members=" + activity.memberInfo.getMemberId() + "&cars=" + ((CarInfoList) cars.get(position)).getUserCarId();
                } else {
                    address = oldAddress + "?members=" + activity.memberInfo.getMemberId() + "&cars=" + ((CarInfoList) cars.get(position)).getUserCarId();
                }
                // The address goes to the activity's openMyCarPage rather than through navigateTo
                // like the other buttons.
                activity.openMyCarPage(address);
            }
        });

        // img_button_closeカスタマイズ
        imgFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "beacon/pop_close_dots.png");
        image = BitmapLoader.loadBitmap(imgFile.getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            image = CommonMethod.scaleBitmap(image, image.getWidth() * activity.getZoomScale(), image.getHeight() * activity.getZoomScale());
        }
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        button_close.setLayoutParams(layoutParams);
        button_close.setImageBitmap(image);

        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickLocked){
                    return;
                }
                clickLocked = true;
                // The dialog gets the user car id under lowercase car_id, not the latest resource
                // id used under CAR_ID elsewhere, together with the position.
                Bundle bundle = new Bundle();
                bundle.putString("car_id", ((CarInfoList)cars.get(position)).getUserCarId());
                bundle.putInt("position", position);
                FragmentTransaction fm = activity.getSupportFragmentManager().beginTransaction();
                dialog = MyCarDialogFragment.newInstance();
                dialog.setArguments(bundle);
                dialog.show(fm, "Tag");
            }
        });

        // The view is added to the container and also returned as the key object that
        // isViewFromObject compares against.
        container.addView(view);
        viewCache.put(position, view);   // cacheに登録

        return view;
    }



    @Override
    public float getPageWidth(int position) {
        // Returns 0.92 for every position, so all pages share one width fraction whichever car
        // they show.
        return 0.92f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, and the container must be the app's
        // ViewPager class or the cast throws ClassCastException. Removing the cache entry keeps
        // viewCache limited to attached pages.
        View view = (View)object;
        ViewPager pager = (ViewPager)container;
        pager.removeView(view);
        viewCache.remove(position);
    }

}
