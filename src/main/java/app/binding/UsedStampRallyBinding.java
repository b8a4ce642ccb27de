/*
 * Binds the fragment_used_stamp_rally layout to fifteen typed descendant views plus its
 * NestedScrollView root. inflate produces the view tree and hands it to bind. bind finds the views
 * one by one by id, and only then casts the root and calls the private constructor. The first id
 * that cannot be found ends binding with a NullPointerException carrying its resource name.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.maps.MapView;

import jp.gartador.rakuen.R;

public final class UsedStampRallyBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to NestedScrollView; getRoot returns it unchanged.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ConstraintLayout clBenefitOverviewStampRally;

  @NonNull
  public final ConstraintLayout clUsedStampRally;

  @NonNull
  public final CoordinatorLayout clUsedStampRallyLineBottom;

  @NonNull
  public final CoordinatorLayout clUsedStampRallyLineTop;

  @NonNull
  public final ImageView ivArrowUsedStampRallyDuration;

  @NonNull
  public final ImageView ivUsedStampRally;

  @NonNull
  public final ImageView ivUsedStampRallyDuration;

  @NonNull
  public final MapView mapViewUsedStampRally;

  @NonNull
  public final RecyclerView rvStampListUsedSpotDetails;

  @NonNull
  public final TextView tvActionUsedStampRally;

  @NonNull
  public final TextView tvBenefitTitleUsedStampRallyDuration;

  @NonNull
  public final TextView tvDescriptionUsedStampRally;

  @NonNull
  public final TextView tvRouteGuideUsedStampRallyDuration;

  @NonNull
  public final TextView tvTitleUsedStampRallyDuration;

  @NonNull
  public final TextView tvUsedStampRallyTitle;

  /**
   * Private; bind is the only caller, and it passes views already checked for null, in field
   * order. Adding a view means extending the fields, this signature and the call in bind together.
   */
  private UsedStampRallyBinding(@NonNull NestedScrollView rootView,
      @NonNull ConstraintLayout clBenefitOverviewStampRally,
      @NonNull ConstraintLayout clUsedStampRally,
      @NonNull CoordinatorLayout clUsedStampRallyLineBottom,
      @NonNull CoordinatorLayout clUsedStampRallyLineTop,
      @NonNull ImageView ivArrowUsedStampRallyDuration, @NonNull ImageView ivUsedStampRally,
      @NonNull ImageView ivUsedStampRallyDuration, @NonNull MapView mapViewUsedStampRally,
      @NonNull RecyclerView rvStampListUsedSpotDetails,
      @NonNull TextView tvActionUsedStampRally,
      @NonNull TextView tvBenefitTitleUsedStampRallyDuration,
      @NonNull TextView tvDescriptionUsedStampRally,
      @NonNull TextView tvRouteGuideUsedStampRallyDuration,
      @NonNull TextView tvTitleUsedStampRallyDuration,
      @NonNull TextView tvUsedStampRallyTitle) {
    this.rootView = rootView;
    this.clBenefitOverviewStampRally = clBenefitOverviewStampRally;
    this.clUsedStampRally = clUsedStampRally;
    this.clUsedStampRallyLineBottom = clUsedStampRallyLineBottom;
    this.clUsedStampRallyLineTop = clUsedStampRallyLineTop;
    this.ivArrowUsedStampRallyDuration = ivArrowUsedStampRallyDuration;
    this.ivUsedStampRally = ivUsedStampRally;
    this.ivUsedStampRallyDuration = ivUsedStampRallyDuration;
    this.mapViewUsedStampRally = mapViewUsedStampRally;
    this.rvStampListUsedSpotDetails = rvStampListUsedSpotDetails;
    this.tvActionUsedStampRally = tvActionUsedStampRally;
    this.tvBenefitTitleUsedStampRallyDuration = tvBenefitTitleUsedStampRallyDuration;
    this.tvDescriptionUsedStampRally = tvDescriptionUsedStampRally;
    this.tvRouteGuideUsedStampRallyDuration = tvRouteGuideUsedStampRallyDuration;
    this.tvTitleUsedStampRallyDuration = tvTitleUsedStampRallyDuration;
    this.tvUsedStampRallyTitle = tvUsedStampRallyTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static UsedStampRallyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the layout root; parent, if given, only
    // supplies LayoutParams.
    View root = inflater.inflate(R.layout.fragment_used_stamp_rally, parent, false);
    // A true attachToParent needs a non-null parent. The root is added before bind runs, so it
    // remains in parent even if bind then throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UsedStampRallyBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // id is updated before each lookup, so a break leaves it at the missing one. Order decides
    // what is reported: with both iv_used_stamp_rally and tv_action_used_stamp_rally absent,
    // iv_used_stamp_rally (sixth) is named and the tenth lookup never runs.
    missingId: {
      id = R.id.cl_benefit_overview_stamp_rally;
      ConstraintLayout clBenefitOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
      if (clBenefitOverviewStampRally == null) {
        break missingId;
      }

      id = R.id.cl_used_stamp_rally;
      ConstraintLayout clUsedStampRally = ViewBindings.findChildViewById(rootView, id);
      if (clUsedStampRally == null) {
        break missingId;
      }

      id = R.id.cl_used_stamp_rally_line_bottom;
      // Both line ids are typed as CoordinatorLayout. A view of another class under either id
      // gives ClassCastException here, not the missing-view error.
      CoordinatorLayout clUsedStampRallyLineBottom = ViewBindings.findChildViewById(rootView, id);
      if (clUsedStampRallyLineBottom == null) {
        break missingId;
      }

      id = R.id.cl_used_stamp_rally_line_top;
      CoordinatorLayout clUsedStampRallyLineTop = ViewBindings.findChildViewById(rootView, id);
      if (clUsedStampRallyLineTop == null) {
        break missingId;
      }

      id = R.id.iv_arrow_used_stamp_rally_duration;
      ImageView ivArrowUsedStampRallyDuration = ViewBindings.findChildViewById(rootView, id);
      if (ivArrowUsedStampRallyDuration == null) {
        break missingId;
      }

      id = R.id.iv_used_stamp_rally;
      ImageView ivUsedStampRally = ViewBindings.findChildViewById(rootView, id);
      if (ivUsedStampRally == null) {
        break missingId;
      }

      id = R.id.iv_used_stamp_rally_duration;
      ImageView ivUsedStampRallyDuration = ViewBindings.findChildViewById(rootView, id);
      if (ivUsedStampRallyDuration == null) {
        break missingId;
      }

      // The MapView is only located and stored; bind calls none of its methods.
      id = R.id.map_view_used_stamp_rally;
      MapView mapViewUsedStampRally = ViewBindings.findChildViewById(rootView, id);
      if (mapViewUsedStampRally == null) {
        break missingId;
      }

      id = R.id.rv_stamp_list_used_spot_details;
      // bind sets no adapter or layout manager on this RecyclerView; it is stored as found.
      RecyclerView rvStampListUsedSpotDetails = ViewBindings.findChildViewById(rootView, id);
      if (rvStampListUsedSpotDetails == null) {
        break missingId;
      }

      id = R.id.tv_action_used_stamp_rally;
      TextView tvActionUsedStampRally = ViewBindings.findChildViewById(rootView, id);
      if (tvActionUsedStampRally == null) {
        break missingId;
      }

      id = R.id.tv_benefit_title_used_stamp_rally_duration;
      TextView tvBenefitTitleUsedStampRallyDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvBenefitTitleUsedStampRallyDuration == null) {
        break missingId;
      }

      id = R.id.tv_description_used_stamp_rally;
      TextView tvDescriptionUsedStampRally = ViewBindings.findChildViewById(rootView, id);
      if (tvDescriptionUsedStampRally == null) {
        break missingId;
      }

      id = R.id.tv_route_guide_used_stamp_rally_duration;
      TextView tvRouteGuideUsedStampRallyDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvRouteGuideUsedStampRallyDuration == null) {
        break missingId;
      }

      id = R.id.tv_title_used_stamp_rally_duration;
      TextView tvTitleUsedStampRallyDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleUsedStampRallyDuration == null) {
        break missingId;
      }

      id = R.id.tv_used_stamp_rally_title;
      TextView tvUsedStampRallyTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUsedStampRallyTitle == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeed. The NestedScrollView cast comes last, so a
      // root of another type fails with ClassCastException after every lookup has run.
      return new UsedStampRallyBinding((NestedScrollView) rootView, clBenefitOverviewStampRally,
          clUsedStampRally, clUsedStampRallyLineBottom, clUsedStampRallyLineTop,
          ivArrowUsedStampRallyDuration, ivUsedStampRally, ivUsedStampRallyDuration,
          mapViewUsedStampRally, rvStampListUsedSpotDetails, tvActionUsedStampRally,
          tvBenefitTitleUsedStampRallyDuration, tvDescriptionUsedStampRally,
          tvRouteGuideUsedStampRallyDuration, tvTitleUsedStampRallyDuration,
          tvUsedStampRallyTitle);
    }
    // Resolves the stored id to a package:id/name string. A miss on tv_used_stamp_rally_title, the
    // final lookup, comes only after fourteen successes and yields a name ending in
    // id/tv_used_stamp_rally_title.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
