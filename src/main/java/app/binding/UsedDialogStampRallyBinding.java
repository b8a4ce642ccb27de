/*
 * Binds the fragment_used_dialog_stamp_rally layout. inflate creates the tree, and bind finds six
 * descendant views by id, then stores them with the ConstraintLayout root in final fields. Lookups
 * follow a fixed order and stop at the first absent id, which is reported by name in a
 * NullPointerException; otherwise every field is non-null. The one-argument inflate passes no
 * parent and no attach.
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

public final class UsedDialogStampRallyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardView cvStampPopup;

  @NonNull
  public final ImageView imgCloseStampPopup;

  @NonNull
  public final ImageView ivPeriodStampList;

  @NonNull
  public final ImageView ivStampedStampRallyDialogDetails;

  @NonNull
  public final LinearLayout pointPopupLinerLayout;

  @NonNull
  public final TextView tvDescriptionDialogDetails;

  /**
   * Private, so instances come only from bind, after every view passed in has been checked for
   * null.
   */
  private UsedDialogStampRallyBinding(@NonNull ConstraintLayout rootView,
      @NonNull CardView cvStampPopup, @NonNull ImageView imgCloseStampPopup,
      @NonNull ImageView ivPeriodStampList, @NonNull ImageView ivStampedStampRallyDialogDetails,
      @NonNull LinearLayout pointPopupLinerLayout,
      @NonNull TextView tvDescriptionDialogDetails) {
    this.rootView = rootView;
    this.cvStampPopup = cvStampPopup;
    this.imgCloseStampPopup = imgCloseStampPopup;
    this.ivPeriodStampList = ivPeriodStampList;
    this.ivStampedStampRallyDialogDetails = ivStampedStampRallyDialogDetails;
    this.pointPopupLinerLayout = pointPopupLinerLayout;
    this.tvDescriptionDialogDetails = tvDescriptionDialogDetails;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UsedDialogStampRallyBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root's layout_ attributes produce no LayoutParams, and attach is false,
    // so no container is touched.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UsedDialogStampRallyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false to the inflater keeps its return value the layout root, which bind expects.
    View root = inflater.inflate(R.layout.fragment_used_dialog_stamp_rally, parent, false);
    // A true attachToParent with a null parent fails at addView, since parent is dereferenced.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UsedDialogStampRallyBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // id is written before each lookup, so after a break it names the missing view. If
    // iv_period_stamp_list is absent, the first two lookups succeeded, the last three are skipped,
    // and the message ends with id/iv_period_stamp_list.
    missingId: {
      id = R.id.cv_stamp_popup;
      CardView cvStampPopup = ViewBindings.findChildViewById(rootView, id);
      if (cvStampPopup == null) {
        break missingId;
      }

      id = R.id.img_close_stamp_popup;
      ImageView imgCloseStampPopup = ViewBindings.findChildViewById(rootView, id);
      if (imgCloseStampPopup == null) {
        break missingId;
      }

      id = R.id.iv_period_stamp_list;
      ImageView ivPeriodStampList = ViewBindings.findChildViewById(rootView, id);
      if (ivPeriodStampList == null) {
        break missingId;
      }

      id = R.id.iv_stamped_stamp_rally_dialog_details;
      ImageView ivStampedStampRallyDialogDetails = ViewBindings.findChildViewById(rootView, id);
      if (ivStampedStampRallyDialogDetails == null) {
        break missingId;
      }

      // The search covers only the subtree under this rootView, so the same id name used in
      // another layout's tree does not affect this lookup.
      id = R.id.point_popup_linerLayout;
      LinearLayout pointPopupLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (pointPopupLinerLayout == null) {
        break missingId;
      }

      id = R.id.tv_description_dialog_details;
      TextView tvDescriptionDialogDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvDescriptionDialogDetails == null) {
        break missingId;
      }

      // The ConstraintLayout cast comes after all six lookups, so a root of another type fails
      // here with ClassCastException.
      return new UsedDialogStampRallyBinding((ConstraintLayout) rootView, cvStampPopup,
          imgCloseStampPopup, ivPeriodStampList, ivStampedStampRallyDialogDetails,
          pointPopupLinerLayout, tvDescriptionDialogDetails);
    }
    // Maps the id left by the break to its package:id/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
