/*
 * Fills a swipeable RecyclerView list of saved shops, where each row shows a shop image, detail
 * text, app name, category icon, count badge and a delete panel revealed by swiping.
 * onCreateViewHolder stores the context, hosting RootActivityImpl, resources and display metrics
 * in fields, and bindShopRow and its callbacks read them, so binding relies on a holder having
 * been created first. The badge is filled by a delayed Runnable that waits for activity.allLoaded,
 * then sums the data store's entries for the shop's user, counting only the kinds that
 * hasNavigationEntry finds a matching navigation button for. Tapping a row navigates to that shop,
 * and tapping the delete panel hands the item to the activity's removal dialog.
 */
package app.shopedit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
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

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;

import app.settings.AppCommonData;
import app.settings.UserResource;
import app.settings.ShopInfo;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import navigation.NavigationButton;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import com.google.gson.reflect.TypeToken;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

/**
 * 自分のお店リストのアダプタ
 */
public class ShopListAdapter extends RecyclerSwipeAdapter {

    /**
     * Backing rows, each cast to ShopInfo in bindShopRow; its size is the item count.
     */
    private List items;
    /**
     * Set from the parent view in onCreateViewHolder, so it stays null until the first holder
     * exists.
     */
    private Context context;

    DisplayMetrics metrics;
    RootActivityImpl activity;
    /**
     * Pixels per dp divided by activity.scaleFactor2, truncated to int and recomputed on every
     * bind. All row margins are multiples of it: density 3.0 with scaleFactor2 1.5 gives 2, while
     * density 1.5 with scaleFactor2 2 gives 0.
     */
    int dpUnit;
    Resources resources;
    /**
     * Favourite shops parsed from stored JSON each time a holder is created; null before that.
     */
    List shops = null;
    /**
     * Shared by every row, so it holds the line count of whichever detail text was measured last.
     */
    int titleLineCount;

    public ShopListAdapter(List items) {
        this.items = items;
    }

