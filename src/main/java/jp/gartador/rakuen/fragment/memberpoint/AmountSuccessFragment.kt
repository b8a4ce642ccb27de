/*
 * Shows the result of a point use, with the points, the shop name and a date, and a button that
 * navigates home. loadContent reads the arguments before setupViews writes them into the views.
 * onResume resets the header buttons each time the screen returns.
 */
package jp.gartador.rakuen.fragment.memberpoint

import binding.BindingFactory
import app.binding.AmountSuccessBinding
import app.fragment.BaseBindingFragment
import app.storage.NumberFormatter
import app.storage.setOnDebouncedClick
import app.util.DateFormatter
import app.util.TimeProvider

class AmountSuccessFragment :
    BaseBindingFragment<AmountSuccessBinding>() {

    /**
     * This stays 0 when "POINT_USE" is missing from the arguments.
     */
    private var pointUse = 0
    private var timeStamp = ""
    private var shopName = ""

    override fun createBinding(): BindingFactory = AmountSuccessBinding::inflate

    /* Initial process */
    override fun loadContent() {
        readArguments()
        setupViews()
    }

    /* Resume process */
    override fun onResume() {
        super.onResume()
        resetNavigation()
    }

    /* Reset nav button */
    private fun resetNavigation() {
        with(rootActivity) {
            clearPendingFlag()
            if (homeFragment != null) with(homeFragment) {
                setLeftIconState(1)
                setLeftClickListener(14)
                setRightIconState(4)
                setRightClickListener(4)
            }
            if (contentFragment != null) setContentFragmentVisible(false)
        }
    }

    /* Get data from previous step */
    private fun readArguments() {
        arguments?.let {
            if (it.containsKey("POINT_USE")) pointUse = it.getInt("POINT_USE")
            // If the key exists but holds null, the string template turns it into the text "null".
            if (it.containsKey("POINT_USE_TIME_STAMP")) timeStamp =
                "${it.getString("POINT_USE_TIME_STAMP")}"

            if (it.containsKey("POINT_USE_SHOP_NAME")) shopName =
                "${it.getString("POINT_USE_SHOP_NAME")}"
        }
    }

    /* Set UI */
    private fun setupViews(
    ) = with(binding) {

        //Go to home
        moveHomeSuccess.setOnDebouncedClick(activity) {
            // The home button is wired before the texts are set, and it sends no arguments.
            navigateTo(fragmentName, "move_home",null)
        }
        //Amount
        txtPointAni.setText(NumberFormatter.format(pointUse.toString()))
        //Shop name
        txtShopNameSuccess.setText(shopName)
        //Time stamp
        txtDateAnimation.setText(timeStamp)
        // This runs after the argument timestamp is set, so the view ends up showing the current
        // time from TimeProvider, formatted by DateFormatter.
        txtDateAnimation.setText(DateFormatter.format(TimeProvider.now()))
    }
}
