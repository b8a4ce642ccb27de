/*
 * Builds the horizontally paged shop banners shown over the map: one card per entry in shops, each
 * with an icon, name, company, distance and a tap handler. instantiateItem inflates a card, styles
 * and sizes it from the hosting RootActivityImpl's scale, zoom scale and data-state flags, and
 * adds it to the container. destroyItem removes the same view, and isViewFromObject compares by
 * identity because the page key is the view itself. shopImages, when non-empty, must be
 * index-aligned with shops, since the icon for a position is read from the same index.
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.fensanor.FensaNorMapFragment;
import app.settings.ShopInfo;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.BasePagerAdapter;
import jp.gartador.rakuen.common.method.CommonMethod;

public class ShopBannerPagerAdapter extends BasePagerAdapter {
    /**
     * The constructor casts the given context to this type, so the adapter can only be built with
     * a RootActivityImpl, or construction throws ClassCastException.
     */
    private RootActivityImpl activity;
    private Context context;
    private List shops;
    private List shopImages;
    private LayoutInflater inflater;

    public ShopBannerPagerAdapter(Context context, List shops, List shopImages) {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.shops = shops;
        this.shopImages = shopImages;
        this.activity = (RootActivityImpl) this.context;
    }

    @Override
    public int getCount() {
        return shops.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
        // -2 is the value of PagerAdapter.POSITION_NONE, which tells a ViewPager to discard and
        // re-create every page on each data change instead of keeping existing ones.
        return -2;

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.map_shop_banner, container, false);
        CardView item = view.findViewById(R.id.shop_banner);
        ImageView shopIcon = view.findViewById(R.id.shop_icon);
        TextView shopName = view.findViewById(R.id.shop_name);
        TextView shopDistance = view.findViewById(R.id.shop_distance);
        TextView shopCompanyName = view.findViewById(R.id.shop_company_name);

        ShopInfo shop = (ShopInfo) shops.get(position);

        // Pixels per dp, truncated to an int: at density 2 this is 2, so 5 * unit is a 10px
        // margin; at density 1.5 it truncates to 1.
        int unit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
        //set shop banner background depend on reached data
        File backgroundFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/map_float-btn.png");
        // The default background is replaced by the alternate image once the coupon list has
        // loaded.
        if (activity.couponListReady) {//retrieved coupon list
            backgroundFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/map_float-btn.png");
        }
        Bitmap backgroundImage = BitmapLoader.loadBitmap(backgroundFile.getAbsolutePath());
        if (activity.getZoomScale() != 1f) {
            backgroundImage = CommonMethod.scaleBitmap(backgroundImage, backgroundImage.getWidth() * activity.getZoomScale(), backgroundImage.getHeight() * activity.getZoomScale());
        }

        // Banner height is a fifth of the activity's scale value, e.g. 200px when getScale()
        // returns 1000.
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (activity.getScale() * 0.2));
        frameParams.gravity = Gravity.CENTER_HORIZONTAL;//set center horizontally
        item.setLayoutParams(frameParams);
        item.setCardElevation(unit * 2);
        item.setPreventCornerOverlap(false);
        item.setBackground(new BitmapDrawable(activity.getResources(), backgroundImage));

        // The listener captures this position's shop, so each card opens its own shop.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //move to shop details on click
                if (!shop.getShopCode().equals("")){
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("REGISTER", false);
                    bundle.putSerializable("SHOP", shop);
                    bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                    bundle.putInt("APP_ID", shop.getAppId());

                    String listJson = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteShopsJson();
                    //if favorite list exists
                    List<ShopInfo> checkFavoriteShops = new Gson().fromJson(listJson, new TypeToken<List<ShopInfo>>() {}.getType());
                    if (checkFavoriteShops != null && !checkFavoriteShops.equals("")) {
                        // REGISTER becomes true if any favorite has the same shop code; duplicates
                        // in the list only set it again.
                        for (int i = 0; i < checkFavoriteShops.size(); i++) {
                            if (shop.getShopCode().equals(checkFavoriteShops.get(i).getShopCode())){//shop is in the favorite list
                                bundle.putBoolean("REGISTER", true);
                            }
                        }
                    }
                    activity.navigateTo("ShopBannerMapAdapter", "move_shop_details", bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHOP", shop);
                    activity.navigateTo("ShopBannerMapAdapter", "move_shop_details_not_registered", bundle);
                }
            }
        });


        File imageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "news/news_list_no_img.png");
        String path = imageFile.getAbsolutePath();
        Bitmap bitmap = BitmapLoader.loadBitmap(path);

        if (activity.getZoomScale() != -1f) {
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
        }

        //set shop icon
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.115), (int) (activity.getScale() * 0.115));
        imageParams.leftMargin = 5 * unit;
        imageParams.topMargin = 5 * unit;
        shopIcon.setLayoutParams(imageParams);
        // The loaded shop image is used only when the shop has an image URL and shopImages is
        // non-empty; otherwise the placeholder loaded above is shown.
        if (!shop.getImageUrl().equals("") && shopImages.size() > 0) {
            shopIcon.setImageBitmap(((FensaNorMapFragment.ShopMarker) shopImages.get(position)).getBitmap());
        } else {
            shopIcon.setImageBitmap(bitmap);
        }

        //set shop name
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The name starts past the icon: icon width plus 15dp, leaving a 10dp gap after the icon's
        // 5dp left margin. With scale 1000 and unit 2 this is 115 + 30 = 145px.
        textParams.leftMargin = (int) (activity.getScale() * 0.115) + unit * 15;
        textParams.rightMargin = unit * 10;
        textParams.topMargin = 5 * unit;
        shopName.setLayoutParams(textParams);
        shopName.setTextColor(Color.rgb(34, 34, 34));
        shopName.setTypeface(null, Typeface.BOLD);
        shopName.setMaxLines(1);
        shopName.setTextSize(14 * activity.getZoomScale());
        shopName.setEllipsize(TextUtils.TruncateAt.END);
        shopName.setText(shop.getName());

        //set company name
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        nameParams.gravity = Gravity.START | Gravity.BOTTOM;
        nameParams.leftMargin = nameParams.rightMargin = 6 * unit;
        nameParams.bottomMargin = 5 * unit;
        shopCompanyName.setLayoutParams(nameParams);
        shopCompanyName.setTextColor(Color.rgb(255, 255, 255));
        shopCompanyName.setTextSize(11 * activity.getZoomScale());
        shopCompanyName.setMaxLines(1);
        shopCompanyName.setText(shop.getCompany());

        //set distance
        FrameLayout.LayoutParams distanceParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        distanceParams.gravity = Gravity.END | Gravity.TOP;
        distanceParams.rightMargin =  25 * unit;
        distanceParams.topMargin = (int) (activity.getScale() * 0.085);
        shopDistance.setLayoutParams(distanceParams);
        // Bookmark mode or dataReady takes precedence over couponListReady; with none of the three
        // set, the layout's own text color stays.
        if ((activity.isBookmarkMode) || (activity.dataReady)) {
            shopDistance.setTextColor(Color.rgb(235, 104, 104));
        } else if (activity.couponListReady) {
            shopDistance.setTextColor(Color.rgb(242, 31, 2));
        }
        shopDistance.setTextSize(14 * activity.getZoomScale());
        shopDistance.setTypeface(null, Typeface.BOLD);

        float[] results = new float[1];
        // Location.distanceBetween writes the distance in meters between the activity's last known
        // position and the shop into results[0].
        Location.distanceBetween(activity.lastLatitude, activity.lastLongitude,
                shop.getLatitude(), shop.getLongitude(),
                results);
        double distance;
        distance = results[0];
        // Under 1000m the distance shows as whole meters, e.g. 850 gives "850m"; otherwise it is
        // converted, e.g. 1234.5 gives "1.23km".
        if (distance < 1000) {
            shopDistance.setText(String.format("%,.0fm", distance));
        } else {
            distance /= 1000;
            shopDistance.setText(String.format("%,.2fkm", distance));
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public float getPageWidth(int position) {
        //set page width
        return 0.9f;
    }
}
