/*
 * Shows a paged list of shops for the type given in the fragment arguments. onCreateView builds a
 * navigation bar with a back icon and a banner image, a category strip when TYPE is
 * industry_category, a list backed by RootActivityImpl.animationHelper, and a floating search
 * button. The banner arrives asynchronously: loadImage is started during view building, and
 * onImageLoaded scales the returned bitmap into bannerImage. When the scroll listener calls
 * onLoadMore, the fragment asks the activity for the next page and then refreshes the adapter
 * after a fixed delay. onResume sets activity.isOmiseOpen and onDestroy clears it.
 */
package app.myshop;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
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
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppCommonData;
import app.shopedit.OmiseShopListAdapter;

import java.io.File;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Receives banner bitmaps through PalletImageLoader.ImageCallback; shopAccessor is given this
 * fragment as its callback.
 */
public class ShopListFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback{

    FrameLayout rootView;
    RootActivityImpl activity;

    ImageView bannerImage;
    private RecyclerView recyclerView;
    private OmiseShopListAdapter adapter;  // アダプタークラス呼び出し

    PalletImageLoader shopAccessor;

    Resources resources;
    DisplayMetrics displayMetrics;

    private final int unsetWidth = -1; /*空の状態でのサイズ設定*/
    private final int unsetHeight = -1;
    /**
     * The list's top margin: the nav bar height, plus the category strip height when that strip is
     * shown. It is reassigned on each fresh build, and the cached-view path returns before it is
     * touched, so the strip height is never added twice.
     */
    int listTopOffset = 0;

    SelectAppDialogFragment searchDialog;
    /**
     * Copied from the TYPE and TYPE_VALUE arguments in onCreate. type decides whether the category
     * strip is shown, and both values are forwarded when more pages are requested.
     */
    String type;
    String typeValue;

    /**
     * Taken from animationHelper; the adapter is built on this list object.
     */
    private List shopItems = null;

