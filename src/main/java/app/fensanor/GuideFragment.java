/*
 * Shows seven guide images in a ViewPager, with a page indicator and a skip/start button whose
 * images and colours follow the activity's mode flags. onCreateView inflates the layout and starts
 * a thread (run) that sleeps 500 ms and then posts loadGuideViews to the main thread.
 * loadGuideViews loads the navigation and button bitmaps, measures the first guide image, and then
 * calls setupViewPager, setupPageControl, addSkipImage and setupSkipButton in that order. The
 * pager listener and onControlSelected keep the indicator and pager in step and put the start
 * image on the last page. Tapping the button navigates back, and onResume refills the pager
 * adapter when it has become empty.
 */
package app.fensanor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.FilePagerAdapter;
import jp.gartador.rakuen.common.method.PageControlView;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import navigation.FavoriteView;

public class GuideFragment extends AbstractCommonFragment implements PageControlView.PageControlListener, Runnable, FavoriteView.FavoriteChangeListener {

    RelativeLayout rootView;
    // Number of guide pages
    private int pageCount = 7;
    // Height of the guide image
    private int guideImageHeight = 0;
    DisplayMetrics displayMetrics;
    Resources resources;
    RootActivityImpl activity;
    private PageControlView pageControl;

    /**
     * Stays null until setupViewPager runs on the main thread, about 500 ms after the view is
     * created.
     */
    private ViewPager viewPager = null;
    // Skip (start) button
    private ImageView pageImage;
    // Button images; the start image replaces the skip image on the last page
    Bitmap skipButtonImage;
    Bitmap startButtonImage;
    /**
     * Null until loadGuideViews reaches setupViewPager, which is why onResume checks it.
     */
    private FilePagerAdapter guideAdapter;

