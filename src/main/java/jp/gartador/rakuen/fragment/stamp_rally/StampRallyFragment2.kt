/*
 * Shows a three-page stamp rally screen in a ViewPager2 whose pages are titled through a
 * TabLayoutMediator, with swiping turned off so the page changes only through tab taps, child
 * fragment results and map marker taps. Child fragments post results under "move_overview_tab",
 * "move_stamp_tab" and "move_qr_key", and this fragment answers by moving the pager. Stamp tab
 * requests and marker taps also pass a spot id to the page-1 container fragment, found by tag
 * "f1". loadContent must run after the binding exists, since every listener captures that binding.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.os.bundleOf
import app.fragment.BaseBindingFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.binding.MenuTabStampRallyBinding as FragmentMenuTabStampRallyBinding

class StampRallyFragment2 : BaseBindingFragment<FragmentMenuTabStampRallyBinding>() {

    // --------------------
    // State parts
    // ---------------------

    private var position: Int = 0
    /**
     * Assigned only in loadContent; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fragmentAdapter: StampRallyPagerAdapter

    // ---------------------
    // Private
    // ---------------------

    private fun readArguments() {
        // If there are no arguments or no "POSITION" key, position keeps its default of 0.
        arguments?.let { args ->
            if (args.containsKey("POSITION")) {
                position = args.getInt("POSITION")
            }
        }
    }

    private fun configureTabTitle(tab: TabLayout.Tab, position: Int) {
        // Any position other than 0, 1 or 2 leaves the tab text unset.
        when (position) {
            0 -> tab.text = "概要"
            1 -> tab.text = "スタンプ"
            2 -> tab.text = "地図"
        }
    }

    private fun onOverviewTabRequested(
        binding: FragmentMenuTabStampRallyBinding,
        requestKey: String,
        bundle: Bundle
    ) {
        // getInt returns 0 when the key is absent, so a result without it moves the pager to the
        // first page.
        val position = bundle.getInt("move_overview_tab")
        binding.vpStampRally.setCurrentItem(position, true)
    }

    private fun onStampTabRequested(
        binding: FragmentMenuTabStampRallyBinding,
        rootFragment: StampRallyFragment2,
        requestKey: String,
        bundle: Bundle
    ) {
        // After switching pages, the spot id (0 if "SPOT_ID" is missing) is posted again on this
        // fragment's childFragmentManager under "move_stamp_used_spot", for a child listening on
        // that key.
        val position = bundle.getInt("move_stamp_tab")
        binding.vpStampRally.setCurrentItem(position, true)
        rootFragment.childFragmentManager.setFragmentResult(
            "move_stamp_used_spot",
            bundleOf(
                "move_stamp_used_spot" to bundle.getInt("SPOT_ID")
            )
        )
    }

    private fun onQrKeyRequested(
        binding: FragmentMenuTabStampRallyBinding,
        requestKey: String,
        bundle: Bundle
    ) {
        // The bundle is not read; this always opens page 1.
        binding.vpStampRally.setCurrentItem(1, true)
    }

    // ---------------------
    // Override
    // ---------------------

    override fun createBinding(): (LayoutInflater, ViewGroup?, Boolean) -> FragmentMenuTabStampRallyBinding =
        FragmentMenuTabStampRallyBinding::inflate

    override fun loadContent() {
        val binding = this.binding

        // 引数からIDを取得
        readArguments()

        // ViewPager2 を初期化
        fragmentAdapter = StampRallyPagerAdapter(
            fragment = this,
            position = arguments?.getInt("POSITION") ?: 0,
            eventId = arguments?.getInt("EVENT_ID") ?: 0,
            callback = SpotSelectedListener(
                binding,
                this
            )
        )

        // ViewPagerの設定
        binding.vpStampRally.also {
            // Keeps one page alive on each side of the current page.
            it.offscreenPageLimit = 1
            // Turns off swiping, so only code and tab taps change the page.
            it.isUserInputEnabled = false
            it.adapter = fragmentAdapter
            // The pager does not save or restore its own state, so the page shown after recreation
            // comes from the adapter setup.
            it.isSaveEnabled = false
        }

        // TabLayout にも ViewPager2 をセットする。
        TabLayoutMediator(
            binding.tabLayout, binding.vpStampRally
        ) { tab, position ->
            // ここで TAB の テキスト を設定する
            configureTabTitle(tab, position)
        }.attach()

        // Reselecting tab 1, or leaving it, calls navigateBack.
        binding.tabLayout.setOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                if (tab?.position == 1) {
                    navigateBack()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                if (tab?.position == 1) {
                    navigateBack()
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
            }
        })

        // タブの切り替えを受け取るリスナー
        childFragmentManager.setFragmentResultListener(
            "move_overview_tab",
            this
        ) { requestKey, bundle ->
            onOverviewTabRequested(
                binding,
                requestKey,
                bundle
            )
        }

        // スタンプタブへの遷移を受け取り、使用済みスポットを子Fragmentへ渡す
        childFragmentManager.setFragmentResultListener(
            "move_stamp_tab",
            this
        ) { requestKey, bundle ->
            onStampTabRequested(
                binding,
                this,
                requestKey,
                bundle
            )
        }

        // QRキー読み取り時にスタンプタブへ遷移する
        childFragmentManager.setFragmentResultListener(
            "move_qr_key",
            this
        ) { requestKey, bundle ->
            onQrKeyRequested(
                binding,
                requestKey,
                bundle
            )
        }
    }

    fun navigateBack() {
        // On page 1 the container is reset; on page 2 the pager moves back to page 1; on page 0
        // nothing happens.
        if (this.binding.vpStampRally.currentItem == 1) {
            val fragment = childFragmentManager.findFragmentByTag("f1")
            // If no fragment with this tag is found, or it has another type, nothing happens.
            if (fragment is StampRallyContainerFragment) {
                fragment.popToUsedStampRally()
            }
        } else if (this.binding.vpStampRally.currentItem > 0) {
            this.binding.vpStampRally.setCurrentItem(this.binding.vpStampRally.currentItem - 1, true)
        }
    }

    /**
     * Turns a marker tap on the map page into a jump to the stamp page for that spot.
     */
    private class SpotSelectedListener(
        private val binding: FragmentMenuTabStampRallyBinding,
        private val fragment: StampRallyFragment2
    ): MapStampRallyFragment.OnMarkerSelectedListener {

        override fun onMarkerSelected(spotId: Int) {
            binding.vpStampRally.setCurrentItem(1, true)
            val containerFragment = fragment.childFragmentManager.findFragmentByTag("f1")
            // If the container already exists it is updated directly. Otherwise the id is posted
            // as a fragment result, which FragmentManager keeps until a listener for that key is
            // registered.
            if (containerFragment is StampRallyContainerFragment) {
                containerFragment.updateStampRallyPage(spotId)
            } else {
                fragment.childFragmentManager.setFragmentResult(
                    "move_stamp_used_spot",
                    bundleOf(
                        "move_stamp_used_spot" to spotId
                    )
                )
            }
        }
    }
}
