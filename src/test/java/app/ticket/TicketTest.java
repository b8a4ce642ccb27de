/*
 * Tests the ticket screens against the stub partner server: the list, the detail, using units and
 * adding a ticket by scanning a QR code. start launches the app, registers one three-unit coffee
 * ticket for the member's user id and moves to the ticket list. Later steps go through that list
 * fragment, and RootActivityImpl.ticketManager holds the client's copy of the tickets. use
 * imitates the detail's confirm dialog by navigating with an ID and NUMBER bundle. Stock counts
 * are then checked on both the server's Ticket object and the client copy. After each test,
 * noTicketCodes removes the QR codes registered on the stub.
 */
package app.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import app.settings.TicketList;
import app.storage.AppSettings;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.codescanner.QrCodeCameraFragment;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.PartnerEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

/** Tickets: the list from the server, the detail, using tickets, and getting one by its QR code. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {
    /**
     * One day in milliseconds, 86,400,000. The long literal keeps products such as 30 * DAY
     * (2,592,000,000) from overflowing int.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private RootActivityImpl activity;
    private PartnerEndpoints.Ticket ticket;

    @Before
    public void start() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        String usersId = AppSettings.getInstance(activity).getUserId(activity.appId);
        long now = System.currentTimeMillis();
        // The coffee ticket starts yesterday and ends in 30 days, so it is usable and first in the
        // list.
        ticket = StubServer.endpoints(PartnerEndpoints.class).addTicket(usersId, "コーヒー券", 3, new Date(now - DAY), new Date(now + 30 * DAY));
        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_TICKET;
        // The list is opened the way a navigation button would open it, with a button whose move
        // type is the ticket screen.
        activity.handleMove("h2t", button);
    }

    private <T extends Fragment> T waitFor(Class<T> type) throws Exception {
        assertTrue("not shown: " + type.getSimpleName(), AppHost.waitUntil(() -> type.isInstance(activity.currentFragment)
                && activity.currentFragment.getView() != null, 5000));
        // The 800 ms settle gives the list time to load from the server before the test reads its
        // texts.
        AppHost.settle(800);
        return type.cast(activity.currentFragment);
    }

    /**
     * Sends the ticket's id and a unit count to the detail's use route, then waits a second for
     * the server round trip and the list update.
     */
    private void use(int number) throws Exception {
        // what the detail's confirmation dialog sends
        Bundle data = new Bundle();
        data.putInt("ID", ticket.id);
        data.putInt("NUMBER", number);
        activity.navigateTo("TicketDetailFragment", "ticket_use_ticket", data);
        AppHost.settle(1000);
    }

    private TicketList.Ticket shown() {
        // Assumes the coffee ticket is first in the manager's list, which holds only while no
        // other usable ticket sorts ahead of it.
        return (TicketList.Ticket) RootActivityImpl.ticketManager.getTickets().get(0);
    }

    @Test
    public void theListShowsTheTicketAndUsingTwoLeavesOne() throws Exception {
        TicketListFragment list = waitFor(TicketListFragment.class);
        // Titles show the name followed by the unit count in the （N枚つづり） form, and the stock shows
        // as 残りN枚.
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(list.getView()).contains("コーヒー券（3枚つづり）"), 3000));
        assertTrue(AppHost.texts(list.getView()).contains("残り3枚"));

        list.onTicketClick(shown());
        waitFor(TicketDetailFragment.class);
        use(2);
        // Using 2 of 3 leaves 1 on the server, and the client records 1 left and 2 used.
        assertEquals(1, ticket.inventory);
        assertEquals(1, shown().getInventoryQuantity());
        assertEquals(2, shown().getUsedQuantity());
    }

    @Test
    public void theListShowsTheTicketsDateRange() throws Exception {
        TicketListFragment list = waitFor(TicketListFragment.class);
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy/MM/dd");
        // The range is both dates in yyyy/MM/dd joined by 〜.
        String range = day.format(ticket.availableAt) + "〜" + day.format(ticket.expiredAt);
        assertTrue(AppHost.texts(list.getView()).toString(), AppHost.waitUntil(() -> AppHost.texts(list.getView()).contains(range), 3000));
    }

    @Test
    public void usableTicketsComeFirstAndAOneTimeTicketShowsARowPerUnit() throws Exception {
        PartnerEndpoints server = StubServer.endpoints(PartnerEndpoints.class);
        String usersId = AppSettings.getInstance(activity).getUserId(activity.appId);
        long now = System.currentTimeMillis();
        server.addTicket(usersId, "在庫なし券", 0, new Date(now - 2 * DAY), new Date(now + 30 * DAY));   // no stock, no history
        server.addTicket(usersId, "期限切れ券", 2, new Date(now - 3 * DAY), new Date(now - DAY));
        // The extra argument 1 gives a ticket that shows one row per unit: 3 units become 3 rows.
        server.addTicket(usersId, "ランチ券", 3, 1, new Date(now - 2 * DAY), new Date(now + 30 * DAY));
        TicketListFragment list = waitFor(TicketListFragment.class);
        list.onRefresh();   // pull to refresh
        // The count is coffee 1 + lunch 3 + expired 1 + no stock 1 = 6. The spaces in the pattern
        // are optional so either spacing matches.
        assertTrue(AppHost.texts(list.getView()).toString(), AppHost.waitUntil(() -> AppHost.texts(list.getView()).stream()
                .anyMatch(t -> t.matches("1～6（全 ?6 ?件）")), 5000));
        // Usable tickets lead: the coffee ticket, then the three lunch rows.
        assertEquals(List.of("コーヒー券（3枚つづり）", "ランチ券", "ランチ券", "ランチ券"), titles(list));
        // Scrolling far past the end brings the last rows into view; the expired ticket comes
        // before the one with no stock.
        recycler(list.getView()).scrollBy(0, 10000);   // to the bottom
        List<String> bottom = titles(list);
        assertEquals(List.of("期限切れ券（2枚つづり）", "在庫なし券（0枚つづり）"), bottom.subList(bottom.size() - 2, bottom.size()));
    }

    @Test
    public void aSecondPageLeftBeyondTheListByARefreshShowsItsLastTicket() throws Exception {
        PartnerEndpoints server = StubServer.endpoints(PartnerEndpoints.class);
        String usersId = AppSettings.getInstance(activity).getUserId(activity.appId);
        long now = System.currentTimeMillis();
        // Eight one-per-unit lunch rows plus the coffee ticket make 9 rows, one more than the page
        // holds.
        PartnerEndpoints.Ticket lunch = server.addTicket(usersId, "ランチ券", 8, 1, new Date(now - 2 * DAY), new Date(now + 30 * DAY));
        TicketListFragment list = waitFor(TicketListFragment.class);
        list.onRefresh();
        // The first page shows rows 1 to 8 of 9.
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(list.getView()).stream().anyMatch(t -> t.matches("1～8（全 ?9 ?件）")), 5000));
        list.nextButton.performClick();   // the second page: the ninth row
        assertTrue(AppHost.texts(list.getView()).toString(), AppHost.texts(list.getView()).stream().anyMatch(t -> t.matches("9～9（全 ?9 ?件）")));
        // With 7 lunch units there are 8 rows, so the second page now starts past the end. The
        // refresh is expected to show the last row, 8～8 of 8, rather than an empty page.
        lunch.inventory = 7;   // one used at the counter: eight rows are left
        list.onRefresh();
        assertTrue(AppHost.texts(list.getView()).toString(), AppHost.waitUntil(() -> AppHost.texts(list.getView()).stream()
                .anyMatch(t -> t.matches("8～8（全 ?8 ?件）")), 5000));
    }

    /**
     * Depth-first search returning the first RecyclerView under the view, or null if there is
     * none.
     */
    private static RecyclerView recycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = recycler(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    private static List<String> titles(TicketListFragment list) {
        // Keeps the texts containing 券, in view order, which leaves the ticket titles and drops
        // count, stock and date texts.
        return AppHost.texts(list.getView()).stream().filter(t -> t.contains("券")).collect(Collectors.toList());
    }

    @After
    public void noTicketCodes() {
        // Removes every QR code registered on the stub so the next test starts without them.
        StubServer.endpoints(PartnerEndpoints.class).removeTicketCodes();
    }

    /** The list's QR button: the one plain image with a tap action among the screen's own views. */
    private static void tapQrButton(TicketListFragment list) {
        ViewGroup root = (ViewGroup) list.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            // Only direct children of the root are checked, and the exact-class test skips
            // ImageView subclasses; every match is tapped.
            if (v.getClass() == ImageView.class && v.hasOnClickListeners()) v.performClick();
        }
    }

    /** Opens the scanner from the list and shows the camera a QR code of the given text. */
    private void scan(TicketListFragment list, String text) throws Exception {
        tapQrButton(list);
        waitFor(QrCodeCameraFragment.class);
        // The text is encoded as a 300 by 300 QR matrix and painted pixel by pixel, black for set
        // cells and white otherwise. The bitmap is then handed to the camera provider as one
        // frame.
        BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) bitmap.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        ProcessCameraProvider.supplyFrame(bitmap);
    }

    @Test
    public void aScannedTicketCodeAddsItsTicketAndAnUnknownCodeIsRefused() throws Exception {
        // Camera permission is granted first so the scanner screen can open the camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PartnerEndpoints server = StubServer.endpoints(PartnerEndpoints.class);
        long now = System.currentTimeMillis();
        server.addTicketCode("tk5lunch", "ランチ券", 5, new Date(now - DAY), new Date(now + 30 * DAY));
        String usersId = AppSettings.getInstance(activity).getUserId(activity.appId);
        TicketListFragment list = waitFor(TicketListFragment.class);

        scan(list, "tk5lunch");
        // Waits for the list to come back and show the added five-unit ticket; the server then
        // holds the coffee and lunch tickets.
        assertTrue(AppHost.waitUntil(() -> list.isResumed()
                && AppHost.texts(list.getView()).contains("ランチ券（5枚つづり）"), 8000));
        assertEquals(2, server.tickets(usersId).size());

        scan(list, "tk9unknown");
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An unregistered code shows the qrcode_exist_error message and adds nothing.
        assertEquals(activity.getString(R.string.dialog_qrcode_exist_error), shadowOf(dialog).getMessage().toString());
        assertEquals(2, server.tickets(usersId).size());
    }

    @Test
    public void usingMoreThanWhatIsLeftIsRefused() throws Exception {
        waitFor(TicketListFragment.class);
        // Asking for 4 of 3 units is refused: the stock stays 3 on the server and in the client.
        use(4);
        assertEquals(3, ticket.inventory);
        assertEquals(3, shown().getInventoryQuantity());
    }
}
