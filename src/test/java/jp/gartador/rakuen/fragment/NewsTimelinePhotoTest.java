/*
 * Robolectric tests that launch the root activity against the stub server and check the news
 * list's paging and tabs, the timeline's photos, the photo editor and the member card's timeline
 * button. Each test seeds the static stub endpoints and launches the app. It then moves either by
 * handing a hand-built NavigationButton to handleMove or by calling navigateTo, and polls the
 * fragment in the main container and the window's texts. Photos are found by the centre pixel of a
 * one-colour PNG the test made itself, so no image ids are read from the screen. The stub server
 * outlives each test, so the reset after every test turns the favourite-shop and member-attribute
 * flags off again and empties the app's news.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.storage.AppSettings;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.ImageDialogFragment;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.NewsEndpoints;
import jp.gartador.rakuen.stub.StartEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The news pages and tabs, the timeline's photos (enlarged; picked and uploaded in the editor) and the member card's timeline button. */
@RunWith(RobolectricTestRunner.class)
public class NewsTimelinePhotoTest {

    /**
     * App id under which the stub keeps its settings, news and timeline, and for which AppSettings
     * holds the user id.
     */
    private static final String APP = "1";
    /**
     * Set by each test from AppHost.launch; the helpers that read it must run only after launch.
     */
    private RootActivityImpl activity;

    @After
    public void reset() throws Exception {
        // The server is started before its endpoints are reached, the same order the setup helper
        // keeps.
        StubServer.start();
        StubServer.endpoints(StartEndpoints.class).app(APP).favoriteShop = false;
        StubServer.endpoints(StartEndpoints.class).app(APP).usersProperty = false;
        StubServer.endpoints(NewsEndpoints.class).clearNews(APP);
    }

