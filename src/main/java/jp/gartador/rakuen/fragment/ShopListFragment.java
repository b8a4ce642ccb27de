/*
 * Shows a scrolling list of shops: every shop from a map search, the shops of one category, or the
 * user's favorites. Each row is built in code with a thumbnail, name, description, address, phone
 * and holiday text, plus a favorite star when favorites are enabled. At creation a loading dialog
 * appears, then a worker thread waits briefly and posts buildLayout to the main thread, which
 * picks shops from RootActivityImpl.categoryData and hands them to a RecyclerView adapter whose
 * rows rebuild themselves on every bind. Favorites live in a comma-separated AppSettings string
 * when fromCategory is set; otherwise they change through a FAVORITE_CHANGE navigation whose
 * result is polled from RootActivityImpl.adCache on a background thread. Row images load per row
 * through PalletImageLoader and are shrunk off the main thread, and the paused flag stops image
 * work.
 */
package jp.gartador.rakuen.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.ShopItem2;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

//検索一覧・お気に入り一覧画面
public class ShopListFragment extends AbstractCommonFragment implements Runnable, PalletImageLoader.ImageCallback {

    /**
     * Inflated once and then kept across view recreation: onCreateView hands the same view back,
     * and onDestroy drops it so the next creation inflates a new one.
     */
    View rootView;
    /**
     * Host activity, cast in onCreate. It supplies the density, zoom and scale values, the
     * favorite settings and the navigation state used by rows and lifecycle methods.
     */
    RootActivityImpl activity;
    /**
     * The adapter holds its own copy of the visible shops, so changes to the shops field show only
     * after setShops is called with it.
     */
    ShopAdapter adapter;
    RecyclerView recyclerView;
    Resources resources;
    /**
     * Value of the TYPE_SEARCH argument. "search_map" selects the all-shops list, the distance
     * label, the taller row frame and a location refresh on resume.
     */
    String searchType = "";
    /**
     * From the CategoryToShop argument. When true, favorites are stored in the local AppSettings
     * string and tapping a row does not open the detail screen.
     */
    boolean fromCategory;
    /**
     * Read from CATEGORY_ID in buildLayout. A negative value selects the favorites list instead of
     * a category filter.
     */
    int categoryId;
    /**
     * Header text: the CATEGORY_SHOP argument, or the category_shop string resource for map
     * searches.
     */
    String categoryShop;
    boolean paused = false;
    /**
     * Shops currently listed, selected from allShops by buildLayout and refreshShops and narrowed
     * by filterOutShop and removeShopFromList.
     */
    List shops = new ArrayList<>();
    /**
     * Full shop list taken from RootActivityImpl.categoryData. Every selection is a filter over
     * it.
     */
    ArrayList<ShopItem2> allShops = new ArrayList<>();

    /**
     * Copies fromCategory into the activity's isPaused flag. onCreate calls it after the arguments
     * are read, so the value is already set.
     */
    public void applyFromCategoryFlag() {
        activity.isPaused = fromCategory;
    }

    /**
     * Adapter whose rows are ShopItemView instances. Binding clears a row and rebuilds its whole
     * view tree for the shop at that position.
     */
    private class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopViewHolder> {
        /**
         * Shadows the fragment's shops field. ShopViewHolder.bind resolves shops to this adapter
         * copy, not to the fragment's list.
         */
        private List shops = new ArrayList<>();

        @Override
        public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder gets a fresh ShopItemView with its own image loader, so a recycled row
            // keeps receiving its own downloads.
            ShopItemView view = new ShopItemView(parent.getContext());
            return new ShopViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ShopViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return shops.size();
        }

        /**
         * Copies the caller's list instead of keeping it, so later edits by the caller stay
         * invisible until the next call. The whole list is then redrawn.
         */
        public void setShops(List shops){
            this.shops.clear();
            this.shops.addAll(shops);
            notifyDataSetChanged();
        }

        public void refresh(){
            notifyDataSetChanged();
        }
        private class ShopViewHolder extends RecyclerView.ViewHolder {

