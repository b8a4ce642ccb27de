/*
 * Builds the swipeable shop banners shown over the map, one page per ShopInfo in the shops list.
 * instantiateItem inflates map_shop_banner and sizes each part from the activity's scale and zoom
 * scale. It then fills in the shop name, category, icon and distance from the activity's last
 * known position, and wires a tap to open shop details. shopImages is read by the same index as
 * shops, so the two lists must line up. Pages are torn down by removing their view, and all pages
 * are rebuilt whenever the data changes.
 */
package app.shopedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.rennenia.RenneNiaMapFragment;
import app.settings.ShopInfo;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.BasePagerAdapter;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * Holds the caller's lists by reference, so changes to them show up after the next data refresh.
 */
public class MapShopBannerAdapter extends BasePagerAdapter {
    private Context context;
    private List shops;
    private List shopImages;
    private RootActivityImpl activity;
    private LayoutInflater inflater;

    public MapShopBannerAdapter(Context context, List shops, List shopImages) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.shops = shops;
        this.shopImages = shopImages;
        // The context must be a RootActivityImpl; any other Context makes this cast throw, so the
        // adapter cannot be built from a plain Context.
        this.activity = (RootActivityImpl) this.context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the root view that instantiateItem added and returned, so removing it
        // undoes that addView.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // The page count comes only from shops; shopImages may be shorter or empty.
        return shops.size();
    }

    // 常にページを作り直す
    @Override
    public int getItemPosition(Object object) {
        // -2 is POSITION_NONE, so on every notifyDataSetChanged each existing page is dropped and
        // instantiated again, picking up fresh list contents.
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching, then added to the container at the end of this method once
        // every child has been set up.
        View view = inflater.inflate(R.layout.map_shop_banner, container, false);

        CardView shopBannerCardView = view.findViewById(R.id.shop_banner);
        ImageView shopIconImageView = view.findViewById(R.id.shop_icon);
        TextView shopNameTextView = view.findViewById(R.id.shop_name);
        TextView shopDistanceTextView = view.findViewById(R.id.shop_distance);
        TextView shopCompanyNameTextView = view.findViewById(R.id.shop_company_name);

        final ShopInfo shop = (ShopInfo) shops.get(position);

        // DPサイズ
        int dpSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());

        // バナー背景用画像
        Bitmap imageBitmap = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/map_float-btn.png").getAbsolutePath());

        // The background is read from disk for each page and used unscaled when the zoom scale is
        // exactly 1.
        Bitmap backgroundImage = imageBitmap;
        if (activity.getZoomScale() != 1.0f) {
            backgroundImage = CommonMethod.scaleBitmap(imageBitmap,
                    (imageBitmap.getWidth() * activity.getZoomScale()),
                    (imageBitmap.getHeight() * activity.getZoomScale()));
        }

        // The banner height is 20% of activity.getScale(), and its width follows the background
        // content.
        LinearLayout.LayoutParams shopBannerCardViewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) (activity.getScale() * 0.20)
        );
        shopBannerCardViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        shopBannerCardView.setLayoutParams(shopBannerCardViewLayoutParams);
        // dpSize is 1dp in pixels truncated to an int, so at a density of 2.625 it is 2 and the
        // elevation is 4px rather than 5.25px.
        shopBannerCardView.setCardElevation(dpSize * 2);
        shopBannerCardView.setPreventCornerOverlap(false);
        shopBannerCardView.setBackground(new BitmapDrawable(activity.getResources(), backgroundImage));

        // ショップ詳細表示画面へ遷移
        shopBannerCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty shop code marks a registered shop, which gets the full detail
                // bundle; otherwise only the ShopInfo is passed on.
                if (!shop.getShopCode().equals("")) {
                    Bundle locationSearchAdapterbundle = new Bundle();
                    // REGISTER starts false and is switched on below only if the shop is in the
                    // saved favourites.
                    locationSearchAdapterbundle.putBoolean("REGISTER", false);
                    locationSearchAdapterbundle.putSerializable("SHOP", shop);

                    locationSearchAdapterbundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                    locationSearchAdapterbundle.putInt("APP_ID", shop.getAppId());

                    String favoriteShopsJson = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteShopsJson();
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ShopInfo>>() {
                    }.getType();
                    // The favourites are re-read and parsed on every tap, so a change to the
                    // stored JSON takes effect without rebuilding the page.
                    List favoriteShops = gson.fromJson(favoriteShopsJson, type);

                    if (favoriteShops != null && !favoriteShops.equals("")) {
                        // The loop matches by shop code and does not stop early, so a duplicated
                        // favourite still just sets REGISTER to true.
                        for (int j = 0; j < favoriteShops.size(); j++) {
                            if (shop.getShopCode().equals(((ShopInfo) favoriteShops.get(j)).getShopCode())) {
                                locationSearchAdapterbundle.putBoolean("REGISTER", true);
                            }
                        }
                    }

                    // The first argument names the calling screen and the second selects the
                    // registered-shop detail route.
                    activity.navigateTo(
                            "ShopBannerMapAdapter",
                            "move_shop_details_apple_car",
                            locationSearchAdapterbundle
                    );
                } else {
                    Bundle shopBundle = new Bundle();
                    shopBundle.putSerializable("SHOP", shop);
                    // The unregistered route gets only SHOP, with no REGISTER, SHOP_CODE or
                    // APP_ID.
                    activity.navigateTo(
                            "ShopBannerMapAdapter",
                            "move_shop_details_not_registered_apple_car",
                            shopBundle
                    );
                }
            }
        });

        // デフォルトのショップ画像（お知らせと共通）
        Bitmap iconBitmap = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "news/news_list_no_img.png").getAbsolutePath());

        if (activity.getZoomScale() != -1.0f) {
            iconBitmap = CommonMethod.scaleBitmap(iconBitmap,
                    (iconBitmap.getWidth() * activity.getZoomScale()),
                    (iconBitmap.getHeight() * activity.getZoomScale()));
        }

        // The icon is a square with sides of 11.5% of the scale, inset 5dp from the top-left
        // corner.
        FrameLayout.LayoutParams shopIconImageViewLayoutParams = new FrameLayout.LayoutParams(
                (int) (activity.getScale() * 0.115),
                (int) (activity.getScale() * 0.115)
        );
        shopIconImageViewLayoutParams.leftMargin = dpSize * 5;
        shopIconImageViewLayoutParams.topMargin = dpSize * 5;
        shopIconImageView.setLayoutParams(shopIconImageViewLayoutParams);
        // The downloaded bitmap is taken from shopImages at this page's index, so whenever the
        // shop has an image URL and shopImages is non-empty, it must hold a ShopMarker at every
        // position of shops.
        if (!shop.getImageUrl().equals("") && shopImages.size() > 0) {
            shopIconImageView.setImageBitmap(((RenneNiaMapFragment.ShopMarker) shopImages.get(position)).getBitmap());
        } else {
            shopIconImageView.setImageBitmap(iconBitmap);
        }


        FrameLayout.LayoutParams shopNameTextViewLayoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The name starts 15dp past the icon width. With the icon's 5dp left inset, that leaves a
        // 10dp gap between the icon and the text.
        shopNameTextViewLayoutParams.leftMargin = (int) (activity.getScale() * 0.115) + (dpSize * 15);
        shopNameTextViewLayoutParams.rightMargin = dpSize * 10;
        shopNameTextViewLayoutParams.topMargin = dpSize * 5;
        shopNameTextView.setLayoutParams(shopNameTextViewLayoutParams);

        shopNameTextView.setTextColor(Color.rgb(34, 34, 34));
        shopNameTextView.setTypeface(null, Typeface.BOLD);
        shopNameTextView.setMaxLines(1);
        // setTextSize takes sp here, so a zoom scale of 1.5 gives 21sp.
        shopNameTextView.setTextSize(14.0f * activity.getZoomScale());
        shopNameTextView.setEllipsize(TextUtils.TruncateAt.END);
        shopNameTextView.setText(shop.getName());


        FrameLayout.LayoutParams shopCompanyNameTextViewLayoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The category sits at the bottom-left, in white over the banner background.
        shopCompanyNameTextViewLayoutParams.gravity = Gravity.BOTTOM | Gravity.START;
        shopCompanyNameTextViewLayoutParams.leftMargin = dpSize * 6;
        shopCompanyNameTextViewLayoutParams.rightMargin = dpSize * 6;
        shopCompanyNameTextViewLayoutParams.bottomMargin = dpSize * 5;
        shopCompanyNameTextView.setLayoutParams(shopCompanyNameTextViewLayoutParams);
        shopCompanyNameTextView.setTextColor(Color.rgb(255, 255, 255));
        shopCompanyNameTextView.setTextSize(11.0f * activity.getZoomScale());
        shopCompanyNameTextView.setMaxLines(1);
        shopCompanyNameTextView.setText(shop.getCategory());


        FrameLayout.LayoutParams shopDistanceTextViewLayoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The distance sits at the top-right. Its top offset of 8.5% of the scale places it below
        // the name line.
        shopDistanceTextViewLayoutParams.gravity = Gravity.TOP | Gravity.END;
        shopDistanceTextViewLayoutParams.rightMargin = dpSize * 25;
        shopDistanceTextViewLayoutParams.topMargin = (int) (activity.getScale() * 0.085);
        shopDistanceTextView.setLayoutParams(shopDistanceTextViewLayoutParams);

        shopDistanceTextView.setTextColor(Color.rgb(237, 2, 2));
        shopDistanceTextView.setTextSize(14.0f * activity.getZoomScale());
        shopDistanceTextView.setTypeface(null, Typeface.BOLD);

        float[] results = new float[1];
        // distanceBetween writes the distance in metres into results[0], measured from the
        // activity's last stored coordinates.
        Location.distanceBetween(activity.lastLatitude, activity.lastLongitude, shop.getLatitude(), shop.getLongitude(), results);
        double distance = results[0];

        // Under 1000 m the distance shows as whole metres, e.g. 850.4 gives "850m". From there up
        // it shows kilometres to two places, e.g. 1234 gives "1.23km".
        if (distance < 1000) {
            shopDistanceTextView.setText(String.format("%.0fm", distance));
        } else {
            shopDistanceTextView.setText(String.format("%.2fkm", ((double) distance / 1000)));
        }

        // ビューをコンテナ(ViewPager)に追加
        container.addView(view);
        // The view itself is the page key that isViewFromObject compares by identity.
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    // 特定のスクロール量における幅を設定
    @Override
    public float getPageWidth(int position) {
        // Each page takes 90% of the pager width, so part of the next banner stays visible.
        return (float) 0.9;
    }
}
