/*
 * Holds typed references to the views of the fragment_user_birthday_registration layout, whose
 * root is a NestedScrollView. inflate creates the tree and passes its root to bind. bind resolves
 * twenty children by id, in order, and stops at the first missing one with a NullPointerException
 * that names it. The root is not searched by id; it is cast and stored twice, as the private
 * rootView returned by getRoot and as the public scrollView field, so both refer to one object.
 * Constructor arguments are matched by position, and their order differs from the field
 * declaration order.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import jp.gartador.rakuen.R;

public final class UserBirthdayRegistrationBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * backButton and doRegisterButton are plain Buttons; no listener is set on them here.
   */
  @NonNull
  public final Button backButton;

  @NonNull
  public final LinearLayout backButtonLinearLayout;

  @NonNull
  public final TextView birthdayCouponExplainTextView;

  @NonNull
  public final TextView birthdayCouponTermsOfUseTextTextView;

  @NonNull
  public final TextView birthdayCouponTermsOfUseTitleTextView;

  @NonNull
  public final ImageView birthdayImageView;

  @NonNull
  public final LinearLayout birthdayImageIndicatorLinearLayout;

  @NonNull
  public final FrameLayout birthdayImageFrameLayout;

  @NonNull
  public final TextView birthdayInfo1TextView;

  @NonNull
  public final TextView birthdayInfo2TextView;

  @NonNull
  public final LinearLayout birthdayLabelLinearLayout;

  /**
   * Material progress indicator found by id like the others; the binding leaves its visibility and
   * progress as the layout sets them.
   */
  @NonNull
  public final CircularProgressIndicator circularProgressIndicator;

  @NonNull
  public final LinearLayout confirmationLinearLayout;

  @NonNull
  public final TextView confirmationTitleTextView;

  @NonNull
  public final LinearLayout dateOfBirthInputLinearLayout;

  @NonNull
  public final TextView dateOfBirthInputTitleTextView;

  @NonNull
  public final Button doRegisterButton;

  /**
   * A nested ConstraintLayout found by id, separate from the NestedScrollView root.
   */
  @NonNull
  public final ConstraintLayout registerConstraintLayout;

  @NonNull
  public final LinearLayout registrationButtonLinearLayout;

  /**
   * Same object as rootView, because bind passes the one cast root for both parameters.
   */
  @NonNull
  public final NestedScrollView scrollView;

  /**
   * Typed as LinearLayout despite its FrameLayout-style name; the view with this id must be a
   * LinearLayout, or the assignment in bind throws a ClassCastException.
   */
  @NonNull
  public final LinearLayout termsOfUseAgreeTextFrameLayout;

  /**
   * The parameters list birthdayImageFrameLayout, birthdayImageIndicatorLinearLayout and
   * birthdayImageView in the reverse of their field order. Assignments go by name, so field order
   * has no effect, but bind's call must follow this parameter order.
   */
  private UserBirthdayRegistrationBinding(@NonNull NestedScrollView rootView,
      @NonNull Button backButton, @NonNull LinearLayout backButtonLinearLayout,
      @NonNull TextView birthdayCouponExplainTextView,
      @NonNull TextView birthdayCouponTermsOfUseTextTextView,
      @NonNull TextView birthdayCouponTermsOfUseTitleTextView,
      @NonNull FrameLayout birthdayImageFrameLayout,
      @NonNull LinearLayout birthdayImageIndicatorLinearLayout,
      @NonNull ImageView birthdayImageView, @NonNull TextView birthdayInfo1TextView,
      @NonNull TextView birthdayInfo2TextView, @NonNull LinearLayout birthdayLabelLinearLayout,
      @NonNull CircularProgressIndicator circularProgressIndicator,
      @NonNull LinearLayout confirmationLinearLayout, @NonNull TextView confirmationTitleTextView,
      @NonNull LinearLayout dateOfBirthInputLinearLayout,
      @NonNull TextView dateOfBirthInputTitleTextView, @NonNull Button doRegisterButton,
      @NonNull ConstraintLayout registerConstraintLayout,
      @NonNull LinearLayout registrationButtonLinearLayout, @NonNull NestedScrollView scrollView,
      @NonNull LinearLayout termsOfUseAgreeTextFrameLayout) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.backButtonLinearLayout = backButtonLinearLayout;
    this.birthdayCouponExplainTextView = birthdayCouponExplainTextView;
    this.birthdayCouponTermsOfUseTextTextView = birthdayCouponTermsOfUseTextTextView;
    this.birthdayCouponTermsOfUseTitleTextView = birthdayCouponTermsOfUseTitleTextView;
    this.birthdayImageView = birthdayImageView;
    this.birthdayImageIndicatorLinearLayout = birthdayImageIndicatorLinearLayout;
    this.birthdayImageFrameLayout = birthdayImageFrameLayout;
    this.birthdayInfo1TextView = birthdayInfo1TextView;
    this.birthdayInfo2TextView = birthdayInfo2TextView;
    this.birthdayLabelLinearLayout = birthdayLabelLinearLayout;
    this.circularProgressIndicator = circularProgressIndicator;
    this.confirmationLinearLayout = confirmationLinearLayout;
    this.confirmationTitleTextView = confirmationTitleTextView;
    this.dateOfBirthInputLinearLayout = dateOfBirthInputLinearLayout;
    this.dateOfBirthInputTitleTextView = dateOfBirthInputTitleTextView;
    this.doRegisterButton = doRegisterButton;
    this.registerConstraintLayout = registerConstraintLayout;
    this.registrationButtonLinearLayout = registrationButtonLinearLayout;
    this.scrollView = scrollView;
    this.termsOfUseAgreeTextFrameLayout = termsOfUseAgreeTextFrameLayout;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static UserBirthdayRegistrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout root for bind rather than the
    // parent.
    View root = inflater.inflate(R.layout.fragment_user_birthday_registration, parent, false);
    // Attaching with a null parent throws a NullPointerException at addView, so a true flag needs
    // a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserBirthdayRegistrationBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // If every lookup up to circular_progress_indicator succeeds and confirmation_linearLayout is
    // missing, id is R.id.confirmation_linearLayout when the break runs, and the remaining seven
    // ids are never searched.
    missingId: {
      id = R.id.back_button;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.back_button_linearLayout;
      LinearLayout backButtonLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (backButtonLinearLayout == null) {
        break missingId;
      }

      id = R.id.birthday_coupon_explain_textView;
      TextView birthdayCouponExplainTextView = ViewBindings.findChildViewById(rootView, id);
      if (birthdayCouponExplainTextView == null) {
        break missingId;
      }

      id = R.id.birthday_coupon_terms_of_use_text_textView;
      TextView birthdayCouponTermsOfUseTextTextView = ViewBindings.findChildViewById(rootView, id);
      if (birthdayCouponTermsOfUseTextTextView == null) {
        break missingId;
      }

      id = R.id.birthday_coupon_terms_of_use_title_textView;
      TextView birthdayCouponTermsOfUseTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (birthdayCouponTermsOfUseTitleTextView == null) {
        break missingId;
      }

      id = R.id.birthday_image_frameLayout;
      FrameLayout birthdayImageFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (birthdayImageFrameLayout == null) {
        break missingId;
      }

      id = R.id.birthday_image_indicator_linearLayout;
      LinearLayout birthdayImageIndicatorLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (birthdayImageIndicatorLinearLayout == null) {
        break missingId;
      }

      id = R.id.birthday_imageView;
      ImageView birthdayImageView = ViewBindings.findChildViewById(rootView, id);
      if (birthdayImageView == null) {
        break missingId;
      }

      id = R.id.birthday_info1_textView;
      TextView birthdayInfo1TextView = ViewBindings.findChildViewById(rootView, id);
      if (birthdayInfo1TextView == null) {
        break missingId;
      }

      id = R.id.birthday_info2_textView;
      TextView birthdayInfo2TextView = ViewBindings.findChildViewById(rootView, id);
      if (birthdayInfo2TextView == null) {
        break missingId;
      }

      id = R.id.birthday_label_linearLayout;
      LinearLayout birthdayLabelLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (birthdayLabelLinearLayout == null) {
        break missingId;
      }

      id = R.id.circular_progress_indicator;
      // The lookup result is cast to CircularProgressIndicator on assignment, so a plain
      // ProgressBar under this id would throw a ClassCastException.
      CircularProgressIndicator circularProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (circularProgressIndicator == null) {
        break missingId;
      }

      id = R.id.confirmation_linearLayout;
      LinearLayout confirmationLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmationLinearLayout == null) {
        break missingId;
      }

      id = R.id.confirmation_title_textView;
      TextView confirmationTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (confirmationTitleTextView == null) {
        break missingId;
      }

      id = R.id.date_of_birth_input_linearLayout;
      LinearLayout dateOfBirthInputLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (dateOfBirthInputLinearLayout == null) {
        break missingId;
      }

      id = R.id.date_of_birth_input_title_textView;
      TextView dateOfBirthInputTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (dateOfBirthInputTitleTextView == null) {
        break missingId;
      }

      id = R.id.do_register_button;
      Button doRegisterButton = ViewBindings.findChildViewById(rootView, id);
      if (doRegisterButton == null) {
        break missingId;
      }

      id = R.id.register_constraintLayout;
      // findChildViewById does not check the root, so this can only resolve to a ConstraintLayout
      // inside the tree, never to the NestedScrollView root.
      ConstraintLayout registerConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (registerConstraintLayout == null) {
        break missingId;
      }

      id = R.id.registration_button_linearLayout;
      LinearLayout registrationButtonLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (registrationButtonLinearLayout == null) {
        break missingId;
      }

      // The root is cast here, between lookups, rather than found by id, since findChildViewById
      // does not examine the root itself. A root of another class throws a ClassCastException at
      // this line, before the last lookup runs.
      NestedScrollView scrollView = (NestedScrollView) rootView;

      id = R.id.terms_of_use_agree_text_frameLayout;
      LinearLayout termsOfUseAgreeTextFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (termsOfUseAgreeTextFrameLayout == null) {
        break missingId;
      }

      // scrollView fills both the rootView and the scrollView parameters. Many arguments share the
      // TextView or LinearLayout type, so a swapped pair would still compile; keep this list in
      // parameter order.
      return new UserBirthdayRegistrationBinding(scrollView, backButton,
          backButtonLinearLayout, birthdayCouponExplainTextView,
          birthdayCouponTermsOfUseTextTextView, birthdayCouponTermsOfUseTitleTextView,
          birthdayImageFrameLayout, birthdayImageIndicatorLinearLayout, birthdayImageView,
          birthdayInfo1TextView, birthdayInfo2TextView, birthdayLabelLinearLayout,
          circularProgressIndicator, confirmationLinearLayout, confirmationTitleTextView,
          dateOfBirthInputLinearLayout, dateOfBirthInputTitleTextView, doRegisterButton,
          registerConstraintLayout, registrationButtonLinearLayout, scrollView,
          termsOfUseAgreeTextFrameLayout);
    }
    // The missing id's full name, in package:type/entry form, is appended to the message; for a
    // missing back button it ends in id/back_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