    /**
     * Fits the bitmap inside a square of side bannerH = (int)(getScale() * 0.44), keeping its
     * aspect ratio by using the smaller of the two ratios. For example, getScale 1000 gives 440,
     * and an 880×220 bitmap has ratios 0.5 and 2.0, so it becomes 440×110. A null bitmap leaves
     * the banner empty, and the title argument is not used.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String title) {

        if(bitmap!=null){

            int bannerH = (int)(activity.getScale() * 0.44);

            float scaleW = bitmap.getWidth();
            float scaleH = bitmap.getHeight();

            float scale = Math.min(((float)bannerH / scaleW), ((float)bannerH / scaleH));

            Bitmap bitmapBanner = CommonMethod.scaleBitmap(bitmap,scaleW*scale,scaleH*scale);
            bannerImage.setImageBitmap(bitmapBanner);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        tag = "AppSearchOmiseFragment";
        // Requires a RootActivityImpl host.
        activity = (RootActivityImpl)getActivity();

        resources = this.getActivity().getResources();
        displayMetrics = this.getActivity().getResources().getDisplayMetrics();

        // The caller must supply arguments, and TYPE must be non-null because onCreateView calls
        // type.equals on it.
        Bundle arguments = getArguments();
        type = arguments.getString("TYPE");
        typeValue = arguments.getString("TYPE_VALUE");

    }

    // Viewの生成
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }
        // A cached root is detached from its old parent and returned as is, since a View may have
        // only one parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }

        // On restore with no cached view, this hides the overlay and builds the view again.
        if (savedInstanceState != null) {
            activity.setOverlayVisible(false);
        }

        rootView = (FrameLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop, null);
        rootView.setBackgroundColor(Color.WHITE);

        shopAccessor = new PalletImageLoader(getActivity());
        shopAccessor.setCallback(this);

        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        float scale = activity.scaleFactor2;
        // One dp in pixels divided by scaleFactor2, truncated; for example 3.0 / 1.5 gives 2.
        // Every margin and the category height below are multiples of it. If scaleFactor2 exceeds
        // the density, it becomes 0.
        int unitSize = (int)(dp / scale);

        FrameLayout frameNav = rootView.findViewById(R.id.frame_navigation);
        File file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/" + "nav_bar_bg.png");
        Bitmap bitmapNavBar = BitmapLoader.loadBitmap(file.getAbsolutePath());
        // Zoom scaling of the nav bar is limited to API 24 and up. The back, category and search
        // images, by contrast, are scaled whenever zoom is not 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.getZoomScale() != 1.0f) {
            bitmapNavBar = CommonMethod.scaleBitmap(bitmapNavBar, bitmapNavBar.getWidth() * activity.getZoomScale(), bitmapNavBar.getHeight() * activity.getZoomScale());
        }

        // Assigned rather than added, so each rebuild starts from the bar height alone.
        listTopOffset = bitmapNavBar.getHeight();
        frameNav.setBackground(new BitmapDrawable(getResources(), bitmapNavBar));

        // The back icon comes from a template directory under the app's external files dir, named
        // from app_name and the container app id. The other images come from the AppSettings image
        // directory instead.
        String commonDir = activity.getExternalFilesDir(null) + "/" + getResources().getString(R.string.app_name) + "_" + AppCommonData.getInstance().getContainerAppId();
        File file2 = new File(commonDir + "/template/ja/nav_icon_back.png");
        Bitmap bitmapNavBack = BitmapLoader.loadBitmap(file2.getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            bitmapNavBack = CommonMethod.scaleBitmap(bitmapNavBack, bitmapNavBack.getWidth() * activity.getZoomScale(), bitmapNavBack.getHeight() * activity.getZoomScale());
        }

        ImageView btnBack = new ImageView(getActivity());
        btnBack.setImageBitmap(bitmapNavBack);
        FrameLayout.LayoutParams frameLpBtnBack = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLpBtnBack.gravity = Gravity.CENTER_VERTICAL;
        frameLpBtnBack.leftMargin = unitSize *7;
        btnBack.setLayoutParams(frameLpBtnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navigateTo(tag, "back_omise_app", null);
            }
        });
        frameNav.addView(btnBack);

        //headerImageにロード画像をセットする
        bannerImage = new ImageView(getActivity());
        bannerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The banner's view box is 55% by 10% of getScale() times scaleFactor2. CENTER_INSIDE
        // shrinks the bitmap from onImageLoaded to fit this box when the bitmap is larger.
        int bannerW = (int)(0.55 * activity.getScale() * activity.scaleFactor2);
        int bannerH = (int)(0.10 * activity.getScale() * activity.scaleFactor2);

        FrameLayout.LayoutParams imageLpB = new FrameLayout.LayoutParams(bannerW, bannerH);
        imageLpB.gravity = Gravity.CENTER;

        bannerImage.setLayoutParams(imageLpB);

        // A null or empty stored id leaves id at 0, and then no request is made. A non-numeric id
        // makes Integer.valueOf throw NumberFormatException.
        String idStr = AppSettings.getInstance(this.getContext()).getHeaderImageFilesId();
        int id = 0;
        if (idStr != null && !idStr.equals("")) {
            id = Integer.valueOf(idStr);
        }

        if (id > 0) {
            String queryParam = idStr;

            // Unless the use_image_v2023_api string resource is "1", the id is sent as a key-value
            // pair; for example "42" becomes "id=42". idStr is also passed as the title argument.
            if (!activity.getString(R.string.use_image_v2023_api).equals("1")) {
                queryParam = "id=" + queryParam;
            }

            shopAccessor.loadImage(getActivity(), queryParam, idStr);
        }

        frameNav.addView(bannerImage);

        // The category strip is configured only for industry_category.
        if (type.equals("industry_category"))
        {
            /*カテゴリ表示部分*/
            FrameLayout frameCategory = rootView.findViewById(R.id.frame_category);
            frameCategory.setBackgroundColor(Color.rgb(241,241,241));

            // The nav bar image is reloaded from the same file to read its height, so the strip
            // sits directly under the bar. Here the zoom scaling does not depend on the API level.
            Bitmap bitmapBg = BitmapLoader.loadBitmap(file.getAbsolutePath());
            if (activity.getZoomScale() != 1.0f) {
                bitmapBg = CommonMethod.scaleBitmap(bitmapBg, bitmapBg.getWidth() * activity.getZoomScale(), bitmapBg.getHeight() * activity.getZoomScale());
            }

