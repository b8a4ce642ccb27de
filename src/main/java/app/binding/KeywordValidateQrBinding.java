/*
 * Binds the keyword-entry popup layout, fragment_keyword_validate_qr, to typed fields for its
 * popup container, nested layouts, keyword input, close image and three text views. inflate
 * produces the tree and passes it to bind. bind looks up nine required children in a fixed order.
 * It calls the private constructor only when all are present and otherwise throws with the first
 * missing ID. A returned binding therefore holds non-null references to every view, and the
 * ConstraintLayout root is kept privately for getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public final class KeywordValidateQrBinding implements ViewBinding {
    @NonNull
    public final TextView cancelText;
    /**
     * Bound from cl_layout_button. It is a ConstraintLayout nested under the root, which is also a
     * ConstraintLayout, and is distinct from what getRoot returns.
     */
    @NonNull
    public final ConstraintLayout buttonLayout;
    @NonNull
    public final ImageView closePointPopupImage;
    @NonNull
    public final LinearLayout pointPopupLayout;
    @NonNull
    public final CardView pointPopupCard;
    @NonNull
    public final LinearLayout inputTotalLayout;
    @NonNull
    public final EditText keywordInput;
    @NonNull
    public final TextView titleText;
    @NonNull
    private final ConstraintLayout root;
    @NonNull
    public final TextView okText;

    /**
     * Arguments are matched by position. cancelText, okText and titleText are all TextViews, and
     * the two LinearLayouts share a type too, so reordering parameters here or in bind compiles
     * but swaps which view a field refers to.
     */
    private KeywordValidateQrBinding(@NonNull ConstraintLayout root, @NonNull ConstraintLayout buttonLayout, @NonNull EditText keywordInput, @NonNull ImageView closePointPopupImage, @NonNull LinearLayout inputTotalLayout, @NonNull LinearLayout pointPopupLayout, @NonNull CardView pointPopupCard, @NonNull TextView cancelText, @NonNull TextView okText, @NonNull TextView titleText) {
        this.root = root;
        this.buttonLayout = buttonLayout;
        this.keywordInput = keywordInput;
        this.closePointPopupImage = closePointPopupImage;
        this.inputTotalLayout = inputTotalLayout;
        this.pointPopupLayout = pointPopupLayout;
        this.pointPopupCard = pointPopupCard;
        this.cancelText = cancelText;
        this.okText = okText;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return this.root;
    }

    @NonNull
    public static KeywordValidateQrBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root comes back unattached and without container layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static KeywordValidateQrBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is asked not to attach, so it returns the layout root. parent still shapes
        // the layout params, and it must be non-null if attachToParent is true because addView is
        // called on it.
        View root = inflater.inflate(R.layout.fragment_keyword_validate_qr, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static KeywordValidateQrBinding bind(@NonNull View rootView) {
        // id is reassigned before every lookup so the exception reports the first failing ID. For
        // example, with cl_layout_button and edtKeyWordValidateQR found but img_close_point_popup
        // missing, the message names img_close_point_popup.
        int id = R.id.cl_layout_button;
        ConstraintLayout buttonLayout = ViewBindings.findChildViewById(rootView, R.id.cl_layout_button);
        if (buttonLayout != null) {
            id = R.id.edtKeyWordValidateQR;
            // The generic lookup casts to EditText at this assignment, so a different view type
            // under edtKeyWordValidateQR throws ClassCastException rather than the missing-view
            // exception.
            EditText keywordInput = ViewBindings.findChildViewById(rootView, R.id.edtKeyWordValidateQR);
            if (keywordInput != null) {
                id = R.id.img_close_point_popup;
                ImageView closePointPopupImage = ViewBindings.findChildViewById(rootView, R.id.img_close_point_popup);
                if (closePointPopupImage != null) {
                    id = R.id.input_total_linerLayout;
                    LinearLayout inputTotalLayout = ViewBindings.findChildViewById(rootView, R.id.input_total_linerLayout);
                    if (inputTotalLayout != null) {
                        id = R.id.point_popup_linerLayout;
                        LinearLayout pointPopupLayout = ViewBindings.findChildViewById(rootView, R.id.point_popup_linerLayout);
                        if (pointPopupLayout != null) {
                            id = R.id.point_popup_relativeLayout;
                            CardView pointPopupCard = ViewBindings.findChildViewById(rootView, R.id.point_popup_relativeLayout);
                            if (pointPopupCard != null) {
                                id = R.id.tv_cancel_keyword_validate_qr;
                                TextView cancelText = ViewBindings.findChildViewById(rootView, R.id.tv_cancel_keyword_validate_qr);
                                if (cancelText != null) {
                                    id = R.id.tv_ok_keyword_validate_qr;
                                    TextView okText = ViewBindings.findChildViewById(rootView, R.id.tv_ok_keyword_validate_qr);
                                    if (okText != null) {
                                        id = R.id.tv_title_keyword_validate_qr;
                                        TextView titleText = ViewBindings.findChildViewById(rootView, R.id.tv_title_keyword_validate_qr);
                                        if (titleText != null) {
                                            // Reached only when all nine lookups are non-null. The
                                            // cast then requires the root to be a
                                            // ConstraintLayout.
                                            return new KeywordValidateQrBinding((ConstraintLayout) rootView, buttonLayout, keywordInput, closePointPopupImage, inputTotalLayout, pointPopupLayout, pointPopupCard, cancelText, okText, titleText);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only a null lookup leads here. The numeric ID is converted to its package:id/entry
        // resource name for a readable message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
