/*
 * Lists shops from RootActivityImpl.firstCacheHelper in a RecyclerView below a nav bar, which has
 * back and map icons and a title, plus a floating button that opens the advanced search.
 * onCreateView builds everything once and keeps the root for later calls; onDestroyView only
 * detaches it, and onDestroy drops it. When the scroll listener reports a page beyond the one
 * already loaded, the fragment asks the activity for it through navigateTo and refreshes the
 * adapter shortly after. clickLocked guards the back and map icons against repeated taps, and
 * onResume releases it along with resetting activity mode flags. Asset files come from
 * "ofurosearch/" when couponListReady is set and from "omiseapp/" otherwise.
 */
package app.fensanor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.myshop.EndlessScrollListener;
import app.shopedit.ShopSearchListAdapter;
import app.storage.BitmapLoader;
import app.storage.AppSettings;

import java.io.File;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * As the ImageCallback registered on shopAccessor, this fragment receives bitmaps in
 * onImageLoaded, which replace the map icon's image.
 */
public class ShopSearchListFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback{

    protected FrameLayout rootView;

    private RecyclerView recyclerView;

    protected RootActivityImpl activity;
    protected Resources resources;
    protected DisplayMetrics displayMetrics;

    protected TextView listLabel;
    protected ImageView mapImage;
    /**
     * Height in pixels of the zoom-scaled nav bar bitmap, set in onCreateView and reused as the
     * list's top margin so the rows start below the bar.
     */
    protected int navHeight = 0;

    /**
     * Assigned from firstCacheHelper in onCreateView just before createAdapter, and the adapter is
     * built on this same reference.
     */
    protected List shops = null;
    protected PalletImageLoader shopAccessor;
    protected ShopSearchListAdapter adapter;
    /**
     * Back clears the lock as soon as its navigateTo returns. Map leaves it set until onResume, so
     * every tap on either icon is ignored in the meantime.
     */
    public boolean clickLocked = false;

