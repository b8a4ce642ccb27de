/*
 * Robolectric tests for the news tab, the menu and the timeline. Each test seeds data through
 * NewsEndpoints on the local server, moves to a screen with tapTab or navigateTo, and polls the
 * window's texts until the expected fragment and rows appear. The activity field is shared by
 * every helper, so a test assigns it before any helper runs and reassigns it after recreate. Tests
 * that add news remove it again at their end so later tests do not see those rows.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.ArrayList;
import java.util.List;

import app.storage.AppSettings;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.NewsEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The news tab, the menu (categories, items, detail with its call button) and the timeline (an entry's delete too). */
@RunWith(RobolectricTestRunner.class)
public class NewsMenuTimelineTest {

    /**
     * The current activity; texts, shown, tapTab and viewWithText all read it, so each must run
     * after it is set.
     */
    private RootActivityImpl activity;

    /**
     * Reads the texts of the whole window, so the header and footer are searched too, not only the
     * fragment.
     */
    private List<String> texts() {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the tab (footer or drawer) that the given move key names. */
    private void tapTab(String key) {
        // The move key is set up as a button outside any navigation area and handled with an empty
        // source, just as a tapped tab would be handled.
        NavigationButton button = new NavigationButton(activity);
        button.setup(key, NavigationButton.NavigationArea.NAVIGATION_NONE);
        activity.handleMove("", button);
    }

    private NewsEndpoints server() {
        return StubServer.endpoints(NewsEndpoints.class);
    }

    /**
     * Adds v itself and then each subtree in child order, so the list runs in layout order and a
     * loop that keeps overwriting ends on the last match.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private View viewWithText(String text) {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        // contentEquals compares with the CharSequence itself, so styled text still matches; the
        // first match in layout order is returned, or null if none.
        for (View v : all) if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        return null;
    }

    @Test
    public void theNewsTabListsTheShopsNewsWithFavouritesApart() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        server().addNews(activity.appId, "夏のセール開催", "全品20%OFF", "2026-07-01 10:00:00", "");
        // The two articles differ only in their last argument, "" and "3"; the test expects the
        // "3" one on the favourite list alone.
        server().addNews(activity.appId, "お気に入り店の新メニュー", "新作ケーキ", "2026-07-02 09:00:00", "3");
        tapTab("news");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof NewsFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("夏のセール開催"), 8000));
        // the favourite-shop article stands on the favourite tab, not on the new tab
        assertEquals(1, RootActivityImpl.news_list.getNewsList().size());
        assertEquals(1, RootActivityImpl.news_list.getFavoriteNewsList().size());
        assertEquals("お気に入り店の新メニュー", RootActivityImpl.news_list.getFavoriteNewsList().get(0).getTitle());
        assertFalse(texts().contains("お気に入り店の新メニュー"));
    }

    @Test
    public void aNewsRowOpensTheArticleAndMarksItRead() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        NewsEndpoints.News news = server().addNews(activity.appId, "秋の新作入荷", "栗のタルトが登場", "2026-09-01 10:00:00", "");
        tapTab("news");
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shown() instanceof NewsFragment && texts().contains("秋の新作入荷"), 8000));
        // The title text itself has no click listener, so the loop climbs to the nearest ancestor
        // that has one, which is the row.
        View row = viewWithText("秋の新作入荷");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof NewsDetailFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("栗のタルトが登場"), 8000));
        // The date is shown reformatted: "2026-09-01 10:00:00" must appear as "2026/09/01".
        assertTrue(texts().toString(), texts().containsAll(List.of("秋の新作入荷", "2026/09/01")));
        String usersId = AppSettings.getInstance(activity).getUserId(activity.appId);
        // Opening the article must record it as read on the server for this user.
        assertTrue(AppHost.waitUntil(() -> server().readNews(usersId).contains(news.id), 8000));
        server().clearNews(activity.appId);
    }

    @Test
    public void readingAllNewsClearsTheUnreadRowsAndTheNewsOpensAgain() throws Exception {
        // The news is seeded before launch, so the server is started here and the app id "1" is
        // written out, since no activity exists yet to give it.
        StubServer.start();
        NewsEndpoints.News news = server().addNews("1", "冬の福袋", "数量限定", "2026-12-01 10:00:00", "");
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        tapTab("news");
        // the unread answer names the article: its row is drawn pink and read-all is on
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shown() instanceof NewsFragment && texts().contains("冬の福袋")
                && RootActivityImpl.memberInfo.hasUnreadNews(news.id), 8000));
        NewsFragment list = (NewsFragment) shown();
        assertTrue(list.readAllButton.isEnabled());
        list.readAllButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // memberInfo's unread list is only filled in again once the read-all answer has arrived.
        assertTrue(AppHost.waitUntil(() -> RootActivityImpl.memberInfo.unreadNewsIds != null, 8000));
        // The key is used exactly as written, trailing comma included.
        tapTab("HOME,");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TopFragment, 8000));
        tapTab("news");
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shown() instanceof NewsFragment && texts().contains("冬の福袋"), 8000));
        // After leaving and coming back, the article is no longer unread and read-all is off.
        assertFalse(RootActivityImpl.memberInfo.hasUnreadNews(news.id));
        assertFalse(((NewsFragment) shown()).readAllButton.isEnabled());
        server().clearNews("1");
    }

    /** The menu with one category, whose first item the cases open. */
    private void openTheMenu() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        NewsEndpoints.MenuCategory drinks = server().addMenuCategory(activity.appId, "ドリンク");
        // The single item gets id 501 and a phone number; the detail test later opens it by that
        // id.
        server().addMenuItem(drinks, 501, "ブレンドコーヒー", "深煎りの豆を使用", "0312345678");
        tapTab("menu");
    }

