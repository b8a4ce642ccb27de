/*
 * Fills the reward details dialog binding using an optional image and the spot held in a shared
 * reference. It also wires the close button to hide the fragment's reward dialog.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.graphics.Bitmap
import android.view.View
import app.binding.DetailsDialogStampRallyBinding
import app.storage.DateFormatHelper
import jp.gartador.rakuen.data.model.Spot
import kotlin.jvm.internal.Ref

class RewardDialogBinder(
    private val bmpDialog: Bitmap?,
    private val sortDialog: Ref.ObjectRef<Spot>,
    private val fragment: UsedStampRallyFragment
) : (DetailsDialogStampRallyBinding) -> Unit {

    override fun invoke(binding: DetailsDialogStampRallyBinding) = with(binding) {
        // The image view is made visible only when a bitmap is given; with null, its visibility
        // stays as the layout set it.
        bmpDialog?.let { bmp ->
            detailsImage.visibility = View.VISIBLE
            detailsImage.setImageBitmap(bmp)
        }
        titleText.text = sortDialog.element.reward_title
        // A null or empty description is assigned as it is; only a non-empty one goes through
        // formatText, so the !! below sees a non-null value.
        if (sortDialog.element.reward_description.isNullOrEmpty()) {
            descriptionText.text = sortDialog.element.reward_description
        } else {
            descriptionText.text =
                DateFormatHelper.formatText(sortDialog.element.reward_description!!)
        }
        closePointPopupImage.setOnClickListener {
            fragment.rewardDialog.hide()
        }
    }
}