    TextView guideLabel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "FensaNorGuideFragment";
        // Set only when not already set; setupViewPager assigns activity again later.
        if (activity == null) {
            activity = (RootActivityImpl) getActivity();
            displayMetrics = this.getResources().getDisplayMetrics();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once per fragment instance. Later calls reuse rootView after
        // detaching it from its old parent. If rootView is still null, it is built here, even
        // when a saved state exists.
        if (container == null) {
            // Currently in a layout without a container, so no reason to create our view.
            return null;
        } else if (rootView != null) {
            // Already built: only detach it from its old parent
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {

            // Inflated with no parent; the returned layout stays empty until the delayed task
            // fills it.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_omise_search_guide, null);
            rootView.setBackgroundColor(Color.WHITE);

            // The views are built after a short delay, see run()
            Thread extThread = new Thread(this);
            // onCreateView returns at once without waiting for this thread.
            extThread.start();
        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        if (rootView != null) {
            // Releases the cached view. The delayed task checks rootView, so it skips building
            // views if destruction happens first.
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            // Header setup: left icon and listener 3, and right icon 5, or 12 in couponListReady
            // mode. The right click listener is 5 in both cases.
            activity.clearPendingFlag();
            activity.callCount = 0;
            if (activity.homeFragment != null) {
                activity.homeFragment.setLeftIconState(3);
                activity.homeFragment.setLeftClickListener(3);
                activity.homeFragment.setRightIconState(5);
                if (activity.couponListReady) {
                    activity.homeFragment.setRightIconState(12);
                }
                activity.homeFragment.setRightClickListener(5);
            }

            if (activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
            }
        }
        // Acts only when the adapter exists and reports zero pages. It then reloads the same seven
        // paths that setupViewPager uses.
        if (guideAdapter != null) {
            if (guideAdapter.getCount() == 0) {
                // Refill the emptied adapter with the guide images
                guideAdapter.destroyAllItems(viewPager);
                // isBookmarkMode or dataReady selects the omiseapp folder and is checked first.
                // couponListReady alone selects ofurosearch. With none of these set, nothing is
                // added and the pager stays empty.
                if (activity.isBookmarkMode || activity.dataReady) {
                    guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_1.png");
                    guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_2.png");
                    guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_3.png");
                    guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_4.png");
                    guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_5.png");
                    guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_6.png");
                    guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_7.png");
                } else if (activity.couponListReady) {
                    guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_1.png");
                    guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_2.png");
                    guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_3.png");
                    guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_4.png");
                    guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_5.png");
                    guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_6.png");
                    guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_7.png");
                }
                // Tells the pager that its page set has changed after the refill.
                guideAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Required by FavoriteView.FavoriteChangeListener; favorite changes have no effect on this
     * page.
     */
    @Override
    public void onFavoriteChanged(Bundle bundle) {
    }

    /**
     * Sets up the title, the button images and the guide pager.
     */
    private void loadGuideViews() {
        // guide_frame inside scrollView1 is the frame that receives the pager, the indicator and
        // the button.
        FrameLayout navi = rootView.findViewById(R.id.navi);
        FrameLayout guide_frame = (FrameLayout) ((ScrollView) rootView.findViewById(R.id.scrollView1)).findViewById(R.id.guide_frame);

        // couponListReady picks the ofurosearch folder; otherwise images come from omiseapp. The
        // same choice applies to the button and guide images below.
        File navigationImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_bar_bg.png");
        if (activity.couponListReady) {
            navigationImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/nav_bar_bg.png");
        }
        Bitmap bmImage = BitmapLoader.loadBitmap(navigationImageFile.getAbsolutePath());
        bmImage = scaleToScreen(bmImage);

        navi.setBackground(new BitmapDrawable(getResources(), bmImage));

        // TitleLabel
        guideLabel = new TextView(this.getActivity());
        guideLabel.setText("\u30a2\u30d7\u30ea\u306e\u4f7f\u3044\u65b9");
        // Size in sp, truncated to int after zoom; zoom 1.5 gives 18.
        guideLabel.setTextSize((int) (activity.getZoomScale() * 12));
        guideLabel.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));
        guideLabel.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        guideLabel.setLayoutParams(layoutParams);
        navi.addView(guideLabel);

        // The skip and start images share one ImageView; the page listeners swap between them.
        File skipButtonImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_btn_skip.png");
        File startButtonImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_btn_start.png");
        if (activity.couponListReady) {
            skipButtonImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_btn_skip.png");
            startButtonImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_btn_start.png");
        }
        skipButtonImage = BitmapLoader.loadBitmap(skipButtonImageFile.getAbsolutePath());
        // Scaled only when zoom is not 1, as in scaleToScreen.
        if (activity.getZoomScale() != 1.0f) {
            skipButtonImage = CommonMethod.scaleBitmap(
                    skipButtonImage,
                    skipButtonImage.getWidth() * activity.getZoomScale(),
                    skipButtonImage.getHeight() * activity.getZoomScale()
            );
        }
        startButtonImage = BitmapLoader.loadBitmap(startButtonImageFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            startButtonImage = CommonMethod.scaleBitmap(
                    startButtonImage,
                    startButtonImage.getWidth() * activity.getZoomScale(),
                    startButtonImage.getHeight() * activity.getZoomScale()
            );
        }

        // An exception thrown anywhere in this block ends it silently, so any setup steps after
        // the failing one do not run.
        try {
            // The height of the first guide image places the controls below it
            File guideImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_1.png");
            if (activity.couponListReady) {
                guideImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_1.png");
            }
            Bitmap guideImage = BitmapLoader.loadBitmap(guideImageFile.getAbsolutePath());
            if (activity.getZoomScale() != 1.0f) {
                guideImage = CommonMethod.scaleBitmap(
                        guideImage,
                        guideImage.getWidth() * activity.getZoomScale(),
                        guideImage.getHeight() * activity.getZoomScale()
                );
            }
            // For example, a 400 px image at zoom 1.25 gives a guideImageHeight of 500.
            guideImageHeight = guideImage.getHeight();

            // The order matters: the indicator and button positions depend on guideImageHeight,
            // and setupSkipButton needs the pageImage that addSkipImage creates.
            setupViewPager();
            setupPageControl();
            addSkipImage();
            setupSkipButton();
        } catch (Exception e) {
        }

    }

    private void setupViewPager() {
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        FrameLayout target_frame = (FrameLayout) ((ScrollView) rootView.findViewById(R.id.scrollView1)).findViewById(R.id.guide_frame);
        viewPager = target_frame.findViewById(R.id.viewPager);
        // Width and height come from the activity's getScale and getScaleFactor values, truncated
        // to int.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) activity.getScaleFactor());
        viewPager.setLayoutParams(layoutParams);

        // Registered before the adapter is set, so the first idle state already swaps the button
        // image and syncs the indicator.
        viewPager.addOnPageChangeListener(pageChangeListener);
        guideAdapter = new FilePagerAdapter(getChildFragmentManager());
        // Passes the pager's view id to the adapter.
        guideAdapter.setPageLimit(viewPager.getId());
        // Same folder rule as onResume, so the first load and a refill show the same files.
        if (activity.isBookmarkMode || activity.dataReady) {

            guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_1.png");
            guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_2.png");
            guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_3.png");
            guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_4.png");
            guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_5.png");
            guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_6.png");
            guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/appguide_7.png");
        } else if (activity.couponListReady) {
            guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_1.png");
            guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_2.png");
            guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_3.png");
            guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_4.png");
            guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_5.png");
            guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_6.png");
            guideAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/appguide_7.png");
        }
        viewPager.setAdapter(guideAdapter);
    }


    private void setupPageControl() {
        // Vertical offsets scale with both the activity's vertical scale and the zoom; for
        // example, 1.2 × 1.5 gives sy = 1.8.
        float sy = activity.getVerticalScale() * activity.getZoomScale();
        FrameLayout target_frame = (FrameLayout) ((ScrollView) rootView.findViewById(R.id.scrollView1)).findViewById(R.id.guide_frame);
        // Page control below the guide image
        pageControl = new PageControlView(this.getActivity());
        pageControl.setOnPageControlGuidListener(this);
        // dataReady is checked before isBookmarkMode, so when both are set the red 0xed scheme is
        // used.
        if (activity.dataReady) {
            pageControl.setPageControlSelectedColor(Color.rgb(0xed, 0x02, 0x02));
            pageControl.setPageControlColor(Color.rgb(0xc0, 0xc0, 0xc0));
        } else if (activity.isBookmarkMode) {
            pageControl.setPageControlSelectedColor(Color.rgb(0xff, 0x66, 0x66));
            pageControl.setPageControlColor(Color.rgb(0xcc, 0xcc, 0xcc));
        } else {
            pageControl.setPageControlSelectedColor(Color.rgb(0xF2, 31, 2));
            pageControl.setPageControlColor(Color.rgb(0xcc, 0xcc, 0xcc));
        }

        int pageCountControl = pageCount;
        for (int i = 0; i < pageCountControl; i++) {
            // Adds one indicator button per page, pageCount times.
            pageControl.addButton(10, 5);
        }
        FrameLayout.LayoutParams layoutParamsPageCotrol = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsPageCotrol.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // With sy 1.8 and guideImageHeight 500, the margin is (int)(36 + 500) = 536 px from the
        // top of the frame.
        layoutParamsPageCotrol.topMargin = (int) ((sy * 20) + guideImageHeight);

        pageControl.setLayoutParams(layoutParamsPageCotrol);
        target_frame.addView(pageControl);
    }

    private void addSkipImage() {
        float sy = activity.getVerticalScale() * activity.getZoomScale();
        FrameLayout target_frame = (FrameLayout) ((ScrollView) rootView.findViewById(R.id.scrollView1)).findViewById(R.id.guide_frame);
        // Skip button
        pageImage = new ImageView(this.getActivity());
        pageImage.setImageBitmap(skipButtonImage);
        FrameLayout.LayoutParams layoutParamsSkip = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsSkip.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Placed 61 scaled units below the image: with sy 1.8 and a height of 500, (int)609.8
        // gives 609 px.
        layoutParamsSkip.topMargin = (int) (((sy * 61) + guideImageHeight));
        pageImage.setLayoutParams(layoutParamsSkip);
        target_frame.addView(pageImage);
    }

    /**
     * Swaps the skip/start button image when the page changes.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Reads the pager's current item rather than the position argument when updating the
        // indicator.
        @Override
        public void onPageSelected(int position) {
            if (pageControl != null) {
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Acts only once scrolling stops. Index 6, the seventh and last page, shows the start
            // image, and every other page shows skip; the indicator is synced as well.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // end of image
                if (viewPager.getCurrentItem() == 6) {
                    // start image
                    pageImage.setImageBitmap(startButtonImage);
                } else {
                    pageImage.setImageBitmap(skipButtonImage);
                }
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }
    };

    private void setupSkipButton() {

        pageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the skip and start images lead back through the same page_back navigation.
                callback.navigateTo(tag, "page_back", null);
            }
        });
    }

    /**
     * Returns the input bitmap unchanged at zoom 1; otherwise it returns a copy scaled by the zoom
     * factor on both axes.
     */
    private Bitmap scaleToScreen(Bitmap bmImage) {
        if (activity.getZoomScale() != 1.0f) {
            bmImage = CommonMethod.scaleBitmap(
                    bmImage,
                    bmImage.getWidth() * activity.getZoomScale(),
                    bmImage.getHeight() * activity.getZoomScale()
            );
        }

        return bmImage;
    }

    /**
     * Moves to the page tapped in the page control.
     */
    @Override
    public void onControlSelected(int selectedNum) {
        // selectedNum is 1-based while pager items are 0-based, so a tap on 7 selects item 6.
        viewPager.setCurrentItem(selectedNum - 1);
        // The button image swaps here only when pageImage exists and the activity's isBusyFlag is
        // true. Otherwise the image is left for the pager listener to update when scrolling goes
        // idle.
        if (pageImage == null || !activity.isBusyFlag) return;
        if (selectedNum == 7) {
            pageImage.setImageBitmap(startButtonImage);
        } else {
            pageImage.setImageBitmap(skipButtonImage);
        }
    }

    /**
     * Waits 500 ms, then builds the views on the main thread.
     */
    @Override
    public void run() {
        try {
            // Sleeps on the background thread, so the main thread is not blocked during the delay.
            Thread.sleep(500);

            // View work must run on the main thread, so the build is posted to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // rootView becomes null if the fragment was destroyed during the wait; the
                    // views are then skipped, but the loading dialog is still dismissed.
                    if (rootView != null) {
                        loadGuideViews();
                    }

                    activity.setLoadingDialog(false);

                }
            });
        } catch (InterruptedException e) {
            SentryLogcatAdapter.e(tag, "InterruptedException occurred:", e);
        }
    }

}
