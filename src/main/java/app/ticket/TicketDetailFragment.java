/*
 * Shows one ticket's detail screen as a list whose first row is a header card (image, title with
 * total count, validity period, remaining count and, when usable, a tappable barcode area) and
 * whose other rows are one numbered slot per ticket, stamped with the date once used. onCreateView
 * inflates the layout once and starts a worker thread; after 400 ms it posts setupListView and
 * markTicketRead to the main thread. buildItems finds the ticket in RootActivityImpl.ticketManager
 * and marks used slots from its history. A two-finger hold on a row goes through postUseCheck to
 * confirmUse, which asks before sending a use request through the callback. The host then calls
 * reload, which rebuilds the rows or requests fresh data.
 */
package app.ticket;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.settings.TicketList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * チケット詳細画面
 */

public class TicketDetailFragment extends AbstractCommonFragment implements
        Runnable, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Root view cached for the fragment's lifetime so onCreateView can hand back the same tree
     * instead of rebuilding the list; onDestroy sets it back to null.
     */
    FrameLayout rootLayout;
    /**
     * Main-looper handler, created lazily by postUseCheck, that runs the delayed use check.
     */
    private Handler handler;
    /**
     * The one use check currently scheduled; postUseCheck cancels it before scheduling a
     * replacement, so at most one is pending.
     */
    private Runnable pendingRunnable;
    /**
     * True from onPause until the next onStart; onImageLoaded drops incoming header images while
     * it is set.
     */
    boolean paused = false;
    RootActivityImpl activity;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Index 0 is an empty slot that stands for the header card, and indexes 1..N hold one
     * TicketSlot per ticket. buildItems swaps in a new list object, so the adapter is refreshed
     * with clear/addAll rather than by sharing this field.
     */
    ArrayList items = new ArrayList();
    /**
     * Number of fingers counted down on the pressed row; the delayed check calls confirmUse only
     * when it is exactly 2.
     */
    private int pressCount = 0;
    /**
     * Row index where the first finger went down, or -1 while no press is in progress.
     */
    private int pressedPosition = -1;
    /**
     * Set when a use request is sent, so the next reload asks for fresh data instead of rebuilding
     * from the cached ticket list.
     */
    private boolean needsReload = false;
    DisplayMetrics displayMetrics;
    ListView listView;
    ScrollView scrollView;
    /**
     * Resolved by buildItems from the manager's tickets by matching both ticketGroupId and
     * ticketId; the adapter reads it for every row.
     */
    TicketList.Ticket ticket;
    int ticketId;
    int ticketGroupId;
    /**
     * Filled by buildHeader from TicketHelper.getBarcodeText; when buildHeader is not called it
     * keeps its earlier value, and confirmUse shows a barcode error while it is null or empty.
     */
    private String barcode = "";
    Resources resources;
    TicketAdapter adapter;
    /**
     * Count of unused slots computed by confirmUse and sent as NUMBER when the user confirms.
     */
    int useCount;
    TicketBarcodeDialog barcodeDialog;

    /**
     * One list row; usedAt stays null for an unused slot and is set by buildItems from a history
     * entry's creation time.
     */
    public class TicketSlot {
        private Date usedAt;
    }



    // ////////////////////////////////////////////////////////////////
    // Fragment starting sequences:
    // onAttach()->onCreate()->onCreateView()->onActivityCreated()->onStart()->onResume()
    // ////////////////////////////////////////////////////////////////

    // ライフサイクルメソッド
    /**
     * フラグメントが作成された時にコールされるメソッド
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "TicketDetailFragment";
        activity = (RootActivityImpl) getActivity();
        displayMetrics = getActivity().getResources()
                .getDisplayMetrics();
        resources = getActivity().getResources();
        // The loading dialog shown here is turned off by the task that run() posts to the main
        // thread, on both its early-exit path and its normal path.
        activity.setLoadingDialog(true);
        AppSettings.getInstance(getContext()).putString(activity.screenState, null);

        // TICKET_ID carries the group id and ID the ticket id; both are read only when TICKET_ID
        // is present, otherwise they stay 0 and buildItems matches on 0.
        Bundle args = getArguments();
        if(args.containsKey("TICKET_ID") == true){
            ticketGroupId = args.getInt("TICKET_ID");
            ticketId = args.getInt("ID");

        }
    }

  // ライフサイクルメソッド
    /**
     * Fragmentが画面表示に使用するレイアウトを読み込み、レイアウトそのものを返す
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A view can have only one parent, so the cached tree is detached from its old container
        // before being returned again.
        if (rootLayout != null) {
            ViewParent parent = rootLayout.getParent();
            if (parent != null)
                ((ViewGroup) parent).removeView(rootLayout);
            return rootLayout;
        }

        // The list is built on a fresh start and after a restore alike.
        if (rootLayout == null) {
            // XMLのレイアウトファイルからViewを作成
            rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_ticket_detail, null);
            rootLayout.setBackgroundColor(Color.rgb(242, 240, 235));

            swipeRefresh = (SwipeRefreshLayout) rootLayout
                    .findViewById(R.id.ticket_detail_swipe);
            swipeRefresh.setOnRefreshListener(this);
            // The list is not built here; the worker thread in run() waits and then posts the
            // build to the main thread.
            Thread arrange_thread = new Thread(this);
            arrange_thread.start();
        }
        return rootLayout;
    }

  // ライフサイクルメソッド
    /**
     * Fragmentが開放される時に呼ばれるメソッド
     */
    @Override
    public void onDestroy() {
        // Dropping the cached root lets a new instance inflate its own layout instead of reusing
        // this one.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    // ライフサイクルメソッド
    /**
     * Fragmentが一時停止する時に呼ばれるメソッド
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    // ライフサイクルメソッド
    /**
     * Fragmentが再開された時に呼ばれるメソッド
     */
    @Override
    public void onResume() {
        super.onResume();

        // Sets the activity's shared header icons and click actions for this screen; the left
        // action depends on activity.ticketDetailPending. The content fragment is hidden whenever
        // one exists.
        if (activity != null) {
            activity.clearPendingFlag();
            if (activity.homeFragment != null) {
                activity.homeFragment
                        .setLeftIconState(1);
                if (activity.ticketDetailPending)
                    activity.homeFragment
                            .setLeftClickListener(11);
                else
                    activity.homeFragment
                            .setLeftClickListener(1);
                activity.homeFragment
                        .setRightIconState(2);
                activity.homeFragment
                        .setRightClickListener(2);
            }
            if(activity.contentFragment != null){
                activity.setContentFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh asks for new ticket data; the spinner is stopped later in reload.
        requestTicketUpdate();
    }

    @Override
    public void run() {
        try {
            // Sleeps 400 ms off the main thread, then posts all view work to the main looper,
            // since views may only be touched there.
            Thread.sleep(400);
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // If the view was destroyed or the fragment detached during the wait, only the
                    // loading dialog is closed, through the activity saved in onCreate because
                    // getActivity() may already be null.
                    if (rootLayout == null || getActivity() == null) {
                        activity.setLoadingDialog(false);
                        return;
                    }
                    // setupListView must come first: it runs buildItems, which sets ticket, and
                    // markTicketRead reads that field.
                    setupListView();
                    markTicketRead();
                    activity.setLoadingDialog(false);

                    List<String> keywords = Arrays.asList("13");
                    showMessagesAsync(getActivity(), keywords);
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Acts only on tickets flagged new: clears the flag in the shared ticket manager, posts the id
     * to the activity, and asks the host to send the read update with the id as a string.
     */
    private void markTicketRead(){
        if(ticket.isNew()) {
            // 既読に設定
            RootActivityImpl.ticketManager.clearNew(ticket.getId());
            activity.postArrayPayload("ticket", String.valueOf(ticket.getId()));
            Bundle data = new Bundle();
            data.putString("TICKET_ID", String.valueOf(ticket.getId()));
            callback.navigateTo(this.tag, "update_read_ticket", data);
        }
    }

    /**
     * The flag is cleared before navigating, so the reload that follows this update rebuilds the
     * rows instead of requesting another update.
     */
    private void requestTicketUpdate(){
        needsReload = false;
        callback.navigateTo(this.tag, "update_ticket", null);
    }


    /**
     * Builds items, wraps them in a new TicketAdapter and makes the list fill its FrameLayout with
     * no margins.
     */
    private void setupListView() {
        scrollView = (ScrollView) rootLayout
                        .findViewById(R.id.scrollView1);
        listView = (ListView) rootLayout
                .findViewById(R.id.ticket_detail_list);
        buildItems();
        adapter = new TicketAdapter(getActivity(), 0, items);
        listView.setAdapter(adapter);
        ViewGroup.MarginLayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, 0, 0);
        listView.setLayoutParams(lp);
    }

    /**
     * Builds row views by position: position 0 becomes the header card, every other position a
     * numbered slot row. It also receives the header image from PalletImageLoader and, as a
     * Runnable, scales that image on its own worker thread.
     */
    public class TicketAdapter extends ArrayAdapter<TicketSlot> implements
            PalletImageLoader.ImageCallback, Runnable {

        private LayoutInflater inflater;
        PalletImageLoader imageAccessor;
        ImageView headerImage;
        Bitmap pendingBitmap;

        public TicketAdapter(Context context, int textViewResourceId,
                List<TicketSlot> objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            imageAccessor = new PalletImageLoader(getActivity());
            // Set before the callback is attached, so every load the header card starts goes
            // through this adapter with a forced refresh.
            imageAccessor.forceRefresh = true;
            imageAccessor.setCallback(this);
        }

        // 画像取得完了コールバック
        @Override
        public void onImageLoaded(Bitmap bitmap, String sender) {
            // A "maintenance" sender sends the host to its maintenance screen; a null bitmap or a
            // paused fragment ends the call; otherwise the bitmap is handed to run() on a new
            // thread for scaling.
            if (sender.equals("maintenance")) {
                callback.navigateTo(tag, "maintenance", null);
                return;
            } else if (bitmap == null) {
                return;
            } else if (paused) {
                return;
            } else {
                pendingBitmap = bitmap;
                Thread thread = new Thread(this);
                thread.start();

            }
        }

        /**
         * Rows are never selectable as list items; a slot reacts only through the touch listener
         * set in buildTicketRow.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            // Counts the fragment's items field rather than the adapter's own list; reload keeps
            // the two the same size through clear/addAll.
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout = null;

            TicketSlot item = getItem(position);
            View view = convertView;

            // A recycled view is reused, but its inner layout is emptied and refilled every time,
            // so nothing from the previous position remains.
            if (view == null) {
                view = inflater.inflate(R.layout.ticket_data_layout, null);
            }

            layout = (LinearLayout) view.findViewById(R.id.ticketLayout);
            layout.removeAllViews();

            if (position == 0) {
                layout.addView(buildHeaderCard());
                view.setBackgroundColor(Color.TRANSPARENT);
            } else {
                layout.addView(buildTicketRow(position, item.usedAt));
                // The ticket's colour string gets a leading '#' for Color.parseColor, so "336699"
                // becomes "#336699".
                String bgColorStr = ticket.getBgColor();
                view.setBackgroundColor(Color.parseColor("#"+ bgColorStr));
            }
            return view;

        }

        /**
         * Stacks the header image, a white card with title, validity period and remaining count,
         * an optional overlay text, and, when the ticket can be used, the barcode area. Ticket id
         * -2 gets its own local images and the ticket_sample_tag overlay.
         */
        private LinearLayout buildHeaderCard() {
            LinearLayout base = new LinearLayout(getActivity());
            base.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams params;

            headerImage = new ImageView(getActivity());
            // A positive top image id is loaded through the image loader, with a sender of the
            // bare id when the use_image_v2023_api string is "1" and "id=" plus the id otherwise,
            // e.g. 57 becomes "id=57". The image arrives later in onImageLoaded.
            if (ticket.getTopImageId() > 0) {
                String sender = String.valueOf(ticket.getTopImageId());
                if(!activity.getString(R.string.use_image_v2023_api).equals("1")){
                    sender = "id=" + sender;
                }
                imageAccessor.loadImageWithContext(getActivity(),
                        sender, String.valueOf(ticket.getTopImageId()), activity);
            } else {
                Bitmap bitmap = null;
                String maintenancePath = "ticket/ticket_mv_default.png";
                if(ticket.getId() == -2){
                    maintenancePath = "ticket/sample_mv.png";
                }

                bitmap = BitmapLoader.loadBitmap(new File(
                        AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + maintenancePath)
                        .getAbsolutePath());
                // Local images are enlarged by the zoom scale only when it differs from 1, e.g. a
                // 300x200 bitmap at zoom 2 becomes 600x400.
                if (activity.getZoomScale() != 1)
                    bitmap = CommonMethod.scaleBitmap(bitmap, bitmap
                            .getWidth() * activity.getZoomScale(), bitmap
                            .getHeight() * activity.getZoomScale());
                headerImage.setImageBitmap(bitmap);
            }
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            headerImage.setLayoutParams(params);
            base.addView(headerImage);

            // Card
            FrameLayout card = new FrameLayout(getActivity());

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);

            // タイトルのセット
            int validNum = 0;
            // The title shows the total count of remaining plus used, e.g. 3 remaining and 2 used
            // gives 5 for NUM.
            validNum = ticket.getInventoryQuantity() + ticket.getUsedQuantity();

            String titleStr = "";
            // The format string's TICKETTITLE and NUM markers are replaced with the ticket name
            // and the total count.
            titleStr =  getResources().getString(
                    R.string.ticket_title_format).replace(
                    "TICKETTITLE", ticket.getName());
            titleStr =  titleStr.replace(
                     "NUM", String.valueOf(validNum));

            TextView ticketTitle = new TextView(getActivity());
            ticketTitle.setTextColor(Color.rgb(233, 33, 20));
            ticketTitle.setTextSize(activity.getZoomScale() * 18);
            ticketTitle.setTypeface(Typeface.DEFAULT_BOLD);
            ticketTitle.setText(titleStr);

            int padding = TicketHelper.toScaledPixels(activity, displayMetrics,
                    15);
            int paddingBottom = TicketHelper.toScaledPixels(activity, displayMetrics,
                    15);
            int useDisplayTopMargin = TicketHelper.toScaledPixels(activity, displayMetrics,
                    15);
            int paddingW = padding;

            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.leftMargin = paddingW;
            params.rightMargin = paddingBottom;
            params.topMargin = useDisplayTopMargin;
            ticketTitle.setLayoutParams(params);
            layout.addView(ticketTitle);

            // 使用期限表示
            TextView expired = new TextView(getActivity());
            expired.setTextColor(Color.rgb(156, 156, 156));
            expired.setTextSize(activity.getZoomScale() * 13);


            // The card uses pattern1 and pattern2 together with the detailed no-deadline text,
            // whereas slot rows pass pattern5 and the no-time variant.
            String expiredStr = TicketHelper.formatDateText(ticket.getAvailableAt(),
                    ticket.getExpiredAt(), getResources().getString(
                            R.string.expired_format_pattern1),
                    getResources().getString(R.string.expired_format_pattern2),
                    getResources().getString(
                            R.string.expired_format_no_dealine_details));

            expired.setText(expiredStr);

            // This 2-unit value sets the validity line's top margin and, at the next block, the
            // count badge's top and bottom padding before padding is reassigned.
            padding = TicketHelper.toScaledPixels(activity, displayMetrics, 2);
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = padding;
            expired.setLayoutParams(params);
            layout.addView(expired);


            // The badge shows only the remaining quantity, unlike the title's remaining-plus-used
            // total.
            String ticketNum = getResources().getString(
                    R.string.ticketnum_format_pattern2).replace("NUM",
                    String.valueOf(ticket.getInventoryQuantity()));
            TextView validTicketNums = new TextView(getActivity());
            validTicketNums.setBackgroundResource(R.drawable.ticket_num_bg);
            validTicketNums.setTextSize(activity.getZoomScale() * 11);
            validTicketNums.setGravity(Gravity.CENTER);
            validTicketNums.setText(ticketNum);
            validTicketNums.setTextColor(Color.rgb(255, 255, 255));
            validTicketNums.setPadding(0, padding, 0, padding);

            padding = TicketHelper.toScaledPixels(activity, displayMetrics, 5);
            paddingBottom = TicketHelper.toScaledPixels(activity, displayMetrics, 15);
            // Badge width is a quarter of activity.getScale(); the card below takes 95% of the
            // same value.
            params = new LinearLayout.LayoutParams((int) (activity.getScale() * 0.25),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = padding;
            params.bottomMargin = paddingBottom;
            validTicketNums.setLayoutParams(params);
            layout.addView(validTicketNums);

            padding = TicketHelper.toScaledPixels(activity, displayMetrics,
                    10);
            int padding2 = TicketHelper.toScaledPixels(activity, displayMetrics,
                    10);
            FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                    (int) (activity.getScale() * 0.95),
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            cardParams.gravity = Gravity.CENTER_HORIZONTAL;
            cardParams.setMargins(0, padding, 0, padding2);
            layout.setLayoutParams(cardParams);
            layout.setClickable(false);

            card.addView(layout);

            // Inside the card's FrameLayout the overlay text is centred on top of the white layout
            // added before it.
            if(ticket.getId() == -2){
                TextView sampleText = new TextView(getActivity());
                sampleText.setTextSize(activity.getZoomScale() * 28);
                sampleText.setTextColor(Color.parseColor("#000000"));
                sampleText.setText(getResources().getString(R.string.ticket_sample_tag));

                FrameLayout.LayoutParams paramspb = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                paramspb.gravity = Gravity.CENTER;
                sampleText.setLayoutParams(paramspb);
                card.addView(sampleText);
            }
            base.addView(card);
            // The barcode area and its dialog are offered only when TicketHelper.canUseTicket
            // accepts the ticket.
            if (TicketHelper.canUseTicket(activity, ticket)) {
                buildHeader(base);
            }
            base.setBackgroundColor(Color.TRANSPARENT);

            return base;

        }

        /**
         * Builds one slot row: a large number, a box with the per-ticket title and validity
         * period, a date stamp when usedAt is set, and a touch listener that drives the two-finger
         * use gesture.
         */
        private LinearLayout buildTicketRow(int index, Date usedAt) {
            LinearLayout.LayoutParams params;

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);

            TextView label = new TextView(getActivity());
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            // Row numbers start at 1 because position 0 of items is the header card.
            label.setText(String.valueOf(index));
            Typeface customTypeface = Typeface.createFromAsset(
                    getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            label.setTypeface(customTypeface);
            label.setTextSize(activity.getZoomScale() * 58);


            int paddingTop = TicketHelper.toScaledPixels(activity, displayMetrics,
                    13);
            int paddingBottom = TicketHelper.toScaledPixels(activity, displayMetrics,
                    10);
            params = new LinearLayout.LayoutParams(
                    (int) (activity.getScale() * 0.16),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = paddingTop;
            params.bottomMargin = paddingBottom;

            label.setLayoutParams(params);
            layout.addView(label);

            FrameLayout frame = new FrameLayout(getActivity());

            LinearLayout ticket = new LinearLayout(getActivity());
            ticket.setOrientation(LinearLayout.VERTICAL);

            int paddingLeft = TicketHelper.toScaledPixels(activity, displayMetrics,
                    8);
            paddingTop = TicketHelper.toScaledPixels(activity, displayMetrics,
                    10);
            paddingBottom = TicketHelper.toScaledPixels(activity, displayMetrics,
                    8);



            int totalTicket = TicketDetailFragment.this.ticket.getInventoryQuantity();
            int usedTicket = TicketDetailFragment.this.ticket.getUsedQuantity();

            // The local LinearLayout named ticket shadows the field, so ticket data is read
            // through TicketDetailFragment.this.ticket.
            String ticketTitle = getResources().getString(
                    R.string.ticket_per_title_format).replace(
                    "TICKETTITLE", TicketDetailFragment.this.ticket.getName());

            TextView titleView = new TextView(getActivity());
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setTextSize(activity.getZoomScale() * 16);
            titleView.setBackgroundResource(R.drawable.ticket_detail_title_bg);
            titleView.setTextColor(Color.rgb(44, 44, 44));
            // setPadding takes left, top, right, bottom, so the 10-unit value is the left padding
            // and the 8-unit value the top padding.
            titleView.setPadding(paddingTop, paddingLeft, 0, paddingBottom);
            titleView.setText(ticketTitle);

            params = new LinearLayout.LayoutParams(
                    (int) (activity.getScale() * 0.82),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = paddingLeft;
            titleView.setLayoutParams(params);
            ticket.addView(titleView);

            paddingTop = TicketHelper.toScaledPixels(activity, displayMetrics, 3);

            int paddingSide = TicketHelper.toScaledPixels(activity, displayMetrics,
                    10);
            paddingBottom = TicketHelper.toScaledPixels(activity, displayMetrics,
                    3);


            TextView expired = new TextView(getActivity());
            expired.setGravity(Gravity.CENTER_VERTICAL);
            expired.setTextSize(activity.getZoomScale() * 11);
            expired.setBackgroundResource(R.drawable.ticket_detail_expired_bg);
            expired.setTextColor(Color.WHITE);

            expired.setPadding(paddingSide, paddingTop, 0, paddingBottom);

            String expiredStr = TicketHelper.formatDateText(
                    TicketDetailFragment.this.ticket.getAvailableAt(),
                    TicketDetailFragment.this.ticket.getExpiredAt(), getResources()
                    .getString(R.string.expired_format_pattern5),
                    getResources().getString(R.string.expired_format_pattern2),
                    getResources().getString(
                            R.string.expired_format_no_dealine_details_no_time));
            expired.setText(expiredStr);

            params = new LinearLayout.LayoutParams(
                    (int) (activity.getScale() * 0.82),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = paddingBottom;
            expired.setLayoutParams(params);
            ticket.addView(expired);

            paddingTop = TicketHelper.toScaledPixels(activity, displayMetrics,
                    5);
            paddingBottom = TicketHelper.toScaledPixels(activity, displayMetrics,
                    5);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    (int) (activity.getScale() * 0.85),
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layoutParams.topMargin = paddingTop;
            layoutParams.bottomMargin = paddingBottom;
            ticket.setLayoutParams(layoutParams);
            frame.addView(ticket);

            // Only used slots get the stamp, pinned to the right edge and vertically centred with
            // a 20-unit right margin.
            if (usedAt != null) {
                View used = TicketHelper.createStampedDateView(activity, usedAt);

                int marginRight = TicketHelper.toScaledPixels(activity, displayMetrics,
                        20);
                layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                layoutParams.rightMargin = marginRight;
                used.setLayoutParams(layoutParams);
                frame.addView(used);
            }

            layout.addView(frame);
            // Every row except number 1 gets the dotted-line background.
            if (index != 1) {
                layout.setBackgroundResource(R.drawable.ticket_dotted_line);
            }

            // First finger down records the row, counts 1 and schedules a check; a second finger
            // on the same row counts 2 and reschedules it. Only ACTION_UP or ACTION_CANCEL resets
            // both fields and cancels the check. Returning true keeps the rest of the gesture on
            // this row.
            layout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    final int pos = index;

                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            if (pressedPosition == -1) {
                                pressedPosition = pos;
                                pressCount++;
                                postUseCheck(pos, true);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            pressCount = 0;
                            pressedPosition = -1;
                            postUseCheck(pos, false);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            if (pos == pressedPosition) {
                                pressCount++;
                                postUseCheck(pos, true);
                            }
                            break;
                        default:
                            break;
                    }
                    v.invalidate();
                    return true;
                }
            });
            return layout;
        }

        /**
         * バーコード表示領域を追加する（タップでバーコードダイアログを表示）
         */
        private void buildHeader(LinearLayout base) {
            // The id -2 path loads a local barcode image; otherwise a non-empty barcode text is
            // rendered as a 1450x250 bitmap, falling back to the local image if creation returns
            // null. Any exception leaves the image view empty.
            FrameLayout.LayoutParams params;
            FrameLayout barcodePlace = new FrameLayout(getActivity());
            params = new FrameLayout.LayoutParams(
                    (int) (activity.getScale()),
                    (int) (activity.getScale() * 0.25));
            barcodePlace.setLayoutParams(params);
            barcodePlace.setBackgroundColor(Color.WHITE);
            barcode = TicketHelper.getBarcodeText(ticket);

            ImageView barcodeImage = new ImageView(getActivity());
            Bitmap bitmap = null;
            try {
                if(ticket.getId() == -2){
                    bitmap = BitmapLoader.loadBitmap(new File(
                            AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ticket/sample_barcode.png")
                            .getAbsolutePath());
                    if (activity.getZoomScale() != 1)
                        bitmap = CommonMethod.scaleBitmap(bitmap, bitmap
                                .getWidth() * activity.getZoomScale(), bitmap
                                .getHeight() * activity.getZoomScale());
                    barcodeImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // The local barcode sits in an area 80% wide and 20% high of
                    // activity.getScale(); the generated barcode gets the full width and 15%.
                    params = new FrameLayout.LayoutParams(
                            (int) (activity.getScale() * 0.8), (int) (activity.getScale() * 0.2));
                }else{
                    if (!TicketHelper.isNullOrEmpty(barcode)) {
                        bitmap = TicketHelper.createBarcode(activity, barcode, 1450, 250);
                        if (bitmap == null) {
                            bitmap = BitmapLoader.loadBitmap(new File(
                                    AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ticket/sample_barcode.png")
                                    .getAbsolutePath());
                            if (activity.getZoomScale() != 1)
                                bitmap = CommonMethod.scaleBitmap(bitmap, bitmap
                                        .getWidth() * activity.getZoomScale(), bitmap
                                        .getHeight() * activity.getZoomScale());
                            barcodeImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        }
                    }
                    params = new FrameLayout.LayoutParams(
                            (int) (activity.getScale()),
                            (int) (activity.getScale() * 0.15));
                }

                if (bitmap != null) {
                    barcodeImage.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
            }
            params.gravity = Gravity.CENTER;
            barcodeImage.setLayoutParams(params);
            barcodePlace.addView(barcodeImage);
            // Tapping opens TicketBarcodeDialog with the ticket id as a string, a fixed literal
            // for id -2, and BARCODE_STR only when barcode text exists.
            barcodePlace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    if(ticket.getId() == -2){
                        data.putString("TICKET_ID", "xxxxxx");
                    }else{
                        data.putString("TICKET_ID",
                                String.valueOf(ticket.getId()));
                    }

                    if (!TicketHelper.isNullOrEmpty(barcode)) {
                        data.putString("BARCODE_STR", barcode);
                    }

                    FragmentTransaction manager =  getActivity().getSupportFragmentManager().beginTransaction();
                    barcodeDialog = TicketBarcodeDialog.newInstance();
                    barcodeDialog
                        .setArguments(data);
                    barcodeDialog.show(manager,
                            "Tag");


                }
            });

            base.addView(barcodePlace);
            base.addView(new ImageView(getActivity()));
        }

        // 画像変換用処理スレッド
        @Override
        public void run() {
            // Scales the pending bitmap to a width of activity.getScale() while keeping its aspect
            // ratio, e.g. 1440x800 at a scale of 720 gives a factor of 2 and a 720x400 result.
            try {
                int originalWidth = pendingBitmap.getWidth();
                float baseScale = originalWidth/activity.getScale();
                int sizeBy2Height  = (int) (pendingBitmap.getHeight()/baseScale);
                pendingBitmap = CommonMethod.scaleBitmap(pendingBitmap, activity.getScale(), sizeBy2Height);

                // The result is set on the main thread; clearing the image first makes the view
                // take the new bitmap even if it is the same object.
                Handler refresh = new Handler(Looper.getMainLooper());
                refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        if (headerImage != null) {
                            headerImage.setImageBitmap(null);
                            headerImage.setImageBitmap(pendingBitmap);
                        }
                    }
                });
            } catch (Exception ed) {
            }
        }

        /**
         * When the adapter is collected, it detaches itself from the image loader, clears the
         * header view and recycles the pending bitmap.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                super.finalize();
            } finally {
                imageAccessor.setCallback(null);
                if (headerImage != null) {
                    headerImage.setBackground(null);
                    headerImage.setImageBitmap(null);
                    headerImage = null;
                }
                if (pendingBitmap != null) {
                    pendingBitmap.recycle();
                    pendingBitmap = null;
                }
            }
        }
    }

    /**
     * Replaces any pending check with a new one and, for forward calls only, posts it 700 ms
     * later. The check reads pressCount and pressedPosition when it fires, not when posted.
     * Example: first finger on row 3 at t, second at t+200, check runs at t+900 and, with both
     * fingers still counted, calls confirmUse(3).
     */
    private void postUseCheck(final int position, boolean forward) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        // A backward call (finger lifted or gesture cancelled) always cancels without scheduling,
        // so releasing before 700 ms means no confirmation.
        if (pendingRunnable != null || !forward) {
            handler.removeCallbacks(pendingRunnable);
        }
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                if (pressCount == 2 && position == pressedPosition
                        && forward) {
                    confirmUse(position);
                }
            }
        };

        if (forward) {
            handler.postDelayed(pendingRunnable, 700);
        }
    }

    // 未使用分の枚数を数えて使用確認ダイアログを表示する
    private void confirmUse(int position) {

        if (ticket == null) {

        } else {
            TicketSlot item = (TicketSlot) items.get(position);

            if (item.usedAt != null) {

            } else if (ticket.getAvailableAt().getTime() > new Date().getTime()) {

            } else if (ticket.isExpired()) {
                String ok = resources.getString(R.string.dialog_button_ok);
                String err = getResources().getString(R.string.dialog_error);
                String msg = getResources().getString(R.string.ticket_use_ticket_expiried);
                TicketHelper.createAlertBuilder(activity, err, msg, false)
                        .setPositiveButton(ok, null)
                        .show();
            }else{
                if(TicketHelper.isNullOrEmpty(barcode)){
                    String ok = resources.getString(R.string.dialog_button_ok);
                    String err = getResources().getString(R.string.dialog_error);
                    String msg = getResources().getString(R.string.ticket_error_barcode_number);
                    TicketHelper.createAlertBuilder(activity, err, msg, false)
                            .setPositiveButton(ok, null)
                            .show();
                }else{
                    useCount = 0;
                    // Reverse order counts from the pressed row to the last row; normal order
                    // counts down to row 1, since index 0 is the header. E.g. with 5 slots, 1-2
                    // used and row 4 pressed, rows 4 and 3 count, giving 2.
                    if (RootActivityImpl.appConfig.reverseTicketOrder) {
                        for(int i = position;i < items.size();i++){
                            item = (TicketSlot) items.get(i);
                            if(item.usedAt == null){
                                useCount++;
                            }
                        }
                    } else {
                        for(int i = position;i > 0;i--){
                            item = (TicketSlot) items.get(i);
                            if(item.usedAt == null){
                                useCount++;
                            }
                        }
                    }

                    if(useCount > 0){
                        String confirmedMessage = getResources().getString(
                                R.string.ticket_use_comfirm);
                        String yes = getResources().getString(
                                R.string.dialog_button_yes);
                        String no = getResources().getString(
                                R.string.dialog_button_no);
                        // The confirmation text has its xxxx marker replaced by the slot count.
                        confirmedMessage = confirmedMessage.replace("xxxx",
                                String.valueOf(useCount));
                        final Dialog alertDialog = TicketHelper.createAlertBuilder(activity, null, confirmedMessage, false)
                                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The flag is set before the request so the reload that
                                        // follows fetches updated data instead of redrawing the
                                        // stale history.
                                        needsReload = true;
                                        Bundle data = new Bundle();
                                        data.putInt("ID", ticketId);
                                        data.putInt("NUMBER", useCount);
                                        callback.navigateTo(tag, "ticket_use_ticket", data);
                                    }
                        })
                        .setNegativeButton(no, null)
                        .create();
                        alertDialog.show();
                        // The message view is looked up only after show(), once the dialog's
                        // content exists, and its text is then centred.
                        TextView tv = alertDialog.findViewById(android.R.id.message);
                        tv.setGravity(Gravity.CENTER);
                    }
                }
            }
        }
    }

    /**
     * Called after the host handles a request. After a use request it fetches fresh data, which
     * clears the flag; otherwise it rebuilds the rows from cached tickets. In both cases a running
     * pull-to-refresh spinner is stopped. Requires setupListView to have run, since it uses
     * listView.
     */
    public void reload(){
        if(needsReload){
            requestTicketUpdate();
        } else {
            buildItems();
            TicketAdapter ticketAdapter = (TicketAdapter) listView.getAdapter();
            ticketAdapter.clear();
            // The adapter keeps its original list object, so the new rows are copied into it
            // instead of passing the new items list.
            ticketAdapter.addAll(items);
            ticketAdapter.notifyDataSetChanged();
        }
        if(swipeRefresh.isRefreshing()){
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Finds the ticket by group and id, keeping the previous ticket when nothing matches. It then
     * rebuilds items as one header entry plus remaining+used slots and marks used slots from the
     * history.
     */
    private void buildItems() {
        ArrayList<TicketList.Ticket> list = (ArrayList<TicketList.Ticket>) RootActivityImpl.ticketManager.getTickets();
        for (TicketList.Ticket it : list) {
            if(it.getTicketsId()==ticketGroupId && it.getId()==ticketId) {
                ticket = it;
                break;
            }
        }
        // Clearing the old list also empties the adapter's backing list when they are the same
        // object, as right after setupListView; reload then refills the adapter.
        if(items != null) {
            items.clear();
            items = null;
            items = new ArrayList();
        }

        items.add(new TicketSlot());

        int totalCnt = ticket.getInventoryQuantity() + ticket.getUsedQuantity();
        for (int i = 0; i < totalCnt ; i++) {
            TicketSlot slot = new TicketSlot();
            items.add(slot);
        }
        // Normal order fills used slots from row 1 upward; reverse order fills from the last row
        // downward.
        int startPos = RootActivityImpl.appConfig.reverseTicketOrder ? items.size() - 1 : 1;
        ArrayList<TicketList.TicketHistory> histories = ticket.getHistories();
        for (TicketList.TicketHistory ticketHistory : histories) {
            int changeTo = ticketHistory.getChangeTo();
            // Positive changes are skipped; a negative change marks that many slots with the
            // entry's time. E.g. 3 remaining, 2 used and one entry of -2 give 6 items with rows
            // 1-2 stamped, or rows 5-4 in reverse order.
            if(changeTo > 0) continue;
            changeTo = Math.abs(changeTo);
            for (int j = 0; j < changeTo; j++) {
                TicketSlot ticketSlot = (TicketSlot)items.get(startPos);
                ticketSlot.usedAt = new Date(ticketHistory.getCreated().getTime());
                if(RootActivityImpl.appConfig.reverseTicketOrder){
                    startPos--;
                }else{
                    startPos++;
                }
            }
        }
    }
}
