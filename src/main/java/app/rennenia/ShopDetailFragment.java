/*
 * Shows a detail screen for one shop whose ShopInfo arrives in the fragment arguments under
 * "SHOP". onCreate reads that shop and the category name array once. onCreateView inflates the
 * layout on first use and starts a worker thread. That thread's run waits, then posts
 * buildDetailViews to the main looper, which fills the navigation bar and content area with views
 * built in code from PNGs under the root activity's common directory, then hides the loading
 * dialog. rootLayout is kept across view recreations until onDestroy clears it, and onResume
 * pushes navigation state into the root activity.
 */
package app.rennenia;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.settings.ShopInfo;

import app.storage.BitmapLoader;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

public class ShopDetailFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback, Runnable {
    public Bundle arguments;
    RootActivityImpl rootActivity;
    DisplayMetrics displayMetrics;
    LinearLayout rootLayout;
    /**
     * Indexed by category id minus one, so id "1" reads element 0; filled in onCreate from
     * R.array.array_catelogy.
     */
    private String[] categoryNames;
    /**
     * Reassigned for every text view that buildDetailViews creates, so after a build it holds the
     * last category row.
     */
    TextView textView;
    /**
     * Stays null unless the arguments carry a ShopInfo under "SHOP"; buildDetailViews reads its
     * name, address, company and category ids directly, so that key must be present.
     */
    ShopInfo shop = null;
    /**
     * Like textView, points at whichever image view buildDetailViews created last.
     */
    ImageView imageView;

    // imageLoad
    @Override
    public void onImageLoaded(Bitmap bm, String tag)
    {


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the early return so tag always names this screen; it is later passed to
        // navigateTo and used as the log tag in run.
        tag = "ShopDeatails";

        // If the same instance has already run onCreate, the shop and category names are not read
        // again.
        if (rootActivity != null) return;

        rootActivity = (RootActivityImpl) getActivity();
        displayMetrics = getResources().getDisplayMetrics();

        // 登録内容を取得
        arguments = getArguments();
        // getArguments must not be null here, since getSerializable is called on it directly.
        shop = (ShopInfo) arguments.getSerializable("SHOP");

        categoryNames = getResources().getStringArray(R.array.array_catelogy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //ViewGroup コンテナがnullの場合は表示しない
        if (container == null)
        {
            // With no parent container, no view is built and no worker thread is started, so
            // buildDetailViews never runs for this call.
            return null;
        }

        // メモリ不足でシステムから復帰した場合、過去のFragmentのViewが渡される
        // 再度生成するとビューがあふれるので、一度親フォームから削除して返す
        if(null != rootLayout)
        {
            // A view can belong to only one parent, so the cached layout must be detached from its
            // old parent before it is returned; adding it again while still attached would throw
            // IllegalStateException.
            ViewGroup parent = (ViewGroup)rootLayout.getParent();

            if(null != parent)
            {
                parent.removeView(rootLayout);

            }
            return rootLayout;
        }

        // Always true at this point because a non-null rootLayout has already been returned, so
        // every fresh inflation also starts one worker thread.
        if (rootLayout == null) {
            // 初期表示時のみ　レイアウト作成
            rootLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_shop_details, null);

            //背景色を白に指定
            rootLayout.setBackgroundColor(Color.WHITE);
            // タイマーを別スレッドで起動
            (new Thread(this)).start();
        }
        return rootLayout;
    }


