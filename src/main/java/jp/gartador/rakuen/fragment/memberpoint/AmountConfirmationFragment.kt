/*
 * Shows a confirmation of a point payment: the entered amount, the points used and the expected
 * points, all read from the arguments of the previous step. loadContent reads the arguments before
 * building the views, because setupViews formats those fields. Each onResume resets the header
 * buttons and marks point use inactive on the member point fragment. Tapping the icon frame
 * toggles a rotated layout and moves the title. One button opens the QR scanner with the same
 * arguments plus a flag, and the other navigates back.
 */
package jp.gartador.rakuen.fragment.memberpoint

import binding.BindingFactory
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import app.binding.AmountConfirmationBinding
import app.fragment.BaseBindingFragment
import app.storage.NumberFormatter
import app.storage.setOnDebouncedClick
import jp.gartador.rakuen.R
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles

class AmountConfirmationFragment :
    BaseBindingFragment<AmountConfirmationBinding>() {

    /**
     * Filled from "POINT_USE" and shown as the expected points. Each of these counts stays 0 when
     * its key is missing.
     */
    private var pointUse = 0
    /**
     * Filled from "POINT_INPUT" and shown as the points used, but only when the point card is
     * usable.
     */
    private var pointInput = 0
    private var amountInput = 0
    /**
     * Tracks which state toggleRotation last applied. It starts collapsed.
     */
    private var isExpanded = false

    override fun createBinding(): BindingFactory = AmountConfirmationBinding::inflate

    /* Initial process */
    override fun loadContent() {
        // Must run first, because setupViews reads the values loaded here.
        readArguments()
        setupViews()
    }

    /* Resume process */
    override fun onResume() {
        super.onResume()
        resetNavigation()
        with(rootActivity.memberPointFragment) { setPointUseActive(false) }
    }

    /* Reset nav button */
    private fun resetNavigation() {
        with(rootActivity) {
            clearPendingFlag()
            // The home fragment's buttons are set only if it exists, so a missing home fragment
            // just skips this step.
            if (homeFragment != null) with(homeFragment) {
                setLeftIconState(1)
                setLeftClickListener(15)
                setRightIconState(4)
                setRightClickListener(4)
            }
            if (contentFragment != null) {
                setContentFragmentVisible(false)
            }
        }
    }

    /* Get data from previous step */
    private fun readArguments() {
        // With no arguments, or a key that is absent, the matching field keeps its current value.
        arguments?.let {
            if (it.containsKey("POINT_USE")) pointUse = it.getInt("POINT_USE")
            if (it.containsKey("POINT_INPUT")) pointInput = it.getInt("POINT_INPUT")
            if (it.containsKey("AMOUNT_INPUT")) amountInput = it.getInt("AMOUNT_INPUT")
        }
    }

    /* Set UI */
    private fun setupViews() = with(binding) {

        //Icon
        frameImageRotage.setOnClickListener { toggleRotation(this@with) }

        //Amount
        if (amountInput.toString().length > 5) txtAmountPoint.setTextSize(48f)
        else txtAmountPoint.setTextSize(70f)
        // The text size above depends on the number of characters: 123456 has six and gets 48,
        // 99999 gets 70. A minus sign also counts as a character.
        txtAmountPoint.setText(NumberFormatter.format(amountInput.toString()))

        //Point use
        if (!rootActivity.memberPointFragment.isPointCardEmpty() && !rootActivity.memberPointFragment.isPointCardUnavailable()) {
            // When the point card is neither empty nor unavailable, the used points are shown with
            // the point title added. Otherwise a fixed message is shown in 15-size text.
            txtUsePoint.setText(
                NumberFormatter.format(pointInput.toString()) + resources.getString(
                    R.string.point_card_title
                )
            )
        } else {
            txtUsePoint.setText(
                resources.getString(
                    R.string.amount_confirmation_point_card_empty
                )
            )
            txtUsePoint.setTextSize(15f)
        }

        //Expected point
        txtExpectedPoint.setText(
            NumberFormatter.format(pointUse.toString()) + resources.getString(
                R.string.point_card_title
            )
        )

        //Go to QR scanner
        TextFieldStyles.applyDeleteTextStyle(
            rootActivity,
            txtQrAmountConfirmation
        )
        txtQrAmountConfirmation.setOnDebouncedClick(activity) {
            // If arguments exist, the flag is written into the fragment's own bundle, so the flag
            // stays in it afterwards.
            val args = arguments ?: Bundle()
            args.putBoolean("IS_LAUNCH_FROM_POINT", true)
            navigateTo(fragmentName, "move_qr_point_scanner", args)
        }

        //Success page
        txtMoveSuccess.setOnDebouncedClick(activity) {
            navigateTo(fragmentName, "page_back", null)
        }
    }

    /* Icon rotation */
    private fun toggleRotation(binding: AmountConfirmationBinding) {
        // Flipping first means the first tap expands the view. Expanded rotates the layout by 180
        // and sets the top margin to 0.18 of scale, so a scale of 1000 gives 180. Collapsed sets
        // the rotation to 0 and the margin to 50. If amountLinerLayout is null, the rotation is
        // skipped but the title still moves.
        isExpanded = !isExpanded

        if (isExpanded) {
            binding.amountLinerLayout?.rotation = 180f

            val param = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            param.gravity = Gravity.CENTER_HORIZONTAL
            param.topMargin =
                (rootActivity.scale * 0.18).toInt()
            binding.txtTitleAmount.layoutParams = param
        } else {
            binding.amountLinerLayout?.rotation = 0f
            val param = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            param.gravity = Gravity.CENTER_HORIZONTAL
            param.topMargin =
                (rootActivity.scale * 0.05).toInt()
            binding.txtTitleAmount.layoutParams = param
        }
    }
}
