/*
 * Wraps the views of the fragment_point_input layout, whose root is a NestedScrollView, in
 * twenty-eight typed final fields. inflate creates the layout and passes its root to bind. bind
 * checks every ID in a fixed order and calls the private constructor only when all are present.
 * The layout carries paired views such as cvPointInput and cvPointInputNotLogin or frameLogin and
 * frameNotLogin. bind requires both sets at once and decides nothing about which one is shown. The
 * object keeps no other state and does not change after construction.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.fragment.ui.cells.CheckBoxTextCell;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PointInputBinding implements ViewBinding {
  /**
   * Root typed as NestedScrollView, so getRoot gives scroll methods without a cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * A project view class; bind requires the view with R.id.check_amout to be this type. The field
   * name follows that ID, so search for it as check_amout or checkAmout.
   */
  @NonNull
  public final CheckBoxTextCell checkAmout;

  @NonNull
  public final CardView cvPointInput;

  @NonNull
  public final CardView cvPointInputNotLogin;

  /**
   * This class only holds the two EditTexts and never reads their text.
   */
  @NonNull
  public final EditText edtAmountInput;

  @NonNull
  public final EditText edtPointInput;

  @NonNull
  public final FrameLayout frameInputMemberLogin;

  @NonNull
  public final FrameLayout frameLogin;

  @NonNull
  public final FrameLayout frameNotLogin;

  @NonNull
  public final LinearLayout inputLinerLayout;

  @NonNull
  public final TextView inputMemberButtonLogin;

  @NonNull
  public final TextView inputNotLogin;

  @NonNull
  public final LinearLayout inputTotalLinerLayout;

  @NonNull
  public final LinearLayout inputUseLinerLayout;

  @NonNull
  public final LinearLayout lineLinearLayout;

  /**
   * A ConstraintLayout despite the LinearLayout in its name and ID. bind casts to
   * ConstraintLayout, so changing the XML tag requires changing this type too.
   */
  @NonNull
  public final ConstraintLayout pointLinearLayout;

  @NonNull
  public final TextView previousScreenButton;

  @NonNull
  public final TextView titleInputPoint;

  @NonNull
  public final LinearLayout totalPointLinerLayout;

  @NonNull
  public final TextView txtCurrentPoint;

  @NonNull
  public final TextView txtTitleNotLogin1;

  @NonNull
  public final TextView txtTitleNotLogin2;

  /**
   * Bound to R.id.txtTitlePoint, while txtTitlePoint below is bound to R.id.txt_title_point. These
   * are two separate IDs and both are required, so renaming either one in the layout breaks bind.
   */
  @NonNull
  public final TextView txtTitlePointCamel;

  @NonNull
  public final TextView txtTitlePoint;

  @NonNull
  public final TextView txtTitleUse;

  @NonNull
  public final TextView txtTotalPoint;

  @NonNull
  public final LinearLayout useInputLinerLayout;

  @NonNull
  public final LinearLayout useInputNotLogin;

  @NonNull
  public final LinearLayout usePointLinerLayout;

  /**
   * Arguments follow the field order, and bind passes them in the same order. Adding a view means
   * adding a field, a parameter, an assignment, a lookup and a constructor argument together.
   * Same-typed neighbours, such as the many TextViews, swap silently if the order slips.
   */
  private PointInputBinding(@NonNull NestedScrollView rootView,
      @NonNull CheckBoxTextCell checkAmout, @NonNull CardView cvPointInput,
      @NonNull CardView cvPointInputNotLogin, @NonNull EditText edtAmountInput,
      @NonNull EditText edtPointInput, @NonNull FrameLayout frameInputMemberLogin,
      @NonNull FrameLayout frameLogin, @NonNull FrameLayout frameNotLogin,
      @NonNull LinearLayout inputLinerLayout, @NonNull TextView inputMemberButtonLogin,
      @NonNull TextView inputNotLogin, @NonNull LinearLayout inputTotalLinerLayout,
      @NonNull LinearLayout inputUseLinerLayout, @NonNull LinearLayout lineLinearLayout,
      @NonNull ConstraintLayout pointLinearLayout, @NonNull TextView previousScreenButton,
      @NonNull TextView titleInputPoint, @NonNull LinearLayout totalPointLinerLayout,
      @NonNull TextView txtCurrentPoint, @NonNull TextView txtTitleNotLogin1,
      @NonNull TextView txtTitleNotLogin2, @NonNull TextView txtTitlePointCamel,
      @NonNull TextView txtTitlePoint, @NonNull TextView txtTitleUse,
      @NonNull TextView txtTotalPoint, @NonNull LinearLayout useInputLinerLayout,
      @NonNull LinearLayout useInputNotLogin, @NonNull LinearLayout usePointLinerLayout) {
    this.rootView = rootView;
    this.checkAmout = checkAmout;
    this.cvPointInput = cvPointInput;
    this.cvPointInputNotLogin = cvPointInputNotLogin;
    this.edtAmountInput = edtAmountInput;
    this.edtPointInput = edtPointInput;
    this.frameInputMemberLogin = frameInputMemberLogin;
    this.frameLogin = frameLogin;
    this.frameNotLogin = frameNotLogin;
    this.inputLinerLayout = inputLinerLayout;
    this.inputMemberButtonLogin = inputMemberButtonLogin;
    this.inputNotLogin = inputNotLogin;
    this.inputTotalLinerLayout = inputTotalLinerLayout;
    this.inputUseLinerLayout = inputUseLinerLayout;
    this.lineLinearLayout = lineLinearLayout;
    this.pointLinearLayout = pointLinearLayout;
    this.previousScreenButton = previousScreenButton;
    this.titleInputPoint = titleInputPoint;
    this.totalPointLinerLayout = totalPointLinerLayout;
    this.txtCurrentPoint = txtCurrentPoint;
    this.txtTitleNotLogin1 = txtTitleNotLogin1;
    this.txtTitleNotLogin2 = txtTitleNotLogin2;
    this.txtTitlePointCamel = txtTitlePointCamel;
    this.txtTitlePoint = txtTitlePoint;
    this.txtTitleUse = txtTitleUse;
    this.txtTotalPoint = txtTotalPoint;
    this.useInputLinerLayout = useInputLinerLayout;
    this.useInputNotLogin = useInputNotLogin;
    this.usePointLinerLayout = usePointLinerLayout;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the NestedScrollView received in bind; this is the view to attach or display.
    return rootView;
  }

  @NonNull
  public static PointInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false: the parent only supplies LayoutParams, and attaching happens via
    // addView, so root stays the inflated view.
    View root = inflater.inflate(R.layout.fragment_point_input, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it. bind then runs
    // after attaching, so a missing child throws with root already inside parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PointInputBinding bind(@NonNull View rootView) {
    // Looks up every child view; the first missing one is reported by its ID.
    int id;
    // Lookups run in field order, from check_amout first to use_point_linerLayout last. If only
    // frame_login and txt_total_point are absent, frame_login is reported, since it is the seventh
    // lookup and txt_total_point the twenty-fifth.
    missingId: {
      id = R.id.check_amout;
      CheckBoxTextCell checkAmout = ViewBindings.findChildViewById(rootView, id);
      if (checkAmout == null) {
        break missingId;
      }

      id = R.id.cv_point_input;
      CardView cvPointInput = ViewBindings.findChildViewById(rootView, id);
      if (cvPointInput == null) {
        break missingId;
      }

      id = R.id.cv_point_input_not_login;
      CardView cvPointInputNotLogin = ViewBindings.findChildViewById(rootView, id);
      if (cvPointInputNotLogin == null) {
        break missingId;
      }

      // This lookup and the next use camel-case IDs, unlike most IDs here; the ID text must match
      // the layout exactly.
      id = R.id.edtAmountInput;
      EditText edtAmountInput = ViewBindings.findChildViewById(rootView, id);
      if (edtAmountInput == null) {
        break missingId;
      }

      id = R.id.edtPointInput;
      EditText edtPointInput = ViewBindings.findChildViewById(rootView, id);
      if (edtPointInput == null) {
        break missingId;
      }

      id = R.id.frame_input_member_login;
      FrameLayout frameInputMemberLogin = ViewBindings.findChildViewById(rootView, id);
      if (frameInputMemberLogin == null) {
        break missingId;
      }

      id = R.id.frame_login;
      FrameLayout frameLogin = ViewBindings.findChildViewById(rootView, id);
      if (frameLogin == null) {
        break missingId;
      }

      id = R.id.frame_not_login;
      FrameLayout frameNotLogin = ViewBindings.findChildViewById(rootView, id);
      if (frameNotLogin == null) {
        break missingId;
      }

      id = R.id.input_linerLayout;
      LinearLayout inputLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLinerLayout == null) {
        break missingId;
      }

      id = R.id.input_member_button_login;
      TextView inputMemberButtonLogin = ViewBindings.findChildViewById(rootView, id);
      if (inputMemberButtonLogin == null) {
        break missingId;
      }

      id = R.id.input_not_login;
      TextView inputNotLogin = ViewBindings.findChildViewById(rootView, id);
      if (inputNotLogin == null) {
        break missingId;
      }

      id = R.id.input_total_linerLayout;
      LinearLayout inputTotalLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputTotalLinerLayout == null) {
        break missingId;
      }

      id = R.id.input_use_linerLayout;
      LinearLayout inputUseLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputUseLinerLayout == null) {
        break missingId;
      }

      id = R.id.line_LinearLayout;
      LinearLayout lineLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (lineLinearLayout == null) {
        break missingId;
      }

      // Looked up as ConstraintLayout. If the layout gives this ID to another view type, the
      // assignment throws ClassCastException instead of reaching the missing-ID path.
      id = R.id.point_LinearLayout;
      ConstraintLayout pointLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (pointLinearLayout == null) {
        break missingId;
      }

      id = R.id.previous_screen_button;
      TextView previousScreenButton = ViewBindings.findChildViewById(rootView, id);
      if (previousScreenButton == null) {
        break missingId;
      }

      id = R.id.title_input_point;
      TextView titleInputPoint = ViewBindings.findChildViewById(rootView, id);
      if (titleInputPoint == null) {
        break missingId;
      }

      id = R.id.total_point_linerLayout;
      LinearLayout totalPointLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (totalPointLinerLayout == null) {
        break missingId;
      }

      id = R.id.txt_current_point;
      TextView txtCurrentPoint = ViewBindings.findChildViewById(rootView, id);
      if (txtCurrentPoint == null) {
        break missingId;
      }

      // The _1 and _2 suffixes mark two separate required IDs; each one is checked on its own.
      id = R.id.txt_title_not_login_1;
      TextView txtTitleNotLogin1 = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleNotLogin1 == null) {
        break missingId;
      }

      id = R.id.txt_title_not_login_2;
      TextView txtTitleNotLogin2 = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleNotLogin2 == null) {
        break missingId;
      }

      // This camel-case ID is checked right before its snake-case twin in the next lookup. Each
      // has its own null check, so missing either one alone throws.
      id = R.id.txtTitlePoint;
      TextView txtTitlePointCamel = ViewBindings.findChildViewById(rootView, id);
      if (txtTitlePointCamel == null) {
        break missingId;
      }

      id = R.id.txt_title_point;
      TextView txtTitlePoint = ViewBindings.findChildViewById(rootView, id);
      if (txtTitlePoint == null) {
        break missingId;
      }

      id = R.id.txt_title_use;
      TextView txtTitleUse = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleUse == null) {
        break missingId;
      }

      id = R.id.txt_total_point;
      TextView txtTotalPoint = ViewBindings.findChildViewById(rootView, id);
      if (txtTotalPoint == null) {
        break missingId;
      }

      id = R.id.use_input_linerLayout;
      LinearLayout useInputLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (useInputLinerLayout == null) {
        break missingId;
      }

      // Mixed-case ID use_input_notLogin; resource names are case-sensitive, so it must match the
      // layout exactly.
      id = R.id.use_input_notLogin;
      LinearLayout useInputNotLogin = ViewBindings.findChildViewById(rootView, id);
      if (useInputNotLogin == null) {
        break missingId;
      }

      id = R.id.use_point_linerLayout;
      LinearLayout usePointLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (usePointLinerLayout == null) {
        break missingId;
      }

      // The root must itself be a NestedScrollView, or this cast throws ClassCastException.
      return new PointInputBinding((NestedScrollView) rootView, checkAmout, cvPointInput,
          cvPointInputNotLogin, edtAmountInput, edtPointInput, frameInputMemberLogin, frameLogin,
          frameNotLogin, inputLinerLayout, inputMemberButtonLogin, inputNotLogin,
          inputTotalLinerLayout, inputUseLinerLayout, lineLinearLayout, pointLinearLayout,
          previousScreenButton, titleInputPoint, totalPointLinerLayout, txtCurrentPoint,
          txtTitleNotLogin1, txtTitleNotLogin2, txtTitlePointCamel, txtTitlePoint, txtTitleUse,
          txtTotalPoint, useInputLinerLayout, useInputNotLogin, usePointLinerLayout);
    }
    // Resolves the failing int ID to its resource name for the message; a missing frame_login, for
    // example, yields a message ending in that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
