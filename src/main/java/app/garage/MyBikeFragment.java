/*
 * Shows a swipeable pager of bike cards under a header image, with a button below that leads to a
 * settings screen. onCreate caches the hosting activity and resets its retryCount. onCreateView
 * inflates the root layout, shows the loading dialog and starts a thread on run. run waits 400 ms,
 * then posts setupViews to the main thread, which builds the header, fills items, configures the
 * pager and hides the dialog. A touch listener decides per gesture whether the scroll view or the
 * pager gets the touch, and updateCloseButtons shows the close button only on the selected card.
 */
package app.garage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.ViewPager;
import jp.gartador.rakuen.fragment.NavigationFragment;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.storage.BitmapLoader;

/**
 * Implements Runnable so that onCreateView can hand the fragment itself to a background thread.
 */
public class MyBikeFragment extends AbstractCommonFragment implements Runnable, PalletImageLoader.ImageCallback {

    ScrollView scrollView;
    FrameLayout carDataFrame;

    public ViewPager viewPager;
    RootActivityImpl activity;
    RelativeLayout rootLayout;

    DisplayMetrics displayMetrics;
    Resources resources;
    /**
     * Pixel height of the header bitmap, measured after any zoom scaling.
     */
    double headerHeight;

    public MybikeCardPagerAdapter adapter;
    /**
     * Handed to the adapter in setupViews, and reloadItems clears and refills this same instance
     * rather than reassigning it.
     */
    public ArrayList<BikeData.BikeItem> items = new ArrayList<>();

    /**
     * Runs on the main thread, and only while the fragment is added. It needs rootLayout from
     * onCreateView and activity from onCreate.
     */
    private void setupViews() {
        scrollView = rootLayout.findViewById(R.id.scrollView1);
        carDataFrame = scrollView.findViewById(R.id.mycar_data_frame);

        viewPager = carDataFrame.findViewById(R.id.viewPager);

        TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        float density = activity.scaleFactor2;

        String path = activity.getAppFilesPath() + "bikeshop/mycardate_header.png";
        Bitmap bitmap=  BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
        // Zoom scaling only applies when the zoom differs from 1.0; for example, a zoom of 1.5
        // turns a 400x100 header into 600x150.
        if(activity.getZoomScale()!=1.0f){
            bitmap = CommonMethod.scaleBitmap(bitmap, activity.getZoomScale() * bitmap.getWidth(), activity.getZoomScale() * bitmap.getHeight());
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        FrameLayout headerFrame = new FrameLayout(getActivity());
        headerFrame.setBackground(bitmapDrawable);

        // The frame matches the parent's width and takes the bitmap's height, so the header image
        // is not stretched vertically.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                bitmap.getHeight());
        headerFrame.setLayoutParams(lp);
        headerHeight = bitmap.getHeight();

        carDataFrame.addView(headerFrame);

        items.clear();
        items.addAll(RootActivityImpl.firstNetHelper.getItems());
        if(items.size()==0){
            // 登録がない場合は仮のアイテムを表示する
            BikeData.BikeItem bikeItem = new BikeData.BikeItem();
            bikeItem.setId("tempId__");
            items.add(bikeItem);
        }

        adapter = new MybikeCardPagerAdapter(getActivity(), items);
        viewPager.setAdapter(adapter);
        // The offscreen limit equals the item count, for example 3 for three bikes, or 1 when only
        // the placeholder is shown.
        viewPager.setOffscreenPageLimit(items.size());
        viewPager.initLayout();
        // retryCount was reset to 0 in onCreate, so a fresh fragment opens on the first card.
        viewPager.setCurrentItemInCenter(activity.retryCount);

        // Returns false for every event, so the pager still receives the gesture; the listener
        // only adjusts which ancestors may intercept it.
        viewPager.setOnTouchListener( new View.OnTouchListener(){
            int startX;
            int startY;
            int absX;
            int absY;
            // タッチを遮断する閾値。
            int threshold = 30;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //ユーザーの指が画面にタッチされた
                        startX = (int)event.getRawX();
                        startY = (int)event.getRawY();

                        break;
                    // Lifting the finger clears both interception locks, so the next gesture
                    // starts with no locks.
                    case MotionEvent.ACTION_UP:
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        viewPager.getParent().requestDisallowInterceptTouchEvent(false);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        absX = Math.abs((int)event.getRawX() - startX);
                        absY =  Math.abs((int)event.getRawY() - startY);

                        // The order of the two calls matters: the first clears or sets the flag
                        // from the pager's parent upward, and the second overrides it from the
                        // scroll view's parent upward. In the vertical branch the scroll view
                        // itself may intercept and scroll. For example, dx 10 and dy 40 takes the
                        // vertical branch, while dx 5 and dy 20 goes to the pager because 20 does
                        // not exceed 30.
                        if(absY > absX && absY> threshold) {
                            // 縦の移動が横の移動を上回った場合は上下にスクロールさせる
                            // 親のViewにタッチイベントを渡さない
                            viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            // 横の移動が縦の移動を上回った場合は左右にスクロールさせる
                            // 親のViewにタッチイベントを渡さない。
                            viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;
                }
                //イベントは消費しない
                return false;
            }
        });

        // Only a page selection has an effect here, moving the close button to the new page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateCloseButtons(viewPager, position);
            }

