/*
 * Shows a swipeable onboarding flow of four pages in a ViewPager2, with a TabLayout indicator
 * linked through a TabLayoutMediator. Next and skip buttons end the flow. onCreate reads the
 * how-to-use flag from the arguments, and onCreateView stores the host activity before building
 * the views. Both buttons share one finish rule: outside how-to-use mode they navigate to the
 * user-register-confirm destination, and inside it they pop the back stack. onDestroyView detaches
 * the mediator, and onResume adjusts state on the host activity.
 */
package jp.gartador.rakuen.fragment.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles
import app.storage.setOnDebouncedClick

/**
 * オンボーディング画面を管理するフラグメント。
 *
 * 以下の機能を提供する：
 * - スワイプ可能なViewPager2でオンボーディングページを表示
 * - TabLayoutで現在ページをインジケーター表示
 * - 次へボタン - 次ページへ進むか、最終ページではオンボーディング完了処理を実行
 * - スキップボタン - オンボーディングをスキップして完了処理を実行
 *
 * オンボーディング完了時の動作：
 * - 使い方ガイドモードでない場合: ユーザー登録確認画面に遷移
 * - 使い方ガイドモードの場合: バックスタックを戻る
 */
class OnboardingFragment : AbstractCommonFragment() {

    private lateinit var rootActivity: RootActivityImpl

    /**
     * False unless the arguments carry IS_HOW_TO_USE set to true; it decides whether finishing
     * navigates forward or pops the back stack.
     */
    private var howToUse: Boolean = false

    private lateinit var viewPager: ViewPager2

    private lateinit var tabLayout: TabLayout

    private lateinit var nextButton: Button

    private lateinit var skipButton: Button

    private lateinit var pagerAdapter: OnboardingPagerAdapter

    /**
     * Nullable so that onDestroyView can detach it and drop the reference; a later onCreateView
     * builds and attaches a new one.
     */
    private var tabMediator: TabLayoutMediator? = null


    private fun currentPageIndex(): Int = viewPager.currentItem

    private fun configureTab(tab: TabLayout.Tab, position: Int) { }

