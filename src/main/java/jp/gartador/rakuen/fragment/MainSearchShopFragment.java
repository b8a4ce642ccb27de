/*
 * Shop search screen. The layout is built once and shown on a gray background while the activity's
 * loading dialog is up. A worker thread waits 400 ms, then posts to the main thread to add a
 * heading image and two buttons loaded from the app's image directory, and to close the loading
 * dialog. The left button shows the loading dialog and starts a "GET_SHOP" request; the right one
 * opens the shop map. The root view is cached across onCreateView calls; onResume sets header
 * icons, footer navigation and screen-view logging, and onDestroy empties and drops the view.
 */
package jp.gartador.rakuen.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;

// 店舗検索画面
public class MainSearchShopFragment extends AbstractCommonFragment implements Runnable{

    private final int savedIndex = -1;    // 選択位置
    private final int savedOffset = -1;    // 選択位置

    RootActivityImpl activity;
    Resources resources;

    /**
     * Cached layout. Null means it has not been built yet or the fragment was destroyed, and
     * addSearchButtons checks for that.
     */
    RelativeLayout rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タグ設定
        this.tag = "MainSearchShopFragment";
        // The host activity must be a RootActivityImpl, or this cast throws ClassCastException.
        this.activity = (RootActivityImpl) this.getActivity();
        this.resources = this.getActivity().getResources();
        // トップページフラグ
        this.activity.isTopPage = false;

        // ローディングダイアログ表示
        this.activity.setLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuse path. A view can have only one parent, so it is detached from the old container
        // before being returned again. Otherwise adding it would throw IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // The view is inflated both for a fresh start and when restoring from saved state.
        if(rootView ==null){

            /** 初期画面のview生成*/
            rootView = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_main_search_shop, null);

            // 背景をグレーに先に画像を読み込むまで
            rootView.setBackgroundColor(Color.rgb(237, 237, 237));
            // Runs this fragment's run() once per fresh layout. That is where the buttons are
            // added and the loading dialog opened in onCreate is closed.
            new Thread(this).start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {

        if (rootView != null) {
            rootView.removeAllViews();
            // Clearing the field makes a button task posted after destroy return early. It also
            // makes the next onCreateView inflate anew.
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        if ( activity != null ) {

            activity.clearPendingFlag();

            activity.callCount = 10;
            if (activity.homeFragment != null) {
                activity.homeFragment.setLeftIconState(0);
                activity.homeFragment.setLeftClickListener(0);
                activity.homeFragment.setRightIconState(2);
                activity.homeFragment.setRightClickListener(2);
            }
            // ドロワーメニュー・フッターナビゲーション
            if (activity.contentFragment != null) {
                activity.addNavigationFooter("SEARCH,", null);
                activity.setContentFragmentVisible(true);
            }
            // 画面遷移タグの呼び出し
            AnalyticsLogger.logScreenView(this.activity.getAnalytics(),
                                          getString(R.string.ga_search_shop),
                                          this.getClass().getName());
        }
    }

    @Override
    public void onStart(){
        super.onStart();

    }

    @Override
    public void run() {
        try{
            // If the sleep is interrupted, nothing is posted and only the Sentry log entry below
            // is written.
            Thread.sleep(400);
            // Views may only be touched on the main thread, so the layout work is posted to the
            // main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    addSearchButtons();

                    // ローディングダイアログクローズ
                    activity.setLoadingDialog(false);
                }
            });
        } catch (Exception e) {
            // エラー処理
            SentryLogcatAdapter.e(tag, "Exception occurred:", e);
        }
    }

    /**
     * 初期画面表示
     * 検索テキストと一覧・地図の検索ボタンを配置する
     */
    private void addSearchButtons() {

        // Guards against the fragment being destroyed during the 400 ms wait.
        if (this.rootView == null) {
            return;
        }

        this.activity.getScaleFactor();
        this.activity.getZoomScale();

        ScrollView scrollView = this.rootView.findViewById(R.id.scrollView1);
        LinearLayout backGroupNew = scrollView.findViewById(R.id.main_search_frame);

        // 0.SEARCH
        File file0 = new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory()+"multi/multi_search_text.png");
        Bitmap image0 = BitmapLoader.loadBitmap(file0.getAbsolutePath());
        // The scale factor is getScale() divided by the heading image width. For example, 1080
        // over a 540-wide image gives 2, doubling both sides.
        float magnification0 = this.activity.getScale() / image0.getWidth();
        // Images already at the target width are kept as loaded.
        if (magnification0 != 1.0f) {
            image0 = CommonMethod.scaleBitmap(image0, image0.getWidth() * magnification0, image0.getHeight() * magnification0);
        }
        ImageView topTextImageView = new ImageView(getActivity());
        topTextImageView.setImageBitmap(image0);
        FrameLayout.LayoutParams loparams0 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        loparams0.gravity = Gravity.TOP;
        topTextImageView.setLayoutParams(loparams0);

        // テキスト追加
        backGroupNew.addView(topTextImageView);

        // 1.BranchList
        // 機能全体を入れるFrameLayout
        FrameLayout buttonFrame = new FrameLayout(getActivity());
        // The button row is getScale() pixels wide. The list button sits at its left and the map
        // button at its right.
        buttonFrame.setLayoutParams(new FrameLayout.LayoutParams((int)this.activity.getScale(), FrameLayout.LayoutParams.WRAP_CONTENT));

        File file1 = new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory()+"multi/multi_searchbtn_list.png");
        Bitmap image1 = BitmapLoader.loadBitmap(file1.getAbsolutePath());
        // Reuses the heading image's factor, so the buttons are scaled relative to the heading
        // width, not their own widths.
        if (magnification0 != 1.0f) {
            image1 = CommonMethod.scaleBitmap(image1, image1.getWidth() * magnification0, image1.getHeight() * magnification0);
        }
        ImageView branchImageView = new ImageView(getActivity());
        branchImageView.setImageBitmap(image1);
        FrameLayout.LayoutParams loparams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        loparams1.gravity = Gravity.LEFT;
        branchImageView.setLayoutParams(loparams1);
        branchImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //ローディングダイアログ表示
                activity.setLoadingDialog(true);
                // Shows the loading dialog before the request so the tap is visibly in progress.
                activity.networkAccessor.startRequest("GET_SHOP", activity, null, null);
            }
        });

        // 機能入れるレイアウトに追加
        buttonFrame.addView(branchImageView);

        // 2.BranchMap
        File file2 = new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory()+"multi/multi_searchbtn_map.png");
        Bitmap image2 = BitmapLoader.loadBitmap(file2.getAbsolutePath());
        if (magnification0 != 1.0f) {
            image2 = CommonMethod.scaleBitmap(image2, image2.getWidth() * magnification0, image2.getHeight() * magnification0);
        }
        ImageView branchMapImageView = new ImageView(getActivity());
        branchMapImageView.setImageBitmap(image2);
        FrameLayout.LayoutParams loparams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        loparams2.gravity = Gravity.RIGHT;
        branchMapImageView.setLayoutParams(loparams2);
        branchMapImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The map button opens the map directly, without the loading dialog.
                activity.showShopMap();
            }
        });

        // 機能入れるレイアウトに追加
        buttonFrame.addView(branchMapImageView);

        // 機能部分を入れたレイアウトを本体に追加
        backGroupNew.addView(buttonFrame);
    }
}
