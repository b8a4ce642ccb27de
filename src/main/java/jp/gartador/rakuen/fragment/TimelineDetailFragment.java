/*
 * Shows the cached timeline entries as a scrolling grid of rows. Each row has date marks, a
 * comment area and up to four photos. onCreate sets loading flags once. onCreateView inflates or
 * reuses the root layout and starts run on a new thread, which later posts populateList and
 * scrollToLatest to the main thread. TimelineAdapter.getView builds every row afresh from
 * RootActivityImpl.cacheStore through a TimelineItemView, calling bindTimeline, updateDate, one
 * title binder and bindImages in that order. Photos load asynchronously through PalletImageLoader
 * and come back through onImageLoaded, which matches each key to one of four photo ids.
 */
package jp.gartador.rakuen.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.settings.TimelineList;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * The fragment is its own Runnable, so onCreateView and onResume both start the same delayed build
 * by handing this to a new Thread.
 */
public class TimelineDetailFragment extends AbstractCommonFragment implements Runnable{
	/**
	 * Holds the TimelineItemView objects built by populateList, one per cache entry; the adapter
	 * takes its row count from the size of this list. onDestroy clears it and sets it to null.
	 */
	private List items = new ArrayList();

    /**
     * Created by populateList; scrollToLatest reads its count, so populateList must run first.
     */
    TimelineAdapter adapter;

    GridView gridView;

    FrameLayout newsImageFrame;

    /**
     * Captured once in onCreate together with metrics; the dp-to-pixel sizes in TimelineItemView
     * are computed from metrics.
     */
    Resources resources;
    /**
     * Root view, kept across onCreateView calls so the built grid survives view recreation. run
     * treats a null value as the sign that onDestroy has already happened.
     */
    RelativeLayout layout;

    DisplayMetrics metrics;

	/**
	 * Host activity, set only on the first onCreate. Its null check is what stops onCreate from
	 * repeating the setup.
	 */
	RootActivityImpl activity;

    /**
     * Pairs the inflated row frame with its TimelineItemView while getView fills that row; a new
     * holder is made on every call.
     */
    class ViewHolder {
        FrameLayout frame;
        TimelineItemView item;
    }

	/**
	 * Row count comes from the fragment's items list, while the row content is read by position
	 * from the cache entries, so both must describe the same entries.
	 */
	class TimelineAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private int layoutId;

