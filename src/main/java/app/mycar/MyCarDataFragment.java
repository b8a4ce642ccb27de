/*
 * Shows the user's registered cars as a horizontally paged list inside a vertical scroll view,
 * with a header image, left and right arrows, and buttons for adding a car and for points.
 * onCreateView inflates the layout once and starts a background thread (run), which waits 400 ms
 * and then posts setupViews to the main thread. setupViews builds every view from image files in
 * the app's image directory and from a copy of bannerHelper's car list. Page selection, reloadCars
 * and refreshPager all end in the same three update methods: they show the close button only on
 * the current page and show or hide each arrow by page position. The host activity is cast to
 * RootActivityImpl in onCreate and used throughout.
 */
package app.mycar;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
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
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class MyCarDataFragment extends AbstractCommonFragment implements Runnable, PalletImageLoader.ImageCallback {
    ScrollView scrollView;
    FrameLayout contentFrame;
    public ViewPager pager;
    public MyCarDataAdapter pagerAdapter;
    /**
     * The adapter receives this same list object, so reloadCars refills it in place instead of
     * replacing it, and the adapter keeps seeing current data.
     */
    public ArrayList carList = new ArrayList();
    ImageView arrowLeft;
    ImageView arrowRight;
    RootActivityImpl activity;
    RelativeLayout rootView;
    /**
     * The header bitmap's height in pixels, after zoom scaling, is recorded here by setupViews.
     */
    double imageHeight;
    DisplayMetrics displayMetrics;
    Resources resources;

    /**
     * Must run on the main thread after rootView is inflated and activity is set. It adds the
     * header and button frames to contentFrame on every call, so a second call would add them
     * again. The lint suppression covers the touch listener, which never calls performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        // 車データリスト
        scrollView = rootView.findViewById(R.id.scrollView1);

        contentFrame = scrollView.findViewById(R.id.mycar_data_frame);
        pager = contentFrame.findViewById(R.id.viewPager);
        arrowLeft = contentFrame.findViewById(R.id.img_arrow_left);
        arrowRight = contentFrame.findViewById(R.id.img_arrow_right);

        // 1dp
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, displayMetrics);
        // 現在のスケールを取得
        float scale = activity.getZoomScale();
        //　基本スケールを取得
        float baseScale = activity.baseScale;

        //ヘッダー
        File bannerFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "gnote/mycardate_header.png");
        // Every image here is read from a file and, when the zoom differs from 1, scaled by the
        // zoom in both dimensions; for example, 640x120 at zoom 1.5 becomes 960x180. The header
        // frame's height then takes the scaled height.
        Bitmap bitmap = BitmapLoader.loadBitmap(bannerFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
        }
        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        FrameLayout headerFrame = new FrameLayout(getActivity());
        headerFrame.setBackground(drawable);
        headerFrame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, bitmap.getHeight()));
        imageHeight = bitmap.getHeight();
        contentFrame.addView(headerFrame);

        // 車データリスト取得
        // 一覧の写し: reloadCars が読み直す元 (bannerHelper の一覧) を空にしないように
        carList = new ArrayList(RootActivityImpl.bannerHelper.getCars());
        // リスト(クルマデータ)をセット
        pagerAdapter = new MyCarDataAdapter(getActivity(), carList);
        pager.setAdapter(pagerAdapter);
        // The offscreen limit equals the number of cars, so every page stays attached as a pager
        // child. The update methods count and scan pager children, and they see all pages only
        // because of this. The limit uses bannerHelper's list size at setup time.
        pager.setOffscreenPageLimit(RootActivityImpl.bannerHelper.getCars().size());
        pager.initLayout();
        pager.setCurrentItemInCenter(pager.getCurrentItem());

        // viewPager set
        pager.setOnTouchListener(new OnTouchListener() {
            int touchSlop = 30;
            int startX;
            int startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = (int) event.getRawX();
                        startY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int disX = Math.abs((int) event.getRawX() - startX);
                        int disY = Math.abs((int) event.getRawY() - startY);
                        if (disY > disX && disY > touchSlop) { // 上下
                            pager.getParent().requestDisallowInterceptTouchEvent(false);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                        } else { // 左右
                            pager.getParent().requestDisallowInterceptTouchEvent(true);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        // On release both disallow flags are cleared, so the next gesture starts
                        // with neither container blocked.
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        pager.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateCloseButtons(pager, position);
                updateLeftArrow(pager, position);
                updateRightArrow(pager, position);
            }
        });
        // The pager's height and top margin are fractions of activity.getScale(); a scale of 1000
        // gives a height of 1680 and a top margin of 80.
        LayoutParams pagerParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) ((activity.getScale()) * 1.68));
        pagerParams.topMargin = (int) ((activity.getScale()) * 0.08);
        pager.setLayoutParams(pagerParams);

        //左〈
        bannerFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "gnote/mycardate_left_arrow.png");
        bitmap = BitmapLoader.loadBitmap(bannerFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
        }
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER;
        layoutParams.bottomMargin = (int) ((activity.getScale()) * 0.13);
        layoutParams.leftMargin = (int) ((activity.getScale()) * 0.01);
        arrowLeft.setLayoutParams(layoutParams);
        arrowLeft.setImageBitmap(bitmap);

        //右〉
        bannerFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "gnote/mycardate_right_arrow.png");
        bitmap = BitmapLoader.loadBitmap(bannerFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
        }
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER;

        layoutParams.bottomMargin = (int) ((activity.getScale()) * 0.13);
        layoutParams.rightMargin = (int) ((activity.getScale()) * 0.01);
        arrowRight.setLayoutParams(layoutParams);
        arrowRight.setImageBitmap(bitmap);

        // クルマ追加ボタン
        FrameLayout adFrame = new FrameLayout(getActivity());
        // pagerParams is the object already set on the pager, so these lines change the pager's
        // own gravity and margins. The 0.08 top margin becomes 0.07, and a bottom margin is added;
        // adFrame is not affected.
        pagerParams.gravity = Gravity.CENTER;
        pagerParams.topMargin = (int) ((activity.getScale()) * 0.07);
        pagerParams.bottomMargin = (int) ((activity.getScale()) * 0.07);

        bannerFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "gnote/btn_add_mycar_2.png");
        bitmap = BitmapLoader.loadBitmap(bannerFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
        }
        ImageView addImageView = new ImageView(getActivity());
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.bottomMargin = (int) ((activity.getScale()) * 0.14);
        addImageView.setLayoutParams(layoutParams);
        addImageView.setImageBitmap(bitmap);
        addImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // ユーザーが登録されていない場合はログイン画面へ
                if (!AppSettings.getInstance(getContext()).getLoginData().equals("{}")) {
                    callback.navigateTo(tag, "MYCAR_LOGIN_REFRESH", null);
                } else {
                    activity.navigateTo(tag, "move_mycar_login", null);
                }
            }
        });
        adFrame.addView(addImageView);

        // ＋pointボタン
        bannerFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "gnote/mycardate_point.png");
        bitmap = BitmapLoader.loadBitmap(bannerFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
        }
        addImageView = new ImageView(getActivity());
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.bottomMargin = (int) ((activity.getScale()) * 0.02);
        addImageView.setLayoutParams(layoutParams);
        addImageView.setImageBitmap(bitmap);
        addImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.navigateTo(tag, "move_transfer", null);
            }
        });
        adFrame.addView(addImageView);

        // adFrame reuses the point button's LayoutParams object, so the frame gets bottom-center
        // gravity and that button's bottom margin.
        adFrame.setLayoutParams(layoutParams);

        contentFrame.addView(adFrame);

        // retryCount, which onCreate resets to 0, selects the starting page. The three update
        // calls follow so that the close button and arrows match that page even if no page-change
        // event fires.
        pager.setCurrentItem(activity.retryCount);

        // 現在のページに合わせて表示を更新
        updateCloseButtons(pager, pager.getCurrentItem());
        updateLeftArrow(pager, pager.getCurrentItem());
        updateRightArrow(pager, pager.getCurrentItem());

    }

    /**
     * Walks every attached page view and compares its tag, unboxed to int, with position. Every
     * child must carry an Integer tag, because a null tag fails the unboxing cast. Only the page
     * whose tag equals position shows its close button.
     */
    private void updateCloseButtons(ViewPager pager, int position) {
        int count = pager.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = pager.getChildAt(i);
            ImageView closeImageView = view.findViewById(R.id.img_button_close);
            if ((int) view.getTag() == position) {
                closeImageView.setVisibility(View.VISIBLE);
            } else {
                closeImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers a new click listener on every call; the listener reads the pager's current item at
     * click time, not the captured position. The arrow is hidden when at most one page is attached
     * or when on the first page. With 3 pages, position 0 hides it and position 1 shows it.
     */
    private void updateLeftArrow(final ViewPager pager, final int position) {
        arrowLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int arrowCurPage = pager.getCurrentItem();
                if (arrowCurPage > 0) {
                    arrowCurPage--;
                    pager.setCurrentItem(arrowCurPage);
                } else if (arrowCurPage == 0) {
                    pager.setCurrentItem(arrowCurPage);
                }
            }
        });
        int count = pager.getChildCount();
        if (count <= 1) {
            arrowLeft.setVisibility(View.GONE);
        } else {
            if (position == 0) {
                arrowLeft.setVisibility(View.GONE);
            } else {
                arrowLeft.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The click advances one page from the current item read at click time. The arrow is hidden
     * when at most one page is attached or when position is the last index, count - 1. With 3
     * pages, position 2 hides it and position 1 shows it.
     */
    private void updateRightArrow(final ViewPager pager, final int position) {
        arrowRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int arrowCurPage = pager.getCurrentItem();
                arrowCurPage++;
                pager.setCurrentItem(arrowCurPage);
            }
        });
        int count = pager.getChildCount();
        if (count <= 1) {
            arrowRight.setVisibility(View.GONE);
        } else {
            if (position == count - 1) {
                arrowRight.setVisibility(View.GONE);
            } else {
                arrowRight.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String imageUrl) {
    }

    @Override
    public View getView() {
        return super.getView();
    }

    /**
     * Tells the adapter that the shared list's contents changed, without re-reading bannerHelper,
     * then resyncs the buttons and arrows to the current page.
     */
    public void refreshPager() {
        pagerAdapter.notifyDataSetChanged();
        updateCloseButtons(pager, pager.getCurrentItem());
        updateLeftArrow(pager, pager.getCurrentItem());
        updateRightArrow(pager, pager.getCurrentItem());
    }

    /**
     * Refills carList in place from bannerHelper, so the adapter holding the same list sees the
     * new cars on notifyDataSetChanged. Only valid after setupViews has run, because pagerAdapter
     * and pager stay null until then.
     */
    public void reloadCars() {

        carList.clear();
        carList.addAll(RootActivityImpl.bannerHelper.getCars());
        // リフレッシュ
        pagerAdapter.notifyDataSetChanged();
        updateCloseButtons(pager, pager.getCurrentItem());
        updateLeftArrow(pager, pager.getCurrentItem());
        updateRightArrow(pager, pager.getCurrentItem());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tag is passed to the navigation calls and used in log messages.
        tag = "MyCarDataFragment";
        activity = ((RootActivityImpl) getActivity());
        displayMetrics = this.getResources().getDisplayMetrics();
        resources = getActivity().getResources();
        // 表示するページ位置を初期化
        activity.retryCount = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is built when there is no saved state, and after a restore that has no view yet.
        if (savedInstanceState == null || rootView == null) {
            // Inflate the layout for this fragment
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_data, null);
            rootView.setBackgroundColor(Color.rgb(238, 238, 238));

            // The loading dialog stays up until run's posted task hides it. Because rootView is
            // kept in a field, a later call with saved state and an existing view returns the same
            // tree without starting another build.
            activity.setLoadingDialog(true);
            new Thread(this).start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without an activity, the header, back-key and analytics setup below is skipped.
        if (activity != null) {
            activity.clearPendingFlag();
        } else {
            return;
        }
        activity.callCount = 2;

        if (activity.homeFragment != null) {
            // A non-negative navigation value picks that side's icon and action (0 for left, 1 for
            // right). A negative value falls back to fixed states: 0 for the left side, 2 for the
            // right.
            if (this.leftNavigation >= 0) {
                activity.homeFragment.setSideIcon(this.leftNavigation, 0);
                activity.homeFragment.setSideClickAction(this.leftNavigation, 0);
            } else {
                activity.homeFragment.setLeftIconState(0);
                //左ボタンのイベント登録
                activity.homeFragment.setLeftClickListener(0);
            }

            if (this.rightNavigation >= 0) {
                activity.homeFragment.setSideIcon(this.rightNavigation, 1);
                activity.homeFragment.setSideClickAction(this.rightNavigation, 1);
            } else {
                activity.homeFragment.setRightIconState(2);
                //右ボタンのイベント登録
                activity.homeFragment.setRightClickListener(2);
            }
        }

        //ハードウェア(バック)ボタンの制御処理
        getView().setFocusableInTouchMode(true);
        //フォーカスの要求
        getView().requestFocus();
        //キーイベント制御
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //バックボタンの場合
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    //処理無し
                    return true;
                }
                // Every key other than back returns false, so normal handling continues.
                return false;
            }
        });

        // コンテンツが表示されていたら非表示にする
        if (activity.contentFragment != null) {
            activity.setContentFragmentVisible(false);
        }

        //Google Analytics 画面呼び出し
        AnalyticsLogger.logScreenView(activity.getAnalytics(),
                getString(R.string.ga_gnote_mycar), this.getClass().getName());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        // 少し待ってから画面を構築する
        try {
            // Runs on the background thread started by onCreateView, and only the posted task
            // touches views. If the fragment is detached meanwhile, isAdded skips setupViews but
            // the loading dialog is still hidden. An exception such as an interrupted sleep is
            // logged before the post happens, so the dialog stays shown.
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        setupViews();
                    }
                    activity.setLoadingDialog(false);
                    if (activity != null && activity.homeFragment != null) {
                        activity.setNavigationEnabled(true);
                    }
                }
            });
        } catch (Exception e) {
            SentryLogcatAdapter.e(tag, "Exception occurred:", e);
        }
    }
}
