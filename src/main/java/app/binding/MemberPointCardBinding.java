/*
 * Gives typed access to the views of the fragment_member_point_card layout, whose root is a
 * NestedScrollView. Callers either inflate the layout through inflate or pass an already inflated
 * root to bind, and both paths end in bind. bind looks up twenty-one child views by id and hands
 * them to the private constructor. An instance is created only once every lookup has returned a
 * view, so every public field is non-null. If any child is missing, bind throws instead and names
 * the id it was looking for.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.gartador.rakuen.R;

public final class MemberPointCardBinding implements ViewBinding {
    /**
     * The inflated layout root, kept private and exposed through getRoot. bind casts the view it
     * receives to this type, so the field never holds another kind of view.
     */
    private final NestedScrollView rootView;

    @NonNull
    public final LinearLayout botLinearLayout;

    /**
     * Declared as a ConstraintLayout, so the view with this id must be a ConstraintLayout.
     * findChildViewById returns it through a generic cast, and a mismatched type shows up as a
     * ClassCastException at the assignment in bind.
     */
    @NonNull
    public final ConstraintLayout buttonLinearLayout;

    @NonNull
    public final TextView inputMemberButton;

    @NonNull
    public final LinearLayout lineLinearLayout;

    @NonNull
    public final LinearLayout linerExpiredDate;

    @NonNull
    public final LinearLayout linerRankUp;

    @NonNull
    public final LinearLayout memberPointLinearLayout;

    @NonNull
    public final TextView memberTitleText;

    @NonNull
    public final TextView pointContentText;

    @NonNull
    public final LinearLayout pointLinearLayout;

    @NonNull
    public final TextView pointText;

    @NonNull
    public final TextView qrMemberButton;

    @NonNull
    public final LinearLayout titleLinearLayout;

    @NonNull
    public final TextView txtExpiredDate;

    @NonNull
    public final TextView txtMoveHistory;

    @NonNull
    public final TextView txtPaidRankUp;

    @NonNull
    public final TextView txtPointExpiredDate;

    @NonNull
    public final TextView txtPointTitle;

    @NonNull
    public final TextView txtRankName;

    @NonNull
    public final TextView txtRankUp;

    @NonNull
    public final LinearLayout viewpagerLinearLayout;

    /**
     * Private, so bind is the only way to build an instance. The arguments arrive in the order
     * bind looked them up, and each is stored unchanged.
     */
    private MemberPointCardBinding(@NonNull NestedScrollView rootView, @NonNull LinearLayout botLinearLayout,
            @NonNull ConstraintLayout buttonLinearLayout, @NonNull TextView inputMemberButton,
            @NonNull LinearLayout lineLinearLayout, @NonNull LinearLayout linerExpiredDate,
            @NonNull LinearLayout linerRankUp, @NonNull LinearLayout memberPointLinearLayout,
            @NonNull TextView memberTitleText, @NonNull TextView pointContentText,
            @NonNull LinearLayout pointLinearLayout, @NonNull TextView pointText,
            @NonNull TextView qrMemberButton, @NonNull LinearLayout titleLinearLayout,
            @NonNull TextView txtExpiredDate, @NonNull TextView txtMoveHistory, @NonNull TextView txtPaidRankUp,
            @NonNull TextView txtPointExpiredDate, @NonNull TextView txtPointTitle, @NonNull TextView txtRankName,
            @NonNull TextView txtRankUp, @NonNull LinearLayout viewpagerLinearLayout) {
        this.rootView = rootView;
        this.botLinearLayout = botLinearLayout;
        this.buttonLinearLayout = buttonLinearLayout;
        this.inputMemberButton = inputMemberButton;
        this.lineLinearLayout = lineLinearLayout;
        this.linerExpiredDate = linerExpiredDate;
        this.linerRankUp = linerRankUp;
        this.memberPointLinearLayout = memberPointLinearLayout;
        this.memberTitleText = memberTitleText;
        this.pointContentText = pointContentText;
        this.pointLinearLayout = pointLinearLayout;
        this.pointText = pointText;
        this.qrMemberButton = qrMemberButton;
        this.titleLinearLayout = titleLinearLayout;
        this.txtExpiredDate = txtExpiredDate;
        this.txtMoveHistory = txtMoveHistory;
        this.txtPaidRankUp = txtPaidRankUp;
        this.txtPointExpiredDate = txtPointExpiredDate;
        this.txtPointTitle = txtPointTitle;
        this.txtRankName = txtRankName;
        this.txtRankUp = txtRankUp;
        this.viewpagerLinearLayout = viewpagerLinearLayout;
    }

    /**
     * Returns the same root on every call. It is typed as NestedScrollView rather than plain View,
     * so callers need no cast.
     */
    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    /**
     * Creates a new view tree from fragment_member_point_card and binds it. When attachToParent is
     * true, parent must be non-null because addView is called on it.
     */
    @NonNull
    public static MemberPointCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here. The parent, when given, only supplies layout params,
        // and the inflater returns the new layout root rather than the parent, which is what bind
        // needs.
        View root = inflater.inflate(R.layout.fragment_member_point_card, parent, false);
        if (attachToParent) {
            // Attaching by hand after inflation keeps the returned root as the layout itself. From
            // this point parent holds the view in its child list.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Accepts a root that was inflated elsewhere. rootView must be a NestedScrollView whose
     * descendants carry every id below; otherwise a NullPointerException or ClassCastException
     * follows.
     */
    @NonNull
    public static MemberPointCardBinding bind(@NonNull View rootView) {
        // Looks up each required child in turn; the first missing id is reported by name.
        int id;
        // The labeled block lets any failed lookup jump straight to the error path with break. id
        // is written before each lookup, so after a break it still holds the id that came back
        // null.
        missingId: {
            // Lookups run in a fixed order. For example, if bot_LinearLayout and
            // button_LinearLayout are found but input_member_button is not, the break leaves id at
            // R.id.input_member_button and the message names that entry; later ids are never
            // searched.
            id = R.id.bot_LinearLayout;
            LinearLayout botLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (botLinearLayout == null) {
                break missingId;
            }

            id = R.id.button_LinearLayout;
            ConstraintLayout buttonLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (buttonLinearLayout == null) {
                break missingId;
            }

            id = R.id.input_member_button;
            TextView inputMemberButton = ViewBindings.findChildViewById(rootView, id);
            if (inputMemberButton == null) {
                break missingId;
            }

            id = R.id.line_LinearLayout;
            LinearLayout lineLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (lineLinearLayout == null) {
                break missingId;
            }

            id = R.id.liner_expired_date;
            LinearLayout linerExpiredDate = ViewBindings.findChildViewById(rootView, id);
            if (linerExpiredDate == null) {
                break missingId;
            }

            id = R.id.liner_rank_up;
            LinearLayout linerRankUp = ViewBindings.findChildViewById(rootView, id);
            if (linerRankUp == null) {
                break missingId;
            }

            id = R.id.member_point_LinearLayout;
            LinearLayout memberPointLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (memberPointLinearLayout == null) {
                break missingId;
            }

            id = R.id.member_title_text;
            TextView memberTitleText = ViewBindings.findChildViewById(rootView, id);
            if (memberTitleText == null) {
                break missingId;
            }

            id = R.id.point_content_text;
            TextView pointContentText = ViewBindings.findChildViewById(rootView, id);
            if (pointContentText == null) {
                break missingId;
            }

            id = R.id.point_LinearLayout;
            LinearLayout pointLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (pointLinearLayout == null) {
                break missingId;
            }

            id = R.id.point_text;
            TextView pointText = ViewBindings.findChildViewById(rootView, id);
            if (pointText == null) {
                break missingId;
            }

            id = R.id.qr_member_button;
            TextView qrMemberButton = ViewBindings.findChildViewById(rootView, id);
            if (qrMemberButton == null) {
                break missingId;
            }

            id = R.id.title_LinearLayout;
            LinearLayout titleLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (titleLinearLayout == null) {
                break missingId;
            }

            id = R.id.txt_expired_date;
            TextView txtExpiredDate = ViewBindings.findChildViewById(rootView, id);
            if (txtExpiredDate == null) {
                break missingId;
            }

            id = R.id.txt_move_history;
            TextView txtMoveHistory = ViewBindings.findChildViewById(rootView, id);
            if (txtMoveHistory == null) {
                break missingId;
            }

            id = R.id.txt_paid_rank_up;
            TextView txtPaidRankUp = ViewBindings.findChildViewById(rootView, id);
            if (txtPaidRankUp == null) {
                break missingId;
            }

            id = R.id.txt_point_expired_date;
            TextView txtPointExpiredDate = ViewBindings.findChildViewById(rootView, id);
            if (txtPointExpiredDate == null) {
                break missingId;
            }

            id = R.id.txt_point_title;
            TextView txtPointTitle = ViewBindings.findChildViewById(rootView, id);
            if (txtPointTitle == null) {
                break missingId;
            }

            id = R.id.txt_rank_name;
            TextView txtRankName = ViewBindings.findChildViewById(rootView, id);
            if (txtRankName == null) {
                break missingId;
            }

            id = R.id.txt_rank_up;
            TextView txtRankUp = ViewBindings.findChildViewById(rootView, id);
            if (txtRankUp == null) {
                break missingId;
            }

            id = R.id.viewpager_LinearLayout;
            LinearLayout viewpagerLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (viewpagerLinearLayout == null) {
                break missingId;
            }

            // Reached only when all twenty-one lookups succeeded. The cast throws
            // ClassCastException if the root is not a NestedScrollView, even when every child was
            // found.
            return new MemberPointCardBinding((NestedScrollView) rootView, botLinearLayout, buttonLinearLayout,
                    inputMemberButton, lineLinearLayout, linerExpiredDate, linerRankUp, memberPointLinearLayout,
                    memberTitleText, pointContentText, pointLinearLayout, pointText, qrMemberButton,
                    titleLinearLayout, txtExpiredDate, txtMoveHistory, txtPaidRankUp, txtPointExpiredDate,
                    txtPointTitle, txtRankName, txtRankUp, viewpagerLinearLayout);
        }
        // Runs only after a break out of the block above. getResourceName turns the numeric id
        // into its full package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // The exception is thrown rather than null being returned, so callers never receive a
        // partly bound object.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
