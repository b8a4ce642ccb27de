/*
 * Shows the favorite-shop selection step of user registration as a vertical list. On each resume,
 * the comma-separated favorite IDs are reloaded from AppSettings into shopIds and mirrored into
 * the omise view model's selection. Then the row layout (itemCount, arrowPosition and the
 * half-open shop range favoriteStart..favoriteEnd) is recomputed. ShopListAdapter reads that
 * shared state to choose cell types, clickability and bindings. Tapping a check cell toggles that
 * shop in the selection, and the next and skip buttons navigate through callback. onCreateView
 * must run before onResume, because it sets the lateinit rootActivity and listAdapter.
 */
package jp.gartador.rakuen.fragment.user

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.shop.ShopListHelper

import app.storage.AppSettings
import app.storage.setOnDebouncedClick

import jp.gartador.rakuen.fragment.ui.cells.CellType
import app.widget.EmptyCell
import app.widget.TextArrowCell
import app.widget.TextCheckCell
import app.widget.TextValueCell

import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory
import jp.gartador.rakuen.fragment.ui.components.ItemListView
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles

class UserRegisterFavoriteShopFragment : AbstractCommonFragment() {

    private lateinit var rootActivity: RootActivityImpl
    private lateinit var registerFavoriteShopLayout: ConstraintLayout
    private lateinit var contentsView: LinearLayout
    private lateinit var listView: ItemListView
    private lateinit var listAdapter: ShopListAdapter
    private lateinit var nextButton: Button
    private lateinit var skipButton: Button
    /**
     * Row count reported by the adapter's getItemCount; it is reset to 0 and rebuilt by
     * updateItemCounts.
     */
    private var itemCount = 0

    /**
     * Row index of the category arrow row. updateItemCounts sets it to -1 in every branch, so no
     * row matches it after a resume.
     */
    private var arrowPosition = 0
    /**
     * Shop rows occupy the half-open range favoriteStart until favoriteEnd. Setting both to -1
     * leaves the range empty.
     */
    private var favoriteStart = 0
    private var favoriteEnd = 0

    // お気に入り店舗まとめ配列
    private var shopIds: MutableList<Int>? = null

    /**
     * Converts a list position into an index into shopIds by subtracting favoriteStart. It then
     * scans the category shop list linearly for a matching ID and returns that shop's name.
     * Example: with favoriteStart 0 and position 2, index is 2; if shopIds holds only two IDs, the
     * result is "". An ID with no matching shop also yields "".
     */
    private fun getShopName(position: Int): String {
        val index = position - favoriteStart

        val list = RootActivityImpl.categoryData.getShopList()
        if (index > shopIds!!.size - 1)
            return ""

        val listSize = list.size
        for (i in 0 until listSize) {
            if (list[i].getShopId() == shopIds!![index]) {
                return RootActivityImpl.categoryData.getShopList()[i].getName()
            }
        }
        return ""
    }

    private fun bindViews(view: View) {

        // 画面表示領域のListViewとアダプターの取得
        registerFavoriteShopLayout = view.findViewById(R.id.register_favorite_shop_constraintLayout)
        // The adapter is created first so it can be attached to the list view further down.
        listAdapter = ShopListAdapter(rootActivity)
        contentsView = view.findViewById(R.id.contents_linearLayout)
        // The list view is built in code and added to contents_linearLayout, with full width and a
        // height that wraps its content.
        listView = ItemListView(rootActivity)

        listView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        listView.isVerticalScrollBarEnabled = false
        contentsView.addView(listView, LayoutParamsFactory.create(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        listView.adapter = listAdapter

        listView.setOnItemClickListener(object : ItemListView.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // Null or disabled cells ignore taps.
                if (view == null) return
                if (!view.isEnabled) return
                if (position == arrowPosition) {
                    val data = Bundle()
                    data.putBoolean("memberToShop", true)
                    callback.navigateTo(tag, "move_category", data)
                } else if (view is TextCheckCell) {
                    // The check state is read before toggling. An unchecked cell adds the shop to
                    // the selection, and a checked one removes it. The cell is flipped afterwards
                    // even when shopId is -1 and the selection is left unchanged. Example: tapping
                    // an unchecked cell at position 3 with favoriteStart 0 adds getShopId(3, 0) to
                    // the selection.
                    val focus: Boolean = view.isChecked
                    val shopId: Int =  ShopListHelper.getShopId(position,favoriteStart)
                    // お気に入り登録処理
                    if (!focus) {
                        if (shopId != -1) rootActivity.omiseViewModel.addSelected(shopId)
                    } else {
                        if (shopId != -1) rootActivity.omiseViewModel.removeSelected(shopId)
                    }
                    view.setChecked(!focus)
                }
            }
        })

        // ボタン表示
        nextButton = view.findViewById(R.id.next_button)
        TextFieldStyles.applyDeleteButtonStyle(rootActivity, nextButton)
        nextButton.setOnDebouncedClick(activity,false ) {
            // 次へボタンタップ(ガイドがオンの場合｢使い方｣を表示させる）
            if (RootActivityImpl.appInfo.isIntroductionGuideEnabled()) {
                callback.navigateTo(tag, "move_introduction_guide", null)
            } else {
                callback.navigateTo(tag, "move_user_register_confirm", null)
            }
        }
        skipButton = view.findViewById(R.id.skip_button)
        // Skip differs from next only in clearing the view-model selection before navigating.
        skipButton.setOnDebouncedClick(activity,false ) {
            // スキップ遷移の場合は、お気に入り情報の初期化処理を行う
            rootActivity.omiseViewModel.clearSelected()
            // スキップボタンタップ(ガイドがオンの場合｢使い方｣を表示させる）
            if (RootActivityImpl.appInfo.isIntroductionGuideEnabled()) {
                callback.navigateTo(tag, "move_introduction_guide", null)
            } else {
                callback.navigateTo(tag, "move_user_register_confirm", null)
            }
        }
    }