        /**
         * Only the inflater and the layout id are kept. The objects list is not stored, because
         * getCount reads the fragment's items field directly.
         */
        public TimelineAdapter(Context context, int textViewResourceId, List objects) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutId = textViewResourceId;
        }

        public int getCount() {
            return items.size();
        }

        /**
         * Rows are not exposed as adapter items: getItem always returns null and every item id is
         * 0.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a new timeline_layout for every call instead of reusing the recycled view, then
         * builds a TimelineItemView for the entry at this position. If position is past the end of
         * the cache entries, the recycled view is returned unchanged, and that view may be null.
         * Any exception during the build is swallowed, and the partly built row is returned as it
         * is.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            TimelineList.TimelineEntry entry = null;
            try {
                if (position < RootActivityImpl.cacheStore.getEntries().size()) {
                    entry = (TimelineList.TimelineEntry) RootActivityImpl.cacheStore.getEntries().get(position);
                } else {
                    return v;
                }
                v = inflater.inflate(R.layout.timeline_layout, null );
                final ViewHolder holder = new ViewHolder();

                holder.frame = (FrameLayout) v.findViewById(R.id.timeline_frame);
                holder.item = new TimelineItemView(getActivity());
                holder.item.bindTimeline(entry);

                // Order matters here: container and commentLayout exist only after bindTimeline
                // has run.
                holder.frame.addView(holder.item.container);
                holder.frame.addView(holder.item.commentLayout);

                // nextDate marks a row whose calendar day differs from the row before, and
                // dateVisible is false only for row 0. Example: two entries on one day followed by
                // one on the next day give nextDate true, false, true and dateVisible false, true,
                // true.
                boolean nextDate = false;
                boolean dateVisible = true;
                if (position == 0) {
                    dateVisible = false;
                    nextDate = true;
                } else {
                    // The previous entry is read from the same cache list, so grid positions and
                    // cacheStore indexes must stay aligned.
                    TimelineList.TimelineEntry previousEntry = (TimelineList.TimelineEntry) RootActivityImpl.cacheStore.getEntries().get(position - 1);
                    Date previousDate = previousEntry.getReserveDate();
                    Date currentDate = entry.getReserveDate();
                    nextDate = isDifferentDay(previousDate, currentDate);
                }
                holder.item.updateDate(entry, nextDate, dateVisible);

                // Only rows after the first can get the editable title. Row 0 always goes through
                // bindTitle with isContent false, which shows the how-to button.
                if(dateVisible && entry.getAuthor().equals("user")){
                    holder.item.bindEditTitle(entry, nextDate);
                } else {
                    holder.item.bindTitle(entry, dateVisible, nextDate);
                }


                // Bound last because it needs the photo views that bindTimeline created through
                // buildPhotoRow.
                holder.item.bindImages(entry);
            } catch (Exception e) {
                //no-operation
            }
            return v;
        }
    }

    /**
     * 日付変更判定
     */
    private boolean isDifferentDay(Date date1, Date date2) {
        // Formats both dates with a day-level pattern and compares the strings, so any two times
        // on the same calendar day in the default time zone count as equal. Example: 23:59 on one
        // day and 00:01 on the next give different strings and return true. The field order chosen
        // by locale does not change the result, because every pattern holds the same year, month
        // and day fields.
        DateFormat df = null;
        // The same three-way locale test recurs throughout this file. A locale string containing
        // ja, or equal to zh_TW or yo, puts the year first; one containing th or vi puts the day
        // first; every other locale puts the month first.
        if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
            df = new SimpleDateFormat("yyyy/MM/dd");
        } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
            df = new SimpleDateFormat("dd/MM/yyyy");
        }else{
            df = new SimpleDateFormat("MM/dd/yyyy");
        }
        String string1 = df.format(date1);
        String string2 = df.format(date2);

        return (!string1.equals(string2));
    }

	/**
	 * All setup runs only while activity is null, so a later onCreate on the same instance keeps
	 * the earlier state. The activity, resources and metrics must be set here before onCreateView
	 * and the item views use them.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "TimelineDetailFragment";
        if (activity == null) {
            activity = (RootActivityImpl)getActivity();

            resources = getActivity().getResources();

            metrics = resources.getDisplayMetrics();

            // Turns the loading dialog on. populateList turns it off again, or run does so when
            // the layout is already gone.
            activity.isLoading2 = true;
            activity.setLoadingDialog(true);

            // Stores null under the activity's appId key in the shared settings.
            AppSettings appSettings = AppSettings.getInstance(getContext());
            appSettings.putString(activity.appId, null);

            // The host is asked to update unread timeline ids only when the member has an unread
            // list; a null list skips the call.
            if(RootActivityImpl.memberInfo.unreadTimelineIds != null){
                callback.navigateTo(tag, "update_unread_timeline", null);
            }
        }
    }

    /**
     * On later calls the cached layout is detached from its old parent before it is returned,
     * because Android refuses to add a view that still has a parent. No rebuild happens in that
     * case.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (layout != null) {
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
        	return layout;
        }
        if (layout == null) {
            layout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_detail, null);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 4 decodes the background at a quarter of its width and height, which is
            // one sixteenth of the pixels; a 1080 by 1920 file comes out as 270 by 480.
            options.inSampleSize = 4;
            String path = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "history/timeline_bg.png").getAbsolutePath();
            Bitmap src  = BitmapLoader.loadBitmap(path, options);
            BitmapDrawable draw = new BitmapDrawable(resources, src);
            // setBackgroundDrawable serves API levels below 16 and setBackground serves 16 and
            // above. The same branch recurs for other views below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackgroundDrawable(draw);
            } else {
                layout.setBackground(draw); 
            }

            // The grid is filled later by run, which sleeps first and then posts to the main
            // thread. Returning the layout now lets the background show before the list is built.
            new Thread(this).start();
        }
        return layout;
    }

    /**
     * Setting layout to null lets a pending run see that the fragment is gone, so it only closes
     * the loading dialog.
     */
    @Override
    public void onDestroy() {
        if(items != null){
            items.clear();
            items=null;
        }
        if(null!=layout){
            layout.removeAllViews();
            layout=null;
        }
        super.onDestroy();

    }

    /**
     * 画面表示時の処理
     */
    @Override
    public void onResume() {
        // Runs on every return to the screen. It may rebuild the list, then resets the host's
        // pending flag, posts the timeline flag payload and sets the header icons.
        super.onResume();

        // A removal flagged by the host triggers a full rebuild through run. The flag is cleared
        // at once so the next resume does not rebuild again.
        if (activity != null && activity.isTimelineRemoving) {
            new Thread(this).start();

            activity.isTimelineRemoving = false;
        }

        if (activity != null) {
            activity.clearPendingFlag();

            activity.postFlagPayload("timeline");

            // When appConfig3 is disabled, both header icons are state 0. When it is enabled, the
            // left icon is 1, and the right icon is 2 for signed-in or guest users and 9
            // otherwise. Both click listeners are set to mode 2 in every case.
            if(null!=activity.homeFragment){
                if(!RootActivityImpl.appConfig3.isEnabled()){
                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setRightIconState(0);
                }else{
                    activity.homeFragment.setLeftIconState(1);
                    if (activity.isSignedIn || activity.isGuest) {
                        activity.homeFragment.setRightIconState(2);
                    } else {
                        activity.homeFragment.setRightIconState(9);
                    }
                }
                activity.homeFragment.setLeftClickListener(2);
                activity.homeFragment.setRightClickListener(2);
            }

            // When a content fragment exists, all of its items are selected and the fragment is
            // hidden.
            if (activity.contentFragment != null) {
                activity.contentFragment.selectAllItems();
                activity.setContentFragmentVisible(false);
            }
        }
    }


    /**
     * Builds and holds the views for one row. The visible parts are container, holding the
     * background, point and date marks, and commentLayout, holding the text, buttons and photo
     * grid; the caller attaches both to a frame. The class also receives image load results for
     * its four photos as the loader's callback.
     */
    private class TimelineItemView extends FrameLayout implements PalletImageLoader.ImageCallback {
        private FrameLayout container;
        private ImageView backgroundImage;
        private ImageView pointImage;
        private ImageView dateCircleImage;
        private ImageView dateMarkerImage;
        private TextView dateLabel;
        private TextView dayLabel;
        private LinearLayout commentLayout;
        private TextView commentText;

        private LinearLayout topRow;
        private ImageView photo1;
        private ImageView photo2;
        private LinearLayout bottomRow;
        private ImageView photo3;
        private ImageView photo4;
        /**
         * Image ids requested for each photo slot. Each stays -1 until bindImages sets it, and
         * onImageLoaded compares returned keys against these values.
         */
        int photoId1 = -1;
        int photoId2 = -1;
        int photoId3 = -1;
        int photoId4 = -1;

        private ImageButton howtoButton;
        private ImageButton editButton;

        /**
         * Created in the field initializer, which runs before the constructor body, so the
         * setCallback call in the constructor finds it ready.
         */
        private PalletImageLoader imageAccessor = new PalletImageLoader(getActivity());

        private TimelineList.TimelineEntry entry;

		public TimelineItemView(Context context) {
			super(context);

            imageAccessor.setCallback(this);
            container = new FrameLayout(getActivity());
        }

        /**
         * Adds the day-change marks to container: a date circle with a month/day label and a year
         * label, and a small point marker for rows that continue the same day. updateDate later
         * chooses which of these show. Margins are in units of scale, which is density times zoom;
         * with density 3 and zoom 1, 30*scale is 90 pixels.
         */
        private void buildDateViews(TimelineList.TimelineEntry timelineEntry, boolean isRestore) {
            float scale = activity.getDensity()*activity.getZoomScale();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            // The circle is scaled to a square whose side is 0.2 of activity.getScale(); for a
            // scale of 1080 that is 216 by 216 pixels. All three date views use this size for
            // their layout boxes.
            Bitmap src = CommonMethod.scaleBitmap(BitmapLoader.loadBitmap(
                    new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "history/date_circle.png").getAbsolutePath()),
                    (int)(activity.getScale()*0.2), (int)(activity.getScale()*0.2));
            Bitmap bgSrc = BitmapLoader.loadBitmap(
                    new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "history/timeline_bg.png").getAbsolutePath(), options);
            // When zoom is not 1.0, the drawable behind the circle is taken from src scaled by
            // zoom. At zoom 1.0 the quarter-sampled timeline background is used instead.
            Bitmap bg = activity.getZoomScale() != 1.0f
                    ? CommonMethod.scaleBitmap(src, (int)(src.getWidth()*activity.getZoomScale()), (int)(src.getHeight()*activity.getZoomScale()))
                    : bgSrc;
            BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), bg);

            dateCircleImage = new ImageView(getActivity());
            dateCircleImage.setAdjustViewBounds(false);
            if (!src.isRecycled()) {
                dateCircleImage.setImageBitmap(src);
            }
            dateCircleImage.setBackground(bgDrawable);
            FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(src.getWidth(), src.getHeight());
            fParams.gravity = Gravity.TOP;
            fParams.topMargin = (int)(30*scale);
            fParams.leftMargin = (int)(39*scale);
            dateCircleImage.setLayoutParams(fParams);
            container.addView(dateCircleImage);

            SimpleDateFormat sdf;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                sdf = new SimpleDateFormat("yyyy/MM/dd");
            } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                sdf = new SimpleDateFormat("dd/MM/yyyy");
            }else{
                sdf = new SimpleDateFormat("MM/dd/yyyy");
            }
            // Splitting on the slash gives the three fields in pattern order: yyyy, MM, dd for the
            // ja pattern and MM, dd, yyyy for the default pattern.
            String[] dateSplit = sdf.format(timelineEntry.getReserveDate()).split("/");

            dateLabel = new TextView(getActivity());
            dateLabel.setTextSize(activity.getZoomScale()*14);
            dateLabel.setTextColor(Color.parseColor("#cf393a"));
            dateLabel.setTypeface(null, Typeface.BOLD);
            // dateLabel always shows month and day in the order the locale uses, and dayLabel
            // shows the year. Example: the th or vi pattern dd/MM/yyyy gives dd/MM on dateLabel
            // and yyyy on dayLabel.
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                dateLabel.setText(dateSplit[1]+"/"+dateSplit[2]);
            } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                dateLabel.setText(dateSplit[0]+"/"+dateSplit[1]);
            }else{
                dateLabel.setText(dateSplit[0]+"/"+dateSplit[1]);
            }
            fParams = new FrameLayout.LayoutParams(src.getWidth(), src.getHeight());
            fParams.gravity = Gravity.TOP;
            fParams.topMargin = (int)(70*scale);
            fParams.leftMargin = (int)(75*scale);
            dateLabel.setLayoutParams(fParams);
            container.addView(dateLabel);

            dayLabel = new TextView(getActivity());
            dayLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            dayLabel.setTextSize(activity.getZoomScale()*12);
            dayLabel.setTextColor(Color.parseColor("#cf393a"));
            dayLabel.setTypeface(null, Typeface.BOLD);
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                dayLabel.setText(dateSplit[0]);
            } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                dayLabel.setText(dateSplit[2]);
            }else{
                dayLabel.setText(dateSplit[2]);
            }
            fParams = new FrameLayout.LayoutParams(src.getWidth(), src.getHeight());
            fParams.gravity = Gravity.TOP;
            fParams.topMargin = (int)(102*scale);
            fParams.leftMargin = (int)(38*scale);
            dayLabel.setLayoutParams(fParams);
            container.addView(dayLabel);

            Bitmap pointSrc = BitmapLoader.loadBitmap(
                    new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "history/timeline_point.png").getAbsolutePath());
            Bitmap pointScaled = activity.getZoomScale() != 1.0f
                    ? CommonMethod.scaleBitmap(pointSrc, (int)(pointSrc.getWidth()*activity.getZoomScale()), (int)(pointSrc.getHeight()*activity.getZoomScale()))
                    : pointSrc;
            dateMarkerImage = new ImageView(getActivity());
            dateMarkerImage.setAdjustViewBounds(false);
            dateMarkerImage.setImageBitmap(pointScaled);
            // 13dp is converted to pixels, divided by scaleFactor2 and multiplied by zoom; with
            // density 2, scaleFactor2 1 and zoom 1 the marker is 26 pixels square. The same
            // formula sizes the background, point, photos and edit button.
            float markerSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, metrics)/ activity.scaleFactor2 * activity.getZoomScale();
            final int size = (int)markerSize;
            fParams = new FrameLayout.LayoutParams(size, size);
            fParams.gravity = Gravity.TOP;
            fParams.topMargin = (int)(35*scale);
            fParams.leftMargin = (int)(98*scale);
            dateMarkerImage.setLayoutParams(fParams);
            container.addView(dateMarkerImage);
        }

        /**
         * A maintenance key sends the host to its maintenance screen. Any other key is parsed as
         * an image id and matched against the four slots in order, so when two slots hold the same
         * id only the first one gets the bitmap. The try block covers only the navigation and the
         * posting, not the later run of the posted runnable.
         */
        @Override
        public void onImageLoaded(final Bitmap bitmap, final String key) {
            try {
                if (key.equals("maintenance")) {
                    callback.navigateTo(tag, "maintenance", null);
                } else {
                    // The view update is posted to the main looper so that it runs on the UI
                    // thread, whichever thread delivered the callback.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            // A key that is not an integer makes Integer.valueOf throw at this
                            // point, inside the posted runnable.
                            int id = Integer.valueOf(key).intValue();
                            if (photoId1 == id) {
                                // The null checks cover callbacks that arrive before buildPhotoRow
                                // has created the photo views.
                                if (null != photo1) {
                                    photo1.setImageBitmap(bitmap);
                                    photo1.invalidate();
                                }
                            } else if (photoId2 == id) {
                                if (null != photo2) {
                                    photo2.setImageBitmap(bitmap);
                                    photo2.invalidate();
                                }
                            } else if (photoId3 == id) {
                                if (null != photo3) {
                                    photo3.setImageBitmap(bitmap);
                                    photo3.invalidate();
                                }
                            } else if (photoId4 == id) {
                                if (null != photo4) {
                                    photo4.setImageBitmap(bitmap);
                                    photo4.invalidate();
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                //no-operation
            }
        }

        /**
         * Requires buildPhotoRow to have run, because all four photo views are used without null
         * checks. bindImages calls this first, so every bind starts from empty slots.
         */
        public void clearImages() {
            photo1.setImageBitmap(null);
            photo2.setImageBitmap(null);
            photo3.setImageBitmap(null);
            photo4.setImageBitmap(null);
        }

        /**
         * Builds the full row that getView uses: background and point images, date marks, then
         * commentLayout, whose header frame holds the text, the edit button and the how-to button,
         * followed by the photo grid. updateDate and the title binders only restyle, show or hide
         * these views, so this call must come first. Unlike buildTimelineItem, it always adds the
         * background and point and leaves updateDate to hide them.
         */
        public void bindTimeline(final TimelineList.TimelineEntry timelineEntry) {
            entry = timelineEntry;
            FrameLayout.LayoutParams fParams = null;

            float scale = activity.getDensity()*activity.getZoomScale();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            String path = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "history/timeline_bg.png").getAbsolutePath();
            Bitmap src = BitmapLoader.loadBitmap(path);
            Bitmap scaled = src;
            if (activity.getZoomScale() != 1.0f) {
                scaled = CommonMethod.scaleBitmap(src, (int)(src.getWidth()*activity.getZoomScale()), (int)(src.getHeight()*activity.getZoomScale()));
            }

            backgroundImage = new ImageView(getActivity());
            backgroundImage.setImageBitmap(scaled);
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER);
            // 60dp box for the background, 120 pixels at density 2, scaleFactor2 1 and zoom 1.
            // ScaleType.CENTER centers the bitmap in this box without scaling it and crops
            // whatever is larger.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics)/ activity.scaleFactor2 * activity.getZoomScale();
            final int backgroundSize = (int)px;
            fParams = new FrameLayout.LayoutParams(
                    backgroundSize,backgroundSize);
            fParams.gravity = Gravity.TOP;
            // The negative margin starts the background 10 units above the row's top edge.
            fParams.topMargin = -(int)(10*scale);
            backgroundImage.setLayoutParams(fParams);
            container.addView(backgroundImage);

            src = BitmapFactory.decodeResource(resources,
                    R.drawable.timeline_icon_point);
            scaled = src;
            if (activity.getZoomScale() != 1.0f) {
                // Only the height of the point image is scaled by zoom; its width stays at the
                // decoded size.
                scaled = CommonMethod.scaleBitmap(src, src.getWidth(), (int)(src.getHeight()*activity.getZoomScale()));
            }

            pointImage = new ImageView(getActivity());
            pointImage.setAdjustViewBounds(false);
            pointImage.setImageBitmap(scaled);
            px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics) / activity.scaleFactor2 * activity.getZoomScale();
            final int pointImageHeight = (int)px;
            fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, pointImageHeight);
            fParams.gravity = Gravity.TOP;
            fParams.topMargin = (int)(90*scale);
            fParams.leftMargin = (int)(87*scale);
            pointImage.setLayoutParams(fParams);
            container.addView(pointImage);

            buildDateViews(timelineEntry, false);

            // コメント欄
            commentLayout = new LinearLayout(getActivity());
            // The tag lets the comment layout be found later with findViewWithTag.
            commentLayout.setTag("COMMENT_LAYOUT");
            commentLayout.setOrientation(LinearLayout.VERTICAL);

            FrameLayout headFrame = new FrameLayout(getActivity());

            commentText = new TextView(getActivity());
            // The size is cast to int before use, so a zoom of 1.1 gives 13 sp rather than 13.2.
            final int commentTextSize = (int)(12*activity.getZoomScale());
            commentText.setTextSize(commentTextSize);
            commentText.setLineSpacing(1.2f, 1.2f);
            commentText.setTextColor(Color.parseColor("#58585a"));
            commentText.setPadding(0, 0, (int)(30*scale), 0);
            commentText.setText(timelineEntry.getContent());
            final int commentWidthDp=210;
            // This width uses the raw display metrics without scaleFactor2 or zoom, so it is 420
            // pixels at density 2. bindEditTitle later replaces the box with one that does apply
            // them.
            float commentWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, commentWidthDp, getActivity().getResources().getDisplayMetrics());
            fParams = new FrameLayout.LayoutParams((int)commentWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
            fParams.gravity = Gravity.TOP;
            fParams.topMargin = (int)(20*scale);
            commentText.setLayoutParams(fParams);
            headFrame.addView(commentText);
               
            fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            fParams.gravity = Gravity.TOP;
            fParams.bottomMargin = (int)(50*scale);
            headFrame.setLayoutParams(fParams);

            src = BitmapLoader.loadBitmap(
                    new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "history/timeline_icon_write.png").getAbsolutePath());
            scaled = src;

            if (activity.getZoomScale() != 1.0f) {
                scaled = CommonMethod.scaleBitmap(src, (int)(src.getWidth() * activity.getZoomScale()), (int)(src.getHeight() * activity.getZoomScale()));
            }

            // No click listener is attached here; only bindEditTitle attaches one. bindTitle makes
            // the button INVISIBLE, which keeps its space in the frame.
            editButton = new ImageButton(getActivity());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                editButton.setBackgroundDrawable(null);
            } else {
                editButton.setBackground(null);
            }
            editButton.setAdjustViewBounds(false);
            editButton.setImageBitmap(scaled);
            fParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            fParams.gravity = Gravity.TOP | Gravity.RIGHT;
            fParams.topMargin = (int)(20*scale);
            fParams.rightMargin = (int)(10*scale);
            editButton.setLayoutParams(fParams);
            headFrame.addView(editButton);

            FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(
                    (int)(activity.getScale()*0.659),FrameLayout.LayoutParams.WRAP_CONTENT);
            flParams.gravity = Gravity.TOP;
            flParams.leftMargin = (int)(215*scale);

            // counts punctuation falling on estimated line breaks
            int maxTxtWidth = (int)(activity.getScale()*0.69)-((int)(40*scale)+(int)(15*scale));
            String contentTxt = resources.getString(R.string.timeline_install_txt);
            int txtSize = contentTxt.length();
            int textWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getActivity().getResources().getDisplayMetrics());
            int maxTxt = maxTxtWidth/textWidth;
            // maxTxt must be at least 1. If the width is less than one 12dp character, this
            // division throws ArithmeticException, which getView swallows.
            int targetStop = txtSize/maxTxt;
            int cnt = 0;
            int symbolCnt = 0;
            for(int i=1; ; i++){
                cnt = maxTxt*i+symbolCnt;
                if(cnt < txtSize){
                    // cnt is always at least maxTxt, so cnt-1 stays inside the string for as long
                    // as cnt is below its length.
                    String targetChar = contentTxt.substring(cnt-1, cnt);
                    if(targetChar.equals("。") || targetChar.equals("、")){
                        symbolCnt +=2;
                    }
                }else{
                    break;
                }
            }

            src  = BitmapLoader.loadBitmap(
                    new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "history/timeline_icon_link.png").getAbsolutePath());
            scaled = src;
            if (activity.getZoomScale() != 1.0f) {
                scaled = CommonMethod.scaleBitmap(src, (int)(src.getWidth() * activity.getZoomScale()), (int)(src.getHeight() * activity.getZoomScale()));
            }
            // The how-to button is 50 raw pixels times zoom and is not converted from dp, unlike
            // the other sizes.
            final int wh = (int)(50 * activity.getZoomScale());

            howtoButton = new ImageButton(getActivity());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                howtoButton.setBackgroundDrawable(null);
            } else {
                howtoButton.setBackground(null);
            }
            howtoButton.setAdjustViewBounds(false);
            // Opens the how-to screen through the host callback, using this fragment's tag as the
            // source.
            howtoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.navigateTo(tag, "move_timeline_howto", null);
                }
            });

            fParams = new FrameLayout.LayoutParams(wh, wh);
            fParams.gravity = Gravity.TOP;
            fParams.topMargin = (int)(130*scale);
            fParams.leftMargin = (int)(610*scale);
            howtoButton.setLayoutParams(fParams);
            headFrame.addView(howtoButton);


            // The header frame must be added before buildPhotoRow, which appends the photo grid
            // below it.
            commentLayout.addView(headFrame);

            buildPhotoRow(timelineEntry, true);

        }

        /**
         * Builds a two-by-two photo grid and appends it to commentLayout, so commentLayout must
         * already exist. Both rows start GONE, and bindImages shows a row when either of its
         * photos has an id.
         */
        public void buildPhotoRow(final TimelineList.TimelineEntry timelineEntry, boolean hasTitle) {
            float scale = activity.getDensity()*activity.getZoomScale();

            LinearLayout.LayoutParams llParams = null;
            FrameLayout.LayoutParams fParams = null;
            LinearLayout imageLayout = new LinearLayout(getActivity());
            imageLayout.setOrientation(LinearLayout.VERTICAL);

            // Each photo is a 100dp square scaled the same way as the marker, which gives 200
            // pixels at density 2, scaleFactor2 1 and zoom 1.
            float photoPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics)/ activity.scaleFactor2 * activity.getZoomScale();
            final int photoSize = (int)photoPx;
            topRow = new LinearLayout(getActivity());
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            topRow.setLayoutParams(fParams);

            bottomRow = new LinearLayout(getActivity());
            bottomRow.setOrientation(LinearLayout.HORIZONTAL);
            fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            bottomRow.setLayoutParams(fParams);

            photo1 = new ImageView(getActivity());
            photo1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A tap sends the photo's current drawable to the host for the magnified view; before
            // a load completes that drawable is null.
            photo1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iv = (ImageView)v;
                    callback.navigateTo(tag, "timeline_detail_magnify", iv.getDrawable());
                }
            });
            // A long press offers to save the shown bitmap. The cast holds because setImageBitmap
            // wraps bitmaps in a BitmapDrawable. Returning true consumes the event, so no click
            // follows it.
            photo1.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (null != photo1.getDrawable()) {
                        getTimelineDetail().activity.imageSaver.showSaveDialog(((BitmapDrawable)photo1.getDrawable()).getBitmap());
                    }
                    return true;
                }
            });

            llParams = new LinearLayout.LayoutParams(photoSize, photoSize);
            llParams.gravity = Gravity.TOP;
            llParams.topMargin = (int)(20 * scale);
            // The left column starts 210 units in, which leaves room for the date marks; the
            // second photo sits 20 units to the right of the first.
            llParams.leftMargin = (int)(210 * scale);
            photo1.setLayoutParams(llParams);
            topRow.addView(photo1);

            photo2 = new ImageView(getActivity());
            photo2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iv = (ImageView)v;
                    callback.navigateTo(tag, "timeline_detail_magnify", iv.getDrawable());
                }
            });
            photo2.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (null != photo2.getDrawable()) {
                        getTimelineDetail().activity.imageSaver.showSaveDialog(((BitmapDrawable)photo2.getDrawable()).getBitmap());
                    }
                    return true;
                }
            });
            llParams = new LinearLayout.LayoutParams(photoSize, photoSize);
            llParams.gravity = Gravity.TOP;
            llParams.topMargin = (int)(20 * scale);
            llParams.leftMargin = (int)(20 * scale);
            photo2.setLayoutParams(llParams);
            topRow.addView(photo2);
            imageLayout.addView(topRow);

            photo3 = new ImageView(getActivity());
            photo3.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iv = (ImageView)v;
                    callback.navigateTo(tag, "timeline_detail_magnify", iv.getDrawable());
                }
            });
            photo3.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (null != photo3.getDrawable()) {
                        getTimelineDetail().activity.imageSaver.showSaveDialog(((BitmapDrawable)photo3.getDrawable()).getBitmap());
                    }
                    return true;
                }
            });
            llParams = new LinearLayout.LayoutParams(photoSize, photoSize);
            llParams.gravity = Gravity.TOP;
            llParams.topMargin = (int)(20 * scale);
            llParams.leftMargin = (int)(210 * scale);
            // This bottom margin is 10 raw pixels and is not multiplied by scale.
            llParams.bottomMargin = 10;
            photo3.setLayoutParams(llParams);
            bottomRow.addView(photo3);

            photo4 = new ImageView(getActivity());
            photo4.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iv = (ImageView)v;
                    callback.navigateTo(tag, "timeline_detail_magnify", iv.getDrawable());
                }
            });
            photo4.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (null != photo4.getDrawable()) {
                        getTimelineDetail().activity.imageSaver.showSaveDialog(((BitmapDrawable)photo4.getDrawable()).getBitmap());
                    }
                    return true;
                }
            });
            llParams = new LinearLayout.LayoutParams(photoSize, photoSize);
            llParams.gravity = Gravity.TOP;
            llParams.topMargin = (int)(20 * scale);
            llParams.leftMargin = (int)(20 * scale);
            photo4.setLayoutParams(llParams);
            bottomRow.addView(photo4);

            imageLayout.addView(bottomRow);

            // Both rows stay hidden until bindImages finds image ids for them.
            topRow.setVisibility(View.GONE);
            bottomRow.setVisibility(View.GONE);

            commentLayout.addView(imageLayout);
        }

        /**
         * Alternative row builder used by populateList for the first entry and for entries not
         * written by the user. isContent false adds the background and point images and a how-to
         * button; populateList passes false only for the first entry it builds. The comment text
         * gets the white message bubble directly, and isRestore is passed on to buildDateViews.
         */
        public void buildTimelineItem(final TimelineList.TimelineEntry timelineEntry, boolean isContent, boolean isRestore) {
            entry = timelineEntry;
            FrameLayout.LayoutParams fParams = null;
            float scale = activity.getDensity()*activity.getZoomScale();

            if (!isContent) {
                Bitmap src = BitmapLoader.loadBitmap(
                        new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "history/timeline_bg.png").getAbsolutePath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                Bitmap scaled = src;
                if (activity.getZoomScale() != 1.0f) {
                    scaled = CommonMethod.scaleBitmap(src, (int)(src.getWidth()*activity.getZoomScale()), (int)(src.getHeight()*activity.getZoomScale()));
                }

                backgroundImage = new ImageView(getActivity());
                backgroundImage.setImageBitmap(scaled);
                backgroundImage.setScaleType(ImageView.ScaleType.CENTER);
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics)/ activity.scaleFactor2 * activity.getZoomScale();
                final int backgroundSize = (int)px;
                fParams = new FrameLayout.LayoutParams(
                        backgroundSize,backgroundSize);
                fParams.gravity = Gravity.TOP;
                fParams.topMargin = -(int)(10*scale);
                backgroundImage.setLayoutParams(fParams);
                container.addView(backgroundImage);

                src = BitmapFactory.decodeResource( resources,
                        R.drawable.timeline_icon_point);
                scaled = src;
                if (activity.getZoomScale() != 1.0f) {
                    scaled = CommonMethod.scaleBitmap(src, src.getWidth(), (int)(src.getHeight()*activity.getZoomScale()));
                }

                pointImage = new ImageView(getActivity());
                pointImage.setImageBitmap(scaled);
                float pointImageHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics)/ activity.scaleFactor2 * activity.getZoomScale();
                fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        (int) pointImageHeight);
                fParams.gravity = Gravity.TOP;
                fParams.topMargin = (int)(90*scale);
                fParams.leftMargin = (int)(87*scale);
                pointImage.setLayoutParams(fParams);
                container.addView(pointImage);

            }
            buildDateViews(timelineEntry, isRestore);

            // コメント欄
            commentLayout = new LinearLayout(getActivity());
            commentLayout.setOrientation(LinearLayout.VERTICAL);

            FrameLayout headFrame = new FrameLayout(getActivity());
            Bitmap src = BitmapLoader.loadBitmap(
                    new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "history/date_circle.png").getAbsolutePath());
            Bitmap scaled = src;
            if (activity.getZoomScale() != 1.0f) {
                scaled = CommonMethod.scaleBitmap(src, (int)(src.getWidth()*activity.getZoomScale()), (int)(src.getHeight()*activity.getZoomScale()));
            }

            src = BitmapFactory.decodeResource( getResources(),
                    R.drawable.timeline_message_bg);
            // The nine-patch chunk carries the stretch areas decoded from the drawable. Passing it
            // to NinePatchDrawable lets the bubble stretch around the text instead of scaling the
            // whole image.
            byte [] result =  src.getNinePatchChunk();
            NinePatchDrawable dr = new NinePatchDrawable(src, result, new Rect(), null);

            commentText = new TextView(getActivity());
            commentText.setTextSize(12*activity.getZoomScale());
            commentText.setLineSpacing(1.2f, 1.2f);
            commentText.setGravity(Gravity.CENTER_VERTICAL);
            commentText.setTextColor(Color.WHITE);
            commentText.setBackground(dr);
            // The padding keeps the text clear of the bubble's edges: 40 units on the left, 15 on
            // the right, and 25 on the top and bottom.
            commentText.setPadding((int)(40*scale), (int)(25*scale),  (int)(15*scale),(int)(25*scale));
            commentText.setText(timelineEntry.getContent());

            // counts punctuation falling on estimated line breaks
            int maxTxtWidth = (int)(activity.getScale()*0.69)-((int)(40*scale)+(int)(15*scale));
            int maxTxt = maxTxtWidth/(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getActivity().getResources().getDisplayMetrics());
            // Same estimate as in bindTimeline, but run over the entry's own content. With 16
            // characters per line, a 40-character content checks the boundaries at 16 and 32.
            int targetStop = timelineEntry.getContent().length()/maxTxt;
            int cnt = 0;
            int symbolCnt = 0;
            for(int i=1; ; i++){
                cnt = maxTxt*i+symbolCnt;
                if(cnt < timelineEntry.getContent().length()){
                    String targetChar = timelineEntry.getContent().substring(cnt-1, cnt);
                    if(targetChar.equals("。") || targetChar.equals("、")){
                        symbolCnt +=2;
                    }
                }else{
                    break;
                }
            }

            timelineEntry.getContent().length();
            // The bubble is 0.69 of activity.getScale() wide, which is 745 pixels for a scale of
            // 1080.
            fParams = new FrameLayout.LayoutParams((int)(activity.getScale()*0.69),
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            fParams.gravity = Gravity.TOP;
            fParams.topMargin = (int)(40*scale);
            fParams.leftMargin = (int)(175*scale);
            commentText.setLayoutParams(fParams);
            headFrame.addView(commentText);

            fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            fParams.gravity = Gravity.TOP;
            fParams.bottomMargin = (int)(40*scale);
            headFrame.setLayoutParams(fParams);

            // Both branches add the header frame before the photo grid; only the first-entry
            // branch adds the how-to button.
            if (!isContent) {
                final int wh = (int)(50 * activity.getZoomScale());

                howtoButton = new ImageButton(getActivity());
                howtoButton.setBackground(null);
                howtoButton.setAdjustViewBounds(false);
                howtoButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.navigateTo(tag, "move_timeline_howto", null);
                    }
                });

                fParams = new FrameLayout.LayoutParams(wh, wh);
                fParams.gravity = Gravity.TOP;
                fParams.topMargin = (int)(130*scale);
                fParams.leftMargin = (int)(610*scale);
                howtoButton.setLayoutParams(fParams);
                headFrame.addView(howtoButton);


                commentLayout.addView(headFrame);

                buildPhotoRow(timelineEntry, true);
            } else {
                commentLayout.addView(headFrame);
                buildPhotoRow(timelineEntry, true);
            }
        }

        /**
         * Row builder for entries written by the user after the first: date marks, plain gray text
         * with no bubble, and an edit button that opens the editor. isContent raises the top
         * margin of the text and button from 20 to 40 units and is also passed to buildDateViews;
         * populateList passes its day-change flag here. No background, point or how-to button is
         * created.
         */
        public void buildEditItem(final TimelineList.TimelineEntry timelineEntry, boolean isContent) {
            entry = timelineEntry;
            FrameLayout.LayoutParams fParams = null;

            float scale = activity.getDensity()*activity.getZoomScale();

            int topMargin = 20;
            if (isContent) {
                topMargin = 40;
            }

            buildDateViews(timelineEntry, isContent);

            // コメント欄
            commentLayout = new LinearLayout(getActivity());
            commentLayout.setTag("COMMENT_LAYOUT");
            commentLayout.setOrientation(LinearLayout.VERTICAL);

            FrameLayout headFrame = new FrameLayout(getActivity());

            commentText = new TextView(getActivity());
            final int commentTextSize = (int)(12*activity.getZoomScale());
            commentText.setTextSize(commentTextSize);
            commentText.setLineSpacing(1.2f, 1.2f);
            commentText.setTextColor(Color.parseColor("#58585a"));
            commentText.setPadding(0, 0, (int)(30*scale), 0);
            commentText.setText(timelineEntry.getContent());
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, metrics)/ activity.scaleFactor2 * activity.getZoomScale();
            final int commentWidth = (int)px;
            fParams = new FrameLayout.LayoutParams(commentWidth,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            fParams.gravity = Gravity.TOP;
            fParams.topMargin = (int)(topMargin*scale);
            commentText.setLayoutParams(fParams);
            headFrame.addView(commentText);

            fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            fParams.gravity = Gravity.TOP;
            fParams.bottomMargin = (int)(50*scale);
            headFrame.setLayoutParams(fParams);

            Bitmap src = BitmapLoader.loadBitmap(
                    new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "history/timeline_icon_write.png").getAbsolutePath());
            Bitmap scaled = src;
            if (activity.getZoomScale() != 1.0f) {
                scaled = CommonMethod.scaleBitmap(src, (int)(src.getWidth()*activity.getZoomScale()), (int)(src.getHeight()*activity.getZoomScale()));
            }

            editButton = new ImageButton(getActivity());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                editButton.setBackgroundDrawable(null);
            } else {
                editButton.setBackground(null); 
            }
            editButton.setAdjustViewBounds(false);
            editButton.setImageBitmap(scaled);
            // Opens the editor with the entry id, its date in the locale's pattern and a detail
            // flag of 1. The listener reads the entry field set at the start, which is the entry
            // this row was built for.
            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDateFormat sdf;
                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                        sdf = new SimpleDateFormat("yyyy/MM/dd");
                    } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        sdf = new SimpleDateFormat("dd/MM/yyyy");
                    }else{
                        sdf = new SimpleDateFormat("MM/dd/yyyy");
                    }
                    String date = sdf.format(entry.getReserveDate());
                    Bundle args = new Bundle();
                    args.putInt("TIMELINE_ID", entry.getId());
                    args.putString("TIMELINE_DATE", date);
                    args.putInt("TIMELINE_DATE_DETAIL", 1);

                    callback.navigateTo(tag, "move_timeline_editor", args);
                }
            });
            float editButtonPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics)/ activity.scaleFactor2 * activity.getZoomScale();
            final int editButtonSize = (int)editButtonPx;
            fParams = new FrameLayout.LayoutParams(editButtonSize,
                    editButtonSize);
            fParams.gravity = Gravity.TOP | Gravity.RIGHT;
            fParams.topMargin = (int)(topMargin*scale);
            fParams.rightMargin = (int)(10*scale);
            editButton.setLayoutParams(fParams);
            headFrame.addView(editButton);


            commentLayout.addView(headFrame);

            buildPhotoRow(timelineEntry, false);

            // commentLayout is 0.659 of activity.getScale() wide and gets top and left margins of
            // 215 units.
            FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams((int)(activity.getScale()*0.659),
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            flParams.gravity = Gravity.TOP;
            flParams.topMargin = flParams.leftMargin = (int)(215*scale);
            commentLayout.setLayoutParams(flParams);
        }

        /**
         * Starts one asynchronous load for each positive image id and sets visibility at once; the
         * bitmaps arrive later through onImageLoaded, matched by key. A missing photo is made
         * INVISIBLE rather than GONE so it keeps its cell. Example: ids 0, 57, 0, 0 leave photo1
         * blank, load 57 into photo2 in the right column, show the top row and hide the bottom
         * row.
         */
        public void bindImages(final TimelineList.TimelineEntry entry) {

            clearImages();

            String key;
            String id;

            if (entry.getImage1Id() > 0) {
                photoId1 = entry.getImage1Id();
                key = String.valueOf(photoId1);
                id = key;
                // The request id is the bare number when the use_image_v2023_api resource equals
                // 1, and id= followed by the number otherwise; the key stays the bare number in
                // both cases.
                if (!activity.getString(R.string.use_image_v2023_api).equals("1")) {
                    id = "id=" + key;
                }
                imageAccessor.loadImage(getActivity(), id, key);
                photo1.setVisibility(View.VISIBLE);
            }  else {
                photo1.setVisibility(View.INVISIBLE);
            }
            if (entry.getImage2Id() > 0) {
                photoId2 = entry.getImage2Id();
                key = String.valueOf(photoId2);
                id = key;
                if (!activity.getString(R.string.use_image_v2023_api).equals("1")) {
                    id = "id=" + key;
                }
                imageAccessor.loadImage(getActivity(), id, key);
                photo2.setVisibility(View.VISIBLE);
            } else {
                photo2.setVisibility(View.INVISIBLE);
            }

            // A row shows when either of its two photos has an id; a row with no images is GONE
            // and takes no height.
            if ((entry.getImage1Id() > 0) || (entry.getImage2Id() > 0)) {
                topRow.setVisibility(View.VISIBLE);
            } else {
                topRow.setVisibility(View.GONE);
            }

            if (entry.getImage3Id() > 0) {
                photoId3 = entry.getImage3Id();
                key = String.valueOf(photoId3);
                id = key;
                if (!activity.getString(R.string.use_image_v2023_api).equals("1")) {
                    id = "id=" + key;
                }
                imageAccessor.loadImage(getActivity(), id, key);
                photo3.setVisibility(View.VISIBLE);
            } else {
                photo3.setVisibility(View.INVISIBLE);
            }
            if (entry.getImage4Id() > 0) {
                photoId4 = entry.getImage4Id();
                key = String.valueOf(photoId4);
                id = key;
                if (!activity.getString(R.string.use_image_v2023_api).equals("1")) {
                    id = "id=" + key;
                }
                imageAccessor.loadImage(getActivity(), id, key);
                photo4.setVisibility(View.VISIBLE);
            } else {
                photo4.setVisibility(View.INVISIBLE);
            }

            if ((entry.getImage3Id() > 0) || (entry.getImage4Id() > 0)) {
                bottomRow.setVisibility(View.VISIBLE);
            } else {
                bottomRow.setVisibility(View.GONE);
            }
        }

        /**
         * getView passes nextDate as isRestore and dateVisible as isVisible. The background and
         * point show only when isVisible is false, which happens only for row 0. On a new day the
         * circle shows and the labels are refreshed from the entry's date; on the same day only
         * the small marker shows. Example: a second row on the same day as the first hides the
         * background, point, circle and labels and shows the marker.
         */
        public void updateDate(TimelineList.TimelineEntry timelineEntry, boolean isRestore, boolean isVisible) {
            if(!isVisible){
                backgroundImage.setVisibility(View.VISIBLE);
                pointImage.setVisibility(View.VISIBLE);
            }else{
                backgroundImage.setVisibility(View.GONE);
                pointImage.setVisibility(View.GONE);
            }

            // Labels are not made visible here; they are still visible from buildDateViews because
            // only the other branch hides them.
            if (isRestore) {
                dateCircleImage.setVisibility(View.VISIBLE);
                dateMarkerImage.setVisibility(View.GONE);

                SimpleDateFormat sdf;
                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                    sdf = new SimpleDateFormat("yyyy/MM/dd");
                } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                    sdf = new SimpleDateFormat("dd/MM/yyyy");
                }else{
                    sdf = new SimpleDateFormat("MM/dd/yyyy");
                }
                String date = sdf.format(timelineEntry.getReserveDate());
                String[] dateSplit = date.split("/");
                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                    dateLabel.setText(dateSplit[1]+"/"+dateSplit[2]);
                } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                    dateLabel.setText(dateSplit[0]+"/"+dateSplit[1]);
                }else{
                    dateLabel.setText(dateSplit[0]+"/"+dateSplit[1]);
                }

                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")  || Locale.getDefault().toString().equals("yo")){
                    dayLabel.setText(dateSplit[0]);
                } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                    dayLabel.setText(dateSplit[2]);
                }else{
                    dayLabel.setText(dateSplit[2]);
                }
            } else {
                dateCircleImage.setVisibility(View.GONE);
                dateMarkerImage.setVisibility(View.VISIBLE);
                dateLabel.setVisibility(View.GONE);
                dayLabel.setVisibility(View.GONE);
            }
        }

        /**
         * Restyles the comment text as the white message bubble, used for row 0 and for rows not
         * written by the user. The how-to button shows when isContent is false, which is row 0 in
         * getView. The edit button is made INVISIBLE, so it keeps its space.
         */
        public void bindTitle(final TimelineList.TimelineEntry timelineEntry, boolean isContent, boolean isRestore) {
            float scale = activity.getDensity()*activity.getZoomScale();

            final float zoomScale = activity.getScale();
            Bitmap src  = BitmapFactory.decodeResource(getResources(),
                    R.drawable.timeline_message_bg);
            byte [] result =  src.getNinePatchChunk();
            boolean div = NinePatch.isNinePatchChunk( result );

            NinePatchDrawable dr = new NinePatchDrawable(src, result, new Rect(), null);
            commentText.setTextSize(12*activity.getZoomScale());
            commentText.setTextColor(Color.WHITE);
            commentText.setBackground(dr);
            commentText.setPadding((int)(40*scale), (int)(25*scale), (int)(15*scale), (int)(25*scale));
            commentText.setText(timelineEntry.getContent());
            // The bubble width is 0.69 of activity.getScale(), 745 pixels for a scale of 1080. It
            // is placed 210 units from the left so it clears the date marks.
            FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
                    (int)(activity.getScale()*0.69),
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            fParams.gravity = Gravity.TOP;
            fParams.topMargin = (int)(33 * scale);
            fParams.leftMargin = (int)(210 * scale);
            commentText.setLayoutParams(fParams);

            // A tap opens the how-to screen only when the entry's content equals the install text
            // resource; other bubbles ignore taps.
            commentText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String contentTxt = getResources().getString(R.string.timeline_install_txt);
                    if(timelineEntry.getContent().equals(contentTxt)){
                        callback.navigateTo(tag, "move_timeline_howto", null);
                    }
                }
            });

            if (!isContent) {
                howtoButton.setVisibility(View.VISIBLE);
            } else {
                howtoButton.setVisibility(View.GONE);
            }
            editButton.setVisibility(View.INVISIBLE);
               
        }

        /**
         * Restyles a row written by the user after row 0: gray text with no background in a 210dp
         * box scaled by scaleFactor2 and zoom, a visible edit button that opens the editor, and
         * the how-to button hidden. isRestore, which getView passes as nextDate, moves the text
         * and button down from 30 to 36 units on the first row of a new day.
         */
        public void bindEditTitle(final TimelineList.TimelineEntry timelineEntry, boolean isRestore) {
            entry = timelineEntry;
            float scale = activity.getDensity()*activity.getZoomScale();

            int topMargin = 30;
            if (isRestore) {
                topMargin = 36;
            }

            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, metrics)/ activity.scaleFactor2 * activity.getZoomScale();
            final int commentWidth = (int)px;
            final int commentTextSize;
            // The int cast truncates the size, so a zoom of 1.25 gives 15 sp.
            commentText.setTextSize(commentTextSize= (int)(12*activity.getZoomScale()));
            commentText.setTextColor(Color.parseColor("#58585a"));
            commentText.setPadding(0, 0, (int)(30*scale), 0);
            commentText.setText(timelineEntry.getContent());
            FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
                    commentWidth,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            fParams.gravity = Gravity.TOP;
            fParams.topMargin = (int)(topMargin * scale);
            fParams.leftMargin = (int)(220 * scale);
            commentText.setLayoutParams(fParams);
            float editButtonPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics)/ activity.scaleFactor2 * activity.getZoomScale();
            final int editButtonSize = (int)editButtonPx;
            fParams = new FrameLayout.LayoutParams(
                    editButtonSize,editButtonSize);

            fParams.gravity = Gravity.TOP | Gravity.RIGHT;
            fParams.topMargin = (int)(topMargin * scale);
            fParams.rightMargin = (int)(10*scale);
            editButton.setLayoutParams(fParams);
            // The date comes from timelineEntry and the id from the entry field; both refer to the
            // same entry, set at the start of this method.
            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDateFormat sdf;
                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                        sdf = new SimpleDateFormat("yyyy/MM/dd");
                    } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        sdf = new SimpleDateFormat("dd/MM/yyyy");
                    }else{
                        sdf = new SimpleDateFormat("MM/dd/yyyy");
                    }
                    String date = sdf.format(timelineEntry.getReserveDate());

                    Bundle args = new Bundle();
                    args.putInt("TIMELINE_ID", entry.getId());
                    args.putString("TIMELINE_DATE", date);
                    args.putInt("TIMELINE_DATE_DETAIL", 1);

                    callback.navigateTo(tag, "move_timeline_editor", args);
                }
            });
            // Clearing the background draws the text without a bubble, which sets these rows apart
            // from the bubble rows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                commentText.setBackgroundDrawable(null);
            } else {
                commentText.setBackground(null); 
            }
            editButton.setVisibility(View.VISIBLE);
            howtoButton.setVisibility(View.GONE);
        }

		/**
		 * Gives the anonymous photo listeners access to the enclosing fragment, whose activity
		 * field holds the image saver.
		 */
		final TimelineDetailFragment getTimelineDetail() {
			return TimelineDetailFragment.this;
		}
	}
    /**
     * Must run on the main thread after layout is set, because it looks up views in layout and
     * sets the adapter; run posts it there. It rebuilds items with one TimelineItemView for each
     * cache entry. The first entry always uses buildTimelineItem with isContent false. Later
     * entries use buildEditItem when written by user and buildTimelineItem otherwise. At the end
     * it turns the loading dialog off.
     */
    private void populateList() {
        gridView = (GridView)layout.findViewById(R.id.gridView1);
        newsImageFrame = (FrameLayout)layout.findViewById(R.id.news_image_frame);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            gridView.setBackgroundDrawable(null);
        } else {
            gridView.setBackground(null); 
        }

        if (items != null && items.size() > 0) {
            items.clear();
        }
        // A new list is assigned even when the old one was only cleared, which also covers items
        // being null after onDestroy.
        items = new ArrayList();
        Date prevDate = null;
        boolean isContent = false;
        boolean isRestore = false;
        // The cast assumes every cache entry is a TimelineEntry; any other element type makes the
        // loop throw ClassCastException.
        for(TimelineList.TimelineEntry entry: (ArrayList<TimelineList.TimelineEntry>) RootActivityImpl.cacheStore.getEntries()) {
            TimelineItemView item = new TimelineItemView(getActivity());
            // The first entry always counts as a new day. Example: two entries on one day followed
            // by one on the next day give isRestore true, false, true.
            if (prevDate == null) {
                isRestore = true;
            } else {
                isRestore = isDifferentDay(prevDate, entry.getReserveDate());
            }
            prevDate = entry.getReserveDate();
            // isContent becomes true after the first buildTimelineItem, so the first entry never
            // takes the edit path even when written by user.
            if (isContent && entry.getAuthor().equals("user")) {
                item.buildEditItem(entry, isRestore);
            } else {
                item.buildTimelineItem(entry, isContent, isRestore);
                isContent = true;
            }
            items.add(item);
        }

        // The row count is fixed now at items.size(), which is the number of cache entries at this
        // moment; getView draws each row from the cache entries by position.
        adapter = new TimelineAdapter(getActivity(),
                R.layout.grid_layout,
                items);
                
        gridView.setAdapter(adapter);
        
        activity.isLoading2 = false;
        activity.setLoadingDialog(false);
    }

    /**
     * Selects the last position, which brings the entry at the end of the cache list into view;
     * with no entries the position passed is -1.
     */
    private void scrollToLatest() {
        gridView.setSelection(adapter.getCount()-1);
    }
    
	@Override
	public void run() {
		try {
			// The build waits 400 ms before posting to the main thread. If onDestroy has nulled
			// layout by then, the post only closes the loading dialog.
			Thread.sleep(400);
			// Every view change happens in the posted runnable on the main looper. An
			// InterruptedException from the sleep goes to the catch, and nothing is posted.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					if (layout == null) {
						activity.isLoading2 = false;
						activity.setLoadingDialog(false);
						return;
					}

                    // Populate must come before scroll, because scrollToLatest uses the gridView
                    // and adapter that populateList sets.
                    populateList();

                    scrollToLatest();

                    ImageView imageView1 = (ImageView)layout.findViewById(R.id.imageView1);
                    imageView1.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // imageView1 is placed 105 units from the left, which is 315 pixels at density
                    // 3 and zoom 1.
                    layoutParams.leftMargin = (int) (activity.getDensity() * activity.getZoomScale() * 105);
                    imageView1.setLayoutParams(layoutParams);

                    // The screen view is logged only after a successful build, never in the
                    // destroyed-layout branch.
                    AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_timeline), getClass().getName());
				}
			});
		} catch (Exception e) {
            //no-operation
		}
	}
}