            public ShopViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Views from the previous shop are removed first because buildRow only adds views. The
             * cast assumes every item is a ShopItem2. loadNextImage then advances the
             * fragment-level image queue; it returns at once when paused or when nothing is
             * pending.
             */
            public void bind(int index) {
                ShopItemView view = (ShopItemView) itemView;
                view.removeAllViews();
                ShopItem2 spot = (ShopItem2) shops.get(index);
                view.buildRow(spot);
                loadNextImage();
            }
        }
    }

    /**
     * Row view for one shop. It is also its own image-load callback and its own Runnable, and run
     * shrinks the loaded image on a worker thread.
     */
    private class ShopItemView extends TableRow implements PalletImageLoader.ImageCallback, Runnable{

        PalletImageLoader imageLoader;
        Bitmap bitmap;
        ImageView thumbnail;
        /**
         * Image id this row asked for last. A callback with any other key is ignored, which drops
         * images that arrive after the row was rebound to another shop.
         */
        String requestedId = "";

        public ShopItemView(Context context) {
            super(context);
            // This loader reports to the row's onImageLoaded, not to the fragment queue.
            imageLoader = new PalletImageLoader(getActivity());
            imageLoader.setCallback(this);
        }

        /**
         * Builds the row and returns it. The parts are a top divider, then a frame holding the
         * bold name, a left column with the thumbnail, the star pair and the distance, and a right
         * column with description, address, phone and holiday text, then a bottom divider and a 10
         * * scale gap. scale is density times zoom, so with density 3 and zoom 1, 15 * scale gives
         * 45 pixels.
         */
        private TableRow buildRow(ShopItem2 spot) {

            float scale = activity.getDensity();
            scale *= activity.getZoomScale();

            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            float dp = 10;
            // fpixels is 10 dp converted to pixels. It sets the thumbnail frame's right margin
            // (halved) and bottom margin; at density 3 that gives 30, so the margins are 15 and
            // 30.
            int fpixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);

            //画像
            thumbnail = new ImageView(getActivity());
            thumbnail.setScaleType(ScaleType.FIT_CENTER);

            float scaleforBack =  activity.getScale();

            LinearLayout layout_news = new LinearLayout(getActivity());
            layout_news.setOrientation(LinearLayout.VERTICAL);

            FrameLayout layoutBack = new FrameLayout(getActivity());

            // Divider image from the app image directory. At any zoom other than 1 it is rescaled
            // to width activity.getScale() and height times zoom, and FIT_XY then stretches it to
            // the row width at 2 * scale height.
            Bitmap bg_bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_line.png").getAbsolutePath());
            if(activity.getZoomScale() != 1.0f){
                bg_bitmap = CommonMethod.scaleBitmap(bg_bitmap, scaleforBack, bg_bitmap.getHeight()*activity.getZoomScale());
            }

            ImageView bg = new ImageView(getActivity());
            bg.setImageBitmap(bg_bitmap);
            bg.setScaleType(ScaleType.FIT_XY);
            FrameLayout.LayoutParams lp_bg = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(2 * scale));
            lp_bg.gravity = Gravity.START|Gravity.TOP;
            bg.setLayoutParams(lp_bg);

            layout_news.addView(bg);

            TextView textViewTitle = new TextView(getActivity());
            // The title spans activity.getScale() pixels, stays on one line and is cut with an
            // ellipsis at the end.
            FrameLayout.LayoutParams lp_text_title = new FrameLayout.LayoutParams((int)(activity.getScale()), LayoutParams.WRAP_CONTENT);
            lp_text_title.gravity = Gravity.LEFT;
            textViewTitle.setEllipsize(TextUtils.TruncateAt.END);
            lp_text_title.topMargin = (int) (15 * scale);
            textViewTitle.setLayoutParams(lp_text_title);
            textViewTitle.setSingleLine(true);
            textViewTitle.setPadding((int) (15 * scale), (int)(2 * scale), (int) (15 * scale), (int)(2 * scale));
            textViewTitle.setTypeface(null, Typeface.BOLD);
            textViewTitle.setTextColor(Color.parseColor("#646464"));
            // Zoom enlarges the text and scaleFactor2 reduces it: zoom 1.2 with scaleFactor2 1.5
            // gives 14 * 1.2 / 1.5 = 11.2.
            textViewTitle.setTextSize(14 * activity.getZoomScale() / ((RootActivityImpl) activity).scaleFactor2);
            textViewTitle.setText(spot.getName());
            layoutBack.addView(textViewTitle);

            FrameLayout frameNews = new FrameLayout(getActivity());
            FrameLayout.LayoutParams lp_image_news;
            // Map results with favorites enabled get the taller 230 * scale frame, so the star at
            // 136 * scale and the distance label at 190 * scale both fit. Every other case uses
            // 213 * scale.
            if(searchType.equals("search_map") && RootActivityImpl.appConfig2.isFavoriteEnabled()){
                lp_image_news = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (230 * scale));
            } else{
                lp_image_news = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (213 * scale));
            }
            lp_image_news.gravity = Gravity.START;
            lp_image_news.setMargins((int) (16 * scale), (int) (70 * scale), fpixels / 2, fpixels);
            frameNews.setLayoutParams(lp_image_news);
            // Placeholder image, zoomed like the icons. Its width and height fix the thumbnail's
            // layout size and the right column's left margin, whether or not a real image loads
            // later.
            Bitmap bitmapNoImage = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "multi/no_img.png").getAbsolutePath());

            if (activity.getZoomScale() != 1.0f) {
                bitmapNoImage = CommonMethod.scaleBitmap(bitmapNoImage, bitmapNoImage.getWidth() * activity.getZoomScale(), bitmapNoImage.getHeight() * activity.getZoomScale());
            }
            int height = bitmapNoImage.getHeight();
            int width = bitmapNoImage.getWidth();
            // Only an id that parses to a number above zero starts a download. Null, empty or zero
            // ids show the placeholder at once.
            requestedId = spot.getImageId();
            int id = 0;
            if(requestedId != null && !requestedId.equals("")) {
                id = Integer.valueOf(requestedId);
            }

            if (id> 0) {
                // The ImageTarget only carries the key here. The URL is the bare id when the
                // use_image_v2023_api string resource is "1", and "id=" plus the id otherwise: id
                // 42 gives "42" or "id=42". The bare id goes in as the third argument, and
                // onImageLoaded compares keys against requestedId.
                ImageTarget imageTarget = new ImageTarget(requestedId, thumbnail);
                String url = "";
                url = imageTarget.key;
                if(!activity.getString(R.string.use_image_v2023_api).equals("1")){
                    url = "id=" + imageTarget.key;
                }
                imageLoader.loadImage(getActivity(), url, imageTarget.key);
            } else {
                thumbnail.setImageBitmap(bitmapNoImage);
            }
            FrameLayout.LayoutParams lp_thumbnail = new FrameLayout.LayoutParams(width, height);
            thumbnail.setLayoutParams(lp_thumbnail);
            frameNews.addView(thumbnail);


            ImageView imageStarOn = null;
            ImageView imageStarOff = null;
            Bitmap bitmapStar;

            // The two stars are placed at 136 * scale from the top and toggled only by visibility.
            // The off star shows by default.
            if (RootActivityImpl.appConfig2.isFavoriteEnabled()){

                imageStarOff = new ImageView(getActivity());
                bitmapStar = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "multi/multi_list_star_off.png").getAbsolutePath());
                if (activity.getZoomScale() != 1.0f) {
                    bitmapStar = CommonMethod.scaleBitmap(bitmapStar, bitmapStar.getWidth() * activity.getZoomScale(), bitmapStar.getHeight() * activity.getZoomScale());
                }

                FrameLayout.LayoutParams lp_btn_star_off = new FrameLayout.LayoutParams(bitmapStar.getWidth(), bitmapStar.getHeight());
                lp_btn_star_off.gravity = Gravity.CENTER_HORIZONTAL;
                lp_btn_star_off.topMargin = (int) (136 * scale);
                imageStarOff.setLayoutParams(lp_btn_star_off);
                imageStarOff.setImageBitmap(bitmapStar);
                frameNews.addView(imageStarOff);

                imageStarOn = new ImageView(getActivity());
                bitmapStar = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "multi/multi_list_star_on.png").getAbsolutePath());
                if (activity.getZoomScale() != 1.0f) {
                    bitmapStar = CommonMethod.scaleBitmap(bitmapStar, bitmapStar.getWidth() * activity.getZoomScale(), bitmapStar.getHeight() * activity.getZoomScale());
                }

                FrameLayout.LayoutParams lp_btn_star_on = new FrameLayout.LayoutParams(bitmapStar.getWidth(), bitmapStar.getHeight());
                lp_btn_star_on.topMargin = (int) (136 * scale);
                imageStarOn.setLayoutParams(lp_btn_star_on);
                imageStarOn.setImageBitmap(bitmapStar);
                frameNews.addView(imageStarOn);

                imageStarOn.setVisibility(View.GONE);
                imageStarOff.setVisibility(View.VISIBLE);

                // In category mode the local favorite string decides, compared as text. With
                // "12,34," the split gives ["12","34"], so shop 34 shows the on star.
                if(fromCategory){
                    String load_favorite = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteString(activity.appId);
                    List favoriteList = new ArrayList<>(Arrays.asList(load_favorite.split(",")));
                    if(favoriteList.contains(String.valueOf(spot.getId()))) {
                        imageStarOn.setVisibility(View.VISIBLE);
                        imageStarOff.setVisibility(View.GONE);
                    }else{ imageStarOn.setVisibility(View.GONE);
                        imageStarOff.setVisibility(View.VISIBLE);}
                }
                else{
                    // Outside category mode the cached favorite ids decide. When that list is null
                    // or empty, the default off star stays.
                    if(RootActivityImpl.adCache.getFavoriteIds() != null && RootActivityImpl.adCache.getFavoriteIds().size() != 0){
                        if(RootActivityImpl.adCache.getFavoriteIds().contains(spot.getId())){
                            imageStarOn.setVisibility(View.VISIBLE);
                            imageStarOff.setVisibility(View.GONE);
                        }
                        else{ imageStarOn.setVisibility(View.GONE);
                            imageStarOff.setVisibility(View.VISIBLE);}
                    }
                }
            }

            // The distance label takes the star's 136 * scale slot when favorites are off and sits
            // below it at 190 * scale when they are on.
            if(searchType.equals("search_map")){
                LinearLayout layoutDistance = new LinearLayout(getActivity());
                layoutDistance.setOrientation(LinearLayout.HORIZONTAL);
                FrameLayout.LayoutParams lpDistanceLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lpDistanceLayout.gravity = Gravity.CENTER_HORIZONTAL;
                if(RootActivityImpl.appConfig2.isFavoriteEnabled()) {lpDistanceLayout.topMargin = (int) (190 * scale);}
                else{ lpDistanceLayout.topMargin = (int) (136 * scale);}
                layoutDistance.setLayoutParams(lpDistanceLayout);

                // %.2f rounds to two decimals using the default locale, e.g. 1.2345 becomes
                // "1.23".
                String strDistance = String.format("%.2f", spot.getDistance());
                TextView tv_distance = new TextView(getActivity());
                tv_distance.setTextSize(14 * activity.getZoomScale());
                tv_distance.setText(strDistance);
                tv_distance.setTypeface(Typeface.DEFAULT_BOLD);
                tv_distance.setTextColor(Color.rgb(7, 140, 216));

                FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutDistance.addView(tv_distance);

                TextView tv_km = new TextView(getActivity());
                tv_km.setTextSize(11 * activity.getZoomScale());
                tv_km.setText("km");
                tv_km.setTextColor(Color.rgb(7, 140, 216));

                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutDistance.addView(tv_km);
                frameNews.addView(layoutDistance);

            }
            layoutBack.addView(frameNews);


            //inner frame
            LinearLayout layoutInner = new LinearLayout(getActivity());
            FrameLayout.LayoutParams lp_btn_title = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp_btn_title.topMargin = (int) (61 * scale);
            // The right column starts 30 * scale to the right of the placeholder's width: scale 3
            // and a 200 pixel placeholder give a left margin of 290.
            lp_btn_title.leftMargin = (int) (30 * scale + width);
            layoutInner.setLayoutParams(lp_btn_title);

            layoutInner.setOrientation(LinearLayout.VERTICAL);

            TextView shopTitle = new TextView(getActivity());
            // The description is 0.7 of activity.getScale() wide, up to two lines; the address,
            // phone and holiday texts below use 0.6.
            FrameLayout.LayoutParams lp_shop_title = new FrameLayout.LayoutParams((int) (0.7 * activity.getScale()), LayoutParams.WRAP_CONTENT);

            shopTitle.setLayoutParams(lp_shop_title);
            shopTitle.setEllipsize(TextUtils.TruncateAt.END);
            shopTitle.setMaxLines(2);
            shopTitle.setPadding(0, 0, (int) (15 * scale), (int) (15 * scale));
            shopTitle.setTextColor(Color.parseColor("#9b9b9b"));
            shopTitle.setTextSize(12 * activity.getZoomScale() / ((RootActivityImpl) activity).scaleFactor2);
            shopTitle.setText(spot.getDescription());

            layoutInner.addView(shopTitle);

            //address
            LinearLayout layoutAddr = new LinearLayout(getActivity());
            FrameLayout.LayoutParams lp_address = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutAddr.setLayoutParams(lp_address);

            layoutAddr.setOrientation(LinearLayout.HORIZONTAL);

            ImageView imgAddr = new ImageView(getActivity());
            // bitmapStar is reused for the address, phone and holiday icons. Each is zoomed like
            // the stars and sizes its own ImageView.
            bitmapStar = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "multi/multi_list_address.png").getAbsolutePath());
            if (activity.getZoomScale() != 1.0f) {
                bitmapStar = CommonMethod.scaleBitmap(bitmapStar, bitmapStar.getWidth() * activity.getZoomScale(), bitmapStar.getHeight() * activity.getZoomScale());
            }

            FrameLayout.LayoutParams lp_btn_addr = new FrameLayout.LayoutParams(bitmapStar.getWidth(), bitmapStar.getHeight());
            imgAddr.setLayoutParams(lp_btn_addr);
            imgAddr.setImageBitmap(bitmapStar);
            layoutAddr.addView(imgAddr);

            TextView txtAddr = new TextView(getActivity());
            FrameLayout.LayoutParams lp_addr_title = new FrameLayout.LayoutParams((int) (0.6 * activity.getScale()), LayoutParams.WRAP_CONTENT);
            txtAddr.setLayoutParams(lp_addr_title);
            txtAddr.setEllipsize(TextUtils.TruncateAt.END);
            txtAddr.setMaxLines(2);
            txtAddr.setPadding((int) (15 * scale), 0, (int) (15 * scale), (int) (5 * scale));
            txtAddr.setTextColor(Color.parseColor("#9b9b9b"));
            txtAddr.setTextSize(11 * activity.getZoomScale());
            txtAddr.setLineSpacing(0.1f,1.2f);
            txtAddr.setText(spot.getAddress());

            layoutAddr.addView(txtAddr);

            layoutInner.addView(layoutAddr);

            //telephone
            LinearLayout layoutTel = new LinearLayout(getActivity());
            FrameLayout.LayoutParams lp_tel = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutTel.setLayoutParams(lp_tel);

            layoutTel.setOrientation(LinearLayout.HORIZONTAL);

            ImageView imgTel = new ImageView(getActivity());
            bitmapStar = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "multi/multi_list_tel.png").getAbsolutePath());
            if (activity.getZoomScale() != 1.0f) {
                bitmapStar = CommonMethod.scaleBitmap(bitmapStar, bitmapStar.getWidth() * activity.getZoomScale(), bitmapStar.getHeight() * activity.getZoomScale());
            }

            FrameLayout.LayoutParams lp_btn_tel = new FrameLayout.LayoutParams(bitmapStar.getWidth(), bitmapStar.getHeight());
            imgTel.setLayoutParams(lp_btn_tel);
            imgTel.setImageBitmap(bitmapStar);
            layoutTel.addView(imgTel);

            TextView txtTel = new TextView(getActivity());
            FrameLayout.LayoutParams lp_tel_title = new FrameLayout.LayoutParams((int) (0.6 * activity.getScale()), LayoutParams.WRAP_CONTENT);
            txtTel.setLayoutParams(lp_tel_title);
            txtTel.setEllipsize(TextUtils.TruncateAt.END);
            txtTel.setSingleLine();
            txtTel.setPadding((int) (15 * scale), 0, (int) (15 * scale), (int) (10 * scale));
            txtTel.setTextColor(Color.parseColor("#9b9b9b"));
            txtTel.setTextSize(11 * activity.getZoomScale() / ((RootActivityImpl) activity).scaleFactor2);
            txtTel.setText(spot.getPhone());

            layoutTel.addView(txtTel);

            layoutInner.addView(layoutTel);

            //holiday
            LinearLayout layoutHoliday = new LinearLayout(getActivity());
            FrameLayout.LayoutParams lp_holiday = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutHoliday.setLayoutParams(lp_holiday);

            layoutHoliday.setOrientation(LinearLayout.HORIZONTAL);

            ImageView imgHoliday = new ImageView(getActivity());
            bitmapStar = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "multi/multi_list_holiday.png").getAbsolutePath());
            if (activity.getZoomScale() != 1.0f) {
                bitmapStar = CommonMethod.scaleBitmap(bitmapStar, bitmapStar.getWidth() * activity.getZoomScale(), bitmapStar.getHeight() * activity.getZoomScale());
            }

            FrameLayout.LayoutParams lp_btn_holiday = new FrameLayout.LayoutParams(bitmapStar.getWidth(), bitmapStar.getHeight());
            imgHoliday.setLayoutParams(lp_btn_holiday);
            imgHoliday.setImageBitmap(bitmapStar);
            layoutHoliday.addView(imgHoliday);

            TextView txtHoliday = new TextView(getActivity());
            FrameLayout.LayoutParams lp_holiday_title = new FrameLayout.LayoutParams((int) (0.6 * activity.getScale()), LayoutParams.WRAP_CONTENT);
            txtHoliday.setLayoutParams(lp_holiday_title);
            txtHoliday.setEllipsize(TextUtils.TruncateAt.END);
            txtHoliday.setSingleLine();
            txtHoliday.setPadding((int) (15 * scale), 0, (int) (15 * scale), (int) (10 * scale));
            txtHoliday.setTextColor(Color.parseColor("#9b9b9b"));
            txtHoliday.setTextSize(11 * activity.getZoomScale() / ((RootActivityImpl) activity).scaleFactor2);
            txtHoliday.setText(spot.getHoliday());

            layoutHoliday.addView(txtHoliday);

            layoutInner.addView(layoutHoliday);

            //inner frame end
            layoutBack.addView(layoutInner);

            layout_news.addView(layoutBack);

            // The bottom divider is read and scaled the same way as the top one, with width
            // activity.getScale().
            Bitmap lineBg = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_line.png").getAbsolutePath());
            if(activity.getZoomScale() != 1.0f){
                lineBg = CommonMethod.scaleBitmap(lineBg, activity.getScale(), lineBg.getHeight()*activity.getZoomScale());
            }

            ImageView line = new ImageView(getActivity());
            line.setImageBitmap(lineBg);
            line.setScaleType(ScaleType.FIT_XY);
            FrameLayout.LayoutParams lpLine = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(2 * scale));
            lpLine.gravity = Gravity.START|Gravity.TOP;
            line.setLayoutParams(lpLine);
            layout_news.addView(line);

            //lower frame
            View viewSpace = new View(getActivity());
            // A 10 * scale strip in the list background color separates this row from the next.
            FrameLayout.LayoutParams lp_space = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(10 * scale));
            viewSpace.setLayoutParams(lp_space);
            viewSpace.setBackgroundColor(Color.parseColor("#f3f0ea"));
            layout_news.addView(viewSpace);

            addView(layout_news);

            // Listeners are attached only when both stars exist, that is, when favorites are
            // enabled. Each lambda captures this bind's shop and views, and a rebind creates new
            // views with new listeners.
            if (imageStarOff != null && imageStarOn != null){
                ImageView finalImageStarOff = imageStarOff;
                ImageView finalImageStarOn = imageStarOn;
                imageStarOff.setOnClickListener(view -> {
                    onStarClickAdd(spot, finalImageStarOff, finalImageStarOn, view);
                });
            }

            if (imageStarOff != null && imageStarOn != null){
                ImageView first, second;
                first = imageStarOn;
                second = imageStarOff;
                // The remove handler gets the on star first and the off star second, matching
                // onStarClickRemove's parameter order.
                imageStarOn.setOnClickListener(view -> {
                    onStarClickRemove(spot, first, second, view);
                });
            }
            // A tap elsewhere on the row goes to openShopDetail, which sends nothing in category
            // mode.
            setOnClickListener(view -> {
                openShopDetail(spot, view);
            });

            setBackgroundColor(Color.WHITE);
            return this;
        }

        /**
         * Runs on the main thread, posted by the poll. Once the cached ids include the shop, it
         * sets favoriteDone (which ends the worker loop), closes the dialog and switches to the on
         * star. A miss changes nothing and leaves the next poll to check again.
         */
        private void checkFavoriteAdded(int spotId, ProgressDialog dialog, ImageView imageOff, ImageView imageOn) {
            if(RootActivityImpl.adCache.getFavoriteIds().contains(spotId)){
                favoriteDone = true;
                dialog.dismiss();
                imageOff.setVisibility(View.GONE);
                imageOn.setVisibility(View.VISIBLE);
            }
        }

        // Polls on the UI thread until the favorite change shows up (at most 100 times, 200 ms apart).
        private void pollFavoriteAdded(Handler handler, int spotId, ProgressDialog dialog, ImageView imageOff, ImageView imageOn) {
            // 100 tries at 200 ms each caps the wait at about 20 seconds. After that the dialog is
            // dismissed.
            for (int i = 0; i < 100; i++) {
                if (favoriteDone) break;
                handler.post(() -> checkFavoriteAdded(spotId, dialog, imageOff, imageOn));
                try { Thread.sleep(200); } catch (InterruptedException e) {}
            }
            if (!favoriteDone) handler.post(dialog::dismiss);
        }

        /**
         * Same check as checkFavoriteAdded, used by the add path when isMaxShopFlag is off.
         */
        private void checkFavoriteSaved(int spotId, ProgressDialog dialog, ImageView imageOff, ImageView imageOn) {
            if(RootActivityImpl.adCache.getFavoriteIds().contains(spotId)){
                favoriteDone = true;
                dialog.dismiss();
                imageOff.setVisibility(View.GONE);
                imageOn.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Worker loop for that path. It posts a check every 200 ms, stops once favoriteDone is
         * true, and after 100 tries posts a final dismiss.
         */
        private void pollFavoriteSaved(Handler handler, int spotId, ProgressDialog dialog, ImageView imageOff, ImageView imageOn) {
            for (int i = 0; i < 100; i++) {
                if (favoriteDone) break;
                handler.post(() -> checkFavoriteSaved(spotId, dialog, imageOff, imageOn));
                try { Thread.sleep(200); } catch (InterruptedException e) {}
            }
            if (!favoriteDone) handler.post(dialog::dismiss);
        }

        /**
         * In category mode the id is appended to the AppSettings string right away, so "12," plus
         * shop 34 becomes "12,34,". Otherwise a FAVORITE_CHANGE request goes through
         * callback.navigateTo, a progress dialog that cannot be cancelled is shown, and a worker
         * thread polls adCache until the id appears. With isMaxShopFlag set, an add is accepted
         * only while nothing is stored yet; otherwise showMaxFavoriteDialog appears.
         */
        private void onStarClickAdd(ShopItem2 spot, ImageView imageStarOff, ImageView imageStarOn, View v) {
            if(fromCategory){
                if(activity.isMaxShopFlag){
                    String load_favorite = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteString(activity.appId);
                    // Only an empty store accepts an id here, so this path keeps at most one
                    // favorite. The written string still ends with a comma.
                    if(load_favorite.length() < 1){
                        String add_id = load_favorite + spot.getId() + ",";
                        AppSettings.getInstance(activity.getApplicationContext()).setFavoriteString(activity.appId, add_id);
                        imageStarOff.setVisibility(View.GONE);
                        imageStarOn.setVisibility(View.VISIBLE);
                    }
                    else{ showMaxFavoriteDialog(); }
                }
                else{
                    int spotId = spot.getId();
                    String load_favorite = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteString(activity.appId);
                    String add_id = load_favorite + spotId + ",";

                    AppSettings.getInstance(activity.getApplicationContext()).setFavoriteString(activity.appId, add_id);
                    imageStarOff.setVisibility(View.GONE);
                    imageStarOn.setVisibility(View.VISIBLE);
                }
            }
            else{
                if(activity.isMaxShopFlag){
                    String load_favorite = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteString(activity.appId);
                    // Here both the local string and the cached favorites must be empty before the
                    // request is sent.
                    if(load_favorite.length() < 1 && RootActivityImpl.adCache.getFavorites().size() < 1){
                        // new Handler() binds to the current thread's looper, which is the main
                        // thread for a click, so checks posted from the worker run where views may
                        // be changed.
                        Handler handler = new Handler();
                        final String message = (resources.getString(R.string.dialog_load_message));
                        final ProgressDialog dialog = new ProgressDialog(getActivity());
                        dialog.setMessage(message);
                        dialog.setIndeterminate(false);
                        dialog.setCancelable(false);
                        dialog.show();

                        Bundle notistyData = new Bundle();
                        notistyData.putBoolean("FAVORITE_REGIST", true);
                        int spotId = spot.getId();
                        notistyData.putInt("FAVORITE_ID", spotId);
                        callback.navigateTo(tag, "FAVORITE_CHANGE", notistyData);
                        // favoriteDone is shared by all rows and reset before the worker starts,
                        // so the loop cannot stop early on an earlier request's result.
                        favoriteDone = false;

                        new Thread(() -> {
                            pollFavoriteAdded(handler, spotId, dialog, imageStarOff, imageStarOn);
                        }).start();
                    }
                    else{ showMaxFavoriteDialog(); }
                }
                else{
                    Handler handler = new Handler();
                    final String message = (resources.getString(R.string.dialog_load_message));
                    final ProgressDialog dialog = new ProgressDialog(getActivity());
                    dialog.setMessage(message);
                    dialog.setIndeterminate(false);
                    dialog.setCancelable(false);
                    dialog.show();

                    Bundle notistyData = new Bundle();
                    notistyData.putBoolean("FAVORITE_REGIST", true);
                    int spotId = spot.getId();
                    notistyData.putInt("FAVORITE_ID", spotId);
                    callback.navigateTo(tag, "FAVORITE_CHANGE", notistyData);
                    favoriteDone = false;

                    new Thread(() -> {
                        pollFavoriteSaved(handler, spotId, dialog, imageStarOff, imageStarOn);
                    }).start();
                }
            }
        }

        /**
         * Runs on the main thread. Once the id is gone from the cached favorites, the
         * favorites-stack list drops that shop through filterOutShop, other lists switch back to
         * the off star, and the dialog closes.
         */
        private void checkFavoriteRemoved(int spotId, ImageView imageOn, ImageView imageOff, ProgressDialog dialog) {
            if(!RootActivityImpl.adCache.getFavoriteIds().contains(spotId)){
                if (usingFavoriteStack) {
                    filterOutShop(spotId);
                    favoriteDone = true;
                } else {
                    imageOn.setVisibility(View.GONE);
                    imageOff.setVisibility(View.VISIBLE);
                }
                dialog.dismiss();
            }
        }

        /**
         * Same 200 ms, 100-try loop as the add path, posting checkFavoriteRemoved each round.
         */
        private void pollFavoriteRemoved(Handler handler, int spotId, ImageView imageOn, ImageView imageOff, ProgressDialog dialog) {
            for (int i = 0; i < 100; i++) {
                if (favoriteDone) break;
                handler.post(() -> checkFavoriteRemoved(spotId, imageOn, imageOff, dialog));
                try { Thread.sleep(200); } catch (InterruptedException e) {}
            }
            if (!favoriteDone) handler.post(dialog::dismiss);
        }

        /**
         * Category mode rewrites the AppSettings string without the id, so "12,34,56," minus 34
         * gives "12,56,"; it then removes the row for the local favorites list or switches the
         * stars. Other modes send FAVORITE_CHANGE with FAVORITE_REGIST false, also strip the local
         * string when isMaxShopFlag is set, and poll until the id disappears.
         */
        private void onStarClickRemove(ShopItem2 spot, ImageView imageStarOn, ImageView imageStarOff, View v) {
            if(fromCategory){
                int spotId = spot.getId();

                String load_favorite = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteString(activity.appId);
                List favoriteList = new ArrayList<>(Arrays.asList(load_favorite.split(",")));
                for(int i = 0; i < favoriteList.size(); i++){
                    if(((String)favoriteList.get(i)).equals(String.valueOf(spotId))){
                        favoriteList.remove(i);
                    }
                }
                StringBuilder newList = new StringBuilder();
                for(int i = 0; i < favoriteList.size(); i++){
                    newList.append((String) favoriteList.get(i));
                    newList.append(",");
                }
                AppSettings.getInstance(activity.getApplicationContext()).setFavoriteString(activity.appId, newList.toString());

                if (usingFavoriteList) {
                    removeShopFromList(spotId);
                } else {
                    imageStarOn.setVisibility(View.GONE);
                    imageStarOff.setVisibility(View.VISIBLE);
                }
            }
            else{
                Handler handler = new Handler();
                final String message = (resources.getString(R.string.dialog_load_message));
                final ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setMessage(message);
                dialog.setIndeterminate(false);
                dialog.setCancelable(false);
                dialog.show();

                Bundle notistyData = new Bundle();
                notistyData.putBoolean("FAVORITE_REGIST", false);
                int spotId = spot.getId();
                if(activity.isMaxShopFlag) {removeFavoriteId(spotId);
                }
                notistyData.putInt("FAVORITE_ID", spotId);
                callback.navigateTo(tag, "FAVORITE_CHANGE", notistyData);
                favoriteDone = false;

                new Thread(() -> {
                    pollFavoriteRemoved(handler, spotId, imageStarOn, imageStarOff, dialog);
                }).start();
            }

        }

        /**
         * Sends the shop id with is_from_shop true to the move_access destination. In category
         * mode the bundle is built but not sent.
         */
        private void openShopDetail(ShopItem2 spot, View v) {
            Bundle notistyData = new Bundle();
            notistyData.putInt("shop_id", spot.getId());
            notistyData.putBoolean("is_from_shop", true);
            if (!fromCategory) {
                callback.navigateTo(tag, "move_access", notistyData);
            }
        }

        /**
         * The "maintenance" key is checked first and navigates there whatever this row requested.
         * Results for another id, null bitmaps and arrivals while paused are dropped. A kept
         * bitmap is stored and shrunk on a new thread by run.
         */
        @Override
        public void onImageLoaded(Bitmap loaded, String key) {
            if (key.equals("maintenance")) {
                callback.navigateTo(tag, "maintenance", null);
                return;
            }
            if (!key.equals(requestedId)) {
                return;
            }
            if (loaded == null) {
                return;
            }
            if (paused) {
                return;
            }
            this.bitmap = loaded;
            new Thread(this).start();
        }

        // Shrinks the loaded image off the UI thread, then shows it.
        @Override
        public void run() {
            // The target side is (int)(getScale() * 0.281), and the ratio fits the image inside
            // that square while keeping its shape. getScale() 1080 gives 303, so a 600 x 400 image
            // gets ratio 0.505 and becomes about 303 x 202. A zero ratio, when the side truncates
            // to 0, keeps the original. Exceptions are swallowed and leave the current image.
            try {
                float scaleforImage = (int) (activity.getScale() * 0.281);
                float ratio = Math.min(scaleforImage / bitmap.getWidth(), scaleforImage / bitmap.getHeight());
                if (ratio != 0f) {
                    Bitmap source = bitmap;
                    bitmap = CommonMethod.scaleBitmap(source, source.getWidth() * ratio, bitmap.getHeight() * ratio);
                }
                // Views may only be changed on the main thread, so the result is posted through
                // the main looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (thumbnail != null) {
                        thumbnail.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception e) {
            }
        }

    }

    /**
     * Filters the fragment list through a copy, because the list is cleared and refilled in place,
     * then hands it to the adapter. Every entry with the given id is removed.
     */
    private void removeShopFromList(int spotId) {
        final List shopsNew = new ArrayList<>(shops);
        shops.clear();
        for (int i = 0; i < shopsNew.size(); i++) {
            if (((ShopItem2) shopsNew.get(i)).getId() != spotId){
                shops.add(shopsNew.get(i));
            }
        }
        adapter.setShops(shops);
    }

    /**
     * Strips the id from the AppSettings favorite string and rewrites it with trailing commas. An
     * empty stored string is left as it is. Matching is on whole text pieces, so "34" matches shop
     * 34 but not 340.
     */
    private void removeFavoriteId(int spotId) {
        String load_favorite = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteString(activity.appId);
        if (load_favorite.length() < 1){
            return;
        }
        List favoriteList = new ArrayList<>(Arrays.asList(load_favorite.split(",")));
        for(int i = 0; i < favoriteList.size(); i++){
            if(((String)favoriteList.get(i)).equals(String.valueOf(spotId))){
                favoriteList.remove(i);
            }
        }
        StringBuilder newList = new StringBuilder();
        for(int i = 0; i < favoriteList.size(); i++){
            newList.append((String) favoriteList.get(i));
            newList.append(",");
        }
        AppSettings.getInstance(activity.getApplicationContext()).setFavoriteString(activity.appId, newList.toString());
    }

    /**
     * Pairs a loader key with the ImageView that should show the result. The fragment queue looks
     * targets up by key.
     */
    private class ImageTarget {
        String key;
        ImageView imageView;

        public ImageTarget(String key, ImageView imageView) {
            this.key = key;
            this.imageView = imageView;
        }
    }

    /**
     * Written on the main thread by the check methods and read by the polling worker threads. Each
     * star request resets it to false before its worker starts.
     */
    boolean favoriteDone = false;

    /**
     * Failed attempts for the image at the head of pendingImages. At 5, loadNextImage drops that
     * head.
     */
    public int retryCount = 0;

    /**
     * Empties the queue and zeroes the retry count. It runs before a list is rebuilt and when a
     * load finishes while paused.
     */
    private void resetImageQueue() {
        pendingImages.clear();
        retryCount = 0;
    }

    /**
     * FIFO of ImageTarget entries. Only the first entry is requested at a time.
     */
    private ArrayList pendingImages = new ArrayList<>();

    /**
     * Linear search that returns the first target whose key equals the given one, or null when
     * none matches.
     */
    private ImageTarget findImageTarget(String key) {
        for (int i = 0; i < pendingImages.size(); i++) {
            if (((ImageTarget)pendingImages.get(i)).key.equals(key)) {
                return (ImageTarget)pendingImages.get(i);
            }
        }
        return null;
    }

    /**
     * Creates a loader that reports to the fragment, not to a row, and requests the head of the
     * queue with the same URL rule as buildRow. Once retryCount reaches 5 the head is discarded
     * and the next entry is tried. Exceptions are swallowed, so a failure here halts the chain
     * until the next call.
     */
    private void loadNextImage() {
        // たくさんの画像を一度に読み込んでしまわないように、
        // 一枚づつ読み込んで失敗したらもう一度試す。
        if (paused) {return;}
        try {
            PalletImageLoader imageLoader = new PalletImageLoader(getActivity());
            imageLoader.setCallback(this);

            if (retryCount >= 5) {
                pendingImages.remove(0);
                retryCount = 0;
            }

            if (pendingImages.size() <= 0) { return; }

            ImageTarget target = (ImageTarget) pendingImages.get(0);

            String url = "";
            url = target.key;
            if(!activity.getString(R.string.use_image_v2023_api).equals("1")){
                url = "id=" + target.key;
            }
            imageLoader.loadImage(getActivity(), url, target.key);
        } catch (Exception e) {

        }
    }

    /**
     * Keys not in the queue are ignored. The image is shrunk with the same square-fit rule as the
     * row's run, but on the calling thread, and then shown. When paused, the whole queue is
     * cleared and the chain stops; otherwise the finished target is removed and the next is
     * requested. Any exception, such as a null bitmap failing at getWidth, counts as a retry of
     * the same head.
     */
    @Override
    public void onImageLoaded(final Bitmap bitmap, final String key) {
        final ImageTarget target = findImageTarget(key);
        if (target == null) { return; }
        ImageView imgview = target.imageView;
        try {
            float scaleforImage = (int) (0.281 * activity.getScale());
            float ratio = scaleforImage / bitmap.getWidth();
            ratio = Math.min(ratio, scaleforImage / bitmap.getHeight());
            Bitmap bitmapShrink = bitmap;
            if (ratio != 0f) {
                bitmapShrink = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * ratio, bitmap.getHeight() * ratio);
            }

            if(imgview != null) {
                imgview.setImageBitmap(bitmapShrink);
            }
            if (paused) { resetImageQueue(); return;}
            pendingImages.remove(target);
            loadNextImage();
        } catch (Exception e) {
            retryCount++;
            loadNextImage();
        }
    }

    /**
     * Reads CategoryToShop and TYPE_SEARCH, falling back to false and "" when there are no
     * arguments. It sets the activity flags and turns the loading dialog on; buildLayoutAndShow
     * turns it off after the delayed build.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // tag identifies this screen as the sender in every navigateTo call and as the log tag in
        // run.
        this.tag = "ShopFragment";

        Bundle arguments = this.getArguments();
        if(arguments != null) {
            this.fromCategory = arguments.getBoolean("CategoryToShop");
            this.searchType = arguments.getString("TYPE_SEARCH", "");
        } else{
            this.fromCategory = false;
            this.searchType = "";
        }

        this.activity = (RootActivityImpl)getActivity();
        this.activity.isReadyFlag = false;
        this.activity.barcodeMode = true;
        this.activity.clearPendingFlag();

        applyFromCategoryFlag();

        resources = getActivity().getResources();

        this.activity.setLoadingDialog(true);

    }

    /**
     * A kept rootView is returned and its list refreshed 400 ms later from a worker thread. A new
     * view is inflated and filled 300 ms later through run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootViewのデフォルト表示の拾い。再表示時は新規生成しない。
        if (this.rootView != null) {
            // ViewのParentが不明なのでこのViewを削除
            ViewGroup parent = (ViewGroup) rootView.getParent();

            // A View that has a parent cannot be added to another container, so it is detached
            // before the framework attaches it again.
            if (parent != null) {
                parent.removeView(rootView);
            }

            new Thread(() -> refreshLater()).start();

            return this.rootView;
        }

        // When no view is kept, one is inflated, also when restored from saved state.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_shop, container, false);
            this.rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
            new Thread(this).start();

        }

        return rootView;

    }

    @Override
    public void onDestroy() {

        // Clearing the kept view makes a later creation inflate a new one. System.gc only asks for
        // a collection.
        if(this.rootView != null){
            this.rootView = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // paused is set here and cleared in onStart and onResume. The image callbacks check it to stop work.
        paused = true;
    }

    /**
     * Restores the navigation icons. A leftNavigation or rightNavigation value of 0 or more
     * selects that side's icon and action; otherwise the fixed states 1 and 2 apply, the right one
     * only outside category mode. Content visibility follows fromCategory and contentHidden, and
     * map searches refresh the location and the spot distances.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (activity != null) {
            activity.clearPendingFlag();

            NavigationFragment homeFragment = activity.homeFragment;
            if (homeFragment != null) {
                if (this.leftNavigation >= 0) {
                    homeFragment.setSideIcon(this.leftNavigation, 0);
                    homeFragment.setSideClickAction(this.leftNavigation, 0);
                }else {
                    homeFragment.setLeftIconState(1);
                    homeFragment.setLeftClickListener(1);
                }

                if (this.rightNavigation >= 0) {
                    homeFragment.setSideIcon(this.rightNavigation, 1);
                    homeFragment.setSideClickAction(this.rightNavigation, 1);
                } else if (!fromCategory) {
                    homeFragment.setRightIconState(2);
                    homeFragment.setRightClickListener(2);
                }
            }

            if (this.fromCategory){
                activity.setContentFragmentVisible(false);
            }else {
                if(activity.contentFragment!= null) {
                    activity.setContentFragmentVisible(true);
                    if (activity.contentHidden) {
                        activity.setContentFragmentVisible(false);
                    }
                }
            }

            if (this.searchType.equals("search_map")) {
                activity.updateLocation();
                activity.refreshSpotDistances();
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        paused = false;
    }

    /**
     * Started from onCreateView on a worker thread. It sleeps 300 ms, then posts
     * buildLayoutAndShow to the main thread, because views may be touched only there. Failures are
     * logged through the Sentry logcat adapter.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(300);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> buildLayoutAndShow());
        } catch (Exception e) {
            SentryLogcatAdapter.e(tag, "Exception occurred:", e);
        }
    }

    /**
     * Builds the list first, then hides the loading dialog shown in onCreate, so the dialog covers
     * the whole build.
     */
    private void buildLayoutAndShow() {
        buildLayout();
        this.activity.setLoadingDialog(false);
    }

    /**
     * Waits 400 ms on the worker thread before refreshShops runs on the main thread. An
     * interruption or any other exception skips the refresh silently.
     */
    private void refreshLater() {
        try {
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                refreshShops();
            });
        } catch (Exception e) {
        }
    }

    /**
     * Set when the list is built from the cached favorite ids. checkFavoriteRemoved then rebuilds
     * the list instead of switching stars.
     */
    public boolean usingFavoriteStack = false;
    /**
     * Set by buildLayout when the list comes from the local favorite string. onStarClickRemove
     * then removes the row instead of switching stars.
     */
    private boolean usingFavoriteList = false;

    /**
     * Requires getArguments() to be non-null. Sets the header, creates the RecyclerView and
     * adapter, chooses the shops, starts the image chain and adds the list to news_frame.
     */
    private void buildLayout() {
        float scale = activity.getDensity();
        scale *= activity.getZoomScale();
        ScrollView scrollView = rootView.findViewById(R.id.scrollView1);

        FrameLayout frame = scrollView.findViewById(R.id.news_frame);
        Bundle arguments = getArguments();
        this.categoryId = arguments.getInt("CATEGORY_ID");
        this.categoryShop = arguments.getString("CATEGORY_SHOP");

        TextView textViewCom = rootView.findViewById(R.id.titlecate);


        // Category lists get a size-20 header with the given name. Map searches use size 14 and a
        // fixed resource string.
        if(searchType.equals("search_map") == false){
            this.categoryId = arguments.getInt("CATEGORY_ID");
            this.categoryShop = arguments.getString("CATEGORY_SHOP");
            LinearLayout.LayoutParams lp_txt_title = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(100 * scale));
            lp_txt_title.topMargin = (int)(5 * scale);
            textViewCom.setLayoutParams(lp_txt_title);
            textViewCom.setText(categoryShop);
            textViewCom.setBackgroundColor(Color.WHITE);
            textViewCom.setGravity(Gravity.CENTER_VERTICAL);
            textViewCom.setPadding((int)(10 * scale), (int)(10 * scale), (int)(15 * scale), (int)(15 * scale));
            textViewCom.setSingleLine();
            textViewCom.setTextColor(Color.rgb(64, 64, 64));
            textViewCom.setTextSize(20 * activity.getZoomScale() );
        }else{
            this.categoryShop = getString(R.string.category_shop);
            LinearLayout.LayoutParams lp_txt_title = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(100 * scale));
            lp_txt_title.topMargin = (int)(5 * scale);
            textViewCom.setLayoutParams(lp_txt_title);
            textViewCom.setText(categoryShop);
            textViewCom.setBackgroundColor(Color.WHITE);
            textViewCom.setGravity(Gravity.CENTER_VERTICAL);
            textViewCom.setPadding((int)(10 * scale), (int)(10 * scale), (int)(15 * scale), (int)(15 * scale));
            textViewCom.setSingleLine();
            textViewCom.setTextColor(Color.rgb(64, 64, 64));
            textViewCom.setTextSize(14 * activity.getZoomScale());
        }

        this.allShops = RootActivityImpl.categoryData.getShopList();
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ShopAdapter();
        recyclerView.setAdapter(adapter);

        resetImageQueue();
        shops = new ArrayList<>();

        // A negative CATEGORY_ID means favorites. getInt returns 0 when the key is missing, which
        // falls through to the category filter.
        if(this.categoryId < 0){
            if(fromCategory){
                String load_favorite = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteString(activity.appId);
                // Ids are matched as text against the split string: "5,9," lists shops 5 and 9 in
                // allShops order.
                List favoriteList = new ArrayList<>(Arrays.asList(load_favorite.split(",")));
                usingFavoriteList = true;
                for(int i = 0; i < allShops.size(); i++){
                    if(favoriteList.contains(String.valueOf(((ShopItem2) RootActivityImpl.categoryData.getShopList().get(i)).getId()))){
                        shops.add(allShops.get(i));
                    }
                }
            }
            else{
                if(RootActivityImpl.adCache.getFavoriteIds() != null && RootActivityImpl.adCache.getFavoriteIds().size() != 0){
                    usingFavoriteStack = true;
                    // Cached ids are walked from last to first, so ids [5, 9, 2] list shops 2, 9,
                    // 5. An id with no matching shop adds nothing, and a null or empty cache
                    // leaves the list empty.
                    for(int i = RootActivityImpl.adCache.getFavoriteIds().size()-1; i >= 0; i--){
                        for(int j = 0; j < allShops.size(); j++){
                            if(allShops.get(j).getId() == ((Integer) RootActivityImpl.adCache.getFavoriteIds().get(i)).intValue()){
                                shops.add(allShops.get(j));
                            }
                        }
                    }
                }
            }
        }
        else{
            if(searchType.equals("search_map")){

                // Map searches list every shop in allShops order, with no filtering.
                for(int i = 0; i < allShops.size(); i++){
                    shops.add(allShops.get(i));
                }
            }
            else{
                for(int i = 0; i < allShops.size(); i++){
                    // A category list keeps only shops whose category id equals categoryId.
                    if(allShops.get(i).getCategoryId() == categoryId){
                        shops.add(allShops.get(i));
                    }
                }
            }
        }
        adapter.setShops(shops);
        loadNextImage();

        FrameLayout.LayoutParams lp_recycler = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        lp_recycler.gravity = Gravity.TOP;
        // Outside category mode the list keeps a bottom margin of 108 * scale, e.g. 324 pixels at
        // scale 3.
        if(fromCategory) {
            lp_recycler.bottomMargin = 0;
        }
        else {
            lp_recycler.bottomMargin = (int) (108 * scale);
        }
        recyclerView.setLayoutParams(lp_recycler);
        frame.addView(recyclerView);


    }

    /**
     * Rebuilds the favorites-stack list from the cached ids in the same reverse order as
     * buildLayout, leaves out the given id, and passes the result to the adapter. getFavoriteIds()
     * must be non-null here.
     */
    public void filterOutShop(int shopIdToRemove) {
        shops.clear();
        for(int i = RootActivityImpl.adCache.getFavoriteIds().size()-1; i >= 0; i--){

            for(int j = 0; j < allShops.size(); j++){
                if (allShops.get(j).getId() == ((Integer) RootActivityImpl.adCache.getFavoriteIds().get(i)).intValue() && allShops.get(j).getId() != shopIdToRemove){
                    shops.add(allShops.get(j));
                }
            }
        }
        adapter.setShops(shops);
    }

    /**
     * Shows the limit message from resources. The OK button has no listener, so it only closes the
     * dialog.
     */
    public void showMaxFavoriteDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setMessage(resources.getString(R.string.set_max_text_shop_favorite));
        dialog.setPositiveButton("OK", null);
        dialog.show();
    }

    /**
     * Repeats buildLayout's shop selection on the existing adapter, using a fresh categoryData
     * list, so favorite changes made while the view was away appear. usingFavoriteStack is set
     * here as in buildLayout; usingFavoriteList is left unchanged.
     */
    private void refreshShops() {
        resetImageQueue();
        shops.clear();

        allShops = RootActivityImpl.categoryData.getShopList();
        if(this.categoryId < 0){
            if(fromCategory){
                String load_favorite = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteString(activity.appId);
                List favoriteList = new ArrayList<>(Arrays.asList(load_favorite.split(",")));
                for(int i = 0; i < allShops.size(); i++){
                    if(favoriteList.contains(String.valueOf(((ShopItem2) RootActivityImpl.categoryData.getShopList().get(i)).getId()))){
                        shops.add(allShops.get(i));
                    }
                }
            }
            else{
                if(RootActivityImpl.adCache.getFavoriteIds() != null && RootActivityImpl.adCache.getFavoriteIds().size() != 0){
                    usingFavoriteStack = true;
                    for(int i = RootActivityImpl.adCache.getFavoriteIds().size()-1; i >= 0; i--){
                        for(int j = 0; j < allShops.size(); j++){
                            if(allShops.get(j).getId() == ((Integer) RootActivityImpl.adCache.getFavoriteIds().get(i)).intValue()){
                                shops.add(allShops.get(j));
                            }
                        }
                    }
                }
            }
        }
        else{
            if(searchType.equals("search_map")){

                for(int i = 0; i < allShops.size(); i++){
                    shops.add(allShops.get(i));
                }
            }
            else{
                for(int i = 0; i < allShops.size(); i++){
                    if(allShops.get(i).getCategoryId() == categoryId){
                        shops.add(allShops.get(i));
                    }
                }
            }
        }

        adapter.setShops(shops);
        // The navigation is shown only when both the activity and its homeFragment exist.
        if (activity != null && activity.homeFragment != null) {
            activity.setNavigationVisible(true);
        }
        // The image queue was reset above, so this starts the chain from its head.
        loadNextImage();

    }

}
