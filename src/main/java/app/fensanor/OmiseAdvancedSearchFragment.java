/*
 * Shows a grid of selectable category tiles and starts a category search from the tiles the user
 * has picked. onCreateView inflates the layout once and starts this fragment as a background
 * Runnable. That thread waits 500 ms, then on the main thread runs loadCategories and then
 * setupViews, because setupViews needs the adapter that loadCategories builds. Each tap on a tile
 * flips its CategoryItem's selected flag and swaps in its on or off background bitmap. The search
 * button joins the 1-based indices of the selected tiles with "-" and navigates with them. The
 * shared searching flag blocks repeat taps until onResume or an error clears it.
 */
package app.fensanor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

public class OmiseAdvancedSearchFragment extends AbstractCommonFragment
        implements Runnable {
    /**
     * カテゴリー数
     */
    public int categoryCount = 13;
    /**
     * Default labels. In loadCategories they stay in use in bookmark mode, or when neither
     * couponListReady nor dataReady is set; otherwise a resource array replaces them. Index i of
     * this array goes with icon pop_icon_(i+1) and with category id i+1 in the search string.
     */
    public String[] categoryNames = new String[] {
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
            "アプリのあるお店"
    };
    /**
     * メインUI(縦方向リニアレイアウト)
     */
    LinearLayout rootView;
    /**
     * テキスト（絞り込み検索）
     */
    protected TextView hintText;
    /**
     * カテゴリーグリッド
     */
    GridView categoryGrid;
    /**
     * 選択肢を格納
     */
    ArrayList items;
    /**
     * アダプター
     */
    CategoryAdapter adapter = null;
    /**
     * 検索ボタン
     */
    ImageView searchButton;
    /**
     * 画面解像度
     */
    DisplayMetrics displayMetrics;
    /**
     * ルートアクティビティ
     */
    protected RootActivityImpl activity;

    /**
     * Set on the first search tap so a second tap does nothing while the search is under way. The
     * no-selection path clears it, and so does onResume when the screen shows again.
     */
    public boolean searching = false;

    /**
     * 選択された業種カテゴリー
     */
    String industryCategories = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent as the source name to callback.navigateTo and used as the log tag in run.
        tag = "FensaNorAdvancedSearchFragment";

        // activity and displayMetrics are set once per instance, after a restore as well.
        if (activity == null) {
            // Guarded so a later onCreate on the same instance keeps the activity and metrics it
            // already has.
            activity = (RootActivityImpl) getActivity();
            displayMetrics = getResources().getDisplayMetrics();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container no view is created, and the category thread is not started.
        if (null == container ) {
            return null;
        }
        // rootView outlives the view lifecycle, so it is reused. A View can have only one parent,
        // so it is detached from its old parent before being returned again. The thread below
        // starts only on first inflation, so categories are loaded once per fragment instance.
        if (null != rootView) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (null != parent) {
                parent.removeView(rootView);
            }
        } else {
            if (null == rootView) {
                // Inflated with a null root; the container attaches it when the view is returned.
                // The thread started after this calls back into run.
                rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.adv_search_fragment, null);
                rootView.setBackgroundColor(Color.WHITE);
                /**
                 * 0.5秒待機後にカテゴリーを読み込むスレッドを開始する
                 */
                new Thread(this).start();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if(null != rootView) {
            // Clearing rootView here makes the delayed main-thread task in run skip loading if the
            // fragment is destroyed during the 500 ms wait.
            rootView = null;
        }
        super.onDestroy();
    }

    /**
     * 画面表示時に呼出される
     */
    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            // pendingされたflagをクリアする
            activity.clearPendingFlag();
            // ナビゲーションバーのアイコン処理を行う
            if(activity.homeFragment != null) {

                // The right icon state starts at 5 and becomes 12 when couponListReady is set; the
                // right click listener is 5 in both cases.
                activity.homeFragment.setLeftIconState(3);
                activity.homeFragment.setLeftClickListener(3);
                activity.homeFragment.setRightIconState(5);
                if(activity.couponListReady) {
                    activity.homeFragment.setRightIconState(12);
                }
                activity.homeFragment.setRightClickListener(5);
            }

            if(activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
            }
            // Re-enables the search button after coming back from the results screen.
            searching = false;
            activity.isOmiseOpen = true;
        }
    }

    /**
     * Runs on the thread started in onCreateView, not on the main thread, so it touches no views
     * directly.
     */
    public void run() {
        /**
         * 0.5秒間Sleep処理を行う
         */
        try {
            // If the thread is interrupted during the sleep, nothing is posted: categories are not
            // loaded and the loading dialog is left as it was.
            Thread.sleep(500);
            /**
             * 処理内容をメインループで実行する
             */
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Views and bitmaps must be set up on the main thread, and rootView is null
                    // once onDestroy has run.
                    if (rootView != null) {
                        loadCategories();
                        setupViews();
                    }
                    // Hides the loading dialog even when rootView was null and nothing was loaded.
                    activity.setLoadingDialog(false);
                }
            });
        } catch (InterruptedException e) {
            SentryLogcatAdapter.e(tag, "InterruptedException occurred:", e);
        }
    }

    /**
     * View をセットアップします。
     */
    private void setupViews() {
        // スクリーンフレーム
        FrameLayout frameLayout = rootView.findViewById(R.id.nav);

        // カテゴリーグリッド
        categoryGrid = rootView.findViewById(R.id.grid_cate);

        //検索ボタン
        searchButton = rootView.findViewById(R.id.search);

        int scale = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        float ratio = activity.getZoomScale();
        float ratio2 = activity.scaleFactor2;

        // ナビゲーションバー
        FrameLayout navigatioBar = frameLayout;

        // ナビゲーションバー背景
        File searchFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_bar_bg.png");
        // couponListReady selects the "ofurosearch" image folder instead of "omiseapp". The same
        // rule chooses every image path in this file.
        if(activity.couponListReady) {
            searchFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/nav_bar_bg.png");
        }
        Bitmap navBitmap = BitmapLoader.loadBitmap(searchFile.getAbsolutePath());
        // Scaled by the activity's zoom so the bar background keeps its size relative to the rest
        // of the scaled images.
        navBitmap = scaleBitmap(navBitmap);
        BitmapDrawable navBitmapDrawable = new BitmapDrawable(getResources(), navBitmap);
        // バーを設定
        navigatioBar.setBackground(navBitmapDrawable);

        hintText = new TextView(getActivity());
        // The size is cut to an int before it is set. For example, 12 × a zoom of 1.3 = 15.6 gives
        // 15.
        hintText.setTextSize((int) (12 * activity.getZoomScale()));
        hintText.setTextColor(Color.rgb(34, 34, 34));
        hintText.setText("絞り込み検索");
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        hintText.setLayoutParams(lp);
        navigatioBar.addView(hintText);

        /* グリッドの中身
         */
        categoryGrid.setAdapter(adapter);
        // The adapter comes from loadCategories, which run calls just before this method;
        // otherwise the grid would be given null.
        categoryGrid.setOnItemClickListener(itemClickListener);

        //検索ボタンリスナー
        searchButton = rootView.findViewById(R.id.search);
        File searchBtnFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/pop_bottom-btn_search.png");

        //おフロ検索
        if(activity.couponListReady){
            searchBtnFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/pop_bottom-btn_search.png");
        }

        Bitmap searchBtnBitmap = BitmapLoader.loadBitmap(searchBtnFile.getAbsolutePath());
        searchBtnBitmap = scaleBitmap(searchBtnBitmap);
        BitmapDrawable searchBtnDrawable = new BitmapDrawable(getResources(), searchBtnBitmap);

        searchButton.setBackground(searchBtnDrawable);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading dialog is shown at once and hidden again only on the no-selection
                // path below or elsewhere after navigation.
                if (!searching) {
                    searching = true;
                    activity.setLoadingDialog(true);
                    industryCategories = "";
                    StringBuilder cateIds = new StringBuilder();
                    // Item index i becomes category id i+1. For example, selected tiles 0, 2 and 5
                    // build "1-3-6-".
                    for (int i = 0; i < items.size(); i++) {
                        if (((CategoryItem) items.get(i)).isSelected()) {
                            cateIds.append(i+1).append("-");
                        }
                    }
                    if (cateIds.length()>0) {
                        // Removes the trailing "-", so "1-3-6-" becomes "1-3-6". This runs only
                        // when at least one id was appended, so the length is at least 2.
                        industryCategories = cateIds.toString().substring(0, cateIds.length()-1);
                        Bundle param = new Bundle();
                        param.putString("INDUSTRY_CATEGORY", industryCategories);
                        // searching stays true after navigating and is cleared in onResume.
                        callback.navigateTo(OmiseAdvancedSearchFragment.this.tag,
                                "search_app_shop_omise_search", param);
                    } else {
                        // With nothing selected there is no navigation, so the flag and the
                        // loading dialog are reset here to let the user try again.
                        String error = getResources().getString(R.string.app_search_no_selected);
                        showErrorDialog(error);
                        searching = false;
                        activity.setLoadingDialog(false);
                    }
                }
            }
        });

    }

    /**
     * カテゴリーエラー時のアラートダイアログ
     * okボタンで選択画面に戻る
     */
    public void showErrorDialog(String message){
        String error = getResources().getString(R.string.error_title);
        String ok = getResources().getString(R.string.dialog_button_close);
        // setCancelable(false) is applied to the dialog that show() returns, so back and outside
        // touches do not close it; only the close button does.
        new AlertDialog.Builder(getActivity())
                .setTitle(error)
                .setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show()
                .setCancelable(false);
    }

    /**
     * Scale given bitmap by the zoom scale, and return scaled bitmap instance.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        // A zoom of exactly 1 returns the same Bitmap instance. Any other zoom builds a new one,
        // e.g. 100×40 at zoom 1.5 becomes 150×60. In that case the bitmap must be non-null,
        // because its width is read.
        float ratio = activity.getZoomScale();
        if (ratio != 1) {
            float newWidth = bitmap.getWidth() * ratio;
            float newHeight = bitmap.getHeight() * ratio;
            return CommonMethod.scaleBitmap(bitmap, newWidth, newHeight);
        } else {
            return bitmap;
        }
    }

    /**
     * アダプター内のアイテムを読み込み
     */
    private void loadCategories() {
        String bitmapPath1;
        String bitmapPath2;
        Bitmap categoryBackground;
        Bitmap categoryIcon;
        // A new list on each call; the adapter created at the end wraps this same list.
        items = new ArrayList<CategoryItem>();

        // In bookmark mode the current labels are kept and the count follows their length.
        // Otherwise couponListReady wins over dataReady. If neither is set, both the names and
        // categoryCount stay as they are, 13 by default, which matches the default array.
        if(activity.isBookmarkMode) {
            categoryCount = categoryNames.length;
        }else {
            //絞り込み検索で読み込むカテゴリーの切り替え
            if(activity.couponListReady) {
                categoryNames = getResources().getStringArray(R.array.ofuro_search_catelogy);
                categoryCount = categoryNames.length;
            }else if(activity.dataReady){
                categoryNames = getResources().getStringArray(R.array.bikeshop_advanced_search_category);
                categoryCount = categoryNames.length;
            }
        }

        //カテゴリーの背景、アイコンの作成
        for (int i = 0; i < categoryCount; i++) {
            //ボタン背景
            File backgroundFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/pop_btn-genre_off.png");
            // Each tile starts with the "off" background, matching the false selected flag given
            // to its item below.
            if (activity.couponListReady) {
                backgroundFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/pop_btn-genre_off.png");
            }
            bitmapPath1 = backgroundFile.getAbsolutePath();
            categoryBackground = BitmapLoader.loadBitmap(bitmapPath1);
            categoryBackground = scaleBitmap(categoryBackground);

            //アイコン
            File iconFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/pop_icon_" + (i + 1) + ".png");
            // Icons are numbered from 1, so tile i uses pop_icon_(i+1).png.
            if (activity.couponListReady) {
                iconFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/pop_icon_" + (i + 1) + ".png");
            }
            bitmapPath2 = iconFile.getAbsolutePath();
            categoryIcon = BitmapLoader.loadBitmap(bitmapPath2);
            categoryIcon = scaleBitmap(categoryIcon);

            // Every tile starts unselected; only onItemClick changes this flag.
            CategoryItem item = new CategoryItem(categoryBackground, categoryIcon, categoryNames[i], false);
            items.add(item);
        }

        // Built over the same list that onItemClick and the search button read, so their changes
        // appear after notifyDataSetChanged.
        adapter = new CategoryAdapter(items, R.layout.omise_search_category_item);

    }

    /**
     * グリッドの選択肢を格納するアダプタークラス
     */
    private class CategoryAdapter extends BaseAdapter {
        ArrayList items;
        int layoutResId;

        public CategoryAdapter(ArrayList items, int layoutResId) {
            this.items = items;
            this.layoutResId = layoutResId;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object or id is exposed. The click listener and the search button read items
            // by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder viewHolder;
            // View-holder pattern: child lookups happen only when a row view is first inflated,
            // and recycled rows reuse the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity.getApplicationContext()).inflate(layoutResId, null);
                viewHolder = new CategoryViewHolder();
                viewHolder.rowLayout =
                        convertView.findViewById(R.id.row_item);
                viewHolder.iconView =
                        convertView.findViewById(R.id.img_icon);
                viewHolder.labelView =
                        convertView.findViewById(R.id.content_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CategoryViewHolder) convertView.getTag();
            }

            // scale is pixels per dp. ratio is that value divided by scaleFactor2 and cut to an
            // int. For example, a density of 3.0 with scaleFactor2 1.5 gives 2, so the 10 × ratio
            // margins become 20 px. If scale is below scaleFactor2, ratio is 0 and these margins
            // disappear.
            float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
            int ratio = (int) (scale / activity.scaleFactor2);

            convertView.setBackgroundColor(Color.WHITE);

            // Set on every bind because onItemClick swaps the item's background bitmap to show its
            // selected state.
            viewHolder.rowLayout.setBackground(
                    new BitmapDrawable(getResources(), ((CategoryItem) items.get(position)).getBackground()));
            FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            iconLp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            iconLp.leftMargin = 10 * ratio;
            viewHolder.iconView.setLayoutParams(iconLp);
            viewHolder.iconView.setImageBitmap(((CategoryItem) items.get(position)).getIcon());

            FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            labelLp.gravity = Gravity.CENTER_VERTICAL;
            // Puts the label after the icon. The icon sits at 10 × ratio, so this leaves 12 ×
            // ratio of gap. With ratio 2 and a 60 px icon, the margin is 104 px.
            labelLp.leftMargin = 22 * ratio + ((CategoryItem) items.get(position)).getIcon().getWidth();
            labelLp.rightMargin = 10 * ratio;
            viewHolder.labelView.setLayoutParams(labelLp);
            viewHolder.labelView.setText(((CategoryItem) items.get(position)).getLabel());
            viewHolder.labelView.setTextSize((int)(11 * activity.getZoomScale()));
            viewHolder.labelView.setTypeface(null, Typeface.NORMAL);
            viewHolder.labelView.setTextColor(Color.rgb(34, 34, 34));


            // The last position is tested first. With only one or two items, the last one gets the
            // bottom margin instead of the top margin given to positions 0 and 1. Fresh params are
            // set on every bind so that recycled rows lose margins from earlier positions.
            if (position == items.size() - 1) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 10 * ratio);
                viewHolder.rowLayout.setLayoutParams(layoutParams);
            } else if (position == 0 || position == 1){
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 10 * ratio, 0, 0);
                viewHolder.rowLayout.setLayoutParams(layoutParams);
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                viewHolder.rowLayout.setLayoutParams(layoutParams);
            }

            return convertView;
        }
    }

    /**
     * グリッドの選択肢
     * 背景・アイコン・ラベル
     */
    private class CategoryItem {
        /**
         * The background holds the on or off bitmap that matches selected; onItemClick always
         * changes the two together.
         */
        Bitmap background;
        Bitmap icon;
        String label;

        boolean selected;

        public CategoryItem(Bitmap background, Bitmap icon, String label, boolean selected) {
            this.background = background;
            this.icon = icon;
            this.label = label;
            this.selected = selected;

        }

        public Bitmap getBackground() {
            return background;
        }

        public String getLabel() {
            return label;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setBackground(Bitmap background) {
            this.background = background;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * 選択肢の作成
     */
    private class CategoryViewHolder {
        FrameLayout rowLayout;
        ImageView iconView;
        TextView labelView;
    }

    /**
     * AdapterView.OnItemClickListenerの実装
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Flips selection for the tapped position. The new background is loaded from disk and
        // scaled on each tap, then the grid is redrawn.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            //positionに選択したアイテムの位置が入っている
            File iconFile;
            Bitmap iconBitmap;
            Bitmap scaledBitmap;
            // The tapped position indexes the same items list the adapter shows, so it selects the
            // matching CategoryItem.
            if (!((CategoryItem) items.get(position)).isSelected()) {
                ((CategoryItem) items.get(position)).setSelected(true);
                iconFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                        + "omiseapp/pop_btn-genre_on.png");
                if (activity.couponListReady) {
                    iconFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                            + "ofurosearch/pop_btn-genre_on.png");
                }
                iconBitmap = BitmapLoader.loadBitmap(iconFile.getAbsolutePath());
                scaledBitmap = scaleBitmap(iconBitmap);
                ((CategoryItem) items.get(position)).setBackground(scaledBitmap);
            } else {
                ((CategoryItem) items.get(position)).setSelected(false);
                iconFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                        + "omiseapp/pop_btn-genre_off.png");
                if (activity.couponListReady) {
                    iconFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                            + "ofurosearch/pop_btn-genre_off.png");
                }
                iconBitmap = BitmapLoader.loadBitmap(iconFile.getAbsolutePath());
                scaledBitmap = scaleBitmap(iconBitmap);
                ((CategoryItem) items.get(position)).setBackground(scaledBitmap);
            }

            // Rebinds the visible rows so getView applies the new background bitmap.
            adapter.notifyDataSetChanged();
        }
    };
}
