/*
 * Binds ShopInfo search results to shop_list_row_omise_search rows. Each row shows a thumbnail,
 * the name, the address, the shop code when the shop has one, the straight-line distance from the
 * activity's last position, and the category; shops with a code also get an add or open button
 * chosen by the stored favorites. onCreateViewHolder captures the activity, display metrics and
 * favorites from the parent and clears the busy flag, and bindRow depends on those fields, so it
 * runs only after a holder exists. Three activity values are read on every bind: the zoom scale
 * for sizes, couponListReady for the image set and colours, and dataReady for the distance styling
 * and button margin. A tap on the frame or the thumbnail opens a detail screen chosen by whether
 * the shop has a code, and a button tap records the shop and opens the in-app shop screen.
 */
package app.shopedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppCommonData;
import app.settings.ShopInfo;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

public class ShopSearchListAdapter extends RecyclerView.Adapter {

    /**
     * Parent context of the most recently created holder; it owns the Glide requests and is passed
     * to every AppSettings lookup.
     */
    public Context context;

    /**
     * Held by reference; every element is cast to ShopInfo, and the list size decides which row
     * gets the large bottom margin.
     */
    private List shops;

    /**
     * Null until a holder is created and whenever no favorites JSON is stored; every favorite
     * check tests for null first.
     */
    private List favoriteShops = null;

    /**
     * Public, and cleared both after each navigation and whenever a holder is created.
     */
    public boolean busy = false;
    /**
     * Metrics of the parent's context, used only to convert 1 dp into pixels.
     */
    DisplayMetrics displayMetrics;
    /**
     * Cast from the parent's context in onCreateViewHolder; bindRow and the listeners use it
     * without a null check.
     */
    RootActivityImpl activity;
    /**
     * One dp in pixels divided by scaleFactor2 and truncated, recomputed on each bind; density 3
     * with scaleFactor2 1.5 gives 2, so a 10-unit margin is 20 px, and a quotient below 1 gives 0
     * and removes every margin.
     */
    int itemMargin;
    /**
     * Looks each view up once by id; bindRow sets all of them again on every bind.
     */
    public class ShopViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowFrame, shopFrame, textFrame;
        LinearLayout codeFrame;
        LinearLayout distanceFrame;
        ImageView lineImage;
        ImageView shopImage;
        TextView detailText;
        TextView addressText;
        ImageView shopCodeImage;
        TextView shopCodeText;
        ImageView distanceImage;
        TextView distanceText;
        TextView categoryText;
        ImageView buttonImage;

