/*
 * Shows a paged list of news items, eight rows per page, with an optional pair of category tabs
 * (new and favorite), and a footer holding back and next buttons, a range label and a
 * mark-all-read button. onCreateView inflates the layout once, resets the stored page to 0 and
 * starts a thread that waits 400 ms before building the controls and rows on the main thread;
 * later calls reuse the same view. The zero-based page index lives in pageType and is mirrored per
 * app id in AppSettings, which onResume reads back. Each NewsRow loads its thumbnail through its
 * own PalletImageLoader, rescales it on a worker thread and posts it back to the main thread. The
 * four shown*Ids lists are shared by all rows and are used to tell repeated image IDs apart.
 */
package jp.gartador.rakuen.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.settings.ShopNewsDataParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Runnable is implemented so that onCreateView can hand this fragment to a Thread; its run()
 * performs the delayed first build.
 */
public class NewsFragment extends AbstractCommonFragment implements Runnable{
    /*読み込み済みの画像ID*/
    private List shownTopIds = null;
    /**
     * Like shownTopIds, each of these lists holds the IDs already requested for one image slot.
     * Each starts null, is created on first use in bindRow and is emptied only in onDestroy, so a
     * later reload on the same fragment sees earlier IDs as repeats.
     */
    private List shownSecondIds = null;
    private List shownThirdIds = null;
    private List shownFourthIds = null;
    /*ルートクラス*/
    RootActivityImpl rootActivity;
    /*リソース*/
    Resources resources;
    /*メイン表示*/
    RelativeLayout contentLayout;
    /*スクロールビュー*/
    ScrollView scrollView;
    /*スクロール内のフレームレイアウト*/
    FrameLayout newsFrame;
    /*表示中のページ*/
    int pageType = 0;
    /*ページ総数表示<n >*/
    TextView pageLabel;
    /*戻るボタン*/
    ImageButton backButton;
    /*進むボタン*/
    ImageButton nextButton;
    /*一覧のTable*/
    TableLayout newsTable;
    /*全て既読にするボタン*/
    ImageButton readAllButton;
    /*初期選択項目(一時)*/
    private final int initialSelection = -1;
    private final int initialSubSelection = -1;
    /*一時停止中かどうかのフラグ*/
    boolean paused = false;
    /*タブ*/
    NewsTabBar tabBar;

