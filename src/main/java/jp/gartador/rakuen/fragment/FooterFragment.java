/*
 * Builds a five-button bottom navigation bar whose height comes from a background image. Each
 * frame gets a NavigationButton with an icon from the app config, a click handler and an optional
 * top margin, and each badge is filled in by a delayed runnable posted on a shared Handler.
 * onCreateView must set activity and resources before setupFrames and updateAllBadges, since
 * bindItem and updateBadge return early when resources is null. Selection is inverted:
 * setSelectedItem marks every button selected and then clears the chosen one. onDestroy clears all
 * pending badge work, resets and drops the five buttons, and nulls the view and activity
 * references.
 */
package jp.gartador.rakuen.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.omiseapp.viewmodel.AppConfigViewModel;
import app.settings.AppCommonData;
import app.settings.UserResource;
import navigation.NavigationButton;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class FooterFragment extends AbstractCommonFragment {
    RootActivityImpl activity;
    LinearLayout rootView;
    /**
     * A null value stands for "no view yet or already destroyed"; bindItem and updateBadge return
     * early on it.
     */
    Resources resources;
    int unusedIndex = 0;

    NavigationButton homeItem;
    NavigationButton couponItem;
    NavigationButton accessItem;
    NavigationButton menuItem;
    NavigationButton settingItem;

    /**
     * The pixel value of the screen info icon space plus 3 dp, computed in setupFrames.
     */
    int iconSpacing = 0;

    /**
     * Read once in onCreateView; setupClick uses it for the access button's link parameters.
     */
    boolean isMember;
    /**
     * The pixel height of the scaled background bitmap; it stays 0 until setupFrames runs, and
     * getFooterHeight returns it.
     */
    float footerHeight = 0;

    Handler handler;
    /**
     * A non-null value also tells onDestroy that handler exists, since both are set together in
     * updateBadge.
     */
    Runnable badgeRunnable;

    /**
     * setupClick replaces this with a new Bundle on every call, so after setupFrames it holds the
     * one built for the setting button (index 4).
     */
    Bundle linkParams;

    /**
     * Loads tab_bar_bg.png from the image directory and scales it by the zoom scale when that is
     * not 1.0; its height becomes the footer height. For example, a 100 px image at zoom 1.5 makes
     * a 150 px bar. Then, for indexes 0 to 4 in the frames home, coupon, access, menu and setting,
     * it binds a button, wires its click and applies the frame margin, in that order.
     */
    private void setupFrames() {

        File footerFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "tab_bar_bg.png");
        String fileName = footerFile.getAbsolutePath();
        Bitmap drawBitmap = BitmapLoader.loadBitmap(fileName);
        if(activity.getZoomScale() != 1.0f){
            drawBitmap = CommonMethod.scaleBitmap(drawBitmap,(drawBitmap.getWidth() * activity.getZoomScale()),(drawBitmap.getHeight() * activity.getZoomScale()));
        }

        BitmapDrawable drawable = new BitmapDrawable(getResources(),drawBitmap);
        rootView.setBackgroundDrawable(drawable);


        // viewの高さを背景画像の高さに合わせる
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, drawBitmap.getHeight());

        rootView.setLayoutParams(layoutParams);
        rootView.setGravity(Gravity.CENTER);
        footerHeight = drawBitmap.getHeight();

        // footerIconSpace is cut to an int before 3 is added, so 4.7 becomes 7 dp, which
        // applyDimension turns into pixels.
        iconSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((int) (RootActivityImpl.screenInfo.footerIconSpace) + 3), this.getActivity().getResources().getDisplayMetrics());

        // 1: ホーム
        int index = 0;
        FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.home_frame);
        NavigationButton item = this.homeItem = new NavigationButton(getActivity());
        bindItem(layout, item, index);
        setupClick(layout, item, index);
        setFrameParams(layout);
        // 2: クーポン
        index = 1;
        layout = (FrameLayout) rootView.findViewById(R.id.coupon_frame);
        item = this.couponItem = new NavigationButton(getActivity());
        bindItem(layout, item, index);
        setupClick(layout, item, index);
        setFrameParams(layout);
        // 3:アクセス
        index = 2;
        layout = (FrameLayout) rootView.findViewById(R.id.access_frame);
        item = this.accessItem = new NavigationButton(getActivity());
        bindItem(layout, item, index);
        setupClick(layout, item, index);
        setFrameParams(layout);
        // 4:メニュー
        index = 3;
        layout = (FrameLayout) rootView.findViewById(R.id.menu_frame);
        item = this.menuItem = new NavigationButton(getActivity());
        bindItem(layout, item, index);
        setupClick(layout, item, index);
        setFrameParams(layout);
        // 5:設定
        index = 4;
        layout = (FrameLayout) rootView.findViewById(R.id.setting_frame);
        item = this.settingItem = new NavigationButton(getActivity());
        bindItem(layout, item, index);
        setupClick(layout, item, index);
        setFrameParams(layout);

    }

    /**
     * アイテムをフレームにバインドする
     */
    private void bindItem(FrameLayout layout, NavigationButton item, int index) {

        // Returns without adding a button before onCreateView sets resources or after onDestroy
        // clears it.
        if( this.resources == null){
            return;
        }

        String iconUrl = "";

        TextView badge = null;

        // In 2W mode the coupon and access buttons use the fixed setup strings "C2W," and "A2W,"
        // instead of the configured icons. An index outside 0 to 4 leaves iconUrl empty and badge
        // null.
        switch (index){
            case 0: // ホーム
                iconUrl = RootActivityImpl.appConfig2.homeIcon;
                badge = (TextView) rootView.findViewById(R.id.navi_badge1);
                break;
            case 1: // クーポン
                iconUrl = RootActivityImpl.appConfig2.couponIcon;
                if(activity.is2WMode) iconUrl = "C2W,"; // 2W用
                badge = (TextView) rootView.findViewById(R.id.navi_badge2);
                break;
            case 2: // アクセス
                iconUrl = RootActivityImpl.appConfig2.accessIcon;
                if(activity.is2WMode) iconUrl = "A2W,"; // 2W用
                badge = (TextView) rootView.findViewById(R.id.navi_badge3);
                break;
            case 3: // メニュー
                iconUrl = RootActivityImpl.appConfig2.menuIcon;
                badge = (TextView) rootView.findViewById(R.id.navi_badge4);
                break;
            case 4: // 設定
                iconUrl = RootActivityImpl.appConfig2.settingIcon;
                badge = (TextView) rootView.findViewById(R.id.navi_badge5);
                break;

        }

        item.setup(iconUrl, NavigationButton.NavigationArea.NAVIGATION_FOOTER);

        // The factor combines footer rate and zoom. With rate 1.2 and zoom 1.5 the factor is 1.8,
        // which gives a top margin of 45 px for template 13 and (int) 32.4 = 32 px otherwise.
        float factor = activity.getFooterRate() * activity.getZoomScale();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // テンプレート種別"13"の場合はアイコン上の余白を広げる
        String installStatus = AppSettings.getInstance(activity).getTemplateType(activity.appId);
        if(installStatus.equals("13")) {
            layoutParams.setMargins(0, (int) (25.0f * factor),0,  0);
        }else {
            layoutParams.setMargins(0, (int) (18.0f * factor),0,  0);
        }
        // Bottom-center gravity keeps the button at the bottom of the frame, below that top
        // margin.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        item.setLayoutParams(layoutParams);
        layout.addView(item);
        // Adding the button puts it above the frame's other children, so the badge is raised again
        // to stay on top.
        if(badge != null) {
            // badgeが表示されるレイヤーを上げる
            badge.bringToFront();
        }
        // 画面を更新
        layout.requestLayout();
    }

    /**
     * Checks its gates at once: a member id must be set, resources must be present and the install
     * tag must be INSTALL_END. It then finds the badge view and the button's badge type and posts
     * a runnable 500 ms later that counts items for that type and lays out the badge. A failed
     * gate returns without posting, which leaves the badge as it was.
     */
    private void updateBadge(int target, int index){

        this.activity = ((RootActivityImpl) this.getActivity());

        if(RootActivityImpl.memberInfo.getMemberId() == null || RootActivityImpl.memberInfo.equals("")) return;

        if(this.resources == null) return;

        String prefsName = AppCommonData.getInstance().getPrefKey() + "_" + activity.appId;
        SharedPreferences pref = getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String installStatus = pref.getString("INSTALL_TAG_" + activity.appId, "");
        // The tag comes from a preferences file named by the shared prefix, "_" and the app id.
        // Any value but INSTALL_END, including the "" default when it is unset, skips the badge.
        if(!installStatus.equals("INSTALL_END") || RootActivityImpl.memberInfo.getMemberId().equals("")) return;

        TextView badge = (TextView) rootView.findViewById(target);
        if(badge == null) return;

        NavigationButton.BadgeType type;
        switch (index) {
            case 0:
                type = this.homeItem.badge;
                break;
            case 1:
                type = this.couponItem.badge;
                break;
            case 2:
                type = this.accessItem.badge;
                break;
            case 3:
                type = this.menuItem.badge;
                break;
            case 4:
                type = this.settingItem.badge;
                break;
            // An index outside 0 to 4 falls back to the menu button's badge type.
            default:
                type = this.menuItem.badge;
                break;
        }

        // One Handler is shared by all calls, but badgeRunnable keeps only the last runnable, so
        // onDestroy clears every pending poll on the handler.
        if(handler == null) handler = new Handler();
        // This copy is needed because type is assigned in several branches and so cannot be
        // captured by the anonymous runnable.
        NavigationButton.BadgeType finalType = type;
        badgeRunnable = new Runnable() {
            @Override
            public void run() {
                // RootActivityImplの読み込みが完了していなければ待ち受ける
                if(activity == null || !activity.allLoaded){
                    // The runnable re-posts itself every 200 ms until allLoaded is true;
                    // onDestroy's removeCallbacksAndMessages stops this loop.
                    handler.postDelayed(this,200);
                    return;
                }

                // userResource取得
                UserResource userResource = RootActivityImpl.dataStore.findByUserId(RootActivityImpl.memberInfo.getMemberId());
                int count = 0;
                if (userResource != null) {
                    // For coupons, a use_new_coupon string resource of 1 selects the view model's
                    // badge count; otherwise the size of the stored coupon list is used. News,
                    // timeline and tickets use list sizes, and stamps give at most 1 as a presence
                    // mark. Any other type, or a missing user resource, leaves count at 0.
                    if (finalType == NavigationButton.BadgeType.BADGE_COUPON){
                        if(Integer.parseInt(getString(R.string.use_new_coupon)) == 1){
                            AppConfigViewModel omiseViewModel = activity.omiseViewModel;
                            if(omiseViewModel != null){
                                count = omiseViewModel.getCouponBadgeCount();
                            }
                        }else{
                            if(userResource.coupons != null)
                                count = userResource.coupons.size();
                        }
                    }else if (finalType == NavigationButton.BadgeType.BADGE_NEWS && userResource.news != null) {
                        if (userResource.news != null)
                            count = userResource.news.size();
                    } else if (finalType == NavigationButton.BadgeType.BADGE_TIMELINE && userResource.timeline != null) {
                        if (userResource.timeline != null)
                            count = userResource.timeline.size();
                    }else if (finalType == NavigationButton.BadgeType.BADGE_STAMP ){
                        if(userResource.stamps != null && userResource.stamps.size() > 0
                                && userResource.stamps.size() > 0){
                            count = 1;
                        }
                    }else if (finalType == NavigationButton.BadgeType.BADGE_TICKET){
                        if(userResource.tickets != null){
                            count = userResource.tickets.size();
                        }
                    }
                }

                // 位置調整
                int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.getDisplayMetrics()) * activity.getZoomScale());
                // The margin above is 40 dp in pixels times zoom, used as the left offset with a
                // third of it as the top offset: 40 dp at density 2 and zoom 1 gives 80 px and 26
                // px. The text size is 11 times zoom, cut to an int and read as sp, so zoom 1.5
                // gives 16.
                int textSize = (int) (activity.getZoomScale() * 11f);
                badge.setTextSize(textSize);
                badge.setTextColor(Color.WHITE);

                /**
                 * 1〜9までは固定サイズ
                 * それ以外は内容に合わせたサイズ
                 */
                if(count > 0 && count < 10)
                {
                    // A count from 1 to 9 gets a square of 21 dp times zoom; any other count wraps
                    // its text instead.
                    int size = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21f, resources.getDisplayMetrics()) * activity.getZoomScale());
                    FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(size,size);
                    badgeParams.gravity = Gravity.TOP | Gravity.LEFT;
                    badgeParams.leftMargin = margin;
                    badgeParams.topMargin = margin/3;
                    badge.setLayoutParams(badgeParams);
                    badge.setText(String.valueOf(count));
                }
                else
                {
                    FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT );
                    badgeParams.gravity = Gravity.TOP | Gravity.LEFT;
                    badgeParams.leftMargin = margin;
                    badgeParams.topMargin = margin/3;
                    badge.setLayoutParams(badgeParams);
                    badge.setText(String.valueOf(count));
                }

                // 件数があればバッジを表示する
                if (count != 0){
                    badge.setVisibility(View.VISIBLE);
                    // badgeが表示されるレイヤーを上げる
                    badge.bringToFront();
                }else{
                    // INVISIBLE keeps the badge's space in the layout, unlike GONE.
                    badge.setVisibility(View.INVISIBLE);
                }

                // コールバック再開しない
                handler.removeCallbacks(this);
            }
        };

        // 遅延して実行する
        handler.postDelayed(badgeRunnable, 500);

        // This runs right after posting, before the runnable has changed the badge.
        this.rootView.invalidate();
    }

    /**
     * Returns 0 until setupFrames has run.
     */
    public float getFooterHeight() { return footerHeight; }

    /**
     * In this footer, setSelected(true) is the unchosen state; setSelectedItem clears it on one
     * button. Returns at once while rootView is null, before onCreateView or after onDestroy.
     */
    public void selectAllItems() {
        if(this.rootView == null) return;
        homeItem.setSelected(true);
        couponItem.setSelected(true);
        accessItem.setSelected(true);
        menuItem.setSelected(true);
        settingItem.setSelected(true);
    }

    /**
     * Builds a fresh linkParams and sets the button's click handler. The frame's own listener is
     * cleared, so only taps on the button navigate. The only case that adds a value is the access
     * button (index 2) in normal mode with isMember true, which puts memberToShop as false.
     */
    public void setupClick(FrameLayout layout, NavigationButton item, int index){

        layout.setOnClickListener(null);

        linkParams = new Bundle();

        if(activity.isBusyFlag) {

        }else {
            if(activity.isSpecialMode){

            } else if(activity.is2WMode){

                if(index == 1) {
                }
                else if(index == 3) {
                }
            }else {

                // アクセス
                if(index == 2) {
                    if(isMember) {
                        linkParams.putBoolean("memberToShop", false);
                    }
                }
            }
        }

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while isAppInForeground is set or the activity's keyLocked is
                // true.
                if (RootActivityImpl.isAppInForeground || activity.keyLocked) return;

                NavigationButton item = (NavigationButton) view;

                // 移動先のないボタンは何もしない
                if(item != null && item.move == NavigationButton.MoveType.MOVE_NONE) return;

                // The selection is reset and the left drawer closed before handleMove receives
                // this fragment's tag and the tapped button.
                FooterFragment.this.selectAllItems();
                if(activity.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    activity.drawerLayout.closeDrawer(Gravity.LEFT);
                }
                FooterFragment.this.setSelectedItem(index);

                FooterFragment.this.callback.handleMove(FooterFragment.this.tag, item);

            }
        });

    }

    /**
     * メインコンテンツフレームのレイアウトパラメータを設定する
     * @param layout 設定するフレーム
     */
    public void setFrameParams(FrameLayout layout) {
        // When footerTopMargin, cut to an int, is 0, the frame keeps its inflated params.
        // Otherwise the frame gets match-parent size, weight 1 and that top margin, e.g. 5.8 gives
        // 5.
        if((int) RootActivityImpl.screenInfo.footerTopMargin == 0) return;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, (float) 1);
        layoutParams.topMargin = (int) RootActivityImpl.screenInfo.footerTopMargin;

        layout.setLayoutParams(layoutParams);
    }

    /**
     * 選択されているメニューを設定する
     * @param index 選択メニューIndex
     */
    public void setSelectedItem(int index) {
        if(rootView == null) return;

        // 一度全てsetSelected(true)にし、indexに紐づくもののみfalseにする
        selectAllItems();
        // An index outside 0 to 4 leaves every button selected.
        switch (index){
            case 0: // ホーム
                homeItem.setSelected(false);
                break;
            case 1: // クーポン
                couponItem.setSelected(false);
                break;
            case 2: // アクセス
                accessItem.setSelected(false);
                break;
            case 3: // メニュー
                menuItem.setSelected(false);
                break;
            case 4: // 設定
                settingItem.setSelected(false);
                break;
        }
    }

    /**
     * INVISIBLE hides the footer but keeps its space in the layout.
     */
    public void setVisible(boolean isShow) {
        if(this.rootView == null) return;
        if(isShow){
            this.rootView.setVisibility(View.VISIBLE);
        }else {
            this.rootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps indexes 0 to 4 to the views navi_badge1 to navi_badge5, in the same order that bindItem
     * and updateBadge use.
     */
    public void updateAllBadges() {
        for(int index = 0; index < 5; index++){
            int target = 0;
            switch (index){
                case 0:
                    target = R.id.navi_badge1;
                    break;
                case 1:
                    target = R.id.navi_badge2;
                    break;
                case 2:
                    target = R.id.navi_badge3;
                    break;
                case 3:
                    target = R.id.navi_badge4;
                    break;
                case 4:
                    target = R.id.navi_badge5;
                    break;
            }
            updateBadge(target, index);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the view exists; the click handler passes it to handleMove.
        tag = "FooterFragment";
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) { // Inflate the layout for this fragment
        // The view is inflated and the fields are set on every creation, including recreation
        // from saved state.
        this.rootView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_footer, null);
        // The root was inflated without a parent, so it has no layout params until setupFrames
        // sets them from the background height. isMember must be read before setupFrames, because
        // setupClick uses it.
        this.isMember = RootActivityImpl.appInfo.isMember();
        this.activity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();
        // updateAllBadges must come after setupFrames, because updateBadge reads the badge type of
        // each button created there.
        setupFrames();
        updateAllBadges();
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing the background and removing the children detach the bitmap drawable and the
        // buttons from the root before it is dropped.
        if(this.rootView != null){
            // フラグメントView系
            this.rootView.setBackground(null);
            this.rootView.removeAllViews();
            this.rootView = null;
        }
        // activity
        this.activity = null;

        // フラグメントパラメータクリア
        this.resources = null;
        this.linkParams = null;

        // The check uses badgeRunnable because handler is created in updateBadge only just before
        // badgeRunnable is set.
        if(this.badgeRunnable != null){
            this.handler.removeCallbacksAndMessages(null);
            this.badgeRunnable = null;
        }

        // Each button is reset before its reference is dropped; the null checks allow onDestroy to
        // run even if setupFrames never did.
        if(this.homeItem != null){
            this.homeItem.reset();
            this.homeItem = null;
        }

        if(this.couponItem != null){
            this.couponItem.reset();
            this.couponItem = null;
        }

        if(this.accessItem != null){
            this.accessItem.reset();
            this.accessItem = null;
        }

        if(this.menuItem != null){
            this.menuItem.reset();
            this.menuItem = null;
        }

        if(this.settingItem != null){
            this.settingItem.reset();
            this.settingItem = null;
        }

        // The superclass runs last, after this fragment's own references are cleared.
        super.onDestroy();
    }
}
