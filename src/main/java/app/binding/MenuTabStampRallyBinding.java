/*
 * Binds the fragment_menu_tab_stamp_rally layout, whose root is a ConstraintLayout, to two typed
 * fields: a TabLayout and a ViewPager2. inflate builds the view tree and delegates to bind, which
 * looks up both children by id and throws a NullPointerException naming the first one it cannot
 * find.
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
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import jp.gartador.rakuen.R;

public final class MenuTabStampRallyBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    @NonNull
    public final TabLayout tabLayout;

    @NonNull
    public final ViewPager2 vpStampRally;

    private MenuTabStampRallyBinding(@NonNull ConstraintLayout rootView, @NonNull TabLayout tabLayout,
            @NonNull ViewPager2 vpStampRally) {
        this.rootView = rootView;
        this.tabLayout = tabLayout;
        this.vpStampRally = vpStampRally;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MenuTabStampRallyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated with attachToRoot false so the call returns this layout's root for bind.
        // Attaching to parent, if requested, happens on the next lines and needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.fragment_menu_tab_stamp_rally, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MenuTabStampRallyBinding bind(@NonNull View rootView) {
        // Looks up each required child in turn; the first missing id is reported by name.
        int id;
        // There are only two lookups. If tab_layout is absent, the ViewPager2 is never searched
        // for and the error names tab_layout.
        missingId: {
            id = R.id.tab_layout;
            TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
            if (tabLayout == null) {
                break missingId;
            }

            id = R.id.vp_stamp_rally;
            ViewPager2 vpStampRally = ViewBindings.findChildViewById(rootView, id);
            if (vpStampRally == null) {
                break missingId;
            }

            // The root itself is not looked up but cast, so a root that is not a ConstraintLayout
            // fails here with ClassCastException.
            return new MenuTabStampRallyBinding((ConstraintLayout) rootView, tabLayout, vpStampRally);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