    @Override
    public void onDestroy() {
        if (rootLayout != null) {
            // Clearing the field lets the posted runnable in run skip buildDetailViews when the
            // fragment is destroyed during the 500 ms wait. It also makes any later onCreateView
            // inflate a new layout.
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On every resume the root activity's pending navigation flags and call counter are reset
        // before the navigation bar icons are set up.
        if (rootActivity != null) {
            rootActivity.hasPendingNav = false;
            rootActivity.clearPendingFlag();
            rootActivity.callCount = 0;
            // ナビバー
            if (rootActivity.homeFragment != null) {
                // Fixed state codes are passed to the home fragment's left and right icons and
                // click handlers; this class does not interpret them.
                rootActivity.homeFragment.setLeftIconState(3);
                rootActivity.homeFragment.setLeftClickListener(3);
                rootActivity.homeFragment.setRightIconState(4);
                rootActivity.homeFragment.setRightClickListener(4);
            }
            if (rootActivity.contentFragment != null) {
                rootActivity.setContentFragmentVisible(false);
            }
        }
        if (rootActivity != null) {
            // Set on every resume; nothing in this class clears it again.
            rootActivity.isOmiseOpen = true;
        }
    }



    /**
     * buildDetailViews レイアウト作成
     */
    private void buildDetailViews()
    {
        // ナビゲーションバー
        FrameLayout navBar = (FrameLayout) rootLayout.findViewById(R.id.navi);
        // コンテントレイアウト
        LinearLayout contentLayout = (LinearLayout) rootLayout.findViewById(R.id.content);

        // サイズを計算
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        // One dp in pixels, divided by scaleFactor2 and truncated. For example, density 3.0 with
        // scaleFactor2 2.0 gives 1.5, which becomes 1. A quotient under 1 truncates to 0, and
        // every margin below built as a multiple of pixel then collapses to 0.
        int pixel = (int) (px / rootActivity.scaleFactor2 );

        //　ナビゲーションバー
        String palletPath =  rootActivity.getCommonDirPath() + "omiseapp/nav_bar_bg.png";
        File palletImageFile = new File(palletPath);
        Bitmap src = BitmapLoader.loadBitmap(palletImageFile.getAbsolutePath());
        // The bar background is passed through scaleBitmap, so it grows or shrinks with the zoom
        // scale before it becomes the bar's drawable.
        src = scaleBitmap(src);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), src);
        navBar.setBackground(bitmapDrawable);

        // 画面タイトル
        textView = new TextView(getActivity());
        textView.setText(R.string.app_shop_details_registered_navi);
        textView.setTypeface(null, Typeface.BOLD);
        // Title size follows the zoom scale, for example 12 sp at zoom 1.5 gives 18 sp.
        textView.setTextSize(12.0f * rootActivity.getZoomScale());
        textView.setTextColor(Color.rgb(255, 255, 255));
        FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(titleLayoutParams);
        navBar.addView(textView);

        // 戻るボタン
        String path =  rootActivity.getCommonDirPath() + "omiseapp/nav_icon_back.png";
        File imageFile = new File(path);
        // The back icon is used at its loaded size; unlike the other icons it is not passed
        // through scaleBitmap.
        Bitmap b = BitmapLoader.loadBitmap(imageFile.getAbsolutePath());

        ImageView backButton = new ImageView(getActivity());
        backButton.setImageBitmap(b);

        FrameLayout.LayoutParams leftlayoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
        leftlayoutParams.gravity = Gravity.CENTER_VERTICAL;
        leftlayoutParams.leftMargin = 7 * pixel;
        backButton.setLayoutParams(leftlayoutParams);