            // For example, unitSize 2 gives a 68 px strip, and listTopOffset grows by the same
            // amount.
            int categoryH = 34*unitSize;
            FrameLayout.LayoutParams frameLpCategroy = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, categoryH);
            frameLpCategroy.topMargin = bitmapBg.getHeight();
            frameCategory.setLayoutParams(frameLpCategroy);

            TextView textCategory = new TextView(getActivity());
            textCategory.setText(typeValue);
            textCategory.setTextSize(activity.getZoomScale() * 12);
            int colorCategroy = Color.rgb(34, 34, 34);
            textCategory.setTextColor(colorCategroy);
            FrameLayout.LayoutParams frameLpTextCategory = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            frameLpTextCategory.gravity = Gravity.CENTER_VERTICAL;
            frameLpTextCategory.leftMargin = unitSize *10;
            textCategory.setLayoutParams(frameLpTextCategory);
            frameCategory.addView(textCategory);

            listTopOffset += categoryH;
        }

        //レイアウトファイルからリサイクラービューを取得
        recyclerView = rootView.findViewById(R.id.recycler_view);
        //リサイクラービューにレイアウトマネージャーをセット
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is given animationHelper's list object, and onLoadMore later refreshes the
        // adapter without passing it a new list.
        shopItems = RootActivityImpl.animationHelper.getShopList();
        adapter = new OmiseShopListAdapter(shopItems);
        recyclerView.setAdapter(adapter);

        //リスップスクロールにより次ページを読み込む
        EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view ) {
                int currentPage = RootActivityImpl.animationHelper.getCurrentPage();
                int maxPage = RootActivityImpl.animationHelper.getMaxPage();
                //読み込み中ダイアログを出す
                activity.setLoadingDialog(true);

                if (currentPage < maxPage) {
                    Bundle shopBundle = new Bundle();
                    shopBundle.putString("TYPE", type);
                    shopBundle.putString("TYPE_VALUE", typeValue);
                    shopBundle.putString("Page", String.valueOf(currentPage)); /*ページ数*/
                    activity.navigateTo(tag, "load_more_app_shop", shopBundle);
                }

                Handler handler = new Handler(Looper.getMainLooper());
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();

                        //読み込み中ダイアログを閉じる
                        activity.setLoadingDialog(false);
                    }
                };
                // Waits a fixed 800 ms on the main thread, independent of when the page request
                // completes. Then the adapter redraws and the loading dialog closes.
                handler.postDelayed(r, 800);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        FrameLayout.LayoutParams recLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        recLp.topMargin = listTopOffset;
        recyclerView.setLayoutParams(recLp);

        //検索ボタンのImageViewを取得
        File fileSearch = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/" + "float_btn_search.png");
        Bitmap bitmapSearch = BitmapLoader.loadBitmap(fileSearch.getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            bitmapSearch = CommonMethod.scaleBitmap(bitmapSearch, bitmapSearch.getWidth() * activity.getZoomScale(), bitmapSearch.getHeight() * activity.getZoomScale());
        }
        ImageView btnSearch = rootView.findViewById(R.id.img_search);
        btnSearch.setImageBitmap(bitmapSearch);

        FrameLayout.LayoutParams frameLpBtnSearch = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLpBtnSearch.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Placed bottom-right, inset 10 units from the right and 25 from the bottom; for example
        // 20 px and 50 px when unitSize is 2.
        frameLpBtnSearch.setMargins(0,0, unitSize*10,unitSize*25);
        btnSearch.setLayoutParams(frameLpBtnSearch);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shows the loading dialog, then opens SelectAppDialogFragment with TYPE_SEARCH
                // set to searchList. The dialog instance is kept in searchDialog.
                activity.setLoadingDialog(true);

                Bundle bundle = new Bundle();
                bundle.putString("TYPE_SEARCH", "searchList");
                FragmentTransaction dt = getActivity().getSupportFragmentManager().beginTransaction();
                searchDialog = SelectAppDialogFragment.newInstance();
                searchDialog.setArguments(bundle);
                searchDialog.show(dt, "Tag");
            }
        });

        // Hides the overlay once a fresh view is built; the cached-view path returns before
        // reaching this line.
        activity.setOverlayVisible(false);

        return rootView;
    }

    @Override
    public void onDestroy() {

        if (rootView != null) {
            rootView = null;
        }

        // Pairs with onResume, so isOmiseOpen is true from resume until the fragment is destroyed.
        activity.isOmiseOpen = false;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the activity's pending navigation and call counter. When the home fragment
        // exists, it sets that fragment's icon states and click listeners to 3 on the left and 5
        // on the right. It also hides any content fragment.
        if (activity != null) {
            activity.hasPendingNav = false;
            activity.clearPendingFlag();
            activity.callCount = 0;
            if(activity.homeFragment!= null) {
                activity.homeFragment.setLeftIconState(3);
                activity.homeFragment.setLeftClickListener(3);
                activity.homeFragment.setRightIconState(5);
                activity.homeFragment.setRightClickListener(5);
            }

            if (activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
            }
        }
        activity.isOmiseOpen = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
