/*
 * Binds a list of ShopInfo entries into swipeable RecyclerView rows and lays out every child view
 * in code rather than from layout XML. onCreateViewHolder must run before any bind, because it
 * sets the context, activity, resources, display metrics and stored favourites that bindItem
 * reads. bindItem computes a per-dp pixel unit, then stacks the text, code, distance, button and
 * category views with a running top offset. Views that depend on line counts are moved again in
 * posted runnables once layout has happened. A Handler-driven runnable fills the unread badge
 * after the activity reports that everything is loaded. Taps either navigate through the activity
 * or ask it to show a delete dialog.
 */
package app.shopedit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;

import app.settings.AppCommonData;
import app.settings.ShopInfo;
import app.settings.UserResource;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import navigation.NavigationButton;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import com.google.gson.reflect.TypeToken;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * Each row's SwipeLayout is registered with the swipe library through mItemManger at the end of
 * bindItem.
 */
public class FavouriteShopAdapter extends RecyclerSwipeAdapter {
    /**
     * Backing list for the rows; each element is cast to ShopInfo in bindItem.
     */
    private List shops; // shops list
    private Resources resources;
    RootActivityImpl activity;
    private Context context;
    DisplayMetrics displayMetrics;
    /**
     * Pixels per dip divided by activity.scaleFactor2, truncated to int and recomputed on every
     * bind; all margins and paddings below are multiples of it.
     */
    int dp;
    /**
     * Favourite shops parsed from stored JSON in onCreateViewHolder; read by the click handlers to
     * decide the REGISTER flag.
     */
    List favourites = null;
    /**
     * Shared by every row, so while one navigateTo call is running, taps on any row are ignored.
     */
    public boolean isClicking = false;
    /**
     * Running vertical offset reused by each bind; it is reset twice within bindItem to restart
     * stacking.
     */
    int currentTop = 0;

    // constructor
    public FavouriteShopAdapter(List shops) {
        this.shops = shops;
    }

