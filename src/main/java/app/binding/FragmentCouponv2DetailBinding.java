/*
 * Gives typed access to the thirty-eight required child views of the fragment_couponv2_detail
 * layout under a ConstraintLayout root. inflate builds the view tree and passes it to bind, which
 * looks up each child by ID in the fixed order written there. Once every lookup succeeds, bind
 * passes all of them to the private constructor in one positional call. A binding therefore exists
 * only when every view was found, because the first missing one stops the lookups and is named in
 * a NullPointerException. The fields are final and set once, so a binding stays tied to the one
 * view tree it was made from.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import jp.gartador.rakuen.R;

public final class FragmentCouponv2DetailBinding implements ViewBinding {
  /**
   * This is the layout's root itself, obtained by casting the view given to bind. It is never one
   * of the looked-up children.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Like every field here, it is public and final and holds the view found under the matching ID.
   * Callers can change the view's state but cannot swap the reference.
   */
  @NonNull
  public final LinearLayout activeContentView;

  @NonNull
  public final TextView attentionText;

  @NonNull
  public final MaterialDivider barcodeDivider;

  @NonNull
  public final ImageView barcodeImage;

  @NonNull
  public final TextView codeLabelText;

  @NonNull
  public final TextView codeText;

  /**
   * Bound from R.id.content and typed ScrollView. A view of another class under that ID makes bind
   * throw ClassCastException at its lookup.
   */
  @NonNull
  public final ScrollView content;

  @NonNull
  public final TextView contentText;

  @NonNull
  public final Button copyButton;

  @NonNull
  public final TextView couponCategoryText;

  @NonNull
  public final ImageView couponImage;

  @NonNull
  public final LinearLayout couponImageContainer;

  @NonNull
  public final MaterialDivider divider;

  @NonNull
  public final TextView expirationText;

  @NonNull
  public final ImageButton favoriteButton;

  @NonNull
  public final LinearLayout favoriteButtonContainer;

  @NonNull
  public final CircularProgressIndicator favoriteProgressBar;

  @NonNull
  public final ImageView qrcodeImage;

  @NonNull
  public final TextView requirementText;

  /**
   * Bound from R.id.space. The constructor takes it as mSpace and stores it here.
   */
  @NonNull
  public final Space space;

  /**
   * Each Space field from here to textEnd3Space takes its ID with the leading space moved to the
   * end; for example, spaceTextEnd2 becomes textEnd2Space.
   */
  @NonNull
  public final Space attentionTopSpace;

  @NonNull
  public final Space contentBottomSpace;

  @NonNull
  public final Space endSpace;

  @NonNull
  public final Space requirementTopSpace;

  @NonNull
  public final Space startSpace;

  @NonNull
  public final Space textEnd1Space;

  @NonNull
  public final Space textEnd2Space;

  @NonNull
  public final Space textEnd3Space;

  @NonNull
  public final TextView timerLabelText;

  @NonNull
  public final TextView timerText;

  @NonNull
  public final TextView titleAttentionText;

  @NonNull
  public final TextView titleContentText;

  @NonNull
  public final TextView titleRequirementText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final Button useButton;

  /**
   * The three used views are looked up last in bind. A layout missing one of them is reported only
   * if every earlier view was found.
   */
  @NonNull
  public final ConstraintLayout usedBarcodeConstraintView;

  @NonNull
  public final ConstraintLayout usedCouponCodeConstraintView;

  /**
   * The view under used_timer_constraint_view must be a LinearLayout or a subclass of it, or bind
   * throws ClassCastException.
   */
  @NonNull
  public final LinearLayout usedTimerConstraintView;

  /**
   * Takes thirty-nine views by position, root included. Many share a type (thirteen TextViews,
   * nine Spaces), so a swapped argument in bind compiles and binds the wrong view without any
   * error.
   */
  private FragmentCouponv2DetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout activeContentView, @NonNull TextView attentionText,
      @NonNull MaterialDivider barcodeDivider, @NonNull ImageView barcodeImage,
      @NonNull TextView codeLabelText, @NonNull TextView codeText, @NonNull ScrollView content,
      @NonNull TextView contentText, @NonNull Button copyButton,
      @NonNull TextView couponCategoryText, @NonNull ImageView couponImage,
      @NonNull LinearLayout couponImageContainer, @NonNull MaterialDivider divider,
      @NonNull TextView expirationText, @NonNull ImageButton favoriteButton,
      @NonNull LinearLayout favoriteButtonContainer,
      @NonNull CircularProgressIndicator favoriteProgressBar, @NonNull ImageView qrcodeImage,
      @NonNull TextView requirementText,
      @NonNull Space mSpace, @NonNull Space attentionTopSpace,
      @NonNull Space contentBottomSpace, @NonNull Space endSpace,
      @NonNull Space requirementTopSpace, @NonNull Space startSpace,
      @NonNull Space textEnd1Space, @NonNull Space textEnd2Space,
      @NonNull Space textEnd3Space, @NonNull TextView timerLabelText,
      @NonNull TextView timerText, @NonNull TextView titleAttentionText,
      @NonNull TextView titleContentText, @NonNull TextView titleRequirementText,
      @NonNull TextView titleText, @NonNull Button useButton,
      @NonNull ConstraintLayout usedBarcodeConstraintView,
      @NonNull ConstraintLayout usedCouponCodeConstraintView,
      @NonNull LinearLayout usedTimerConstraintView) {
    this.rootView = rootView;
    this.activeContentView = activeContentView;
    this.attentionText = attentionText;
    this.barcodeDivider = barcodeDivider;
    this.barcodeImage = barcodeImage;
    this.codeLabelText = codeLabelText;
    this.codeText = codeText;
    this.content = content;
    this.contentText = contentText;
    this.copyButton = copyButton;
    this.couponCategoryText = couponCategoryText;
    this.couponImage = couponImage;
    this.couponImageContainer = couponImageContainer;
    this.divider = divider;
    this.expirationText = expirationText;
    this.favoriteButton = favoriteButton;
    this.favoriteButtonContainer = favoriteButtonContainer;
    this.favoriteProgressBar = favoriteProgressBar;
    this.qrcodeImage = qrcodeImage;
    this.requirementText = requirementText;
    this.space = mSpace;
    this.attentionTopSpace = attentionTopSpace;
    this.contentBottomSpace = contentBottomSpace;
    this.endSpace = endSpace;
    this.requirementTopSpace = requirementTopSpace;
    this.startSpace = startSpace;
    this.textEnd1Space = textEnd1Space;
    this.textEnd2Space = textEnd2Space;
    this.textEnd3Space = textEnd3Space;
    this.timerLabelText = timerLabelText;
    this.timerText = timerText;
    this.titleAttentionText = titleAttentionText;
    this.titleContentText = titleContentText;
    this.titleRequirementText = titleRequirementText;
    this.titleText = titleText;
    this.useButton = useButton;
    this.usedBarcodeConstraintView = usedBarcodeConstraintView;
    this.usedCouponCodeConstraintView = usedCouponCodeConstraintView;
    this.usedTimerConstraintView = usedTimerConstraintView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same ConstraintLayout that was cast in bind. The override narrows ViewBinding's
    // View return type, so callers need no cast.
    return rootView;
  }

  @NonNull
  public static FragmentCouponv2DetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater only borrows parent's layout params. Attachment, when
    // asked for, happens in the next step, and it needs a non-null parent there, since addView on
    // null throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_couponv2_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing view throws with the root already attached to
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentCouponv2DetailBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last value survives the break; at the throw it is
    // the ID of the lookup that failed.
    int id;
    // Every lookup below breaks out of this block on null, and the binding is returned only when
    // none does. The code after the block therefore runs only for a missing view.
    missingId: {
      id = R.id.active_content_view;
      // findChildViewById searches the views under rootView, not rootView itself, and returns null
      // when no view carries the ID.
      LinearLayout activeContentView = ViewBindings.findChildViewById(rootView, id);
      if (activeContentView == null) {
        break missingId;
      }

      id = R.id.attention_text;
      TextView attentionText = ViewBindings.findChildViewById(rootView, id);
      if (attentionText == null) {
        break missingId;
      }

      id = R.id.barcode_divider;
      MaterialDivider barcodeDivider = ViewBindings.findChildViewById(rootView, id);
      if (barcodeDivider == null) {
        break missingId;
      }

      id = R.id.barcode_image;
      ImageView barcodeImage = ViewBindings.findChildViewById(rootView, id);
      if (barcodeImage == null) {
        break missingId;
      }

      id = R.id.code_label_text;
      TextView codeLabelText = ViewBindings.findChildViewById(rootView, id);
      if (codeLabelText == null) {
        break missingId;
      }

      id = R.id.code_text;
      TextView codeText = ViewBindings.findChildViewById(rootView, id);
      if (codeText == null) {
        break missingId;
      }

      id = R.id.content;
      ScrollView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.content_text;
      TextView contentText = ViewBindings.findChildViewById(rootView, id);
      if (contentText == null) {
        break missingId;
      }

      id = R.id.copy_button;
      Button copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.coupon_category_text;
      TextView couponCategoryText = ViewBindings.findChildViewById(rootView, id);
      if (couponCategoryText == null) {
        break missingId;
      }

      id = R.id.coupon_image;
      ImageView couponImage = ViewBindings.findChildViewById(rootView, id);
      if (couponImage == null) {
        break missingId;
      }

      id = R.id.coupon_image_container;
      LinearLayout couponImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (couponImageContainer == null) {
        break missingId;
      }

      id = R.id.divider;
      MaterialDivider divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.expiration_text;
      TextView expirationText = ViewBindings.findChildViewById(rootView, id);
      if (expirationText == null) {
        break missingId;
      }

      id = R.id.favorite_button;
      ImageButton favoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (favoriteButton == null) {
        break missingId;
      }

      id = R.id.favorite_button_container;
      LinearLayout favoriteButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (favoriteButtonContainer == null) {
        break missingId;
      }

      id = R.id.favorite_progressBar;
      // CircularProgressIndicator comes from Material Components. A plain ProgressBar under this
      // ID would fail the type check here with ClassCastException.
      CircularProgressIndicator favoriteProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (favoriteProgressBar == null) {
        break missingId;
      }

      id = R.id.qrcode_image;
      ImageView qrcodeImage = ViewBindings.findChildViewById(rootView, id);
      if (qrcodeImage == null) {
        break missingId;
      }

      id = R.id.requirement_text;
      TextView requirementText = ViewBindings.findChildViewById(rootView, id);
      if (requirementText == null) {
        break missingId;
      }

      // The Space lookups run one after another from here. Space draws nothing, yet each one is
      // still required, and its absence stops the bind.
      id = R.id.space;
      Space space = ViewBindings.findChildViewById(rootView, id);
      if (space == null) {
        break missingId;
      }

      id = R.id.spaceAttentionTop;
      Space attentionTopSpace = ViewBindings.findChildViewById(rootView, id);
      if (attentionTopSpace == null) {
        break missingId;
      }

      id = R.id.spaceContentBottom;
      Space contentBottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (contentBottomSpace == null) {
        break missingId;
      }

      id = R.id.spaceEnd;
      Space endSpace = ViewBindings.findChildViewById(rootView, id);
      if (endSpace == null) {
        break missingId;
      }

      id = R.id.spaceRequirementTop;
      Space requirementTopSpace = ViewBindings.findChildViewById(rootView, id);
      if (requirementTopSpace == null) {
        break missingId;
      }

      id = R.id.spaceStart;
      Space startSpace = ViewBindings.findChildViewById(rootView, id);
      if (startSpace == null) {
        break missingId;
      }

      id = R.id.spaceTextEnd1;
      Space textEnd1Space = ViewBindings.findChildViewById(rootView, id);
      if (textEnd1Space == null) {
        break missingId;
      }

      id = R.id.spaceTextEnd2;
      Space textEnd2Space = ViewBindings.findChildViewById(rootView, id);
      if (textEnd2Space == null) {
        break missingId;
      }

      id = R.id.spaceTextEnd3;
      Space textEnd3Space = ViewBindings.findChildViewById(rootView, id);
      if (textEnd3Space == null) {
        break missingId;
      }

      id = R.id.timer_label_text;
      TextView timerLabelText = ViewBindings.findChildViewById(rootView, id);
      if (timerLabelText == null) {
        break missingId;
      }

      id = R.id.timer_text;
      TextView timerText = ViewBindings.findChildViewById(rootView, id);
      if (timerText == null) {
        break missingId;
      }

      id = R.id.title_attention_text;
      TextView titleAttentionText = ViewBindings.findChildViewById(rootView, id);
      if (titleAttentionText == null) {
        break missingId;
      }

      id = R.id.title_content_text;
      TextView titleContentText = ViewBindings.findChildViewById(rootView, id);
      if (titleContentText == null) {
        break missingId;
      }

      id = R.id.title_requirement_text;
      TextView titleRequirementText = ViewBindings.findChildViewById(rootView, id);
      if (titleRequirementText == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // For example, if every view up to title_text is found but use_button is not, id equals
      // R.id.use_button when the break fires, and the exception names that resource.
      id = R.id.use_button;
      Button useButton = ViewBindings.findChildViewById(rootView, id);
      if (useButton == null) {
        break missingId;
      }

      id = R.id.used_barcode_constraint_view;
      ConstraintLayout usedBarcodeConstraintView = ViewBindings.findChildViewById(rootView, id);
      if (usedBarcodeConstraintView == null) {
        break missingId;
      }

      id = R.id.used_coupon_code_constraint_view;
      ConstraintLayout usedCouponCodeConstraintView = ViewBindings.findChildViewById(rootView, id);
      if (usedCouponCodeConstraintView == null) {
        break missingId;
      }

      id = R.id.used_timer_constraint_view;
      LinearLayout usedTimerConstraintView = ViewBindings.findChildViewById(rootView, id);
      if (usedTimerConstraintView == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter order one for one. The root cast
      // throws ClassCastException if the layout's top view is not a ConstraintLayout.
      return new FragmentCouponv2DetailBinding((ConstraintLayout) rootView, activeContentView,
          attentionText, barcodeDivider, barcodeImage, codeLabelText, codeText, content,
          contentText, copyButton, couponCategoryText, couponImage, couponImageContainer, divider,
          expirationText, favoriteButton, favoriteButtonContainer, favoriteProgressBar, qrcodeImage,
          requirementText, space, attentionTopSpace, contentBottomSpace, endSpace, 
          requirementTopSpace, startSpace, textEnd1Space,
          textEnd2Space, textEnd3Space, timerLabelText, timerText, titleAttentionText,
          titleContentText, titleRequirementText, titleText, useButton, usedBarcodeConstraintView,
          usedCouponCodeConstraintView, usedTimerConstraintView);
    }
    // getResourceName gives the full name in package:type/entry form. It throws
    // Resources.NotFoundException instead if the ID is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException carrying that name rather than as a null
    // field, so no binding ever holds a null reference.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
