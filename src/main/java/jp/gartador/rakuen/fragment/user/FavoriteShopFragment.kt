/*
 * Lists the shops from ShopListHelper as checkable rows and lets the user toggle each one as a
 * favorite. On each resume, refreshList recomputes itemCount and the row range favoriteStartIndex
 * until favoriteEndIndex, then notifies the inner adapter. The adapter reads those fragment fields
 * directly for its count, view types, clickability and binding. Tapping a check row sends a
 * FAVORITE_CHANGE request with the shop id and the new state through the callback, then flips the
 * checkbox locally.
 */
package jp.gartador.rakuen.fragment.user

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.shop.ShopListHelper
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.fragment.ui.cells.CellType
import app.widget.EmptyCell
import app.widget.TextArrowCell
import app.widget.TextCheckCell
import app.widget.TextValueCell
import jp.gartador.rakuen.fragment.ui.components.ItemListView
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory

class FavoriteShopFragment : AbstractCommonFragment() {
    /**
     * The adapter reports itemCount as its size. Shop rows occupy favoriteStartIndex until
     * favoriteEndIndex. Both indexes are -1 when there are no shop rows, which gives an empty
     * range.
     */
    private var itemCount = 0
    private var favoriteStartIndex = 0
    private var favoriteEndIndex = 0
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var listView: ItemListView
    private lateinit var listAdapter: FavoriteShopAdapter
    private lateinit var contentsView: LinearLayout
    private lateinit var buttonsLinearLayout: LinearLayout
    private lateinit var registerShopLayout: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // callback.navigateTo calls below pass this tag to identify the screen.
        tag = "UserFavoriteShopFragment"


        rootActivity = activity as RootActivityImpl
        val view = inflater.inflate(R.layout.fragment_user_register_favorite_shop, container, false)
        bindViews(view)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        rootActivity.clearPendingFlag()
        val homeFragment = rootActivity.homeFragment
        if (homeFragment != null) {
            homeFragment.setLeftIconState(1)
            homeFragment.setRightIconState(1)
            homeFragment.setLeftClickListener(4)
            homeFragment.setRightClickListener(4)
            rootActivity.setNavigationEnabled(true)
        }

        if (rootActivity.contentFragment != null) {
            rootActivity.setContentFragmentVisible(false)
        }
        refreshList()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun bindViews(view: View) {
        registerShopLayout = view.findViewById<ConstraintLayout>(R.id.register_favorite_shop_constraintLayout)
        // The adapter keeps no copy of the counts and reads the fragment's fields on each call, so
        // refreshList only has to update those fields and call notifyDataSetChanged.
        listAdapter = FavoriteShopAdapter(rootActivity)

        contentsView = view.findViewById<LinearLayout>(R.id.contents_linearLayout)
        listView = ItemListView(rootActivity)
        listView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        listView.isVerticalScrollBarEnabled = false
        contentsView.addView(listView, LayoutParamsFactory.create(-1, -2))
        listView.adapter = listAdapter
        listView.setOnItemClickListener(object : ItemListView.OnItemClickListener{
            override fun onItemClick(view: View?, position: Int) {

                view?.let {
                    // Disabled rows are ignored and only check cells react. The requested state is
                    // the inverse of the current check, which matches the local toggle below.
                    if (!it.isEnabled){
                        return
                    } else if (it is TextCheckCell) {
                        val defaultValue = it.isChecked
                        val id = ShopListHelper.getShopId(position, favoriteStartIndex)
                        // An id of -1 sends no request; the checkbox is toggled either way.
                        if (id != -1) {
                            val data = Bundle()
                            data.putBoolean("FAVORITE_REGIST", !defaultValue)
                            data.putInt("FAVORITE_ID", id)
                            callback.navigateTo(tag, "FAVORITE_CHANGE", data)
                        }
                        it.setChecked(!defaultValue)
                    }
                }
            }
        })

        buttonsLinearLayout = view.findViewById<LinearLayout>(R.id.buttons_linearLayout)
        // The buttons row is hidden, so row taps are this screen's only action.
        buttonsLinearLayout.visibility = View.GONE

    }
    /**
     * itemCount is reset to 0 first, so the shop block always starts at index 0. For example, with
     * 3 shops favoriteStartIndex is 0, and favoriteEndIndex and itemCount are both 3. With no
     * shops, or with neither list mode active, both indexes become -1 and itemCount stays 0, so
     * the list is empty.
     */
    private fun refreshList(){
        var shopCount = 0
        itemCount = 0
        // The non-short-circuit or evaluates both mode checks; either one enables the shop rows.
        if (ShopListHelper.isExclusiveShopMode() or ShopListHelper.isShopListMode()) {
            for (shop in ShopListHelper.getShopList()) {
                shopCount++
            }
            if (shopCount > 0){
                favoriteStartIndex = itemCount
                itemCount = favoriteStartIndex + shopCount
                favoriteEndIndex = itemCount
            } else {
                favoriteStartIndex = -1
                favoriteEndIndex = -1
            }
        } else {
            favoriteStartIndex = -1
            favoriteEndIndex = -1
        }
        listAdapter.notifyDataSetChanged()
    }

