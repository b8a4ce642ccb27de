/*
 * Shows the detail card for one menu item. onCreate finds the item in the shared data store by the
 * category and menu ids in the fragment arguments. onCreateView inflates the layout, sets a wood
 * background, creates the image loader and calls buildContent. buildContent stacks the title,
 * separator lines, main image, body text, allergy/topping text and phone rows into a bordered
 * vertical layout inside the scroll view. The main image arrives later through onImageLoaded, and
 * link taps in the text arrive through onLinkClick, which opens a web screen. onCreate has to run
 * before onCreateView, because buildContent reads activity, displayMetrics and menuItem.
 */
package jp.gartador.rakuen.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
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

import app.settings.FavoriteStore;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.CustomLinkMovementMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

//
//メニュー詳細フラグメント
//
public class MenuDetailFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback, CustomLinkMovementMethod.OnLinkClickListener {

    /**
     * Set in onCreate; supplies the display metrics and the resources for the background
     * BitmapDrawable.
     */
    Resources resources = null;
    //  画像ダウンロード・Bitmap変換用
    PalletImageLoader imageAccessor = null;
    //  画像表示領域
    ImageView mainImage = null;
    /**
     * Computed in buildContent before the image is requested. It sets the image view's height and
     * is also the height limit that onImageLoaded scales to.
     */
    int imageHeight;
    //  表示データ
    int menuId;
    int categoryId;
    /**
     * Stays null when the category index is out of range or no item carries the menu id.
     * buildContent reads it without a check.
     */
    FavoriteStore.NewsItem menuItem = null;
    Date startDate = null;
    Date endDate = null;

    /**
     * Cached once in onCreate; every scale, zoom and navigation value below comes from it.
     */
    RootActivityImpl activity;

    /**
     * Kept between onCreateView calls so the card is not rebuilt; onDestroy nulls it so the next
     * onCreateView builds again.
     */
    RelativeLayout rootView;

    DisplayMetrics displayMetrics;

    // メイン画像コールバック
    @Override
    public void onImageLoaded(Bitmap bitmap, String targetUrl) {
        // The loader reports the target "maintenance" to switch screens instead of drawing. This
        // check comes before the bitmap null check, so navigation happens even with no bitmap.
        if (targetUrl.equals("maintenance")) {
            // メンテナンスモードで画面遷移
            callback.navigateTo(tag, "maintenance", null);
            return;
        }

        if (bitmap == null) {
            return;
        }
        // Fits the bitmap inside 86% of the activity scale (truncated to int) by imageHeight,
        // keeping the aspect ratio. Example: scale 1000 gives 860; a 1720x600 bitmap with
        // imageHeight 400 gives scaleX 0.5 and scaleY 0.667, so min 0.5 makes it 860x300.
        float scaleX = (float)((int)(this.activity.getScale() *0.86)) / bitmap.getWidth();
        float scaleY = (float)this.imageHeight / bitmap.getHeight();
        float scale = Math.min(scaleX, scaleY);
        // A zero factor comes from a zero target width or zero imageHeight. Skipping the resize in
        // that case shows the bitmap at its own size instead of making an empty one.
        if (scale != 0) {
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
        }

        // onDestroy nulls the field, so an image that arrives after destroy is dropped here.
        ImageView mainImage = this.mainImage;
        if (mainImage != null) {
            mainImage.setImageBitmap(bitmap);
        }
    }

    // 部品を組み立てる
    private void buildContent() {
        // The card goes into news_detail_frame, which sits inside scrollView1 of the
        // fragment_news_detail layout.
        ViewGroup main_frame = ((ScrollView) this.rootView.findViewById(R.id.scrollView1)).findViewById(R.id.news_detail_frame);

        // A pixel factor for fixed margins: density 2 and zoom 1.5 give 3, so a margin of 10
        // becomes 30 px.
        float scale = this.activity.getDensity() * this.activity.getZoomScale();
        //ここにviewを追加する
        LinearLayout design_layout = new LinearLayout(getActivity());
        design_layout.setBackgroundColor(Color.WHITE);
        design_layout.setBackgroundResource(R.drawable.frame_border);
        design_layout.setOrientation(LinearLayout.VERTICAL);

        // 5dp converted to pixels, divided by scaleFactor2, then multiplied by zoom. It becomes
        // the card's left and right margins.
        float mergin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.displayMetrics);
        mergin = mergin / this.activity.scaleFactor2 * this.activity.getZoomScale();