    // お気に入り店舗配列更新
    private fun loadFavoriteShopIds() {
        // The first call creates the list. Later calls clear both the list and the view-model
        // selection, so a reload does not leave stale or duplicate IDs.
        if (shopIds == null) {
            shopIds = arrayListOf()
        } else {
            shopIds!!.clear()
            rootActivity.omiseViewModel.clearSelected()
        }
        val appSettings = AppSettings.getInstance(rootActivity)
        // ショップID文字列をカンマ区切りに分割
        val shopSettingStr = appSettings.getFavoriteString(rootActivity.appId)
        // A null, empty or blank string leaves shopIds empty. On the first call, the selection is
        // not cleared either.
        if (shopSettingStr.isNullOrEmpty() || shopSettingStr.isBlank()) return
        val shopIdArray = shopSettingStr.split(",")
        // Example: "12,abc,,7" gives shopIds [12, 7] and selects both. "abc" and the empty piece
        // are skipped, and so is " 7", because a space is not a digit. A digit run too large for
        // Int makes toInt throw.
        shopIdArray.forEach { strValue ->
            if ((strValue.isNotEmpty() && TextUtils.isDigitsOnly(strValue))) {
                shopIds!!.add(strValue.toInt())
                // お気に入り追加店舗のチェック表示を行うので、取得したIDでお気に入り登録する
                rootActivity.omiseViewModel.addSelected(strValue.toInt())
            }
        }
    }

    /**
     * ListView表示項目の数を更新
     */
    private fun updateItemCounts() {
        // Shop rows are laid out only in exclusive-shop or shop-list mode. Example: with 5 shops,
        // favoriteStart becomes 0 and itemCount and favoriteEnd become 5, so rows 0 to 4 are
        // shops. In any other case, itemCount stays 0 and the list is empty.
        itemCount = 0

        // 店舗リスト表示
        if (ShopListHelper.isExclusiveShopMode() or ShopListHelper.isShopListMode()) {
            val data = ShopListHelper.getShopList()
            val myListSize = data.size
            if (myListSize > 0) {
                arrowPosition = -1
                favoriteStart = itemCount
                itemCount += myListSize
                favoriteEnd = itemCount
            } else {
                arrowPosition = -1
                favoriteStart = -1
                favoriteEnd = -1
            }
        } else {
            arrowPosition = -1
            favoriteStart = -1
            favoriteEnd = -1
        }

        // 表示内容変更
        listAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    // 呼び出し順序１）Fragmentの基本処理(inflate処理）
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws if the host activity is not a RootActivityImpl.
        rootActivity = activity as RootActivityImpl
        // shopIds is null only on a fresh fragment instance, so the stored favorite string for
        // this appId is reset there. When the view is recreated on the same instance, the stored
        // string is kept.
        if (shopIds == null) {
            // お気に入り複数店舗のID保存
            AppSettings.getInstance(rootActivity).setFavoriteString(rootActivity.appId, "")
        }

        val v: View = inflater.inflate(R.layout.fragment_user_register_favorite_shop, container, false)
        bindViews(v)

        return v
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        rootActivity.clearPendingFlag()

        if (rootActivity.homeFragment != null) {
            rootActivity.homeFragment.setLeftIconState(1)
            rootActivity.homeFragment.setLeftClickListener(1)
            rootActivity.homeFragment.setRightIconState(4)
            rootActivity.homeFragment.setRightClickListener(4)
            rootActivity.setNavigationEnabled(true)
        }
        if (rootActivity.contentFragment != null) {
            rootActivity.setContentFragmentVisible(false)
        }
        // IDs and the selection are refreshed before the recount, because the recount triggers the
        // rebind that draws the check cells.
        loadFavoriteShopIds()
        updateItemCounts()

    }


