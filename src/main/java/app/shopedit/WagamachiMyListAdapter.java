/*
 * Binds a swipeable list of ShopInfo rows, each with a shop image, detail text, app name, category
 * icon, badge count and a delete panel revealed by swiping. onCreateViewHolder must run before any
 * bind, because it caches the context, activity, resources and display metrics that bindItem and
 * its posted runnables read. bindItem sets every view's layout params on each call, loads images
 * through Glide or BitmapLoader, and posts two deferred tasks. One polls until the activity's
 * resources are loaded and then fills the badge. The other adjusts margins once the detail text's
 * line count is known. Taps go to the activity, either to navigate to the shop or to show the
 * delete confirmation dialog.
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
 * A raw-typed adapter: items are cast to ShopInfo on every bind, so the list must hold only
 * ShopInfo elements or bindItem throws a ClassCastException.
 */
public class WagamachiMyListAdapter extends RecyclerSwipeAdapter {
    /**
     * Null until the first onCreateViewHolder call assigns it. Glide, AppSettings and
     * NavigationButton all take this context during binds.
     */
    private Context context;
    RootActivityImpl  activity;
    Resources resources;
    /**
     * Stored by reference from the constructor. getItemCount and bindItem read it directly, so
     * later changes to the caller's list show up on the next notify and rebind.
     */
    private List items;
    DisplayMetrics metrics;
    /**
     * Assigned on every onCreateViewHolder from the favorite shops JSON, replacing the previous
     * parse each time.
     */
    List shops =null;
    /**
     * A field rather than a local, recomputed at the start of every bind. The posted runnables
     * read it when they run, not when they were posted.
     */
    int unitSize;
    /**
     * Shared by all rows. It holds the line count measured by whichever detail-text runnable ran
     * most recently.
     */
    int lineCount;

    /**
     * Only the list is set here. All display-dependent fields stay unset until RecyclerView asks
     * for the first view holder.
     */
    public WagamachiMyListAdapter(List items) {
        this.items = items;
    }

    /**
     * Answers whether the slide menu has an entry whose move type matches the key "STAMP",
     * "HISTORY", "NEWS", "COUPON" or "TICKET". It returns true on the first match. It returns
     * false when the activity, footer manager or menu list is null, or for any other key. A
     * NavigationButton is built per entry just to read its move type.
     */
    private boolean hasMenuEntry(String key)
    {
        // Stays false throughout; every match returns true directly from inside the loop, so
        // reaching the end means no entry matched.
        boolean has_function = false;
        if( activity != null
                && activity.footerManager != null
                && activity.footerManager.getmSlideMenuContents() != null
                )
        {
            // Each menu string is parsed into a throwaway NavigationButton on every call, so the
            // cost grows with menu size times the number of badge checks.
            for( String menu : activity.footerManager.getmSlideMenuContents() )
            {
                NavigationButton button = new NavigationButton(context);
                button.configure(menu, NavigationButton.NavigationArea.NAVIGATION_DRAWER, false);
                if( key.equals("STAMP") && button.move == NavigationButton.MoveType.MOVE_STAMP)
                {
                    return true;
                }
                else if( key.equals("HISTORY") && button.move == NavigationButton.MoveType.MOVE_HISTORY)
                {
                    return true;
                }
                else if( key.equals("NEWS") && button.move == NavigationButton.MoveType.MOVE_NEWS)
                {
                    return true;
                }
                else if( key.equals("COUPON") && button.move == NavigationButton.MoveType.MOVE_COUPON)
                {
                    return true;
                }
                else if( key.equals("TICKET") && button.move == NavigationButton.MoveType.MOVE_TICKET)
                {
                    return true;
                }
            }
        }
        return has_function;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The swipe item manager uses this id to find the SwipeLayout inside each row; it must
        // match the id the ViewHolder reads into swipeLayout.
        return R.id.swipe_layout;
    }

    @Override
    public int getItemCount() {
        // The row count is the live size of items, with no header or footer rows added.
        return items.size();
    }

