package jp.gartador.rakuen.fragment.onboarding

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import java.util.ArrayList

/**
 * オンボーディング画面の複数ページを扱うFragmentStateAdapter。
 *
 * 内部的に各ページの画像リソースIDをリストとして保持し、ViewPager2 へのページ提供を担当する。
 * 各ページは [PageFragment] のインスタンスとして生成される。
 *
 * @param fragment ViewPager2 を保有する親フラグメント
 */
class OnboardingPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    /**
     * Holds only non-null ids, in the order addPage received them. The index in this list is the
     * page position.
     */
    private val pageList = ArrayList<Int>()


    /**
     * ページ総数を返す。
     *
     * 内部リストの要素数をページ数として返す。
     *
     * @return ページ総数
     */
    override fun getItemCount(): Int {
        return pageList.size
    }

    /**
     * 指定インデックスに対応するフラグメントを生成する。
     *
     * 内部リストから画像リソースIDを取り出し、[PageFragment.newInstance]を通じて
     * 新しい [PageFragment] インスタンスを生成する。
     *
     * @param position 生成するページのインデックス
     * @return 生成された [PageFragment]
     */
    override fun createFragment(position: Int): Fragment {
        // position is always below getItemCount. A new PageFragment is built each time the pager
        // asks.
        return PageFragment.newInstance(pageList[position])
    }

    /**
     * 指定したリソースIDのオンボーディングページを追加する。
     *
     * @param pageResId 追加するページの画像リソースID（nullは無視）
     */
    fun addPage(pageResId: Int?) {
        // A null id adds no page, so the count drops. addPage does not notify the adapter, so
        // pages are added before it is attached.
        if (pageResId != null) {
            pageList.add(pageResId)
        }
    }
}
