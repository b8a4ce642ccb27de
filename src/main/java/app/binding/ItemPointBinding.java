/*
 * Gives typed access to the thirteen required views of the item_point layout under a
 * ConstraintLayout root. inflate builds the view tree and passes it to bind, which looks up each
 * view by ID in a fixed order and passes all of them to the private constructor in one call. If
 * any lookup returns null, bind stops there and throws a NullPointerException naming that ID. A
 * binding therefore only ever exists with every field set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.divider.MaterialDivider;

import jp.gartador.rakuen.R;

public final class ItemPointBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * pointCard and membershipCard are both CardView, bound from cv_point and cv_point_membership.
   * The type check cannot tell them apart, so only the ID keeps them straight.
   */
  @NonNull
  public final CardView pointCard;

  @NonNull
  public final CardView membershipCard;

  @NonNull
  public final MaterialDivider bottomDivider;

  /**
   * Bound from edtCardName and typed TextView, so any TextView subclass under that ID passes the
   * lookup. Only TextView methods are reachable through this field without a further cast.
   */
  @NonNull
  public final TextView cardNameText;

  @NonNull
  public final FrameLayout inputNameFrame;

  @NonNull
  public final ImageView cardImage;

  @NonNull
  public final ImageView pointImage;

  @NonNull
  public final TextView alphabetPText;

  @NonNull
  public final TextView createdDateText;

  @NonNull
  public final TextView expiredDateText;

  @NonNull
  public final TextView havePointText;

  @NonNull
  public final TextView numberOfPointText;

  @NonNull
  public final TextView senderText;

  /**
   * The fourteen parameters, root included, are positional, and seven are TextViews. The order
   * here and in the call in bind must stay the same.
   */
  private ItemPointBinding(@NonNull ConstraintLayout rootView, @NonNull CardView pointCard,
      @NonNull CardView membershipCard, @NonNull MaterialDivider bottomDivider,
      @NonNull TextView cardNameText, @NonNull FrameLayout inputNameFrame,
      @NonNull ImageView cardImage, @NonNull ImageView pointImage,
      @NonNull TextView alphabetPText, @NonNull TextView createdDateText,
      @NonNull TextView expiredDateText, @NonNull TextView havePointText,
      @NonNull TextView numberOfPointText, @NonNull TextView senderText) {
    this.rootView = rootView;
    this.pointCard = pointCard;
    this.membershipCard = membershipCard;
    this.bottomDivider = bottomDivider;
    this.cardNameText = cardNameText;
    this.inputNameFrame = inputNameFrame;
    this.cardImage = cardImage;
    this.pointImage = pointImage;
    this.alphabetPText = alphabetPText;
    this.createdDateText = createdDateText;
    this.expiredDateText = expiredDateText;
    this.havePointText = havePointText;
    this.numberOfPointText = numberOfPointText;
    this.senderText = senderText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPointBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached. When attachToParent is true, addView then needs a
    // non-null parent, and bind runs after it, so a failed bind leaves the view attached.
    View root = inflater.inflate(R.layout.item_point, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPointBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the ID of the latest lookup. A null result breaks out of this block, skipping the
    // constructor call and reaching the throw with id naming the missing view.
    missingId: {
      id = R.id.cv_point;
      CardView pointCard = ViewBindings.findChildViewById(rootView, id);
      if (pointCard == null) {
        break missingId;
      }

      id = R.id.cv_point_membership;
      CardView membershipCard = ViewBindings.findChildViewById(rootView, id);
      if (membershipCard == null) {
        break missingId;
      }

      id = R.id.divider_bottom_point;
      MaterialDivider bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      // For example, if cv_point, cv_point_membership and divider_bottom_point are found but
      // edtCardName is absent, the break fires here and the message ends with the resource name of
      // edtCardName.
      id = R.id.edtCardName;
      TextView cardNameText = ViewBindings.findChildViewById(rootView, id);
      if (cardNameText == null) {
        break missingId;
      }

      id = R.id.frame_input_name;
      FrameLayout inputNameFrame = ViewBindings.findChildViewById(rootView, id);
      if (inputNameFrame == null) {
        break missingId;
      }

      id = R.id.image_card;
      ImageView cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.iv_point;
      ImageView pointImage = ViewBindings.findChildViewById(rootView, id);
      if (pointImage == null) {
        break missingId;
      }

      id = R.id.tv_alphabet_p;
      TextView alphabetPText = ViewBindings.findChildViewById(rootView, id);
      if (alphabetPText == null) {
        break missingId;
      }

      id = R.id.tv_date_of_created;
      TextView createdDateText = ViewBindings.findChildViewById(rootView, id);
      if (createdDateText == null) {
        break missingId;
      }

      id = R.id.tv_date_of_expired;
      TextView expiredDateText = ViewBindings.findChildViewById(rootView, id);
      if (expiredDateText == null) {
        break missingId;
      }

      id = R.id.tv_have_point;
      TextView havePointText = ViewBindings.findChildViewById(rootView, id);
      if (havePointText == null) {
        break missingId;
      }

      id = R.id.tv_number_of_point;
      TextView numberOfPointText = ViewBindings.findChildViewById(rootView, id);
      if (numberOfPointText == null) {
        break missingId;
      }

      id = R.id.tv_sender;
      TextView senderText = ViewBindings.findChildViewById(rootView, id);
      if (senderText == null) {
        break missingId;
      }

      // Casting rootView to ConstraintLayout throws ClassCastException if the item_point root is
      // of another class.
      return new ItemPointBinding((ConstraintLayout) rootView, pointCard, membershipCard,
          bottomDivider, cardNameText, inputNameFrame, cardImage, pointImage, alphabetPText,
          createdDateText, expiredDateText, havePointText, numberOfPointText, senderText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
