/*
 * Holds typed references to the views of the stamp-rally details dialog layout,
 * fragment_details_dialog_stamp_rally. Both inflate overloads end in bind. bind looks up the six
 * required children by ID in a fixed order and throws on the first one that is absent. Only when
 * all are found does the private constructor run, so every public field of a returned binding is
 * non-null. The layout root is kept privately and exposed through getRoot.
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

public final class DetailsDialogStampRallyBinding implements ViewBinding {
    @NonNull
    public final ImageView closePointPopupImage;
    @NonNull
    public final ImageView detailsImage;
    @NonNull
    public final TextView descriptionText;
    @NonNull
    public final CardView pointPopupCard;
    @NonNull
    public final LinearLayout pointPopupLayout;
    @NonNull
    private final ConstraintLayout root;
    @NonNull
    public final TextView titleText;

    private DetailsDialogStampRallyBinding(@NonNull ConstraintLayout root, @NonNull ImageView closePointPopupImage, @NonNull ImageView detailsImage, @NonNull LinearLayout pointPopupLayout, @NonNull CardView pointPopupCard, @NonNull TextView descriptionText, @NonNull TextView titleText) {
        this.root = root;
        this.closePointPopupImage = closePointPopupImage;
        this.detailsImage = detailsImage;
        this.pointPopupLayout = pointPopupLayout;
        this.pointPopupCard = pointPopupCard;
        this.descriptionText = descriptionText;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return this.root;
    }

    @NonNull
    public static DetailsDialogStampRallyBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the returned root is not attached to anything and gets no
        // container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DetailsDialogStampRallyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // false is passed even when attaching is requested, so the inflater returns the layout
        // root rather than parent. parent still supplies layout params, and attaching is done by
        // hand below, which requires parent to be non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_details_dialog_stamp_rally, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DetailsDialogStampRallyBinding bind(@NonNull View rootView) {
        // id is set to each ID just before its lookup, so the exception below names the first one
        // that failed. For example, if img_close_point_popup is found but iv_dialog_details is
        // not, the message carries iv_dialog_details.
        int id = R.id.img_close_point_popup;
        ImageView closePointPopupImage = ViewBindings.findChildViewById(rootView, R.id.img_close_point_popup);
        if (closePointPopupImage != null) {
            id = R.id.iv_dialog_details;
            ImageView detailsImage = ViewBindings.findChildViewById(rootView, R.id.iv_dialog_details);
            if (detailsImage != null) {
                id = R.id.point_popup_linerLayout;
                LinearLayout pointPopupLayout = ViewBindings.findChildViewById(rootView, R.id.point_popup_linerLayout);
                if (pointPopupLayout != null) {
                    id = R.id.point_popup_relativeLayout;
                    CardView pointPopupCard = ViewBindings.findChildViewById(rootView, R.id.point_popup_relativeLayout);
                    if (pointPopupCard != null) {
                        id = R.id.tv_description_dialog_details;
                        TextView descriptionText = ViewBindings.findChildViewById(rootView, R.id.tv_description_dialog_details);
                        if (descriptionText != null) {
                            id = R.id.tv_title_dialog_details;
                            TextView titleText = ViewBindings.findChildViewById(rootView, R.id.tv_title_dialog_details);
                            if (titleText != null) {
                                // The cast requires the layout root itself to be a
                                // ConstraintLayout; any other root type throws ClassCastException
                                // here.
                                return new DetailsDialogStampRallyBinding((ConstraintLayout) rootView, closePointPopupImage, detailsImage, pointPopupLayout, pointPopupCard, descriptionText, titleText);
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
