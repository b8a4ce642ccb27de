/*
 * Gives typed access to six named children of the fragment_barcode_point layout, a tree rooted at
 * a ConstraintLayout that holds three image views, two linear layouts and a card view. inflate
 * creates the tree, optionally attaches it, and passes its root to bind; bind can also be called
 * directly on a tree inflated elsewhere. bind resolves each id in turn and leaves its labeled
 * block at the first id that finds nothing. Otherwise it builds the instance, so each field of a
 * returned binding refers to a view that was present.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.gartador.rakuen.R;

public final class BarcodePointBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgClosePointPopup;

  @NonNull
  public final ImageView ivBarcodePoint;

  @NonNull
  public final ImageView ivBrightScreen;

  @NonNull
  public final LinearLayout pointPopupLinerLayout;

  /**
   * Resolved from its own id, point_popup_linerLayout_parent; bind does not check how it sits in
   * the tree relative to pointPopupLinerLayout.
   */
  @NonNull
  public final LinearLayout pointPopupLinerLayoutParent;

  @NonNull
  public final CardView pointPopupRelativeLayout;

  private BarcodePointBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgClosePointPopup, @NonNull ImageView ivBarcodePoint,
      @NonNull ImageView ivBrightScreen, @NonNull LinearLayout pointPopupLinerLayout,
      @NonNull LinearLayout pointPopupLinerLayoutParent,
      @NonNull CardView pointPopupRelativeLayout) {
    this.rootView = rootView;
    this.imgClosePointPopup = imgClosePointPopup;
    this.ivBarcodePoint = ivBarcodePoint;
    this.ivBrightScreen = ivBrightScreen;
    this.pointPopupLinerLayout = pointPopupLinerLayout;
    this.pointPopupLinerLayoutParent = pointPopupLinerLayoutParent;
    this.pointPopupRelativeLayout = pointPopupRelativeLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BarcodePointBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and never attaches, so the layout's root layout params come from
    // no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BarcodePointBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout root for bind; any attach
    // happens on the next lines and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_barcode_point, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BarcodePointBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // For instance, if iv_bright_screen is absent, the first two lookups succeed, id is left as
    // R.id.iv_bright_screen, and the remaining three ids are never searched.
    missingId: {
      id = R.id.img_close_point_popup;
      ImageView imgClosePointPopup = ViewBindings.findChildViewById(rootView, id);
      if (imgClosePointPopup == null) {
        break missingId;
      }

      id = R.id.iv_barcode_point;
      ImageView ivBarcodePoint = ViewBindings.findChildViewById(rootView, id);
      if (ivBarcodePoint == null) {
        break missingId;
      }

      id = R.id.iv_bright_screen;
      ImageView ivBrightScreen = ViewBindings.findChildViewById(rootView, id);
      if (ivBrightScreen == null) {
        break missingId;
      }

      id = R.id.point_popup_linerLayout;
      LinearLayout pointPopupLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (pointPopupLinerLayout == null) {
        break missingId;
      }

      id = R.id.point_popup_linerLayout_parent;
      LinearLayout pointPopupLinerLayoutParent = ViewBindings.findChildViewById(rootView, id);
      if (pointPopupLinerLayoutParent == null) {
        break missingId;
      }

      id = R.id.point_popup_relativeLayout;
      CardView pointPopupRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (pointPopupRelativeLayout == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order; the three ImageViews would still
      // compile if swapped, so keep this list aligned with the parameters.
      return new BarcodePointBinding((ConstraintLayout) rootView, imgClosePointPopup, ivBarcodePoint,
          ivBrightScreen, pointPopupLinerLayout, pointPopupLinerLayoutParent,
          pointPopupRelativeLayout);
    }
    // The resource name of the failing id becomes part of the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
