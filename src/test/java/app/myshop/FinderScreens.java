package app.myshop;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.DragCallback;
import app.shopedit.ItemTouchAdapter;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;

import navigation.NavigationButton;

import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps of the finder tests: start the app and open a finder from its menu move, find views. */
public final class FinderScreens {

    private FinderScreens() {
    }

    /** Starts the app and opens the finder behind the menu move, as a menu button does. */
    public static RootActivityImpl open(NavigationButton.MoveType move) throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        NavigationButton button = new NavigationButton(activity);
        button.move = move;
        activity.handleMove(move.name(), button);
        return activity;
    }

    /** The screen shown in the activity's container. */
    public static Fragment shown(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Whether the page goes on loading when its certificate fails and the user taps continue on the warning, if offered. */
    public static boolean proceedsPastACertificateError(WebView view) throws InterruptedException {
        final boolean[] proceeded = new boolean[1];
        shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        return proceeded[0];
    }

    /** The first row's colour while it is dragged by its handle, then after it is let go, as the list's ItemTouchHelper calls them. */
    public static int[] draggedRowColours(RecyclerView list) throws InterruptedException {
        AppHost.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 3000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        DragCallback drag = new DragCallback((ItemTouchAdapter) list.getAdapter());
        drag.onSelectedChanged(row, ItemTouchHelper.ACTION_STATE_DRAG);
        int held = ((ColorDrawable) row.itemView.getBackground()).getColor();
        drag.clearView(list, row);
        return new int[] {held, ((ColorDrawable) row.itemView.getBackground()).getColor()};
    }

    /** The first text view showing the text in the tree, depth first, shown or not (a closed drawer's rows too). */
    public static TextView withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = withText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first view of the type in the tree, depth first. */
    public static <T extends View> T first(View v, Class<T> type) {
        if (v == null) return null;
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
