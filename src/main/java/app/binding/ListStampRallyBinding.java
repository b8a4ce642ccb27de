/*
 * Binds the stamp-rally list layout, fragment_list_stamp_rally, to typed fields for its count
 * container, image list and three text views, under a NestedScrollView root. inflate builds the
 * tree and delegates to bind. bind looks up five required children in order and throws naming the
 * first absent one. A returned binding has every field set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.gartador.rakuen.R;

public final class ListStampRallyBinding implements ViewBinding {
    @NonNull
    public final TextView countText;
    /**
     * Bound from liner_count_stamp_rally but typed ConstraintLayout. The view under that ID must
     * be a ConstraintLayout or bind throws ClassCastException.
     */
    @NonNull
    public final ConstraintLayout countLayout;
    @NonNull
    public final RecyclerView imageList;
    @NonNull
    public final TextView maxSpotText;
    @NonNull
    private final NestedScrollView root;
    @NonNull
    public final TextView titleText;

    /**
     * Three TextViews are passed by position, so swapping countText, maxSpotText or titleText here
     * or in bind still compiles but binds the wrong text.
     */
    private ListStampRallyBinding(@NonNull NestedScrollView root, @NonNull ConstraintLayout countLayout, @NonNull RecyclerView imageList, @NonNull TextView countText, @NonNull TextView maxSpotText, @NonNull TextView titleText) {
        this.root = root;
        this.countLayout = countLayout;
        this.imageList = imageList;
        this.countText = countText;
        this.maxSpotText = maxSpotText;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return this.root;
    }

    @NonNull
    public static ListStampRallyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater returns the layout root because attaching is deferred. When attachToParent
        // is true, parent must be non-null for the addView call.
        View root = inflater.inflate(R.layout.fragment_list_stamp_rally, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListStampRallyBinding bind(@NonNull View rootView) {
        // id tracks the current lookup. If liner_count_stamp_rally and rv_image_stamp_rally are
        // found but tv_count_spot_id_list_stamp_rally is not, the exception names that third ID.
        int id = R.id.liner_count_stamp_rally;
        ConstraintLayout countLayout = ViewBindings.findChildViewById(rootView, R.id.liner_count_stamp_rally);
        if (countLayout != null) {
            id = R.id.rv_image_stamp_rally;
            RecyclerView imageList = ViewBindings.findChildViewById(rootView, R.id.rv_image_stamp_rally);
            if (imageList != null) {
                id = R.id.tv_count_spot_id_list_stamp_rally;
                TextView countText = ViewBindings.findChildViewById(rootView, R.id.tv_count_spot_id_list_stamp_rally);
                if (countText != null) {
                    id = R.id.tv_max_spot_id_list_stamp_rally;
                    TextView maxSpotText = ViewBindings.findChildViewById(rootView, R.id.tv_max_spot_id_list_stamp_rally);
                    if (maxSpotText != null) {
                        id = R.id.tv_title_list_stamp_rally;
                        TextView titleText = ViewBindings.findChildViewById(rootView, R.id.tv_title_list_stamp_rally);
                        if (titleText != null) {
                            // The cast requires the root to be a NestedScrollView, matching the
                            // type getRoot returns.
                            return new ListStampRallyBinding((NestedScrollView) rootView, countLayout, imageList, countText, maxSpotText, titleText);
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
