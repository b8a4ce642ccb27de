/*
 * Shows a three-page swipe tutorial: two TutorialPageFragment pages followed by a
 * CtcMypageFragment created with isRegist set to true. onCreateView inflates the root layout once
 * and returns the same view on later calls, and it starts a thread whose only job is to post
 * addPager to the main thread. addPager puts a TutorialPager into the tutorial frame, and once the
 * last page scrolls into place, swiping is switched off for good. onResume sets the navigation bar
 * icons and hides the activity's content fragment.
 */
package app.ctc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.fragment.NavigationFragment;

public class TutorialFragment extends AbstractCommonFragment implements Runnable{

    private RootActivityImpl activity;

    private Resources resources;
    private DisplayMetrics displayMetrics;

    // このレイアウトが全てのViewを保持する大本になる
    private LinearLayout rootLayout;

    private FrameLayout tutorialLayout;

    private TutorialPager pager;
    private TutorialAdapter adapter;

    private void prepare(){

    }

    public void addPager() {

        this.tutorialLayout = this.rootLayout.findViewById(R.id.ctc_tutorial_layout);
        prepare();

        this.pager = new TutorialPager(getActivity());
        // FragmentPagerAdapter builds its page fragments' tags from the pager's id, so the pager
        // needs an id before setAdapter.
        this.pager.setId(1000);

        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Position 2 is reported once the registration page is the leftmost visible page;
                // swipeEnabled is not set back to true anywhere here, so the user cannot swipe
                // back to the tutorial pages.
                if(position == 2 ){
                    // スクロール禁止
                    pager.swipeEnabled = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });



        adapter = new TutorialAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(adapter);
        // The third argument is the gravity, and 1 is the value of Gravity.CENTER_HORIZONTAL.
        FrameLayout.LayoutParams pager_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 1);
        pager.setLayoutParams(pager_lp);

        tutorialLayout.addView(this.pager);
    }

    /**
     * ViewPager whose swiping can be turned off through swipeEnabled.
     */
    private class TutorialPager extends ViewPager{

        public TutorialPager(Context context) {
            super(context);
        }

        // スクロール可能かどうか
        public boolean swipeEnabled = true;

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // When swiping is disabled, super is not called and false is returned, so the pager
            // neither intercepts nor handles touches and its child views still receive them.
            return this.swipeEnabled && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return this.swipeEnabled && super.onTouchEvent(event);
        }

    }

    private static class TutorialAdapter extends FragmentPagerAdapter {

        private RootActivityImpl activity;

        public TutorialAdapter(FragmentActivity fm, FragmentManager manager) {
            super(manager);
            this.activity = (RootActivityImpl) fm;
        }

        private static CtcMypageFragment createRegistrationFragment(RootActivityImpl activity) {
            CtcMypageFragment fragment = new CtcMypageFragment();
            fragment.setRootActivity(activity);
            Bundle args = new Bundle();
            args.putBoolean("isRegist", true);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at 3, so the pager never reaches getItem's default branch that returns null.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new TutorialPageFragment(this.activity, 1);
                case 1:
                    return new TutorialPageFragment(this.activity, 2);
                case 2:
                    return createRegistrationFragment(this.activity);
                default:
                    return null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.tag = "CTCTutorialFragment";

        this.activity = (RootActivityImpl)this.getActivity();

        this.resources = this.getActivity().getResources();
        // display metricsの取得
        this.displayMetrics = this.getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept rootLayout is detached from its old parent before it is returned, because a view
        // can have only one parent and adding it to the new container would otherwise throw.
        if (this.rootLayout != null) {
            ViewGroup parent = (ViewGroup) this.rootLayout.getParent();
            if (parent != null) {
                parent.removeView(this.rootLayout);
            }
            return this.rootLayout;
        }

        // The layout is inflated both on first creation and on restore from a saved state.
        if (this.rootLayout == null) {
            this.rootLayout = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_ctc_tutorial, null);
            this.rootLayout.setBackgroundColor(Color.rgb(0xf8, 0xf1, 0xe6));

            // 別スレッドでレイアウトを追加
            new Thread(this).start();
        }

        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        // Clearing rootLayout makes any later onCreateView inflate a fresh layout instead of
        // reusing this one.
        if (this.rootLayout != null)
            this.rootLayout = null;

        System.gc();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(this.activity != null) {
            this.activity.clearPendingFlag();

            // ホームフラグメントの操作
            NavigationFragment nav = this.activity.homeFragment;
            if (nav != null) {
                // The navigation icon states and click listeners are given the values 3 and 4; nav
                // and activity.homeFragment are the same reference.
                nav.setLeftIconState(3);
                this.activity.homeFragment.setLeftClickListener(3);
                this.activity.homeFragment.setRightIconState(4);
                this.activity.homeFragment.setRightClickListener(4);
            }

            if (this.activity.contentFragment != null) {
                this.activity.setContentFragmentVisible(false);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void run() {
        try {
            // Views may only be touched on the main thread, so the background thread posts the
            // work there; the post runs after the current main-thread message, by which point
            // onCreateView has already returned rootLayout.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    addPager();
                    // The loading dialog is hidden only after the pager has been added.
                    activity.setLoadingDialog(false);
                }
            });
        } catch (Exception e) {
        }
    }
}
