/*
 * Wraps the fragment_point_top_popup layout: its ConstraintLayout root and five child views, among
 * them txtReceivePoints and txtTimer. The inflate overloads create the layout and pass its root to
 * bind. bind resolves each ID in order and builds the object only when all five are found;
 * otherwise it throws with the first missing name. Fields are final and set once.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import jp.gartador.rakuen.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PointTopPopupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgClosePointPopup;

  @NonNull
  public final LinearLayout pointPopupLinerLayout;

  /**
   * Holds a CardView; a view of another type under this ID makes bind throw ClassCastException.
   */
  @NonNull
  public final CardView pointPopupRelativeLayout;

  @NonNull
  public final TextView txtReceivePoints;

  @NonNull
  public final TextView txtTimer;

  private PointTopPopupBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgClosePointPopup, @NonNull LinearLayout pointPopupLinerLayout,
      @NonNull CardView pointPopupRelativeLayout, @NonNull TextView txtReceivePoints,
      @NonNull TextView txtTimer) {
    this.rootView = rootView;
    this.imgClosePointPopup = imgClosePointPopup;
    this.pointPopupLinerLayout = pointPopupLinerLayout;
    this.pointPopupRelativeLayout = pointPopupRelativeLayout;
    this.txtReceivePoints = txtReceivePoints;
    this.txtTimer = txtTimer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Parentless form: with no container to build LayoutParams from, the root's layout_ attributes
   * from the XML are not applied.
   */
  @NonNull
  public static PointTopPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PointTopPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false; attaching is done by addView below, so root is the inflated view.
    View root = inflater.inflate(R.layout.fragment_point_top_popup, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PointTopPopupBinding bind(@NonNull View rootView) {
    // Looks up every child view; the first missing one is reported by its ID.
    int id;
    // img_close_point_popup is checked first and txt_timer last; if both are absent,
    // img_close_point_popup is reported.
    missingId: {
      id = R.id.img_close_point_popup;
      ImageView imgClosePointPopup = ViewBindings.findChildViewById(rootView, id);
      if (imgClosePointPopup == null) {
        break missingId;
      }

      id = R.id.point_popup_linerLayout;
      LinearLayout pointPopupLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (pointPopupLinerLayout == null) {
        break missingId;
      }

      id = R.id.point_popup_relativeLayout;
      CardView pointPopupRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (pointPopupRelativeLayout == null) {
        break missingId;
      }

      id = R.id.txt_receive_points;
      TextView txtReceivePoints = ViewBindings.findChildViewById(rootView, id);
      if (txtReceivePoints == null) {
        break missingId;
      }

      id = R.id.txt_timer;
      TextView txtTimer = ViewBindings.findChildViewById(rootView, id);
      if (txtTimer == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout.
      return new PointTopPopupBinding((ConstraintLayout) rootView, imgClosePointPopup,
          pointPopupLinerLayout, pointPopupRelativeLayout, txtReceivePoints, txtTimer);
    }
    // getResourceName maps the int ID to its full name, so the message shows which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
