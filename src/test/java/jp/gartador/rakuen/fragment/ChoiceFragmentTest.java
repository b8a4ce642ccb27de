package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The image grid (CHOICE_ID 0): seven buttons, the first opens the host's first event page. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceFragmentTest {

    @Test
    public void firstEventButtonOpensItsWebPage() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        activity.appUrl = "http://127.0.0.1:18480/event/1";
        Bundle args = new Bundle();
        args.putInt("CHOICE_ID", 0);
        activity.openScreen(ChoiceFragment.class.getName(), args, true);
        AppHost.settle(1000);

        GridView grid = activity.findViewById(R.id.gridView1);
        assertEquals(7, grid.getAdapter().getCount());
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        View first = ((ViewGroup) grid.getChildAt(0)).getChildAt(((ViewGroup) grid.getChildAt(0)).getChildCount() - 1);
        Taps.tap(first);
        AppHost.settle(300);

        Fragment web = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("WebFragment", web.getClass().getSimpleName());
        assertEquals("http://127.0.0.1:18480/event/1", web.getArguments().getString("MOVE_URL"));
    }
}