        /**
         * The ids must exist in shop_list_row_omise_search, or the fields stay null and the first
         * bind throws.
         */
        public ShopViewHolder(View v) {
            super(v);
            this.rowFrame = v.findViewById(R.id.list_shop_frame_row);
            this.shopFrame = v.findViewById(R.id.list_shop_frame);
            this.codeFrame = v.findViewById(R.id.frame_shopcode);
            this.distanceFrame = v.findViewById(R.id.frame_shop_distance);
            this.textFrame = v.findViewById(R.id.frame_text);
            this.detailText = v.findViewById(R.id.text_detail);
            this.addressText = v.findViewById(R.id.text_address);
            this.shopCodeText = v.findViewById(R.id.text_shop_code);
            this.distanceText = v.findViewById(R.id.text_distance);
            this.categoryText = v.findViewById(R.id.text_category);
            this.shopImage = v.findViewById(R.id.img_shop);
            this.shopCodeImage = v.findViewById(R.id.img_shopcode);
            this.distanceImage = v.findViewById(R.id.img_shop_distance);
            this.buttonImage = v.findViewById(R.id.img_button);
            this.lineImage = v.findViewById(R.id.img_line);
        }
    }

    /**
     * Binds one shop row. Every view's layout params, text, bitmap and click listener are set
     * again on each bind, so a recycled holder keeps nothing from the shop it showed before.
     */
    public void bindRow(final ShopSearchListAdapter.ShopViewHolder holder, int pos) {
        // Declared final so the three click listeners can capture the shop of this bind.
        final ShopInfo shop = (ShopInfo) shops.get(pos);
        //行フレーム
        this.itemMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.scaleFactor2);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        holder.rowFrame.setLayoutParams(layoutParams);

        //店情報フレーム　クリックされた時
        LinearLayout.LayoutParams shopFrameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The card frame is inset 10 units on every side, for example 20 px with a unit of 2.
        shopFrameParams.setMargins(10 * itemMargin, 10 * itemMargin, 10 * itemMargin, 10 * itemMargin);
        holder.shopFrame.setLayoutParams(shopFrameParams);
        holder.shopFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The busy flag is shared by every row and by all three listeners. It stops a
                // second tap from opening a screen while one navigation is still running. It is
                // cleared right after navigateTo returns, so it only blocks taps that arrive
                // during that call.
                if (!busy) {
                    busy = true;
                    // A non-empty shop code marks a registered shop, which opens the detail
                    // screen. A shop without a code opens the not-registered screen instead.
                    // getShopCode must not return null, or this line throws.
                    if (!shop.getShopCode().equals("")) {
                        //登録済
                        Bundle bundle = new Bundle();
                        // REGISTER starts as false and is overwritten only when a favorite matches
                        // below.
                        bundle.putBoolean("REGISTER", false);
                        // The whole ShopInfo goes into the bundle through putSerializable,
                        // alongside its code and app id as separate keys.
                        bundle.putSerializable("SHOP", shop);
                        bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                        //app_idを渡す
                        bundle.putInt("APP_ID", shop.getAppId());

                        // REGISTER ends up true when any favorite shares this shop's code. The
                        // loop does not stop early, so duplicate favorites make no difference to
                        // the result.
                        if (favoriteShops != null && !favoriteShops.equals("")) {
                            for (int j = 0; j < favoriteShops.size(); j++) {
                                if (shop.getShopCode().equals(((ShopInfo) favoriteShops.get(j)).getShopCode())) {
                                    bundle.putBoolean("REGISTER", true);
                                }
                            }
                        }
                        // 　画面遷移
                        activity.navigateTo("ShopOmise2Adapter", "move_shop_details",bundle);
                        busy = false;
                    } else {
                        //未登録
                        Bundle bundle = new Bundle();
                        // An unregistered shop carries only the ShopInfo, with no code, app id or
                        // REGISTER flag.
                        bundle.putSerializable("SHOP", shop);
                        // 　画面遷移
                        activity.navigateTo("ShopOmise2Adapter", "move_shop_details_not_registered",bundle);
                        busy = false;
                    }
                }
            }
        });

        //店情報イメージ
        Bitmap bitmap_shop = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "news/news_list_no_img.png").getAbsolutePath());
        // The thumbnail box is 24% of activity.getScale() on each side. For example, a scale of
        // 1080 gives a 259 x 259 px square. The placeholder is scaled to this size so the box has
        // a fixed size whether or not the remote image loads.
        int newWidth_detail = (int) (activity.getScale() * 0.24);
        int newHeight_detail = (int) (activity.getScale() * 0.24);
        // This resize runs at every zoom and takes the square box size computed above, unlike the
        // title images below, which are scaled only when the zoom is not 1; the placeholder is
        // decoded from file on every bind.
        bitmap_shop = CommonMethod.scaleBitmap(bitmap_shop, newWidth_detail, newHeight_detail);
        LinearLayout.LayoutParams shopImageParams = new LinearLayout.LayoutParams(
                bitmap_shop.getWidth(),
                bitmap_shop.getHeight()
        );
        // Centred in the frame at the exact size of the scaled placeholder, so text beside it
        // lines up the same on every row.
        shopImageParams.gravity = Gravity.CENTER;
        holder.shopImage.setLayoutParams(shopImageParams);
        // The white background fills the box behind whatever image is shown.
        holder.shopImage.setBackgroundColor(Color.WHITE);


        //店情報イメージ URL
        if (!shop.getImageUrl().equals("")) {
            // Reached only for a non-empty image URL; getImageUrl must not return null, because
            // equals is called on it. The credentials are the user id and password joined by a
            // colon.
            String auth = AppCommonData.getInstance().getUserId() + ":" + AppCommonData.getInstance().getUserPass();
            // NO_WRAP keeps the Base64 text on one line so it stays a single header value.
            String basicHeader = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
            // The shop's image URL is used exactly as given, with nothing added.
            String path = shop.getImageUrl();

            com.bumptech.glide.load.model.LazyHeaders.Builder requestHeaders = new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader("Authorization", "Basic " + basicHeader);
            // The Authorization header travels with the GlideUrl, so Glide sends it on the image
            // request.
            com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(path, requestHeaders.build());

            // Cross-fades in, keeps the memory cache, lets Glide choose the disk strategy, runs at
            // IMMEDIATE priority and is resized to the box, so a decoded image matches the
            // placeholder's size.
            Glide.with(context)
                            .load(glideUrl)
                            .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                            .skipMemoryCache(false)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                            .priority(Priority.IMMEDIATE)
                            .override(bitmap_shop.getWidth(), bitmap_shop.getHeight())
                            .into(holder.shopImage);
        }
        else {
            // Clearing cancels any pending request on this recycled view, so an image for the
            // previous shop cannot replace the placeholder.
            Glide.with(context).clear(holder.shopImage);
            holder.shopImage.setImageBitmap(bitmap_shop);
        }

        // This does the same thing as the frame click above. Keep the two listeners in step if
        // either one changes.
        holder.shopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    if (!shop.getShopCode().equals("")) {
                        //登録済
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("REGISTER", false);
                        bundle.putSerializable("SHOP", shop);
                        bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                        //app_idを渡す
                        bundle.putInt("APP_ID", shop.getAppId());

                        if (favoriteShops != null && !favoriteShops.equals("")) {
                            for (int j = 0; j < favoriteShops.size(); j++) {
                                if (shop.getShopCode().equals(((ShopInfo) favoriteShops.get(j)).getShopCode())) {
                                    bundle.putBoolean("REGISTER", true);
                                }
                            }
                        }
                        // 　画面遷移
                        activity.navigateTo("ShopOmise2Adapter", "move_shop_details",bundle);
                        busy = false;
                    } else {
                        //未登録
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("SHOP", shop);
                        // 　画面遷移
                        activity.navigateTo("ShopOmise2Adapter", "move_shop_details_not_registered",bundle);
                        busy = false;
                    }
                }
            }
        });


        //店情報フレーム
        LinearLayout.LayoutParams textFrameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 10 units of left margin keep the text column clear of the thumbnail.
        textFrameParams.leftMargin = 10 * itemMargin;
        holder.textFrame.setLayoutParams(textFrameParams);

        //店名
        String detailStr = shop.getName();
        // Text sizes are base sp values multiplied by the zoom scale and then truncated to an int.
        // For example, 14 at zoom 1.3 gives 18.
        holder.detailText.setTextSize((int) (14 * activity.getZoomScale()));
        // The detail line shows the shop's name, bold, in the same dark grey as the address.
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        holder.detailText.setText(detailStr);
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams detailLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        holder.detailText.setLayoutParams(detailLayoutParams);
        holder.detailText.invalidate();

        //住所
        String addressStr = shop.getAddress();
        // The address uses 11 times the zoom, truncated, at most two lines with an ellipsis;
        // NORMAL sets the style explicitly on each bind.
        holder.addressText.setTextSize((int) (11 * activity.getZoomScale()));
        holder.addressText.setTypeface(null, Typeface.NORMAL);
        holder.addressText.setTextColor(Color.rgb(34, 34, 34));
        holder.addressText.setText(addressStr);
        holder.addressText.setMaxLines(2);
        holder.addressText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams addressLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        holder.addressText.setLayoutParams(addressLayoutParams);
        holder.addressText.invalidate();

        // Registered shops show the shop-code title image and code text. Unregistered shops clear
        // both and set the text size to 0, so a recycled row shows no leftover code and takes up
        // no height.
        if (!shop.getShopCode().equals("")) {
            //2.店コード フレーム
            LinearLayout.LayoutParams shopCodeLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The code line sits 4 units below the address, for example 8 px with a unit of 2.
            shopCodeLayoutParams.topMargin = 4 * itemMargin;
            holder.codeFrame.setLayoutParams(shopCodeLayoutParams);

            //タイトルイメージ
            File shopCodeTtlFile = new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/shopcode-ttl_ver3.png");
            // When couponListReady is set, the alternate "ofurosearch" image set and colours are
            // used in place of the "omiseapp" ones. The same switch repeats for the distance title
            // and the buttons.
            if (activity.couponListReady) {
                shopCodeTtlFile = new File(AppSettings.getInstance(context).getImageDirectory() + "ofurosearch/shopcode-ttl.png");
            }
            // The title bitmap is decoded from file on each bind.
            Bitmap bitmap_code = BitmapLoader.loadBitmap(shopCodeTtlFile.getAbsolutePath());
            // Title bitmaps are only rescaled when the zoom differs from 1.0. Each one is decoded
            // from a file on every bind.
            if (activity.getZoomScale() != 1.0) {
                // 拡大縮小
                float newWidth = bitmap_code.getWidth() * activity.getZoomScale();
                // Width and height use the same zoom factor, so the image keeps its aspect ratio.
                float newHeight = bitmap_code.getHeight() * activity.getZoomScale();
                bitmap_code = CommonMethod.scaleBitmap(bitmap_code, newWidth, newHeight);
            }
            holder.shopCodeImage.setImageBitmap(bitmap_code);
            LinearLayout.LayoutParams shopCodeImageParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            shopCodeImageParams.gravity = Gravity.CENTER_VERTICAL;
            holder.shopCodeImage.setLayoutParams(shopCodeImageParams);

            //店コード
            String shopCodeStr = String.valueOf(shop.getShopCode());
            // The leading space separates the code from its title image.
            holder.shopCodeText.setText(" " + shopCodeStr);
            holder.shopCodeText.setTextColor(Color.rgb(53, 141, 174));
            // The alternate colour replaces the default set on the line before.
            if (activity.couponListReady) {
                holder.shopCodeText.setTextColor(Color.rgb(58, 88, 138));
            }
            // The code text uses 13 times the zoom, truncated, as does the distance.
            holder.shopCodeText.setTextSize((int) (13 * activity.getZoomScale()));
            holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams shopCodeNumLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            holder.shopCodeText.setLayoutParams(shopCodeNumLayoutParams);
        } else {
            //2.店コード フレーム
            LinearLayout.LayoutParams shopCodeLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Unlike the registered branch, no top margin is added, so the empty code line adds no
            // gap.
            holder.codeFrame.setLayoutParams(shopCodeLayoutParams);

            //タイトルイメージ
            Bitmap bitmap_code = null;
            // A null bitmap clears any title image left from a shop bound before.
            holder.shopCodeImage.setImageBitmap(bitmap_code);
            LinearLayout.LayoutParams shopCodeTextParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            //店コード
            String shopCodeStr = "";
            holder.shopCodeText.setText(shopCodeStr);
            holder.shopCodeText.setTextSize(0);
            holder.shopCodeText.setLayoutParams(shopCodeTextParams);

        }

        //3.距離 フレーム
        LinearLayout.LayoutParams distanceLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 3 units above the distance line, for example 6 px with a unit of 2.
        distanceLayoutParams.topMargin = 3 * itemMargin;
        holder.distanceFrame.setLayoutParams(distanceLayoutParams);

        //タイトルイメージ
        File distanceTtlFile = new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/distance-ttl.png");
        // The distance title switches image sets on couponListReady, like the code title.
        if (activity.couponListReady) {
            distanceTtlFile = new File(AppSettings.getInstance(context).getImageDirectory() + "ofurosearch/distance-ttl.png");
        }
        Bitmap bitmap_distance = BitmapLoader.loadBitmap(distanceTtlFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0) {
            // 拡大縮小
            float newWidth = bitmap_distance.getWidth() * activity.getZoomScale();
            float newHeight = bitmap_distance.getHeight() * activity.getZoomScale();
            bitmap_distance = CommonMethod.scaleBitmap(bitmap_distance, newWidth, newHeight);
        }
        // The distance title image sits to the left of the distance text.
        holder.distanceImage.setImageBitmap(bitmap_distance);
        LinearLayout.LayoutParams distanceImageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        distanceImageParams.gravity = Gravity.CENTER_VERTICAL;
        holder.distanceImage.setLayoutParams(distanceImageParams);

        //距離数字
        float[] results1 = new float[1];
        // Straight-line distance in metres from the activity's last known position to the shop.
        // When no position has been stored yet, the result is measured from whatever lastLatitude
        // and lastLongitude currently hold.
        Location.distanceBetween(activity.lastLatitude, activity.lastLongitude, shop.getLatitude(), shop.getLongitude(), results1);
        // results1[0] holds the metre distance that distanceBetween wrote.
        double results = results1[0];
        String distanceStr;
        // Under 1000 m the value is shown as whole metres, for example "850m". From 1000 m up it
        // is shown as kilometres with two decimals, for example 12345 m becomes "12.35km". Both
        // forms use grouping separators from the default locale.
        if (results < 1000) {
            // 1000未満の場合はそのままの値を表示
            String formattedDistance = String.format("%,.0f", results);
            // When dataReady is not set, the text starts with a non-breaking space and the whole
            // field is set to bold. When dataReady is set, only the number is bold through the b
            // tag.
            if (activity.dataReady) {
                // The b tag makes only the number bold, while the unit stays in the view's own
                // typeface.
                distanceStr = "<b>" + formattedDistance + "</b>m";
            } else {
                distanceStr = "&nbsp;<b>" + formattedDistance + "</b>m";
            }

        } else {
            // 1000以上の場合は1000で割った値を表示
            String formattedDistance = String.format("%,.2f", results / 1000);
            if (activity.dataReady) {
                distanceStr = "<b>" + formattedDistance + "</b>km";
            } else {
                distanceStr = "&nbsp;<b>" + formattedDistance + "</b>km";
            }
        }
        // Html.fromHtml turns the b tag into bold text and &nbsp; into a non-breaking space.
        holder.distanceText.setText(Html.fromHtml(distanceStr));
        // When dataReady is true, the typeface is not set here, so the view keeps whatever
        // typeface it already had.
        if (!activity.dataReady) {
            holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        holder.distanceText.setTextColor(Color.rgb(235, 104, 104));
        if (activity.couponListReady) {
            // couponListReady replaces the red set on the line before with a brighter red.
            holder.distanceText.setTextColor(Color.rgb(242, 31, 2));
        }
        holder.distanceText.setTextSize((int) (13 * activity.getZoomScale()));
        LinearLayout.LayoutParams distanceNumLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        holder.distanceText.setLayoutParams(distanceNumLayoutParams);

        //ジャンル
        String blockNameStr = shop.getCategory();
        // The category is shown as plain text, with no badge image.
        holder.categoryText.setText(blockNameStr);
        holder.categoryText.setTextSize((int) (10 * activity.getZoomScale()));
        holder.categoryText.setTextColor(Color.rgb(171, 171, 171));
        LinearLayout.LayoutParams blockNameLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 6 units above and 3 to the right of the category text.
        blockNameLayoutParams.topMargin = 6 * itemMargin;
        blockNameLayoutParams.rightMargin = 3 * itemMargin;
        holder.categoryText.setLayoutParams(blockNameLayoutParams);

        //登録ボタン addボタン
        if (!shop.getShopCode().equals("")) {
            // VISIBLE is set again on each bind because a holder used earlier for a shop without a
            // code may have been made INVISIBLE.
            holder.buttonImage.setVisibility(View.VISIBLE);

            File iButtonAddFile = new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/btn_add.png");
            if (activity.couponListReady) {
                iButtonAddFile = new File(AppSettings.getInstance(context).getImageDirectory() + "ofurosearch/btn_add.png");
            }
            // btn_add is the default; the loop below swaps in btn_open when the shop is a
            // favorite.
            Bitmap bitmap_btn = BitmapLoader.loadBitmap(iButtonAddFile.getAbsolutePath());

            if (favoriteShops != null && !favoriteShops.equals("")) {
                // The loop checks every favorite without stopping, and each match decodes the same
                // open image again, so the outcome is the same for one match or many.
                for (int j = 0; j < favoriteShops.size(); j++) {
                    // The shop code must not be null, because equals is called on it.
                    if (shop.getShopCode().equals(((ShopInfo) favoriteShops.get(j)).getShopCode())) {

                        File iButtonOpenFile = new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/btn_open.png");
                        if (activity.couponListReady) {
                            iButtonOpenFile = new File(AppSettings.getInstance(context).getImageDirectory() + "ofurosearch/btn_open.png");
                        }

                        bitmap_btn = BitmapLoader.loadBitmap(iButtonOpenFile.getAbsolutePath());

                    }

                }
            }
            //拡大縮小
            if (activity.getZoomScale() != 1.0) {
                float newWidth = bitmap_btn.getWidth() * activity.getZoomScale();
                float newHeight = bitmap_btn.getHeight() * activity.getZoomScale();
                // Scaled by the same zoom factor in both directions.
                bitmap_btn = CommonMethod.scaleBitmap(bitmap_btn, newWidth, newHeight);
            }
            holder.buttonImage.setImageBitmap(bitmap_btn);
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            if (activity.dataReady) {
                // The extra top margin is applied only when dataReady is set. It is scaled by the
                // zoom as well, for example 20 x unit x 1.2.
                buttonLayoutParams.topMargin = (int) (20 * itemMargin * activity.getZoomScale());
            }
            holder.buttonImage.setLayoutParams(buttonLayoutParams);

            // The listener captures this bind's shop, so a recycled row acts on the shop it shows
            // now.
            holder.buttonImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!busy) {
                        busy = true;

                        // The button records this shop under its record key and increments the
                        // activity's shop counter. It then opens the in-app shop screen, passing
                        // the app id as SHOP_ID.
                        activity.saveItemRecord(shop.getName(), String.valueOf(shop.getShopCode()));
                        //アプリ内店データをカウント
                        activity.shopCount = activity.shopCount + 1;

                        Bundle bundle = new Bundle();
                        // SHOP_ID carries the app id, not the ShopInfo's own id.
                        bundle.putInt("SHOP_ID", shop.getAppId());
                        activity.navigateTo("ShopFensaNorAdapter", "load_app_omise",bundle);
                        // Cleared as soon as navigateTo returns, like the frame and thumbnail
                        // listeners.
                        busy = false;

                    }

                }
            });

        } else {
            // INVISIBLE keeps the button's space in the layout, so rows with and without a code
            // keep the same width for the text.
            holder.buttonImage.setVisibility(View.INVISIBLE);
        }

        //行線
        Bitmap bitmap_line = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(context).getImageDirectory() + "common/common_dot_line.png").getAbsolutePath());
        // When zoom is not 1.0, the dotted line is stretched to the full scale width while keeping
        // its height. FIT_XY then fits it into a view that is 2 units tall.
        if (activity.getZoomScale() != 1.0) {
            float newWidth = activity.getScale();
            int newHeight = bitmap_line.getHeight();
            bitmap_line = CommonMethod.scaleBitmap(bitmap_line, newWidth, newHeight);
        }
        holder.lineImage.setImageBitmap(bitmap_line);
        // 2 units tall, for example 4 px with a unit of 2; a unit of 0 gives the divider no
        // height.
        LinearLayout.LayoutParams lineImageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                2 * itemMargin
        );
        lineImageParams.gravity = Gravity.BOTTOM;
        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(lineImageParams);

        // The last row gets a large bottom margin on its divider so the final item can scroll
        // clear of whatever overlays the bottom of the list. The margin is larger on small scales
        // (540 or less) and on large ones (1440 or more). These params are set after the normal
        // ones, so they take their place for this row only.
        if (shops.size() == (pos + 1)) {
            LinearLayout.LayoutParams layoutParamsEnd = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    2 * itemMargin
            );
            layoutParamsEnd.gravity = Gravity.BOTTOM;

            // 120 units is the default, for example 240 px with a unit of 2; a scale of 540 gives
            // 160 units, 1080 keeps 120 and 1440 gives 150.
            layoutParamsEnd.bottomMargin = 120 * itemMargin;
            if(activity.getScale() <= 540){
                layoutParamsEnd.bottomMargin = 160 * itemMargin;
            }else if(activity.getScale() >= 1440){
                layoutParamsEnd.bottomMargin = 150 * itemMargin;
            }
            holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.lineImage.setLayoutParams(layoutParamsEnd);
        }

    }

    /**
     * The list is kept by reference, not copied. Changes the caller makes to it are seen on the
     * next bind, provided the adapter is notified.
     */
    public ShopSearchListAdapter(List myDataset) {
        shops = myDataset;

    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so the count follows the caller's list once the adapter is
        // notified.
        return shops.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ShopSearchListAdapter.ShopViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
        // Context, activity, display metrics and favorites are refreshed each time a holder is
        // created. This means favorites are only reread when new holders are inflated, not on
        // every bind. The context must be a RootActivityImpl, or the cast throws.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_row_omise_search, parent, false);

        context = parent.getContext();
        // The holder only looks up views, so creating it before the fields below are set is fine.
        ShopSearchListAdapter.ShopViewHolder vh = new ShopSearchListAdapter.ShopViewHolder(v);
        //context取得
        activity = (RootActivityImpl) context;
        //デバイス情報取得
        displayMetrics = context.getResources().getDisplayMetrics();
        //お気に入り店舗を読み込む
        String infoJson = AppSettings.getInstance(context).getFavoriteShopsJson();
        // A fresh Gson each time; its result replaces the previous favorites list entirely.
        Gson gson = new Gson();
        // Favorites are parsed from the stored JSON. If that JSON is null or empty, Gson returns
        // null, and the favorite checks then treat no shop as registered.
        favoriteShops = gson.fromJson(infoJson,
                new com.google.gson.reflect.TypeToken<List<ShopInfo>>() {
                }.getType());

        //ボタン処理中フラグリセット
        busy = false;

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only this holder type.
        final ShopSearchListAdapter.ShopViewHolder shopHolder = (ShopSearchListAdapter.ShopViewHolder) holder;

        bindRow(shopHolder, position);
    }

}
