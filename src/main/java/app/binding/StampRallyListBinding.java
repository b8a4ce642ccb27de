/*
 * Binds the fragment_stamp_rally_list layout, exposing its NestedScrollView root both through
 * getRoot and as scrollView, and finds one RecyclerView beneath it. If rv_stamp_list is absent,
 * binding ends with a NullPointerException naming that id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.gartador.rakuen.R;

public final class StampRallyListBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final RecyclerView rvStampList;

  private StampRallyListBinding(@NonNull NestedScrollView rootView,
      @NonNull NestedScrollView scrollView, @NonNull RecyclerView rvStampList) {
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.rvStampList = rvStampList;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static StampRallyListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_stamp_rally_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StampRallyListBinding bind(@NonNull View rootView) {
    // The root is cast rather than looked up, because findChildViewById searches only below
    // rootView. The cast runs before any lookup, so a root of another type throws
    // ClassCastException first. rootView and scrollView end up as the same object.
    NestedScrollView scrollView = (NestedScrollView) rootView;

    // A missing child view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.rv_stamp_list;
      RecyclerView rvStampList = ViewBindings.findChildViewById(rootView, id);
      if (rvStampList == null) {
        break missingId;
      }

      return new StampRallyListBinding((NestedScrollView) rootView, scrollView, rvStampList);
    }
    // Only reached when rv_stamp_list is missing, so the message always names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