    /**
     * Binds one row, resetting every layout param on each call because the views are recycled from
     * other positions.
     */
    public void bindItem(final ViewHolder holder, final int position) {
        final ShopInfo item;
        // Declared final so the click listeners below capture the shop bound in this call. A
        // recycled row's listeners are replaced on the next bind.
        item = (ShopInfo) items.get(position);
        // One dp in pixels divided by scaleFactor2, truncated to int; every margin below is a
        // multiple of it. Example: density 3.0 and scaleFactor2 1.5 give 3/1.5 = 2, so unitSize*10
        // is a 20 px margin. A quotient below 1 truncates to 0 and collapses all unit-based
        // margins.
        unitSize=(int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics)/activity.scaleFactor2);

        FrameLayout.LayoutParams LayoutParams_row = new FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        // Set fresh on every bind, so a recycled row never keeps params from the shop it showed
        // before.
        holder.rowFrame.setLayoutParams(LayoutParams_row);

        FrameLayout.LayoutParams LayoutParams_main = new FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        LayoutParams_main.gravity = Gravity.TOP;
        holder.frame.setLayoutParams(LayoutParams_main);

        holder.frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the transition source and counts the visit before navigating. The shop id
                // travels in the bundle under "SHOP_ID".
                ((app.alert.MyListShopFragment) activity.myShopListFragment).skipRestore = true;
                // The counter lives on the activity, so it accumulates across all rows and all
                // binds for the activity's lifetime.
                activity.shopCount++;
                Bundle args= new Bundle();
                args.putInt("SHOP_ID", item.getShopId());
                activity.navigateTo("","load_app_omise",args);
            }
        });

        // The placeholder bitmap is always loaded, because its (zoomed) width defines the shop
        // image column even when a remote image is used.
        Bitmap novel_image = BitmapLoader.loadBitmap( new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "news/news_list_no_img.png").getAbsolutePath() );
        // These are the unzoomed dimensions. They are reassigned later for the delete icon, so
        // their values here only serve the placeholder scaling.
        int img_width = novel_image.getWidth(), img_height = novel_image.getHeight();
        // Zoom is applied to both dimensions; at exactly 1.0 the bitmap is used as loaded.
        if (activity.getZoomScale() != 1.0f) {
            // Example: a 100×80 placeholder at zoom 1.5 becomes 150×120, and the shop image column
            // becomes 150 px wide.
            novel_image = CommonMethod.scaleBitmap(novel_image, img_width * activity.getZoomScale(), img_height * activity.getZoomScale());
        }
        // The width is fixed to the placeholder's (zoomed) width and the height wraps, so every
        // row's image column is equally wide whatever the remote image's aspect.
        FrameLayout.LayoutParams LayoutParams_shop = new FrameLayout.LayoutParams(
                novel_image.getWidth(),
                FrameLayout.LayoutParams.WRAP_CONTENT);
        LayoutParams_shop.gravity =Gravity.LEFT;
        LayoutParams_shop.topMargin=unitSize*10;
        LayoutParams_shop.leftMargin=unitSize*10;
        LayoutParams_shop.bottomMargin=unitSize*10;
        holder.shopImage.setLayoutParams(LayoutParams_shop);

        //画像
        String listImage = String.valueOf(item.getImageId());
        // An image id of 0 means the shop has no image, and the bundled placeholder is shown
        // instead.
        if(item.getImageId()!=0) {
            String id = AppCommonData.getInstance().getUserId();
            String pass = AppCommonData.getInstance().getUserPass();
            // Basic credentials from the stored user id and password. NO_WRAP keeps Base64 from
            // inserting line breaks, which would corrupt the header value.
            String authorizationHeader = "Basic " + Base64.encodeToString((id + ":" + pass).getBytes(), Base64.NO_WRAP);
            // The full URL is base URL + image request path + "id/" + image id, joined with no
            // separators added, so the stored parts must already carry their slashes.
            String serverUrl = AppCommonData.getInstance().getBaseUrl() + AppCommonData.getInstance().getImageRequest();
            String listImageUrl = serverUrl + "id/" + listImage;
            LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder().addHeader("Authorization", authorizationHeader);
            // Glide sends the LazyHeaders with the request, so the Authorization header goes with
            // each image fetch.
            GlideUrl url = new GlideUrl(listImageUrl, headerBuilder.build());
            // The remote image is decoded at 90% of the placeholder's (zoomed) size, so it stays
            // inside the ImageView, whose width was set from the placeholder. The memory cache is
            // skipped on every bind.
            Glide.with(context).load(url).skipMemoryCache(true).override((int)((float)novel_image.getWidth()  * 0.9),(int)((float)novel_image.getHeight() * 0.9)).into(holder.shopImage);
        }
        else{
            // Clearing cancels any Glide request still pending from this recycled row, so a late
            // remote image cannot overwrite the placeholder set next.
            Glide.with(context).clear(holder.shopImage);
            holder.shopImage.setImageBitmap(novel_image);
        }

        // Created during a bind on the main thread, so it posts to the main looper and the
        // runnable may touch the row's views directly.
        final Handler handler = new Handler();
        // Badge counts depend on per-member resources that may still be loading. The first check
        // runs after 500 ms, then repeats every 200 ms until activity.resourcesLoaded is true. The
        // badge is only laid out and filled once that flag is set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(activity.resourcesLoaded)
                {
                    // The member id comes from activity.appId and not from the row's shop, so
                    // every row computes the same badge count from the same resource.
                    String memberId = AppSettings.getInstance(context).getUserId(activity.appId);
                    UserResource resource=RootActivityImpl.dataStore.findByUserId(memberId);
                    // A null resource leaves the count at 0, which later makes the badge
                    // invisible. Example: 3 coupons, 2 news, no timeline, 5 stamps and 1 ticket,
                    // all with menu entries, give 3 + 2 + 1 + 1 = 7.
                    int badge_count=0;
                    if( resource!=null ) {
                        // バッジカウント
                        if (resource.coupons != null && hasMenuEntry("COUPON")) {
                            badge_count += resource.coupons.size();
                        }
                        if (resource.news != null && hasMenuEntry("NEWS")) {
                            badge_count += resource.news.size();
                        }
                        if (resource.timeline != null && hasMenuEntry("HISTORY")) {
                            badge_count += resource.timeline.size();
                        }
                        // Stamps add at most 1 to the badge, however many stamp entries exist, and
                        // only when the list is non-empty.
                        if (resource.stamps != null && hasMenuEntry("STAMP") && resource.stamps.size() > 0) {
                            badge_count=badge_count+1;
                        }
                        if(resource.tickets !=null && hasMenuEntry("TICKET"))
                        {
                            badge_count+=resource.tickets.size();
                        }
                    }

                    // Default badge x offset: 90 dp scaled by density, then divided by
                    // scaleFactor2. Example: density 2.0 gives 180 px, and with scaleFactor2 1.5
                    // that becomes 120 px. The scale checks below replace it with fixed unit
                    // multiples for specific screen widths.
                    float dp = 90;
                    float r = dp * resources.getDisplayMetrics().density;
                    int session_x = (int) ((float)r/activity.scaleFactor2);
                    float dp2 = 25;
                    r = dp2 * resources.getDisplayMetrics().density;
                    // 25 dp in pixels without dividing by scaleFactor2; the division happens where
                    // the width and height are set.
                    int l_width = (int) ((float)r);

                    // Counts 0–9 get a fixed square badge of l_width/scaleFactor2 pixels at text
                    // size 13. Larger counts use WRAP_CONTENT at size 12 so two or more digits
                    // fit. badge_count only ever sums sizes and 0/1, so it is never negative.
                    if (badge_count >= 0 && badge_count < 10 ) {
                        // Example: 25 dp at density 2.0 is 50 px, and with scaleFactor2 1.5 the
                        // badge becomes a 33×33 px square.
                        FrameLayout.LayoutParams LayoutParams_list = new FrameLayout.LayoutParams(
                                (int) ((float)(l_width)/activity.scaleFactor2),
                                (int) ((float)(l_width)/activity.scaleFactor2));
                        LayoutParams_list.gravity = Gravity.LEFT | Gravity.TOP;
                        LayoutParams_list.leftMargin = session_x;

                        // Fixed badge offsets for specific screen scales. Scales not listed keep
                        // the density-based session_x.
                        if(activity.getScale()>=1440)
                        {
                            LayoutParams_list.leftMargin=unitSize*120;
                        }
                        else if(activity.getScale()==768)
                        {
                            LayoutParams_list.leftMargin=unitSize*94;
                        }
                        else if(activity.getScale()==480)
                        {
                            LayoutParams_list.leftMargin=unitSize*110;
                        }

                        // setTextSize(float) takes scaled-pixel units, so the zoom multiplies on
                        // top of the user's font scaling.
                        holder.badgeText.setTextSize(13 * activity.getZoomScale());
                        holder.badgeText.setLayoutParams(LayoutParams_list);
                        holder.badgeText.setTextColor(Color.WHITE);
                        holder.badgeText.setText(String.valueOf(badge_count));
                    } else {
                        FrameLayout.LayoutParams LayoutParams_list = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        LayoutParams_list.gravity = Gravity.LEFT | Gravity.TOP;
                        LayoutParams_list.leftMargin = session_x;

                        if(activity.getScale()==1440)
                        {
                            LayoutParams_list.leftMargin=unitSize*120;
                        }
                        else if(activity.getScale()==768)
                        {
                            LayoutParams_list.leftMargin=unitSize*94;
                        }
                        else if(activity.getScale()==480)
                        {
                            LayoutParams_list.leftMargin=unitSize*110;
                        }
                        holder.badgeText.setTextSize(12 * activity.getZoomScale());
                        holder.badgeText.setLayoutParams(LayoutParams_list);
                        holder.badgeText.setText(String.valueOf(badge_count));
                    }
                    // INVISIBLE rather than GONE keeps the badge's layout space, so the row does
                    // not shift when the count drops to zero.
                    if(badge_count!=0) {
                        holder.badgeText.setVisibility(View.VISIBLE);
                    }else{
                        holder.badgeText.setVisibility(View.INVISIBLE);
                    }
                    // Removes any still-pending post of this runnable, ending the polling for this
                    // bind.
                    handler.removeCallbacks(this);
                }
                else
                {
                    // Each bind starts its own poller on the same holder. If a row is rebound
                    // before resources load, several pollers run and each writes the badge when
                    // the flag turns true.
                    handler.postDelayed(this,200);
                }
            }
        }, 500);

        //店舗名
        FrameLayout.LayoutParams LayoutParams_text = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Example: with unitSize 2 the default text column starts 240 px from the left.
        LayoutParams_text.leftMargin=unitSize*120;

        // Text column offset by screen scale. Any other scale keeps 120 units.
        if(activity.getScale()>=1440)
        {
            LayoutParams_text.leftMargin=unitSize*155;
        }
        else if(activity.getScale()==768)
        {
            LayoutParams_text.leftMargin=unitSize*127;
        }
        else if(activity.getScale()==540)
        {
            LayoutParams_text.leftMargin=unitSize*170;
        }
        else if(activity.getScale()==480)
        {
            LayoutParams_text.leftMargin=unitSize*150;
        }


        LayoutParams_text.topMargin=unitSize*10;
        LayoutParams_text.rightMargin=unitSize*10;
        LayoutParams_text.bottomMargin=unitSize*10;
        holder.textFrame.setLayoutParams(LayoutParams_text);


        final String detail = item.getDetail();
        final String appName = item.getAppName();

        //店舗紹介文
        holder.detailText.setTextSize(14*activity.getZoomScale());
        // A null typeface with BOLD makes the view use the default typeface in its bold style.
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        holder.detailText.setText(detail);
        // Capping at two lines means the deferred line-count check later only ever sees 0, 1 or 2.
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams LayoutParams_text2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.detailText.setLayoutParams(LayoutParams_text2);
        holder.detailText.invalidate();

        //アプリ名
        holder.appNameText.setText(appName);
        holder.appNameText.setTextSize(14*activity.getZoomScale());
        holder.appNameText.setTextColor(Color.rgb(131, 131, 131));
        holder.appNameText.setMaxLines(2);
        holder.appNameText.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams LayoutParams_appName = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        LayoutParams_appName.topMargin=unitSize*40;
        // Scales from 720 to 1080 inclusive use a tighter top margin for the app name.
        if(activity.getScale()>=720&&activity.getScale()<=1080)
        {
            LayoutParams_appName.topMargin=unitSize*30;
        }
        holder.appNameText.setLayoutParams(LayoutParams_appName);

        //カテゴリ画像
        String cate = item.getCategory();
        String image_name=null;

        // Category labels must match these strings exactly to select a bundled icon file.
        if (cate.equals("リラク・ボディケア")) {
            image_name = "list_cate_1_relax.png";
        } else if (cate.equals("ビューティ")) {
            image_name = "list_cate_2_beauty.png";
        } else if (cate.equals("医療")) {
            image_name = "list_cate_3_medi.png";
        } else if (cate.equals("趣味・教育")) {
            image_name = "list_cate_4_edu.png";
        } else if (cate.equals("暮らし・生活")) {
            image_name = "list_cate_5_life.png";
        } else if (cate.equals("グルメ")) {
            image_name = "list_cate_6_meal.png";
        } else if(cate.equals("お出かけ・レジャー")) {
            image_name = "list_cate_7_out.png";
        } else if(cate.equals("ショッピング")) {
            image_name = "list_cate_8_shop.png";
        } else if(cate.equals("ビジネス")) {
            image_name = "list_cate_9_business.png";
        }
        // An unmatched category leaves image_name null, and string concatenation then builds a
        // path ending in "wagamachi/null". The icon shown then depends on what the loader returns
        // for that path.
        Bitmap cate_image = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(context).getImageDirectory()+ "wagamachi/" + image_name).getAbsolutePath());
        holder.categoryImage.setImageBitmap(cate_image);

        FrameLayout.LayoutParams LayoutParams_cate = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The category icon's top margin is 20 units lower in the 720–1080 range, mirroring the
        // tighter app name margin above.
        LayoutParams_cate.topMargin=unitSize*85;
        if(activity.getScale()>=720&&activity.getScale()<=1080)
        {
            LayoutParams_cate.topMargin=unitSize*65;
        }
        LayoutParams_cate.bottomMargin=unitSize*10;
        LayoutParams_cate.gravity=Gravity.LEFT| Gravity.BOTTOM;
        holder.categoryImage.setLayoutParams(LayoutParams_cate);


        FrameLayout.LayoutParams LayoutParams_swipe = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Filling the parent lets the swipe layout span the whole row, so the delete panel can
        // slide in across its full height.
        holder.swipeLayout.setLayoutParams(LayoutParams_swipe);

        //削除ボタン
        holder.deleteFrame.setBackgroundColor(Color.rgb(243, 118, 0));
        // Example: unitSize 2 gives a 200 px wide delete panel, the strip revealed by swiping.
        FrameLayout.LayoutParams LayoutParams_delete = new FrameLayout.LayoutParams(
                unitSize*100,
                FrameLayout.LayoutParams.MATCH_PARENT);
        holder.deleteFrame.setLayoutParams(LayoutParams_delete);
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //アプリの削除
                String memberNumber = AppSettings.getInstance(context).getUserId(String.valueOf(item.getShopId()));
                String title = resources.getString(R.string.dialog_confirm_title);
                String message = resources.getString(R.string.app_delete_attention)+"\nAPP :"+item.getAppName()+"\nモバイル会員番号 :"+memberNumber;
                String  ok = resources.getString(R.string.dialog_button_yes);
                String no =  resources.getString(R.string.dialog_button_cancel);
                // The delete is only confirmed through the activity's dialog. The row then swipes
                // shut whatever the user chooses.
                activity.showRemoveItemDialog(title,message, ok, no ,item);
                // Closes right after requesting the dialog, without waiting for the user's answer.
                holder.swipeLayout.close();
            }

        });

        // Loaded from disk on every bind. At zoom 1.0 the bitmap is used unscaled, just as with
        // the placeholder.
        Bitmap off_image = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(context).getImageDirectory()+ "wagamachi/icon_list_delete.png").getAbsolutePath());
        if(activity.getZoomScale()!=1.0f)
        {
            img_width = off_image.getWidth(); img_height = off_image.getHeight();
            off_image = CommonMethod.scaleBitmap(off_image, img_width * activity.getZoomScale(), img_height * activity.getZoomScale());
        }
        holder.deleteImage.setImageBitmap(off_image);
        FrameLayout.LayoutParams LayoutParams_off = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Centers the icon inside the delete panel, whatever width the unit size gives it.
        LayoutParams_off.gravity = Gravity.CENTER;
        holder.deleteImage.setLayoutParams(LayoutParams_off);

        holder.lineFrame.setBackgroundColor(Color.rgb(184, 184, 184));
        FrameLayout.LayoutParams LayoutParams_line = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                1);
        LayoutParams_line.gravity=Gravity.BOTTOM;
        holder.lineFrame.setLayoutParams(LayoutParams_line);


        // Runs after the pending layout pass, so getLineCount() reflects the real wrapped text.
        // When the detail wraps to exactly two lines (the maximum set above), the app name and
        // category icon are pushed down: 40→55 / 30→45 units for the name, 85→95 / 65→75 units for
        // the icon. One line keeps the defaults set earlier in this method.
        holder.detailText.post(new Runnable() {
            @Override
            public void run() {
                // この時点でレイアウトが完了しているので、行数が取得できる
                lineCount =  holder.detailText.getLineCount();
                if(lineCount ==2) {
                    FrameLayout.LayoutParams LayoutParams_appName = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    LayoutParams_appName.topMargin=unitSize*55;
                    if(activity.getScale()>=720&&activity.getScale()<=1080)
                    {
                        LayoutParams_appName.topMargin=unitSize*45;
                    }
                    holder.appNameText.setLayoutParams(LayoutParams_appName);

                    FrameLayout.LayoutParams LayoutParams_cate = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    // A new params object replaces the earlier one entirely, so gravity and the
                    // bottom margin must be set again here. The earlier bottom margin of 10 units
                    // is not reapplied in this branch.
                    LayoutParams_cate.topMargin=unitSize*95;
                    if(activity.getScale()>=720&&activity.getScale()<=1080)
                    {
                        LayoutParams_cate.topMargin=unitSize*75;
                    }
                    LayoutParams_cate.gravity=Gravity.LEFT| Gravity.BOTTOM;
                    holder.categoryImage.setLayoutParams(LayoutParams_cate);
                }
            }
        });



        // Lets the swipe item manager track open/closed state by position, so recycled rows do not
        // reopen incorrectly.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the root's layout attributes resolve.
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.shop_my_list_row, parent, false);
        // Context, activity, resources and metrics are cached from the first parent view and used
        // by every later bind. The cast requires the hosting context to be a RootActivityImpl.
        context=parent.getContext();
        activity = (RootActivityImpl)context;
        resources=context.getResources();
        metrics = context.getResources().getDisplayMetrics();
        Gson gson=new Gson();
        // If no JSON is stored, Gson returns null for a null string, and shops becomes null.
        String apps=AppSettings.getInstance(context).getFavoriteShopsJson();
        Gson googleJson = new Gson();
        // Parses the stored app list JSON into ShopInfo objects. The rows themselves are drawn
        // from items, not from shops.
        shops = googleJson.fromJson(apps, new TypeToken<List<ShopInfo>>(){}.getType());
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Safe only because onCreateViewHolder always creates this adapter's ViewHolder type.
        bindItem((WagamachiMyListAdapter.ViewHolder) holder, position);
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter. Views are looked
     * up once here and reused across every bind of this holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        // ビュー
        public com.daimajia.swipe.SwipeLayout swipeLayout;
        FrameLayout rowFrame;
        FrameLayout textFrame;
        FrameLayout frame;
        TextView badgeText;
        TextView appNameText;
        TextView detailText;
        FrameLayout lineFrame;
        FrameLayout deleteFrame;
        ImageView shopImage;
        ImageView deleteImage;
        ImageView categoryImage;


        /**
         * Every id must exist in shop_my_list_row. A missing one leaves its field null, and the
         * next bindItem throws when it touches that view.
         */
        public ViewHolder(View v) {
            super(v);
            rowFrame = v.findViewById(R.id.list_shop_frame_row);
            frame=v.findViewById(R.id.list_shop_frame);
            textFrame=v.findViewById(R.id.frame_text);
            detailText = v.findViewById(R.id.text_detail);
            appNameText =v.findViewById(R.id.text_app_name);
            shopImage=v.findViewById(R.id.img_shop);
            badgeText=v.findViewById(R.id.txt_badge);
            categoryImage=v.findViewById(R.id.img_category);

            lineFrame=v.findViewById(R.id.frame_line);
            // Uses the same id that getSwipeLayoutResourceId returns, so the item manager and the
            // bind code reach the same SwipeLayout.
            swipeLayout = v.findViewById(R.id.swipe_layout);
            deleteFrame = v.findViewById(R.id.frame_delete);

            deleteImage=v.findViewById(R.id.img_delete);
        }
    }
}
