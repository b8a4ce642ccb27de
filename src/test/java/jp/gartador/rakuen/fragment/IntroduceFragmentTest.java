package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;

import navigation.NavigationButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Invite friends (page key "friends"): the invite text carries the app link and the member's invite code. */
@RunWith(RobolectricTestRunner.class)
public class IntroduceFragmentTest {

    @Test
    public void inviteTextCarriesAppLinkAndInviteCode() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        NavigationButton friends = new NavigationButton(activity);
        friends.move = NavigationButton.MoveType.MOVE_FRIENDS;
        activity.handleMove("friends", friends);
        AppHost.settle(1200);

        TextView invite = activity.findViewById(R.id.txt_introduce);
        String text = invite.getText().toString();
        String appName = RootActivityImpl.appInfo.getAppName();
        assertTrue(appName.length() > 0);
        // the invite text names the app the server's settings name, and carries its introduction link
        assertTrue(text, text.contains(activity.getString(R.string.dialog_introduce_top_en, appName))
                || text.contains(appName + activity.getString(R.string.dialog_introduce_top)));
        assertTrue(text, text.contains(RootActivityImpl.appInfo.getIntroductionUrl()));
        if (RootActivityImpl.appConfig.isIntroduceCodeEnabled()) {
            assertTrue(text, text.contains("(" + RootActivityImpl.userInfo.getIntroduceCode() + ")"));
        }
    }
}
