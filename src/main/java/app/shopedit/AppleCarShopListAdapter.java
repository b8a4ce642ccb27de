/*
 * Turns a list of ShopInfo objects into scrollable shop rows. onCreateViewHolder inflates the row,
 * captures the activity, context and display metrics, and reloads the stored favourite shops from
 * JSON. onBindViewHolder then sizes and styles every child view of the row from the activity's
 * zoom and scale. It loads the title, button and line images from the app's file folders and
 * fetches the shop photo through Glide with a Basic authorization header. It measures the distance
 * from the activity's last known position and attaches tap listeners. All rows share clickBusy and
 * favoriteShops, so a tap on one row blocks taps on every row until it has been handled.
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

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import app.settings.AppCommonData;
import app.settings.ShopInfo;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * RecyclerView adapter that lays out one shop row per ShopInfo, with sizes scaled by the
 * activity's zoom. Context, activity and display metrics are only set in onCreateViewHolder, so
 * binding must never run before a holder has been created.
 */
public class AppleCarShopListAdapter extends RecyclerView.Adapter<AppleCarShopListAdapter.ShopViewHolder> {
    /**
     * Taken from the parent view group in onCreateViewHolder. Glide uses it in bind to start and
     * clear image loads.
     */
    private Context context;

    // タッチ制御用 true:制御中(処理をしない) false:通常
    public boolean clickBusy = false;

    /**
     * Holds the child views of one shop row. Every field is looked up once here and then restyled
     * on each bind, because recycled rows keep the state from their last shop.
     */
    public class ShopViewHolder extends RecyclerView.ViewHolder {
        // 店舗1店舗単枠のレイアウト(今回はLinearLayout)
        LinearLayout frameRow;

        // 店舗枠(LinearLayout)
        LinearLayout shopFrame;

        // ショップコード枠(LinearLayout)
        LinearLayout shopCodeFrame;

        // 距離枠(LinearLayout)
        LinearLayout distanceFrame;

        // テキスト枠(LinearLayout)
        LinearLayout textFrame;

        //店舗イメージ(ImageView)
        ImageView shopImage;

        //ショップコードイメージ(ImageView)
        ImageView shopCodeImage;

        //ショップ距離イメージ(ImageView)
        ImageView distanceImage;

        //ボタンイメージ(ImageView)
        ImageView buttonImage;

        // ライン画像(ImageView)
        ImageView lineImage;

        // 店舗名テキスト(TextView)
        TextView detailText;

        // 住所テキスト(TextView)
        TextView addressText;

        // 店舗コードテキスト(TextView)
        TextView shopCodeText;

        // 距離テキスト(TextView)
        TextView distanceText;

        // カテゴリーテキスト(TextView)
        TextView categoryText;

        /**
         * findViewById returns null for an id the inflated layout lacks, and bind would then throw
         * on the first call to that field. Every id here must therefore exist in
         * shop_list_row_omise_search.
         */
        public ShopViewHolder(View itemView) {
            super(itemView);
            frameRow = itemView.findViewById(R.id.list_shop_frame_row);
            shopFrame = itemView.findViewById(R.id.list_shop_frame);
            shopCodeFrame = itemView.findViewById(R.id.frame_shopcode);
            distanceFrame = itemView.findViewById(R.id.frame_shop_distance);
            textFrame = itemView.findViewById(R.id.frame_text);
            shopImage = itemView.findViewById(R.id.img_shop);
            shopCodeImage = itemView.findViewById(R.id.img_shopcode);
            distanceImage = itemView.findViewById(R.id.img_shop_distance);
            buttonImage = itemView.findViewById(R.id.img_button);
            lineImage = itemView.findViewById(R.id.img_line);
            detailText = itemView.findViewById(R.id.text_detail);
            addressText = itemView.findViewById(R.id.text_address);
            shopCodeText = itemView.findViewById(R.id.text_shop_code);
            distanceText = itemView.findViewById(R.id.text_distance);
            categoryText = itemView.findViewById(R.id.text_category);
        }
    }

