/*
 * Gives typed access to the seven required views of one item_list_stamp_rally row under a
 * ConstraintLayout root: a card, an image, a RelativeLayout and four TextViews. inflate builds the
 * row and passes it to bind, which finds each view by ID in a fixed order. bind either returns a
 * binding holding all seven or throws an exception naming the first ID it could not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.gartador.rakuen.R;

/**
 * The constructor is private, so instances can be made only through bind, and each one holds views
 * already checked to be present.
 */
public final class ItemListStampRallyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardView stampRallyCard;

  @NonNull
  public final ImageView stampImage;

  /**
   * Bound from rl_period_stamp_list. Field names differ from their IDs, so trace a view to the
   * layout by its R.id value, not the field name.
   */
  @NonNull
  public final RelativeLayout periodLayout;

  @NonNull
  public final TextView dateTimeText;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView periodText;

  @NonNull
  public final TextView titleText;

  private ItemListStampRallyBinding(@NonNull ConstraintLayout rootView,
      @NonNull CardView stampRallyCard, @NonNull ImageView stampImage,
      @NonNull RelativeLayout periodLayout, @NonNull TextView dateTimeText,
      @NonNull TextView descriptionText, @NonNull TextView periodText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.stampRallyCard = stampRallyCard;
    this.stampImage = stampImage;
    this.periodLayout = periodLayout;
    this.dateTimeText = dateTimeText;
    this.descriptionText = descriptionText;
    this.periodText = periodText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemListStampRallyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, the row is returned unattached. With true, parent must be
    // non-null for the addView call below.
    View root = inflater.inflate(R.layout.item_list_stamp_rally, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemListStampRallyBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run from the card first to the title last. If both iv_stamp_list and
      // tv_title_stamp_list are missing, the message names iv_stamp_list, the earlier one.
      id = R.id.cv_stamp_rally_list;
      CardView stampRallyCard = ViewBindings.findChildViewById(rootView, id);
      if (stampRallyCard == null) {
        break missingId;
      }

      id = R.id.iv_stamp_list;
      ImageView stampImage = ViewBindings.findChildViewById(rootView, id);
      if (stampImage == null) {
        break missingId;
      }

      id = R.id.rl_period_stamp_list;
      RelativeLayout periodLayout = ViewBindings.findChildViewById(rootView, id);
      if (periodLayout == null) {
        break missingId;
      }

      id = R.id.tv_date_time_stamp_list;
      TextView dateTimeText = ViewBindings.findChildViewById(rootView, id);
      if (dateTimeText == null) {
        break missingId;
      }

      id = R.id.tv_description_stamp_list;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.tv_period_stamp_list;
      TextView periodText = ViewBindings.findChildViewById(rootView, id);
      if (periodText == null) {
        break missingId;
      }

      id = R.id.tv_title_stamp_list;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Arguments follow the constructor's order. Four of them are TextViews, so swapping two
      // still compiles and binds the wrong text.
      return new ItemListStampRallyBinding((ConstraintLayout) rootView, stampRallyCard, stampImage,
          periodLayout, dateTimeText, descriptionText, periodText, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
