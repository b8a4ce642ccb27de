package jp.gartador.rakuen.fragment.memberpoint

import databinding.FragmentAmountSuccessBinding
import app.fragment.BaseBindingFragment
import app.storage.NumberFormatter
import app.storage.setOnDebouncedClick
import util.DateFormatter
import util.TimeProvider

class AmountSuccessFragment :
    BaseBindingFragment<FragmentAmountSuccessBinding>() {

    private var pointUse = 0
    private var timeStamp = ""
    private var shopName = ""

    override val bindingFactory get() = FragmentAmountSuccessBinding::inflate

    /* Initial process */
    override fun loadContent() {
        readArguments()
        setupViews()
    }

    /* Resume process */
    override fun onResume() {
        super.onResume()
        // The navigation buttons are reset on every resume, not just on first load, so returning
        // to this page restores them.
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
            // String interpolation turns a present but null value into the text "null".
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
            onMessage(fragmentName, "move_home",null)
        }
        //Amount
        pointAnimationText.setText(NumberFormatter.format(pointUse.toString()))
        //Shop name
        shopNameSuccess.setText(shopName)
        //Time stamp
        dateAnimationText.setText(timeStamp)
        // This overwrites the passed timestamp, so the current time is what gets shown.
        dateAnimationText.setText(DateFormatter.format(TimeProvider.now()))
    }
}
