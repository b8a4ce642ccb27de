/*
 * Fills the stamp-acquired dialog with the period image, the stamp image or a bundled fallback,
 * and a message naming the spot from the shared reference. Its close button reloads stamp spots
 * when the spot carries any reward; otherwise it hides both dialogs and returns to the stamp rally
 * screen.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.navigation.fragment.findNavController
import app.binding.UsedDialogStampRallyBinding
import jp.gartador.rakuen.R
import jp.gartador.rakuen.data.model.Spot
import kotlin.jvm.internal.Ref

class StampedDialogBinder(
    private val bmpDialog: Bitmap?,
    private val bmpStamped: Bitmap?,
    private val fragment: UsedStampRallyFragment,
    private val sortDialogUsed: Ref.ObjectRef<Spot>
) : (UsedDialogStampRallyBinding) -> Unit {

    override fun invoke(binding: UsedDialogStampRallyBinding) = with(binding) {
        bmpDialog?.let { ivPeriodStampList.setImageBitmap(it) }

        // A null stamped bitmap falls back to decoding the bundled stamp-got drawable.
        bmpStamped?.let { ivStampedStampRallyDialogDetails.setImageBitmap(it) }
            ?: ivStampedStampRallyDialogDetails.setImageBitmap(
                BitmapFactory.decodeResource(fragment.resources, R.drawable.img_stamprally_stamp_got)
            )

        tvDescriptionDialogDetails.text =
            "「${sortDialogUsed.element.title}」のスタンプを獲得しました。"

        imgCloseStampPopup.setOnClickListener {
            // One non-null reward field is enough; the else branch runs only when all three are
            // null.
            if (sortDialogUsed.element.reward_points_spot != null ||
                sortDialogUsed.element.reward_gmo_house_pay_points != null ||
                sortDialogUsed.element.reward_v2_coupon != null
            ) {
                // 何かをもらった場合
                fragment.loadStampSpotAsync(fragment.eventId)
            } else {
                // 何もない場合
                fragment.keywordDialog.hide()
                fragment.stampImageDialog.hide()
                // Passing false keeps stampRallyFragment itself on the back stack and pops only
                // the destinations above it.
                fragment.findNavController().popBackStack(R.id.stampRallyFragment, false)
            }
        }
    }

}
