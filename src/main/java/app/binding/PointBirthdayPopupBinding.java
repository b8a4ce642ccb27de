/*
 * Binds the fragment_point_birthday_popup layout, whose root is a ConstraintLayout, to eleven
 * typed child views: one ImageView, three LinearLayouts, a CardView and six TextViews. Callers
 * reach it through one of two inflate overloads or through bind directly, and every path ends in
 * bind. bind resolves each id in turn and builds the binding only when all eleven are present;
 * otherwise it throws a NullPointerException naming the missing id.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.gartador.rakuen.R;

public final class PointBirthdayPopupBinding implements ViewBinding {
    /**
     * Private root handed back by getRoot. It is set from the view bind received, cast to
     * ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView imgClosePointPopup;

    @NonNull
    public final LinearLayout pointPopupLinerLayout;

    /**
     * Field names with a trailing 1 map to separate ids ending in 1 or _1. Each is looked up on
     * its own, so both views of a pair must exist in the layout.
     */
    @NonNull
    public final LinearLayout pointPopupLinerLayout1;

    /**
     * Declared as CardView, so the view under point_popup_relativeLayout must be a CardView or the
     * assignment in bind throws ClassCastException.
     */
    @NonNull
    public final CardView pointPopupRelativeLayout;

    @NonNull
    public final LinearLayout pointTitlePopupLinerLayout;

    @NonNull
    public final TextView txtGot;

    @NonNull
    public final TextView txtGot1;

    @NonNull
    public final TextView txtGotTitle;

    @NonNull
    public final TextView txtGotTitle1;

    @NonNull
    public final TextView txtPointPopup;

    @NonNull
    public final TextView txtTitlePointPopup;

    /**
     * Private; bind is the only caller and passes the eleven children in lookup order.
     */
    private PointBirthdayPopupBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView imgClosePointPopup, @NonNull LinearLayout pointPopupLinerLayout,
            @NonNull LinearLayout pointPopupLinerLayout1, @NonNull CardView pointPopupRelativeLayout,
            @NonNull LinearLayout pointTitlePopupLinerLayout, @NonNull TextView txtGot, @NonNull TextView txtGot1,
            @NonNull TextView txtGotTitle, @NonNull TextView txtGotTitle1, @NonNull TextView txtPointPopup,
            @NonNull TextView txtTitlePointPopup) {
        this.rootView = rootView;
        this.imgClosePointPopup = imgClosePointPopup;
        this.pointPopupLinerLayout = pointPopupLinerLayout;
        this.pointPopupLinerLayout1 = pointPopupLinerLayout1;
        this.pointPopupRelativeLayout = pointPopupRelativeLayout;
        this.pointTitlePopupLinerLayout = pointTitlePopupLinerLayout;
        this.txtGot = txtGot;
        this.txtGot1 = txtGot1;
        this.txtGotTitle = txtGotTitle;
        this.txtGotTitle1 = txtGotTitle1;
        this.txtPointPopup = txtPointPopup;
        this.txtTitlePointPopup = txtTitlePointPopup;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Overload with no parent: the root gets no layout params from a parent and is never attached,
     * so the null-parent case cannot arise.
     */
    @NonNull
    public static PointBirthdayPopupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PointBirthdayPopupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so the inflater returns this layout's root. parent, when
        // non-null, only supplies layout params.
        View root = inflater.inflate(R.layout.fragment_point_birthday_popup, parent, false);
        if (attachToParent) {
            // Adding by hand needs a non-null parent. The one-argument overload never reaches this
            // branch because it passes false.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Accepts a root from any source. The search for each id starts at the root's children, and
     * the root must be a ConstraintLayout for the final cast to succeed.
     */
    @NonNull
    public static PointBirthdayPopupBinding bind(@NonNull View rootView) {
        // Looks up each required child in turn; the first missing id is reported by name.
        int id;
        missingId: {
            id = R.id.img_close_point_popup;
            ImageView imgClosePointPopup = ViewBindings.findChildViewById(rootView, id);
            if (imgClosePointPopup == null) {
                break missingId;
            }

            id = R.id.point_popup_linerLayout;
            LinearLayout pointPopupLinerLayout = ViewBindings.findChildViewById(rootView, id);
            if (pointPopupLinerLayout == null) {
                break missingId;
            }

            id = R.id.point_popup_linerLayout1;
            LinearLayout pointPopupLinerLayout1 = ViewBindings.findChildViewById(rootView, id);
            if (pointPopupLinerLayout1 == null) {
                break missingId;
            }

            id = R.id.point_popup_relativeLayout;
            CardView pointPopupRelativeLayout = ViewBindings.findChildViewById(rootView, id);
            if (pointPopupRelativeLayout == null) {
                break missingId;
            }

            id = R.id.point_title_popup_linerLayout;
            LinearLayout pointTitlePopupLinerLayout = ViewBindings.findChildViewById(rootView, id);
            if (pointTitlePopupLinerLayout == null) {
                break missingId;
            }

            // Trace: if the five lookups before this one succeed and txt_got is absent, id holds
            // R.id.txt_got at the break and the message reports that name. txt_got_1 and later ids
            // are not searched.
            id = R.id.txt_got;
            TextView txtGot = ViewBindings.findChildViewById(rootView, id);
            if (txtGot == null) {
                break missingId;
            }

            id = R.id.txt_got_1;
            TextView txtGot1 = ViewBindings.findChildViewById(rootView, id);
            if (txtGot1 == null) {
                break missingId;
            }

            id = R.id.txt_got_title;
            TextView txtGotTitle = ViewBindings.findChildViewById(rootView, id);
            if (txtGotTitle == null) {
                break missingId;
            }

            id = R.id.txt_got_title_1;
            TextView txtGotTitle1 = ViewBindings.findChildViewById(rootView, id);
            if (txtGotTitle1 == null) {
                break missingId;
            }

            id = R.id.txt_point_popup;
            TextView txtPointPopup = ViewBindings.findChildViewById(rootView, id);
            if (txtPointPopup == null) {
                break missingId;
            }

            id = R.id.txt_title_point_popup;
            TextView txtTitlePointPopup = ViewBindings.findChildViewById(rootView, id);
            if (txtTitlePointPopup == null) {
                break missingId;
            }

            // Reached only when all eleven lookups returned views.
            return new PointBirthdayPopupBinding((ConstraintLayout) rootView, imgClosePointPopup,
                    pointPopupLinerLayout, pointPopupLinerLayout1, pointPopupRelativeLayout,
                    pointTitlePopupLinerLayout, txtGot, txtGot1, txtGotTitle, txtGotTitle1, txtPointPopup,
                    txtTitlePointPopup);
        }
        // Runs only after a break. getResourceName turns the saved id into its package:type/entry
        // name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
