/*
 * Binds each ShopInfo in the list to a shop_list_row view. Each row shows a thumbnail fetched with
 * Basic authentication or a local placeholder, the bold detail text, the shop code with its title
 * image, a formatted distance, a category badge, and an add or open button chosen by comparing
 * shop codes with the stored favorites. onCreateViewHolder captures the parent's context as the
 * activity, the display metrics and the favorites, and clears the loading flag; bindShop reads
 * those fields, so it relies on a holder having been created first. Bitmaps are decoded from the
 * app's image directory on every bind and scaled by the activity's zoom whenever it is not exactly
 * 1. A thumbnail tap opens the shop URL, and a button tap records the shop and opens the in-app
 * shop screen, guarded by the one loading flag.
 */
package app.shopedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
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

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import app.settings.AppCommonData;
import app.settings.ShopInfo;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * Shop list rows with an image, detail, shop code, distance, category badge and a favorite/add
 * button. Context, activity, metrics and favorites are set in onCreateViewHolder, so binding
 * before any holder exists would fail.
 */
public class OmiseShopListAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, not copied; every element is cast to ShopInfo, and the list size decides
     * which row is the last one.
     */
    private List shops;
    /**
     * Parsed from the stored favorites JSON in onCreateViewHolder; null until a holder exists, and
     * null again when Gson is given null or empty JSON.
     */
    List favoriteShops = null;
    /**
     * One flag for the whole adapter, not one per row, so a tap on any row's button blocks the
     * buttons of every other row while it is set.
     */
    public boolean loading = false;
    /**
     * Cast from the parent's context in onCreateViewHolder; bindShop and every listener use it
     * without a null check.
     */
    RootActivityImpl activity;
    /**
     * Display metrics of that same context, used only to turn 1 dp into pixels for unit.
     */
    DisplayMetrics metrics;
    /**
     * Recomputed at the start of each bind; every margin and the divider height are multiples of
     * it, for example 10 units with a unit of 3 is 30 px.
     */
    int unit;
    private Context context;

    /**
     * The caller's list is kept as is; changes made to it show on the next bind once the adapter
     * is notified.
     */
    public OmiseShopListAdapter(List shops) {
        this.shops = shops;
    }

    /**
     * Looks each view up once by id; bindShop sets their params, bitmaps, text and listeners again
     * on every bind, so a recycled holder keeps nothing shop-specific.
     */
    public class ShopViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowFrame;
        LinearLayout listFrame;
        LinearLayout codeFrame;
        LinearLayout buttonFrame;
        LinearLayout textFrame;
        TextView detailText;
        TextView shopCodeText;
        TextView distanceText;
        ImageView shopImage;
        ImageView shopCodeImage;
        ImageView categoryImage;
        ImageView buttonImage;
        ImageView lineImage;

        public ShopViewHolder(View view) {
            super(view);
            rowFrame = view.findViewById(R.id.list_shop_frame_row);
            listFrame = view.findViewById(R.id.list_shop_frame);
            codeFrame = view.findViewById(R.id.frame_shopcode);
            buttonFrame = view.findViewById(R.id.frame_button);
            textFrame = view.findViewById(R.id.frame_text);
            detailText = view.findViewById(R.id.text_detail);
            shopCodeText = view.findViewById(R.id.text_shop_code);
            distanceText = view.findViewById(R.id.text_distance);
            shopImage = view.findViewById(R.id.img_shop);
            shopCodeImage = view.findViewById(R.id.img_shopcode);
            categoryImage = view.findViewById(R.id.img_category);
            buttonImage = view.findViewById(R.id.img_button);
            lineImage = view.findViewById(R.id.img_line);
        }
    }

    /**
     * bindShop sets all the controls that OmiseShopListAdapter displays
     */
    public void bindShop(ShopViewHolder holder, final int i) {
        // The cast requires every element of shops to be a ShopInfo; any other type throws
        // ClassCastException here.
        ShopInfo item = (ShopInfo) shops.get(i);
        // One dp in pixels, divided by the activity's scaleFactor2 and truncated; a result below 1
        // becomes 0 and collapses every margin built from unit.
        unit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / activity.scaleFactor2);

        // FILL_PARENT has the same value as MATCH_PARENT, so the row spans the parent's width and
        // wraps its height.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.rowFrame.setLayoutParams(rowParams);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The card frame is inset 10 units on all four sides, for example 20 px per side when unit
        // is 2.
        listParams.setMargins(10 * unit, 10 * unit, 10 * unit, 10 * unit);
        holder.listFrame.setLayoutParams(listParams);

        // The placeholder is decoded on every bind even when a remote image will replace it,
        // because its scaled width and height size the slot and the Glide request.
        File imageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "news/news_list_no_img.png");
        String path = imageFile.getAbsolutePath();
        Bitmap backgroundImage = BitmapLoader.loadBitmap(path);
        // Scaled only when zoom is not exactly 1; a 200 x 150 placeholder at zoom 1.5 becomes 300
        // x 225.
        if (activity.getZoomScale() != 1f) {
            backgroundImage = CommonMethod.scaleBitmap(backgroundImage, backgroundImage.getWidth() * activity.getZoomScale(), backgroundImage.getHeight() * activity.getZoomScale());
        }

        // The image slot takes the width of the scaled placeholder, and the remote image is
        // resized to that same size, so both fill one slot.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(backgroundImage.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.CENTER;
        holder.shopImage.setLayoutParams(imageParams);

        // The id as text, used only as the last segment of the image URL.
        String imageId = String.valueOf(item.getImageId());

        // Image id 0 means no server image, so the local placeholder is shown.
        if (item.getImageId() != 0 ) {
            StringBuilder userpass = new StringBuilder();
            userpass.append(AppCommonData.getInstance().getUserId());
            userpass.append(":");
            userpass.append(AppCommonData.getInstance().getUserPass());
            // HTTP Basic credentials are the user id and password joined by a colon and
            // Base64-encoded on one line, as NO_WRAP leaves out line breaks.
            String basicAuth = "Basic " + Base64.encodeToString(userpass.toString().getBytes(), Base64.NO_WRAP);
            // Load the image into an ImageView
            StringBuilder imageUrlBuilder = new StringBuilder();
            // The URL is the base URL, then the image request path, then "id/" and the image id,
            // with no separator added between them.
            imageUrlBuilder.append(AppCommonData.getInstance().getBaseUrl());
            imageUrlBuilder.append(AppCommonData.getInstance().getImageRequest());
            imageUrlBuilder.append("id/");
            imageUrlBuilder.append(imageId);
            GlideUrl url = null;
            LazyHeaders headers = new LazyHeaders.Builder()
                    .addHeader("Authorization", basicAuth)
                    .build();
            // Wrapping the URL in a GlideUrl is how the Authorization header reaches Glide's
            // request.
            url = new GlideUrl(
                    imageUrlBuilder.toString(), headers);
            // skipMemoryCache keeps the decoded image out of Glide's memory cache, and override
            // requests exactly the placeholder's width and height, so the slot keeps one size.
            Glide.with(context)
                    .load(url)
                    .skipMemoryCache(true)
                    .override(backgroundImage.getWidth(), backgroundImage.getHeight())
                    .into((ImageView) holder.shopImage);
        } else {
            // Clearing cancels any request still pending for this recycled view, so an image for
            // the shop it showed before cannot land over the placeholder.
            Glide.with(context).clear(holder.shopImage);
            holder.shopImage.setImageBitmap(backgroundImage);
        }

        // The listener captures this bind's item, so a recycled holder opens the URL of the shop
        // it shows now.
        holder.shopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openWebPage(item.getUrl());
            }
        });

        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 10 units of left margin keep the text column clear of the thumbnail.
        frameParams.leftMargin = 10 * unit;
        holder.textFrame.setLayoutParams(frameParams);

        String detailValue = item.getDetail();
        // The size is 14 sp times the zoom as a float, not truncated; zoom 1.2 gives 16.8.
        holder.detailText.setTextSize(14 * activity.getZoomScale());
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        holder.detailText.setText(detailValue);
        // The detail text is capped at two lines and cut with an ellipsis at the end.
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.detailText.setLayoutParams(detailParams);
        holder.detailText.invalidate();

        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 8 units of space separate the code line from the detail text above it.
        codeParams.topMargin = 8 * unit;
        holder.codeFrame.setLayoutParams(codeParams);

        File file;
        // The file variable is reused below for the category badge and the button images.
        file = new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/shopcode-ttl.png");
        Bitmap image = BitmapLoader.loadBitmap(file.getAbsolutePath());
        Bitmap originBitmap;
        // Like the placeholder, the code title image is scaled only when zoom differs from 1, to
        // its width and height times the zoom.
        if (activity.getZoomScale() != 1f) {
            originBitmap = CommonMethod.scaleBitmap(image, image.getWidth() * activity.getZoomScale(), image.getHeight() * activity.getZoomScale());
        } else {
            originBitmap = image;
        }
        holder.shopCodeImage.setImageBitmap(originBitmap);
        LinearLayout.LayoutParams shopCodeImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shopCodeImageParams.gravity = Gravity.CENTER_VERTICAL;
        holder.shopCodeImage.setLayoutParams(shopCodeImageParams);

        String shopCodeValue = item.getShopCode();
        // The code starts with a space so the text does not touch the title image.
        holder.shopCodeText.setText(" " + shopCodeValue);
        holder.shopCodeText.setTextColor(Color.rgb(53, 141, 174));
        // The code and distance use 16 sp times the zoom, larger than the 14 sp detail text.
        holder.shopCodeText.setTextSize(16 * activity.getZoomScale());
        holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams shopCodeTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.shopCodeText.setLayoutParams(shopCodeTextParams);
        // The distance arrives as a string in meters; an empty or non-numeric value throws
        // NumberFormatException. 1500 shows as 1.50km and 850 as 850.00m.
        float distanceValue = Float.parseFloat(item.getDistance());
        String distance;
        if (distanceValue >= 1000){
            // String.format uses the default locale, so the decimal mark can differ between
            // devices, for example 1,50km instead of 1.50km.
            distance = String.format("%.2fkm", distanceValue / 1000);
        } else {
            distance = String.format("%.2fm", distanceValue);
        }
        holder.distanceText.setText(distance);
        holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.distanceText.setTextSize(16 * activity.getZoomScale());
        holder.distanceText.setTextColor(Color.rgb(235, 104, 104));
        LinearLayout.LayoutParams distanceTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        distanceTextParams.gravity = Gravity.LEFT;
        // 8 units above the distance, matching the code frame's top margin.
        distanceTextParams.topMargin = 8 * unit;
        holder.distanceText.setLayoutParams(distanceTextParams);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        holder.buttonFrame.setLayoutParams(buttonParams);
        String categoryImageName = null;
        String categoryValue = item.getCategory();
        // Only these exact category names map to a badge; any other value leaves the name null and
        // the path ends in "null".
        if (categoryValue.equals("リラク・ボディケア")) {
            categoryImageName = "list_cate_1_relax.png";
        } else if (categoryValue.equals("ビューティ")) {
            categoryImageName = "list_cate_2_beauty.png";
        } else if (categoryValue.equals("医療")) {
            categoryImageName = "list_cate_3_medi.png";
        } else if (categoryValue.equals("趣味・教育")) {
            categoryImageName = "list_cate_4_edu.png";
        } else if (categoryValue.equals("暮らし・生活")) {
            categoryImageName = "list_cate_5_life.png";
        } else if (categoryValue.equals("グルメ")) {
            categoryImageName = "list_cate_6_meal.png";
        } else if (categoryValue.equals("お出かけ・レジャー")) {
            categoryImageName = "list_cate_7_out.png";
        } else if (categoryValue.equals("ショッピング")) {
            categoryImageName = "list_cate_8_shop.png";
        } else if (categoryValue.equals("ビジネス")) {
            categoryImageName = "list_cate_9_business.png";
        }
        // The badge comes from the omiseapp folder of the image directory, like the title and
        // button images.
        file = new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/" + categoryImageName);
        Bitmap image2 = BitmapLoader.loadBitmap(file.getAbsolutePath());
        holder.categoryImage.setImageBitmap(image2);
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        categoryParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        // The badge sits at the left and bottom of its frame, 8 units below the distance.
        categoryParams.topMargin = 8 * unit;
        holder.categoryImage.setLayoutParams(categoryParams);

        // btn_add is the default; the loop below replaces it with btn_open when this shop is a
        // favorite.
        file = new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/btn_add.png");
        Bitmap image3 = BitmapLoader.loadBitmap(file.getAbsolutePath());

        // The equals check against "" never holds for a List; favorites are loaded in
        // onCreateViewHolder and may be null when none are stored.
        if ((favoriteShops) != null && (!favoriteShops.equals(""))) {//if favorite list exists

            // Every favorite is checked and the loop does not stop early; each match decodes
            // btn_open again, with the same result.
            for (int j = 0; j < favoriteShops.size(); j++) {

                // The shop code must not be null, because equals is called on it.
                String registeredCode = item.getShopCode();
                String favoriteShopCode = ((ShopInfo) favoriteShops.get(j)).getShopCode();

                // A shop whose code is among the favorites gets the open button instead of the add
                // button.
                if (registeredCode.equals(favoriteShopCode)) { //if selected shop is included to the favorite list

                    file = new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/btn_open.png");
                    image3 = BitmapLoader.loadBitmap(file.getAbsolutePath());
                }
            }
        }

        // originBitmap is reused for the button once the code title bitmap has been set on its
        // view.
        if (activity.getZoomScale() != 1f) {
            originBitmap = CommonMethod.scaleBitmap(image3, image3.getWidth() * activity.getZoomScale(), image3.getHeight() * activity.getZoomScale());
        } else {
            originBitmap = image3;
        }

        holder.buttonImage.setImageBitmap(originBitmap);
        LinearLayout.LayoutParams buttonImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.buttonImage.setLayoutParams(buttonImageParams);

        holder.buttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading flag lets only the first tap navigate, so repeated taps do not
                // record the stamp or count the shop twice; creating a holder resets it.
                if (!loading) {
                    loading = true;
                    // registerShop receives an empty string and the shop code.
                    activity.registerShop("", String.valueOf(item.getShopCode()));

                    // The activity's shop counter rises once per accepted tap.
                    activity.shopCount++;//shop count
                    Bundle bundle = new Bundle();
                    // The destination receives the shop's id under SHOP_ID, not its code.
                    bundle.putInt("SHOP_ID", item.getId());
                    activity.navigateTo("ShopOmiseAdapter", "load_app_omise", bundle);
                }

            }
        });

        File lineFile = new File(AppSettings.getInstance(context).getImageDirectory() + "common/common_line.png");
        Bitmap lineImage = BitmapLoader.loadBitmap(lineFile.getAbsolutePath());
        Bitmap afterImages = null;
        if (activity.getZoomScale() != 1f) {
            // When zoomed, the line is stretched to the scale width and keeps its own height;
            // FIT_XY then fits it into a view 2 units tall.
            afterImages = CommonMethod.scaleBitmap(lineImage, activity.getScale(), lineImage.getHeight());
        } else {
            afterImages = lineImage;
        }

        holder.lineImage.setImageBitmap(afterImages);

        // The divider is 2 units tall, for example 6 px with a unit of 3; with a unit of 0 it has
        // no height.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2 * unit);
        lineParams.gravity = Gravity.BOTTOM;
        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(lineParams);


        // Only the last row gets a large bottom margin on its divider; it is 160 units when the
        // scale is 540 or less, 150 units at 1440 or more, and 120 otherwise.
        if (shops.size() == i+1) {
            LinearLayout.LayoutParams lineParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2 * unit);
            lineParams2.gravity = Gravity.BOTTOM;
            // 120 units is the default, for example 360 px with a unit of 3; a scale of 540 gives
            // 160 units, 1080 keeps 120 and 1440 gives 150.
            lineParams2.bottomMargin = 120 * unit;

            if (activity.getScale() <= 540) {
                lineParams2.bottomMargin = 160 * unit;
            } else if (activity.getScale() >= 1440) {
                lineParams2.bottomMargin = 150 * unit;
            }

            // These params replace the normal ones for the last row only; a holder later bound to
            // another row gets the normal params back.
            holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.lineImage.setLayoutParams(lineParams2);
        }
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_row, parent, false);
        // Context, activity and metrics come from the parent each time a holder is created; the
        // parent's context must be a RootActivityImpl.
        context = parent.getContext();
        // The cast throws ClassCastException unless the parent's context is a RootActivityImpl.
        activity = (RootActivityImpl) context;
        metrics = context.getResources().getDisplayMetrics();
        new Gson();
        // Favorites are reread when a holder is created, not on each bind, so a later change shows
        // only once a new holder is inflated.
        String listJson = AppSettings.getInstance(context).getFavoriteShopsJson();
        //if favorite list exists
        favoriteShops = new Gson().fromJson(listJson, new TypeToken<List<ShopInfo>>() {}.getType());
        loading = false;
        return new ShopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only ShopViewHolder instances.
        bindShop((ShopViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // The live list size, so the count follows the caller's list once the adapter is notified.
        return shops.size();
    }
}
