/*
 * Shows the member's point card in a horizontal pager and fills in the point balance, rank and
 * expiring-points text from a home-point fetch. loadContent builds the pager first, which also
 * registers the observer on homePointData, and then starts the fetch on an IO coroutine scope. A
 * successful fetch posts its payload to the LiveData, and the observer on the main thread updates
 * the card views. A failed or empty fetch shows an error alert after a one-second delay. The
 * buttons navigate to scanner, point-input and history screens, and onResume reconfigures the root
 * activity's header and hides its content fragment.
 */
package jp.gartador.rakuen.fragment.memberpoint

import binding.BindingFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import api2.ApiResult
import api2.AppDispatchers
import api2.FetchResultEmpty
import api2.FetchResultFailure
import repository.PointRepository
import app.fragment.BaseBindingFragment
import app.settings.MemberInfo
import app.storage.NumberFormatter
import app.storage.setOnDebouncedClick
import app.util.DateFormatter
import app.util.TimeProvider
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.common.method.ViewPager
import jp.gartador.rakuen.data.model.ApiResponse
import jp.gartador.rakuen.data.model.HomePointResponse
import app.binding.MemberPointCardBinding
import kotlinx.coroutines.launch

class MemberPointFragment2: BaseBindingFragment<MemberPointCardBinding>() {

    /**
     * Current balance as a string, set to "0" when the response has no balance; it is handed to
     * the point-input screen as POINT_USE_MEMBER.
     */
    var pointUseMember = ""

    private var cardItems: ArrayList<MemberInfo> = ArrayList()
    private var pointAdapter: MemberPointPagerAdapter? = null
    private var pager : ViewPager? = null

    override fun createBinding(): BindingFactory = MemberPointCardBinding::inflate

    override fun loadContent() {

        // setupViewPager must run first: it registers the homePointData observer that
        // loadPointData's result feeds.
        setupViewPager()
        loadPointData()
    }

    /**
     * Holds the latest home-point payload; null when the success response carries no inner data.
     */
    val homePointData : MutableLiveData<HomePointResponse?> = MutableLiveData<HomePointResponse?>()

    private fun loadPointData(){
        AppDispatchers.ioScope().launch {

            val result = PointRepository.fetchHomePoint()

            when (result) {
                is ApiResult.FetchResultSuccess -> {
                    // postValue is used because this runs on the IO scope; the value reaches
                    // observers on the main thread.
                    homePointData.postValue(result.data?.data)
                }
                is FetchResultFailure -> {
                    // The alert is posted to the main looper after 1 * 1000 = 1000 ms, and isAdded
                    // skips it if the fragment has been detached by then.
                    Handler(Looper.getMainLooper()).postDelayed(
                        { if (isAdded) CommonMethod.showCenteredAlert(
                        rootActivity, getString(R.string.dialog_error_title),
                        getString(R.string.dialog_error_mes),
                        getString(R.string.dialog_button_ok)) }, 1 * 1000.toLong())
                }
                is FetchResultEmpty -> {
                    // An empty result gets the same delayed error alert as a failure.
                    Handler(Looper.getMainLooper()).postDelayed({ if (isAdded) CommonMethod.showCenteredAlert(
                        rootActivity, getString(R.string.dialog_error_title),
                        getString(R.string.dialog_error_mes),
                        getString(R.string.dialog_button_ok)) }, 1 * 1000.toLong())
                }
            }
        }
    }

    /**
     * Clears the root activity's pending flag, sets the home fragment's header icon states and
     * click listeners when that fragment exists, then hides the content fragment.
     */
    private fun updateRootActivity() {
        val rootActivity = rootActivity
        rootActivity.clearPendingFlag()
        rootActivity.homeFragment?.let{
            it.setLeftIconState(1)
            it.setLeftClickListener(13)
            it.setRightIconState(4)
            it.setRightClickListener(4)
        }
        // Hide the content fragment
        if (rootActivity.contentFragment != null) {
            rootActivity.setContentFragmentVisible(false)
        }
    }

    // Pager

