/*
 * Binds the fragment_containerview_list_stamp_rally layout, a ConstraintLayout root whose only
 * looked-up child is a FragmentContainerView with the id nav_host_fragment; inflate creates the
 * tree and passes it to bind, which throws a NullPointerException naming that id if it is missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.gartador.rakuen.R;

public final class ContainerViewListStampRallyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the container view only; nothing here retrieves the fragment placed inside it.
   */
  @NonNull
  public final FragmentContainerView navHostFragment;

  private ContainerViewListStampRallyBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView navHostFragment) {
    this.rootView = rootView;
    this.navHostFragment = navHostFragment;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContainerViewListStampRallyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the inflater's return value as the layout root, which bind needs; a
    // requested attach is then done with addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_containerview_list_stamp_rally, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContainerViewListStampRallyBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.nav_host_fragment;
      FragmentContainerView navHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragment == null) {
        break missingId;
      }

      // With a single lookup, a successful find always leads here; the ConstraintLayout cast fails
      // if bind received a root of another class.
      return new ContainerViewListStampRallyBinding((ConstraintLayout) rootView, navHostFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
