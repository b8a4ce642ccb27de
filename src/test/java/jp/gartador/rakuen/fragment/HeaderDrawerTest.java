/*
 * Exercises the root activity's header buttons, its navigation drawer and the device back key on a
 * launched app. The helpers read the fragment in the container, and wait for the static
 * isAppInForeground flag to clear both before and after a header tap. Other helpers draw frames so
 * the drawer's slide can finish, and list the drawer rows that are shown. The first test walks
 * from home through the drawer to the coupon tab and on to the member card. The second leaves a
 * pushed screen, the card and the friends tab by their back or close controls.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import navigation.NavigationButton;
import navigation.NavigationButton.MoveType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The header's buttons (both numberings), the drawer's entries and the device's back key. */
@RunWith(RobolectricTestRunner.class)
public class HeaderDrawerTest {

    /**
     * Set by each test when it launches the app and read by every helper, so a helper only works
     * after that launch.
     */
    private RootActivityImpl activity;

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a header button once the screen takes taps, and waits for the given screen. */
    private boolean tapHeader(int id, Class<?> screen) throws InterruptedException {
        // Waits up to five seconds for isAppInForeground to clear before tapping; the tap is not
        // made earlier.
        AppHost.waitUntil(() -> !RootActivityImpl.isAppInForeground, 5000);
        activity.findViewById(id).performClick();
        // Succeeds only when the wanted screen is in the container and the flag has cleared again,
        // so the next tap starts from a settled state; it returns false after eight seconds.
        return AppHost.waitUntil(() -> screen.isInstance(shown()) && !RootActivityImpl.isAppInForeground, 8000);
    }

    private boolean deviceBack(Class<?> screen) throws InterruptedException {
        // Sends both a down and an up event, as a real key press does; the result also fails when
        // the back press finished the activity instead of changing the screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return AppHost.waitUntil(() -> screen.isInstance(shown()), 8000) && !activity.isFinishing();
    }

    /** The drawer slides on draw (no frames are drawn here unless asked): draws until it is open or closed. */
    private boolean drawerIs(boolean open) {
        View decor = activity.getWindow().getDecorView();
        // An offscreen bitmap the size of the decor view gives the draw calls below a canvas to
        // paint into.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Runs at most 40 rounds of 50 ms of looper time (two seconds in all), and stops as soon
        // as the drawer's state matches the wanted one.
        for (int i = 0; i < 40 && activity.drawerLayout.isDrawerOpen(GravityCompat.START) != open; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
        return activity.drawerLayout.isDrawerOpen(GravityCompat.START) == open;
    }

    private List<NavigationButton> drawerRows() {
        // The drawer's list is taken as footerManager's first child; rows whose NavigationButton
        // is not shown are left out, so only visible entries count.
        ListView list = (ListView) activity.footerManager.getChildAt(0);
        List<NavigationButton> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            NavigationButton row = (NavigationButton) list.getChildAt(i).findViewWithTag("NavigationButton");
            if (row.isShown()) rows.add(row);
        }
        return rows;
    }

    @Test
    public void theHomesMenuOpensTheDrawerWithItsEntriesAndItsMemberButtonTheCard() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TopFragment, 8000));
        // the home from the start: NavigationFragment's own numbers (left 0 menu, right 0 member)
        activity.findViewById(R.id.Button1).performClick();
        assertTrue(drawerIs(true));
        List<MoveType> moves = new ArrayList<>();
        for (NavigationButton row : drawerRows()) moves.add(row.move);
        // Lists the visible entries from top to bottom, so index 4 in the tap below is
        // MOVE_COUPON.
        assertEquals(Arrays.asList(MoveType.MOVE_HOME, MoveType.MOVE_MEMBER, MoveType.MOVE_MENU,
                MoveType.MOVE_ACCESS, MoveType.MOVE_COUPON, MoveType.MOVE_SETTING), moves);
        // an entry opens its screen as a tab, whose header takes ButtonType numbers (1 menu, 5 close)
        Taps.tap(drawerRows().get(4));
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponListFragment, 8000));
        assertTrue(drawerIs(false));
        activity.findViewById(R.id.Button1).performClick();
        assertTrue(drawerIs(true));
        // While the drawer is open, back closes the drawer and the coupon list stays in the
        // container.
        assertTrue(deviceBack(CouponListFragment.class));
        assertTrue(drawerIs(false));
        assertTrue(tapHeader(R.id.Button2, TopFragment.class));

        assertTrue(tapHeader(R.id.Button2, MemberFragment.class));
        // Waiting here lets the card finish building before the back key leaves it.
        AppHost.settle(600); // the card builds 400 ms after it opens, from its thread: let it, before leaving
        assertTrue(deviceBack(TopFragment.class));
    }

    @Test
    public void aPushedScreensBackAndCloseAndTheDeviceBackLeaveTheScreen() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TopFragment, 8000));
        activity.navigateTo("test", "move_point_input", null);
        // move_point_input pushes the point-input screen over the home, and its left header button
        // then acts as back.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof jp.gartador.rakuen.fragment.memberpoint.MemberPointFragment, 8000));
        assertTrue(tapHeader(R.id.Button1, TopFragment.class));     // back (left 14)

        assertTrue(tapHeader(R.id.Button2, MemberFragment.class));
        AppHost.settle(600);
        assertTrue(tapHeader(R.id.Button2, TopFragment.class));     // the card's close (right 2)

        // FRIENDS, a tab with no screen behind it: back leaves it for the home as its close does
        Taps.tap(TopFragmentTest.homeMenuButton(activity, MoveType.MOVE_FRIENDS));
        // The friends tab also waits for isAppInForeground to clear, so the back key below reaches
        // a settled screen.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof IntroduceFragment && !RootActivityImpl.isAppInForeground, 8000));
        assertTrue(deviceBack(TopFragment.class));
    }
}
