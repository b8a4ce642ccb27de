/*
 * Fills the stamp-acquired dialog with its images and the spot title, then decides what its close
 * image does. The spot is held in a Ref.ObjectRef and read through !!, so its element must be set
 * before bind runs and before any click. The click reads whatever spot the ref holds at that
 * moment, not the spot present at bind time.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View

import androidx.navigation.fragment.findNavController

import app.binding.UsedDialogStampRallyBinding

import jp.gartador.rakuen.R
import jp.gartador.rakuen.data.model.Spot

import kotlin.jvm.internal.Ref

internal class UsedDialogBinder(
    private val bmpDialog: Bitmap?,
    private val bmpStamped: Bitmap?,
    private val fragment: QRCodeKeywordStampRallyFragment,
    private val sortUsedStampedQr: Ref.ObjectRef<Spot?>
) : (UsedDialogStampRallyBinding) -> Unit {
    private fun onStampDialogClick(
        sortUsedStampedQr: Ref.ObjectRef<Spot?>,
        fragment: QRCodeKeywordStampRallyFragment,
        p2: View?
    ) {
        // A spot without any reward sends the user back to the stamp rally screen
        if (sortUsedStampedQr.element!!.reward_points_spot == null && sortUsedStampedQr.element!!.reward_gmo_house_pay_points == null && sortUsedStampedQr.element!!.reward_v2_coupon == null) {
            fragment.usedDialog.dismiss()
            // Passing false keeps stampRallyFragment itself on the back stack as the visible
            // destination.
            fragment.findNavController().popBackStack(R.id.stampRallyFragment, false)
        } else {
            // If any one of the three reward fields is non-null, the reward dialog opens, built
            // from the fragment's current rewardInfo().
            fragment.showRewardDialog(fragment.rewardInfo())
        }
    }

    fun bind(binding: UsedDialogStampRallyBinding) {
        // A null dialog bitmap leaves the view's existing image in place.
        bmpDialog?.let { binding.ivPeriodStampList.setImageBitmap(it) }
        if (bmpStamped != null) {
            binding.ivStampedStampRallyDialogDetails.setImageBitmap(bmpStamped)
        } else {
            binding.ivStampedStampRallyDialogDetails.setImageBitmap(
                BitmapFactory.decodeResource(
                    fragment.resources, 2131231099
                )
            )
        }
        binding.tvDescriptionDialogDetails.text = "「${sortUsedStampedQr.element!!.title}」のスタンプを獲得しました。"
        binding.imgCloseStampPopup.setOnClickListener {
            onStampDialogClick(sortUsedStampedQr,fragment,it)
        }
    }

    override fun invoke(p0: UsedDialogStampRallyBinding) {
        bind(p0)
    }
}