    private fun setupViewPager(){
        refreshCardList()
        pager = ViewPager(activity)
        // The pager fills the parent's width, and its height is rootActivity.getScale() truncated
        // to an Int.
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rootActivity.getScale().toInt())
        pager?.layoutParams = params
        // The adapter gets the same list instance that refreshCardList filled.
        pointAdapter = MemberPointPagerAdapter(activity, cardItems as ArrayList<MemberInfo?>)
        pager?.setAdapter(pointAdapter)
        // Keeping as many offscreen pages as there are cards keeps every card page alive.
        pager?.offscreenPageLimit = cardItems.size
        pager?.initLayout()
        val position = pager?.currentItem
        if (position != null) pager?.setCurrentItemInCenter(position)
        pager?.setPadding(0,0,0,0)
        // Tracks the drag direction so vertical drags go to the parent and horizontal ones stay in
        // the pager. For example, a move of dx 10 and dy 40 passes false and lets the parent
        // intercept, while dx 40 and dy 10 passes true and keeps the swipe in the pager. onTouch
        // returns false, so the pager still handles every event.
        pager?.setOnTouchListener(object : View.OnTouchListener {
            private var downX = 0
            private var downY = 0
            private val threshold = 30;

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.rawX.toInt()
                        downY = event.rawY.toInt()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val rawX = Math.abs(event.rawX.toInt() - downX).toInt();
                        val rawY = Math.abs(event.rawY.toInt() - downY).toInt();
                        // Let the parent scroll vertically, keep horizontal swipes in the pager
                        viewPager?.parent
                            ?.requestDisallowInterceptTouchEvent(!(rawY > rawX && rawY > threshold))
                    }
                    MotionEvent.ACTION_UP -> {
                        // Releasing the finger always hands interception back to the parent.
                        viewPager?.parent?.requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false
            }
        })
        pager?.setOnPageChangeListener(object: androidx.viewpager.widget.ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        binding.viewpagerLinearLayout.addView(pager)
        // After the pager is attached, it jumps to the root activity's initial card page.
        pager!!.setCurrentItem(rootActivity.initialCardPage)

        // qr_point_button is the whole binding, not a single button.
        val qr_point_button = binding

        homePointData.observe(this) {
            // toString on a null balance or a null payload yields "null", which the next check
            // turns into "0".
            pointUseMember = it?.currentPoints_Balance.toString()
            if (pointUseMember == "null")
                pointUseMember = "0"


            // Rank views are hidden only when the config has a point basic setting whose
            // is_rankup_enabled is not 1; with no setting at all, the rank branch runs.
            if (rootActivity.omiseViewModel
                    .appConfig?.pointBasicSetting != null &&
                rootActivity.omiseViewModel.appConfig?.pointBasicSetting?.is_rankup_enabled != 1) {
                qr_point_button.txtRankName.visibility = View.GONE
                qr_point_button.txtRankUp.visibility = View.GONE
                qr_point_button.txtPaidRankUp.visibility = View.GONE
            } else {
                if (it?.rankName != null) {
                    qr_point_button.txtRankName.text = it.rankName
                    qr_point_button.memberTitleText.text = it.rankName
                    qr_point_button.titleLinearLayout.visibility = View.VISIBLE
                } else
                    qr_point_button.txtRankName.visibility = View.GONE

                // Both the next rank name and the required paid amount must be present; otherwise
                // both rank-up texts are hidden.
                if (it?.nextRankName != null && it?.paidRequiredForNextRank != null) {
                    qr_point_button.txtPaidRankUp.text =
                        "¥" + NumberFormatter.format(it.paidRequiredForNextRank.toString())
                    qr_point_button.txtRankUp.text = it.nextRankName.toString() + "まで"
                } else {
                    qr_point_button.txtPaidRankUp.visibility = View.GONE
                    qr_point_button.txtRankUp.visibility = View.GONE
                }
            }

            if (pointUseMember.length > 0)
                qr_point_button.pointText.text = NumberFormatter.format(pointUseMember)

            // The label is built from the current time formatted by DateFormatter plus a fixed
            // suffix.
            qr_point_button.txtExpiredDate.text =
                DateFormatter.format(TimeProvider.now()) + "末までに無効："
            it?.pointsDueByEndOfMonth
            qr_point_button.txtPointExpiredDate.text =
                it?.pointsDueByEndOfMonth.toString() + "ポイント"

        }

        // QRカードコードを開く
        qr_point_button.qrMemberButton.let { it ->
            it.setOnDebouncedClick(activity) {
                // When the fragment already has arguments, the two flags are added to that same
                // bundle rather than to a new one.
                val b = this.arguments ?: Bundle()
                b.putBoolean("IS_LAUNCH_FROM_POINT", true)
                b.putBoolean("IS_SCAN_POINT_QRCODE", true)
                navigateTo(fragmentName, "move_qr_point_scanner", b)
            }
        }
        // ポイントを入力する
        qr_point_button.inputMemberButton.let { it ->
            it.setOnDebouncedClick(activity) {
                val b = Bundle()
                // Passes the balance string set by the observer, which is still empty if no data
                // has arrived yet.
                b.putString("POINT_USE_MEMBER", pointUseMember)
                navigateTo(fragmentName, "move_point_input", b)
            }
        }

        // ポイント履歴を確認する
        qr_point_button.txtMoveHistory.let { it ->
            it.setOnDebouncedClick(activity) {
                navigateTo(fragmentName, "move_history_point", null)
            }
        }

    }

    /**
     * The touch listener reads the pager through this getter.
     */
    val viewPager: ViewPager?
    get() = pager

    /**
     * Rebuilds cardItems from the stored memberships and adds the member's own card when the first
     * entry's id differs from memberId. With prependOwnCard the new card goes to index 0;
     * otherwise it goes at the end. For example, with an empty membership list and prependOwnCard
     * false, the card lands at size - 1 = 0.
     */
    fun refreshCardList( ){
        cardItems.clear()
        cardItems.addAll( RootActivityImpl.memberInfo.memberships )

        // check if the member info [ MemberInfo ]
        // is created. if not, create
        if( cardItems.size == 0 || cardItems[0].id != RootActivityImpl.memberInfo.memberId  ) {
            if (rootActivity.prependOwnCard)
                cardItems.add(0, MemberInfo())
            else
                cardItems.add(MemberInfo())
            val lastIndex = when (rootActivity.prependOwnCard) {
                true -> 0
                false -> cardItems.size - 1
            }
            // lastIndex points at whichever slot just received the new MemberInfo, and memberId
            // fills both id and number.
            cardItems[lastIndex].id = RootActivityImpl.memberInfo.memberId
            cardItems[lastIndex].appId = rootActivity.appId
            cardItems[lastIndex].appName = RootActivityImpl.appInfo.appName
            cardItems[lastIndex].number = RootActivityImpl.memberInfo.memberId
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the header state is re-applied each time the fragment comes
        // back.
        updateRootActivity()
    }
}
