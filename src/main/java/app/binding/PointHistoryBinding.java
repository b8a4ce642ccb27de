/*
 * Wraps the nine child views of the fragment_point_history layout, including a TabLayout and a
 * ViewPager2, together with its ConstraintLayout root. Callers create it through inflate, passing
 * a parent and an attach flag, or hand an existing view to bind. bind resolves each ID in a fixed
 * order and throws on the first one it cannot find. Otherwise it builds an object whose fields are
 * final and non-null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import jp.gartador.rakuen.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PointHistoryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A second ConstraintLayout, held apart from rootView, which is private and reached through
   * getRoot.
   */
  @NonNull
  public final ConstraintLayout contentInformationPoint;

  @NonNull
  public final ImageView ivReload;

  /**
   * Only stored alongside vpPoints; nothing in this class connects the tabs to the pager pages.
   */
  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView tvAlphabetPBalance;

  @NonNull
  public final TextView tvBalance;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvNumberOfBalance;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final ViewPager2 vpPoints;

  private PointHistoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout contentInformationPoint, @NonNull ImageView ivReload,
      @NonNull TabLayout tabLayout, @NonNull TextView tvAlphabetPBalance,
      @NonNull TextView tvBalance, @NonNull TextView tvDate, @NonNull TextView tvNumberOfBalance,
      @NonNull TextView tvTitle, @NonNull ViewPager2 vpPoints) {
    this.rootView = rootView;
    this.contentInformationPoint = contentInformationPoint;
    this.ivReload = ivReload;
    this.tabLayout = tabLayout;
    this.tvAlphabetPBalance = tvAlphabetPBalance;
    this.tvBalance = tvBalance;
    this.tvDate = tvDate;
    this.tvNumberOfBalance = tvNumberOfBalance;
    this.tvTitle = tvTitle;
    this.vpPoints = vpPoints;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PointHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false: parent only supplies LayoutParams here, and attaching happens through
    // addView, so root stays the inflated view.
    View root = inflater.inflate(R.layout.fragment_point_history, parent, false);
    // Requires a non-null parent when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws, root is already attached to parent whenever attachToParent was true.
    return bind(root);
  }

  @NonNull
  public static PointHistoryBinding bind(@NonNull View rootView) {
    // Looks up every child view; the first missing one is reported by its ID.
    int id;
    // content_information_point is checked first and vp_points last; with both missing,
    // content_information_point is the one reported.
    missingId: {
      id = R.id.content_information_point;
      ConstraintLayout contentInformationPoint = ViewBindings.findChildViewById(rootView, id);
      if (contentInformationPoint == null) {
        break missingId;
      }

      id = R.id.iv_reload;
      ImageView ivReload = ViewBindings.findChildViewById(rootView, id);
      if (ivReload == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tv_alphabet_p_balance;
      TextView tvAlphabetPBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvAlphabetPBalance == null) {
        break missingId;
      }

      id = R.id.tv_balance;
      TextView tvBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvBalance == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_number_of_balance;
      TextView tvNumberOfBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvNumberOfBalance == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vp_points;
      ViewPager2 vpPoints = ViewBindings.findChildViewById(rootView, id);
      if (vpPoints == null) {
        break missingId;
      }

      // Requires the root itself to be a ConstraintLayout; otherwise this throws
      // ClassCastException.
      return new PointHistoryBinding((ConstraintLayout) rootView, contentInformationPoint, ivReload,
          tabLayout, tvAlphabetPBalance, tvBalance, tvDate, tvNumberOfBalance, tvTitle, vpPoints);
    }
    // getResourceName gives the full resource name, so the message identifies the view rather than
    // a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
