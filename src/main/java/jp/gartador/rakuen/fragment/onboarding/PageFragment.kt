/*
 * Displays one onboarding image per page. newInstance stores the ID in the argument bundle under
 * "param1", and onCreate copies it into pageResId. onCreateView inflates the page layout, and
 * bindView sets the ID on the ImageView. Keeping the ID in the arguments rather than in a
 * constructor lets the framework recreate the fragment with the same page.
 */
package jp.gartador.rakuen.fragment.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl

/**
 * オンボーディング画面の単一ページを表示するフラグメント。
 *
 * 各インスタンスは1枚の画像を表示し、[OnboardingPagerAdapter]の[createFragment]メソッドによって生成される。
 * 画像リソースIDは [newInstance] ファクトリメソッドを通じて受け取る。
 */
class PageFragment : Fragment() {

    private lateinit var activity: RootActivityImpl

    private lateinit var pageImageView: ImageView

    /**
     * Stays null only when the fragment has no arguments; a bundle without "param1" gives -1.
     */
    private var pageResId: Int? = null


    private fun bindView(view: View) {
        this.pageImageView = view.findViewById<ImageView>(R.id.page_image)
        // The image is set only when onCreate has assigned an ID.
        this.pageResId?.let {
            this.pageImageView.setImageResource(it)
        }
    }

    /**
     * フラグメントの永続的状態を初期化する。
     *
     * 引数から PARAM1（画像リソースID）を取得して [pageResId] に保持する。
     *
     * @param savedInstanceState 前回の状態を復元するためのバンドル
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getArguments()?.let {
            // The default -1 applies when newInstance was called with null, because the bundle is
            // then left empty.
            this.pageResId = this.requireArguments().getInt("param1", -1)
        }
    }

    /**
     * フラグメントのビュー階層を生成・インフレートする。
     *
     * [bindView]を呼び出してUI要素をバインドする。
     *
     * @param inflater 新しいビューをインフレートするレイアウトインフレーター
     * @param container 親ビュー
     * @param savedInstanceState 前回の状態を復元するためのバンドル
     * @return インフレートされたルートビュー
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.activity = getActivity() as RootActivityImpl
        val inflate = inflater.inflate(R.layout.fragment_custom_page, container, false)
        bindView(inflate)
        return inflate
    }

    /**
     * [PageFragment]のファクトリーオブジェクト。
     *
     * フラグメント生成時に画像リソースIDを引数バンドルに格納して
     * 安全にフラグメントを生成する。
     */
    companion object {

        /**
         * 指定した画像リソースIDを持つ新しい[PageFragment]インスタンスを生成する。
         *
         * @param pageResId オンボーディングページに表示する画像のリソースID
         * @return 引数が設定された [PageFragment] インスタンス
         */
        fun newInstance(pageResId: Int?): PageFragment {
            val fragment = PageFragment()
            val args = Bundle()
            pageResId?.let {
                args.putInt("param1", it)
            }
            // The bundle is attached even when it is empty, so onCreate always finds arguments for
            // fragments made here.
            fragment.setArguments(args)
            return fragment
        }
    }
}
