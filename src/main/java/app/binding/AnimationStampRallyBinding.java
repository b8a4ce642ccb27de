/*
 * Binds the fragment_animation_stamp_rally layout, rooted at a ConstraintLayout, to ten typed view
 * fields. The one-argument inflate delegates to the three-argument one with no parent; that method
 * inflates the layout and passes its root to bind. bind finds the children one by one, in the
 * order the fields are declared, and breaks out of a labeled block at the first id that is absent.
 * The shared id variable carries that failing id to the exception message. Because the constructor
 * runs only after every lookup succeeds, an instance never holds a missing view.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import jp.gartador.rakuen.R;

public final class AnimationStampRallyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as CardView even though the id reads animation_popup_relativeLayout; the view under
   * that id must be a CardView or a subclass, otherwise the assignment in bind throws a
   * ClassCastException.
   */
  @NonNull
  public final CardView animationPopupRelativeLayout;

  @NonNull
  public final LottieAnimationView animationView;

  @NonNull
  public final FrameLayout frameAnimationStampRally;

  @NonNull
  public final ImageView imgCloseAnimationPopup;

  @NonNull
  public final LinearLayout pointPopupLinerLayout;

  @NonNull
  public final LinearLayout pointTitlePopupLinerLayout;

  @NonNull
  public final TextView tvButtonAnimationStampRally;

  @NonNull
  public final TextView tvTitleAnimationStampRally;

  @NonNull
  public final TextView txtCompleteMessage;

  @NonNull
  public final TextView txtPointPopup;

  /**
   * Private, so bind is the only way to get an instance, and its lookups are the only guard for
   * the non-null annotations.
   */
  private AnimationStampRallyBinding(@NonNull ConstraintLayout rootView,
      @NonNull CardView animationPopupRelativeLayout, @NonNull LottieAnimationView animationView,
      @NonNull FrameLayout frameAnimationStampRally, @NonNull ImageView imgCloseAnimationPopup,
      @NonNull LinearLayout pointPopupLinerLayout,
      @NonNull LinearLayout pointTitlePopupLinerLayout,
      @NonNull TextView tvButtonAnimationStampRally, @NonNull TextView tvTitleAnimationStampRally,
      @NonNull TextView txtCompleteMessage, @NonNull TextView txtPointPopup) {
    this.rootView = rootView;
    this.animationPopupRelativeLayout = animationPopupRelativeLayout;
    this.animationView = animationView;
    this.frameAnimationStampRally = frameAnimationStampRally;
    this.imgCloseAnimationPopup = imgCloseAnimationPopup;
    this.pointPopupLinerLayout = pointPopupLinerLayout;
    this.pointTitlePopupLinerLayout = pointTitlePopupLinerLayout;
    this.tvButtonAnimationStampRally = tvButtonAnimationStampRally;
    this.tvTitleAnimationStampRally = tvTitleAnimationStampRally;
    this.txtCompleteMessage = txtCompleteMessage;
    this.txtPointPopup = txtPointPopup;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AnimationStampRallyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnimationStampRallyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, since bind needs the layout's own
    // root, which LayoutInflater would not return if it attached to the parent.
    View root = inflater.inflate(R.layout.fragment_animation_stamp_rally, parent, false);
    // A true flag requires a non-null parent; otherwise addView is called on null and throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnimationStampRallyBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // If the first nine lookups succeed and txt_point_popup is absent, id ends as
    // R.id.txt_point_popup, control jumps past the return, and the message names that id.
    missingId: {
      id = R.id.animation_popup_relativeLayout;
      // The lookup result is cast to CardView on assignment, so a view of another class under this
      // id throws a ClassCastException rather than reaching the null check.
      CardView animationPopupRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (animationPopupRelativeLayout == null) {
        break missingId;
      }

      id = R.id.animationView;
      LottieAnimationView animationView = ViewBindings.findChildViewById(rootView, id);
      if (animationView == null) {
        break missingId;
      }

      id = R.id.frame_animation_stamp_rally;
      FrameLayout frameAnimationStampRally = ViewBindings.findChildViewById(rootView, id);
      if (frameAnimationStampRally == null) {
        break missingId;
      }

      id = R.id.img_close_animation_popup;
      ImageView imgCloseAnimationPopup = ViewBindings.findChildViewById(rootView, id);
      if (imgCloseAnimationPopup == null) {
        break missingId;
      }

      id = R.id.point_popup_linerLayout;
      LinearLayout pointPopupLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (pointPopupLinerLayout == null) {
        break missingId;
      }

      id = R.id.point_title_popup_linerLayout;
      LinearLayout pointTitlePopupLinerLayout = ViewBindings.findChildViewById(rootView, id);
      if (pointTitlePopupLinerLayout == null) {
        break missingId;
      }

      id = R.id.tv_button_animation_stamp_rally;
      TextView tvButtonAnimationStampRally = ViewBindings.findChildViewById(rootView, id);
      if (tvButtonAnimationStampRally == null) {
        break missingId;
      }

      id = R.id.tv_title_animation_stamp_rally;
      TextView tvTitleAnimationStampRally = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleAnimationStampRally == null) {
        break missingId;
      }

      id = R.id.txt_complete_message;
      TextView txtCompleteMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtCompleteMessage == null) {
        break missingId;
      }

      id = R.id.txt_point_popup;
      TextView txtPointPopup = ViewBindings.findChildViewById(rootView, id);
      if (txtPointPopup == null) {
        break missingId;
      }

      // Reached once all ten views are found; casting rootView to ConstraintLayout can still throw
      // a ClassCastException if bind was given a root of another class.
      return new AnimationStampRallyBinding((ConstraintLayout) rootView, animationPopupRelativeLayout,
          animationView, frameAnimationStampRally, imgCloseAnimationPopup, pointPopupLinerLayout,
          pointTitlePopupLinerLayout, tvButtonAnimationStampRally, tvTitleAnimationStampRally,
          txtCompleteMessage, txtPointPopup);
    }
    // Resolves the numeric id to its resource name, so the exception says which view is missing
    // instead of showing an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
