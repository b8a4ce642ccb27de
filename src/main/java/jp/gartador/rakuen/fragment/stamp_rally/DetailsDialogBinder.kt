/*
 * Fills the stamp rally reward popup once its binding has been inflated. It plays the animation,
 * reveals the message panel and close button after a delay, picks the reward values, and wires the
 * two buttons. With reward_trigger 1 the values come from the event's details; with any other
 * value they come from the Spot held in sortDialogAni. The chosen message, points and house pay
 * points are written into the fragment's spotName, stampCount and markerCount fields. The display
 * and button routing then test the raw nullable fields again rather than those copies.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import app.binding.AnimationStampRallyBinding
import jp.gartador.rakuen.R
import jp.gartador.rakuen.data.model.EventDetailsResponse
import jp.gartador.rakuen.data.model.Spot
import jp.gartador.rakuen.omiseapp.OmiseAppApplication
import kotlin.jvm.internal.Ref
import app.storage.NumberFormatter

class DetailsDialogBinder(private val response:EventDetailsResponse, private val fragment:UsedStampRallyFragment, private val sortDialogAni:Ref.ObjectRef<Any?>):(AnimationStampRallyBinding) -> Unit {
    override fun invoke(binding: AnimationStampRallyBinding) {
        binding.animationView.scaleType = ImageView.ScaleType.CENTER_CROP
        // The listener must be registered before playAnimation below, or onAnimationStart would
        // not run for this playback and the popup would stay hidden.
        binding.animationView.addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                binding.imgCloseAnimationPopup.visibility = View.GONE
                binding.animationPopupRelativeLayout.visibility = View.GONE
                binding.animationView.visibility = View.VISIBLE
                binding.animationPopupRelativeLayout.setAnimation(
                    AnimationUtils.loadAnimation(
                        binding.root.context,
                        R.anim.fade_in
                    )
                )
                // The panel and close button were hidden just above and only turn visible when
                // this animator starts, 800 ms later, so they appear partway through the
                // animation.
                binding.animationPopupRelativeLayout.animate().setStartDelay(800).setDuration(500)
                    .withStartAction(object : Runnable {
                        override fun run() {
                            binding.animationPopupRelativeLayout.visibility = View.VISIBLE
                            binding.imgCloseAnimationPopup.visibility = View.VISIBLE
                        }
                    }).start()
            }
        })
        binding.animationView.playAnimation()
        binding.imgCloseAnimationPopup.setOnClickListener {
            // Closing only hides routeDialog and does not navigate, unlike the action button
            // below.
            fragment.routeDialog.hide()

        }

        // Every cast of sortDialogAni.element to Spot throws if the element holds anything else,
        // so callers must store a Spot there, even on the trigger 1 path used further down.
        if (response.eventDetails.reward_trigger == 1) {
            // Missing values fall back to an empty message and zero counts, so these fragment
            // fields are never set to null here.
            fragment.spotName = (response.eventDetails.complete_message ?: "")
            fragment.stampCount=(response.eventDetails.reward_points ?: 0)
            fragment.markerCount= (response.eventDetails.reward_gmo_house_pay_points ?: 0)
        }else{
            fragment.spotName= ((sortDialogAni.element as Spot).complete_message_spot ?: "")
            fragment.stampCount= ((sortDialogAni.element as Spot).reward_points_spot ?: 0)
            fragment.markerCount= ((sortDialogAni.element as Spot).reward_gmo_house_pay_points ?: 0)
        }
        // An empty message leaves txtCompleteMessage at whatever visibility the layout gives it.
        if(!fragment.spotName.isNullOrEmpty()) {
            binding.txtCompleteMessage.visibility = View.VISIBLE
        binding.txtCompleteMessage.text = fragment.spotName
        }

        when {
            (response.eventDetails.reward_points ==null && (sortDialogAni.element as Spot).reward_points_spot==null) -> {
                // This runs only when both the event and spot point fields are null; a coupon
                // takes precedence over house pay points, and with neither set nothing here
                // changes.
                when {
                    (sortDialogAni.element as Spot).reward_v2_coupon!=null -> {
                        binding.tvButtonAnimationStampRally.text = "クーポンを表示する"

                    }
                    response.eventDetails.reward_gmo_house_pay_points != null || (sortDialogAni.element as Spot).reward_gmo_house_pay_points!=null -> {
                        // markerCount is shown as a plain toString, without the NumberFormatter
                        // used for stampCount.
                        binding.txtPointPopup.text = (fragment.markerCount).toString()
                        binding.pointTitlePopupLinerLayout.visibility = View.VISIBLE
                    }
                }

            }
            else -> {

                // For example, with trigger 2 and reward_points_spot 30, stampCount is 30 and the
                // string "30" goes through NumberFormatter before display.
                binding.txtPointPopup.text = NumberFormatter.format((fragment.stampCount).toString())
                binding.pointTitlePopupLinerLayout.visibility = View.VISIBLE
            }
        }
        binding.tvButtonAnimationStampRally.setOnClickListener {
            // The coupon list opens when neither points field is set and either a coupon exists or
            // no house pay points are set. Otherwise this routes to the point history instead.
            if (response.eventDetails.reward_points == null && (sortDialogAni.element as Spot).reward_points_spot == null &&
                ((sortDialogAni.element as Spot).reward_v2_coupon != null ||
                    (response.eventDetails.reward_gmo_house_pay_points == null && (sortDialogAni.element as Spot).reward_gmo_house_pay_points == null))
            ) {
                // Both branches hide the dialog before navigating so it does not stay over the
                // destination screen.
                fragment.routeDialog.hide()
                fragment.navigateTo(fragment.fragmentName, "move_coupon_list_new", null)
            } else {
                fragment.routeDialog.hide()
                fragment.navigateTo(fragment.fragmentName, "move_history_point", null)
            }

        }
    }
}
