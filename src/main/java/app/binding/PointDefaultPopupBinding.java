/*
 * Wraps the views of the fragment_point_default_popup layout in typed final fields so callers
 * avoid repeated findViewById calls. Both inflate overloads build the layout and pass its root to
 * bind. bind resolves all thirteen child IDs in a fixed order and calls the private constructor
 * only when every one is found. Code that already holds an inflated view can call bind directly.
 * The resulting object holds no other state and does not change after construction.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import jp.gartador.rakuen.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PointDefaultPopupBinding implements ViewBinding {
  /**
   * Root of the hierarchy; kept private and reached only through getRoot, which ViewBinding
   * requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgClosePointPopup;

  @NonNull
  public final ImageView imgShowPoint;

  /**
   * Typed as TextView despite the img prefix, so it takes text calls such as setText, not image
   * calls.
   */
  @NonNull
  public final TextView imgTitle;

  @NonNull
  public final LinearLayout pointPopupLinerLayout;

  @NonNull
  public final LinearLayout pointPopupLinerLayout1;

  @NonNull
  public final LinearLayout pointPopupLinerLayoutParent;

  /**
   * Holds a CardView; bind casts the view found under R.id.point_popup_relativeLayout to this
   * type.
   */
  @NonNull
  public final CardView pointPopupRelativeLayout;

  @NonNull
  public final LinearLayout pointTitlePopupLinerLayout;

  @NonNull
  public final ProgressBar progressShow;

  @NonNull
  public final NestedScrollView scrollCardView;

  @NonNull
  public final TextView txtGot;

  @NonNull
  public final TextView txtPointPopup;

  @NonNull
  public final TextView txtTitlePointPopup;

  /**
   * Reached only from bind, after each child argument has passed its null check, so no child field
   * is null.
   */
  private PointDefaultPopupBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgClosePointPopup, @NonNull ImageView imgShowPoint,
      @NonNull TextView imgTitle, @NonNull LinearLayout pointPopupLinerLayout,
      @NonNull LinearLayout pointPopupLinerLayout1, @NonNull LinearLayout pointPopupLinerLayoutParent,
      @NonNull CardView pointPopupRelativeLayout, @NonNull LinearLayout pointTitlePopupLinerLayout,
      @NonNull ProgressBar progressShow, @NonNull NestedScrollView scrollCardView,
      @NonNull TextView txtGot, @NonNull TextView txtPointPopup,
      @NonNull TextView txtTitlePointPopup) {
    this.rootView = rootView;
    this.imgClosePointPopup = imgClosePointPopup;
    this.imgShowPoint = imgShowPoint;
    this.imgTitle = imgTitle;
    this.pointPopupLinerLayout = pointPopupLinerLayout;
    this.pointPopupLinerLayout1 = pointPopupLinerLayout1;
    this.pointPopupLinerLayoutParent = pointPopupLinerLayoutParent;
    this.pointPopupRelativeLayout = pointPopupRelativeLayout;
    this.pointTitlePopupLinerLayout = pointTitlePopupLinerLayout;
    this.progressShow = progressShow;
    this.scrollCardView = scrollCardView;
    this.txtGot = txtGot;
    this.txtPointPopup = txtPointPopup;
    this.txtTitlePointPopup = txtTitlePointPopup;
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
  public static PointDefaultPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PointDefaultPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true. The parent only supplies
    // LayoutParams, and attaching is left to addView, so root is the inflated view rather than the
    // parent.
    View root = inflater.inflate(R.layout.fragment_point_default_popup, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after attaching, so if a child is missing, the exception comes after root has already
    // been added to parent.
    return bind(root);
  }

  @NonNull
  public static PointDefaultPopupBinding bind(@NonNull View rootView) {
    // Looks up every child view; the first missing one is reported by its ID.
    int id;
    // Each failed lookup breaks out of this block with id still set to the failing ID; only a full
    // pass reaches the return. Example: if img_Show_Point and txt_got are both absent, the checks
    // stop at img_Show_Point, the second lookup, and that name is reported.
    missingId: {
      id = R.id.img_close_point_popup;
      ImageView imgClosePointPopup = ViewBindings.findChildViewById(rootView, id);
      if (imgClosePointPopup == null) {
        break missingId;
      }

      id = R.id.img_Show_Point;
      ImageView imgShowPoint = ViewBindings.findChildViewById(rootView, id);
      if (imgShowPoint == null) {
        break missingId;
      }

      id = R.id.img_title;
      TextView imgTitle = ViewBindings.findChildViewById(rootView, id);
      if (imgTitle == null) {
        break missingId;
      }

      id = R.id.point_popup_linerLayout;
      LinearLayout pointPopupLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (pointPopupLinerLayout == null) {
        break missingId;
      }

      id = R.id.point_popup_linerLayout1;
      LinearLayout pointPopupLinerLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (pointPopupLinerLayout1 == null) {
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

      id = R.id.point_title_popup_linerLayout;
      LinearLayout pointTitlePopupLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (pointTitlePopupLinerLayout == null) {
        break missingId;
      }

      id = R.id.progressShow;
      ProgressBar progressShow = ViewBindings.findChildViewById(rootView, id);
      if (progressShow == null) {
        break missingId;
      }

      id = R.id.scroll_card_view;
      NestedScrollView scrollCardView = ViewBindings.findChildViewById(rootView, id);
      if (scrollCardView == null) {
        break missingId;
      }

      id = R.id.txt_got;
      TextView txtGot = ViewBindings.findChildViewById(rootView, id);
      if (txtGot == null) {
        break missingId;
      }

      id = R.id.txt_point_popup;
      TextView txtPointPopup = ViewBindings.findChildViewById(rootView, id);
      if (txtPointPopup == null) {
        break missingId;
      }

      id = R.id.txt_title_point_popup;
      TextView txtTitlePointPopup = ViewBindings.findChildViewById(rootView, id);
      if (txtTitlePointPopup == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here instead of the
      // missing-view error.
      return new PointDefaultPopupBinding((ConstraintLayout) rootView, imgClosePointPopup,
          imgShowPoint, imgTitle, pointPopupLinerLayout, pointPopupLinerLayout1,
          pointPopupLinerLayoutParent, pointPopupRelativeLayout, pointTitlePopupLinerLayout,
          progressShow, scrollCardView, txtGot, txtPointPopup, txtTitlePointPopup);
    }
    // getResourceName turns the int ID into its full resource name, so the message names the view
    // instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