            @Override public void onPageScrollStateChanged(int state) {}
        });
        // Sizes scale with activity.getScale(); with a scale of 1000, the pager is 1580 px high
        // and sits 80 px below the top.
        FrameLayout.LayoutParams layoutParams= new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (1.58 * activity.getScale()));

        layoutParams.topMargin = (int)(0.08 * activity.getScale());

        viewPager.setLayoutParams(layoutParams);

        // path is reused for the button image, which gets the same zoom scaling as the header.
        path = activity.getAppFilesPath() + "bikeshop/mycardate_point.png";
        Bitmap bitmap2=  BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
        if(activity.getZoomScale()!=1.0f){
            bitmap2 = CommonMethod.scaleBitmap(bitmap2, activity.getZoomScale() * bitmap2.getWidth(), activity.getZoomScale() * bitmap2.getHeight());
        }

        ImageView btnSettingPoint = new ImageView(getActivity());
        FrameLayout.LayoutParams btnLayoutParams= new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
                );
        // Centred horizontally at the bottom of the data frame, lifted by 0.07 times the scale.
        btnLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        btnLayoutParams.bottomMargin = (int)(0.07 * activity.getScale());
        btnSettingPoint.setLayoutParams(btnLayoutParams);
        btnSettingPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates using this fragment's tag and the "move_settingtrans" key, with no
                // extra argument.
                activity.navigateTo(tag, "move_settingtrans", null);
            }
        });

        btnSettingPoint.setImageBitmap(bitmap2);
        carDataFrame.addView(btnSettingPoint);


        viewPager.setCurrentItem(activity.retryCount);

        // Runs after the current item is set, so the close buttons match the initial page.
        updateCloseButtons(viewPager, viewPager.getCurrentItem());
    }

    // 選択中のページだけ閉じるボタンを表示する
    private void updateCloseButtons(ViewPager pager, int item) {

        // Each pager child must carry an Integer tag equal to its page position and contain
        // img_button_close. A child with a null tag would make the unboxing throw.
        int count = pager.getChildCount();
        for (int i = 0; i < count; i++) {
            View itemView = pager.getChildAt(i);
            ImageView closeView = itemView.findViewById(R.id.img_button_close);
            if ((Integer)itemView.getTag() == item) {
                closeView.setVisibility(View.VISIBLE);
            } else {
                closeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refills from the same source as setupViews but adds no placeholder, so an empty source
     * leaves the pager with no items. viewPager must already be set by setupViews.
     */
    public void reloadItems(){
        items.clear();
        items.addAll(RootActivityImpl.firstNetHelper.getItems());
        if(adapter!=null) adapter.notifyDataSetChanged();
        updateCloseButtons(viewPager, viewPager.getCurrentItem());
    }

    /**
     * Refreshes the pages and close buttons without changing the list.
     */
    public void redrawItems(){
        if(adapter!=null) adapter.notifyDataSetChanged();
        updateCloseButtons(viewPager, viewPager.getCurrentItem());
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String url) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag is used for navigation from the button and as the log tag in run.
        tag = "ZuttorideMarketMybikeFragment";
        activity = (RootActivityImpl) getActivity();

        displayMetrics = getResources().getDisplayMetrics();
        resources = getActivity().getResources();

        activity.retryCount = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built on a fresh start, and on a restore that has no rootLayout yet.
        if (savedInstanceState == null || rootLayout == null) {
            LayoutInflater inflater2 = getActivity().getLayoutInflater();
            // Inflated without a parent, so the container's layout params are not applied.
            rootLayout = (RelativeLayout) inflater2.inflate(R.layout.fragment_mycar_data, null);
            rootLayout.setBackgroundColor(Color.rgb(238, 238, 238));

            // The dialog stays up until the runnable posted by run clears it.
            activity.setLoadingDialog(true);

            Thread thread = new Thread(this);
            thread.start();
        }

        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(activity!=null) {
            activity.clearPendingFlag();
            activity.callCount = 2;
            NavigationFragment navi = activity.homeFragment;
            if (navi != null) {
                // A non-negative leftNavigation configures the left slot (index 0) from that
                // value; otherwise, the left icon and listener fall back to state 0.
                if(leftNavigation>=0){
                    activity.homeFragment.setSideIcon(leftNavigation, 0);
                    activity.homeFragment.setSideClickAction(leftNavigation, 0);
                }
                else {
                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setLeftClickListener(0);
                }

                // The same applies to the right slot (index 1), which falls back to state 2.
                if(rightNavigation>=0){
                    activity.homeFragment.setSideIcon(rightNavigation, 1);
                    activity.homeFragment.setSideClickAction(rightNavigation, 1);
                }
                else {
                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);
                }
            }
            if (activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
            }
            // Logs a screen view with this class's name each time the fragment resumes with an
            // activity.
            AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_zuttoride_mybike), getClass().getName());
        }
    }

    @Override
    public void run() {
        try {
            // The 400 ms wait happens off the main thread; the view work is then posted to the
            // main looper, because views are built there.
            Thread.sleep(400L);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // If the fragment was detached during the wait, the views are skipped but the
                    // loading dialog is still hidden.
                    if (isAdded()) {
                        setupViews();
                    }
                    activity.setLoadingDialog(false);

                    if(activity!=null&& activity.homeFragment!=null)
                        activity.setNavigationEnabled(true);
                }
            });
        } catch (Exception e) {
            // An exception thrown before the post, such as an interruption during sleep, is
            // logged, and in that case setupViews is never scheduled.
            SentryLogcatAdapter.e(tag, "Exception occurred:", e);
        }
    }

}
