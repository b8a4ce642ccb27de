/*
 * Shows one shop's name, address, phone and category icons, taken from a ShopInfo passed in the
 * arguments under "SHOP". onCreate captures the activity, display metrics, shop and category
 * labels. onCreateView inflates the root once, shows the loading dialog and starts this object on
 * a new thread. That thread's run() waits 500 ms, then posts buildLayout to the main thread, which
 * fills the R.id.navi and R.id.content containers and dismisses the dialog. Later onCreateView
 * calls return the same root without building again. Nav bar and row icons come from the app's
 * image directory, under "ofurosearch/" when activity.couponListReady is set and "omiseapp/"
 * otherwise, and most image and text sizes follow the activity's zoom scale.
 */
package app.fensanor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.settings.ShopInfo;
import app.storage.BitmapLoader;
import app.storage.AppSettings;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * Runnable is implemented so that run() can be handed to a worker Thread from onCreateView.
 */
public class ShopDetailsFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback, Runnable{

    /**
     * Inflated once in onCreateView and returned again on later calls until onDestroy clears it.
     */
    LinearLayout rootView;

    protected RootActivityImpl activity;

    public Bundle arguments;
    protected TextView registeredNaviText;
    /**
     * Scratch references that buildLayout reassigns for each divider, icon and text row it
     * creates; after a build they point at the last ones made.
     */
    ImageView tempImage;
    TextView tempText;
    protected TextView nameText;
    protected TextView categoryText;
    DisplayMetrics displayMetrics;
    /**
     * Read from the arguments in onCreate; buildLayout dereferences it for name, address, phone
     * and category ids, so the "SHOP" entry must be present.
     */
    ShopInfo shop = null;

    /**
     * Labels indexed by category id minus one, so id 1 maps to the first entry and id 13 to the
     * last. In coupon-list mode onCreate replaces this with R.array.ofuro_search_catelogy, and the
     * bounds check in buildLayout uses whichever array is in place.
     */
    public String[] categories = new String[] {
            "リラク・ボディケア",
            "ビューティー",
            "医療",
            "趣味・教育",
            "暮らし・生活",
            "グルメ",
            "お出かけ・レジャー",
            "ショッピング",
            "ビジネス",
            "ファッション",
            "ペット",
            "エンターテーメント",
            "アプリのあるお店"};

    @Override
    public void onImageLoaded(Bitmap bitmap, String imageKey) {
    }

    /**
     * Must run on the main thread after rootView is inflated and shop is set, which run()
     * provides. Builds the nav bar inside R.id.navi, then appends the name block, a divider, the
     * address row, the phone row and the category box to R.id.content, so they appear top to
     * bottom in that order.
     */
    private void buildLayout() {
        FrameLayout naviLayout = rootView.findViewById(R.id.navi);
        LinearLayout contentLayout = rootView.findViewById(R.id.content);
        
        // One dip in pixels, times zoom, divided by scaleFactor2, then truncated. For example,
        // density 2.0, zoom 1.5 and scaleFactor2 1.0 give 3, so the back icon's leftMargin of
        // margin * 7 is 21 px. A product below 1 truncates to 0, which collapses every margin and
        // the divider's height to 0.
        int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getZoomScale() / activity.scaleFactor2);
        File naviBgFile = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_bar_bg.png");
        // couponListReady picks the ofurosearch asset over the omiseapp one; the same switch is
        // repeated for the back, pin and co icons below.
        if (activity.couponListReady) {
            naviBgFile  = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/nav_bar_bg.png");
        }
        Bitmap naviBgBitmap = BitmapLoader.loadBitmap(naviBgFile.getAbsolutePath());
        naviBgBitmap = scaleForDensity(naviBgBitmap);
        BitmapDrawable draw = new BitmapDrawable(getResources() ,naviBgBitmap);
        naviLayout.setBackground(draw);
        registeredNaviText = new TextView(getActivity());
        registeredNaviText.setText(R.string.app_shop_details_registered_navi);
        // The size is truncated to int before use, so zoom 1.3 gives 15 rather than 15.6.
        registeredNaviText.setTextSize((int) (1 * 12 * activity.getZoomScale()));
        registeredNaviText.setBackgroundColor(Color.rgb(255, 255, 255));
        registeredNaviText.setTextColor(Color.rgb(34 ,34 ,34 ));

        FrameLayout.LayoutParams registeredNaviLayout =new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        registeredNaviLayout.gravity = Gravity.CENTER;
        registeredNaviText.setLayoutParams(registeredNaviLayout);

