/*
 * Binds the item_image_stamp_rally layout, rooted at a ConstraintLayout, to five typed views: a
 * MaterialCardView, two ImageViews, a RelativeLayout and a TextView. inflate takes a parent and an
 * attach flag and always sends the inflated root through bind, so both entry points share one
 * validation path. bind checks the five ids in order and throws a NullPointerException naming the
 * first one it does not find.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import jp.gartador.rakuen.R;

public final class ItemImageStampRallyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView cvImageStampRally;

  @NonNull
  public final ImageView ivStampRally;

  @NonNull
  public final ImageView ivStampedStampRally;

  /**
   * Typed as RelativeLayout despite the ll prefix in its id; the view under ll_stamp_rally must be
   * a RelativeLayout, or bind fails with a ClassCastException.
   */
  @NonNull
  public final RelativeLayout llStampRally;

  @NonNull
  public final TextView tvTitleImageStampRally;

  private ItemImageStampRallyBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView cvImageStampRally, @NonNull ImageView ivStampRally,
      @NonNull ImageView ivStampedStampRally, @NonNull RelativeLayout llStampRally,
      @NonNull TextView tvTitleImageStampRally) {
    this.rootView = rootView;
    this.cvImageStampRally = cvImageStampRally;
    this.ivStampRally = ivStampRally;
    this.ivStampedStampRally = ivStampedStampRally;
    this.llStampRally = llStampRally;
    this.tvTitleImageStampRally = tvTitleImageStampRally;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemImageStampRallyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, even when not attached to, lets the inflater build layout params for the root;
    // attaching happens afterwards, by hand, and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_image_stamp_rally, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemImageStampRallyBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // For example, with cv_image_stamp_rally and iv_stamp_rally present but iv_stamped_stamp_rally
    // absent, id keeps R.id.iv_stamped_stamp_rally and the error names it.
    missingId: {
      id = R.id.cv_image_stamp_rally;
      MaterialCardView cvImageStampRally = ViewBindings.findChildViewById(rootView, id);
      if (cvImageStampRally == null) {
        break missingId;
      }

      id = R.id.iv_stamp_rally;
      ImageView ivStampRally = ViewBindings.findChildViewById(rootView, id);
      if (ivStampRally == null) {
        break missingId;
      }

      id = R.id.iv_stamped_stamp_rally;
      ImageView ivStampedStampRally = ViewBindings.findChildViewById(rootView, id);
      if (ivStampedStampRally == null) {
        break missingId;
      }

      id = R.id.ll_stamp_rally;
      RelativeLayout llStampRally = ViewBindings.findChildViewById(rootView, id);
      if (llStampRally == null) {
        break missingId;
      }

      id = R.id.tv_title_image_stamp_rally;
      TextView tvTitleImageStampRally = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleImageStampRally == null) {
        break missingId;
      }

      // ivStampRally and ivStampedStampRally share a type, so swapping them here would compile;
      // keep the constructor's parameter order.
      return new ItemImageStampRallyBinding((ConstraintLayout) rootView, cvImageStampRally,
          ivStampRally, ivStampedStampRally, llStampRally, tvTitleImageStampRally);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