    /**
     * Reports whether the drawer menu stored for appId holds a button whose move type matches the
     * kind: STAMP, HISTORY, NEWS, COUPON or TICKET. STAMP also accepts MOVE_M3M, and NEWS also
     * accepts MOVE_M5M. The result is false when the activity, its footerManager or the slide menu
     * contents are null, when the JSON parses to null, or when the kind is any other string. It
     * writes appId into activity.appId on every call that gets past the first check. The JSON is
     * parsed again on each call.
     */
    private boolean hasNavigationEntry(String type, String appId) {
        boolean hasEntry = false;
        if (this.activity == null || this.activity.footerManager == null || this.activity.footerManager.getmSlideMenuContents() == null) {
            return hasEntry;
        }
        Gson gson = new Gson();
        String json = AppSettings.getInstance(this.context).getMenuJson(appId);
        // Gson needs the TypeToken to keep the element type List<String>; a plain List.class would
        // lose it.
        List<String> listMenu = (List) gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
        this.activity.appId = appId;
        if (listMenu == null) {
            return hasEntry;
        }
        for (String menu: listMenu) {
            // Entries are skipped, not counted, when the application context is null.
            if (context.getApplicationContext() == null) continue;

            NavigationButton slideButton = new NavigationButton(context);
            // A button is configured for the navigation drawer only so that its move field can be
            // compared; it is never added to a view.
            slideButton.configure(menu, NavigationButton.NavigationArea.NAVIGATION_DRAWER, false);

            if (type.equals("STAMP") && (slideButton.move == NavigationButton.MoveType.MOVE_STAMP || slideButton.move == NavigationButton.MoveType.MOVE_M3M)) {
                hasEntry = true;
                break;
            }

            if (type.equals("HISTORY") && slideButton.move == NavigationButton.MoveType.MOVE_HISTORY) {
                hasEntry = true;
                break;
            }

            if (type.equals("NEWS") && (slideButton.move == NavigationButton.MoveType.MOVE_NEWS || slideButton.move == NavigationButton.MoveType.MOVE_M5M)) {
                hasEntry = true;
                break;
            }

            if (type.equals("COUPON") && slideButton.move == NavigationButton.MoveType.MOVE_COUPON) {
                hasEntry = true;
                break;
            }

            if (type.equals("TICKET") && slideButton.move == NavigationButton.MoveType.MOVE_TICKET) {
                hasEntry = true;
                break;
            }
        }

        return hasEntry;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Tells the swipe library which view in each row is the SwipeLayout.
        return R.id.swipe_layout;
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    /**
     * Fills one row in a fixed order. The dp value comes first, because every margin uses it.
     * currentTop is advanced as views are placed, so the order of these sections sets the layout.
     * Views whose position depends on wrapped text are adjusted later in posted runnables.
     */
    public void bindItem(final ShopViewHolder holder, final int position) {
        final ShopInfo shop = (ShopInfo) shops.get(position);
        // Example: density 3.0 and scaleFactor2 1.5 give 3.0 / 1.5 = 2 px per unit. A quotient
        // below 1 truncates to 0, and every dp-based margin then becomes 0.
        dp = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.scaleFactor2);

        /*****************************************************************************
         * List frame row layout
         *****************************************************************************/
        FrameLayout.LayoutParams frameParms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.listShopFrameRow.setLayoutParams(frameParms);

        /*****************************************************************************
         * List frame layout
         *****************************************************************************/
        FrameLayout.LayoutParams frameLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParam.topMargin = dp * 5;
        holder.listShopFrame.setLayoutParams(frameLayoutParam);
        // Opens the shop details screen. REGISTER is true only when a stored favourite has the
        // same shop code; the loop stops at the first match.
        holder.listShopFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isClicking) {
                    // The flag is set and cleared around a synchronous navigateTo, which blocks
                    // re-entry during that call only.
                    isClicking = true;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHOP", shop);
                    bundle.putBoolean("REGISTER", false);
                    bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                    bundle.putInt("APP_ID", shop.getAppId());
                    if (favourites != null && !favourites.equals("")) {
                        for (int i = 0; i < favourites.size(); i ++) {
                            if (shop.getShopCode().equals(((ShopInfo)favourites.get(i)).getShopCode())) {
                                bundle.putBoolean("REGISTER", true);
                                break;
                            }
                        }
                    }
                    activity.navigateTo(FavouriteShopAdapter.class.getSimpleName(), "move_shop_details_apple_car", bundle);
                    isClicking = false;
                }
            }
        });

        /*****************************************************************************
         * Shop info frame layout
         *****************************************************************************/
        FrameLayout.LayoutParams frameParam5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParam5.gravity = Gravity.LEFT;
        frameParam5.setMargins(dp * 10, dp * 5, dp * 10, dp * 5);
        holder.frameIcon.setLayoutParams(frameParam5);

        Bitmap bmpImage;
        // Placeholder shown when the shop has no image URL; loaded on every bind and scaled by
        // zoom below.
        bmpImage = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "news/news_list_no_img.png").getAbsolutePath());
        if (activity.getZoomScale() != 1) {
            // Scales both sides by the zoom factor, e.g. a 40x20 bitmap at zoom 1.5 becomes 60x30.
            bmpImage = CommonMethod.scaleBitmap(bmpImage, bmpImage.getWidth() * activity.getZoomScale(), bmpImage.getHeight() * activity.getZoomScale());
        }
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.gravity = Gravity.CENTER;
        holder.imgShop.setLayoutParams(layoutParam);
        if (!shop.getImageUrl().equals("")) {
            // Builds a Basic Authorization value from "userId:userPass". NO_WRAP keeps a line
            // break out of the header.
            String encoding = Base64.encodeToString((AppCommonData.getInstance().getUserId() + ":" + AppCommonData.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);
            String url = shop.getImageUrl();
            LazyHeaders headers = new LazyHeaders.Builder()
                    .addHeader("Authorization", "Basic " + encoding)
                    .build();
            GlideUrl target = new GlideUrl(url, headers);

            com.bumptech.glide.RequestBuilder builder = com.bumptech.glide.Glide.with(context).load(target);
            // skipMemoryCache makes Glide bypass its in-memory cache for this request.
            com.bumptech.glide.RequestBuilder builder2 = (com.bumptech.glide.RequestBuilder) builder.skipMemoryCache(true);
            // Requests a square image of (int)(scale * 0.24) pixels each side; with scale 1080
            // that is 259 px.
            com.bumptech.glide.RequestBuilder builder3 = (com.bumptech.glide.RequestBuilder) builder2.override((int) (activity.getScale() * 0.24 ), (int) (activity.getScale() * 0.24));
            builder3.into(holder.imgShop);
        } else {
            // Cancels any Glide request still bound to this recycled view, so an earlier shop's
            // image cannot arrive after the placeholder is set.
            com.bumptech.glide.Glide.with(context).clear(holder.imgShop);
            holder.imgShop.setImageBitmap(bmpImage);
        }
        // Same navigation as the row tap; this loop runs through all favourites without breaking,
        // which gives the same REGISTER result.
        holder.imgShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isClicking) {
                    isClicking = true;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHOP", shop);
                    bundle.putBoolean("REGISTER", false);
                    bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                    bundle.putInt("APP_ID", shop.getAppId());
                    if (favourites != null && !favourites.equals("")) {
                        for (int i = 0; i < favourites.size(); i ++) {
                            if (shop.getShopCode().equals(((ShopInfo)favourites.get(i)).getShopCode())) {
                                bundle.putBoolean("REGISTER", true);
                            }
                        }
                    }
                    activity.navigateTo(FavouriteShopAdapter.class.getSimpleName(), "move_shop_details_apple_car", bundle);
                    isClicking = false;
                }
            }
        });

        // The Handler attaches to the looper of the thread running bind, so the badge runnable and
        // its reposts run on that thread.
        final Handler handler = new Handler();
        // The latest runnable is stored on the holder as a token; when the holder is rebound, a
        // new runnable replaces it and older ones stop at the identity check.
        holder.badgeRunnable = new Runnable() {
            @Override
            public void run() {
                if (holder.badgeRunnable != this) {
                    return;
                }
                // Polls every 200 ms until activity.allLoaded is true, then computes the badge
                // once.
                if (activity.allLoaded) {
                    String appId = AppSettings.getInstance(context).getUserId(String.valueOf(shop.getAppId()));
                    String strAppId = String.valueOf(shop.getAppId());
                    int newsCount = 0;
                    UserResource user = RootActivityImpl.dataStore.findByUserId(appId);
                    if (user != null) {
                        // Counts only the kinds that have an entry in this app's drawer menu.
                        // Example: 2 coupons, 3 news items and a non-empty stamp list give 2 + 3 +
                        // 1 = 6. Stamps add at most 1, however many there are.
                        if (user.coupons != null && hasNavigationEntry("COUPON", strAppId)) newsCount += user.coupons.size();
                        if (user.news != null && hasNavigationEntry("NEWS", strAppId)) newsCount += user.news.size();
                        if (user.timeline != null && hasNavigationEntry("HISTORY", strAppId)) newsCount += user.timeline.size();
                        if (user.stamps != null && hasNavigationEntry("STAMP", strAppId)) if (user.stamps.size() > 0) newsCount++;
                        if (user.tickets != null && hasNavigationEntry("TICKET", strAppId)) newsCount += user.tickets.size();
                    }
                    // setTextSize takes scaled pixels here, so zoom 1.2 gives 15.6 sp.
                    holder.textBadge.setTextSize(activity.getZoomScale() * 13);
                    FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParam.gravity = Gravity.END|Gravity.TOP;
                    holder.textBadge.setLayoutParams(layoutParam);
                    holder.textBadge.setPadding(dp * 7, dp * 1, dp * 7, dp * 1);
                    holder.textBadge.setTextColor(Color.WHITE);
                    holder.textBadge.setText(String.valueOf(newsCount));
                    // Counts 1 to 9 shift the shop image by dp*5 right and dp*3 top, and counts
                    // above 10 shift it by dp*8 and dp*5. A count of 0, or exactly 10, keeps the
                    // centred params set earlier.
                    if (newsCount > 0 && newsCount < 10) {
                        FrameLayout.LayoutParams layoutParam2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        layoutParam2.rightMargin = dp * 5;
                        layoutParam2.topMargin = dp * 3;
                        holder.imgShop.setLayoutParams(layoutParam2);
                    } else if (newsCount > 10) {
                        FrameLayout.LayoutParams layoutParam2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        layoutParam2.rightMargin = dp * 8;
                        layoutParam2.topMargin = dp * 5;
                        holder.imgShop.setLayoutParams(layoutParam2);
                    }

                    if (newsCount != 0) {
                        holder.textBadge.setVisibility(View.VISIBLE);
                    } else {
                        holder.textBadge.setVisibility(View.INVISIBLE);
                    }
                    // Drops any pending post of this runnable once the badge is final.
                    handler.removeCallbacks(this);
                } else {
                    handler.postDelayed(this, 200);
                }
            }
        };
        // The first run is delayed by 500 ms; later retries use 200 ms.
        handler.postDelayed(holder.badgeRunnable, 500);

        /*****************************************************************************
         * Text frame layout
         *****************************************************************************/
        FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Places the text column to the right of the shop image. Example: scale 1080 and dp 3 give
        // (int)259.2 + 60 = 319 px.
        frameParam.leftMargin = (int) (activity.getScale() * 0.24) + dp * 20;
        holder.frameText.setLayoutParams(frameParam);

        /*****************************************************************************
         * Detail text layout
         *****************************************************************************/
        String text;
        text = shop.getName();
        holder.textDetail.setTextSize(activity.getZoomScale() * 14);
        holder.textDetail.setTypeface(null, Typeface.BOLD);
        holder.textDetail.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        holder.textDetail.setText(text);
        holder.textDetail.setMaxLines(2);
        holder.textDetail.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams frameDetailParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        currentTop = dp * 5;
        frameDetailParams1.topMargin = currentTop;
        holder.textDetail.setLayoutParams(frameDetailParams1);
        holder.textDetail.invalidate();
        // The line count is only known after layout, so the check runs in a post. Two wrapped
        // lines push frameBottom down to dp*20 + 28*dp when scale is at least 1440, otherwise
        // dp*10 + 28*dp. With dp 3 that is 144 or 114 px.
        holder.textDetail.post(new Runnable() {
            @Override
            public void run() {
                int lines = holder.textDetail.getLineCount();
                if (lines == 2) {
                    FrameLayout.LayoutParams frameDetailParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    if (activity.getScale() >= 1440) {
                        frameDetailParams.topMargin = dp * 20 + 14 * lines * dp;
                    } else {
                        frameDetailParams.topMargin = dp * 10 + 14 * lines * dp;
                    }
                    holder.frameBottom.setLayoutParams(frameDetailParams);
                }
            }
        });

        // With no wrap, frameBottom sits at dp*5 + scale*0.04, e.g. 15 + 43 = 58 px for dp 3 and
        // scale 1080.
        int height = (int) (activity.getScale() * 0.04);
        currentTop = currentTop + height;
        FrameLayout.LayoutParams frameBottomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameBottomParams.topMargin = currentTop;
        holder.frameBottom.setLayoutParams(frameBottomParams);

        // Restarts the offset, so the address and the rows below it are stacked from dp*5 rather
        // than below the shop name.
        currentTop = dp * 5;
        String address2 = shop.getAddress();
        holder.textAddress.setTextSize(activity.getZoomScale() * 11);
        // Adds 1.2 dip of extra spacing between the two possible address lines, with a multiplier
        // of 1.
        holder.textAddress.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.2f, resources.getDisplayMetrics()),1);
        holder.textAddress.setTypeface(null, Typeface.NORMAL);
        holder.textAddress.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        holder.textAddress.setText(address2);
        holder.textAddress.setMaxLines(2);
        holder.textAddress.setPadding(0, 0, dp * 6, 0);
        holder.textAddress.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams frameDetailParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameDetailParams2.topMargin = currentTop;
        holder.textAddress.setLayoutParams(frameDetailParams2);
        holder.textAddress.invalidate();
        // The shop code row starts below a single address line estimated as scale*0.045; a post
        // moves it to scale*0.1 when the address wraps to two lines.
        int height2 = (int) (activity.getScale() * 0.045);
        currentTop = currentTop + height2;
        FrameLayout.LayoutParams frameShopParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameShopParams.topMargin = currentTop;
        holder.frameShopCode.setLayoutParams(frameShopParams);
        // The replacement params carry only a top margin.
        holder.frameShopCode.post(new Runnable() {
            @Override
            public void run() {
                int lines = holder.textAddress.getLineCount();
                if (lines == 2) {
                    FrameLayout.LayoutParams frameShopParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    frameShopParams2.topMargin = (int) (activity.getScale() * 0.1);
                    holder.frameShopCode.setLayoutParams(frameShopParams2);
                }
            }
        });

        /*****************************************************************************
         * Shop code layout
         *****************************************************************************/
        Bitmap bitmap = BitmapLoader.loadBitmap(new File(activity.getAppFilesPath() + "omiseapp/shopcode-ttl_ver3.png").getAbsolutePath());
        if (activity.getZoomScale() != 1) {
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
        }
        holder.imgShopCode.setImageBitmap(bitmap);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.imgShopCode.setLayoutParams(frameLayoutParams);
        String shopCode = String.valueOf(shop.getShopCode());
        holder.textShopCode.setText(" " + shopCode);
        holder.textShopCode.setTextColor(Color.rgb(0x43, 0xbb, 0x07));
        holder.textShopCode.setTextSize(activity.getZoomScale() * 13);
        holder.textShopCode.setTypeface(Typeface.DEFAULT_BOLD);
        FrameLayout.LayoutParams frameShopCodeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Puts the code text just right of its title icon, with a 3-unit gap.
        frameShopCodeParams.leftMargin = bitmap.getWidth() + dp * 3;
        holder.textShopCode.setLayoutParams(frameShopCodeParams);

        /*****************************************************************************
         * Shop distance layout
         *****************************************************************************/
        currentTop = currentTop + bitmap.getHeight() + dp * 5;
        FrameLayout.LayoutParams frameDistanceParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameDistanceParams.topMargin = currentTop;
        holder.frameShopDistance.setLayoutParams(frameDistanceParams);
        // For a two-line address, the distance row moves to scale*0.155 when scale is at least
        // 1080 and to scale*0.15 otherwise; e.g. 1080 gives 167 px.
        holder.frameShopDistance.post(new Runnable() {
            @Override
            public void run() {
                int lines = holder.textAddress.getLineCount();
                if (lines == 2) {
                    FrameLayout.LayoutParams frameDistanceParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    if (activity.getScale() >= 1080) {
                        frameDistanceParams2.topMargin = (int) (activity.getScale() * 0.155);
                    } else {
                        frameDistanceParams2.topMargin = (int) (activity.getScale() * 0.15);
                    }
                    holder.frameShopDistance.setLayoutParams(frameDistanceParams2);
                }
            }
        });

        Bitmap bitmap2 = BitmapLoader.loadBitmap(new File(activity.getAppFilesPath() + "omiseapp/distance-ttl.png").getAbsolutePath());
        if (activity.getZoomScale() != 1) {
            bitmap2 = CommonMethod.scaleBitmap(bitmap2, bitmap2.getWidth() * activity.getZoomScale(), bitmap2.getHeight() * activity.getZoomScale());
        }
        holder.imgShopDistance.setImageBitmap(bitmap2);
        FrameLayout.LayoutParams frameLayoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.imgShopDistance.setLayoutParams(frameLayoutParams2);

        float[] results = new float[1];
        // results[0] receives the distance in metres from the activity's last known position to
        // the shop.
        Location.distanceBetween(activity.lastLatitude, activity.lastLongitude, shop.getLatitude(), shop.getLongitude(), results);
        double distance = results[0];

        String distanceHtml;
        // Below 1000 m the distance shows as whole metres, e.g. 850.4 becomes "850" m. From 1000 m
        // on it shows as km with two decimals, e.g. 1234.5 becomes "1.23" km. The %, flag adds
        // grouping separators, and &nbsp; keeps the space after the icon.
        if (distance < 1000) {
            distanceHtml = "&nbsp;<b>" + String.format("%,.0f", distance) + "</b>m";
        } else {
            distance /= 1000;
            distanceHtml = "&nbsp;<b>" + String.format("%,.2f", distance) + "</b>km";
        }
        holder.textDistance.setText(Html.fromHtml(distanceHtml));
        holder.textDistance.setTypeface(Typeface.DEFAULT_BOLD);
        holder.textDistance.setTextSize(activity.getZoomScale() * 13);
        holder.textDistance.setTextColor(Color.rgb(0xED, 0x02, 0x02));
        FrameLayout.LayoutParams distanceParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        distanceParams.leftMargin = bitmap2.getWidth() + dp * 3;
        holder.textDistance.setLayoutParams(distanceParams);

        // Advances past the distance icon; the open button is then raised by scale*0.045 so it
        // straddles the distance and category rows.
        currentTop = currentTop + bitmap2.getHeight() + dp * 5;
        Bitmap bitmap3 = BitmapLoader.loadBitmap(new File(activity.getAppFilesPath() + "omiseapp/btn_open.png").getAbsolutePath());
        if (activity.getZoomScale() != 1) {
            bitmap3 = CommonMethod.scaleBitmap(bitmap3, bitmap3.getWidth() * activity.getZoomScale(), bitmap3.getHeight() * activity.getZoomScale());
        }
        holder.imgButton.setImageBitmap(bitmap3);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = currentTop - (int) (activity.getScale() * 0.045);
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.rightMargin = dp * 10;
        holder.imgButton.setLayoutParams(layoutParams);
        // Records the app key and shop code, increments the activity's shop counter, and opens the
        // shop's app by its app id.
        holder.imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isClicking) {
                    isClicking = true;
                    activity.saveItemRecord(shop.getAppKey(), String.valueOf(shop.getShopCode()));
                    activity.shopCount++;
                    Bundle bundle = new Bundle();
                    bundle.putInt("SHOP_ID", shop.getAppId());
                    activity.navigateTo("FavouriteShopRenneNiaAdapter", "load_app_omise", bundle);
                    isClicking = false;
                }
            }
        });

        holder.textCategory.setText(shop.getCategory());
        holder.textCategory.setTextSize(activity.getZoomScale() * 10);
        holder.textCategory.setTextColor(Color.rgb(0xAB, 0xAB, 0xAB));
        FrameLayout.LayoutParams frameCategoryParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameCategoryParams.topMargin = currentTop;
        // Keeps the category text clear of the open button by reserving the button's width plus 6
        // units on the right.
        frameCategoryParams.rightMargin = bitmap3.getWidth() + dp * 6;
        holder.textCategory.setLayoutParams(frameCategoryParams);
        // When the address wraps, the category moves to scale*0.21; the new params have no right
        // margin.
        holder.textCategory.post(new Runnable() {
            @Override
            public void run() {
                int lines = holder.textAddress.getLineCount();
                if (lines == 2) {
                    FrameLayout.LayoutParams frameCategoryParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    frameCategoryParams2.topMargin = (int) (activity.getScale() * 0.21);
                    holder.textCategory.setLayoutParams(frameCategoryParams2);
                }
            }
        });

        holder.imgButton.setVisibility(View.VISIBLE);

        /*****************************************************************************
         * Swipe layout
         *****************************************************************************/
        FrameLayout.LayoutParams swipeFrame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(swipeFrame);
        // Swiping is turned off for the row, while the delete frame and its handler are still set
        // up below.
        holder.swipeLayout.setSwipeEnabled(false);

        holder.frameDelete.setBackgroundColor(Color.rgb(0xEB, 0x68, 0x68));
        FrameLayout.LayoutParams frameDeleteParams = new FrameLayout.LayoutParams(dp * 100, FrameLayout.LayoutParams.MATCH_PARENT);
        holder.frameDelete.setLayoutParams(frameDeleteParams);
        // Builds a confirmation message from the shop name and the member id stored for the shop's
        // app id. The shop is passed to the activity's dialog, and the swipe layout is closed.
        holder.frameDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appId = AppSettings.getInstance(context).getUserId(String.valueOf(shop.getAppId()));
                String title = resources.getString(R.string.dialog_confirm_title);
                String message = resources.getString(R.string.app_delete_attention) + "\n" + "APP :" + shop.getName() + "\n" + "モバイル会員番号 :" + appId;
                String yesButton = resources.getString(R.string.dialog_button_yes);
                String cancelButton = resources.getString(R.string.dialog_button_cancel);
                activity.showRemoveItemDialog(title, message, yesButton, cancelButton, shop);
                holder.swipeLayout.close();
            }
        });

        Bitmap bitmapLike = BitmapLoader.loadBitmap(new File(activity.getAppFilesPath() + "omiseapp/icon_list_delete.png").getAbsolutePath());
        if (activity.getZoomScale() != 1) {
            bitmapLike = CommonMethod.scaleBitmap(bitmapLike, bitmapLike.getWidth() * activity.getZoomScale(), bitmapLike.getHeight() * activity.getZoomScale());
        }
        holder.imgDelete.setImageBitmap(bitmapLike);
        FrameLayout.LayoutParams frameShareParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameShareParams.gravity = Gravity.CENTER;
        holder.imgDelete.setLayoutParams(frameShareParams);

        Bitmap bitmapLine = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "common/common_dot_line.png").getAbsolutePath());
        if (activity.getZoomScale() != 1) {
            // The dotted line is scaled only in width, to activity.getScale(), and keeps its
            // height; FIT_XY then stretches it into the dp*2-high strip.
            bitmapLine = CommonMethod.scaleBitmap(bitmapLine, activity.getScale(), bitmapLine.getHeight());
        }
        holder.imgLine.setImageBitmap(bitmapLine);
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp * 2);
        lineParams.gravity = Gravity.BOTTOM;
        holder.imgLine.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.imgLine.setLayoutParams(lineParams);

        // Lets the swipe library's item manager track this row's open or closed state by position.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup groups, int type) {
        // Inflate the custom layout
        View shopView = LayoutInflater.from(groups.getContext()).inflate(R.layout.shop_favourite_list_row, groups, false);
        this.context = groups.getContext();
        this.activity = (RootActivityImpl)context;
        resources = context.getResources();
        displayMetrics = context.getResources().getDisplayMetrics();
        Gson g = new Gson();
        String json = AppSettings.getInstance(context).getFavoriteShopsJson();
        // The favourites snapshot is taken at holder creation, so REGISTER reflects the stored
        // list as of the most recent creation.
        favourites = g.fromJson(json, new TypeToken<List<ShopInfo>>() {}.getType());
        isClicking = false;
        // Return a new holder instance
        return new ShopViewHolder(shopView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ShopViewHolder holder = (ShopViewHolder) viewHolder;
        bindItem(holder, position);
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public class ShopViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        TextView textDetail, textAddress, textShopCode, textDistance, textCategory, textBadge;
        ImageView imgShop, imgShopCode, imgShopDistance, imgButton, imgDelete, imgLine;
        FrameLayout listShopFrameRow, listShopFrame, frameShopCode, frameShopDistance, frameText, frameBottom, frameDelete, frameIcon;
        /**
         * The most recent badge task for this holder; runnables compare themselves with it to know
         * whether they are stale.
         */
        Runnable badgeRunnable;

        public ShopViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            listShopFrameRow = itemView.findViewById(R.id.list_shop_frame_row);
            listShopFrame = itemView.findViewById(R.id.list_shop_frame);
            frameShopCode = itemView.findViewById(R.id.frame_shopcode);
            frameShopDistance = itemView.findViewById(R.id.frame_shop_distance);
            frameText = itemView.findViewById(R.id.frame_text);
            frameBottom = itemView.findViewById(R.id.frame_bottom);
            frameDelete = itemView.findViewById(R.id.frame_delete);
            frameIcon = itemView.findViewById(R.id.frame_icon);
            textDetail = itemView.findViewById(R.id.text_detail);
            textAddress = itemView.findViewById(R.id.text_address);
            textShopCode = itemView.findViewById(R.id.text_shop_code);
            textDistance = itemView.findViewById(R.id.text_distance);
            textCategory = itemView.findViewById(R.id.text_category);
            textBadge = itemView.findViewById(R.id.txt_badge);
            imgShop = itemView.findViewById(R.id.img_shop);
            imgShopCode = itemView.findViewById(R.id.img_shopcode);
            imgShopDistance = itemView.findViewById(R.id.img_shop_distance);
            imgButton = itemView.findViewById(R.id.img_button);
            imgDelete = itemView.findViewById(R.id.img_delete);
            imgLine = itemView.findViewById(R.id.img_line);
        }
    }
}
