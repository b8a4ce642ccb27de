/*
 * Holds typed references to the thirteen child views of the fragment_amount_success layout, whose
 * root is a NestedScrollView, so callers reach them without their own findViewById calls. A caller
 * either passes an already inflated tree to bind, or calls inflate, which inflates the layout and
 * then hands the new root to bind. bind looks up each child by id in a fixed order and calls the
 * private constructor only once all thirteen are found, so every public field of a returned
 * instance is non-null. A missing child stops the lookups and raises a NullPointerException that
 * names that child's resource id.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import jp.gartador.rakuen.R;

public final class AmountSuccessBinding implements ViewBinding {
  /**
   * Root of the inflated tree, private and reached through getRoot; bind casts the given view to
   * NestedScrollView, so a root of any other class fails there with a ClassCastException.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout animationLinerlayout;

  /**
   * Found by the id animationView; AnimationStampRallyBinding looks up the same id, but each
   * binding searches only the subtree under its own root.
   */
  @NonNull
  public final LottieAnimationView animationView;

  @NonNull
  public final CardView cvSuccess;

  @NonNull
  public final LinearLayout dateAnimationLinerlayout;

  @NonNull
  public final ImageView imgAnimation;

  @NonNull
  public final TextView moveHomeSuccess;

  @NonNull
  public final LinearLayout pointAnimationSuccessLinerlayout;

  /**
   * Looked up by the id succes_linerLayout, whose spelling differs from this field's name, so
   * searching the layout for the field name will not find it.
   */
  @NonNull
  public final LinearLayout successLinerlayout;

  @NonNull
  public final TextView txtDateAnimation;

  @NonNull
  public final TextView txtPointAni;

  @NonNull
  public final TextView txtShopNameSuccess;

  @NonNull
  public final TextView txtSubPointAni;

  @NonNull
  public final TextView txtTitlePointAni;

  /**
   * Only bind calls this, after every lookup has returned a view, which is what backs the non-null
   * annotations on the fields.
   */
  private AmountSuccessBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout animationLinerlayout, @NonNull LottieAnimationView animationView,
      @NonNull CardView cvSuccess, @NonNull LinearLayout dateAnimationLinerlayout,
      @NonNull ImageView imgAnimation, @NonNull TextView moveHomeSuccess,
      @NonNull LinearLayout pointAnimationSuccessLinerlayout,
      @NonNull LinearLayout successLinerlayout, @NonNull TextView txtDateAnimation,
      @NonNull TextView txtPointAni, @NonNull TextView txtShopNameSuccess,
      @NonNull TextView txtSubPointAni, @NonNull TextView txtTitlePointAni) {
    this.rootView = rootView;
    this.animationLinerlayout = animationLinerlayout;
    this.animationView = animationView;
    this.cvSuccess = cvSuccess;
    this.dateAnimationLinerlayout = dateAnimationLinerlayout;
    this.imgAnimation = imgAnimation;
    this.moveHomeSuccess = moveHomeSuccess;
    this.pointAnimationSuccessLinerlayout = pointAnimationSuccessLinerlayout;
    this.successLinerlayout = successLinerlayout;
    this.txtDateAnimation = txtDateAnimation;
    this.txtPointAni = txtPointAni;
    this.txtShopNameSuccess = txtShopNameSuccess;
    this.txtSubPointAni = txtSubPointAni;
    this.txtTitlePointAni = txtTitlePointAni;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AmountSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false because with true LayoutInflater returns the parent instead of the new
    // layout root, and bind must receive the layout root; the parent is still passed so the root
    // gets layout params suited to that parent's type.
    View root = inflater.inflate(R.layout.fragment_amount_success, parent, false);
    // The attach is done by hand; passing true with a null parent reaches addView on null and
    // throws a NullPointerException, so attaching needs a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AmountSuccessBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each step stores the id before its lookup, so after a break id still names the view that was
    // not found. For example, if animationView exists but cv_success does not, id holds
    // R.id.cv_success and the later checks never run.
    missingId: {
      id = R.id.animation_linerLayout;
      // findChildViewById searches the root's descendants, not the root itself. Its generic result
      // is cast to the declared type on assignment, so a view of another class under this id
      // throws a ClassCastException instead of taking the break.
      LinearLayout animationLinerlayout = ViewBindings.findChildViewById(rootView, id);
      if (animationLinerlayout == null) {
        break missingId;
      }

      id = R.id.animationView;
      LottieAnimationView animationView = ViewBindings.findChildViewById(rootView, id);
      if (animationView == null) {
        break missingId;
      }

      id = R.id.cv_success;
      CardView cvSuccess = ViewBindings.findChildViewById(rootView, id);
      if (cvSuccess == null) {
        break missingId;
      }

      id = R.id.date_animation_linerLayout;
      LinearLayout dateAnimationLinerlayout = ViewBindings.findChildViewById(rootView, id);
      if (dateAnimationLinerlayout == null) {
        break missingId;
      }

      id = R.id.img_animation;
      ImageView imgAnimation = ViewBindings.findChildViewById(rootView, id);
      if (imgAnimation == null) {
        break missingId;
      }

      id = R.id.move_home_success;
      TextView moveHomeSuccess = ViewBindings.findChildViewById(rootView, id);
      if (moveHomeSuccess == null) {
        break missingId;
      }

      id = R.id.point_animation_success_linerLayout;
      LinearLayout pointAnimationSuccessLinerlayout = ViewBindings.findChildViewById(rootView, id);
      if (pointAnimationSuccessLinerlayout == null) {
        break missingId;
      }

      id = R.id.succes_linerLayout;
      LinearLayout successLinerlayout = ViewBindings.findChildViewById(rootView, id);
      if (successLinerlayout == null) {
        break missingId;
      }

      id = R.id.txt_date_animation;
      TextView txtDateAnimation = ViewBindings.findChildViewById(rootView, id);
      if (txtDateAnimation == null) {
        break missingId;
      }

      id = R.id.txt_point_ani;
      TextView txtPointAni = ViewBindings.findChildViewById(rootView, id);
      if (txtPointAni == null) {
        break missingId;
      }

      id = R.id.txt_shop_name_success;
      TextView txtShopNameSuccess = ViewBindings.findChildViewById(rootView, id);
      if (txtShopNameSuccess == null) {
        break missingId;
      }

      id = R.id.txt_sub_point_ani;
      TextView txtSubPointAni = ViewBindings.findChildViewById(rootView, id);
      if (txtSubPointAni == null) {
        break missingId;
      }

      id = R.id.txt_title_point_ani;
      TextView txtTitlePointAni = ViewBindings.findChildViewById(rootView, id);
      if (txtTitlePointAni == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed; the cast to NestedScrollView is the last
      // check made.
      return new AmountSuccessBinding((NestedScrollView) rootView, animationLinerlayout,
          animationView, cvSuccess, dateAnimationLinerlayout, imgAnimation, moveHomeSuccess,
          pointAnimationSuccessLinerlayout, successLinerlayout, txtDateAnimation, txtPointAni,
          txtShopNameSuccess, txtSubPointAni, txtTitlePointAni);
    }
    // getResourceName turns the numeric id into its full name, in package:type/entry form, so the
    // message names the view rather than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