    private Fragment shown() {
        // The fragment now in the main container, or null when none is placed; the tests poll it
        // because the expected screen may appear only after a wait.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private List<String> texts() {
        // Only texts under the activity's decor view, so a dialog's own window is not searched.
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    private void tapTab(String key) {
        // A tab tap without touching the UI: the button is set up for the key with no navigation
        // area and handed to handleMove with an empty source.
        NavigationButton button = new NavigationButton(activity);
        button.setup(key, NavigationButton.NavigationArea.NAVIGATION_NONE);
        activity.handleMove("", button);
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        // Preorder walk that includes the root, so the list follows layout order and index 0 is
        // the topmost match.
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** A small one-colour PNG, as a photo the user picks. */
    private static byte[] png(int color) throws Exception {
        // Every pixel gets the same colour, so any scaling the app applies still leaves the centre
        // pixel equal to color, which photo() compares; PNG is lossless, so the quality of 100 has
        // no effect.
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The shown image view whose picture has the given colour, or null. */
    private static ImageView photo(View root, int color) {
        // Only visible views holding a bitmap count, and the first in tree order whose centre
        // pixel matches exactly, alpha included, wins; for the 60 by 40 picture that is pixel (30,
        // 20), otherwise the centre of whatever bitmap the view holds.
        for (ImageView v : views(root, ImageView.class)) {
            if (v.isShown() && v.getDrawable() instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
                if (b != null && b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == color) return v;
            }
        }
        return null;
    }

    /** Starts the app with nine news and one of a favourite shop, and opens the news list. */
    private NewsFragment openNewsWithAFavouriteShopsNews() throws Exception {
        StubServer.start();
        // the tabs stand when the app has favourite shops (and member attributes, which they need)
        StubServer.endpoints(StartEndpoints.class).app(APP).favoriteShop = true;
        StubServer.endpoints(StartEndpoints.class).app(APP).usersProperty = true;
        NewsEndpoints news = StubServer.endpoints(NewsEndpoints.class);
        // Cleared first so rows left by another test can't shift the paging.
        news.clearNews(APP);
        // Nine plain news on successive days, so the ninth is newest and heads the list; the day
        // is one appended digit, so the loop can't pass nine without changing the format.
        for (int i = 1; i <= 9; i++) news.addNews(APP, "お知らせ" + i, "本文", "2026-07-0" + i + " 10:00:00", "");
        // The favourite shop's news has the same time as the fifth, so it sits among the others on
        // the new tab.
        news.addNews(APP, "お気に入り店の新作", "本文", "2026-07-05 10:00:00", "3");
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        tapTab("news");
        // Ready once the newest news shows; on a timeout the message prints every text.
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("お知らせ9"), 8000));
        return (NewsFragment) shown();
    }

    /** The list's tabs: new, then favourite. */
    private static List<ImageButton> tabs(NewsFragment list) {
        List<ImageButton> tabs = new ArrayList<>();
        // Image buttons whose parent holds exactly two children and is not the content layout;
        // preorder returns the new tab before the favourite tab, and any other such two-child row
        // would be counted too, which the size check below catches.
        for (ImageButton b : views(list.getView(), ImageButton.class)) {
            if (b.getParent() != list.contentLayout && b.getParent() instanceof ViewGroup && ((ViewGroup) b.getParent()).getChildCount() == 2) tabs.add(b);
        }
        return tabs;
    }

    @Test
    public void theNextPageAndTheTabsShowTheirRows() throws Exception {
        NewsFragment list = openNewsWithAFavouriteShopsNews();
        // eight a page, newest first
        assertFalse(texts().contains("お知らせ1"));

        // Ten news at eight a page: the second page holds only the two oldest, so the first news
        // appears and the ninth is gone.
        list.nextButton.performClick();
        // A fixed pause rather than a poll, so a reload slower than this fails the checks that
        // follow.
        AppHost.settle(300);
        assertTrue(texts().toString(), texts().contains("お知らせ1"));
        assertFalse(texts().contains("お知らせ9"));

        // the tabs: new, then favourite (the favourite tab has fewer rows than the new tab)
        List<ImageButton> tabs = tabs(list);
        assertEquals(2, tabs.size());
        // The favourite tab lists only the favourite shop's news, so the first news, still on the
        // new tab's second page, must vanish.
        tabs.get(1).performClick();
        AppHost.settle(300);
        assertTrue(texts().toString(), texts().contains("お気に入り店の新作"));
        assertFalse(texts().contains("お知らせ1"));
        // Back on the new tab the list is on its first page again, as the ninth news shows.
        tabs.get(0).performClick();
        AppHost.settle(300);
        assertTrue(texts().toString(), texts().contains("お知らせ9"));
        assertFalse(texts().contains("お気に入り店の新作"));
    }

    @Test
    public void theFavouriteTabOpenedFromTheSecondPageStaysOnItsFirstPageAfterAnArticle() throws Exception {
        // The second page is opened before switching tabs; the favourite tab has a single row, so
        // only its first page can show it.
        NewsFragment list = openNewsWithAFavouriteShopsNews();
        list.nextButton.performClick();
        AppHost.settle(300);
        tabs(list).get(1).performClick();
        AppHost.settle(300);
        assertTrue(texts().toString(), texts().contains("お気に入り店の新作"));

        // the article opens and the list comes back on the favourite tab's first page
        View row = null;
        // Takes the last text view with the exact title; the loop below then climbs to the nearest
        // ancestor that handles clicks, the row.
        for (TextView t : views(list.getView(), TextView.class)) {
            if ("お気に入り店の新作".contentEquals(t.getText())) row = t;
        }
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof NewsDetailFragment, 8000));
        // page_back sent from the article acts as the back tap.
        activity.navigateTo("NewsDetailFragment", "page_back", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof NewsFragment, 8000));
        // Extra pause so the list finishes loading before its texts are read.
        AppHost.settle(500);
        assertTrue(texts().toString(), texts().contains("お気に入り店の新作"));
    }

    @Test
    public void aTimelinePhotoTappedIsShownEnlarged() throws Exception {
        int red = 0xFFD02020;
        // A fresh launch with one visit whose first photo is red; the returned view is the
        // timeline's thumbnail.
        ImageView thumbnail = timelinePhoto(red);

        thumbnail.performClick();
        AppHost.settle(500);
        // The dialog is found by the tag the thumbnail's click must use.
        ImageDialogFragment enlarged = (ImageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ImageDialogFragment");
        assertNotNull(enlarged);
        assertTrue(enlarged.getDialog().isShowing());
        assertNotNull(photo(enlarged.imageView, red));
        // Width is compared because the enlarged view must lay out wider than the timeline
        // thumbnail.
        assertTrue(enlarged.imageView.getWidth() + " > " + thumbnail.getWidth(), enlarged.imageView.getWidth() > thumbnail.getWidth());
    }

    @Test
    public void aZoomedPhotoFollowsTheFingerLeftOnItAfterTheOtherLifts() throws Exception {
        timelinePhoto(0xFFD02020).performClick();
        AppHost.settle(500);
        // The enlarged dialog's image view receives the raw touches directly.
        View image = ((ImageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ImageDialogFragment")).imageView;

        // two fingers spread apart zoom in; the left one lifts and the right one drags 10 px right
        float y = image.getHeight() / 2f;
        // The first finger goes down alone, getting id 0 from touch().
        touch(image, MotionEvent.ACTION_DOWN, 100, y);
        // Pointer index 1 shifted into the action marks the second finger going down.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, y, 200, y);
        // Five steps of 10 px each way take the fingers from 100 and 200 to 50 and 250, doubling
        // their span from 100 to 200 px.
        for (int i = 1; i <= 5; i++) touch(image, MotionEvent.ACTION_MOVE, 100 - 10 * i, y, 200 + 10 * i, y);
        // POINTER_UP with no index bits means index 0, the left finger, lifts; both fingers are
        // still reported in this event.
        touch(image, MotionEvent.ACTION_POINTER_UP, 50, y, 250, y);
        float before = translateX(image);
        // A lone-pointer move gets id 1 from touch(), the right finger, now 10 px past where it
        // was at 250.
        touch(image, MotionEvent.ACTION_MOVE, 260, y);
        // The image must shift by those same 10 px within half a pixel, with no jump from the
        // change of pointers.
        assertEquals(10f, translateX(image) - before, 0.5f);
    }

    /** The history tab's photo of a visit whose picture is this colour, from a fresh start. */
    private ImageView timelinePhoto(int color) throws Exception {
        // Each call launches anew, so the tests using it don't share an activity.
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        String usersId = AppSettings.getInstance(activity).getUserId(APP);
        NewsEndpoints.TimelineEntry visit = StubServer.endpoints(NewsEndpoints.class).addTimelineEntry(usersId, "テラス席で", "2026-06-15");
        // Points the entry's first image slot at the stored PNG.
        visit.imageIds[0] = StubServer.endpoints(StartEndpoints.class).storeImage(png(color));
        tapTab("history");
        // Waits for the photo itself, not just the screen, then looks it up again for the return
        // value.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TimelineDetailFragment && photo(shown().getView(), color) != null, 8000));
        return photo(shown().getView(), color);
    }

    /** One touch event on the view with fingers at these x, y pairs; a lone finger after the first down is the second finger (id 1). */
    private static void touch(View view, int action, float... xy) {
        // Coordinates come in x, y pairs, so count is half the varargs length and an odd trailing
        // value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Example: touch(v, ACTION_MOVE, 260, y) yields one pointer with id 1, touch(v,
            // ACTION_DOWN, 100, y) one with id 0, and two pairs always give ids 0 and 1.
            props[i].id = count == 1 && action != MotionEvent.ACTION_DOWN ? 1 : i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state, buttons, device, edge flags, source
        // and flags are zero, and precision is 1 on both axes.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        // Dispatched straight to the view, so no parent can intercept; the event goes back to the
        // pool as soon as it has been handled.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static float translateX(View image) {
        // Reads the horizontal translation out of the image matrix's nine values, the offset the
        // drag test compares.
        float[] values = new float[9];
        ((ImageView) image).getImageMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void aPhotoPickedInTheEditorIsUploadedAndListedWithTheEntry() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        String usersId = AppSettings.getInstance(activity).getUserId(APP);
        // the user has allowed the app to read photos
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        int blue = 0xFF2040C0;
        // The picked photo is a real file in the cache dir, so the editor can read it through a
        // file URI.
        File picked = new File(activity.getCacheDir(), "window_seat.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(png(blue));
        }
        tapTab("history");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TimelineDetailFragment, 8000));
        Bundle args = new Bundle();
        args.putInt("TIMELINE_ID", -1);
        args.putString("TIMELINE_DATE", "06/21/2026");
        args.putInt("TIMELINE_DATE_DETAIL", 1);
        // Opens the editor through navigateTo with the id, date and detail arguments it reads.
        activity.navigateTo("TimelineDetailFragment", "move_timeline_editor", args);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TimelineEditFragment, 8000));
        // A longer pause so the editor is fully built before its buttons are tapped.
        AppHost.settle(1000);
        TimelineEditFragment editor = (TimelineEditFragment) shown();

        // the first tap explains the permission; the picker closed without a photo leaves the slot empty
        editor.btnTimelinePhoto1.performClick();
        // Accepting the explanation is what starts the picker; Robolectric records the intent
        // rather than launching it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(200);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must be a GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Cancelled with no data: the slot's image must stay gone.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        AppHost.settle(200);
        assertEquals(View.GONE, editor.imgTimelinePhoto1.getVisibility());

        // The second tap goes straight to the picker, so no dialog is tapped before the next
        // started activity is read.
        editor.btnTimelinePhoto1.performClick();
        AppHost.settle(200);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // OK with the blue PNG's file URI; the editor must then show that photo.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppHost.settle(200);
        assertNotNull(photo(editor.getView(), blue));

        editor.edtTimelineContent.setText("窓際の席");
        // The header's right button saves the entry.
        activity.homeFragment.rightButton.performClick();
        // Passes only once the timeline shows both the new text and the uploaded photo.
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shown() instanceof TimelineDetailFragment
                && texts().contains("窓際の席") && photo(shown().getView(), blue) != null, 8000));
        // The stub's first entry for the user: its first slot holds an uploaded image id above
        // zero, the second stays zero.
        NewsEndpoints.TimelineEntry sent = StubServer.endpoints(NewsEndpoints.class).timeline(usersId).get(0);
        assertTrue(sent.imageIds[0] > 0);
        assertEquals(0, sent.imageIds[1]);
    }

    @Test
    public void theMemberCardsTimelineButtonOpensTheTimeline() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        String usersId = AppSettings.getInstance(activity).getUserId(APP);
        StubServer.endpoints(NewsEndpoints.class).addTimelineEntry(usersId, "誕生日に来店", "2026-05-03");
        NavigationButton tab = new NavigationButton(activity);
        // MOVE_MEACA set directly on a bare button and sent as from the footer opens the member
        // card.
        tab.move = NavigationButton.MoveType.MOVE_MEACA;
        activity.handleMove("footer", tab);
        // The card's timeline button can be null at first, so the wait includes it.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MemberCardFragment2 && ((MemberCardFragment2) shown()).timelineButton != null, 8000));

        ((MemberCardFragment2) shown()).timelineButton.performClick();
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shown() instanceof TimelineDetailFragment && texts().contains("誕生日に来店"), 8000));
    }
}
