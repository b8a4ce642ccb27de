/*
 * Binds the stamp-rally error popup layout, fragment_error_stamp_rally, to typed fields for its
 * images, popup container and text views. inflate builds the view tree and hands it to bind. bind
 * resolves the eight children one at a time, in a fixed order. It constructs the binding only when
 * all of them are found; otherwise it throws, naming the first missing ID. The private constructor
 * assigns each field once, so callers get either a complete binding or an exception.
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

public final class ErrorStampRallyBinding implements ViewBinding {
    @NonNull
    public final ImageView cautionImage;
    @NonNull
    public final TextView closeErrorText;
    @NonNull
    public final ImageView closePointPopupImage;
    @NonNull
    public final TextView errorKeywordText;
    @NonNull
    public final TextView errorLocationText;
    @NonNull
    public final TextView gotText;
    @NonNull
    public final CardView pointPopupCard;
    @NonNull
    public final LinearLayout pointPopupLayout;
    @NonNull
    private final ConstraintLayout root;

    /**
     * Parameters are matched by position, not by name, and their order differs from the field
     * order above. Four of them are TextViews, so a reordering here or in bind still compiles and
     * silently swaps which text view each field holds.
     */
    private ErrorStampRallyBinding(@NonNull ConstraintLayout root, @NonNull ImageView cautionImage, @NonNull ImageView closePointPopupImage, @NonNull LinearLayout pointPopupLayout, @NonNull CardView pointPopupCard, @NonNull TextView closeErrorText, @NonNull TextView errorKeywordText, @NonNull TextView errorLocationText, @NonNull TextView gotText) {
        this.root = root;
        this.cautionImage = cautionImage;
        this.closePointPopupImage = closePointPopupImage;
        this.pointPopupLayout = pointPopupLayout;
        this.pointPopupCard = pointPopupCard;
        this.closeErrorText = closeErrorText;
        this.errorKeywordText = errorKeywordText;
        this.errorLocationText = errorLocationText;
        this.gotText = gotText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return this.root;
    }

    @NonNull
    public static ErrorStampRallyBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the root is returned unattached and without container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ErrorStampRallyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, so it returns the layout root itself. If
        // attachToParent is true, the root is added to parent manually, and parent must then be
        // non-null.
        View root = inflater.inflate(R.layout.fragment_error_stamp_rally, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ErrorStampRallyBinding bind(@NonNull View rootView) {
        // id tracks the lookup in progress, so a failure reports the first absent view in this
        // order. If everything up to tv_error_keyword is found but tv_error_location is not, the
        // message names tv_error_location.
        int id = R.id.img_caution;
        ImageView cautionImage = ViewBindings.findChildViewById(rootView, R.id.img_caution);
        if (cautionImage != null) {
            id = R.id.img_close_point_popup;
            ImageView closePointPopupImage = ViewBindings.findChildViewById(rootView, R.id.img_close_point_popup);
            if (closePointPopupImage != null) {
                id = R.id.point_popup_linerLayout;
                LinearLayout pointPopupLayout = ViewBindings.findChildViewById(rootView, R.id.point_popup_linerLayout);
                if (pointPopupLayout != null) {
                    id = R.id.point_popup_relativeLayout;
                    CardView pointPopupCard = ViewBindings.findChildViewById(rootView, R.id.point_popup_relativeLayout);
                    if (pointPopupCard != null) {
                        id = R.id.tv_close_error;
                        TextView closeErrorText = ViewBindings.findChildViewById(rootView, R.id.tv_close_error);
                        if (closeErrorText != null) {
                            id = R.id.tv_error_keyword;
                            TextView errorKeywordText = ViewBindings.findChildViewById(rootView, R.id.tv_error_keyword);
                            if (errorKeywordText != null) {
                                id = R.id.tv_error_location;
                                TextView errorLocationText = ViewBindings.findChildViewById(rootView, R.id.tv_error_location);
                                if (errorLocationText != null) {
                                    id = R.id.txt_got;
                                    TextView gotText = ViewBindings.findChildViewById(rootView, R.id.txt_got);
                                    if (gotText != null) {
                                        // The root must be a ConstraintLayout or this cast throws
                                        // ClassCastException. All eight children passed here are
                                        // already known to be non-null.
                                        return new ErrorStampRallyBinding((ConstraintLayout) rootView, cautionImage, closePointPopupImage, pointPopupLayout, pointPopupCard, closeErrorText, errorKeywordText, errorLocationText, gotText);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null. getResourceName turns the numeric ID into
        // its package:id/entry name so the message is readable.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