    /**
     * Pixels per dp after zoom, recomputed at the start of each bind as density × zoom ÷ baseScale
     * and truncated to int. For example, density 3.0, zoom 1.0 and baseScale 1.0 give 3. A product
     * below 1 truncates to 0, and every dp-based margin and the line height then collapse to 0.
     */
    int dpSize;
    /**
     * Read once from the context's resources in onCreateViewHolder. It feeds the dp conversion in
     * bind.
     */
    DisplayMetrics displayMetrics;
    /**
     * The context cast to RootActivityImpl. It supplies the zoom and scale values, the file
     * folders, the last known position, shop registration and navigation.
     */
    RootActivityImpl activity;
    /**
     * The caller's list, read by index in bind and by size in getItemCount and the last-row test.
     */
    private List shops;
    /**
     * Stays null until the first holder is created. After that it holds whatever Gson parsed from
     * the stored favourites JSON, as ShopInfo items.
     */
    private List favoriteShops = null;

    /**
     * Items are cast to ShopInfo on bind, so the list must contain only ShopInfo objects. The list
     * is held by reference, not copied.
     */
    public AppleCarShopListAdapter(List shops) {
        this.shops = shops;
    }

    /**
     * Rebuilds every layout parameter, image, text and listener of the row on each call. Nothing
     * is left over from the shop that the recycled holder showed before.
     */
    @Override
    public void onBindViewHolder(ShopViewHolder shopViewHolder, int i) {
        // The shop is final so the listeners created below capture the shop of this bind. Binding
        // the holder again replaces those listeners with ones for the new shop.
        final ShopInfo shop = (ShopInfo) shops.get(i);
        // 1DPのサイズ(拡大率を反映)
        dpSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getZoomScale() / activity.baseScale);

        LinearLayout.LayoutParams frameRowParams;
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The same pair is reused for the frames
        // further down.
        int viewWidth = -1;
        int viewHeight = -2;
        frameRowParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
        // A new params object on every bind, so no earlier bind can leave its sizes on this row.
        shopViewHolder.frameRow.setLayoutParams(frameRowParams);


        // 店舗枠
        ViewGroup.MarginLayoutParams shopFrameParams;
        viewWidth = -1;
        viewHeight = -2;
        // The frame fills the row width with a 10 dp margin on every side. For example, dpSize 3
        // gives 30 px.
        shopFrameParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
        ((ViewGroup.MarginLayoutParams) shopFrameParams).setMargins(dpSize * 10, dpSize * 10, dpSize * 10, dpSize * 10);

