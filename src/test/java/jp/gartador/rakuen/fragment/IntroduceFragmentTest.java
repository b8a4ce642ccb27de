/*
 * Opens the invite screen from the home's friends menu button and waits until its text view holds
 * text. The text must contain the app name from RootActivityImpl.appInfo and the server's
 * introduction link. Robolectric's package manager then gets a launcher activity for the messaging
 * package, so that app counts as installed. Clicking the frame's first image button must start a
 * VIEW intent whose data is that app's message URI carrying the same text.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;

import navigation.NavigationButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Invite friends (page key "friends", a home menu button): the invite text with the app link, shared through LINE. */
@RunWith(RobolectricTestRunner.class)
public class IntroduceFragmentTest {

    @Test
    public void theInviteTextCarriesTheAppLinkAndLineSharesIt() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Taps.tap(TopFragmentTest.menuButton(home.getView(), NavigationButton.MoveType.MOVE_FRIENDS));
        // The text fills in after the screen appears, so the wait checks both that the view exists
        // and that its text is not empty.
        assertTrue(AppHost.waitUntil(() -> activity.findViewById(R.id.txt_introduce) != null
                && ((TextView) activity.findViewById(R.id.txt_introduce)).getText().length() > 0, 5000));

        String text = ((TextView) activity.findViewById(R.id.txt_introduce)).getText().toString();
        String appName = RootActivityImpl.appInfo.getAppName();
        // Passing the text as the failure message shows the whole invite on failure; an empty app
        // name also fails the check.
        assertTrue(text, appName.length() > 0 && text.contains(appName));
        assertTrue(text, text.contains("http://127.0.0.1:18480/introduction/"));

        // LINE installed: its button opens LINE with the same text
        Intent line = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("jp.naver.line.android");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "jp.naver.line.android";
        info.activityInfo.name = "jp.naver.line.android.activity.SplashActivity";
        // Without this resolve info the package manager reports the package as absent, and then
        // the button takes a different path from the one checked here.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(line, info);
        ViewGroup frame = activity.findViewById(R.id.introduce_frame);
        ImageButton lineButton = null;
        // Stops at the first ImageButton child of the frame, which is the share button.
        for (int i = 0; i < frame.getChildCount() && lineButton == null; i++) {
            if (frame.getChildAt(i) instanceof ImageButton) lineButton = (ImageButton) frame.getChildAt(i);
        }
        lineButton.performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shared.getAction());
        // Uri.encode escapes the invite text so that spaces, newlines and non-ASCII characters fit
        // in the URI; the whole data string must match exactly.
        assertEquals("line://msg/text/?" + Uri.encode(text), shared.getDataString());
    }
}