        // The same conversion for a 200dp image area. Example: density 2 gives 400 px;
        // scaleFactor2 of 2 and zoom 1 give 200.
        this.imageHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, this.displayMetrics) / this.activity.scaleFactor2 *this.activity.getZoomScale());
        int sm_mergin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.displayMetrics) / this.activity.scaleFactor2 *this.activity.getZoomScale());
        // Body text size in sp, truncated; zoom 1.5 gives 18.
        int txt_size = (int)(12 * this.activity.getZoomScale());

        //タイトル表示エリア
        TextView title_text = new TextView(getActivity());
        title_text.setTextSize((int)(17 * this.activity.getZoomScale()));
        title_text.setTypeface(null, Typeface.BOLD);
        title_text.setTextColor(Color.rgb(0x44, 0x44, 0x44));
        title_text.setText(this.menuItem.getTitle());

        LinearLayout.LayoutParams title_text_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        title_text_params.setMargins(sm_mergin, sm_mergin, sm_mergin, 0);
        title_text.setLayoutParams(title_text_params);
        design_layout.addView(title_text);

        //境界線1
        Bitmap line = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "common/common_line.png").getAbsolutePath());;
        // The line is rescaled only when zoomed: stretched to the full activity scale width, with
        // its height multiplied by zoom. The same bitmap is reused as the separator in every phone
        // row.
        if(this.activity.getZoomScale() != 1.0f) {
            line = CommonMethod.scaleBitmap(line, this.activity.getScale(), line.getHeight() * this.activity.getZoomScale());
        }
        ImageView line1 = new ImageView(getActivity());
        line1.setImageBitmap(line);
        line1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The view is 1 px tall whatever the bitmap height, and FIT_CENTER shrinks the line into
        // it.
        LinearLayout.LayoutParams line1_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        line1_params.topMargin = (int)(10 * scale);
        line1_params.bottomMargin = (int)(10 * scale);
        line1.setLayoutParams(line1_params);
        design_layout.addView(line1);

        //イメージ表示エリア
        this.mainImage = new ImageView(getActivity());
        this.mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mainImage.setBackgroundColor(Color.WHITE);
        this.activity.getZoomScale();
        // The image is requested only for a positive id. Otherwise the white image view stays
        // empty but still takes imageHeight of space.
        if(this.menuItem.getImageId() > 0) {
            String img_id = String.valueOf(this.menuItem.getImageId());
            String imgURL = img_id;
            // The use_image_v2023_api string chooses the request form: "1" sends the bare id, and
            // anything else sends "id=" plus the id. The bare id is passed as the second argument
            // either way.
            if (!this.activity.getString(R.string.use_image_v2023_api).equals("1")) {
                imgURL = "id=" + img_id;
            }

            imageAccessor.loadImage(getActivity(), imgURL, img_id);
        }
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight);
        imgParams.gravity = Gravity.CENTER_HORIZONTAL;
        imgParams.setMargins(sm_mergin, sm_mergin, sm_mergin, sm_mergin);
        mainImage.setLayoutParams(imgParams);
        design_layout.addView(mainImage);

        //境界線
        Bitmap dot_line = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "common/common_dot_line.png").getAbsolutePath());;
        if(this.activity.getZoomScale() != 1.0f) {
            dot_line = CommonMethod.scaleBitmap(dot_line, this.activity.getScale(), dot_line.getHeight() * this.activity.getZoomScale());
        }
        ImageView lin = new ImageView(getActivity());
        lin.setImageBitmap(dot_line);
        lin.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Unlike the first line, this view takes the (possibly zoomed) bitmap's own height.
        LinearLayout.LayoutParams lin_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dot_line.getHeight());
        lin_params.topMargin = (int)(10 * scale);
        lin_params.bottomMargin = (int)(5 * scale);
        lin.setLayoutParams(lin_params);
        design_layout.addView(lin);

        //本文表示エリア
        TextView news_text = new TextView(getActivity());
        // Unlimited lines with no ellipsis, so long text wraps in full inside the scroll view.
        news_text.setTextSize(txt_size);
        news_text.setMaxLines(Integer.MAX_VALUE);
        news_text.setEllipsize(null);
        news_text.setLineSpacing((float) 1.3, (float) 1.3);
        news_text.setTextColor(Color.rgb(0x5b, 0x5b, 0x5b));
        // WEB_URLS turns URLs in the text into link spans, which the movement method set below
        // reports to onLinkClick.
        news_text.setAutoLinkMask(Linkify.WEB_URLS);
        // Content and detail are always shown together, separated by a blank line.
        news_text.setText(this.menuItem.getContent() + "\n\n" + this.menuItem.getDetail());

        LinearLayout.LayoutParams news_text_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        news_text_params.setMargins(sm_mergin, (int)(sm_mergin/2), sm_mergin, 0);
        news_text.setLayoutParams(news_text_params);
        design_layout.addView(news_text);

        // リンクのクリックをこのフラグメントで受け取る
        CustomLinkMovementMethod custom_linkMovementMethod = (CustomLinkMovementMethod) CustomLinkMovementMethod.getInstance();
        custom_linkMovementMethod.setOnLinkClickListener(this);
        news_text.setMovementMethod(custom_linkMovementMethod);

        //アレルギー・トッピング表示エリア
        TextView allergy_text = new TextView(getActivity());
        allergy_text.setTextSize(txt_size);
        allergy_text.setMaxLines(Integer.MAX_VALUE);
        allergy_text.setEllipsize(null);
        allergy_text.setLineSpacing((float) 1.3, (float) 1.3);
        allergy_text.setTextColor(Color.rgb(0x5b, 0x5b, 0x5b));
        allergy_text.setAutoLinkMask(Linkify.WEB_URLS);
        // Builds the text from allergy and topping. Both present gives "egg\ncheese", and one
        // alone gives just that one. If both are empty the view is never added. Both getters must
        // return non-null strings.
        String productDescription = "";
        if(!this.menuItem.getAllergy().equals("")){
            productDescription += this.menuItem.getAllergy();
        }
        if(!this.menuItem.getTopping().equals("") && !this.menuItem.getAllergy().equals("")){
            productDescription += "\n" + this.menuItem.getTopping();
        }else if(!this.menuItem.getTopping().equals("") && this.menuItem.getAllergy().equals("")){
            productDescription += this.menuItem.getTopping();
        }
        if(!productDescription.equals("")){
            allergy_text.setText(productDescription);
            LinearLayout.LayoutParams allergy_text_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            allergy_text_params.setMargins(sm_mergin, sm_mergin * 2, sm_mergin, sm_mergin * 2);
            allergy_text.setLayoutParams(allergy_text_params);
            design_layout.addView(allergy_text);
        }

        // リンクのクリックをこのフラグメントで受け取る
        CustomLinkMovementMethod custom_linkMovementMethod2 = (CustomLinkMovementMethod) CustomLinkMovementMethod.getInstance();
        custom_linkMovementMethod2.setOnLinkClickListener(this);
        allergy_text.setMovementMethod(custom_linkMovementMethod2);

        //電話番号一覧表示エリア
        LinearLayout phone_table = new LinearLayout(getActivity());
        phone_table.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams phone_table_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Offsets are fractions of the activity scale; scale 1000 gives left 11 px and top 10 px.
        phone_table_params.leftMargin = (int)(this.activity.getScale()*0.011);
        phone_table_params.topMargin = (int)(this.activity.getScale()*0.01);
        phone_table.setLayoutParams(phone_table_params);
        // Phone rows appear only when the app-wide menu phone flag is on.
        if(RootActivityImpl.appInfo.isMenuPhoneFlag()) {
            // split with limit 0 drops trailing empty strings, but an empty string still gives
            // [""]. The next check therefore treats "" as no numbers. Example: "03-1,03-2" gives
            // two rows.
            String[] phone_list = this.menuItem.getPhoneNumbers().split(",", 0);
            // The names are read by the same index as the numbers; a number without a name gets
            // an empty name.
            String[] phone_name_list = this.menuItem.getPhoneNames().split(",", 0);
            final int group_num = phone_list.length;
            if (group_num > 0 && !phone_list[0].equals("") && !phone_list[0].isEmpty()) {
                for (int i = 0; i < group_num; i++) {
                    FrameLayout phone_group = new FrameLayout(getActivity());
                    // Each row is a FrameLayout 93% of the scale wide, with its children
                    // overlapping and placed by margins. The separator sits at the top, the index
                    // at 3%, the number at 10%, the call icon at 77% centered vertically, and the
                    // name below at 10%.
                    FrameLayout.LayoutParams phone_group_params = new FrameLayout.LayoutParams((int)(this.activity.getScale() * 0.93), LinearLayout.LayoutParams.WRAP_CONTENT);
                    phone_group.setLayoutParams(phone_group_params);

                    //境界線1
                    ImageView lin1 = new ImageView(getActivity());
                    lin1.setImageBitmap(line);
                    lin1.setScaleType(ImageView.ScaleType.FIT_XY);
                    FrameLayout.LayoutParams lin1_params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lin1.setLayoutParams(lin1_params);
                    phone_group.addView(lin1);

                    // Rows are numbered from 1.
                    int q_num = i + 1;
                    TextView index_text = new TextView(getActivity());
                    index_text.setText(q_num + ".");
                    index_text.setTextSize(txt_size);
                    FrameLayout.LayoutParams index_text_params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    index_text_params.gravity = Gravity.TOP;
                    index_text_params.leftMargin = (int)(this.activity.getScale()*0.03);
                    index_text_params.topMargin = (int)(this.activity.getScale()*0.02);
                    index_text.setLayoutParams(index_text_params);
                    phone_group.addView(index_text);

                    TextView phone_text = new TextView(getActivity());
                    phone_text.setText(phone_list[i]);
                    phone_text.setTextSize(txt_size);
                    phone_text.setTypeface(null, Typeface.BOLD);
                    phone_text.setTextColor(Color.rgb(0x40, 0x40, 0x40));
                    FrameLayout.LayoutParams phone_text_params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    phone_text.setLayoutParams(phone_text_params);
                    phone_text_params.gravity = Gravity.TOP;
                    phone_text_params.leftMargin = (int)(this.activity.getScale()*0.1);
                    phone_text_params.topMargin = (int)(this.activity.getScale()*0.02);
                    phone_group.addView(phone_text);

                    // The call icon is read from disk again for each row and scaled by zoom on
                    // both axes.
                    Bitmap call = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(getActivity()).getImageDirectory() + "menu/menu-detail_call.png").getAbsolutePath());;
                    if(this.activity.getZoomScale() != 1.0f) {
                        call = CommonMethod.scaleBitmap(call, call.getWidth() * this.activity.getZoomScale(), call.getHeight() * this.activity.getZoomScale());
                    }
                    ImageView call_button = new ImageView(getActivity());
                    call_button.setImageBitmap(call);
                    FrameLayout.LayoutParams call_button_params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    call_button.setLayoutParams(call_button_params);
                    call_button_params.gravity = Gravity.CENTER_VERTICAL;
                    call_button_params.leftMargin = (int)(this.activity.getScale()*0.77);
                    call_button.setLayoutParams(call_button_params);
                    phone_group.addView(call_button);

                    // A final copy so each row's click listener dials its own number through the
                    // activity.
                    final String phone_number = phone_list[i];
                    call_button.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.callPhoneNumber(phone_number);
                                }
                            }
                    );

                    TextView phone_text_understand = new TextView(getActivity());
                    phone_text_understand.setText(i < phone_name_list.length ? phone_name_list[i] : "");
                    phone_text_understand.setTextSize(txt_size);
                    // The name is 67% of the scale wide so it wraps before reaching the call icon
                    // at 77%.
                    FrameLayout.LayoutParams phone_text_understand_params = new FrameLayout.LayoutParams((int)(this.activity.getScale()*0.67), LinearLayout.LayoutParams.WRAP_CONTENT);;
                    phone_text_understand_params.gravity = Gravity.TOP;
                    phone_text_understand_params.topMargin = (int)(this.activity.getScale()*0.08);
                    phone_text_understand_params.leftMargin = (int)(this.activity.getScale()*0.1);
                    phone_text_understand_params.bottomMargin = (int)(this.activity.getScale()*0.01);
                    phone_text_understand.setLayoutParams(phone_text_understand_params);
                    phone_group.addView(phone_text_understand);
                    phone_table.addView(phone_group);
                }
            }
        }

        // The phone table is added even when it has no rows.
        design_layout.addView(phone_table);

        design_layout.setPadding(0,0,0,CommonMethod.pxToDp(getActivity(),10));

        // The card is 95% of the activity scale wide and centered, with a top margin of 23 times
        // the pixel factor.
        FrameLayout.LayoutParams design_layout_params = new FrameLayout.LayoutParams((int)(this.activity.getScale()*0.95), LinearLayout.LayoutParams.WRAP_CONTENT);
        design_layout_params.gravity = Gravity.CENTER_HORIZONTAL;
        design_layout_params.topMargin = (int)(23 * scale);
        design_layout_params.leftMargin = design_layout_params.rightMargin = (int)mergin;
        design_layout.setLayoutParams(design_layout_params);
        // ScrollViewに追加
        main_frame.addView(design_layout);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Identifies this screen in every navigateTo call.
        tag = "MenuDetailFragment";

        this.activity = ((RootActivityImpl)getActivity());
        this.resources = getActivity().getResources();
        this.displayMetrics = this.resources.getDisplayMetrics();

        this.activity.homeFragment.setLeftIconState(1);

        Bundle args = getArguments();
        // The arguments must be present; a missing key reads as 0, not -1.
        this.menuId = args.getInt("MENU_ID");
        this.categoryId = args.getInt("CATEGORY_ID");

        ArrayList<FavoriteStore.NewsItem> datalist = null;
        // -1 means no category. The index is checked against the category list size before
        // getMenuList is called.
        if(this.categoryId != -1){
            if(RootActivityImpl.dataStoreQ.getCategoryList().size() > this.categoryId) {
                datalist = RootActivityImpl.dataStoreQ.getMenuList(this.categoryId);
            }
        }

        // Linear search; the first item with a matching menu id wins.
        if(this.menuId != -1) {
            if(datalist != null) {
                for (FavoriteStore.NewsItem item : datalist) {
                    if (item.getMenuId() == this.menuId) {
                        this.menuItem = item;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built when there is no saved state or no view exists yet; otherwise the
        // existing rootView is returned.
        if (savedInstanceState == null || this.rootView == null) {

            // Inflated with no parent; the root is returned to the framework as is.
            this.rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_news_detail, null);

            Bitmap wood = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "common/bg_wood.png").getAbsolutePath());;
            Drawable mDrawableWood = new BitmapDrawable(this.resources, wood);
            // Before API 16 only the deprecated setBackgroundDrawable is available.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.rootView.setBackgroundDrawable(mDrawableWood);
            } else {
                this.rootView.setBackground(mDrawableWood);
            }

            // Created before buildContent because buildContent calls loadImage. Registering this
            // fragment routes results to onImageLoaded.
            this.imageAccessor = new PalletImageLoader(getActivity());
            this.imageAccessor.setCallback(this);

            buildContent();
        }

        return this.rootView;
    }

    @Override
    public void onDestroy(){
        // Clears the image view's background and drops the field, which also makes late image
        // callbacks do nothing.
        if (this.mainImage != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.mainImage.setBackgroundDrawable(null);
            } else {
                this.mainImage.setBackground(null);
            }
            this.mainImage = null;
        }

        if (this.rootView != null) {

            // Removing the children and nulling rootView makes a later onCreateView build the
            // whole card again.
            this.rootView.removeAllViews();
            this.rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        this.activity.callCount = 5;

        if (this.activity != null) {
            // On each resume this clears the activity's pending flag, sets the navigation bar to
            // left state 1 and right state 2 with matching click listeners, and hides the content
            // fragment.
            this.activity.clearPendingFlag();
            NavigationFragment homeFragment = this.activity.homeFragment;
            if (homeFragment != null) {
                homeFragment.setLeftIconState(1);
                this.activity.homeFragment.setLeftClickListener(1);
                this.activity.homeFragment.setRightIconState(2);
                this.activity.homeFragment.setRightClickListener(2);
            }
            if (this.activity.contentFragment != null) {
                this.activity.setContentFragmentVisible(false);
            }

        }
    }

    @Override
    public void onLinkClick(TextView view, Uri url) {
        // Passes the full tapped URL as MOVE_URL together with ACCESS "1" to the move_web screen.
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url.toString());
        bundle.putString("ACCESS", "1");
        callback.navigateTo(tag, "move_web", bundle);
    }
}
