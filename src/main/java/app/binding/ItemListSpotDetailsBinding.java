/*
 * Binds the item_list_spot_details layout, a ConstraintLayout with two TextViews, and fails fast
 * with the missing view's resource name if either id is absent from the inflated tree.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.gartador.rakuen.R;

public final class ItemListSpotDetailsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The field name differs from its id, tv_decryption_spot_details, so search by the id when
   * changing the layout.
   */
  @NonNull
  public final TextView decryptionSpotDetailsText;

  /**
   * Likewise found through a differently named id, tv_title_spot_details.
   */
  @NonNull
  public final TextView titleSpotDetailsText;

  private ItemListSpotDetailsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView decryptionSpotDetailsText, @NonNull TextView titleSpotDetailsText) {
    this.rootView = rootView;
    this.decryptionSpotDetailsText = decryptionSpotDetailsText;
    this.titleSpotDetailsText = titleSpotDetailsText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemListSpotDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_list_spot_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemListSpotDetailsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // With two lookups, if only tv_title_spot_details is absent, the first succeeds, id is left as
    // that title id, and the exception names it.
    missingId: {
      id = R.id.tv_decryption_spot_details;
      TextView decryptionSpotDetailsText = ViewBindings.findChildViewById(rootView, id);
      if (decryptionSpotDetailsText == null) {
        break missingId;
      }

      id = R.id.tv_title_spot_details;
      TextView titleSpotDetailsText = ViewBindings.findChildViewById(rootView, id);
      if (titleSpotDetailsText == null) {
        break missingId;
      }

      // Both arguments are TextViews, so swapping them would compile; the first must be the
      // tv_decryption_spot_details view.
      return new ItemListSpotDetailsBinding((ConstraintLayout) rootView, decryptionSpotDetailsText,
          titleSpotDetailsText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