        shopViewHolder.shopFrame.setLayoutParams(shopFrameParams);
        // The listener is replaced on every bind, so a tap always acts on the shop the row shows
        // now.
        shopViewHolder.shopFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // clickBusy is shared by all rows and all three listeners. It stops a second tap
                // while the first is being handled, and it is reset after handleAction returns.
                if (clickBusy == false) {
                    // Set before any work, so a second tap that arrives during navigateTo returns
                    // without doing anything.
                    clickBusy = true;

                    // Only shops with a code go to the registered-detail screen. A shop without a
                    // code goes to the not-registered screen with only the SHOP extra.
                    if (!shop.getShopCode().equals("")) {
                        // ショップ詳細表示画面へ遷移
                        Bundle shopBundle = new Bundle();
                        // The default is false. The scan below only ever turns it true.
                        shopBundle.putBoolean("REGISTER", false);
                        shopBundle.putSerializable("SHOP", shop);

                        // SHOP_CODE and APP_ID are only added for shops with a code. The
                        // not-registered branch sends neither.
                        shopBundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                        shopBundle.putInt("APP_ID", shop.getAppId());


                        // REGISTER starts false and becomes true when any favourite has the same
                        // shop code. Duplicate codes just set it true again. This list is read
                        // once in onCreateViewHolder, so it can be stale after a registration
                        // until new holders are created.
                        if (favoriteShops != null && !favoriteShops.equals("")) {
                            for (int j = 0; j < favoriteShops.size(); j++) {
                                if (shop.getShopCode().equals(((ShopInfo) favoriteShops.get(j)).getShopCode())) {
                                    shopBundle.putBoolean("REGISTER", true);
                                }
                            }
                        }

                        // The arguments are a sender name, an action key and the bundle. The
                        // action key picks the registered-detail screen.
                        activity.navigateTo(
                                "ShopRenneNiaAdapter",
                                "move_shop_details_apple_car",
                                shopBundle
                        );
                        // The flag is cleared only after navigateTo returns. If navigateTo throws,
                        // clickBusy stays true and blocks every row until onCreateViewHolder
                        // resets it.
                        clickBusy = false;
                    } else {
                        // This listener reports itself as "ShopOmise2Adapter", while the image
                        // listener below reports "ShopRenneNiaAdapter" for the same action. Any
                        // caller that tells senders apart sees two names.
                        Bundle shopBundle = new Bundle();
                        // SHOP is the only extra here, because a shop without a code has no
                        // SHOP_CODE or REGISTER value to pass.
                        shopBundle.putSerializable("SHOP", shop);

                        activity.navigateTo(
                                "ShopOmise2Adapter",
                                "move_shop_details_not_registered_apple_car",
                                shopBundle
                        );
                        clickBusy = false;
                    }

                }
            }
        });

        // 店舗画像
        Bitmap imageBitmap = null;
        // Holds the fallback image scaled to the row size. Its dimensions are also the target size
        // for the remote image.
        Bitmap scaleImageBitmap = null;
        String defaultImage = "news/news_list_no_img.png";

        File defaultNewsImageFile = new File(activity.getCommonDirPath() + defaultImage);
        // Read from the common folder on every bind. It is loaded even when a remote URL exists,
        // because its size sets the Glide override below.
        imageBitmap = BitmapLoader.loadBitmap(defaultNewsImageFile.getAbsolutePath());
        // The fallback image is scaled to a square 24% of the activity scale, for example 1080 ×
        // 0.24 = 259 px. Its size also fixes the Glide override below, so the remote image is
        // drawn at the same size.
        scaleImageBitmap = CommonMethod.scaleBitmap(imageBitmap, (int) (activity.getScale() * 0.24), (int) (activity.getScale() * 0.24));

        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The image is centred on both axes inside its slot, whether it shows the fallback or the
        // remote image.
        imageViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        shopViewHolder.shopImage.setLayoutParams(imageViewParams);

        // 店舗画像のURLが無い場合
        if (shop.getImageUrl().equals("")) {
            // Clearing cancels any Glide request still running for this view. Otherwise a load
            // started for the shop this holder showed before could finish later and replace the
            // fallback bitmap.
            Glide.with(this.context).clear(shopViewHolder.shopImage);
            shopViewHolder.shopImage.setImageBitmap(scaleImageBitmap);

        } else {
            // HTTP Basic credentials, built as Base64 of "userId:userPass" with no line wrap, are
            // attached to the image request through AuthenticatedUrl.
            final String encoded = Base64.encodeToString((AppCommonData.getInstance().getUserId() + ":" + AppCommonData.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);
            // The URL is used exactly as ShopInfo holds it. Only the header is added.
            final String urlString = shop.getImageUrl();
            // LazyHeaders attaches the header to this one request. Other Glide loads do not carry
            // it.
            LazyHeaders headers = new LazyHeaders.Builder()
                    .addHeader("Authorization", "Basic " + encoded)
                    .build();
            // GlideUrl carries both the URL and the header. Requests with the same URL but
            // different headers still reach the same server path.
            GlideUrl authenticatedUrl = new GlideUrl(urlString, headers);
            // The memory cache is skipped, so every bind fetches again through Glide's other
            // caches or the network. No placeholder is set, so a recycled row can show the
            // previous shop's image until the load finishes.
            Glide.with(this.context)
                    .load(authenticatedUrl)
                    .skipMemoryCache(true)
                    .override(scaleImageBitmap.getWidth(), scaleImageBitmap.getHeight())
                    .into(shopViewHolder.shopImage);
        }

        // ショップ詳細表示画面へ遷移
        shopViewHolder.shopImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same shared guard as the shop frame, so a tap on the image and a tap on the
                // frame cannot both navigate.
                if (clickBusy == false) {
                    clickBusy = true;

                    // The same split as the frame listener: shops with a code go to the
                    // registered-detail screen, and shops without one go to the not-registered
                    // screen.
                    if (!shop.getShopCode().equals("")) {
                        // ショップ詳細表示画面へ遷移
                        Bundle shopBundle = new Bundle();
                        shopBundle.putBoolean("REGISTER", false);
                        shopBundle.putSerializable("SHOP", shop);

                        shopBundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                        shopBundle.putInt("APP_ID", shop.getAppId());


                        // The same favourite scan as the frame listener. REGISTER ends true when
                        // any stored favourite has this shop's code.
                        if (favoriteShops != null && !favoriteShops.equals("")) {
                            for (int j = 0; j < favoriteShops.size(); j++) {
                                if (shop.getShopCode().equals(((ShopInfo) favoriteShops.get(j)).getShopCode())) {
                                    shopBundle.putBoolean("REGISTER", true);
                                }
                            }
                        }

                        activity.navigateTo(
                                "ShopRenneNiaAdapter",
                                "move_shop_details_apple_car",
                                shopBundle
                        );
                        // Cleared right after navigation returns, as in the frame listener.
                        clickBusy = false;
                    } else {
                        // The not-registered screen gets only the SHOP extra here too.
                        Bundle shopBundle = new Bundle();
                        shopBundle.putSerializable("SHOP", shop);
                        activity.navigateTo(
                                "ShopRenneNiaAdapter",
                                "move_shop_details_not_registered_apple_car",
                                shopBundle
                        );
                        clickBusy = false;
                    }
                }
            }
        });

        // テキストEntryフレーム
        LinearLayout.LayoutParams textFrameParams;
        viewWidth = -1;
        viewHeight = -2;
        // A new params object on every bind, so the text column always fills the remaining width.
        textFrameParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
        // The left margin separates the text column from the shop image.
        textFrameParams.setMargins(dpSize * 10, 0, 0, 0);
        shopViewHolder.textFrame.setLayoutParams(textFrameParams);


        // 店舗名テキスト
        String detailText = shop.getName();
        // TextView.setTextSize(float) takes sp, so the name is 14 sp times the zoom. For example,
        // zoom 1.5 gives 21 sp.
        shopViewHolder.detailText.setTextSize(14.0f * activity.getZoomScale());
        shopViewHolder.detailText.setTypeface(null, Typeface.BOLD);
        shopViewHolder.detailText.setTextColor(Color.rgb(34, 34, 34));
        // The name is set after the size, typeface and colour, so all of them apply to the new
        // text.
        shopViewHolder.detailText.setText(detailText);

        //フレームのタテ幅内に表示する行を2行までにする
        shopViewHolder.detailText.setMaxLines(2);
        // Together with the two-line limit, a longer name is cut at the end with an ellipsis.
        shopViewHolder.detailText.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams detailTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        shopViewHolder.detailText.setLayoutParams(detailTextParams);
        // The view is redrawn with the new text and style right away.
        shopViewHolder.detailText.invalidate();


        // 住所テキスト
        String addressText = shop.getAddress();
        // The address uses 11 sp times the zoom, below the name's 14 sp, and the NORMAL typeface.
        shopViewHolder.addressText.setTextSize(11.0f * activity.getZoomScale());
        shopViewHolder.addressText.setTypeface(null, Typeface.NORMAL);
        shopViewHolder.addressText.setTextColor(Color.rgb(34, 34, 34));
        shopViewHolder.addressText.setText(addressText);

        //フレームのタテ幅内に表示する行を2行までにする
        shopViewHolder.addressText.setMaxLines(2);
        // Long addresses are cut off the same way as the name: two lines, then an ellipsis.
        shopViewHolder.addressText.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams addressTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        shopViewHolder.addressText.setLayoutParams(addressTextParams);
        shopViewHolder.addressText.invalidate();


        // ＜ショップコード枠＞
        if (!shop.getShopCode().equals("")) {
            // ショップコード枠
            LinearLayout.LayoutParams shopCodeFrameParams;
            // These are the same fill-width, wrap-height pair used by the other frames.
            viewWidth = -1;
            viewHeight = -2;
            shopCodeFrameParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
            // A 4 dp gap separates the code frame from the address above it.
            shopCodeFrameParams.setMargins(0, dpSize * 4, 0, 0);
            shopViewHolder.shopCodeFrame.setLayoutParams(shopCodeFrameParams);

            // The title image is read from the omiseapp folder under the app files path, not from
            // the common folder.
            String shopCodeImageFile = "shopcode-ttl_ver3.png";
            Bitmap shopCodeImageBitmap = null;
            Bitmap scaleShopCodeImageBitmap = null;

            File shopCodeImageFilePath = new File(activity.getAppFilesPath() + "omiseapp/" + shopCodeImageFile);
            shopCodeImageBitmap = BitmapLoader.loadBitmap(shopCodeImageFilePath.getAbsolutePath());
            // At zoom exactly 1.0 the bitmap is shown unscaled.
            scaleShopCodeImageBitmap = shopCodeImageBitmap;

            // 拡大縮小
            if (activity.getZoomScale() != 1.0f) {
                // Both sides are multiplied by the zoom. For example, a 120 × 40 bitmap at zoom
                // 1.5 becomes 180 × 60.
                scaleShopCodeImageBitmap = CommonMethod.scaleBitmap(shopCodeImageBitmap,
                        shopCodeImageBitmap.getWidth() * activity.getZoomScale(),
                        shopCodeImageBitmap.getHeight() * activity.getZoomScale());
            }
            // Set on every bind, replacing a null bitmap that an earlier shop without a code may
            // have left on this recycled row.
            shopViewHolder.shopCodeImage.setImageBitmap(scaleShopCodeImageBitmap);

            LinearLayout.LayoutParams imageViewParamsShopCode;
            viewWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
            viewHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
            imageViewParamsShopCode = new LinearLayout.LayoutParams(viewWidth, viewHeight);
            // Vertical centring lines the title image up with the code text beside it.
            imageViewParamsShopCode.gravity = Gravity.CENTER_VERTICAL;
            shopViewHolder.shopCodeImage.setLayoutParams(imageViewParamsShopCode);

            // ショップコードテキスト
            String shopCode = String.valueOf(shop.getShopCode());
            // The leading space separates the code text from the title image beside it.
            shopViewHolder.shopCodeText.setText(" " + shopCode);
            // The code text is drawn in green, bold, at 13 sp times the zoom.
            shopViewHolder.shopCodeText.setTextColor(Color.rgb(67, 187, 7));
            shopViewHolder.shopCodeText.setTextSize(13.0f * activity.getZoomScale());
            shopViewHolder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams shopCodeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            shopViewHolder.shopCodeText.setLayoutParams(shopCodeParams);

        } else {
        // ショップコード無しのとき枠つぶす
            LinearLayout.LayoutParams shopCodeFrameParams;
            // A recycled row must clear the image and text and set the text size to 0. Otherwise
            // the code frame of a previous shop would still show.
            viewWidth = -1;
            viewHeight = -2;
            shopCodeFrameParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
            // The frame gets plain params with no top margin, so the emptied frame adds no gap.
            shopViewHolder.shopCodeFrame.setLayoutParams(shopCodeFrameParams);
            // A null bitmap removes the title image that the shop shown before may have left.
            shopViewHolder.shopCodeImage.setImageBitmap(null);

            LinearLayout.LayoutParams shopCodeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            shopViewHolder.shopCodeText.setText("");
            // With empty text and size 0, the text view takes up almost no height.
            shopViewHolder.shopCodeText.setTextSize(0.00f);
            shopViewHolder.shopCodeText.setLayoutParams(shopCodeParams);
        }


        // ＜距離枠＞
        LinearLayout.LayoutParams distanceFrameParams;
        viewWidth = -1;
        viewHeight = -2;
        distanceFrameParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
        distanceFrameParams.setMargins(0, dpSize * 3, 0, 0);
        // A 3 dp gap separates the distance frame from the code frame above it.
        shopViewHolder.distanceFrame.setLayoutParams(distanceFrameParams);

        String distanceImageFile = "distance-ttl.png";
        Bitmap distanceImageBitmap = null;
        Bitmap scaleDistanceImageBitmap = null;

        File distanceImageFilePath = new File(activity.getAppFilesPath() + "omiseapp/" + distanceImageFile);

        // The title image is loaded from disk again on every bind, the same as the other local
        // images.
        distanceImageBitmap = BitmapLoader.loadBitmap(distanceImageFilePath.getAbsolutePath());
        scaleDistanceImageBitmap = distanceImageBitmap;

        // 拡大縮小
        if (activity.getZoomScale() != 1.0f) {
            // The bitmap is scaled by the zoom the same way as the shop-code title.
            scaleDistanceImageBitmap = CommonMethod.scaleBitmap(distanceImageBitmap,
                    distanceImageBitmap.getWidth() * activity.getZoomScale(),
                    distanceImageBitmap.getHeight() * activity.getZoomScale());
        }
        shopViewHolder.distanceImage.setImageBitmap(scaleDistanceImageBitmap);

        LinearLayout.LayoutParams distanceImageViewParams;
        viewWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        viewHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
        distanceImageViewParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
        distanceImageViewParams.gravity = Gravity.CENTER_VERTICAL;
        shopViewHolder.distanceImage.setLayoutParams(distanceImageViewParams);


        // ショップ距離テキスト
        // 変数lastLatitude、lastLongitudeを使用して計算
        float[] results = new float[1];
        // The distance is measured from the activity's last known position and written in metres
        // to results[0].
        Location.distanceBetween(activity.lastLatitude, activity.lastLongitude, shop.getLatitude(), shop.getLongitude(), results);

        // results[0] is a float in metres. Widening it to double does not change the branch test
        // below.
        double distanceDouble = results[0];
        final String distanceString = "m";
        final String distanceKmString = "km";
        String distanceStrings;

        // Under 1000 m the distance shows as whole metres with a grouping separator. Otherwise it
        // shows as km to two decimals, for example 1234.5 m becomes "1.23km". Html is parsed so
        // the number renders bold after a non-breaking space.
        if (distanceDouble < 1000) {
            // 距離が1km未満はm表示に切り替え
            distanceStrings = "&nbsp;<b>" + String.format("%,.0f", distanceDouble) + "</b>" + distanceString;
        } else {
            // For example, 12345.6 m becomes "12.35km". String.format uses the device's default
            // locale, so the grouping and decimal marks follow it. In the metre branch a value
            // such as 999.6 m still passes the test and prints as 1,000m.
            distanceStrings = "&nbsp;<b>" + String.format("%,.2f", ((double) distanceDouble / 1000)) + "</b>" + distanceKmString;
        }
        // The one-argument Html.fromHtml parses the markup into styled text, so the number shows
        // in bold.
        shopViewHolder.distanceText.setText(Html.fromHtml(distanceStrings));

        shopViewHolder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        shopViewHolder.distanceText.setTextSize(13.0f * activity.getZoomScale());
        // Bold red at 13 sp times the zoom, matching the size of the shop-code text.
        shopViewHolder.distanceText.setTextColor(Color.rgb(237, 2, 2));

        LinearLayout.LayoutParams distanceTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        shopViewHolder.distanceText.setLayoutParams(distanceTextParams);


        // カテゴリーテキスト
        String categoryText = shop.getCategory();
        // The category is the smallest text in the row, at 10 sp times the zoom, in grey.
        shopViewHolder.categoryText.setTextSize(10.0f * activity.getZoomScale());
        shopViewHolder.categoryText.setTextColor(Color.rgb(171, 171, 171));

        LinearLayout.LayoutParams categoryTextParams;
        viewWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        viewHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
        categoryTextParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);

        // A fine adjustment of position: 6 dp above and 3 dp to the right.
        categoryTextParams.setMargins(0, dpSize * 6, dpSize * 3, 0);      // 座標位置微調整

        // The text is set before the params. Both are applied fresh on every bind.
        shopViewHolder.categoryText.setText(categoryText);

        shopViewHolder.categoryText.setLayoutParams(categoryTextParams);


        // 登録済み登録ボタンを表示する
        if (!shop.getShopCode().equals("")) {

            // Set on every bind because the recycled row may have shown a shop without a code and
            // been left INVISIBLE.
            shopViewHolder.buttonImage.setVisibility(View.VISIBLE);

            // ボタン用画像
            String buttonImageFile = "btn_add.png";
            // Starts as the add image. The scan below swaps it for the open image when this shop
            // is already a favourite.
            Bitmap buttonImageBitmap = null;
            Bitmap scaleButtonImageBitmap = null;

            File buttonImageFilePath = new File(activity.getAppFilesPath() + "omiseapp/" + buttonImageFile);

            // The add image is always loaded first, even when the scan below then replaces it.
            buttonImageBitmap = BitmapLoader.loadBitmap(buttonImageFilePath.getAbsolutePath());

            // 登録済みか否かで画像の表示が変わる
            // 登録済み画像に差し替え
            if (favoriteShops != null && !favoriteShops.equals("")) {
                for (int j = 0; j < favoriteShops.size(); j++) {
                    if (shop.getShopCode().equals(((ShopInfo) favoriteShops.get(j)).getShopCode())) {
                        // When several favourites share the code, the open image is loaded once
                        // per match. The result is the same image each time.
                        buttonImageFile = "btn_open.png";
                        buttonImageFilePath = new File(activity.getAppFilesPath() + "omiseapp/" + buttonImageFile);
                        buttonImageBitmap = BitmapLoader.loadBitmap(buttonImageFilePath.getAbsolutePath());
                    }
                }
            }

            // 拡大縮小
            scaleButtonImageBitmap = buttonImageBitmap;

            // 拡大縮小
            if (activity.getZoomScale() != 1.0f) {
                // The chosen image, add or open, is scaled by the zoom in both dimensions.
                scaleButtonImageBitmap = CommonMethod.scaleBitmap(buttonImageBitmap,
                        buttonImageBitmap.getWidth() * activity.getZoomScale(),
                        buttonImageBitmap.getHeight() * activity.getZoomScale());
            }
            // The scaled image replaces whichever button image the recycled row showed before.
            shopViewHolder.buttonImage.setImageBitmap(scaleButtonImageBitmap);

            LinearLayout.LayoutParams buttonImageViewParams;
            viewWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
            viewHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
            buttonImageViewParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
            // Plain wrap-content params, so the button takes the size of its scaled bitmap.
            shopViewHolder.buttonImage.setLayoutParams(buttonImageViewParams);

            // ボタン押下
            shopViewHolder.buttonImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Registers the shop, bumps the activity's shop count, then loads the shop app
                    // by app id. These three steps run in that order on every accepted tap.
                    if (clickBusy == false) {
                        // The same shared guard, so the register tap cannot run together with a
                        // navigation tap on any row.
                        clickBusy = true;

                        // 登録処理呼び出し

                        activity.registerShop(shop.getAppKey(), String.valueOf(shop.getShopCode()));
                        // The count rises once per accepted tap, whichever image the button shows.
                        activity.shopCount++;

                        Bundle bundle = new Bundle();
                        // SHOP_ID carries the shop's app id, not its shop code.
                        bundle.putInt("SHOP_ID", shop.getAppId());
                        activity.navigateTo(
                                "ShopRenneNiaAdapter",
                                "load_app_omise",
                                bundle
                        );
                        // Reset only after registration and navigation both return, so a throw in
                        // either leaves every row blocked.
                        clickBusy = false;
                    }
                }
            });

        } else {
            // INVISIBLE rather than GONE keeps the button's space, so rows with and without a shop
            // code stay aligned.
            shopViewHolder.buttonImage.setVisibility(View.INVISIBLE);
        }

        // ライン用画像
        String lineImageFile = "common/common_dot_line.png";

        // Holds the dotted divider, read from the common folder on every bind.
        Bitmap lineImageBitmap = null;
        Bitmap scalLineImageBitmap = null;

        File lineImageFilePath = new File(activity.getCommonDirPath() + lineImageFile);

        lineImageBitmap = BitmapLoader.loadBitmap(lineImageFilePath.getAbsolutePath());
        // Without zoom, the loaded bitmap is used at its own size.
        scalLineImageBitmap = lineImageBitmap;

        // 拡大縮小
        if (activity.getZoomScale() != 1.0f) {
            // When zoomed, the dotted line is stretched to the activity scale width at its
            // original height.
            scalLineImageBitmap = CommonMethod.scaleBitmap(lineImageBitmap,
                    activity.getScale(),
                    lineImageBitmap.getHeight()
            );
        }
        // FIT_XY below stretches the bitmap to the view, whatever size it has here.
        shopViewHolder.lineImage.setImageBitmap(scalLineImageBitmap);

        LinearLayout.LayoutParams linelineImageViewParams;
        // The divider fills the row width regardless of the bitmap's width.
        viewWidth = LinearLayout.LayoutParams.MATCH_PARENT;
        // The line is 2 dp high and fills the row width. FIT_XY stretches the bitmap to fit.
        viewHeight = dpSize * 2;
        linelineImageViewParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
        // Bottom gravity keeps the divider at the foot of the row.
        linelineImageViewParams.gravity = Gravity.BOTTOM;

        // The scale type is set on every bind, so no recycled row keeps a different one.
        shopViewHolder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        shopViewHolder.lineImage.setLayoutParams(linelineImageViewParams);


        // 最後の1件
        if (shops.size() == i + 1) {

            // The branch does not run for other rows, and they get new params above, so a recycled
            // last row does not keep the large margin.
            linelineImageViewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpSize * 2
            );
            linelineImageViewParams.gravity = Gravity.BOTTOM;
            // For example, dpSize 3 gives 360 px by default, 480 px when the scale is at most 540,
            // and 450 px when it is at least 1440. The extra space lets the last row scroll clear
            // of whatever covers the bottom of the screen.
            linelineImageViewParams.bottomMargin = dpSize * 120;
            if (activity.getScale() <= 540.0f) {
                linelineImageViewParams.bottomMargin = dpSize * 160;
            } else if (activity.getScale() >= 1440.0f) {
                linelineImageViewParams.bottomMargin = dpSize * 150;
            }

            // The same FIT_XY stretch as every other row. Only the bottom margin differs.
            shopViewHolder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            shopViewHolder.lineImage.setLayoutParams(linelineImageViewParams);

        }

    }

    @Override
    public int getItemCount() {
        // The size is read live from the caller's list, so whoever changes that list must also
        // notify the adapter.
        return shops.size();
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // レイアウト(res/layout/shop_list_row_omise_search.xml)を生成
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_list_row_omise_search, viewGroup, false);
        // Each new holder overwrites context, activity and metrics. All holders share the values
        // from the most recent call.
        context = viewGroup.getContext();

        // The context must be a RootActivityImpl, or this cast throws.
        activity = (RootActivityImpl) context;
        // These metrics give the density behind the dpSize conversion in bind.
        displayMetrics = context.getResources().getDisplayMetrics();

        // 登録済み店舗一覧を取得
        AppSettings appSettings = AppSettings.getInstance(this.context);

        // 登録済み店舗のJsonを取得
        String favoriteShopsJson = appSettings.getFavoriteShopsJson();

        // リスト化
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the List<ShopInfo> type at runtime, so Gson
        // builds ShopInfo objects instead of generic maps.
        Type type = new TypeToken<List<ShopInfo>>() {

        }.getType();
        // The favourites are reloaded each time a holder is created. Empty or missing JSON gives
        // null, which the null checks in bind handle.
        favoriteShops = gson.fromJson(favoriteShopsJson, type);

        // フラグを初期化
        clickBusy = false;

        // The holder looks up its child views once here. bind restyles them every time.
        return new ShopViewHolder(v);
    }

}