        // 画面を閉じる
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation goes through the root activity, with this fragment's tag as the
                // source.
                rootActivity.navigateTo(tag, "page_back",null);
            }
        });
        navBar.addView(backButton);

        //タイトルレイアウトを作成
        LinearLayout titleLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        // This LayoutParams object is reused for the shop name at the add below, so the name gets
        // the same 10/10/8 margins inside a container that already has them.
        layoutParams.topMargin = 10 * pixel;
        layoutParams.leftMargin = 10 * pixel;
        layoutParams.bottomMargin = 8 * pixel;

        titleLayout.setLayoutParams(layoutParams);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        contentLayout.addView(titleLayout);

        // 店名

        textView = new TextView(getActivity());
        textView.setText(shop.getName());
        textView.setTextSize(20.0f * rootActivity.getZoomScale());
        textView.setTextColor(Color.rgb(237,2,2)); // 237,2,2
        textView.setTypeface(null, Typeface.BOLD);
        textView.setLayoutParams(layoutParams);
        titleLayout.addView(textView);

        //一本線
        imageView = new ImageView(getActivity());
        // Divider height is one pixel unit, so it disappears entirely when pixel is 0.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixel* 1);
        lineParams.leftMargin = 20 * pixel;
        lineParams.rightMargin = 20 * pixel;
        imageView.setLayoutParams(lineParams);
        imageView.setBackgroundColor(Color.rgb(209,209,209));
        contentLayout.addView(imageView);

        // レイアウトを作成
        LinearLayout layoutPin = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutPinParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutPinParams.leftMargin = 20 * pixel;
        layoutPin.setLayoutParams(layoutPinParams);
        layoutPin.setOrientation(LinearLayout.HORIZONTAL);

        //pinIcon
        path =  rootActivity.getCommonDirPath() + "omiseapp/shop_icon-pin.png";
        imageFile = new File(path);
        b = BitmapLoader.loadBitmap(imageFile.getAbsolutePath());
        // The pin icon is zoom-scaled; its 12-unit top margin roughly aligns it with the address
        // text's 10-unit margin.
        b = scaleBitmap(b);

        imageView = new ImageView(getActivity());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.topMargin = 12 * pixel;
        imageView.setLayoutParams(iconParams);
        imageView.setImageBitmap(b);
        layoutPin.addView(imageView);

        textView = new TextView(getActivity());
        // The address is wrapped in WRAP_CONTENT, so long text widens the row rather than being
        // clipped to a fixed column.
        textView.setText(shop.getAddress());
        textView.setTextColor(Color.rgb(34,34,34));
        textView.setTextSize(14.0f * rootActivity.getZoomScale());
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 8 * pixel;
        layoutParams.topMargin = 10 * pixel;
        textView.setLayoutParams(layoutParams);

        layoutPin.addView(textView);
        contentLayout.addView(layoutPin);

        // レイアウトを作成
        LinearLayout layoutCo = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutCoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutCoParams.leftMargin = 20 * pixel;
        layoutCo.setLayoutParams(layoutCoParams);
        layoutCo.setOrientation(LinearLayout.HORIZONTAL);

        path =  rootActivity.getCommonDirPath() + "omiseapp/shop_icon-co.png";
        imageFile = new File(path);
        b = BitmapLoader.loadBitmap(imageFile.getAbsolutePath());
        b = scaleBitmap(b);
        imageView = new ImageView(getActivity());
        iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.topMargin = 10 * pixel;
        imageView.setLayoutParams(iconParams);
        imageView.setImageBitmap(b);

        layoutCo.addView(imageView);

        textView = new TextView(getActivity());
        textView.setText(shop.getCompany());
        textView.setTextColor(Color.rgb(34,34,34));
        textView.setTextSize(14.0f * rootActivity.getZoomScale());

        // The variable is reused for a new params object; the row container keeps the earlier one
        // with only its left margin.
        layoutCoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutCoParams.leftMargin = 8 * pixel;
        layoutCoParams.bottomMargin = 15 * pixel;
        layoutCoParams.topMargin = 5 * pixel;
        textView.setLayoutParams(layoutCoParams);

        layoutCo.addView(textView);
        contentLayout.addView(layoutCo);

        // レイアウトを作成
        LinearLayout layoutCategor = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutCategorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutCategor.setLayoutParams(layoutCategorParams);
        layoutCategor.setOrientation(LinearLayout.VERTICAL);
        // The margins are set after setLayoutParams. They still take effect because the view holds
        // this same params object until it is laid out.
        layoutCategorParams.leftMargin = 20 * pixel;
        layoutCategorParams.rightMargin = 20 * pixel;

        Drawable bg =  getResources().getDrawable(R.drawable.border_shop_details_registered);
        layoutCategor.setBackground(bg);

        // レイアウトを作成
        LinearLayout layoutCategor2 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutCategor2Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        layoutCategor2.setOrientation(LinearLayout.HORIZONTAL);

        layoutCategor2Params.topMargin = 10 * pixel;
        layoutCategor2Params.bottomMargin = 10 * pixel;
        layoutCategor2.setLayoutParams(layoutCategor2Params);

        textView = new TextView(getActivity());
        textView.setText(R.string.apple_car_category);
        textView.setTextColor(Color.rgb(60,60,60));
        textView.setTextSize(13.0f * rootActivity.getZoomScale());
        // This padding is in raw pixels, not multiplied by pixel like the other spacing, so it
        // does not follow the computed scale.
        textView.setPadding(40, 0, 20, 0);
        // Fixed label column of 120 units; the category list sits to its right.
        LinearLayout.LayoutParams layoutCategor2TextParams = new LinearLayout.LayoutParams(120 * pixel, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutCategor2TextParams);
        layoutCategor2.addView(textView);

        // レイアウトを作成
        LinearLayout layoutCategor3 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutCategor3Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutCategor3.setOrientation(LinearLayout.VERTICAL);
        layoutCategor3.setLayoutParams(layoutCategor3Params);

        String category = shop.getCategoryIds();
        // The '+' is escaped because split takes a regex and a bare '+' is a quantifier. For
        // example "2+5" gives ["2","5"] and one row each. Each element must be a decimal integer
        // from 1 to categoryNames.length, or parseInt or the array index below fails.
        String[] categories = category.split("\\+");

        for (String categoryId: categories) {

            // Each category id selects its own icon file, pop_icon_<id>.png, in the common
            // directory.
            path =  rootActivity.getCommonDirPath() + "omiseapp/pop_icon_" + categoryId +".png";
            imageFile = new File(path);
            b = BitmapLoader.loadBitmap(imageFile.getAbsolutePath());
            b = scaleBitmap(b);

            // Halves the already zoom-scaled icon. For example, 80x60 at zoom 1.5 becomes 120x90,
            // then 60x45.
            int mWidth = (int) (b.getWidth() * 0.5);

            int mHeight = (int) (b.getHeight() * 0.5);

            // createScaledBitmapで半分のサイズに縮小したBitmapを生成
            Bitmap b2 = Bitmap.createScaledBitmap(b, mWidth, mHeight, true);

            LinearLayout.LayoutParams layoutCategor3TextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView = new TextView(getActivity());
            layoutCategor3TextParams.bottomMargin = 3 * pixel;
            // Converts the one-based id to a zero-based index, so "5" reads categoryNames[4].
            textView.setText(categoryNames[Integer.parseInt(categoryId) - 1]);
            textView.setTextColor(Color.rgb(60,60,60));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextSize(11.0f * rootActivity.getZoomScale());
            textView.setLayoutParams(layoutCategor3TextParams);

            BitmapDrawable d = new BitmapDrawable(getResources(), b2);

            // アイコン、テキストのカテゴリ
            textView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            textView.setCompoundDrawablePadding(10 * pixel);
            layoutCategor3.addView(textView);
        }

        layoutCategor2.addView(layoutCategor3);

        layoutCategor.addView(layoutCategor2);
        contentLayout.addView(layoutCategor);
    }

    /**
     * 少し待ってからUIスレッドでレイアウトを作成
     */
    @Override
    public void run() {
        try {
            // Sleeps on the worker thread so the main thread is not blocked. View creation is
            // posted to the main looper because views may only be touched there.
            Thread.sleep(500);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The null check covers an onDestroy that happened during the wait; building
                    // would otherwise dereference a cleared layout.
                    if (rootLayout != null) {
                        buildDetailViews();
                    }
                    // The dialog is hidden even when building was skipped, so a destroy during the
                    // wait does not leave it showing.
                    rootActivity.setLoadingDialog(false);
                }
            });
        } catch (InterruptedException e) {
            // If the sleep is interrupted, nothing is posted, so this class never hides the
            // loading dialog for that run.
            SentryLogcatAdapter.e(tag, "InterruptedException occurred:", e);
        }
    }

    /**
     * scaleBitmap
     * @param b　ビットマップ
     * @return　スケール後のビットマップ
     */
    private Bitmap scaleBitmap(Bitmap b) {

        Bitmap ret = null;
        // With zoom exactly 1.0 the same bitmap object is returned unchanged. Otherwise the target
        // size is the original times zoom, for example 40x40 at 1.25 asks CommonMethod.scaleBitmap
        // for 50x50.
        if (rootActivity.getZoomScale() != 1.0f) {
            ret = CommonMethod.scaleBitmap(b, b.getWidth() * rootActivity.getZoomScale(),
                    b.getHeight() * rootActivity.getZoomScale());
        }
        else {
            ret = b;
        }
        return ret;
    }
}