    @Override
    public void onImageLoaded(Bitmap bitmap, String imageKey) {
        if (bitmap != null) {
            // Fits the bitmap into a square whose side is getScale() * 0.44, truncated, keeping
            // the aspect ratio. With getScale() 1000 the side is 440, so 880 x 440 scales by 0.5
            // to 440 x 220, and 200 x 100 is enlarged by 2.2 to the same size. A null bitmap
            // leaves the current icon in place.
            float maxSize = (int) (activity.getScale() * 0.44);

            float scale = Math.min(
                    maxSize / bitmap.getWidth(),
                    maxSize / bitmap.getHeight()
            );

            Bitmap scaledBitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);

            mapImage.setImageBitmap(scaledBitmap);
        }
    }

    /**
     * Call only after shops is assigned. It replaces any earlier adapter but does not attach it to
     * the RecyclerView; onCreateView does that.
     */
    public void createAdapter() {
        adapter = new ShopSearchListAdapter(shops);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState );

    }

    @Override
    public void onCreate ( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        tag = "FensaNorListShopFragment";
        // The host is cast without a check, so it must be a RootActivityImpl.
        activity =(RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView ( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if ( container == null ){
            return null;
        }

        // The kept root is detached from its previous parent and returned without rebuilding, and
        // it still reaches the loading-dialog dismissal at the end.
        if ( rootView != null ){
            ViewGroup parent = ( ViewGroup) rootView.getParent();
            if ( parent != null )
                parent.removeView( rootView );

            return rootView;
        } else {

            // Inflated against container for its layout params but not attached; the returned view
            // is attached by the fragment framework.
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop, container, false);
            rootView.setBackgroundColor(Color.WHITE);
            shopAccessor = new PalletImageLoader(getActivity());
            shopAccessor.setCallback(ShopSearchListFragment.this);
            // ratio
            int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getZoomScale() / activity.scaleFactor2);

            // navigation bar

            // レイアウト
            FrameLayout layout = rootView.findViewById(R.id.frame_navigation);
            // ナビバー
            File f71onboacrd = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_bar_bg.png");

            if (activity.couponListReady) {
                f71onboacrd = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/nav_bar_bg.png");
            }

            // 画像の読み込み
            Bitmap bitmap = BitmapLoader.loadBitmap(f71onboacrd.getAbsolutePath());

            // サイズ補正
            if( activity.getZoomScale() != 1.0F) {
                bitmap = CommonMethod.scaleBitmap(bitmap , bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
            }
            // Measured after zoom scaling, so a 100 px bar at zoom 1.5 gives navHeight 150.
            navHeight = bitmap.getHeight();
            // BitmapDrawable形式に変換
            BitmapDrawable draw = new BitmapDrawable(getResources() ,bitmap);
            //背景に設定
            layout.setBackground(draw);
            File f27postaddress = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_icon_back.png");

            if (activity.couponListReady) {
                f27postaddress = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/nav_icon_back.png");
            }

            Bitmap backImage = BitmapLoader.loadBitmap(f27postaddress.getAbsolutePath());

            if( activity.getZoomScale() != 1.0F) {
                backImage= CommonMethod.scaleBitmap(backImage, backImage.getWidth()* activity.getZoomScale(), backImage.getHeight()* activity.getZoomScale());
            }
            ImageView back = new ImageView(getActivity());
            //画像を設定
            back.setImageBitmap(backImage);
            //ギャップと配置を決める
            FrameLayout.LayoutParams backLayout =new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            backLayout.gravity = Gravity.CENTER_VERTICAL;
            backLayout.leftMargin = margin * 7;
            back.setLayoutParams(backLayout);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lock covers only the duration of the navigateTo call and is released
                    // right after it.
                    if (clickLocked) {
                        return;
                    }
                    clickLocked = true;
                    activity.navigateTo(tag, "back_omise_search_app", null);
                    clickLocked = false;
                }
            });
            layout.addView(back);
            listLabel = new TextView(getActivity());
            //ギャップと配置を決める
            FrameLayout.LayoutParams listLabelLayout =new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            listLabelLayout.gravity = Gravity.CENTER;

            listLabel.setLayoutParams(listLabelLayout);
            listLabel.setText("リストから探す");

            listLabel.setTextSize((int) (1 * 14 * activity.getZoomScale()));
            listLabel.setTextColor(Color.rgb(34 ,34 ,34 ));

            layout.addView(listLabel);

            File f2postaddress = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_icon_access.png");

            if (activity.couponListReady) {
                // In coupon-list mode the right icon file is nav_icon_map instead of
                // nav_icon_access.
                f2postaddress = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/nav_icon_map.png");
            }

            Bitmap mapImage = BitmapLoader.loadBitmap(f2postaddress.getAbsolutePath());
            if( activity.getZoomScale() != 1.0F) {
                mapImage= CommonMethod.scaleBitmap(mapImage, mapImage.getWidth()* activity.getZoomScale(), mapImage.getHeight()* activity.getZoomScale());
            }
            ImageView map = new ImageView(getActivity());
            // The local bitmap named mapImage shadows the field; the field keeps this ImageView so
            // onImageLoaded can swap its bitmap later.
            this.mapImage = map;
            //画像を設定
            map.setImageBitmap(mapImage);
            //ギャップと配置を決める
            FrameLayout.LayoutParams mapLayout =new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mapLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

            mapLayout.rightMargin = margin * 7;
            map.setLayoutParams(mapLayout);
            map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickLocked) {
                        return;
                    }
                    // Navigates through callback rather than activity and shows the loading
                    // dialog; the lock stays set until onResume.
                    clickLocked = true;
                    callback.navigateTo(tag, "search_all_app_omise_search_map", null);
                    activity.setLoadingDialog(true);
                }
            });
            layout.addView(map);

            // RecyclerView
            recyclerView = rootView.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            // The list comes from the activity-wide cache, so pages loaded earlier are present
            // when the fragment first builds.
            shops = RootActivityImpl.firstCacheHelper.getShopList();
            // Adapter
            createAdapter();
            recyclerView.setAdapter(adapter);

            EndlessScrollListener scrollListener = new EndlessScrollListener  (layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // A page is requested only when it is above the cache's loaded page. With page
                    // 2 loaded, a report of page 2 does nothing, while page 3 sends "PAGE" = 3 to
                    // the activity.
                    if (page > RootActivityImpl.firstCacheHelper.getLoadedPage()) {
                        Bundle b = new Bundle();
                        b.putInt("PAGE", page);
                        activity.navigateTo(tag, "load_more_app_shop_omise_search", b);
                        // The adapter is notified on the main thread 10 ms after the request so
                        // the list re-reads shops.
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                },
                                10
                        );
                    }
                }
            };

            recyclerView.addOnScrollListener(scrollListener);

            FrameLayout.LayoutParams recyclerViewLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The list starts navHeight pixels down so the nav bar does not cover the first row.
            recyclerViewLayoutParams.topMargin = navHeight; // Set the desired top margin in pixels
            recyclerView.setLayoutParams(recyclerViewLayoutParams);


            File f6btnnewbookmark = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/float_btn_refinesearch.png");

            if (activity.couponListReady) {
                f6btnnewbookmark = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory () + "ofurosearch/float_btn_refinesearch.png");
            }

            Bitmap btnImage = BitmapLoader.loadBitmap(f6btnnewbookmark.getAbsolutePath());
            if( activity.getZoomScale() != 1.0F) {
                btnImage = CommonMethod.scaleBitmap(btnImage, btnImage.getWidth()* activity.getZoomScale(), btnImage.getHeight()* activity.getZoomScale());
            }
            // The refine-search button comes from the inflated layout. Its params are replaced to
            // pin it bottom-right, 10 and 25 margin units from the edges.
            ImageView search3 = rootView.findViewById(R.id.img_search);

            search3.setImageBitmap(btnImage);
            //ギャップと配置を決める
            FrameLayout.LayoutParams searchLayout =new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            searchLayout.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            searchLayout.rightMargin = margin *10;
            searchLayout.bottomMargin = margin *25;

            search3.setLayoutParams(searchLayout);
            search3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navigateTo(tag, "move_advanced_search", null);
                }
            });



        }
            // Runs for both a newly built root and a reused one.
            activity.setLoadingDialog(false);
            return rootView;
    }

    @Override
    public void onDestroy () {

        // Dropping the kept root means the next onCreateView builds a fresh view and adapter.
        if (rootView != null) {
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView () {
        // Leaves omise mode, then detaches the kept root from its parent and paints the parent
        // white; rootView itself is kept for the next onCreateView.
        activity.isOmiseMode = false;

        if ( rootView != null && rootView.getParent() != null) {
            ViewGroup parent = ( ViewGroup ) rootView.getParent();
            if ( parent != null  ) {
                parent.removeView( rootView );
                parent.setBackgroundColor( Color.WHITE );
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onPause () {
        super.onPause();


    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.clearPendingFlag();
            if (activity.homeFragment != null) {
                activity.homeFragment.setLeftIconState (3);
                activity.homeFragment.setLeftClickListener (3);
                activity.homeFragment.setRightIconState (4);
                activity.homeFragment.setRightClickListener (4);
            }

            if (activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
            }

            // The stored fragment is cast without a check, so it must be an
            // OmiseAdvancedSearchFragment; its searching flag is cleared on every return here.
            if (activity.omiseAdvancedSearchFragment != null) {
                ((OmiseAdvancedSearchFragment) activity.omiseAdvancedSearchFragment).searching = false;
            }

            activity.setLoadingDialog(false);

            activity.isOmiseOpen = true;
            activity.isOmiseMode = true;
            // Releasing the lock here makes the map icon respond again after the screen it opened
            // returns.
            clickLocked = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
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