    // 店舗一覧表示クラス（縦の一覧表示）
    inner class ShopListAdapter(private val context: Context) : ItemListView.ItemAdapter() {

        override fun getItemCount(): Int {
            return this@UserRegisterFavoriteShopFragment.itemCount
        }

        /**
         * The arrow row is always clickable. Shop rows are clickable only when favorite-shop
         * registration is enabled, and every other row is not.
         */
        override fun isClickablePosition(holder: RecyclerView.ViewHolder?): Boolean {
            if (holder == null) return false

            val position = holder.bindingAdapterPosition

            if (position == arrowPosition) {
                return true
            } else if (position in favoriteStart..<favoriteEnd) {
                if (RootActivityImpl.appInfo.isFavoriteShopRegisterEnabled()) {
                    return true
                }
            }
            return false
        }

        override fun getItemViewType(position: Int): Int {
            // Shop rows use check cells in either shop mode and value cells otherwise. Outside the
            // shop range, only the arrow position gets a cell; every other row is a NONE_CELL.
            if (position in favoriteStart..<favoriteEnd) {
                val useCheck = ShopListHelper.isExclusiveShopMode()
                val moveFragment = ShopListHelper.isShopListMode()
                return if (moveFragment || useCheck) {
                    CellType.TEXT_CHECK_CELL.viewType
                } else {
                    CellType.TEXT_VALUE_CELL.viewType
                }
            } else if (position == arrowPosition) {
                return CellType.TEXT_ARROW_CELL.viewType
            }

            return CellType.NONE_CELL.viewType
        }

        /**
         * Every cell gets a white background. Any view type not matched here falls back to
         * EmptyCell.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val cellView: View
            if (viewType == CellType.TEXT_CHECK_CELL.viewType) {
                cellView =  TextCheckCell(context)
                cellView.setBackgroundColor(Color.parseColor("#ffffff"))
            } else if (viewType == CellType.TEXT_ARROW_CELL.viewType) {
                cellView =  TextArrowCell(context)
                cellView.setBackgroundColor(Color.parseColor("#ffffff"))
            } else if (viewType == CellType.TEXT_VALUE_CELL.viewType) {
                cellView =  TextValueCell(context)
                cellView.setBackgroundColor(Color.parseColor("#ffffff"))
            } else {
                cellView =  EmptyCell(context)
                cellView.setBackgroundColor(Color.parseColor("#ffffff"))
            }

            // RecyclerViewHolderを生成
            return ItemListView.CellViewHolder(cellView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder.itemViewType == CellType.TEXT_VALUE_CELL.viewType) {
                val itemCell = holder.itemView as TextValueCell
                // Value cells get a name and a grey color only when shop names are visible.
                // Otherwise the cell is left unbound.
                if (RootActivityImpl.appInfo.isShopNameVisible() && position in favoriteStart..<favoriteEnd) {
                    itemCell.setTexts(getShopName(position), "", position != favoriteEnd)
                    itemCell.setTextColor("#bbbbbb")
                }
            } else if (holder.itemViewType == CellType.TEXT_CHECK_CELL.viewType) {
                val itemCell = holder.itemView as TextCheckCell
                if (position in favoriteStart..< favoriteEnd) {
                    // checkState supplies the label as a pair. An empty first element leaves the
                    // cell unbound.
                    val state = ShopListHelper.checkState(rootActivity, position,favoriteStart)
                    if (state.first.isNotEmpty()) {
                        itemCell.setLabel(state.first, state.second, true)
                        itemCell.setDividerColor("#DDDDDD")
                    }
                }
            } else if (holder.itemViewType == CellType.TEXT_ARROW_CELL.viewType) {
                val cellItem = holder.itemView as TextArrowCell
                // The arrow row shows the register-shop text.
                if (position == arrowPosition) {
                    val title = getString(R.string.setting_user_register_shop_text)
                    cellItem.setText(title, true)
                }
            }
        }
    }
}