    inner class FavoriteShopAdapter(private val context: Context) : ItemListView.ItemAdapter() {
        /**
         * Only positions inside the shop range are clickable. An unbound holder reports
         * NO_POSITION (-1), which falls outside 0 until n. The -1 until -1 range of an empty list
         * contains nothing.
         */
        override fun isClickablePosition(holder: RecyclerView.ViewHolder?): Boolean {
            if (holder == null) return false
            val position = holder.bindingAdapterPosition
            val favoriteStart = favoriteStartIndex
            val favoriteEnd = favoriteEndIndex
            return position in favoriteStart until favoriteEnd
        }
        override fun getItemCount(): Int {
            return this@FavoriteShopFragment.itemCount
        }

        /**
         * Shop rows become check cells while either list mode is active and value cells otherwise.
         * Every other position gets NONE_CELL, which onCreateViewHolder turns into an EmptyCell.
         */
        override fun getItemViewType(position: Int): Int {
            val favoriteStart = favoriteStartIndex
            val favoriteEnd = favoriteEndIndex
            if (position in favoriteStart until favoriteEnd) {
                if ((ShopListHelper.isExclusiveShopMode() or ShopListHelper.isShopListMode())) {

                    return CellType.TEXT_CHECK_CELL.viewType
                } else {
                    return CellType.TEXT_VALUE_CELL.viewType
                }
            }
            return CellType.NONE_CELL.viewType
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder.itemViewType == CellType.TEXT_VALUE_CELL.viewType) {
                val view = holder.itemView as TextValueCell
                val favoriteStart = favoriteStartIndex
                val favoriteEnd = favoriteEndIndex
                // Value rows show the shop name in grey with an empty value text.
                if (position in favoriteStart until favoriteEnd) {
                    val title = ShopListHelper.getShopName(position, favoriteStart)
                    view.setTexts(title, "", (position != favoriteEnd))
                    view.setTextColor("#bbbbbb")
                }
            } else if (holder.itemViewType == CellType.TEXT_CHECK_CELL.viewType) {
                val view = holder.itemView as TextCheckCell
                val favoriteStart = favoriteStartIndex
                val favoriteEnd = favoriteEndIndex
                if (position in favoriteStart until favoriteEnd) {
                    // getShopListItem supplies the label text and the boolean passed to setLabel.
                    // A row with an empty label is left as it was.
                    val state: Pair<String, Boolean> = ShopListHelper.getShopListItem(rootActivity, position, favoriteStart)
                    if (state.first.isNotEmpty()) {
                        view.setLabel(state.first, state.second, true)
                        view.setDividerColor("#DDDDDD")
                    }
                }
            }
        }

        /**
         * Every cell gets a white background. View types without their own branch, including
         * NONE_CELL, fall through to EmptyCell.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val cell: View
            if (viewType == CellType.TEXT_CHECK_CELL.viewType) {
                cell = TextCheckCell(context)
                cell.setBackgroundColor(Color.parseColor("#ffffff"))
            } else if (viewType == CellType.TEXT_ARROW_CELL.viewType) {
                cell = TextArrowCell(context)
                cell.setBackgroundColor(Color.parseColor("#ffffff"))
            } else if (viewType == CellType.TEXT_VALUE_CELL.viewType) {
                cell = TextValueCell(context)
                cell.setBackgroundColor(Color.parseColor("#ffffff"))
            } else {
                cell = EmptyCell(context)
                cell.setBackgroundColor(Color.parseColor("#ffffff"))
            }
            return ItemListView.CellViewHolder(cell)
        }
    }

}