    /**
     * Returns true when a user ID linked to shopId in the stored menu JSON configures a drawer
     * NavigationButton of the requested kind. STAMP also accepts MOVE_M3M and NEWS also accepts
     * MOVE_M5M. It returns false when the activity, its footer manager or the slide menu contents
     * is missing, when nothing is linked, or when the move string matches none of the five kinds.
     */
    private boolean hasNavigationEntry(String move, String shopId) {
        if (activity != null && activity.footerManager != null && activity.footerManager.getmSlideMenuContents() != null) {
            String userIds = AppSettings.getInstance(context).getMenuJson(shopId);
            // If the stored JSON is empty, Gson can return null here, and that counts as no
            // match.
            List<String> userIdList = (List<String>) new Gson().fromJson(userIds, new TypeToken<List<String>>() {
            }.getType());
            // This runs before the null check, so activity.appId changes even when the method then
            // returns false.
            activity.appId = shopId;
            if (userIdList == null) {
                return false;
            }
            // 連携しているユーザId数分ループ
            for (String userId : userIdList) {
                // ユーザIdに対し1ページ見つかればありにする
                Context context = this.context.getApplicationContext();
                // Skips this user ID when no application context is available; the button itself
                // is built from the adapter's context.
                if (context == null) continue;
                NavigationButton nButton = new NavigationButton(this.context);
                // The move type compared below is read only after configuring the button for the
                // drawer area, and the first matching ID ends the loop.
                nButton.configure(userId, NavigationButton.NavigationArea.NAVIGATION_DRAWER, false);
                if (move.equals("STAMP") && (nButton.move == NavigationButton.MoveType.MOVE_STAMP || nButton.move == NavigationButton.MoveType.MOVE_M3M)) {
                    return true;
                }
                if (move.equals("HISTORY") && nButton.move == NavigationButton.MoveType.MOVE_HISTORY) {
                    return true;
                }
                if (move.equals("NEWS") && (nButton.move == NavigationButton.MoveType.MOVE_NEWS || nButton.move == NavigationButton.MoveType.MOVE_M5M)) {
                    return true;
                }
                if (move.equals("COUPON") && nButton.move == NavigationButton.MoveType.MOVE_COUPON) {
                    return true;
                }
                if (move.equals("TICKET") && nButton.move == NavigationButton.MoveType.MOVE_TICKET) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every position uses the same id, and the swipe item manager uses it to find the
        // SwipeLayout that bindView registers at the end of bindShopRow.
        return R.id.swipe_layout;
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shop_my_list_row, parent, false);

        // Overwritten on every call. The cast assumes the parent's context is a RootActivityImpl
        // and throws ClassCastException otherwise.
        context = parent.getContext();
        activity = (RootActivityImpl) context;

        resources = context.getResources();
        metrics = context.getResources().getDisplayMetrics();

        Gson gson = new Gson();
        String fileJson = AppSettings.getInstance(context).getFavoriteShopsJson();
        // The stored favourites JSON is read and parsed again each time a holder is created.
        shops = gson.fromJson(fileJson, new TypeToken<List<ShopInfo>>() {
        }.getType());

        return new ShopViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindShopRow((ShopViewHolder) holder, position);
    }

    /**
     * Every layout parameter and listener is set in code on each bind, because a recycled holder
     * still carries the values and click listeners of the row it showed before. The placeholder
     * bitmap is loaded first because its zoomed width sets both the shop image width and the Glide
     * target size.
     */
    public void bindShopRow(ShopViewHolder holder, int position) {
        final ShopInfo item = (ShopInfo) items.get(position);

        // Example: applyDimension returns 3.0 at density 3, and with scaleFactor2 1.5 that gives
        // dpUnit 2, so topMargin dpUnit * 10 is 20 px.
        dpUnit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / activity.scaleFactor2);

        FrameLayout.LayoutParams layoutParamsRowFrame = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.rowFrame.setLayoutParams(layoutParamsRowFrame);

        FrameLayout.LayoutParams layoutParamsShopFrame = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsShopFrame.gravity = Gravity.TOP;
        holder.shopFrame.setLayoutParams(layoutParamsShopFrame);
        // The listener captures this bind's item, so a tap opens the shop now shown rather than
        // one shown earlier in the same holder.
        holder.shopFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((app.myshop.MyListShopFragment) activity.myShopListFragment).keepAlive = true;
                activity.shopCount++;
                Bundle bundle = new Bundle();
                bundle.putInt("SHOP_ID", item.getShopId());
                activity.navigateTo("", "load_app_omise", bundle);
            }
        });

        // The placeholder is scaled when zoom is not 1: a 100 px wide image at zoom 1.5 becomes
        // 150 px.
        Bitmap imgShop = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "news/news_list_no_img.png").getAbsolutePath());
        if (activity.getZoomScale() != 1) {
            imgShop = CommonMethod.scaleBitmap(imgShop, imgShop.getWidth() * activity.getZoomScale(), imgShop.getHeight() * activity.getZoomScale());
        }
        // The image width is pinned to the placeholder width, so a downloaded image and the
        // placeholder take the same slot.
        FrameLayout.LayoutParams layoutParamsShopImage = new FrameLayout.LayoutParams(
                imgShop.getWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsShopImage.gravity = Gravity.LEFT;
        layoutParamsShopImage.topMargin = dpUnit * 10;
        layoutParamsShopImage.leftMargin = dpUnit * 10;
        layoutParamsShopImage.bottomMargin = dpUnit * 10;
        holder.shopImage.setLayoutParams(layoutParamsShopImage);

        // SHOP_IMAGE
        String shopId = String.valueOf(item.getAppId());
        // An app id of 0 means there is no remote image, and the local placeholder is shown
        // instead.
        if (item.getAppId() != 0) {
            String userInfo = AppCommonData.getInstance().getUserId() + ":" + AppCommonData.getInstance().getUserPass();
            // NO_WRAP keeps the Base64 of "userId:userPass" on one line so it can go in the Basic
            // Authorization header.
            String base64UserInfo = Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP);
            // アプリIDを指定して店舗画像を読み込む
            String baseUrl = AppCommonData.getInstance().getBaseUrl() + AppCommonData.getInstance().getImageRequest();
            String url = baseUrl + "id/" + shopId;
            LazyHeaders.Builder headers = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + base64UserInfo);
            GlideUrl authenticatedUrl = new GlideUrl(url, headers.build());
            // The memory cache is skipped on every load, and the target size is 90% of the
            // placeholder: 150 x 120 becomes 135 x 108.
            Glide.with(context).load(authenticatedUrl).skipMemoryCache(true)
                    .override((int) (imgShop.getWidth() * 0.9), (int) (imgShop.getHeight() * 0.9))
                    .into(holder.shopImage);
        } else {
            // Clearing cancels any request still pending for this recycled view, so an earlier
            // row's download cannot replace the placeholder.
            Glide.with(context).clear(holder.shopImage);
            holder.shopImage.setImageBitmap(imgShop);
        }

        // バッジ表示
        final Handler handler = new Handler();
        // The badge runs 500 ms after binding and then polls every 200 ms until activity.allLoaded
        // is true; each poll re-posts itself, so the Runnable stops only once loading completes.
        // A later rebind of the same holder replaces its Runnable, so an earlier callback stops
        // without writing the badge.
        holder.badgeRunnable = new Runnable() {
            @Override
            public void run() {
                if (holder.badgeRunnable != this) {
                    return;
                }
                if (activity.allLoaded) {

                    // 表示対象のユーザID
                    String userId = AppSettings.getInstance(context).getUserId(String.valueOf(item.getShopId()));
                    // The shop id, not the app id, is what hasNavigationEntry receives as its
                    // shopId.
                    String appId = String.valueOf(item.getShopId());

                    // チケット、スタンプ、クーポン、ニュース、履歴の件数
                    UserResource pageResource = RootActivityImpl.dataStore.findByUserId(userId);
                    int totalCount = 0;
                    if (pageResource != null) {

                        if (pageResource.coupons != null && hasNavigationEntry("COUPON", appId)) {
                            totalCount += pageResource.coupons.size();
                        }
                        if (pageResource.news != null && hasNavigationEntry("NEWS", appId)) {
                            totalCount += pageResource.news.size();
                        }
                        if (pageResource.timeline != null && hasNavigationEntry("HISTORY", appId)) {
                            totalCount += pageResource.timeline.size();
                        }
                        if (pageResource.stamps != null && hasNavigationEntry("STAMP", appId)) {
                            if (pageResource.stamps.size() > 0) {
                                totalCount++;
                            }
                        }
                        if (pageResource.tickets != null && hasNavigationEntry("TICKET", appId)) {
                            totalCount += pageResource.tickets.size();
                        }

                    }

                    float startPointDp = 90f;
                    float startPoint = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, startPointDp, resources.getDisplayMetrics());
                    // This is 90 dp in pixels divided by scaleFactor2 without truncation: 270 /
                    // 1.5 gives 180 at density 3.
                    int leftMargin = (int) (startPoint / activity.scaleFactor2);

                    int badgeImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, resources.getDisplayMetrics());

                    // Counts 0 to 9 get a fixed square of 25 dp / scaleFactor2 with 13-unit text,
                    // while counts of 10 or more wrap their content with 12-unit text, so wider
                    // numbers can grow.
                    if (totalCount >= 0 && totalCount < 10) {
                        FrameLayout.LayoutParams layoutBadge = new FrameLayout.LayoutParams(
                                (int) (badgeImageSize / activity.scaleFactor2),
                                (int) (badgeImageSize / activity.scaleFactor2));

                        layoutBadge.gravity = Gravity.TOP | Gravity.LEFT;
                        layoutBadge.leftMargin = (int) (leftMargin);
                        // Scale 1440 and above, 768 and 480 replace the 90 dp margin with fixed
                        // multiples of dpUnit; any other scale keeps it.
                        if (activity.getScale() >= 1440) {
                            layoutBadge.leftMargin = dpUnit * 120;
                        } else if (activity.getScale() == 768) {
                            layoutBadge.leftMargin = dpUnit * 94;
                        } else if (activity.getScale() == 480) {
                            layoutBadge.leftMargin = dpUnit * 110;
                        }
                        holder.badgeText.setTextSize(activity.getZoomScale() * 13.0f);

                        holder.badgeText.setLayoutParams(layoutBadge);
                        holder.badgeText.setTextColor(Color.WHITE);
                        holder.badgeText.setText(String.valueOf(totalCount));
                    } else {
                        FrameLayout.LayoutParams layoutBadge = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        layoutBadge.gravity = Gravity.TOP | Gravity.LEFT;
                        layoutBadge.leftMargin = leftMargin;
                        // In this branch only a scale of exactly 1440 matches, so a larger scale
                        // keeps leftMargin.
                        if (activity.getScale() == 1440) {
                            layoutBadge.leftMargin = dpUnit * 120;
                        } else if (activity.getScale() == 768) {
                            layoutBadge.leftMargin = dpUnit * 94;
                        } else if (activity.getScale() == 480) {
                            layoutBadge.leftMargin = dpUnit * 110;
                        }
                        holder.badgeText.setTextSize(activity.getZoomScale() * 12.0f);

                        holder.badgeText.setLayoutParams(layoutBadge);
                        holder.badgeText.setText(String.valueOf(totalCount));
                    }
                    // A zero count is hidden with INVISIBLE, which keeps the badge's layout in
                    // place.
                    if (totalCount != 0) {
                        holder.badgeText.setVisibility(View.VISIBLE);
                    } else {
                        holder.badgeText.setVisibility(View.INVISIBLE);
                    }
                    // Drops any copy of this Runnable still queued on this handler once the badge
                    // is written.
                    handler.removeCallbacks(this);
                } else {
                    // The count is not filled in until activity.allLoaded is true, so the badge
                    // stays unset until then.
                    handler.postDelayed(this, 200L);
                }
            }
        };
        // The first check runs 500 ms after binding.
        handler.postDelayed(holder.badgeRunnable, 500L);

        // テキストフレーム
        FrameLayout.LayoutParams layoutParamsTextFrame = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The text starts 120 dp units from the left to clear the shop image, and some scales
        // widen it: at scale 540 it becomes 170 units.
        int defaultMargin = 120;
        layoutParamsTextFrame.leftMargin = dpUnit * defaultMargin;
        if (activity.getScale() >= 1440) {
            layoutParamsTextFrame.leftMargin = dpUnit * (defaultMargin + 35);
        } else if (activity.getScale() == 768) {
            layoutParamsTextFrame.leftMargin = dpUnit * (defaultMargin + 7);
        } else if (activity.getScale() == 540) {
            layoutParamsTextFrame.leftMargin = dpUnit * (defaultMargin + 50);
        } else if (activity.getScale() == 480) {
            layoutParamsTextFrame.leftMargin = dpUnit * (defaultMargin + 30);
        }
        layoutParamsTextFrame.topMargin = dpUnit * 10;
        layoutParamsTextFrame.rightMargin = dpUnit * 10;
        layoutParamsTextFrame.bottomMargin = dpUnit * 10;

        holder.textFrame.setLayoutParams(layoutParamsTextFrame);

        // 詳細テキスト
        String messageTitle = item.getDetailText();

        holder.detailText.setTextSize(activity.getZoomScale() * 14.0f);
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        holder.detailText.setText(messageTitle);
        // The title is capped at two lines with an ending ellipsis, which the line-count check
        // below relies on.
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);

        FrameLayout.LayoutParams layoutParamsTextTitle = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.detailText.setLayoutParams(layoutParamsTextTitle);
        holder.detailText.invalidate();

        // ショップ名
        String appName = item.getAppName();
        holder.appNameText.setText(appName);
        holder.appNameText.setTextSize(activity.getZoomScale() * 14.0f);
        holder.appNameText.setTextColor(Color.rgb(131, 131, 131));
        holder.appNameText.setMaxLines(2);
        holder.appNameText.setEllipsize(TextUtils.TruncateAt.END);

        FrameLayout.LayoutParams layoutParamsTextAppName = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The app name sits 40 units down, or 30 for scales 720 to 1080, and moves lower in the
        // post callback when the title wraps.
        layoutParamsTextAppName.topMargin = dpUnit * 40;
        if (activity.getScale() >= 720 && activity.getScale() <= 1080) {
            layoutParamsTextAppName.topMargin = dpUnit * 30;
        }
        holder.appNameText.setLayoutParams(layoutParamsTextAppName);

        Bitmap imgCategoryImage;
        String categoryImageFileName = null;

        String category = item.getCategory();

        // Categories are matched by exact string. Any other category leaves the file name null,
        // and concatenation then puts the text null into the path.
        if (category.equals("リラク・ボディケア")) {
            categoryImageFileName = "list_cate_1_relax.png";
        } else if (category.equals("ビューティ")) {
            categoryImageFileName = "list_cate_2_beauty.png";
        } else if (category.equals("医療")) {
            categoryImageFileName = "list_cate_3_medi.png";
        } else if (category.equals("趣味・教育")) {
            categoryImageFileName = "list_cate_4_edu.png";
        } else if (category.equals("暮らし・生活")) {
            categoryImageFileName = "list_cate_5_life.png";
        } else if (category.equals("グルメ")) {
            categoryImageFileName = "list_cate_6_meal.png";
        } else if (category.equals("お出かけ・レジャー")) {
            categoryImageFileName = "list_cate_7_out.png";
        } else if (category.equals("ショッピング")) {
            categoryImageFileName = "list_cate_8_shop.png";
        } else if (category.equals("ビジネス")) {
            categoryImageFileName = "list_cate_9_business.png";
        }
        imgCategoryImage = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/" + categoryImageFileName).getAbsolutePath());
        holder.categoryImage.setImageBitmap(imgCategoryImage);

        FrameLayout.LayoutParams layoutParamsCategoryImage = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The category icon sits 85 units down, or 65 for scales 720 to 1080.
        int defaultTopMargin = 85;
        layoutParamsCategoryImage.topMargin = dpUnit * defaultTopMargin;
        if (activity.getScale() >= 720 && activity.getScale() <= 1080) {
            layoutParamsCategoryImage.topMargin = dpUnit * (defaultTopMargin - 20);
        }
        layoutParamsCategoryImage.bottomMargin = dpUnit * 10;
        layoutParamsCategoryImage.gravity = Gravity.BOTTOM | Gravity.LEFT;
        holder.categoryImage.setLayoutParams(layoutParamsCategoryImage);

        // スワイプ
        FrameLayout.LayoutParams layoutParamsSlideFrame = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(layoutParamsSlideFrame);

        // The delete panel revealed by swiping is 100 dp units wide and fills the row height.
        holder.deleteFrame.setBackgroundColor(Color.rgb(235, 104, 104));
        FrameLayout.LayoutParams layoutDeleteFrame = new FrameLayout.LayoutParams(
                100 * dpUnit,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        holder.deleteFrame.setLayoutParams(layoutDeleteFrame);
        // Builds a confirmation message from the app name and the member number stored for this
        // shop, then hands the item to the activity's dialog. Closing the swipe keeps the row from
        // staying open behind the dialog.
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userId = AppSettings.getInstance(context).getUserId(String.valueOf(item.getShopId()));
                String title = resources.getString(R.string.dialog_confirm_title);
                String message = resources.getString(R.string.app_delete_attention) +
                        "\nAPP :" + item.getAppName() +
                        "\nモバイル会員番号 :" + userId;
                String btnPositiveText = resources.getString(R.string.dialog_button_yes);
                String btnNegativeText = resources.getString(R.string.dialog_button_cancel);
                activity.showRemoveItemDialog(title, message, btnPositiveText, btnNegativeText, item);
                holder.swipeLayout.close();
            }
        });

        // The delete icon gets the same zoom scaling as the placeholder.
        Bitmap imgDeleteIcon = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/icon_list_delete.png").getAbsolutePath());
        if (activity.getZoomScale() != 1) {
            imgDeleteIcon = CommonMethod.scaleBitmap(imgDeleteIcon, imgDeleteIcon.getWidth() * activity.getZoomScale(), imgDeleteIcon.getHeight() * activity.getZoomScale());
        }
        holder.deleteImage.setImageBitmap(imgDeleteIcon);

        FrameLayout.LayoutParams layoutParamsDeleteImage = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsDeleteImage.gravity = Gravity.CENTER;
        holder.deleteImage.setLayoutParams(layoutParamsDeleteImage);

        holder.lineFrame.setBackgroundColor(Color.rgb(184, 184, 184));
        // The divider is a fixed 1 px high, not scaled by dpUnit.
        FrameLayout.LayoutParams layoutLine = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1
        );
        layoutLine.gravity = Gravity.BOTTOM;
        holder.lineFrame.setLayoutParams(layoutLine);

        // Posting defers the check until after layout, when getLineCount reflects the wrapped
        // title. A two-line title pushes the app name to 55 units (45 for scales 720 to 1080) and
        // the category icon to 95 (75); one-line titles keep the margins set earlier in this bind.
        holder.detailText.post(new Runnable() {
            @Override
            public void run() {
                titleLineCount = holder.detailText.getLineCount();
                if (titleLineCount == 2) {
                    FrameLayout.LayoutParams layoutParamsTextAppName = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    int defaultTopMargin = 55;
                    layoutParamsTextAppName.topMargin = dpUnit * defaultTopMargin;
                    if (activity.getScale() >= 720 && activity.getScale() <= 1080) {
                        layoutParamsTextAppName.topMargin = dpUnit * (defaultTopMargin - 10);
                    }
                    holder.appNameText.setLayoutParams(layoutParamsTextAppName);

                    FrameLayout.LayoutParams layoutParamsCategoryImage = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    int defaultTopMarginImage = 95;
                    layoutParamsCategoryImage.topMargin = dpUnit * defaultTopMarginImage;
                    if (activity.getScale() >= 720 && activity.getScale() <= 1080) {
                        layoutParamsCategoryImage.topMargin = dpUnit * (defaultTopMarginImage - 20);
                    }
                    layoutParamsCategoryImage.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    holder.categoryImage.setLayoutParams(layoutParamsCategoryImage);
                }
            }
        });

        // Lets the swipe item manager restore the open or closed state for this position on the
        // recycled view.
        mItemManger.bindView(holder.itemView, position);
    }

    /**
     * Looks up the row's views once per inflated layout so each bind only reconfigures them.
     */
    public class ShopViewHolder extends RecyclerView.ViewHolder {
        public SwipeLayout swipeLayout;
        FrameLayout shopFrame;
        FrameLayout textFrame;
        FrameLayout deleteFrame;
        FrameLayout lineFrame;
        ImageView shopImage;
        ImageView deleteImage;
        ImageView categoryImage;
        TextView detailText;
        TextView appNameText;
        TextView badgeText;
        FrameLayout rowFrame;
        /**
         * Only the Runnable stored here may write the badge; bindShopRow replaces it on each bind.
         */
        Runnable badgeRunnable;

        public ShopViewHolder(View itemView) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipe_layout);

            shopFrame = itemView.findViewById(R.id.list_shop_frame);
            textFrame = itemView.findViewById(R.id.frame_text);
            deleteFrame = itemView.findViewById(R.id.frame_delete);
            lineFrame = itemView.findViewById(R.id.frame_line);

            shopImage = itemView.findViewById(R.id.img_shop);
            deleteImage = itemView.findViewById(R.id.img_delete);
            categoryImage = itemView.findViewById(R.id.img_category);

            detailText = itemView.findViewById(R.id.text_detail);
            appNameText = itemView.findViewById(R.id.text_app_name);
            badgeText = itemView.findViewById(R.id.txt_badge);

            rowFrame = itemView.findViewById(R.id.list_shop_frame_row);
        }
    }
}