    /**
     * Public no-argument constructor, which the framework needs in order to recreate the fragment;
     * all setup happens in onCreate and onCreateView.
     */
    public NewsFragment(){

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /*onCreate*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //画面遷移名の作成
        tag = "NewsFragment";
        // The hosting activity must be a RootActivityImpl, because the cast throws otherwise. The
        // activity and its resources are kept here because the rows, tabs and controls use them
        // throughout.
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
    }

    /*onCreateView*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //既にViewがある場合はそのViewを返す
        if (contentLayout != null) {
            // Returning the cached layout keeps the rows and controls that are already built. It
            // must first be detached from any previous parent, because a view can have only one
            // parent and the new container would reject it.
            ViewGroup parent = (ViewGroup) contentLayout.getParent();
            if (parent != null)
                parent.removeView(contentLayout);
            return contentLayout;
        }

        // The view is built whenever none exists yet, including after a restore with saved state.
        if (contentLayout == null) {
            //ContentViewの作成
            contentLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
            contentLayout.setBackgroundColor(Color.WHITE);
            // Every fresh build starts on page 0, stored per app id so that onResume and the
            // paging methods read the same value. The thread started next sleeps 400 ms before
            // building, so newsTable stays null until then.
            AppSettings.getInstance(rootActivity.getApplicationContext()).setNewsPage(rootActivity.appId,0);
            // 遅延処理する必要があるので待機スレッド経由で画面表示実行
            new Thread(NewsFragment.this).start();
        }
        return contentLayout;
    }

    /*onDestroy*/
    @Override
    public void onDestroy() {
        // Dropping the cached view makes the next onCreateView rebuild from scratch. A null
        // contentLayout also makes a still-pending delayed build skip buildViews.
        if(contentLayout != null){
            contentLayout.removeAllViews();
            contentLayout=null;
        }

        // newsTable is created only in buildViews, so it is cleared only if the delayed build has
        // already run.
        if(newsTable != null){
            newsTable.removeAllViews();
        }

        // The image-ID lists are dropped here, so repeat detection starts over with the next view.
        if(shownTopIds != null){
            shownTopIds.clear();
            shownTopIds = null;
        }
        if(shownSecondIds != null){
            shownSecondIds.clear();
            shownSecondIds = null;
        }
        if(shownThirdIds != null){
            shownThirdIds.clear();
            shownThirdIds = null;
        }
        if(shownFourthIds != null){
            shownFourthIds.clear();
            shownFourthIds = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused is true, onImageLoaded ignores arriving thumbnails. The flag is cleared in
        // onStart, not in onResume.
        paused = true;
    }

    /*onResume*/
    @Override
    public void onResume() {
        super.onResume();
        if(rootActivity==null){
            return;
        }

        rootActivity.clearPendingFlag();
        rootActivity.updateNavigation();
        //ナビゲーションボタンの設定
        if(rootActivity.homeFragment != null){
            // A non-negative leftNavigation or rightNavigation selects a configured icon and
            // action for that side, passing 0 for left and 1 for right; otherwise fixed default
            // states are applied.
            if(leftNavigation>=0){
                rootActivity.homeFragment.setSideIcon(leftNavigation,0);
                rootActivity.homeFragment.setSideClickAction(leftNavigation,0);
            }else{
                rootActivity.homeFragment.setLeftIconState(0);
                rootActivity.homeFragment.setLeftClickListener(0);
            }
            if(rightNavigation>=0){
                rootActivity.homeFragment.setSideIcon(rightNavigation,1);
                rootActivity.homeFragment.setSideClickAction(rightNavigation,1);
            }else{
                rootActivity.homeFragment.setRightIconState(2);
                rootActivity.homeFragment.setRightClickListener(2);
            }
        }

        //info画面消去
        if(rootActivity.contentFragment!=null) {
            // The content fragment is hidden every time this list comes back to the foreground.
            rootActivity.setContentFragmentVisible(false);
        }

        // Reads back the stored page, which tab clicks and paging write, so pageType matches
        // AppSettings before any redraw.
        pageType = AppSettings.getInstance(rootActivity.getApplicationContext()).getNewsPage(rootActivity.appId);

        /* バックグラウンド復帰等でコンテンツ再表示をする場合、*/
        if (newsTable != null && newsTable.getChildCount() != 0) {
            // Redraws only when rows already exist. Before the delayed build has run, newsTable is
            // null and this step is skipped; the build thread then draws the rows itself.
            reloadRows();
        }

        // Logs a screen view under the ga_news string on every resume.
        AnalyticsLogger.logScreenView(rootActivity.getAnalytics(), this.getString(R.string.ga_news), getClass().getName());
    }


    /*onStart*/
    @Override
    public void onStart() {
        super.onStart();
        paused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /* 選択中のカテゴリ(0始まり)、タブがない場合は0 */
    public int getCategoryIndex(){
        // Without a tab bar there is a single list at index 0; otherwise newsCategory 1 (new) maps
        // to 0 and 2 (favorite) maps to 1.
        if(tabBar==null) return 0;
        return tabBar.newsCategory - 1;
    }


    /**
     * Horizontal bar of two image tabs, new and favorite, created by buildViews only when favorite
     * shops are available. The selected tab is the disabled button, so its state drawable shows
     * the selected image and it cannot be tapped again. newsCategory records which tab is active.
     */
    private class NewsTabBar extends LinearLayout{

        // お気に入りタブ
        ImageButton favoriteTabButton;
        // 新着タブ
        ImageButton newTabButton;

        // タブの高さ
        float tabHeight = 0;
        // 1:新着 2:お気に入り
        int newsCategory = 1;


        public NewsTabBar(Context context) {
            super(context);
        }

        public LinearLayout buildTabs(){

            // 新着タブ画像の読み込み
            File goldTabNoselectFile =new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"news/message_tab_new_selected.png");
            Bitmap checkBitmap = BitmapLoader.loadBitmap(goldTabNoselectFile.getAbsolutePath());
            if(rootActivity.getZoomScale() != 1){
                checkBitmap = CommonMethod.scaleBitmap(
                        checkBitmap,
                        checkBitmap.getWidth() * rootActivity.getZoomScale(),
                        checkBitmap.getHeight() * rootActivity.getZoomScale()
                );
            }
            // The scaled tab image height minus 0.06 of half of getScale(). For example, a 90 px
            // image with getScale() 720 gives 90 - 21.6 = 68.4, which buildViews truncates to 68
            // for the list's top margin.
            tabHeight = (float) (checkBitmap.getHeight() - ((rootActivity.getScale() / 2) * 0.06));

            // 新着タブボタン生成
            newTabButton = new ImageButton(getActivity());
            File tabSelectFile =new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"news/message_tab_new_selected.png");
            File tabNoselectFile =new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"news/message_tab_new.png");
            // 選択状態
            Bitmap checkBitmap2 = BitmapLoader.loadBitmap(tabSelectFile.getAbsolutePath());
            BitmapDrawable bdCheckBitmap = new BitmapDrawable(resources,checkBitmap2);
            // 非選択状態
            Bitmap noCheckBitmap2 = BitmapLoader.loadBitmap(tabNoselectFile.getAbsolutePath());
            BitmapDrawable bdNoCheckBitmap = new BitmapDrawable(resources,noCheckBitmap2);
            StateListDrawable stlDrawable2 = new StateListDrawable();
            // The enabled state maps to the unselected image and the disabled state to the
            // selected one, so calling setEnabled(false) is what marks a tab as selected.
            stlDrawable2.addState(new int[] {android.R.attr.state_enabled}, bdNoCheckBitmap);
            stlDrawable2.addState(new int[] {-android.R.attr.state_enabled}, bdCheckBitmap);
            // setBackground exists only from API 16 (Jelly Bean); older devices use the deprecated
            // setBackgroundDrawable. The same branch recurs for every background set in this file.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                newTabButton.setBackgroundDrawable(stlDrawable2);
            }
            else {
                newTabButton.setBackground(stlDrawable2);
            }

            // The button takes the zoom-scaled size of the selected image. The unscaled state
            // bitmaps are backgrounds, so they are stretched to fill it.
            LinearLayout.LayoutParams checkBunkruptButtonParam = new LinearLayout.LayoutParams(checkBitmap.getWidth(), checkBitmap.getHeight());
            newTabButton.setLayoutParams(checkBunkruptButtonParam);
            // 初期状態は新着タブを選択
            newTabButton.setEnabled(false);
            newTabButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    favoriteTabButton.setEnabled(true);
                    newTabButton.setEnabled(false);

                    // Switching tabs resets the list to the first page and stores that page. The
                    // navigation callback is then asked to switch the list, and refreshControls
                    // recomputes the label and buttons against the list that is now active.
                    newsCategory = 1;
                    pageType = 0;
                    AppSettings.getInstance(rootActivity.getApplicationContext()).setNewsPage(rootActivity.appId,pageType);

                    callback.navigateTo("", "switch_type_news", this);
                    //UI切り替え
                    refreshControls();
                }
            });
            addView(newTabButton);
            // お気に入りタブ画像の読み込み
            File silverTabNoselectFile =new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"news/message_tab_favo.png");
            Bitmap silverCheckBitmap = BitmapLoader.loadBitmap(silverTabNoselectFile.getAbsolutePath());
            if(rootActivity.getZoomScale() != 1){
                silverCheckBitmap = CommonMethod.scaleBitmap(
                        silverCheckBitmap,
                        silverCheckBitmap.getWidth()*rootActivity.getZoomScale(),
                        silverCheckBitmap.getHeight()*rootActivity.getZoomScale()
                );
            }
            // お気に入りタブボタン生成
            favoriteTabButton = new ImageButton(getActivity());
            // The favorite tab repeats the new tab's setup but starts enabled, that is,
            // unselected. Its size comes from the zoom-scaled unselected image.
            File silverTabSelectFile =new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"news/message_tab_favo_selectes.png");
            File silverTabFEnabledFile =new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"news/message_tab_favo.png");
            // 選択状態
            Bitmap checkSilverBitmap = BitmapLoader.loadBitmap(silverTabSelectFile.getAbsolutePath());
            BitmapDrawable bdCheckSilverBitmap = new BitmapDrawable(resources,checkSilverBitmap);
            // 非選択状態
            Bitmap noCheckSilverBitmap = BitmapLoader.loadBitmap(silverTabFEnabledFile.getAbsolutePath());
            BitmapDrawable bdNoCheckSilverBitmap = new BitmapDrawable(resources,noCheckSilverBitmap);
            StateListDrawable stlDrawable3 = new StateListDrawable();
            stlDrawable3.addState(new int[] {android.R.attr.state_enabled}, bdNoCheckSilverBitmap);
            stlDrawable3.addState(new int[] {-android.R.attr.state_enabled}, bdCheckSilverBitmap);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                favoriteTabButton.setBackgroundDrawable(stlDrawable3);
            }
            else {
                favoriteTabButton.setBackground(stlDrawable3);
            }

            LinearLayout.LayoutParams silverMoneyButtonParam = new LinearLayout.LayoutParams(silverCheckBitmap.getWidth(), silverCheckBitmap.getHeight());
            favoriteTabButton.setLayoutParams(silverMoneyButtonParam);
            favoriteTabButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    favoriteTabButton.setEnabled(false);
                    newTabButton.setEnabled(true);
                    newsCategory = 2;
                    pageType = 0;
                    AppSettings.getInstance(rootActivity.getApplicationContext()).setNewsPage(rootActivity.appId,pageType);

                    callback.navigateTo("", "switch_type_news", this);
                    //UI切り替え
                    refreshControls();
                }
            });

            addView(favoriteTabButton);

            //LinearLayoutに上寄せのルールを設定
            RelativeLayout.LayoutParams thisParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // These params pin the bar to the top of the RelativeLayout that buildViews adds it
            // to.
            thisParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            setLayoutParams(thisParam);
            return this;
        }
    }


    /**
     * One table row per news item, with a thumbnail on the left and a text column on the right.
     * Each row owns a PalletImageLoader and registers itself as its callback. A loaded bitmap is
     * rescaled on a worker thread in run() and then set on thumbnailView on the main thread.
     */
    private class NewsRow extends TableRow implements PalletImageLoader.ImageCallback,Runnable{
        // サムネイル表示
        ImageView thumbnailView;
        PalletImageLoader imageLoader ;
        Bitmap thumbnailBitmap;

        public NewsRow(Context context){
            super(context);
            imageLoader = new PalletImageLoader(getActivity());
            // forceRefresh is turned on for every row's loader, and the row registers itself to
            // receive onImageLoaded.
            imageLoader.forceRefresh = true;
            imageLoader.setCallback(this);
        }

        /**
         * Fills the row for the item at newsIndex in the active tab's list. The thumbnail uses the
         * first positive ID among the four image slots, checked in order, or a local placeholder
         * when none is positive. Returns this row so that reloadRows can add it directly.
         */
        private TableRow bindRow(int newsIndex){
            // カテゴリによって読み込むニュースリストが違う
            ShopNewsDataParser.NewsItem news = null;
            // isFavoriteShopAvailable is tested first, so tabBar is read only when favorite shops
            // are available, which is the only case in which buildViews creates it.
            if(RootActivityImpl.appInfo.isFavoriteShopAvailable() && tabBar.newsCategory == 2){
                news = (ShopNewsDataParser.NewsItem) RootActivityImpl.news_list.getFavoriteNewsList().get(newsIndex);
            }else{
                news = (ShopNewsDataParser.NewsItem) RootActivityImpl.news_list.getNewsList().get(newsIndex);
            }

            if(news == null) return this;

            // 余白
            int leftPadding = (int)(0.02 * rootActivity.getScale());
            // 画像領域の設定
            this.thumbnailView = new ImageView(getActivity());
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The thumbnail side is 0.281 of getScale(); for example, 720 gives 202 px. run() uses
            // the same formula when rescaling.
            int thumbnailSize = (int) (0.281* rootActivity.getScale());
            // 画像のロード(同じIDが既に読み込まれている場合は別のキャッシュIDを使う)
            if(news.getTopImageId() > 0){
                if (shownTopIds == null) {
                    shownTopIds = new ArrayList<>();
                }
                boolean isRepeat = false;
                // A repeated ID gets a cache id equal to imageId + newsIndex as a number; for
                // example, ID 120 at index 3 gives "123", so the repeated request is cached
                // separately from the first. Because these lists survive reloadRows, an ID seen on
                // any earlier draw counts as a repeat.
                if (shownTopIds.contains(news.getTopImageId())) {
                    isRepeat = true;
                }
                String id = String.valueOf(news.getTopImageId());
                String cacheId = isRepeat ? String.valueOf(news.getTopImageId() + newsIndex) : id;
                // The query is the bare ID when the string resource use_image_v2023_api equals
                // "1"; otherwise the ID is prefixed with "id=".
                String query = !rootActivity.getString(R.string.use_image_v2023_api).equals("1") ? "id=" + id : id;
                imageLoader.loadImageWithContext(getActivity(), query, cacheId, rootActivity);
                // The ID is appended even when it is already present, so the list can hold
                // duplicates; the list is only ever queried with contains().
                shownTopIds.add(news.getTopImageId());
            } else if (news.getSecondImageId() > 0) {
                if (shownSecondIds == null) {
                    shownSecondIds = new ArrayList<>();
                }
                boolean isRepeat = false;
                if (shownSecondIds.contains(news.getSecondImageId())) {
                    isRepeat = true;
                }
                String id = String.valueOf(news.getSecondImageId());
                String cacheId = isRepeat ? String.valueOf(news.getSecondImageId() + newsIndex) : id;
                String query = !rootActivity.getString(R.string.use_image_v2023_api).equals("1") ? "id=" + id : id;
                imageLoader.loadImageWithContext(getActivity(), query, cacheId, rootActivity);
                shownSecondIds.add(news.getSecondImageId());
            } else if (news.getThirdImageId() > 0) {
                if (shownThirdIds == null) {
                    shownThirdIds = new ArrayList<>();
                }
                boolean isRepeat = false;
                if (shownThirdIds.contains(news.getThirdImageId())) {
                    isRepeat = true;
                }
                String id = String.valueOf(news.getThirdImageId());
                String cacheId = isRepeat ? String.valueOf(news.getThirdImageId() + newsIndex) : id;
                String query = !rootActivity.getString(R.string.use_image_v2023_api).equals("1") ? "id=" + id : id;
                imageLoader.loadImageWithContext(getActivity(), query, cacheId, rootActivity);
                shownThirdIds.add(news.getThirdImageId());
            } else if (news.getFourthImageId() > 0) {
                if (shownFourthIds == null) {
                    shownFourthIds = new ArrayList<>();
                }
                boolean isRepeat = false;
                if (shownFourthIds.contains(news.getFourthImageId())) {
                    isRepeat = true;
                }
                String id = String.valueOf(news.getFourthImageId());
                String cacheId = isRepeat ? String.valueOf(news.getFourthImageId() + newsIndex) : id;
                String query = !rootActivity.getString(R.string.use_image_v2023_api).equals("1") ? "id=" + id : id;
                imageLoader.loadImageWithContext(getActivity(), query, cacheId, rootActivity);
                shownFourthIds.add(news.getFourthImageId());
            } else{
                // 画像がない場合はこの画像を表示する
                File imageDir = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "news/news_list_no_img.png");
                Bitmap bitmap1 = BitmapLoader.loadBitmap(imageDir.getAbsolutePath());
                // The placeholder is squeezed to the thumbnail square only when zoom is applied.
                // Otherwise it keeps its file size, and CENTER_INSIDE keeps it within the view.
                if(rootActivity.getZoomScale() != 1)
                    bitmap1 = CommonMethod.scaleBitmap(bitmap1, thumbnailSize, thumbnailSize);
                thumbnailView.setImageBitmap(null);
                thumbnailView.setImageBitmap(bitmap1);
            }

            // テキスト列の設定
            LinearLayout textView = buildTextColumn(newsIndex);
            // パラメーターの設定
            TableRow.LayoutParams bitmapParams = new TableRow.LayoutParams(thumbnailSize,thumbnailSize);
            // Margins are the full padding (0.02 of getScale()) on top, bottom and left, and half
            // of it on the side that faces the text.
            bitmapParams.setMargins(leftPadding,leftPadding,leftPadding/2,leftPadding);
            addView(thumbnailView, bitmapParams);

            //お知らせ情報設定
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams((int) (0.67 * rootActivity.getScale()), -1);
            layoutParams.setMargins(leftPadding/2, leftPadding/2, leftPadding, leftPadding/2);
            addView(textView, layoutParams);

            //背景画像の設定(未読はピンク、既読は白とグレーの交互)
            if(!RootActivityImpl.memberInfo.hasUnreadNews(news.getId())){
                if(newsIndex%2 == 0){
                    File bgWhiteImage = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"news/news_list_bg_white.png");
                    Bitmap bgWhiteBitmap = BitmapLoader.loadBitmap(bgWhiteImage.getAbsolutePath());
                    BitmapDrawable bgWhiteDrawable = new BitmapDrawable(resources,bgWhiteBitmap);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                        setBackgroundDrawable(bgWhiteDrawable);
                    }else{
                        setBackground(bgWhiteDrawable);
                    }
                }else{
                    File bgGrayImage = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"news/news_list_bg_gray.png");
                    Bitmap bgGrayBitmap = BitmapLoader.loadBitmap(bgGrayImage.getAbsolutePath());
                    BitmapDrawable bgGrayDrawable = new BitmapDrawable(resources,bgGrayBitmap);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                        setBackgroundDrawable(bgGrayDrawable);
                    }else{
                        setBackground(bgGrayDrawable);
                    }
                }
            }else {
                File bgPinkImage = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "news/news_list_bg_pink.png");
                Bitmap bgPinkBitmap = BitmapLoader.loadBitmap(bgPinkImage.getAbsolutePath());
                BitmapDrawable bgPinkDrawable = new BitmapDrawable(resources, bgPinkBitmap);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    setBackgroundDrawable(bgPinkDrawable);
                } else {
                    setBackground(bgPinkDrawable);
                }
            }

            // タップ領域
            String date = news.getReserveYear() + "/" +news.getReserveMonth()+ "/"+news.getReserveDay();

            // The detail screen receives the date as year/month/day, the item id and, only when
            // tabs exist, the active category (1 new, 2 favorite).
            final int id = news.getId();
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundle = new Bundle();
                    bundle.putString("NEWS_DATE", date);
                    bundle.putInt("NEWS_ID", id);
                    if(RootActivityImpl.appInfo.isFavoriteShopAvailable()){
                        bundle.putInt("NEWS_CATEGORY", tabBar.newsCategory);
                    }
                    callback.navigateTo(tag, "move_news_detail", bundle);
                }
            });
            return this;
        }

        /**
         * Builds the vertical text block for the item at newsIndex: a bold black title, a grey
         * body, and a bottom frame that holds the localized date and an arrow image, both anchored
         * bottom-right. It reads the item again from the same list that bindRow uses.
         */
        private LinearLayout buildTextColumn(int newsIndex){
            // 10 dp converted to pixels; the arrow sits half of this, 5 dp, above the bottom of
            // the frame.
            int arrowMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            ShopNewsDataParser.NewsItem news = null;
            if(RootActivityImpl.appInfo.isFavoriteShopAvailable() && tabBar.newsCategory == 2){
                news = (ShopNewsDataParser.NewsItem) RootActivityImpl.news_list.getFavoriteNewsList().get(newsIndex);
            }else{
                news = (ShopNewsDataParser.NewsItem) RootActivityImpl.news_list.getNewsList().get(newsIndex);
            }

            if(news == null) return this;

            final Context context            					    = getActivity();

            // scale
            float scale = rootActivity.getDensity() * rootActivity.getZoomScale();

            // <-- Wrapper --//
            final LinearLayout	wrapper				                = new LinearLayout(context);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            //タイトル
            final TextView titleView = new TextView(context);
            // Text sizes are in sp and are truncated to int after zoom; for example, 12 * 1.3 =
            // 15.6 becomes 15.
            titleView.setTextSize((int)(12 * rootActivity.getZoomScale()));

            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setEllipsize(TextUtils.TruncateAt.END);

            // レイアウト後に3行で省略表示する
            titleView.setTextColor(Color.BLACK);
            ViewTreeObserver vto = titleView.getViewTreeObserver();
            // The listener removes itself first, so ellipsizeToLines is applied to three lines
            // only once, on the first global layout.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    titleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    CommonMethod.ellipsizeToLines(titleView, 3, TextUtils.TruncateAt.END);
                }
            });

            titleView.setText(news.getTitle());

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Both the title and the body sit 10 * density * zoom pixels below the element above
            // them.
            int topMargin = (int)(10 * scale);
            titleParams.topMargin = topMargin;
            titleView.setLayoutParams(titleParams);

            wrapper.addView(titleView);

            titleView.invalidate();

            //本文
            final TextView bodyView = new TextView(context);
            bodyView.setTextSize((int)(10 * rootActivity.getZoomScale()));
            bodyView.setSingleLine(false);
            // maxLines 2 caps the body immediately; the layout listener below then applies
            // ellipsizeToLines once the view has been laid out.
            bodyView.setMaxLines(2);
            bodyView.setEllipsize(TextUtils.TruncateAt.END);
            bodyView.setTextColor(Color.rgb(170,170,170));

            bodyView.setText(news.getContent());

            // レイアウト後に2行で省略表示する
            ViewTreeObserver vto2 = bodyView.getViewTreeObserver();
            vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bodyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    CommonMethod.ellipsizeToLines(bodyView, 2, TextUtils.TruncateAt.END);
                }
            });

            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bodyParams.topMargin = topMargin;
            bodyView.setLayoutParams(bodyParams);

            wrapper.addView(bodyView);
            bodyView.invalidate();

            // 下部領域
            FrameLayout unitRamda = new FrameLayout(getActivity());
            LinearLayout.LayoutParams unitRamdaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // The frame gets the same 0.67 * getScale() width as the text column in bindRow, so
            // the date and the arrow line up with the column's right edge.
            unitRamdaParams = new LinearLayout.LayoutParams((int)(0.67*rootActivity.getScale()),LinearLayout.LayoutParams.MATCH_PARENT);

            unitRamda.setLayoutParams(unitRamdaParams);

            // 右下のテキスト
            TextView unitView = new TextView(getActivity());
            unitView.setTextColor(Color.BLACK);
            unitView.setGravity(Gravity.BOTTOM | Gravity.END);
            String value_unit_string = news.getDisplayDateLocalized();
            unitView.setText(value_unit_string);
            unitView.setTextSize((int)(10 * rootActivity.getZoomScale()));
            FrameLayout.LayoutParams unitParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            unitParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            unitParams.bottomMargin = (int)(0.011*rootActivity.getScale());
            // The date's right margin adds 20 * density * zoom to the arrow's own right margin of
            // 0.01 * getScale(), which leaves room for the arrow to its right.
            unitParams.rightMargin =  (int)(20*scale + 0.01*rootActivity.getScale());
            unitView.setLayoutParams(unitParams);

            unitRamda.addView(unitView);

            wrapper.addView(unitRamda);

            File arrowImageDir = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "news/news_list_arrow.png");
            Bitmap arrowImageBitmap = BitmapLoader.loadBitmap(arrowImageDir.getAbsolutePath());

            // The arrow is scaled by zoom, and its layout params take the scaled size.
            if(rootActivity.getZoomScale() != 1)
                arrowImageBitmap = CommonMethod.scaleBitmap(arrowImageBitmap, arrowImageBitmap.getWidth()*rootActivity.getZoomScale(), arrowImageBitmap.getHeight()*rootActivity.getZoomScale());

            ImageView arrowImageView = new ImageView(getActivity());
            arrowImageView.setImageBitmap(arrowImageBitmap);

            FrameLayout.LayoutParams arrowImageParams = new FrameLayout.LayoutParams(arrowImageBitmap.getWidth(),arrowImageBitmap.getHeight());
            arrowImageParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            arrowImageParams.bottomMargin = arrowMargin/2;
            arrowImageParams.rightMargin = (int)(0.01*rootActivity.getScale());
            arrowImageView.setLayoutParams(arrowImageParams);

            unitRamda.addView(arrowImageView);


            // --> Wrapper --//
            return wrapper;
        }

        /**
         * Runs only when the collector reclaims the row. It detaches the loader callback, clears
         * the thumbnail view and recycles the rescaled bitmap.
         */
        @Override
        protected void finalize() throws Throwable {
            try{
                super.finalize();
            }
            finally{
                imageLoader.setCallback(null);

                if(thumbnailView != null){
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                        thumbnailView.setBackgroundDrawable(null);
                    }else{
                        thumbnailView.setBackground(null);
                    }
                    thumbnailView.setImageBitmap(null);
                    thumbnailView = null;
                }
                if(thumbnailBitmap!=null){
                    thumbnailBitmap.recycle();
                    thumbnailBitmap = null;
                }

            }
        }

        @Override
        public void onImageLoaded(Bitmap bitmap, String id) {

            // An id of "maintenance" navigates to the maintenance screen instead of showing an
            // image. This check comes before the null check, so it also applies when no bitmap
            // arrives.
            if(id.equals("maintenance")){
                callback.navigateTo(tag, "maintenance", null);
                return;
            }
            if (bitmap == null){
                return;
            }
            // Bitmaps that arrive between onPause and the next onStart are dropped, and the row
            // keeps its current image.
            if( paused == true )
                return;
            thumbnailBitmap = bitmap;

            // Rescaling runs off the main thread, in this row's run().
            new Thread(this).start();
        }

        // 別スレッドで画像を縮小し、メインスレッドで表示する
        @Override
        public void run() {
            // The factor that fits the bitmap into the thumbnail square is multiplied by a factor
            // chosen from getScale(): 3 up to 540, 2 up to 800, 1.5 above that. For example, with
            // getScale() 720 the square is 202 px; a 400x300 image gets min(0.505, 0.673) = 0.505,
            // times 2, giving about 404x303, which CENTER_INSIDE then shrinks to fit the view.
            try{
                int thumbnailSize   = (int) (0.281* rootActivity.getScale());
                float wScale = (float)thumbnailSize / (float)thumbnailBitmap.getWidth();
                float hScale = (float)thumbnailSize / (float)thumbnailBitmap.getHeight();

                float deviceScale = 1.0f;
                float density = rootActivity.getScale();
                if( density <= 540){
                    deviceScale = 3;
                }
                else if(density <= 800 && density > 540){
                    deviceScale = 2;
                }
                else{
                    deviceScale = 1.5f;
                }

                float scale = Math.min(wScale, hScale);

                // scale is 0 only when thumbnailSize is 0, and in that case the bitmap is left
                // unscaled.
                if(scale != 0) {
                    thumbnailBitmap = CommonMethod.scaleBitmap(thumbnailBitmap, thumbnailBitmap.getWidth()*scale*deviceScale, thumbnailBitmap.getHeight()*scale*deviceScale);
                }

                // Handler生成
                Handler mainHandler = new Handler(Looper.getMainLooper());

                // Handlerにrunnableをpost
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // finalize may already have cleared thumbnailView by the time the post
                        // runs. Setting null first releases the previous bitmap before the new one
                        // is set.
                        if(thumbnailView != null){
                            thumbnailView.setImageBitmap(null);
                            thumbnailView.setImageBitmap(thumbnailBitmap);
                        }
                    }
                });
            } catch (Exception e){
                //
            }
        }
    }

    /*お知らせ領域の作成*/
    private void buildViews() {
        //お知らせ背景領域の作成
        scrollView = (ScrollView)contentLayout.findViewById(R.id.scrollView1);
        // Runs once on the main thread after the 400 ms delay. It adds the list table into the
        // scroll view's frame, then adds the tab bar, footer image, back button, page label, next
        // button and read-all button directly to contentLayout, in that drawing order.
        newsFrame = (FrameLayout)scrollView.findViewById(R.id.news_frame);
        // svScale, density times zoom, converts the fixed footer offsets below into pixels.
        float svScale = rootActivity.getDensity() * rootActivity.getZoomScale();
        //一覧作成
        newsTable = new TableLayout(getActivity());

        float tabHeight = 0;
        // タブを表示する場合
        if(RootActivityImpl.appInfo.isFavoriteShopAvailable()){
            // The tab bar is created only when favorite shops are available. Each reader of
            // tabBar.newsCategory checks the same condition first, and getCategoryIndex checks for
            // null.
            tabBar = new NewsTabBar(getActivity());
            tabBar.buildTabs();
            contentLayout.addView(tabBar);

            RelativeLayout.LayoutParams thisParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            thisParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tabHeight = tabBar.tabHeight;
        }


        File bgImage = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"news/news_footer_bg.png");
        //背景
        Bitmap bgBitmap = BitmapLoader.loadBitmap(bgImage.getAbsolutePath());
        if(rootActivity.getZoomScale() != 1){
            bgBitmap = CommonMethod.scaleBitmap(
                    bgBitmap,
                    bgBitmap.getWidth()*rootActivity.getZoomScale(),
                    bgBitmap.getHeight()*rootActivity.getZoomScale()
            );
        }

        // The table is getScale() pixels wide. It is pushed down by the tab height and kept clear
        // of the bottom by the footer image height, so neither the tabs nor the footer cover any
        // rows.
        FrameLayout.LayoutParams newsTableParam = new FrameLayout.LayoutParams((int)(rootActivity.getScale()),  FrameLayout.LayoutParams.MATCH_PARENT);
        newsTableParam.topMargin = (int)tabHeight;
        // フッター分の余白
        newsTableParam.bottomMargin = bgBitmap.getHeight();
        newsTable.setLayoutParams(newsTableParam);

        newsFrame.addView(newsTable);

        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bgBitmap);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        imageView.setLayoutParams(rl);
        contentLayout.addView(imageView);

        //戻るボタン
        File backImage = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"menu/menu_controll_back.png");
        Bitmap backBitmap = BitmapLoader.loadBitmap(backImage.getAbsolutePath());

        if(rootActivity.getZoomScale() != 1){
            backBitmap = CommonMethod.scaleBitmap(
                    backBitmap,
                    backBitmap.getWidth()*rootActivity.getZoomScale(),
                    backBitmap.getHeight()*rootActivity.getZoomScale()
            );
        }

        backButton = new ImageButton(getActivity());
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            backButton.setBackgroundDrawable(null);
        }else{
            backButton.setBackground(null);
        }
        backButton.setImageBitmap(backBitmap);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousPage();
            }
        });

        RelativeLayout.LayoutParams backButtonParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backButtonParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // leftMargin, 100 * svScale, is also the next button's right margin, which keeps the two
        // buttons symmetric.
        int leftMargin = (int) (100 * svScale);
        backButtonParam.setMargins(leftMargin,0,0,0);

        backButton.setLayoutParams(backButtonParam);
        contentLayout.addView(backButton);


        //ページ管理 <1>
        pageLabel = new TextView(getActivity());
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            pageLabel.setBackgroundDrawable(null);
        }else{
            pageLabel.setBackground(null);
        }
        pageLabel.setTextColor(Color.BLACK);
        pageLabel.setTextSize((int)(15 * rootActivity.getZoomScale()));
        pageLabel.setGravity(Gravity.CENTER);
        // Placeholder text; refreshControls, called at the end of this method, replaces it with
        // the range.
        pageLabel.setText("text");

        RelativeLayout.LayoutParams pageLabelParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pageLabelParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // The label sits 37 * svScale above the bottom, inside the footer area between the two
        // buttons.
        pageLabelParam.setMargins(0,0,0,(int)(svScale*37));
        pageLabel.setLayoutParams(pageLabelParam);
        contentLayout.addView(pageLabel);

        //次へボタン <2>
        File nextButtonImage = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"menu/menu_controll_next_disabled.png");
        // Starts with the disabled image; refreshControls switches it depending on whether a later
        // page exists.
        Bitmap nextButtonBitmap = BitmapLoader.loadBitmap(nextButtonImage.getAbsolutePath());
        if(rootActivity.getZoomScale() != 1){
            nextButtonBitmap = CommonMethod.scaleBitmap(
                    nextButtonBitmap,
                    nextButtonBitmap.getWidth()*rootActivity.getZoomScale(),
                    nextButtonBitmap.getHeight()*rootActivity.getZoomScale()
            );
        }

        nextButton = new ImageButton(getActivity());
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            nextButton.setBackgroundDrawable(null);
        }else{
            nextButton.setBackground(null);
        }
        nextButton.setImageBitmap(nextButtonBitmap);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ページ数変更
                goToNextPage();
                // goToNextPage only updates pageType and AppSettings and does not call reloadRows.
                // After it runs, the click passes move_news_all to the navigation callback.
                callback.navigateTo("", "move_news_all", this);
            }
        });

        RelativeLayout.LayoutParams nextButtonParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nextButtonParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        nextButtonParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        nextButtonParam.setMargins(0,0,leftMargin,0);

        nextButton.setLayoutParams(nextButtonParam);

        contentLayout.addView(nextButton);

        // 既読ボタン
        File readButtonImage = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"news/news_btn_read.png");
        Bitmap readButtonBitmap = BitmapLoader.loadBitmap(readButtonImage.getAbsolutePath());
        if(rootActivity.getZoomScale() != 1){
            readButtonBitmap = CommonMethod.scaleBitmap(
                    readButtonBitmap,
                    readButtonBitmap.getWidth()*rootActivity.getZoomScale(),
                    readButtonBitmap.getHeight()*rootActivity.getZoomScale()
            );
        }

        readAllButton = new ImageButton(getActivity());
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            readAllButton.setBackgroundDrawable(null);
        }else{
            readAllButton.setBackground(null);
        }
        readAllButton.setImageBitmap(readButtonBitmap);
        // The button is enabled only when at least one unread news ID exists; a null list counts
        // as none.
        if(RootActivityImpl.memberInfo.unreadNewsIds == null || RootActivityImpl.memberInfo.unreadNewsIds.size() <= 0){
            readAllButton.setEnabled(false);
        }else{
            readAllButton.setEnabled(true);
        }
        readAllButton.setOnClickListener((v -> onReadAllClicked(v)
        ));

        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        readAllButton.setLayoutParams(rp);
        // refreshControls, called next, uses pageLabel, backButton and nextButton, so it must stay
        // after all of them are created.
        contentLayout.addView(readAllButton);

        // <n>の表示とbackbuttonの初期化
        refreshControls();
    }

    // 既読ボタンクリック
    private void onReadAllClicked(View v){
        // The dialog is shown first and then made non-cancelable, so the back key or an outside
        // tap cannot dismiss it; only Yes or No closes it.
        new AlertDialog.Builder(rootActivity)
                .setTitle(getString(R.string.dialog_title_read_all_news))
                .setMessage(getString(R.string.dialog_message_read_all_news))
                .setPositiveButton(getString(R.string.dialog_button_yes), this::onReadAllConfirmed
                )
                .setNegativeButton(getString(R.string.dialog_button_no), NewsFragment::onReadAllCancelled
                )
                .show()
                .setCancelable(false);
    }
    // 全て既読にするダイアログのYesボタンタップ時処理
    private void onReadAllConfirmed(DialogInterface dialog, int which){
        // 未読リストをクリア
        RootActivityImpl.memberInfo.unreadNewsIds = null;
        // 再描画
        reloadRows();
        // タイトルバーの既読ステータス切り替え
        rootActivity.homeFragment.setLeftIconState(0);
        // After the unread list is set to null and the page is redrawn, the "news" flag payload is
        // posted through the activity. The button is then disabled because no local unread IDs
        // remain.
        rootActivity.postFlagPayload("news");
        // ボタンを無効化
        readAllButton.setEnabled(false);
    }

    /**
     * The No button needs no action; the dialog closes itself.
     */
    private static void onReadAllCancelled(DialogInterface dialog, int which){

    }

    /**
     * Public redraw of the current page, label and buttons. It requires buildViews to have run,
     * because it uses newsTable and the controls.
     */
    public void refresh(){
        // <n>の表示とbackbuttonの初期化
        reloadRows();
        refreshControls();
    }

    // 再描画処理
    private void reloadRows(){
        // 前回の行をクリア
        newsTable.removeAllViews();

        //GC発生
        System.gc();
        //表示数の更新
        int startIndex   = pageType*8 +1;  //開始ID
        // The rows shown are list indexes pageType*8 through pageType*8+7, clamped to the list
        // size. For example, with 20 items, page 0 gives start 1, end 8, loopnum 8 and indexes
        // 0-7; page 2 gives start 17, end 20, loopnum 4+16 = 20 and indexes 16-19.
        int endIndex     = pageType*8 +8 ; //最後のID

        int totalNum = shownNewsList().size();
        if(endIndex > totalNum){
            //総数が上回った
            endIndex = totalNum;
        }
        // With an empty list on page 0, end becomes 0, start is clamped to 0 and loopnum stays 0.
        // The loop then starts at -1, and the j < 0 check skips that iteration, so no rows are
        // drawn.
        if(startIndex > endIndex){
            startIndex = endIndex;
        }
        int newIndex = endIndex - startIndex;
        int loopnum;
        if(endIndex == startIndex && startIndex != 0) loopnum = 1;
        else if(startIndex != 0) loopnum = newIndex+1;
        else loopnum = newIndex;

        int k = pageType;
        // loopnum first counts the rows on this page; adding k*8 turns it into the exclusive end
        // index for the loop.
        loopnum = loopnum + k*8;

        for(int j=startIndex-1;j<loopnum;j++){
            if(j < 0) continue;
            // 行ごとに画像を読み込む
            NewsRow nrow = new NewsRow(getActivity());
            // Each row is a new NewsRow with its own image loader; bindRow fills it and returns it
            // so it can be inserted.
            newsTable.addView(nrow.bindRow(j),createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        //表示設定処理
        newsTable.invalidate();
    }

    /*描画*/
    // 別スレッドで表示処理を実行する。
    public void run() {

        //0.4秒待機(ページ遷移エフェクト待ち)
        try{
            // The 400 ms pause happens on this worker thread, so the main thread stays free
            // meanwhile. The build itself must run on the main thread, which is why it is posted
            // there.
            Thread.sleep(400);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // contentLayout is null if onDestroy ran during the wait, and in that case
                    // nothing is built.
                    if (contentLayout != null) {
                        buildViews();
                        reloadRows();
                    }

                    //ダイアログを消去
                    rootActivity.setLoadingDialog(false);
                    if (rootActivity != null && rootActivity.homeFragment != null) {
                        rootActivity.setNavigationEnabled(true);
                    }

                    List<String> mFileExitsList = Arrays.asList("4");
                    showMessagesAsync(getActivity(), mFileExitsList);
                }
            });

        } catch(Exception e){
            //
        }
    }

    //メソッド
    private TableLayout.LayoutParams createRowParams(int width, int height){
        return new TableLayout.LayoutParams(width, height);
    }

    // region 共通メソッド

    /* 表示中のタブの一覧 (bindRow と同じく、お気に入りタブではお気に入り店のお知らせ) */
    private List shownNewsList(){
        // Uses the same condition as bindRow, so the page arithmetic and the rows always refer to
        // the same list.
        if(RootActivityImpl.appInfo.isFavoriteShopAvailable() && tabBar.newsCategory == 2){
            return RootActivityImpl.news_list.getFavoriteNewsList();
        }
        return RootActivityImpl.news_list.getNewsList();
    }

    /*ページ移動・更新*/
    private void goToPreviousPage(){
        //ページ数変更
        if(pageType > 0) {
            pageType--;
        }else {
            return;
        }
        AppSettings.getInstance(rootActivity.getApplicationContext()).setNewsPage(rootActivity.appId,pageType);
        // Going back to page 0 goes through the navigation callback instead of reloadRows, while
        // other pages are redrawn in place. In both cases the label and buttons are updated.
        if(pageType == 0){
            callback.navigateTo("", "switch_type_news", this);
            refreshControls();
        }else {
            //一覧更新
            reloadRows();
            refreshControls();
        }
    }
    private void goToNextPage(){
        //表示数の更新
        int startIndex   = pageType*8 +1;  //開始ID
        int totalNum = shownNewsList().size();
        // The page advances only when items exist beyond the current page. For example, with 8
        // items on page 0, 1 + 8 > 8 makes it return; with 9 items, pageType becomes 1.
        if(startIndex + 8 > totalNum){
            return;

        }
        // Once the check above has passed, startIndex + 8 <= totalNum holds, so this condition is
        // always true when it is reached.
        if(startIndex < totalNum){
            //ページ数変更
            pageType++;
            AppSettings.getInstance(rootActivity.getApplicationContext()).setNewsPage(rootActivity.appId,pageType);
        }
    }
    private void refreshControls(){
        // Uses the same range arithmetic as reloadRows, shown 1-based: page 1 of 20 items gives 9
        // to 16, and an empty list gives 0 to 0.
        int startPageNum    = (pageType*8+1);
        int endPageNum      = (pageType*8+8);

        int totalPageNum = shownNewsList().size();
        if(endPageNum > totalPageNum){
            //endIndexのみがオーバーフローする
            endPageNum = totalPageNum;
        }
        if(startPageNum > endPageNum) {
            startPageNum = endPageNum;
        }

        //単位の処理
        String labelBefore    = resources.getString(R.string.table_unit_before);
        String labelAfter     = resources.getString(R.string.table_unit_after);

        // 日本語などではスペースを表示しないようにしたい。
        String pagenationString = "";
        // For locale strings that contain ja or th, or that equal zh_TW or yo, the total is joined
        // to the unit labels without spaces; otherwise spaces surround it. Both forms put the
        // bracketed total after the range.
        if(Locale.getDefault().toString().contains("ja")==true||Locale.getDefault().toString().equals("zh_TW")==true||Locale.getDefault().toString().contains("th")==true||Locale.getDefault().toString().equals("yo")==true){
            pagenationString = String.valueOf(startPageNum) +"\uff5e"+ String.valueOf(endPageNum)+"\uff08"+labelBefore + String.valueOf(totalPageNum) + labelAfter+"\uff09";
        }else{
            pagenationString = String.valueOf(startPageNum) +"\uff5e"+ String.valueOf(endPageNum)+"\uff08"+labelBefore + " " + String.valueOf(totalPageNum) + " "+labelAfter+"\uff09";
        }
        pageLabel.setText(pagenationString);

        //backボタンの表示切り替え
        String buttonState;
        // On the first page the back button is disabled and shows the disabled image.
        if(pageType == 0){
            buttonState = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"menu/menu_controll_back_disabled.png";
            backButton.setEnabled(false);
        }else{
            buttonState = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"menu/menu_controll_back.png";
            backButton.setEnabled(true);
        }
        File backButtonImage = new File(buttonState);
        Bitmap backButtonBitmap = BitmapLoader.loadBitmap(backButtonImage.getAbsolutePath());
        if(rootActivity.getZoomScale() != 1){
            backButtonBitmap = CommonMethod.scaleBitmap(
                    backButtonBitmap,
                    backButtonBitmap.getWidth()*rootActivity.getZoomScale(),
                    backButtonBitmap.getHeight()*rootActivity.getZoomScale()
            );
        }

        backButton.setImageBitmap(backButtonBitmap);

        //nextボタンの表示切り替え
        String nextImage;
        // The next button is disabled when the clamped end equals the list size. For example, 16
        // items on page 1 end at 16 and disable it, and an empty list does too, since 0 equals 0.
        if(endPageNum == totalPageNum){
            nextImage = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"menu/menu_controll_next_disabled.png";
            nextButton.setEnabled(false);
        }else{
            nextImage = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"menu/menu_controll_next.png";
            nextButton.setEnabled(true);
        }

        //ボタン画像の作成
        Bitmap nextButtonBitmap = BitmapLoader.loadBitmap(nextImage);
        if(rootActivity.getZoomScale() != 1){
            nextButtonBitmap = CommonMethod.scaleBitmap(
                    nextButtonBitmap,
                    nextButtonBitmap.getWidth()*rootActivity.getZoomScale(),
                    nextButtonBitmap.getHeight()*rootActivity.getZoomScale()
            );
        }
        nextButton.setImageBitmap(nextButtonBitmap);

    }

    // endregion
}
