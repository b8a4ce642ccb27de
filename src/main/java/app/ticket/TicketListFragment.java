/*
 * Shows the tickets held by the shared RootActivityImpl.ticketManager as a paged list of eight per
 * page. The screen also has back and next buttons, a range label, pull-to-refresh, a QR scan
 * button and an optional online-sales banner. Every page change writes the page index to
 * AppSettings under activity.appId, and onResume reads it back, while a fresh view build resets
 * the stored value to 0. The first onCreateView inflates the root and starts a thread; after 400
 * ms that thread builds the views on the main thread and asks the host for a ticket update.
 * loadPageItems copies the current page into the adapter. Tapping a ticket records it on the
 * activity and opens the detail screen.
 */
package app.ticket;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.settings.TicketList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.fragment.NavigationFragment;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Serves as its own Runnable for the delayed view build, its own pull-to-refresh listener and the
 * adapter's click listener.
 */
public class TicketListFragment extends AbstractCommonFragment implements Runnable,
        SwipeRefreshLayout.OnRefreshListener, TicketListAdapter.OnTicketClickListener {

    RootActivityImpl activity;
    /**
     * Zero-based page index with eight tickets per page. onResume overwrites it with the value
     * stored in AppSettings, and prevPage and nextPage write it back.
     */
    int page;
    private final int initialPage = -1;
    private final int initialSize = -1;
    boolean paused = false;
    RelativeLayout root;
    FrameLayout listFrame;
    TextView pageInfo;
    ImageButton backButton;
    ImageButton nextButton;
    SwipeRefreshLayout swipeRefresh;
    Resources resources;
    DisplayMetrics displayMetrics;
    private RecyclerView recyclerView;
    private TicketListAdapter adapter;
    /** 空一覧アラートを一度だけ表示するためのフラグ */
    public boolean emptyAlertPending = false;

    public TicketListFragment() {
        page = 0;
    }

    /**
     * Steps back one page unless already on page 0 and stores the new page. It reloads the items
     * and buttons either way, so at page 0 it simply redraws the same page.
     */
    private void prevPage() {
        if (page > 0) {
            page--;
            AppSettings.getInstance(activity.getApplicationContext()).setViewListPage(activity.appId, page);
        }
        loadPageItems();
        updatePageControls();
    }

    /**
     * Builds the list screen in code: the optional online-sales banner and divider, the
     * RecyclerView, the QR button, the footer image, the back and next buttons and the page label.
     * It runs from the task posted by run, after root exists. It ends with updatePageControls
     * because that method needs pageInfo, backButton and nextButton, which are created here.
     */
    private void buildViews() {
        listFrame = root.findViewById(R.id.ticket_list_frame);
        // Density times zoom; it is used only for the page label's bottom margin, so density 3 and
        // zoom 1 give a 90 px margin.
        float zoomScale = activity.getDensity() * activity.getZoomScale();

        /* チケット取り扱いボタン（オンライン販売オプションOFF時は非表示） */
        if (activity.isOnlineSales) {
            Bitmap bmp = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ticket/ticket_sale_btn.png");
            if(activity.getZoomScale() != 1){
                bmp= CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getZoomScale(), bmp.getHeight() * activity.getZoomScale());
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.topMargin = (int)(activity.getScale() * 0.02);
            ImageView iv = new ImageView(getActivity());
            iv.setLayoutParams(layoutParams);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageBitmap(bmp);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openWebPage(getResources().getString(R.string.ticket_sale_online_url));
                }
            });
            listFrame.addView(iv);

            // Places the divider below the banner at twice 2% of the scale plus the banner height;
            // scale 1080 and a 120 px banner give 43 + 120 = 163 px.
            double divider_margine = activity.getScale() * 0.02;
            FrameLayout.LayoutParams dividerParam =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics));
            dividerParam.topMargin = (int) (divider_margine*2 + bmp.getHeight());
            ImageView divider = new ImageView(getActivity());
            divider.setLayoutParams(dividerParam);
            divider.setBackgroundColor(Color.parseColor("#e2e2e2"));
            listFrame.addView(divider);
        }

        int fontSize = 0;

        // The adapter starts with an empty list, and loadPageItems later replaces its contents
        // with one page.
        recyclerView = new RecyclerView(activity);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(activity, new LinearLayoutManager(activity).getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new TicketListAdapter(activity, new ArrayList<TicketList.Ticket>(), this);
        recyclerView.setAdapter(adapter);
        // Pull-to-refresh is enabled only while the list cannot scroll further up. A downward
        // swipe inside a scrolled list therefore scrolls the list instead of refreshing.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                swipeRefresh.setEnabled(!canScrollUp);
            }
        });

        int flistSize = RootActivityImpl.ticketManager.getTickets().size();

        Bitmap bmp = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ticket/ticket_qr.png");
        if(activity.getZoomScale() != 1){
            bmp= CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getZoomScale(), bmp.getHeight() * activity.getZoomScale());
        }

        /* 「ＱＲコード表示」ボタン */
        RelativeLayout.LayoutParams qrButtonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qrButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        qrButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        qrButtonParams.bottomMargin = (int)(activity.getScale() * 0.165);
        qrButtonParams.rightMargin = (int)(activity.getScale() * 0.02);
        ImageView qrButton = new ImageView(getActivity());
        qrButton.setLayoutParams(qrButtonParams);
        qrButton.setImageBitmap(bmp);
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A member-required activity gets an error alert instead of the scanner. Otherwise
                // the navigation bundle carries TICKET_QRCODE_SCAN set to true.
                if(!activity.isMemberRequired){
                    Bundle scanMode = new Bundle();
                    scanMode.putBoolean("TICKET_QRCODE_SCAN", true);
                    activity.navigateTo(tag,"move_qrcode",scanMode);
                }else{
                    String title = getResources().getString(R.string.dialog_error_title);
                    String text = getResources().getString(R.string.ticket_scanning_message);
                    String btn_txt = getResources().getString(R.string.dialog_button_ok);
                    activity.showAlertDialog(title,text,btn_txt) ;
                }
            }
        });
        root.addView(qrButton);

        /* footer bg part  */
        File file6 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "news/news_footer_bg.png");
        Bitmap bmp6 = BitmapLoader.loadBitmap(file6.getAbsolutePath());
        if(activity.getZoomScale() != 1){
            bmp6= CommonMethod.scaleBitmap(bmp6, bmp6.getWidth() * activity.getZoomScale(), bmp6.getHeight() * activity.getZoomScale());
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                (int)activity.getScale(), ViewGroup.LayoutParams.MATCH_PARENT);

        // With the banner, the list starts 20.88% of the scale down, below the banner and divider;
        // without it, the list starts at the top. The bottom margin equals the footer image height
        // so the last row ends above the footer.
        if (activity.isOnlineSales) {
            layoutParams.topMargin = (int)((activity.getScale() * 0.2088));
        } else {
            layoutParams.topMargin = (int)0f;
        }

        layoutParams.bottomMargin = bmp6.getHeight();
        recyclerView.setLayoutParams(layoutParams);
        listFrame.addView(recyclerView);

        ImageView complexView = new ImageView(getActivity());
        complexView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        complexView.setImageBitmap(bmp6);
        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        complexView.setLayoutParams(footerParams);
        root.addView(complexView);

        /* button 1   */
        File file2 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "menu/menu_controll_back.png");
        Bitmap bmp2 = BitmapLoader.loadBitmap(file2.getAbsolutePath());
        if (activity.getZoomScale() != 1) {
            bmp2 = CommonMethod.scaleBitmap(bmp2, bmp2.getWidth() * activity.getZoomScale(), bmp2.getHeight() * activity.getZoomScale());
        }
        // Starts with the enabled back image; updatePageControls swaps in the disabled image and
        // state while on page 0.
        backButton = new ImageButton(getActivity());
        backButton.setBackground(null);
        backButton.setImageBitmap(bmp2);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevPage();
            }
        });
        RelativeLayout.LayoutParams param21 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param21.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param21.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButton.setLayoutParams(param21);
        root.addView(backButton);

        /* text info part */
        pageInfo = new TextView(getActivity());
        pageInfo.setBackground(null);
        pageInfo.setTextColor(Color.BLACK);
        // Text size scales with zoom and is truncated to an integer, so zoom 1.5 gives 22.
        fontSize = (int) (15 * activity.getZoomScale());
        pageInfo.setTextSize(fontSize);
        pageInfo.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams param30 = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
        param30.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param30.setMargins(0, 0, 0, (int)(30 * zoomScale));
        pageInfo.setLayoutParams(param30);
        root.addView(pageInfo);

        /* button 2   */
        File file3 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "menu/menu_controll_next_disabled.png");
        Bitmap bmp3 = BitmapLoader.loadBitmap(file3.getAbsolutePath());
        if(activity.getZoomScale() != 1){
            bmp3= CommonMethod.scaleBitmap(bmp3, bmp3.getWidth() * activity.getZoomScale(), bmp3.getHeight() * activity.getZoomScale());
        }

        // Starts with the disabled next image; updatePageControls then sets the real state from
        // the ticket count.
        nextButton = new ImageButton(getActivity());
        nextButton.setBackground(null);
        nextButton.setImageBitmap(bmp3);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });
        RelativeLayout.LayoutParams param31 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param31.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param31.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextButton.setLayoutParams(param31);
        root.addView(nextButton);

        updatePageControls();
    }

    /**
     * initialPosition is the 1-based first item of the current page. The method returns without
     * change when initialPosition + 8 exceeds the ticket count. With 9 tickets on page 0, 1 + 8 =
     * 9 is not above 9, so page becomes 1. With 8 tickets, 9 > 8, so nothing changes.
     */
    private void nextPage() {
        int initialPosition = page * 8 + 1;
        int size = RootActivityImpl.ticketManager.getTickets().size();
        if ((initialPosition + 8) > size) {
            return;
        }
        if (initialPosition < size) {
            page++;
            AppSettings.getInstance(activity.getApplicationContext()).setViewListPage(activity.appId, page);

        }
        loadPageItems();
        updatePageControls();
    }

    /**
     * Asks the host through callback to update the tickets; this runs after the first build and on
     * every pull-to-refresh.
     */
    private void requestTicketUpdate() {
        callback.navigateTo(tag, "update_ticket", null);
    }

    /**
     * Shows the 1-based range of the current page and the total, then sets the back and next
     * buttons' enabled state and images. The end is clamped to the ticket count and the start is
     * clamped to the end. Page 1 with 12 tickets shows 9 to 12 of 12, and an empty list shows 0 to
     * 0 of 0.
     */
    private void updatePageControls() {
        int pageStart = page * 8 + 1;
        int pageEnd = page * 8 + 8;
        int size = RootActivityImpl.ticketManager.getTickets().size();
        if (pageEnd > size) {
            pageEnd = size;
        }
        if (pageStart > pageEnd) {
            pageStart = pageEnd;
        }

        String tableUnitBefore = resources.getString(R.string.table_unit_before);
        String tableUnitAfter = resources.getString(R.string.table_unit_after);

        String info;
        // Locale strings that contain ja or th, or that equal zh_TW, yo or en, put the unit words
        // directly against the count; all other locales get spaces around it. Both forms use
        // full-width range and bracket characters.
        Locale current = Locale.getDefault();
        if(current.toString().contains("ja") || current.toString().equals("zh_TW")
                || current.toString().contains("th") || current.toString().equals("yo")
                || current.toString().equals("en")){
            info = String.valueOf(pageStart) + "\uff5e" + String.valueOf(pageEnd) + "\uff08" + tableUnitBefore + String.valueOf(size)+ tableUnitAfter + "\uff09";
        }else {
            info = String.valueOf(pageStart) + "\uff5e" + String.valueOf(pageEnd) + "\uff08" + tableUnitBefore + " " + String.valueOf(size)+ " " + tableUnitAfter + "\uff09";
        }
        pageInfo.setText(info);

        String bImgPath;
        if (page == 0) {
            bImgPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "menu/menu_controll_back_disabled.png";
            backButton.setEnabled(false);
        } else {
            bImgPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "menu/menu_controll_back.png";
            backButton.setEnabled(true);
        }
        File file2 = new File(bImgPath);
        Bitmap bmp2 = BitmapLoader.loadBitmap(file2.getAbsolutePath());
        if(activity.getZoomScale() != 1){
            bmp2 = CommonMethod.scaleBitmap(bmp2, bmp2.getWidth() * activity.getZoomScale(), bmp2.getHeight() * activity.getZoomScale());
        }
        backButton.setImageBitmap(bmp2);

        String nImgPath;
        // Next is disabled when the current page already reaches the last ticket, which also
        // covers an empty list.
        if (pageEnd == size) {
            nImgPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "menu/menu_controll_next_disabled.png";
            nextButton.setEnabled(false);
        } else {
            nImgPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "menu/menu_controll_next.png";
            nextButton.setEnabled(true);
        }
        Bitmap bmp3 = BitmapLoader.loadBitmap(nImgPath);
        if(activity.getZoomScale() != 1){
            bmp3= CommonMethod.scaleBitmap(bmp3, bmp3.getWidth() * activity.getZoomScale(), bmp3.getHeight() * activity.getZoomScale());
        }
        nextButton.setImageBitmap(bmp3);
    }

    /**
     * Copies the current page's tickets from the shared ticket manager into the adapter and
     * scrolls back to the top. If the list is empty and emptyAlertPending is set, it clears the
     * flag, shows the empty-list alert and returns without touching the adapter.
     */
    private void loadPageItems() {
        int pageStart = page * 8 + 1;
        int pageEnd = page * 8 + 8;
        int size = RootActivityImpl.ticketManager.getTickets().size();

        if (size == 0 && emptyAlertPending) {
            emptyAlertPending = false;
            String confTitle = resources.getString(R.string.dialog_confirm_title);
            String ticketEmptyMsg = resources.getString(R.string.ticket_empty_list);
            String btnText = resources.getString(R.string.dialog_button_close);
            new AlertDialog.Builder(getActivity())
                    .setTitle(confTitle)
                    .setMessage(ticketEmptyMsg)
                    .setPositiveButton(btnText, null)
                    .create().show();
            return;
        }

        if (pageEnd > size) {
            pageEnd = size;
        }
        if (pageStart > pageEnd) {
            pageStart = pageEnd;
        }

        // diff becomes the exclusive end index. For page 1 with 12 tickets: start 9, end 12, diff
        // 3, plus 1 is 4, plus 8 is 12, so indices 8 to 11 are copied. For page 0 with one ticket,
        // start and end are both 1, so diff is 1 and only index 0 is copied. With no tickets,
        // start and end are 0, diff stays 0 and nothing is copied.
        int diff = pageEnd - pageStart;
        if (pageEnd == pageStart && pageStart != 0) {
            diff = 1;
        } else if (pageStart != 0) {
            diff += 1;
        }
        diff = diff + (page * 8);

        List<TicketList.Ticket> pageList = new ArrayList<TicketList.Ticket>();
        for (int i = pageStart - 1; i < diff && i < size; i++) {
            // Skips the index of -1 that the loop starts from when the clamped start is 0.
            if (i >= 0) {
                pageList.add((TicketList.Ticket) RootActivityImpl.ticketManager.getTickets().get(i));
            }
        }
        // The adapter receives a new list built from pageList each time.
        adapter.setTicketList(new ArrayList<TicketList.Ticket>(pageList));
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onTicketClick(TicketList.Ticket item) {
        int ticketsId = item.getTicketsId();
        int ticketId = item.getId();
        Bundle bundle = new Bundle();
        bundle.putInt("TICKET_ID", ticketsId);
        bundle.putInt("ID", ticketId);
        int onetime = item.getOnetime();
        if (onetime == 1) {
            activity.setSelectedTicket(item);
        } else {
            activity.setSelectedTicket(null);
        }
        activity.postArrayPayload("ticket", String.valueOf(ticketsId));
        callback.navigateTo(tag, "move_ticket_detail", bundle);
    }

    /**
     * Reloads the current page from the ticket manager, updates the controls, and stops the
     * pull-to-refresh spinner if it is showing.
     */
    public void refreshList() {
        loadPageItems();
        updatePageControls();
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag is the source name this fragment passes on every navigateTo call.
        tag = "TicketListFragment";
        activity = (RootActivityImpl) getActivity();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        resources = getActivity().getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained root is detached from its previous parent and reused, so the views are built
        // only once per fragment instance. onDestroy clears root, which allows a new build.
        if (root != null) {
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null)
                parent.removeView(root);
            return root;
        }
        // A fresh build resets the stored page to 0. The same build runs when restoring from saved
        // state.
        if (root == null) {
            root = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ticket_list, null);
            root.setBackgroundColor(Color.WHITE);
            // initialize swipe refresh
            swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.ticket_list_swipe);
            swipeRefresh.setOnRefreshListener(this);
            // reset page number
            AppSettings.getInstance(activity.getApplicationContext()).setViewListPage(activity.appId, 0);
            // Starts run on a new thread, which waits 400 ms and then builds the views on the main
            // thread.
            new Thread(this).start();
        }
        return root;
    }

    @Override
    public void onDestroy() {
        // Clearing root also makes a build still pending from run return early.
        if (root != null) {
            root.removeAllViews();
            root = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A configured leftNavigation or rightNavigation index (0 or above) is applied to that
        // side, and otherwise the side gets its default state. The stored page is read back
        // afterwards. The list is reloaded only if it already shows rows, so the first resume
        // before the delayed build does not reload it.
        if(activity != null){
            activity.clearPendingFlag();
            if (activity.homeFragment != null) {
                if (leftNavigation >= 0) {
                    activity.homeFragment.setSideIcon(leftNavigation, 0);
                    activity.homeFragment.setSideClickAction(leftNavigation, 0);
                } else {
                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setLeftClickListener(0);
                }
                if (rightNavigation >= 0) {
                    activity.homeFragment.setSideIcon(rightNavigation, 1);
                    activity.homeFragment.setSideClickAction(rightNavigation, 1);
                } else {
                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);
                }
            }
            if (activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
            }

            page = AppSettings.getInstance(activity.getApplicationContext()).getViewListPage(activity.appId);
            if (recyclerView != null && recyclerView.getChildCount() != 0) {
                loadPageItems();
            }
            AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_ticket),
                    this.getClass().getName());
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

    /**
     * Sleeps 400 ms off the main thread, then posts the build to the main looper. The posted task
     * does nothing if root was cleared in the meantime. Otherwise it builds the views, requests a
     * ticket update, refreshes navigation and requests message id 12.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (root == null) {
                        return;
                    }
                    buildViews();
                    requestTicketUpdate();
                    if (activity != null && activity.homeFragment != null) {
                        activity.refreshNavigation(true);
                    }
                    List<String> msgIds = Arrays.asList(new String[]{"12"});
                    showMessagesAsync(getActivity(), msgIds);
                }
            });
        } catch (Exception e) { }
    }

    /**
     * Pull-to-refresh only asks for new data; refreshList is what stops the spinner.
     */
    @Override
    public void onRefresh() {
        requestTicketUpdate();
    }
}
