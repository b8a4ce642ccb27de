/*
 * Binds the stamp-rally map layout, fragment_map_stamp_rally, to a single MapView field under a
 * ConstraintLayout root. inflate builds the tree and bind looks up map_view, returning a binding
 * only when it exists and throwing otherwise.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.maps.MapView;

import jp.gartador.rakuen.R;

public final class MapStampRallyBinding implements ViewBinding {
    @NonNull
    public final MapView mapView;
    @NonNull
    private final ConstraintLayout root;

    private MapStampRallyBinding(@NonNull ConstraintLayout root, @NonNull MapView mapView) {
        this.root = root;
        this.mapView = mapView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return this.root;
    }

    @NonNull
    public static MapStampRallyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Not attached by the inflater; when attachToParent is true the root is added manually, so
        // parent must be non-null.
        View root = inflater.inflate(R.layout.fragment_map_stamp_rally, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MapStampRallyBinding bind(@NonNull View rootView) {
        // There is only one lookup, so no id variable is tracked and the exception names map_view
        // directly.
        MapView mapView = ViewBindings.findChildViewById(rootView, R.id.map_view);
        if (mapView != null) {
            return new MapStampRallyBinding((ConstraintLayout) rootView, mapView);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.map_view)));
    }
}
