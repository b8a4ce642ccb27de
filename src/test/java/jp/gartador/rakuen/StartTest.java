package jp.gartador.rakuen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import jp.gartador.rakuen.stub.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsRootActivityWithHeaderAndFooter() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        assertNotNull(activity.homeFragment);
        assertNotNull(activity.contentFragment);
        assertTrue(activity.homeFragment.isAdded() && activity.homeFragment.getView().isShown());
        assertTrue(activity.contentFragment.isAdded() && activity.contentFragment.getView().isShown());
    }
}
