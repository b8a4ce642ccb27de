/*
 * Wraps the eight child views of the fragment_point_error_popup layout and its ConstraintLayout
 * root in typed final fields. The inflate overloads create the layout and pass its root to bind.
 * bind looks up each ID in a fixed order and builds the object only when all are present;
 * otherwise it throws, naming the first absent ID. Callers holding an already inflated view can
 * call bind directly.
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

public final class PointErrorPopupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgCaution;

  @NonNull
  public final ImageView imgClosePointPopup;

  @NonNull
  public final LinearLayout pointPopupLinerLayout;

  /**
   * Holds a CardView; if the view with this ID is of another type, the assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final CardView pointPopupRelativeLayout;

  @NonNull
  public final TextView txtCloseError;

  @NonNull
  public final TextView txtErrorPoint;

  @NonNull
  public final TextView txtGot;

  @NonNull
  public final TextView txtInputErrorPoint;

  private PointErrorPopupBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imgCaution,
      @NonNull ImageView imgClosePointPopup, @NonNull LinearLayout pointPopupLinerLayout,
      @NonNull CardView pointPopupRelativeLayout, @NonNull TextView txtCloseError,
      @NonNull TextView txtErrorPoint, @NonNull TextView txtGot,
      @NonNull TextView txtInputErrorPoint) {
    // Plain assignment in declaration order; each value was already null-checked in bind.
    this.rootView = rootView;
    this.imgCaution = imgCaution;
    this.imgClosePointPopup = imgClosePointPopup;
    this.pointPopupLinerLayout = pointPopupLinerLayout;
    this.pointPopupRelativeLayout = pointPopupRelativeLayout;
    this.txtCloseError = txtCloseError;
    this.txtErrorPoint = txtErrorPoint;
    this.txtGot = txtGot;
    this.txtInputErrorPoint = txtInputErrorPoint;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Parentless form: with no container, the root's layout_ attributes from the XML are not
   * applied.
   */
  @NonNull
  public static PointErrorPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PointErrorPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies LayoutParams; attaching is done by addView, so the
    // binding wraps the inflated root, not the parent.
    View root = inflater.inflate(R.layout.fragment_point_error_popup, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PointErrorPopupBinding bind(@NonNull View rootView) {
    // Looks up every child view; the first missing one is reported by its ID.
    int id;
    // The order of lookups decides the reported ID: img_caution is checked first, so a layout
    // missing both img_caution and txt_got reports img_caution.
    missingId: {
      id = R.id.img_caution;
      ImageView imgCaution = ViewBindings.findChildViewById(rootView, id);
      if (imgCaution == null) {
        break missingId;
      }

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

      id = R.id.txt_close_error;
      TextView txtCloseError = ViewBindings.findChildViewById(rootView, id);
      if (txtCloseError == null) {
        break missingId;
      }

      id = R.id.txt_error_point;
      TextView txtErrorPoint = ViewBindings.findChildViewById(rootView, id);
      if (txtErrorPoint == null) {
        break missingId;
      }

      id = R.id.txt_got;
      TextView txtGot = ViewBindings.findChildViewById(rootView, id);
      if (txtGot == null) {
        break missingId;
      }

      id = R.id.txt_input_error_point;
      TextView txtInputErrorPoint = ViewBindings.findChildViewById(rootView, id);
      if (txtInputErrorPoint == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root is not a ConstraintLayout.
      return new PointErrorPopupBinding((ConstraintLayout) rootView, imgCaution, imgClosePointPopup,
          pointPopupLinerLayout, pointPopupRelativeLayout, txtCloseError, txtErrorPoint, txtGot,
          txtInputErrorPoint);
    }
    // Converts the numeric ID to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
