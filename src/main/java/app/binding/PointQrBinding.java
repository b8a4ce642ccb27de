/*
 * Binds the fragement_point_qr layout. inflate builds the tree, and bind finds eleven descendant
 * views by id, then stores them with the ConstraintLayout root in final fields. Lookups run in a
 * fixed order, and the first absent id aborts binding with a NullPointerException naming it. The
 * one-argument inflate is shorthand for inflating with no parent and no attach.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.gartador.rakuen.R;

public final class PointQrBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgClosePointPopup;

  @NonNull
  public final ImageView imgShowPoint;

  @NonNull
  public final TextView imgTitle;

  @NonNull
  public final LinearLayout pointPopupLinerLayout;

  @NonNull
  public final LinearLayout pointPopupLinerLayout1;

  @NonNull
  public final LinearLayout pointPopupLinerLayoutParent;

  @NonNull
  public final CardView pointPopupRelativeLayout;

  @NonNull
  public final LinearLayout pointTitlePopupLinerLayout;

  @NonNull
  public final TextView txtGot;

  @NonNull
  public final TextView txtPointPopup;

  @NonNull
  public final TextView txtTitlePointPopup;

  /**
   * Only bind calls this private constructor, after checking each view for null, so no field is
   * ever null.
   */
  private PointQrBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgClosePointPopup, @NonNull ImageView imgShowPoint,
      @NonNull TextView imgTitle, @NonNull LinearLayout pointPopupLinerLayout,
      @NonNull LinearLayout pointPopupLinerLayout1,
      @NonNull LinearLayout pointPopupLinerLayoutParent,
      @NonNull CardView pointPopupRelativeLayout,
      @NonNull LinearLayout pointTitlePopupLinerLayout, @NonNull TextView txtGot,
      @NonNull TextView txtPointPopup, @NonNull TextView txtTitlePointPopup) {
    this.rootView = rootView;
    this.imgClosePointPopup = imgClosePointPopup;
    this.imgShowPoint = imgShowPoint;
    this.imgTitle = imgTitle;
    this.pointPopupLinerLayout = pointPopupLinerLayout;
    this.pointPopupLinerLayout1 = pointPopupLinerLayout1;
    this.pointPopupLinerLayoutParent = pointPopupLinerLayoutParent;
    this.pointPopupRelativeLayout = pointPopupRelativeLayout;
    this.pointTitlePopupLinerLayout = pointTitlePopupLinerLayout;
    this.txtGot = txtGot;
    this.txtPointPopup = txtPointPopup;
    this.txtTitlePointPopup = txtTitlePointPopup;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PointQrBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into LayoutParams, and nothing
    // is attached. Any sizing is settled by whatever container later adds the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PointQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed regardless of attachToParent, so the inflater returns the layout root and
    // not parent.
    View root = inflater.inflate(R.layout.fragement_point_qr, parent, false);
    // attachToParent true needs a non-null parent. addView follows inflation, so bind still
    // receives the layout root.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PointQrBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // id is set before each lookup, so a break leaves it holding the missing view's id. Example:
    // if img_title is absent, img_close_point_popup and img_Show_Point were found, the remaining
    // eight lookups are skipped, and the message ends with id/img_title.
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
      // The view under img_title is taken as a TextView. A view of another class under that id
      // ends in ClassCastException at this assignment, not in the missing-view path.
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

      // Reached only after all eleven lookups succeed. A root that is not a ConstraintLayout then
      // fails with ClassCastException at this cast.
      return new PointQrBinding((ConstraintLayout) rootView, imgClosePointPopup, imgShowPoint,
          imgTitle, pointPopupLinerLayout, pointPopupLinerLayout1, pointPopupLinerLayoutParent,
          pointPopupRelativeLayout, pointTitlePopupLinerLayout, txtGot, txtPointPopup,
          txtTitlePointPopup);
    }
    // Turns the stored id into its package:id/name form for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
