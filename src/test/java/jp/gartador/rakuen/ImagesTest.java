/*
 * Checks images by drawing views into bitmaps and inspecting the pixels. The first test gathers
 * the visible NavigationButtons from the footer fragment, the container fragment and the home
 * header, then requires each one to draw in more than one colour. The second registers a shop with
 * a stored image on the stub finder server and searches its code. It then waits until the image in
 * the first result row draws that image's colour at its centre.
 */
package jp.gartador.rakuen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.myshop.FinderScreens;
import app.myshop.ShopListFragment;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.FinderEndpoints;
import jp.gartador.rakuen.stub.StartEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Images as a device decodes them: the words on the start's buttons, a shop's image in the results. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    @Test
    public void theStartsTabsHeaderButtonsAndHomeMenuButtonsShowAWord() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        List<View> buttons = new ArrayList<>();
        collect(activity.contentFragment.getView(), buttons);
        // The footer fragment holds 5 visible buttons and the container fragment 5 more, making
        // 10.
        assertEquals(5, buttons.size());
        collect(activity.getSupportFragmentManager().findFragmentById(R.id.container).getView(), buttons);
        assertEquals(10, buttons.size());
        for (int id : new int[]{R.id.Button1, R.id.Button2}) {
            View header = activity.homeFragment.getView().findViewById(id);
            if (header.getVisibility() == View.VISIBLE) buttons.add(header);
        }
        // More than 10 means at least one of the two header buttons is visible.
        assertTrue(buttons.size() > 10);
        // a plain placeholder is one colour; the word adds its own (an untinted image keeps it)
        for (View button : buttons) assertTrue(colours(button) > 1);
    }

    @Test
    public void aShopsImageInTheResultsComesFromTheServer() throws Exception {
        StubServer.start();
        FinderEndpoints shops = StubServer.endpoints(FinderEndpoints.class);
        shops.clear();
        // One shop with code A100 is the only entry after the clear, so the search returns exactly
        // it.
        FinderEndpoints.ShopApp cafe = shops.addShop("Cafe Mori", "グルメ", "A100", 35.0, 139.0);
        cafe.imageId = StubServer.endpoints(StartEndpoints.class).storeImage(StartEndpoints.png(40, 40, 200, 40, 40));
        RootActivityImpl activity = FinderScreens.open(NavigationButton.MoveType.MOVE_SHOPCODE);
        AppHost.waitUntil(() -> FinderScreens.first(FinderScreens.shown(activity).getView(), EditText.class) != null, 3000);
        EditText input = FinderScreens.first(FinderScreens.shown(activity).getView(), EditText.class);
        input.setText("A100");
        ((View) input.getParent()).performClick();
        assertTrue(AppHost.waitUntil(() -> FinderScreens.shown(activity) instanceof ShopListFragment, 5000));
        RecyclerView list = FinderScreens.shown(activity).getView().findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 3000));
        ImageView image = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_shop);
        // The centre pixel must come to equal the stored image's colour, which shows the row drew
        // the served image rather than a placeholder.
        assertTrue(AppHost.waitUntil(() -> centre(image.getDrawable()) == Color.rgb(200, 40, 40), 5000));
    }

    private static void collect(View v, List<View> out) {
        // Depth-first, so buttons are added in view-tree order; hidden buttons are skipped but
        // their children are still searched.
        if (v instanceof NavigationButton && v.getVisibility() == View.VISIBLE) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static int colours(View v) {
        // Draws the view at its own size and counts distinct ARGB values; a view with zero width
        // or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        Set<Integer> seen = new HashSet<>();
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) seen.add(b.getPixel(x, y));
        return seen.size();
    }

    private static int centre(Drawable d) {
        // Returns 0 when there is no drawable or no intrinsic size. Zero is fully transparent, so
        // it never equals an opaque colour and the caller's wait keeps polling.
        if (d == null || d.getIntrinsicWidth() <= 0) return 0;
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
