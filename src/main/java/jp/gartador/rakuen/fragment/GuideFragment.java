/*
 * Shows a four-page image guide: a ViewPager of tutorial images from the app's image directory, a
 * row of page-control dots, and a button that switches between a skip image and a start image.
 * onCreate reads GUIDE_ID and shows the loading dialog. onCreateView inflates the layout and
 * starts a background thread that waits 400 ms, then on the main thread builds the views through
 * loadGuideImages and hides the dialog. The zoom-scaled height of the first guide image, stored in
 * guideHeight, sizes the pager and places the dots and button below it, so it must be measured
 * before the setup methods run. A tap on the button either goes home or goes back, depending on
 * guideId.
 */
package jp.gartador.rakuen.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.FilePagerAdapter;
import jp.gartador.rakuen.common.method.PageControlView;


import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Implements Runnable so onCreateView can run the delayed view setup on its own thread, and
 * receives taps on the page-control dots through onControlSelected.
 */
public class GuideFragment extends AbstractCommonFragment implements
        PageControlView.PageControlListener, Runnable {
    RootActivityImpl activity;
    Resources resources;
    RelativeLayout rootLayout;
    /**
     * Guide variant from the GUIDE_ID argument; 1 picks one header icon set in onResume and any
     * other value the other set, while 0 makes a button tap go home and switches itself to 1.
     */
    int guideId;
    private PageControlView pageControl;
    private FilePagerAdapter imageAdapter;
    private ImageButton skipButton;
    /**
     * Number of dots added in setupPageControl; the pager takes its four images from the fixed
     * file list, not from this count.
     */
    private int pageCount = 4;// 画像枚数
    /**
     * Pixel height of the first guide image after zoom scaling; it is 0 until loadGuideImages
     * measures it, and it fixes the pager height and the top margins of the dots and the button.
     */
    private int guideHeight = 0;
    private ViewPager viewPager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "GuideFragment";
        // Setup runs whenever activity is not yet set, which covers both a fresh creation and a
        // restore.
        if (savedInstanceState == null || activity == null) {

            // The cast requires the host activity to be a RootActivityImpl.
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();
            // The loading dialog stays up until the task posted from run hides it.
            activity.setLoadingDialog(true);
            // ガイド画像種別
            Bundle b = getArguments();
            // A Bundle without the GUIDE_ID key yields 0, the go-home variant.
            guideId = b.getInt("GUIDE_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is built and the loader thread started on a fresh creation, or on a restore
        // when this instance has no layout yet.
        if (savedInstanceState == null || rootLayout == null) {
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_guide, null);
            rootLayout.setBackgroundColor(Color.rgb(241, 240, 235));

            // The images are not loaded here; run posts loadGuideImages back to the main thread
            // after a short delay.
            new Thread(this).start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        if (rootLayout != null) {
            // Setting rootLayout to null makes the posted task skip loadGuideImages if it fires
            // after destruction, since it checks that field first.
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            // Each resume clears the activity's pending flag and sets callCount to 1 before the
            // header and content are set up for the guide.
            activity.clearPendingFlag();
            activity.callCount = 1;

            // ヘッダーを設定する
            if (activity.homeFragment != null) {
                // guideId 1 gets icon states and click listeners 1 and 2; any other value,
                // including 0, gets 3 and 4.
                if (guideId == 1) {
                    activity.homeFragment.setLeftIconState(1);
                    activity.homeFragment.setLeftClickListener(1);
                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);
                } else {
                    activity.homeFragment.setLeftIconState(3);
                    activity.homeFragment.setLeftClickListener(3);
                    activity.homeFragment.setRightIconState(4);
                    activity.homeFragment.setRightClickListener(4);
                }
            }
            // コンテンツを非表示にする

            if (activity.contentFragment != null) {
                // The content fragment is hidden while the guide is shown, after selectAllItems is
                // called on it.
                activity.contentFragment.selectAllItems();
                activity.setContentFragmentVisible(false);
            }
        }

        if (imageAdapter != null) {
          // An empty adapter first has its page items in viewPager destroyed, then gets the same
          // four tutorial paths as setupViewPager in the same order, and the pager is told to
          // refresh.
          if (imageAdapter.getCount() == 0) {
            imageAdapter.destroyAllItems(viewPager);
            imageAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "guide/tutorial_01.png");
            imageAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "guide/tutorial_02.png");
            imageAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "guide/tutorial_03.png");
            imageAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "guide/tutorial_04.png");
            imageAdapter.notifyDataSetChanged();
          }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Keeps the dots and the button in step with swipes; the button state changes only once
     * scrolling stops, while the dots are updated both on selection and on idle.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // ページスクロール
        @Override
        public void onPageScrollStateChanged(int state) {

            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // スクロール停止したら

                // 最後の画面
                if (viewPager.getCurrentItem() == 3) {
                    // Index 3 is the last of the four pages, so unselecting the button switches
                    // its drawable to the start image; every other page shows the skip image.
                    skipButton.setSelected(false);
                } else {
                    skipButton.setSelected(true);
                }
                // コントロールも設定
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }

        // スクロールアニメーション中
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // 画面選択後
        @Override
        public void onPageSelected(int position) {

            // コントロールも設定
            pageControl.setSelectedControl(viewPager.getCurrentItem());
        }
    };

    @Override
    public void run() {
        try {// 端末遷移中は少し待つ
            // Runs on the thread started in onCreateView; any exception here, including an
            // interrupt during the 400 ms wait, is swallowed and nothing is posted.
            Thread.sleep(400);
            // View work must run on the main thread, so the rest is posted to a Handler on the
            // main looper.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    // rootLayout is null once onDestroy has run, so a late post builds nothing.
                    if (rootLayout != null) {
                        loadGuideImages();
                    }

                    activity.setLoadingDialog(false);
                    if (activity != null && activity.homeFragment != null) {
                        // Navigation is re-enabled only when the activity has a home fragment.
                        activity.setNavigationEnabled(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    private void setupViewPager() {
        // Re-reads the activity and resources from the current host before using them.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        ScrollView sc = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout frame = (FrameLayout) sc.findViewById(R.id.guide_frame);
        viewPager = (ViewPager) frame.findViewById(R.id.viewPager);
        // ガイド画像の高さに合わせる
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, guideHeight);
        // With guideHeight still 0 the pager would get zero height, so this must run only after
        // loadGuideImages has measured the first image.
        viewPager.setLayoutParams(params);
        viewPager.setOnPageChangeListener(pageChangeListener);
        imageAdapter = new FilePagerAdapter(getChildFragmentManager());
        imageAdapter.setPageLimit(viewPager.getId());
        // ページ１
        imageAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "guide/tutorial_01.png");
        // Each path is the image directory plus a fixed relative name, and the order added is the
        // page order, so tutorial_04 lands at index 3, the index the scroll listener treats as
        // last.
        imageAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "guide/tutorial_02.png");
        imageAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "guide/tutorial_03.png");
        // ページ4
        imageAdapter.addFile(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "guide/tutorial_04.png");
        viewPager.setAdapter(imageAdapter);
    }

    private void setupPageControl() {
        // s converts design units to pixels; for example, density 2 and zoom 1.5 give an s of 3.
        float s = activity.getDensity() * activity.getZoomScale();
        // ページコントロール
        ScrollView sc = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout frame = (FrameLayout) sc.findViewById(R.id.guide_frame);
        pageControl = new PageControlView(getActivity());
        pageControl.setOnPageControlGuidListener(this);
        // コントロールの色
        pageControl.setPageControlSelectedColor(Color.rgb(192, 21, 66));
        pageControl.setPageControlColor(Color.rgb(204, 204, 204));
        // コントロールの数を設定
        for (int i = 0; i < pageCount; i++) {
            // One dot is added per page, pageCount of them.
            pageControl.addButton(10, 5);
        }
        // ページコントロールをガイド画像の下、中央に設置
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // ガイド画像の位置 + 15
        params.topMargin = (int) (guideHeight + (15.0F * s));
        // The top margin is guideHeight plus 15 scaled units, for example 600 + 15 × 3 = 645 px
        // with s at 3, which places the dots just below the pager.
        pageControl.setLayoutParams(params);
        frame.addView(pageControl);
    }

    private void addSkipButton() {
        float s = activity.getDensity() * activity.getZoomScale();
        // ボタン
        ScrollView sc = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout frame = (FrameLayout) sc.findViewById(R.id.guide_frame);
        skipButton = new ImageButton(getActivity());
        // Starts selected, which shows the skip image, because the guide opens on the first page.
        skipButton.setSelected(true);

        // Both button images come from the same directory as the pages, and with a zoom other than
        // 1 each is resized by it; for example, 200 × 80 at zoom 1.5 becomes 300 × 120.
        Bitmap stackImage = BitmapLoader
                .loadBitmap(new File(
                        AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "guide/tutorial_btn_skip.png")
                        .getAbsolutePath());

        // 画像をスケールする

        if (activity.getZoomScale() != 1.0f) {
            // スケール指定ある場合
            stackImage = CommonMethod.scaleBitmap(stackImage, stackImage.getWidth()
                    * activity.getZoomScale(),
                    stackImage.getHeight() * activity.getZoomScale());
        }

        BitmapDrawable bg = new BitmapDrawable(resources, stackImage);

        Bitmap stackImage2 = BitmapLoader
                .loadBitmap(new File(
                        AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "guide/tutorial_btn_start.png")
                        .getAbsolutePath());

        if (activity.getZoomScale() != 1.0f) {
            // スケール指定ある場合
            stackImage2 = CommonMethod.scaleBitmap(stackImage2, stackImage2.getWidth()
                    * activity.getZoomScale(),
                    stackImage2.getHeight() * activity.getZoomScale());
        }

        BitmapDrawable bg_slect = new BitmapDrawable(resources, stackImage2);

        StateListDrawable states = new StateListDrawable();
        // The selected state maps to the skip image and the unselected state to the start image;
        // the page listener and onControlSelected switch between them with setSelected.
        states.addState(new int[] { android.R.attr.state_selected }, bg);
        states.addState(new int[] { -android.R.attr.state_selected }, bg_slect);
        int osVersion = android.os.Build.VERSION.SDK_INT;
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (osVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            skipButton.setBackgroundDrawable(states);
        } else {
            skipButton.setBackground(states);
        }
        // ガイド画像の下、ページコントロールの下
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // The button sits 61 scaled units below the image, under the dots at 15; for example, 600
        // + 61 × 3 = 783 px, with a bottom margin of 20 × 3 = 60 px when s is 3.
        params.topMargin = (int) (guideHeight + (61.0F * s));
        params.bottomMargin = (int) (20.0F * s);
        skipButton.setLayoutParams(params);
        frame.addView(skipButton);
    }

    /**
     * Must run after addSkipButton, because it sets the listener on the skipButton that method
     * creates.
     */
    private void bindSkipClick() {
        // スキップボタン
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Variant 0 goes home and sets guideId to 1, so a later tap on the same button
                // goes back; if the activity has a pending navigation, it is cleared and the guide
                // is closed.
                if (guideId == 0) {

                    // アクション記憶
                    guideId = 1;
                    callback.navigateTo(tag, "move_home", null);
                    // 解除待ち状態
                    if (activity.hasPendingNav && activity != null) {
                        activity.hasPendingNav = false;
                        // ガイドを閉じる
                        activity.closeGuide();
                    }

                } else {
                    // 前画面に戻る
                    callback.navigateTo(tag, "page_back", null);
                }
            }
        });
    }

    // ガイド画面を移動
    @Override
    public void onControlSelected(int guideId) {
        // The parameter guideId is the dot's 1-based number from the page control and shadows the
        // field; dot 1 selects pager item 0.
        if (viewPager != null) {
            viewPager.setCurrentItem(guideId - 1);
        }
        if (skipButton != null) {
            // When the activity's busy flag is set, number 6 counts as last; otherwise number 4,
            // matching the four pages, switches the button to the start image.
            if (activity.isBusyFlag) {
                if (guideId == 6) {
                    skipButton.setSelected(false);
                } else {
                    skipButton.setSelected(true);
                }
            } else {
                if (guideId == 4) {
                    skipButton.setSelected(false);
                } else {
                    skipButton.setSelected(true);
                }

            }
        }
    }

    public int getGuideId() {
        return guideId;
    }

    // ガイド画像を読み込んで画面を構築
    public void loadGuideImages() {
        try {
            // The first tutorial image is decoded only to measure its height; any exception from
            // here through the setup calls falls to the catch block.
            Bitmap headerImage = BitmapLoader.loadBitmap(new File(
                    AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "guide/tutorial_01.png")
                    .getAbsolutePath());
            if (activity.getZoomScale() != 1.0f) {
                // ズーム倍率
                headerImage = CommonMethod.scaleBitmap(headerImage, headerImage.getWidth()
                        * activity.getZoomScale(),
                        headerImage.getHeight() * activity.getZoomScale());
                guideHeight = headerImage.getHeight();
            }
            // Height after optional zoom scaling; for example, a 400 px image at zoom 1.5 gives a
            // guideHeight of 600.
            guideHeight = headerImage.getHeight();

            // ViewPagerを表示
            setupViewPager();
            // ページコントロール
            setupPageControl();
            // スキップボタン
            addSkipButton();
            // バインド
            bindSkipClick();
        } catch (Exception e) {
            // This branch skips setupViewPager, so viewPager and imageAdapter may stay null, and
            // the calls that use them skip a null pager.
            guideId = 1;
            // ページコントロール
            if (pageControl == null || pageControl.getParent() == null) {
                // On this path guideHeight may still be 0, so the dots and button sit near the top
                // of the frame. The parent checks keep views that were added before the exception
                // from being added twice. guideId is forced to 1, so a tap on the button goes
                // back.
                setupPageControl();
            }
            // スキップボタン
            if (skipButton == null || skipButton.getParent() == null) {
                addSkipButton();
            }
            // バインド
            bindSkipClick();
        }
    }

    public void refreshImages() {
        if (imageAdapter != null) {
            // Only refreshes an existing adapter; before setupViewPager has run, the call does
            // nothing.
            imageAdapter.notifyDataSetChanged();
        }
    }

}