        naviLayout.addView(registeredNaviText);
        // Unlike the bar, pin and co images, the back icon is not passed through scaleForDensity.
        File icoBackFile = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_icon_back.png");
        if (activity.couponListReady) {
            icoBackFile = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/nav_icon_back.png");
        }
        Bitmap icoBackBitmap = BitmapLoader.loadBitmap(icoBackFile.getAbsolutePath());
        ImageView backImageView= new ImageView(getActivity());

        backImageView.setImageBitmap(icoBackBitmap);
        FrameLayout.LayoutParams backImageViewLayout =new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backImageViewLayout.gravity = Gravity.CENTER_VERTICAL;
        backImageViewLayout.leftMargin = margin *7;
        backImageView.setLayoutParams(backImageViewLayout);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands navigation to the activity with this fragment's tag and the "page_back"
                // key.
                activity.navigateTo(tag, "page_back", null);
            }
        });
        naviLayout.addView(backImageView);

        LinearLayout nameLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams nameLayoutParams  = new LinearLayout.LayoutParams(

                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLayoutParams.topMargin = margin *10;
        nameLayoutParams.leftMargin = margin *10;
        nameLayoutParams.bottomMargin = margin *8;
        nameLayout.setLayoutParams(nameLayoutParams);
        nameLayout.setOrientation(LinearLayout.VERTICAL);
        nameLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        nameText = new TextView(getActivity());
        nameText.setText(shop.getName());
        nameText.setTextSize((int) (1 * 20 * activity.getZoomScale()));
        nameText.setTextColor(Color.rgb(34 ,34 ,34 ));
        nameText.setTypeface(null,Typeface.BOLD);
        // nameLayoutParams is shared by nameLayout and nameText, so its margins apply twice: once
        // around the block in contentLayout and again around the text inside the block.
        nameText.setLayoutParams(nameLayoutParams);
        nameLayout.addView(nameText);
        contentLayout.addView(nameLayout);
        // A plain ImageView with a grey background, one margin unit high and inset 20 units on
        // each side, serves as a horizontal rule.
        tempImage = new ImageView(getActivity());
        LinearLayout.LayoutParams tempImageLayoutParams  = new LinearLayout.LayoutParams(

                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (margin*1));
        tempImageLayoutParams.leftMargin = margin *20;
        tempImageLayoutParams.rightMargin = margin *20;
        tempImage.setLayoutParams(tempImageLayoutParams);
        tempImage.setBackgroundColor(Color.rgb(209, 209, 209));
        contentLayout.addView(tempImage);
        LinearLayout pinLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams pinLayoutParams  = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pinLayoutParams.leftMargin = margin *20;
        pinLayout.setLayoutParams(pinLayoutParams);
        pinLayout.setOrientation(LinearLayout.HORIZONTAL);
        File pinImageFile = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/shop_icon-pin.png");
        if (activity.couponListReady) {
            pinImageFile  = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/shop_icon-pin.png");
        }
        Bitmap pinImageBitmap = BitmapLoader.loadBitmap(pinImageFile.getAbsolutePath());
        pinImageBitmap = scaleForDensity(pinImageBitmap);

        // tempImage is reassigned here; the divider stays in contentLayout but the field no longer
        // points at it.
        tempImage = new ImageView(getActivity());
        LinearLayout.LayoutParams tempImageLayoutParams1  = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tempImageLayoutParams1.topMargin = margin *12;
        tempImage.setLayoutParams(tempImageLayoutParams1);
        tempImage.setImageBitmap(pinImageBitmap);
        pinLayout.addView(tempImage);
        tempText = new TextView(getActivity());
        tempText.setText(shop.getAddress());
        tempText.setTextColor(Color.rgb(34 ,34 ,34 ));
        tempText.setTextSize((int) (1 * 14 * activity.getZoomScale()));
        LinearLayout.LayoutParams tempTextLayoutParams1  = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tempTextLayoutParams1.leftMargin = margin *8;
        tempTextLayoutParams1.topMargin = margin *10;
        tempText.setLayoutParams(tempTextLayoutParams1);
        pinLayout.addView(tempText);
        contentLayout.addView(pinLayout);

        LinearLayout coLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams coLayoutParams  = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        coLayoutParams.leftMargin = margin *20;
        coLayout.setLayoutParams(coLayoutParams);
        coLayout.setOrientation(LinearLayout.HORIZONTAL);
        File coImageFile = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/shop_icon-co.png");
        if (activity.couponListReady) {
            coImageFile  = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/shop_icon-co.png");
        }
        Bitmap coImageBitmap = BitmapLoader.loadBitmap(coImageFile.getAbsolutePath());
        coImageBitmap = scaleForDensity(coImageBitmap);
        tempImage = new ImageView(getActivity());
        LinearLayout.LayoutParams tempImageLayoutParams2  = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tempImageLayoutParams2.topMargin = margin *10;
        tempImage.setLayoutParams(tempImageLayoutParams2);
        tempImage.setImageBitmap(coImageBitmap);
        coLayout.addView(tempImage);

        tempText= new TextView(getActivity());
        tempText.setText(this.shop.getPhone());
        tempText.setTextColor(Color.rgb(34 ,34 ,34 ));
        tempText.setTextSize((int) (1 * 14 * activity.getZoomScale()));
        LinearLayout.LayoutParams tempTextLayoutParams2  = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tempTextLayoutParams2.leftMargin = margin *8;
        tempTextLayoutParams2.bottomMargin = margin *15;
        tempTextLayoutParams2.topMargin = margin *5;
        tempText.setLayoutParams(tempTextLayoutParams2);
        coLayout.addView(tempText);
        contentLayout.addView(coLayout);

        LinearLayout categoryLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams categoryLayoutParams  = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        categoryLayout.setLayoutParams(categoryLayoutParams);
        categoryLayout.setOrientation(LinearLayout.VERTICAL);
        // These margins are set after setLayoutParams but still take effect, because the view
        // holds this same params object and no layout pass has run yet.
        categoryLayoutParams.leftMargin = margin *20;
        categoryLayoutParams.rightMargin = margin *20;
        categoryLayout.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));
        LinearLayout genreLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams genreLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        genreLayout.setOrientation(LinearLayout.HORIZONTAL);
        genreLayoutParams.topMargin = margin *10;
        genreLayoutParams.bottomMargin = margin *10;
        genreLayout.setLayoutParams(genreLayoutParams);
        categoryText= new TextView(getActivity());
        categoryText.setText("カテゴリ");
        categoryText.setTextColor(Color.rgb(60 ,60 ,60 ));
        categoryText.setTextSize((int) (1 * 13 * activity.getZoomScale()));
        // The padding is in raw pixels (40 left, 20 right) and does not follow margin or zoom.
        categoryText.setPadding(40,0,20,0);
        // A fixed label column 120 margin units wide (360 px when margin is 3) sits to the left of
        // the icon list in the horizontal genreLayout.
        LinearLayout.LayoutParams categoryTextLayoutParams = new LinearLayout.LayoutParams(
                (margin *120),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        categoryText.setLayoutParams(categoryTextLayoutParams);

        genreLayout.addView(categoryText);
        LinearLayout innerGenreLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams innerGenreLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        innerGenreLayout.setOrientation(LinearLayout.VERTICAL);
        innerGenreLayout.setLayoutParams(innerGenreLayoutParams);
        // Category ids come as a string joined with "+", for example "3+6"; an empty id (a shop
        // with no category) adds no row, and any other part must parse as an integer or parseInt
        // throws.
        String[] ids = this.shop.getCategoryIds().split("\\+");
        // With the 13 default labels, "3+14+0" maps "3" to categories[2]. "14" fails the upper
        // bound because 13 is not below 13, and "0" fails the lower bound, so neither adds a row.
        for (String id : ids) {
            if (!id.isEmpty() && (Integer.parseInt(id)-1 < categories.length)  && (Integer.parseInt(id)-1 >= 0) ) {

                File popicofileById = null;

                // Outside bookmark mode and before dataReady, an icon exists only in coupon-list
                // mode and comes from ofurosearch; in every other case the omiseapp icon is used.
                // A null file or a null bitmap adds no row for that id, even though the id is
                // valid.
                if (!activity.isBookmarkMode && !activity.dataReady) {
                    if (activity.couponListReady) {
                        popicofileById = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/pop_icon_" +id+ ".png");
                    }
                } else {
                    popicofileById = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/pop_icon_" +id+ ".png");
                }

                Bitmap imageBitmap = popicofileById == null ? null : BitmapLoader.loadBitmap(popicofileById.getAbsolutePath());
                if (imageBitmap != null ) {
                    imageBitmap = scaleForDensity(imageBitmap);
                    // The icon is scaled by zoom first, then halved: 80 x 80 at zoom 1.5 becomes
                    // 120 x 120 and then 60 x 60. The int cast truncates odd sizes, so 45 becomes
                    // 22.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) (imageBitmap.getWidth() * 0.5), (int) (imageBitmap.getHeight() * 0.5), true);
                    LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    innerLayoutParams.bottomMargin = margin * 3;

                    tempText = new TextView(getActivity());
                    tempText.setText(this.categories[Integer.parseInt(id) - 1]);
                    tempText.setTextColor(Color.rgb(60, 60, 60));
                    tempText.setGravity(Gravity.CENTER_VERTICAL);
                    tempText.setTextSize((int) (1 * 11 * activity.getZoomScale()));
                    tempText.setLayoutParams(innerLayoutParams);

                    Drawable drawable = new BitmapDrawable(getResources(), scaledBitmap);
                    // The icon is drawn at its intrinsic size as the text's left compound
                    // drawable, 10 margin units away from the label.
                    tempText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    tempText.setCompoundDrawablePadding(margin * 10);
                    innerGenreLayout.addView(tempText);
                }
            }
        }
        genreLayout.addView(innerGenreLayout);
        categoryLayout.addView(genreLayout);
        contentLayout.addView(categoryLayout);
    }

    /**
     * Multiplies both sides by the zoom scale through CommonMethod.scaleBitmap, so 40 x 20 at zoom
     * 1.5 is requested as 60 x 30. At exactly 1.0 the same bitmap is returned unchanged. When zoom
     * differs from 1.0 the input is dereferenced for its width, so it must not be null.
     */
    private Bitmap scaleForDensity(Bitmap input) {
        if( activity.getZoomScale() != 1.0F) {
             return CommonMethod.scaleBitmap(input, input.getWidth() * activity.getZoomScale(), input.getHeight() * activity.getZoomScale());
        } else {
            return input;
        }
    }

    @Override
    public void onCreate ( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Passed as the source in navigateTo calls and as the log tag in run().
        tag = "ShopDeatails";

        // activity, displayMetrics, shop and categories are set once per instance, after a
        // restore as well.
        if ( activity == null ){

            activity = (RootActivityImpl)getActivity( );

            displayMetrics = getResources().getDisplayMetrics();

            arguments = getArguments();
            // getArguments() must be non-null and must hold a Serializable ShopInfo under "SHOP";
            // without arguments this line throws.
            this.shop = (ShopInfo) arguments.getSerializable("SHOP");
            // Only the label source changes in coupon-list mode; lookups still use id - 1.
            if (activity.couponListReady) {
                categories = getResources().getStringArray(R.array.ofuro_search_catelogy);
            }
        }
    }

    @Override
    public View onCreateView ( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no container there is nowhere to attach a view, so none is created and no build
        // thread starts.
        if ( container == null ) {
            return null;
        }
        // A view can have only one parent, so the kept root is detached from its old one and
        // returned as is, without a second build thread or loading dialog.
        if ( rootView != null ) {
            ViewGroup parent = ( ViewGroup) rootView.getParent();
            if ( parent != null ) {
                parent.removeView( rootView );
            }

            return rootView;
        } else {
            if (rootView == null) {

                rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_shop_details, null);
                rootView.setBackgroundColor(Color.WHITE);

                // The new thread runs run() below, which posts buildLayout back to the main
                // thread; the loading dialog stays up until that posted task runs.
                new Thread(this).start();
                activity.setLoadingDialog(true);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy () {

        // With rootView null, a build still waiting in run() skips buildLayout and only dismisses
        // the dialog.
        if (rootView != null) {
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            // Resets shared activity state each time this screen resumes, then sets the home
            // fragment to left state and listener 3 and right state and listener 4.
            activity.isLastMessageCleared = false;
            activity.clearPendingFlag();
            activity.callCount=0;

            if (activity.homeFragment != null) {
                activity.homeFragment.setLeftIconState(3);
                activity.homeFragment.setLeftClickListener(3);
                activity.homeFragment.setRightIconState(4);
                activity.homeFragment.setRightClickListener(4);
            }

            if (activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
            }
        }

        activity.isOmiseOpen = true;
    }

    @Override
    public void run() {

        try {
            // Sleeps 500 ms off the main thread, then posts the build, since views must be created
            // and attached on the main thread.
            Thread.sleep(500);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (rootView != null) {
                        buildLayout();
                    }
                    // The dialog is dismissed even when the build is skipped because the view is
                    // already gone.
                    activity.setLoadingDialog(false);
                }
            });
        } catch (InterruptedException e) {
            // If the sleep is interrupted, nothing is posted and the exception is only logged
            // through Sentry's logcat adapter.
            SentryLogcatAdapter.e(tag, "InterruptedException occurred:", e);
        }
    }

}
