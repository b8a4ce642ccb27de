/*
 * Shows one news item. onCreate finds the item by NEWS_ID, in the favourite list when
 * NEWS_CATEGORY is 2 and in the main list otherwise, and sends NEWS_READ_REQUEST only when it is
 * found. onCreateView builds a vertical column with title, date, at most one image and body inside
 * news_detail_frame, and leaves the frame empty when the item is missing. The image arrives later
 * through onImageLoaded. onResume sets the home header's icons and click handlers.
 */
package jp.gartador.rakuen.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.settings.ShopNewsDataParser;
import app.storage.AppSettings;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

//
// お知らせ詳細フラグメント (move_news_detail: NEWS_ID、NEWS_DATE、タブがあれば NEWS_CATEGORY)
// 読み込み済みのお知らせ (RootActivityImpl.news_list) から題名・日付・本文・画像を出し、既読を送る
//
public class NewsDetailFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback {

    /**
     * activity is set in onCreate. newsItem stays null when no item matches NEWS_ID, and every
     * later step checks for that.
     */
    RootActivityImpl activity;
    RelativeLayout rootView;
    ImageView mainImage;
    ShopNewsDataParser.NewsItem newsItem;
    String newsDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag is the sender name passed to navigateTo.
        tag = "NewsDetailFragment";
        activity = (RootActivityImpl) getActivity();

        Bundle args = getArguments();
        // Arguments must be set, since args is used without a null check. A missing NEWS_ID reads
        // as 0.
        int newsId = args.getInt("NEWS_ID");
        // A missing NEWS_DATE leaves the date line blank.
        newsDate = args.getString("NEWS_DATE", "");
        // お気に入りのタブ (NEWS_CATEGORY 2) から来たものはお気に入りの一覧で探す
        ArrayList<ShopNewsDataParser.NewsItem> list = args.getInt("NEWS_CATEGORY") == 2
                ? RootActivityImpl.news_list.getFavoriteNewsList() : RootActivityImpl.news_list.getNewsList();
        // The first item whose id matches wins, and later duplicates are ignored.
        for (ShopNewsDataParser.NewsItem item : list) {
            if (item.getId() == newsId) {
                newsItem = item;
                break;
            }
        }
        // The read request is sent only for an item that was found, so an unknown id sends
        // nothing.
        if (newsItem != null) {
            // 既読を送る (news_read_request)
            activity.networkAccessor.startRequest("NEWS_READ_REQUEST", activity, "users_id="
                    + AppSettings.getInstance(activity).getUserId(activity.appId) + "&news_id=" + newsId, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_news_detail, null);
        rootView.setBackgroundColor(Color.WHITE);
        if (newsItem == null) {
            return rootView;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding is 15 dp converted by density; for example, density 3 gives 45 px on each
        // side.
        int margin = (int) (15 * activity.getDensity());
        layout.setPadding(margin, margin, margin, margin);

        TextView title = new TextView(activity);
        // Text sizes are scaled by the zoom factor; for example, zoom 1.2 makes the title 20.4 sp.
        title.setTextSize(17 * activity.getZoomScale());
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.rgb(0x44, 0x44, 0x44));
        title.setText(newsItem.getTitle());
        layout.addView(title);

        TextView date = new TextView(activity);
        date.setTextSize(12 * activity.getZoomScale());
        date.setTextColor(Color.rgb(0x88, 0x88, 0x88));
        date.setText(newsDate);
        layout.addView(date);

        // 画像は一覧のサムネイルと同じく、画像 ID 1〜4 の最初のもの
        int[] imageIds = {newsItem.getTopImageId(), newsItem.getSecondImageId(), newsItem.getThirdImageId(), newsItem.getFourthImageId()};
        for (int imageId : imageIds) {
            // For image ids {0, 7, 3, 0} only 7 is loaded, because the loop breaks after the first
            // positive id. With no positive id there is no image view and mainImage stays null.
            if (imageId > 0) {
                mainImage = new ImageView(activity);
                mainImage.setAdjustViewBounds(true);
                layout.addView(mainImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                PalletImageLoader imageLoader = new PalletImageLoader(activity);
                imageLoader.setCallback(this);
                String id = String.valueOf(imageId);
                // The request string depends on use_image_v2023_api: the bare id when it is "1",
                // "id=" plus the id otherwise. The key passed back is always the bare id.
                imageLoader.loadImage(activity, activity.getString(R.string.use_image_v2023_api).equals("1") ? id : "id=" + id, id);
                break;
            }
        }

        TextView body = new TextView(activity);
        body.setTextSize(12 * activity.getZoomScale());
        body.setTextColor(Color.rgb(0x5b, 0x5b, 0x5b));
        body.setText(newsItem.getContent());
        layout.addView(body);

        ((ViewGroup) rootView.findViewById(R.id.news_detail_frame)).addView(layout);
        return rootView;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String key) {
        // A "maintenance" key from the loader replaces the image with navigation to the
        // maintenance screen.
        if ("maintenance".equals(key)) {
            callback.navigateTo(tag, "maintenance", null);
            return;
        }
        // A failed load (null bitmap) or a view already cleared in onDestroy is ignored.
        if (bitmap != null && mainImage != null) {
            mainImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.clearPendingFlag();
        // The header icons and listeners are set only while homeFragment exists.
        if (activity.homeFragment != null) {
            activity.homeFragment.setLeftIconState(1);
            activity.homeFragment.setLeftClickListener(1);
            activity.homeFragment.setRightIconState(2);
            activity.homeFragment.setRightClickListener(2);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing mainImage makes a load that finishes after destroy skip setImageBitmap.
        mainImage = null;
        super.onDestroy();
    }
}
