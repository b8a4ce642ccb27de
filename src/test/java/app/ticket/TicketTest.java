package app.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import app.settings.TicketList;
import app.storage.AppSettings;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.PartnerEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

/** Tickets: the list from the server, the detail, and using tickets. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {
    private static final long DAY = 24L * 3600 * 1000;
    private RootActivityImpl activity;
    private PartnerEndpoints.Ticket ticket;

    @Before
    public void start() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        String usersId = AppSettings.getInstance(activity).getUserId(activity.appId);
        long now = System.currentTimeMillis();
        ticket = StubServer.endpoints(PartnerEndpoints.class).addTicket(usersId, "コーヒー券", 3, new Date(now - DAY), new Date(now + 30 * DAY));
        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_TICKET;
        activity.handleMove("h2t", button);
    }

    private <T extends Fragment> T waitFor(Class<T> type) throws Exception {
        assertTrue("not shown: " + type.getSimpleName(), AppHost.waitUntil(() -> type.isInstance(activity.currentFragment)
                && activity.currentFragment.getView() != null, 5000));
        AppHost.settle(800);
        return type.cast(activity.currentFragment);
    }

    private void use(int number) throws Exception {
        // what the detail's confirmation dialog sends
        Bundle data = new Bundle();
        data.putInt("ID", ticket.id);
        data.putInt("NUMBER", number);
        activity.navigateTo("TicketDetailFragment", "ticket_use_ticket", data);
        AppHost.settle(1000);
    }

    private TicketList.Ticket shown() {
        return (TicketList.Ticket) RootActivityImpl.ticketManager.getTickets().get(0);
    }

    @Test
    public void theListShowsTheTicketAndUsingTwoLeavesOne() throws Exception {
        TicketListFragment list = waitFor(TicketListFragment.class);
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(list.getView()).contains("コーヒー券（3枚つづり）"), 3000));
        assertTrue(AppHost.texts(list.getView()).contains("残り3枚"));

        list.onTicketClick(shown());
        waitFor(TicketDetailFragment.class);
        use(2);
        assertEquals(1, ticket.inventory);
        assertEquals(1, shown().getInventoryQuantity());
        assertEquals(2, shown().getUsedQuantity());
    }

    @Test
    public void usingMoreThanWhatIsLeftIsRefused() throws Exception {
        waitFor(TicketListFragment.class);
        use(4);
        assertEquals(3, ticket.inventory);
        assertEquals(3, shown().getInventoryQuantity());
    }
}