    /**
     * ルートビューからUI要素をバインドし、各コンポーネントをセットアップする。
     *
     * - ViewPager2: オンボーディングページアダプターを設定
     * - TabLayout: ViewPager2とリンクしてページインジケーターを表示
     * - 次へボタン: ページ進行またはオンボーディング完了処理を設定
     * - スキップボタン: オンボーディング完了処理を設定
     *
     * @param view フラグメントのルートビュー
     */
    private fun setupViews(view: View) {
        this.viewPager = view.findViewById<ViewPager2>(R.id.viewPager)
        val onboardingPagerAdapter = OnboardingPagerAdapter(this)
        this.pagerAdapter = onboardingPagerAdapter
        // Pages appear in the order they are added, so these four IDs become indices 0 to 3, and
        // index 3 is the last page.
        onboardingPagerAdapter.addPage(2131231116)
        onboardingPagerAdapter.addPage(2131231117)
        onboardingPagerAdapter.addPage(2131231118)
        onboardingPagerAdapter.addPage(2131231119)
        viewPager.adapter = onboardingPagerAdapter
        // Keeps one page on each side of the current one created beyond the visible page.
        viewPager.offscreenPageLimit = 1
        // Turns off the pager's own state saving, so the view itself does not restore the current
        // page.
        viewPager.isSaveEnabled = false
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // The last page hides the skip button, and any other page shows it again, which
                // matters when swiping back from the end.
                if (position == pagerAdapter.getItemCount() - 1) {
                    nextButton.text = getString(R.string.onboarding_next_button_text)
                    skipButton.visibility = View.GONE
                    return
                }
                nextButton.text = getString(R.string.onboarding_next_button_text)
                skipButton.visibility = View.VISIBLE
            }
        })

        this.tabLayout = view.findViewById<TabLayout>(R.id.pageIndicator)
        val tabMediator = TabLayoutMediator(this.tabLayout, this.viewPager, object : TabLayoutMediator.TabConfigurationStrategy {
            override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                this@OnboardingFragment.configureTab(tab, position)
            }
        })
        this.tabMediator = tabMediator
        tabMediator.attach()
        this.nextButton = view.findViewById<Button>(R.id.next_button)
        // Needs rootActivity, which onCreateView assigns before it calls setupViews.
        TextFieldStyles.applyDeleteButtonStyle(this.rootActivity, this.nextButton)
        this.nextButton.setOnDebouncedClick(this.getActivity(), false) {
            this@OnboardingFragment.onNextClicked()
        }
        this.skipButton = view.findViewById<Button>(R.id.skip_button)
        skipButton.setOnClickListener { onSkipClick(it) }
    }

    private fun onNextClicked() {
        // With four pages the last index is 3: on index 3 the flow finishes, and on index 1 the
        // pager smooth-scrolls to index 2.
        if (this.currentPageIndex() == this.pagerAdapter.getItemCount() - 1) {
            if (!this.howToUse) {
                this.callback.navigateTo(this.tag, "move_user_register_confirm", null)
                return
            } else {
                this.rootActivity.supportFragmentManager.popBackStack()
                return
            }
        }
        this.viewPager.setCurrentItem(this.currentPageIndex() + 1, true)
    }

    private fun onSkipClick(v: View) {
        // Finishes the flow from any page, using the same rule as the next button on the last
        // page.
        if (!this.howToUse) {
            this.callback.navigateTo(this.tag, "move_user_register_confirm", null)
        } else {
            this.rootActivity.supportFragmentManager.popBackStack()
        }
    }

    /**
     * フラグメントの永続的状態を初期化する。
     *
     * 引数バンドルから IS_HOW_TO_USE フラグを取得して
     * 使い方ガイドモードかどうかを判定する。
     *
     * @param savedInstanceState 前回の状態を復元するためのバンドル
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument bundle and a missing key both give false.
        this.howToUse = getArguments()?.let { bundle ->
            if (bundle.containsKey("IS_HOW_TO_USE")) {
                return@let bundle.getBoolean("IS_HOW_TO_USE", false)
            }
            return@let false
        } ?: false
    }

    /**
     * フラグメントのビュー階層を生成・インフレートする。
     *
     * UIセットアップを行うため [setupViews] を呼び出す。
     *
     * @param inflater 新しいビューをインフレートするレイアウトインフレーター
     * @param container 親ビュー
     * @param savedInstanceState 前回の状態を復元するためのバンドル
     * @return インフレートされたルートビュー
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast throws if the host activity is not a RootActivityImpl, and setupViews depends
        // on this field being set first.
        this.rootActivity = this.getActivity() as RootActivityImpl
        val inflate = inflater.inflate(R.layout.fragment_onboarding, container, false)
        this.setupViews(inflate)
        return inflate
    }

    /**
     * フラグメントが破棄される際の処理を行う。
     *
     */
    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * フラグメントのビュー階層が破棄される際の処理を行う。
     *
     * [TabLayoutMediator] をデタッチしてリソースを解放する。
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching unlinks the indicator from the pager whose view is being torn down.
        val mediator = this.tabMediator
        if (mediator != null) {
            mediator.detach()
        }
        this.tabMediator = null
    }

    /**
     * フラグメントがユーザーから見えなくなる際の処理を行う。
     *
     */
    override fun onPause() {
        super.onPause()
    }

    /**
     * フラグメントがユーザーの前面に表示される際の処理を行う。
     *
     * ルートアクティビティのホームフラグメントとコンテンツフラグメントの表示状態を更新する。
     */
    override fun onResume() {
        super.onResume()
        this.rootActivity.clearPendingFlag()
        // The home fragment updates run only when a home fragment exists, and the numeric states
        // are passed through as given.
        if (this.rootActivity.homeFragment != null) {
            this.rootActivity.callCount = 0
            this.rootActivity.homeFragment?.setLeftIconState(3)
            this.rootActivity.homeFragment?.setRightIconState(3)
            this.rootActivity.homeFragment?.setLeftClickListener(4)
            this.rootActivity.homeFragment?.setRightClickListener(4)
            this.rootActivity.setNavigationEnabled(true)
        }
        // Any content fragment that is present is hidden while this screen is resumed.
        if (this.rootActivity.contentFragment != null) {
            this.rootActivity.setContentFragmentVisible(false)
        }
    }
}
