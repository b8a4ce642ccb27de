/*
 * Opens ChoiceFragment inside a launched RootActivityImpl and replaces its navigation callback
 * with a Recorder. Tapping one grid cell then records the screen the tap asks for instead of
 * opening it. openGridAndTap sets the activity fields a tap reads, lays the GridView out by hand
 * so its cells exist, and taps the last child of the chosen cell. The third case recreates the
 * activity and waits until the rebuilt grid has its seven entries again.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.stub.AppHost;

import navigation.NavigationButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The image grid: seven buttons; with CHOICE_ID 0 a button opens the host's event page for it, with 1 a branch. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceFragmentTest {

    /** Keeps the screens the grid asks for (they are not opened: each has its own test) and passes the rest on. */
    private static final class Recorder implements AbstractCommonFragment.FragmentCallback {
        /**
         * Kept only to pass handleMove and notify through to the real activity.
         */
        final RootActivityImpl activity;
        final List<String> actions = new ArrayList<>();
        final List<Bundle> bundles = new ArrayList<>();

        Recorder(RootActivityImpl activity) {
            this.activity = activity;
        }

        @Override
        public void navigateTo(String tag, String action, Object params) {
            // The two lists grow together, so bundles.get(i) holds the params of actions.get(i).
            // Params that are not a Bundle fail the cast.
            actions.add(action);
            bundles.add((Bundle) params);
        }

        @Override
        public void handleMove(String key, NavigationButton button) {
            activity.handleMove(key, button);
        }

        @Override
        public void notify(String tag, String action, Object params) {
            activity.notify(tag, action, params);
        }
    }

    private static Recorder openGridAndTap(int choiceId, int position) throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        // These four fields feed the taps. The expected MOVE_URL equals lastTag, and the expected
        // INFO_ID 11 equals cartId read as a number.
        activity.appUrl = "http://127.0.0.1:18480/event/1";
        activity.lastTag = "http://127.0.0.1:18480/event/2";
        activity.cartId = "11";
        activity.lastItem = "12";
        Bundle args = new Bundle();
        args.putInt("CHOICE_ID", choiceId);
        ChoiceFragment grid = (ChoiceFragment) activity.openScreen(ChoiceFragment.class.getName(), args, true);
        AppHost.settle(1000);
        // the host hands the screen its callback when it attaches; record from then on
        Recorder recorder = new Recorder(activity);
        grid.setCallback(recorder);

        GridView view = activity.findViewById(R.id.gridView1);
        // Seven entries with either CHOICE_ID, as both tap cases assert.
        assertEquals(7, view.getAdapter().getCount());
        // Measured and laid out by hand at exactly 1080 by 4000, so the GridView creates child
        // cells that getChildAt can return.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        ViewGroup cell = (ViewGroup) view.getChildAt(position);
        // The last child of the cell is taken as its button.
        Taps.tap(cell.getChildAt(cell.getChildCount() - 1));
        AppHost.settle(300);
        return recorder;
    }

    @Test
    public void eventButtonOpensItsWebPage() throws Exception {
        Recorder recorder = openGridAndTap(0, 1);
        // List.of equality means exactly one action was recorded, not just that one matched.
        assertEquals(List.of("move_web"), recorder.actions);
        assertEquals("http://127.0.0.1:18480/event/2", recorder.bundles.get(0).getString("MOVE_URL"));
    }

    @Test
    public void accessButtonOpensItsBranch() throws Exception {
        Recorder recorder = openGridAndTap(1, 0);
        assertEquals(List.of("move_access_branch"), recorder.actions);
        assertEquals(11, recorder.bundles.get(0).getInt("INFO_ID"));
        // With CHOICE_ID 1 the bundle also carries ACCESS_IMG 1 next to the branch id.
        assertEquals(1, recorder.bundles.get(0).getInt("ACCESS_IMG"));
    }

    @Test
    public void theGridMadeAnewFromSavedStateIsBuiltAgain() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        Bundle args = new Bundle();
        args.putInt("CHOICE_ID", 0);
        activity.openScreen(ChoiceFragment.class.getName(), args, true);
        AppHost.settle(1000);
        // e.g. a rotation: the activity and its screens are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        // Looked up again because the old reference still points at the destroyed activity.
        RootActivityImpl made = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        // Each part is checked in turn, so the wait keeps polling while the grid or its adapter
        // does not exist yet instead of throwing.
        assertTrue(AppHost.waitUntil(() -> made.findViewById(R.id.gridView1) != null
                && ((GridView) made.findViewById(R.id.gridView1)).getAdapter() != null
                && ((GridView) made.findViewById(R.id.gridView1)).getAdapter().getCount() == 7, 8000));
    }
}
