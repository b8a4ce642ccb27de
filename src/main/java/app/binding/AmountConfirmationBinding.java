/*
 * Inflates or accepts the fragment_amount_confirmation view tree and wraps twenty of its
 * descendant views, plus the NestedScrollView root, in final typed fields. inflate builds the tree
 * and passes it to bind. bind looks up each view by id in a fixed order, and only after all twenty
 * are found does it cast the root and call the private constructor, so every instance holds
 * non-null references. The first id that cannot be found stops the lookups and is reported by
 * resource name in a NullPointerException.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.divider.MaterialDivider;

import jp.gartador.rakuen.R;

public final class AmountConfirmationBinding implements ViewBinding {
  /**
   * Holds the same object bind received, cast to NestedScrollView; getRoot hands it back
   * unchanged.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout amountLinerLayout;

  @NonNull
  public final ConstraintLayout amountPoint;

  @NonNull
  public final ConstraintLayout amoutConfirmationBottom;

  @NonNull
  public final CardView cvComfirrmation;

  @NonNull
  public final ConstraintLayout expectedAmountLinerLayout;

  @NonNull
  public final FrameLayout frameImageRotage;

  @NonNull
  public final ImageView imgRotage;

  @NonNull
  public final MaterialDivider lineLinearLayout;

  @NonNull
  public final ConstraintLayout rlConfirmation;

  @NonNull
  public final TextView txtAmountPoint;

  @NonNull
  public final TextView txtCautionStaff;

  @NonNull
  public final TextView txtExpectedPoint;

  @NonNull
  public final TextView txtMoveSuccess;

  @NonNull
  public final TextView txtQrAmountConfirmation;

  @NonNull
  public final TextView txtTitleAmount;

  @NonNull
  public final TextView txtTitleAmountPoint;

  @NonNull
  public final TextView txtTitleExpectedPoint;

  @NonNull
  public final TextView txtTitleUsePoint;

  @NonNull
  public final TextView txtUsePoint;

  @NonNull
  public final ConstraintLayout usePointAmountLinerLayout;

  /**
   * Private, so bind is the only way to get an instance, and every argument has already passed its
   * null check there. Parameters follow the field order, so a new view must be added in the same
   * position in the fields, here and at the call in bind.
   */
  private AmountConfirmationBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout amountLinerLayout, @NonNull ConstraintLayout amountPoint,
      @NonNull ConstraintLayout amoutConfirmationBottom, @NonNull CardView cvComfirrmation,
      @NonNull ConstraintLayout expectedAmountLinerLayout,
      @NonNull FrameLayout frameImageRotage, @NonNull ImageView imgRotage,
      @NonNull MaterialDivider lineLinearLayout, @NonNull ConstraintLayout rlConfirmation,
      @NonNull TextView txtAmountPoint, @NonNull TextView txtCautionStaff,
      @NonNull TextView txtExpectedPoint, @NonNull TextView txtMoveSuccess,
      @NonNull TextView txtQrAmountConfirmation, @NonNull TextView txtTitleAmount,
      @NonNull TextView txtTitleAmountPoint, @NonNull TextView txtTitleExpectedPoint,
      @NonNull TextView txtTitleUsePoint, @NonNull TextView txtUsePoint,
      @NonNull ConstraintLayout usePointAmountLinerLayout) {
    this.rootView = rootView;
    this.amountLinerLayout = amountLinerLayout;
    this.amountPoint = amountPoint;
    this.amoutConfirmationBottom = amoutConfirmationBottom;
    this.cvComfirrmation = cvComfirrmation;
    this.expectedAmountLinerLayout = expectedAmountLinerLayout;
    this.frameImageRotage = frameImageRotage;
    this.imgRotage = imgRotage;
    this.lineLinearLayout = lineLinearLayout;
    this.rlConfirmation = rlConfirmation;
    this.txtAmountPoint = txtAmountPoint;
    this.txtCautionStaff = txtCautionStaff;
    this.txtExpectedPoint = txtExpectedPoint;
    this.txtMoveSuccess = txtMoveSuccess;
    this.txtQrAmountConfirmation = txtQrAmountConfirmation;
    this.txtTitleAmount = txtTitleAmount;
    this.txtTitleAmountPoint = txtTitleAmountPoint;
    this.txtTitleExpectedPoint = txtTitleExpectedPoint;
    this.txtTitleUsePoint = txtTitleUsePoint;
    this.txtUsePoint = txtUsePoint;
    this.usePointAmountLinerLayout = usePointAmountLinerLayout;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AmountConfirmationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that the inflater returns the layout root rather than
    // parent, which is what bind expects. A non-null parent still lets the root's layout_
    // attributes become LayoutParams; with a null parent they are not applied.
    View root = inflater.inflate(R.layout.fragment_amount_confirmation, parent, false);
    if (attachToParent) {
      // The root is added after inflation and before bind runs, so it is already in parent if bind
      // later throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AmountConfirmationBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // id is written before each lookup, so a break leaves it holding the id that was missing.
    // Lookups stop at the first miss: if txt_caution_staff is absent, the ten ids before it were
    // found, the nine after it are never checked, and the message ends with id/txt_caution_staff.
    missingId: {
      id = R.id.amount_linerLayout;
      // ViewBindings.findChildViewById searches the children of rootView and their subtrees, not
      // rootView itself, and returns null when nothing matches. The result is typed by the
      // assignment, so a view of another class under this id ends in ClassCastException rather
      // than in the missing-view path.
      LinearLayout amountLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (amountLinerLayout == null) {
        break missingId;
      }

      id = R.id.amount_point;
      ConstraintLayout amountPoint = ViewBindings.findChildViewById(rootView, id);
      if (amountPoint == null) {
        break missingId;
      }

      id = R.id.amout_confirmation_bottom;
      ConstraintLayout amoutConfirmationBottom = ViewBindings.findChildViewById(rootView, id);
      if (amoutConfirmationBottom == null) {
        break missingId;
      }

      id = R.id.cv_comfirrmation;
      CardView cvComfirrmation = ViewBindings.findChildViewById(rootView, id);
      if (cvComfirrmation == null) {
        break missingId;
      }

      id = R.id.expected_amount_linerLayout;
      ConstraintLayout expectedAmountLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (expectedAmountLinerLayout == null) {
        break missingId;
      }

      id = R.id.frame_image_rotage;
      FrameLayout frameImageRotage = ViewBindings.findChildViewById(rootView, id);
      if (frameImageRotage == null) {
        break missingId;
      }

      id = R.id.img_rotage;
      ImageView imgRotage = ViewBindings.findChildViewById(rootView, id);
      if (imgRotage == null) {
        break missingId;
      }

      id = R.id.line_LinearLayout;
      MaterialDivider lineLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (lineLinearLayout == null) {
        break missingId;
      }

      id = R.id.rl_confirmation;
      ConstraintLayout rlConfirmation = ViewBindings.findChildViewById(rootView, id);
      if (rlConfirmation == null) {
        break missingId;
      }

      id = R.id.txt_amount_point;
      TextView txtAmountPoint = ViewBindings.findChildViewById(rootView, id);
      if (txtAmountPoint == null) {
        break missingId;
      }

      id = R.id.txt_caution_staff;
      TextView txtCautionStaff = ViewBindings.findChildViewById(rootView, id);
      if (txtCautionStaff == null) {
        break missingId;
      }

      id = R.id.txt_expected_point;
      TextView txtExpectedPoint = ViewBindings.findChildViewById(rootView, id);
      if (txtExpectedPoint == null) {
        break missingId;
      }

      id = R.id.txt_move_success;
      TextView txtMoveSuccess = ViewBindings.findChildViewById(rootView, id);
      if (txtMoveSuccess == null) {
        break missingId;
      }

      id = R.id.txt_qr_amount_confirmation;
      TextView txtQrAmountConfirmation = ViewBindings.findChildViewById(rootView, id);
      if (txtQrAmountConfirmation == null) {
        break missingId;
      }

      id = R.id.txt_title_amount;
      TextView txtTitleAmount = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleAmount == null) {
        break missingId;
      }

      id = R.id.txt_title_amount_point;
      TextView txtTitleAmountPoint = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleAmountPoint == null) {
        break missingId;
      }

      id = R.id.txt_title_expected_point;
      TextView txtTitleExpectedPoint = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleExpectedPoint == null) {
        break missingId;
      }

      id = R.id.txt_title_use_point;
      TextView txtTitleUsePoint = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleUsePoint == null) {
        break missingId;
      }

      id = R.id.txt_use_point;
      TextView txtUsePoint = ViewBindings.findChildViewById(rootView, id);
      if (txtUsePoint == null) {
        break missingId;
      }

      id = R.id.use_point_amount_linerLayout;
      ConstraintLayout usePointAmountLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (usePointAmountLinerLayout == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded. The root cast runs last, so a root that is
      // not a NestedScrollView passes every lookup and then fails with ClassCastException.
      return new AmountConfirmationBinding((NestedScrollView) rootView, amountLinerLayout,
          amountPoint, amoutConfirmationBottom, cvComfirrmation, expectedAmountLinerLayout,
          frameImageRotage, imgRotage, lineLinearLayout, rlConfirmation, txtAmountPoint,
          txtCautionStaff, txtExpectedPoint, txtMoveSuccess, txtQrAmountConfirmation,
          txtTitleAmount, txtTitleAmountPoint, txtTitleExpectedPoint, txtTitleUsePoint, txtUsePoint,
          usePointAmountLinerLayout);
    }
    // getResourceName returns the full package:type/entry form. For example, a miss on
    // txt_move_success gives a name ending in id/txt_move_success.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see a NullPointerException whose message is this fixed prefix plus the name above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