    @Test
    public void theMenuOpensItemsAndTheDetailCallsTheShop() throws Exception {
        openTheMenu();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof NewsListFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("ドリンク"), 8000));

        Bundle category = new Bundle();
        // The category is opened with id 0 and its name, as the list passes them.
        category.putInt("CATEGORY_ID", 0);
        category.putString("CATEGORY_NAME", "ドリンク");
        activity.navigateTo("MenuCategoryFragment", "move_menu", category);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof NewsListFragment2, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("ブレンドコーヒー"), 8000));

        Bundle item = new Bundle();
        item.putInt("MENU_ID", 501);
        item.putInt("CATEGORY_ID", 0);
        activity.navigateTo("MenuFragment", "move_menu_detail", item);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MenuDetailFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> viewWithText("0312345678") != null, 8000));

        // the call button sits in the row of the number
        ViewGroup row = (ViewGroup) viewWithText("0312345678").getParent();
        View call = null;
        for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i).hasOnClickListeners()) call = row.getChildAt(i);
        assertNotNull(call);
        // the title and the call button start within the window (its margins are dp, not screen widths)
        int height = activity.getWindow().getDecorView().getHeight();
        for (View v : List.of(viewWithText("ブレンドコーヒー"), call)) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            assertTrue(at[1] + " of " + height, at[1] > 0 && at[1] < height);
        }
        call.performClick();
        // Tapping call must start a dial intent for the number rather than placing the call.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());
    }

    @Test
    public void theMenuMadeAnewFromSavedStateListsItsCategoriesAgain() throws Exception {
        openTheMenu();
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shown() instanceof NewsListFragment && texts().contains("ドリンク"), 8000));
        // e.g. a rotation: the activity and its screens are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        // The field is pointed at the recreated activity so the helpers read the new window.
        activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shown() instanceof NewsListFragment && texts().contains("ドリンク"), 8000));
    }

    @Test
    public void theTimelineShowsTheUsersVisitsAndTheEditorDeletesOne() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        String usersId = AppSettings.getInstance(activity).getUserId(activity.appId);
        // The visit is stored under this user's id, so the timeline of this user shows it.
        NewsEndpoints.TimelineEntry visit = server().addTimelineEntry(usersId, "ランチで来店", "2026-06-15");
        tapTab("history");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TimelineDetailFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("ランチで来店"), 8000));

        Bundle args = new Bundle();
        args.putInt("TIMELINE_ID", visit.id);
        args.putString("TIMELINE_DATE", "2026/06/15");
        activity.navigateTo("TimelineDetailFragment", "move_timeline_editor", args);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TimelineEditFragment, 8000));
        List<View> all = new ArrayList<>();
        AppHost.settle(1000);
        collect(shown().getView(), all);
        EditText comment = null;
        // The loop keeps the last EditText in layout order as the comment field.
        for (View v : all) if (v instanceof EditText) comment = (EditText) v;
        assertNotNull(comment);

        // the delete button is the editor's last button
        ImageButton delete = null;
        for (View v : all) if (v instanceof ImageButton) delete = (ImageButton) v;
        // After the delete, the timeline must come back without the entry.
        delete.performClick();
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shown() instanceof TimelineDetailFragment && !texts().contains("ランチで来店"), 8000));
        // the stand-in keeps the entry marked deleted (image 1 id -1)
        assertEquals(-1, server().timeline(usersId).stream().filter(e -> e.id == visit.id).findFirst().get().imageIds[0]);
    }

    @Test
    public void theEditorsDoneButtonSendsTheEntryAndTheTimelineShowsIt() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        String usersId = AppSettings.getInstance(activity).getUserId(activity.appId);
        tapTab("history");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TimelineDetailFragment, 8000));
        Bundle args = new Bundle();
        // The test seeds no entry and passes -1 as the id, with the date in en_US order, then
        // fills the editor's content.
        args.putInt("TIMELINE_ID", -1);
        args.putString("TIMELINE_DATE", "06/20/2026");   // the locale's order, as the timeline passes it (en_US here)
        args.putInt("TIMELINE_DATE_DETAIL", 1);
        activity.navigateTo("TimelineDetailFragment", "move_timeline_editor", args);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TimelineEditFragment, 8000));
        AppHost.settle(1000);
        ((TimelineEditFragment) shown()).edtTimelineContent.setText("友人と再訪");
        // The done button is the host fragment's right button, not a view inside the editor.
        activity.homeFragment.rightButton.performClick();
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shown() instanceof TimelineDetailFragment && texts().contains("友人と再訪"), 8000));
        // The locale date "06/20/2026" must be stored as "2026-06-20".
        assertEquals("2026-06-20", server().timeline(usersId).get(0).date);
    }

    @Test
    public void theHowToButtonAndTheInstallEntryOpenTheTimelinesHowTo() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // The entry's text is the app's own install string, so the timeline shows it as the
        // install entry.
        String install = activity.getString(R.string.timeline_install_txt);
        server().addTimelineEntry(AppSettings.getInstance(activity).getUserId(activity.appId), install, "2026-06-15");
        tapTab("history");
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shown() instanceof TimelineDetailFragment && viewWithText(install) != null, 8000));
        // the how-to button: the first entry's image button that carries no image of its own
        List<View> all = new ArrayList<>();
        collect(shown().getView(), all);
        View howto = null;
        // The loop keeps the last visible ImageButton that has no drawable.
        for (View v : all) if (v instanceof ImageButton && ((ImageButton) v).getDrawable() == null && v.isShown()) howto = v;
        howto.performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof SettingDetailFragment, 8000));
        // Both the button and the entry must open the how-to as setting 1.
        assertEquals(1, ((SettingDetailFragment) shown()).settingId);
        // page_back returns to the timeline, where the install entry is then tapped as a second
        // way in.
        activity.navigateTo("SettingDetailFragment", "page_back", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TimelineDetailFragment && viewWithText(install) != null, 8000));
        viewWithText(install).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof SettingDetailFragment, 8000));
        assertEquals(1, ((SettingDetailFragment) shown()).settingId);
    }
}
