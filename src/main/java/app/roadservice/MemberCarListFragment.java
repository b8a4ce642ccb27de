/*
 * Shows the user's saved member cards as a horizontally paged carousel inside a vertical scroll
 * view, with a header image above it and an add button below it that opens the member login
 * screen. onCreate turns on the activity's loading dialog, and onCreateView inflates the layout
 * once and starts run on a worker thread. After a short wait, run posts initMemberCarousel to the
 * main thread and then turns the loading dialog off. initMemberCarousel takes the cards from the
 * shared RootActivityImpl.carCache, or from JSON saved in AppSettings when that cache is empty.
 * refreshMemberCards reuses the memberCards and viewPager that initMemberCarousel set, so it must
 * be called after initMemberCarousel has run.
 */
package app.roadservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;

import app.settings.MemberInfoList;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.DurationScroller;
import jp.gartador.rakuen.common.method.ViewPager;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import com.google.gson.reflect.TypeToken;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class MemberCarListFragment extends AbstractCommonFragment implements Runnable, PalletImageLoader.ImageCallback {
    // レイアウト
    RelativeLayout rootView;
    // カード切り替え
    public ViewPager viewPager;
    // ルートActivity
    RootActivityImpl activity;
    // リスト用アダプター
    public MemberCarPagerAdapter adapter;
    // リソース
    Resources resources;
    // ViewPagerのScoller
    DurationScroller scroller;
    // カードVOリスト
    public ArrayList memberCards = null;
    // 背景スクロール
    ScrollView scrollView;
    /**
     * These three fields are set only by showNotification and are replaced on each call.
     */
    private NotificationManager notificationManager;
    private Notification notification;
    private MediaPlayer soundPlayer = null;

    /**
     * 小さなアイコン
     */
    private int getSmallIconResId() {
        // Returns a fixed integer literal, which showNotification passes to setSmallIcon as the
        // drawable resource id.
        return 2131230979;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used as the log tag for Sentry logging and as the source name passed to navigateTo.
        tag = "ListMemberCardFragment";

        // The cast throws ClassCastException if the host activity is not a RootActivityImpl.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // ローディング表示
        activity.setLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A reused view may still be attached to the previous container, and a view can have only
        // one parent, so it is detached here before the caller adds it again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // A new view is built and loaded whenever none is kept, also when the system
            // restores the fragment with saved state.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_list_member_car, null);
            // Light gray, applied in code on top of whatever the layout file sets.
            rootView.setBackgroundColor(Color.rgb(238, 238, 238));
            // Loading is started only on first inflation; a reused view keeps the carousel it
            // already built.
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (rootView != null) {
            // Removing the children and dropping the reference lets initMemberCarousel detect the
            // destroyed state through its null check.
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    /*
     * Fragment内の主な処理
     */
    @Override
    public void run() {
        try {
            // The sleep happens on the worker thread, so the main thread is not blocked; the view
            // work is then posted to the main looper because views may only be touched on the
            // thread that created them.
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // 画面の描画
                    initMemberCarousel();
                    // ローディング消す
                    activity.setLoadingDialog(false);
                    // Side navigation is re-enabled only when the activity has a home fragment.
                    if (null != activity && null != activity.homeFragment) {
                        activity.setNavigationEnabled(true);
                    }
                }
            });
        } catch (Exception e) {
            // An InterruptedException from the sleep ends up here and is logged; in that case the
            // posted block never runs.
            SentryLogcatAdapter.e(tag, "Exception occurred:", e);
        }
    }

    /**
     * 初期化
     */
    public void initMemberCarousel() {

        // The posted block can arrive after onDestroy has cleared rootView, so no view lookups are
        // attempted then.
        if (null == rootView) {
            return;
        }

        // ScrollView
        scrollView = rootView.findViewById(R.id.scrollView1);
        FrameLayout pagerFrame = scrollView.findViewById(R.id.listCar_frame);
        ImageView pagerTitle = pagerFrame.findViewById(com.google.firebase.R.id.title);
        viewPager = pagerFrame.findViewById(R.id.viewPager);
        ImageView imgAddBtn = pagerFrame.findViewById(R.id.btn_add_car);


        // viewPagerのスクロール速度をScrollerクラスでコントロールする
        try {
            Interpolator sInterpolator = new AccelerateInterpolator();
            // Swaps androidx ViewPager's private mScroller field for a DurationScroller so the
            // page animation duration can be set. If the field is missing, scroller stays null and
            // the duration step below is skipped. If set itself fails, scroller is already
            // assigned but is not installed in the pager.
            Field mField = androidx.viewpager.widget.ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            scroller = new DurationScroller(viewPager.getContext(), sInterpolator);
            mField.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        if (scroller != null) {
            scroller.setDuration(80);
        }
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pagerFrame.setLayoutParams(layoutParam);

        // リスト上部画像
        Bitmap bmp = BitmapLoader.loadBitmap(new File(activity.getAppFilesPath() + "zuttoride/member_bar.png").getAbsolutePath());
        // Scaling is skipped only when the zoom is exactly 1.0; with zoom 1.5, a 400x100 bitmap
        // becomes 600x150.
        if (activity.getZoomScale() != 1.0f) {
            bmp = CommonMethod.scaleBitmap(bmp,
                    (float) (bmp.getWidth() * activity.getZoomScale()),
                    (float) (bmp.getHeight() * activity.getZoomScale())
            );
        }
        pagerTitle.setImageBitmap(bmp);
        // The title's width is activity.getScale() truncated to int, and its height is the scaled
        // bitmap height.
        FrameLayout.LayoutParams layoutParam2 = new FrameLayout.LayoutParams(
                (int) activity.getScale(),
                bmp.getHeight());
        layoutParam2.gravity = Gravity.CENTER_HORIZONTAL;
        pagerTitle.setLayoutParams(layoutParam2);

        // 各カード背景
        Bitmap bmp_card = BitmapLoader.loadBitmap(new File(activity.getAppFilesPath() + "zuttoride/member_card_bg.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            bmp_card = CommonMethod.scaleBitmap(bmp_card,
                    (float) (bmp_card.getWidth() * activity.getZoomScale()),
                    (float) (bmp_card.getHeight() * activity.getZoomScale())
            );
        }

        // カルーセルの設定
        // 保存済みのカード情報(JSON)
        String str_json = AppSettings.getInstance(getContext()).getMemberListJson();
        // キャッシュが空で保存済みのカード情報がある場合はJSONから復元
        if (RootActivityImpl.carCache.members.isEmpty() && !str_json.equals("")) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<MemberInfoList.MemberInfo>>() {
            }.getType();
            // For a List target type Gson builds an ArrayList, which is why the raw ArrayList cast
            // holds.
            this.memberCards = (ArrayList) gson.fromJson(str_json, type);
        } else {
            this.memberCards = RootActivityImpl.carCache.members;
        }

        this.adapter = new MemberCarPagerAdapter(
                this.getActivity(),
                this.memberCards
        );
        this.viewPager.setAdapter(this.adapter);
        // A limit equal to the card count keeps every page alive; with 5 cards, all 5 page views
        // stay created.
        this.viewPager.setOffscreenPageLimit(this.memberCards.size());
        this.viewPager.initLayout();
        this.viewPager.setCurrentItemInCenter(this.viewPager.getCurrentItem());
        // ScrollViewとViewPager両方のスクロール禁止問題を回避
        this.viewPager.setOnTouchListener(new View.OnTouchListener() {
            int downX;
            int downY;
            int currentX;
            int currentY;

            int pressThreshold = 30;

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if(action == MotionEvent.ACTION_DOWN) {
                    downX = (int)motionEvent.getRawX();
                    downY = (int)motionEvent.getRawY();
                } else if(action == MotionEvent.ACTION_MOVE) {
                    currentX = (int)motionEvent.getRawX();
                    currentY = (int)motionEvent.getRawY();
                    int offsetX = Math.abs(currentX - downX);
                    int offsetY = Math.abs(currentY - downY);
                    if (offsetY > offsetX && offsetY > pressThreshold) {
                        viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                        scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                    } else if (offsetX > offsetY && offsetX > pressThreshold) {
                        viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                } else if(action == MotionEvent.ACTION_UP) {
                    scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                    viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        FrameLayout.LayoutParams viewPagerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Example with getScale() 1000 and a 500 px card bitmap: height is 500 + 70 = 570 and
        // topMargin is 130.
        viewPagerParams.height = (int) (bmp_card.getHeight() + activity.getScale() * 0.07);
        viewPagerParams.topMargin =  (int) (activity.getScale() * 0.13);
        this.viewPager.setLayoutParams(viewPagerParams);
        // 追加ボタンを表示
        Bitmap bmp_addBtn = BitmapLoader.loadBitmap(new File(activity.getAppFilesPath() + "zuttoride/member_card_addbtn.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            bmp_addBtn = CommonMethod.scaleBitmap(bmp_addBtn,
                    (float) (bmp_addBtn.getWidth() * activity.getZoomScale()),
                    (float) (bmp_addBtn.getHeight() * activity.getZoomScale())
            );
        }
        imgAddBtn.setImageBitmap(bmp_addBtn);
        // 中央に配置
        FrameLayout.LayoutParams addbtn_params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addbtn_params.gravity = Gravity.CENTER_HORIZONTAL;
        // With getScale() 1000, the button sits 1420 px from the frame top, which places it below
        // the pager, with 50 px below it.
        addbtn_params.topMargin = (int) (activity.getScale() * 1.42);
        addbtn_params.bottomMargin = (int) (activity.getScale() * 0.05);
        imgAddBtn.setLayoutParams(addbtn_params);

        imgAddBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bundle param = new Bundle();
                param.putBoolean("ICON_MENU", false);
                // ICON_MENU is false here, unlike the empty-list case in refreshMemberCards, where
                // it is true.
                activity.navigateTo(tag, "move_zuttoride_member_login", param);
            }
        });
    }

    /**
     * カードリストの再表示
     */
    public void refreshMemberCards() {
        // A new adapter is built because the list may have changed since the last one. With no
        // cards left, the screen moves to login and the shared cache is cleared after the
        // navigation call.
        if (this.memberCards.size() != 0) {
            this.adapter = new MemberCarPagerAdapter(
                    this.getActivity(),
                    this.memberCards
            );
            this.viewPager.setAdapter(this.adapter);
            this.viewPager.setCurrentItemInCenter(this.viewPager.getCurrentItem());
        } else {
            // カードがなければログイン画面へ
            Bundle param = new Bundle();
            param.putBoolean("ICON_MENU", true);
            activity.navigateTo(tag, "move_zuttoride_member_login", param);
            RootActivityImpl.carCache.clearMembers();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null == this.activity) {
            return;
        }
        this.activity.clearPendingFlag();
        // Inherited leftNavigation and rightNavigation values of 0 or more choose an icon index,
        // and negative values fall back to fixed icon and listener states. This runs only when a
        // home fragment exists.
        this.activity.callCount = 2;
        if (null != this.activity.homeFragment) {
            // 左側
            if (0 <= this.leftNavigation) {
                this.activity.homeFragment.setSideIcon(this.leftNavigation, 0);
                // 選択中箇所
                this.activity.homeFragment.setSideClickAction(this.leftNavigation, 0);
            } else {
                this.activity.homeFragment.setLeftIconState(1);
                // 選択中箇所
                this.activity.homeFragment.setLeftClickListener(6);
            }
            // 右側
            if (0 <= this.rightNavigation) {
                this.activity.homeFragment.setSideIcon(this.rightNavigation, 1);
                // 選択中箇所
                this.activity.homeFragment.setSideClickAction(this.rightNavigation, 1);
            } else {
                this.activity.homeFragment.setRightIconState(2);
                // 選択中箇所
                this.activity.homeFragment.setRightClickListener(2);
            }
        }
        // コンテンツが表示されている場合、非表示に
        if (null != this.activity.contentFragment) {
            this.activity.setContentFragmentVisible(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /* 画像読み込み完了時に呼ばれる */
    @Override
    public void onImageLoaded(Bitmap bitmap, String strObj) {
    }

    // Push通知を表示
    public void showNotification(int messageId) {
        // messageId is used only to record the notified flag at the end; title, message and button
        // text all come from fixed string resources.
        String title = resources.getString(R.string.dialog_notification_title);
        String buttonText = resources.getString(R.string.dialog_button_close);
        String message = resources.getString(R.string.notification_zuttoride);
        // ステータスバーのタイトル
        String ticker = resources.getString(R.string.app_name)
                + resources.getString(R.string.from);
        // ステータスバーのタイトル
        String contentTitle = ticker + resources.getString(R.string.dialog_notification_title);

        // 通知をタッチした時の動作
        Intent intent = new Intent(getActivity(), RootActivityImpl.class);
        // クリックした時に既にActivityがあれば後ろのActivityはすべて消す
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 通知タイプを設定
        intent.setType("notification");
        // TitleとBodyをintentに渡す
        intent.putExtra("title", title);
        intent.putExtra("button", buttonText);
        intent.putExtra("message", message);
        PendingIntent pendingIntent;
        // From Android 12, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there. With request code 0 and FLAG_UPDATE_CURRENT, repeat calls reuse one PendingIntent
        // and refresh its extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // 通知
        notification = new Notification.Builder(getActivity())
                .setContentIntent(pendingIntent).setSmallIcon(getSmallIconResId())
                .setTicker(contentTitle).setContentTitle(ticker).setContentText(message)
                .setWhen(System.currentTimeMillis()).setOngoing(false).setAutoCancel(true).build();
        // The pattern alternates off and on times in milliseconds: start at once, vibrate 100 ms,
        // pause 300 ms, vibrate 1000 ms.
        notification.vibrate = new long[]{0, 100, 300, 1000};
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        // 音を流す
        soundPlayer = MediaPlayer.create(getActivity(), R.raw.push_sound);
        if (!soundPlayer.isPlaying()) {
            soundPlayer.start();
        }
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the constant R.string.app_name, so each new notification replaces
        // the one before it instead of stacking.
        notificationManager.notify(R.string.app_name, notification);
        // The same title, message and button text are also shown at once in an in-app dialog, and
        // the message id is then marked as notified in AppSettings.
        activity.showAlertDialog(title, message, buttonText);
        AppSettings.getInstance(getContext()).setNotified(messageId, true);
    }
}
