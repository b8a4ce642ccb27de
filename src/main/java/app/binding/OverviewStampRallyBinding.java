/*
 * Gives typed access to nineteen child views of the fragment_overview_stamp_rally layout, whose
 * root is a NestedScrollView. The views are a mix of TextViews, ImageViews, ConstraintLayouts and
 * CoordinatorLayouts, each held in a final public field. inflate creates the view tree and passes
 * its root to bind; bind can also be called on its own with a root inflated elsewhere. bind looks
 * up each child by id in a fixed order and constructs the object only after all of them are found,
 * so no instance ever has a null field.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.gartador.rakuen.R;

public final class OverviewStampRallyBinding implements ViewBinding {
    /**
     * Private root returned by getRoot. It is the view bind received, cast to NestedScrollView.
     */
    private final NestedScrollView rootView;

    /**
     * Public view fields are final and set once by the constructor. They refer to the views inside
     * rootView's tree, not copies, so changes made through them show up in that tree.
     */
    @NonNull
    public final TextView benefitOverviewStampRally;

    @NonNull
    public final TextView cautionOverviewStampRally;

    /**
     * The two ConstraintLayout fields and the two CoordinatorLayout fields are ViewGroups. bind
     * requires each of their ids to resolve to exactly that class or a subclass, or the assignment
     * throws ClassCastException.
     */
    @NonNull
    public final ConstraintLayout clBenefitOverviewStampRally;

    @NonNull
    public final ConstraintLayout clOverviewStampRally;

    @NonNull
    public final TextView descriptionOverviewStampRally;

    @NonNull
    public final CoordinatorLayout dividerBenefitOverviewStampRally;

    @NonNull
    public final CoordinatorLayout dividerOverviewStampRally;

    @NonNull
    public final TextView durationOverviewStampRally;

    /**
     * Four ImageView fields start here. Like the text fields they are required, so a layout
     * lacking any one of them cannot be bound.
     */
    @NonNull
    public final ImageView ivBenefitOverviewStampRally;

    @NonNull
    public final ImageView ivCompleted;

    @NonNull
    public final ImageView ivOverviewStampRally;

    @NonNull
    public final ImageView ivOverviewStampRallyBenefit;

    @NonNull
    public final TextView titleBenefitOverviewStampRally;

    @NonNull
    public final TextView titleCautionOverviewStampRally;

    @NonNull
    public final TextView titleDescriptionOverviewStampRally;

    @NonNull
    public final TextView titleOverviewStampRally;

    @NonNull
    public final TextView tvDurationOverviewStampRally;

    @NonNull
    public final TextView tvDurationOverviewStampRallyValue;

    @NonNull
    public final TextView tvEventPeriodStampRally;

    /**
     * Takes the root plus the nineteen child views in bind's lookup order. It is private, so a
     * caller cannot assemble an instance from views that were never checked.
     */
    private OverviewStampRallyBinding(@NonNull NestedScrollView rootView,
            @NonNull TextView benefitOverviewStampRally, @NonNull TextView cautionOverviewStampRally,
            @NonNull ConstraintLayout clBenefitOverviewStampRally, @NonNull ConstraintLayout clOverviewStampRally,
            @NonNull TextView descriptionOverviewStampRally,
            @NonNull CoordinatorLayout dividerBenefitOverviewStampRally,
            @NonNull CoordinatorLayout dividerOverviewStampRally, @NonNull TextView durationOverviewStampRally,
            @NonNull ImageView ivBenefitOverviewStampRally, @NonNull ImageView ivCompleted,
            @NonNull ImageView ivOverviewStampRally, @NonNull ImageView ivOverviewStampRallyBenefit,
            @NonNull TextView titleBenefitOverviewStampRally, @NonNull TextView titleCautionOverviewStampRally,
            @NonNull TextView titleDescriptionOverviewStampRally, @NonNull TextView titleOverviewStampRally,
            @NonNull TextView tvDurationOverviewStampRally, @NonNull TextView tvDurationOverviewStampRallyValue,
            @NonNull TextView tvEventPeriodStampRally) {
        this.rootView = rootView;
        this.benefitOverviewStampRally = benefitOverviewStampRally;
        this.cautionOverviewStampRally = cautionOverviewStampRally;
        this.clBenefitOverviewStampRally = clBenefitOverviewStampRally;
        this.clOverviewStampRally = clOverviewStampRally;
        this.descriptionOverviewStampRally = descriptionOverviewStampRally;
        this.dividerBenefitOverviewStampRally = dividerBenefitOverviewStampRally;
        this.dividerOverviewStampRally = dividerOverviewStampRally;
        this.durationOverviewStampRally = durationOverviewStampRally;
        this.ivBenefitOverviewStampRally = ivBenefitOverviewStampRally;
        this.ivCompleted = ivCompleted;
        this.ivOverviewStampRally = ivOverviewStampRally;
        this.ivOverviewStampRallyBenefit = ivOverviewStampRallyBenefit;
        this.titleBenefitOverviewStampRally = titleBenefitOverviewStampRally;
        this.titleCautionOverviewStampRally = titleCautionOverviewStampRally;
        this.titleDescriptionOverviewStampRally = titleDescriptionOverviewStampRally;
        this.titleOverviewStampRally = titleOverviewStampRally;
        this.tvDurationOverviewStampRally = tvDurationOverviewStampRally;
        this.tvDurationOverviewStampRallyValue = tvDurationOverviewStampRallyValue;
        this.tvEventPeriodStampRally = tvEventPeriodStampRally;
    }

    /**
     * Uses a covariant return type, so callers get the NestedScrollView without casting the View
     * that the ViewBinding interface declares.
     */
    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    /**
     * Entry point for callers that do not yet have a view. parent may be null only when
     * attachToParent is false, since addView is called on it otherwise.
     */
    @NonNull
    public static OverviewStampRallyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with attachToRoot false lets parent produce layout params for the root,
        // while the inflater still returns the new root rather than parent.
        View root = inflater.inflate(R.layout.fragment_overview_stamp_rally, parent, false);
        if (attachToParent) {
            // Added only after inflation so that the binding wraps the layout root; the parent
            // then holds the view in its child list.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any root whose descendants carry these ids, with the search starting at the root's
     * direct children. A root that is not a NestedScrollView fails at the final cast even when
     * every child is found.
     */
    @NonNull
    public static OverviewStampRallyBinding bind(@NonNull View rootView) {
        // Looks up each required child in turn; the first missing id is reported by name.
        int id;
        // The break statements leave this block early. Falling out of it means a lookup failed,
        // while success leaves through the return inside.
        missingId: {
            // Trace: if every lookup up to divider_overview_stamp_rally succeeds and
            // duration_overview_stamp_rally returns null, id equals
            // R.id.duration_overview_stamp_rally at the break. The exception then names that
            // entry, and later ids are never searched.
            id = R.id.benefit_overview_stamp_rally;
            TextView benefitOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (benefitOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.caution_overview_stamp_rally;
            TextView cautionOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (cautionOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.cl_benefit_overview_stamp_rally;
            ConstraintLayout clBenefitOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (clBenefitOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.cl_overview_stamp_rally;
            ConstraintLayout clOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (clOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.description_overview_stamp_rally;
            TextView descriptionOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (descriptionOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.divider_benefit_overview_stamp_rally;
            CoordinatorLayout dividerBenefitOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (dividerBenefitOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.divider_overview_stamp_rally;
            CoordinatorLayout dividerOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (dividerOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.duration_overview_stamp_rally;
            TextView durationOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (durationOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.iv_benefit_overview_stamp_rally;
            ImageView ivBenefitOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (ivBenefitOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.iv_completed;
            ImageView ivCompleted = ViewBindings.findChildViewById(rootView, id);
            if (ivCompleted == null) {
                break missingId;
            }

            id = R.id.iv_overview_stamp_rally;
            ImageView ivOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (ivOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.iv_overview_stamp_rally_benefit;
            ImageView ivOverviewStampRallyBenefit = ViewBindings.findChildViewById(rootView, id);
            if (ivOverviewStampRallyBenefit == null) {
                break missingId;
            }

            id = R.id.title_benefit_overview_stamp_rally;
            TextView titleBenefitOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (titleBenefitOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.title_caution_overview_stamp_rally;
            TextView titleCautionOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (titleCautionOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.title_description_overview_stamp_rally;
            TextView titleDescriptionOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (titleDescriptionOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.title_overview_stamp_rally;
            TextView titleOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (titleOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.tv_duration_overview_stamp_rally;
            TextView tvDurationOverviewStampRally = ViewBindings.findChildViewById(rootView, id);
            if (tvDurationOverviewStampRally == null) {
                break missingId;
            }

            id = R.id.tv_duration_overview_stamp_rally_value;
            TextView tvDurationOverviewStampRallyValue = ViewBindings.findChildViewById(rootView, id);
            if (tvDurationOverviewStampRallyValue == null) {
                break missingId;
            }

            id = R.id.tv_event_period_stamp_rally;
            TextView tvEventPeriodStampRally = ViewBindings.findChildViewById(rootView, id);
            if (tvEventPeriodStampRally == null) {
                break missingId;
            }

            // Reached only after all nineteen lookups returned views. The arguments go to the
            // constructor in lookup order.
            return new OverviewStampRallyBinding((NestedScrollView) rootView, benefitOverviewStampRally,
                    cautionOverviewStampRally, clBenefitOverviewStampRally, clOverviewStampRally,
                    descriptionOverviewStampRally, dividerBenefitOverviewStampRally, dividerOverviewStampRally,
                    durationOverviewStampRally, ivBenefitOverviewStampRally, ivCompleted, ivOverviewStampRally,
                    ivOverviewStampRallyBenefit, titleBenefitOverviewStampRally, titleCautionOverviewStampRally,
                    titleDescriptionOverviewStampRally, titleOverviewStampRally, tvDurationOverviewStampRally,
                    tvDurationOverviewStampRallyValue, tvEventPeriodStampRally);
        }
        // Resolves the failed id to its resource name in package:type/entry form, so the message
        // names the view rather than a raw number. This requires rootView's Resources to know the
        // id.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown as a NullPointerException with the name attached. Nothing is returned, so a
        // caller cannot hold a half-built binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
