/*
 * Binds the fragment_pager_point layout: a NestedScrollView root holding a TextView and a
 * RecyclerView. bind looks up those two children by id and throws a NullPointerException naming
 * the first missing one. The root is both the value getRoot returns and the pageScroll field.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.gartador.rakuen.R;

public final class PagerPointBinding implements ViewBinding {
    private final NestedScrollView rootView;

    @NonNull
    public final TextView btnBack;

    /**
     * Refers to the same object as rootView. It is taken from the root, not looked up among its
     * children.
     */
    @NonNull
    public final NestedScrollView pageScroll;

    @NonNull
    public final RecyclerView rvPoints;

    /**
     * rvPoints comes before pageScroll here, unlike the field order, so callers must pass
     * arguments in this parameter order.
     */
    private PagerPointBinding(@NonNull NestedScrollView rootView, @NonNull TextView btnBack,
            @NonNull RecyclerView rvPoints, @NonNull NestedScrollView pageScroll) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.pageScroll = pageScroll;
        this.rvPoints = rvPoints;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static PagerPointBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_pager_point, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PagerPointBinding bind(@NonNull View rootView) {
        // Looks up each required child in turn; the first missing id is reported by name.
        int id;
        missingId: {
            // btn_back is looked up first, so if both ids are absent the error names btn_back.
            id = R.id.btn_back;
            TextView btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.rv_points;
            RecyclerView rvPoints = ViewBindings.findChildViewById(rootView, id);
            if (rvPoints == null) {
                break missingId;
            }

            // findChildViewById searches only below the root, so the root's own view is obtained
            // by casting instead of by id lookup.
            NestedScrollView pageScroll = (NestedScrollView) rootView;
            return new PagerPointBinding((NestedScrollView) rootView, btnBack, rvPoints, pageScroll);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
