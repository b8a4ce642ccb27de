/*
 * Holds four per-tab coupon lists (all, favorite, limited, used) plus selection, highlight,
 * refresh and scroll state, and keeps the lists in step when a coupon's favorite flag or usage
 * changes. Each update finds the coupon by id in every non-null list and edits it in place,
 * inserts it or removes it. Adding a favorite re-sorts the favorite list by three sort keys. A tab
 * counts as loaded while its currentPage is not -1. clearTab and clearAll restore that unloaded
 * state, which also decides whether updateFavorite and moveToUsed may create a missing list.
 */
package jp.gartador.rakuen.omiseapp.data.model.coupon

import android.content.Context
import jp.gartador.rakuen.omiseapp.view.couponv2.CouponFilter

/**
 * Each tab's list stays null until something assigns it. Every lookup here therefore treats a null
 * list as "nothing to update" rather than as an error.
 */
class CouponListManager(private val context: Context) {

    val allList = CouponPage(CouponFilter.ALL.type)

    val favoriteList = CouponPage(CouponFilter.FAVORITE.type)

    val limitedList = CouponPage(CouponFilter.LIMITED.type)

    val usedList = CouponPage(CouponFilter.USED.type)

    val couponStore = CouponReadStore(context)

    val selection = CouponBadge()

    var isRefreshing = false

    /**
     * -1 means no selection. findSelectedIndex matches this against CouponData.id.
     */
    var selectedId: Int = -1

    /**
     * -1 means no highlight. This is matched against v2CouponId, not id, unlike selectedId.
     */
    var highlightedId: Int = -1

    /**
     * Only read and written through saveScrollPosition and restoreScrollPosition. reset puts it
     * back to 0.
     */
    private var scrollPosition: Int = 0


    /**
     * お気に入り更新
     */
    fun updateFavorite(favorite: CouponFavorite?) {
        // A null favorite makes the whole call a no-op.
        favorite?.let {
            val couponId = it.userV2CouponId
            val isFavorite = it.isFavorite

            //  全てリスト
            allList.couponList?.let {
                for (item in it) {
                    if (item?.id != couponId) {
                        continue
                    }

                    // A null isFavorite leaves the flag unchanged in allList, limitedList and
                    // usedList.
                    if (isFavorite != null) {
                        item?.isFavorite = isFavorite
                    }
                    break
                }
            }

            //  お気に入りリスト
            val favoriteItem = favoriteList.couponList?.firstOrNull { item -> item?.id == couponId }
            // If the coupon is already a favorite and isFavorite is true or null, the favorite
            // list is left as it is.
            if (favoriteItem != null) {
                //  無くなる場合は消す
                if (isFavorite == false) {
                    favoriteList.couponList?.remove(favoriteItem)
                }
            } else {
                //  有る場合は足す
                allList.couponList?.let {
                    for (item in it) {
                        if (item?.id != couponId) {
                            continue
                        }
                        if (item == null) {
                            break
                        }

                        val newItem = item.copy(isFavorite = isFavorite == true)

                        //  お気に入り登録の場合
                        if (isFavorite == true) {
                            // The list is only created for a tab that has been loaded. An unloaded
                            // favorite tab stays null, so this coupon is picked up by that tab's
                            // own load.
                            if (isTabLoaded(CouponFilter.FAVORITE.type) && favoriteList.couponList == null){
                                favoriteList.couponList = ArrayList()
                            }
                            favoriteList.couponList?.add(newItem)
                        }

                        //  再ソート
                        val sortList = favoriteList.couponList
                        val newList = ArrayList<CouponData?>()

                        // Items are grouped by the first key they have, in the order first,
                        // second, third. An item with both a first and a second key goes only into
                        // the first group. A key equal to the text "null" counts as missing.
                        val tmpFirstList = sortList?.filter { it?.firstSortKey != null && it?.firstSortKey != "null" }
                        if (tmpFirstList != null) {
                            sortList?.removeAll(tmpFirstList)
                            // sortedWith is stable, so items with equal keys keep their current
                            // order.
                            newList.addAll(tmpFirstList.sortedWith(CouponFirstKeyComparator()))
                        }

                        val tmpSecondList = sortList?.filter { it?.secondSortKey != null && it?.secondSortKey != "null" }
                        if (tmpSecondList != null) {
                            sortList?.removeAll(tmpSecondList)
                            newList.addAll(tmpSecondList.sortedWith(CouponSecondKeyComparator()))
                        }

                        val tmpThirdList = sortList?.filter { it?.thirdSortKey != null && it?.thirdSortKey != "null" }
                        if (tmpThirdList != null) {
                            // Example: A(first "2"), B(second "1"), C(first "1"), D(no keys). The
                            // result is C, A (first group), then B, then D.
                            sortList?.removeAll(tmpThirdList)
                            // Items with none of the three keys are left in sortList and are
                            // added to newList last, in their current order.
                            newList.addAll(tmpThirdList.sortedWith(CouponThirdKeyComparator()))
                            sortList?.let { rest -> newList.addAll(rest) }
                        }

                        // Clearing empties the old list object after newList has been built from
                        // it. Anyone still holding that old reference sees an empty list. If the
                        // favorite list is null, nothing is assigned.
                        if (favoriteList.couponList!=null) {
                            favoriteList.couponList?.clear()
                            favoriteList.couponList = newList
                        }

                        break

                    }
                }
            }

            //  期間限定リスト
            run {
                // Limited and used entries only get the flag changed in place. Membership in those
                // lists does not depend on favorites.
                limitedList.couponList?.let {
                    for (item in it) {
                        if (item?.id != couponId) {
                            continue
                        }

                        if (isFavorite != null) {
                            item?.isFavorite = isFavorite
                        }
                        break
                    }
                }
            }

            //  使用済みリスト
            run {
                usedList.couponList?.let {
                    for (item in it) {
                        if (item?.id != couponId) {
                            continue
                        }

                        if (isFavorite != null) {
                            item?.isFavorite = isFavorite
                        }
                        break
                    }
                }
            }
        }
    }


    /**
     * 使用済みに移動
     */
    fun moveToUsed(couponId : Int) {
        // The used list only gets the coupon when it is found in allList. Favorite and limited
        // removals below run either way.
        run {   // 全てリスト
            allList.couponList?.let {
                for (item in it) {
                    // Unlike updateFavorite, null entries are skipped explicitly before id is
                    // read.
                    if (item == null || item.id != couponId) {
                        continue
                    }

                    val toUsed = item.copy()

                    //  使用済みリストが生成済の場合のみ追加
                    if (isTabLoaded(CouponFilter.USED.type)) {
                        // This local name shadows the property, so the lines below need
                        // this.usedList to reach the CouponPage itself.
                        val usedList = usedList.couponList
                        // An empty list is also replaced, with a new empty one. A null list on a
                        // loaded tab is created before the coupon is inserted at the top.
                        if (usedList.isNullOrEmpty()){
                            this.usedList.couponList = ArrayList()
                        }
                        this.usedList.couponList?.add(0, toUsed)
                    }

                    // Each loop breaks right after removing, so iteration never continues over the
                    // list it has just changed.
                    allList.couponList?.remove(item)
                    break
                }

            }
        }

        run {   //  お気に入りリストのデータ
            favoriteList.couponList?.let {
                for (item in it) {
                    if (item == null || item.id != couponId) {
                        continue
                    }

                    favoriteList.couponList?.remove(item)
                    break
                }
            }
        }

        run {   //  期間限定リストのデータ
            limitedList.couponList?.let {
                for (item in it) {
                    if (item == null || item.id != couponId) {
                        continue
                    }

                    limitedList.couponList?.remove(item)
                    break
                }
            }
        }

    }

    /**
     * 使用状況を更新
     *
     * @param use
     */
    fun applyStatusUpdate(use: CouponUse?) {
        // Does not touch usedList. A coupon reported as used stays in the all, favorite and
        // limited lists, marked unusable.
        use?.let {
            val popDetail = it
            val userV2CouponId = popDetail.userV2CouponId

            run {   //  全てリストのデータ
                allList.couponList?.let {
                    for (item in it) {
                        if (item?.id != userV2CouponId) {
                            continue
                        }

                        // Every matching entry becomes unusable whether or not the update is
                        // valid.
                        item?.isUsable = false
                        // usedAt is copied only when isValid is true. A false or null isValid
                        // clears it.
                        item?.usedAt = if (popDetail.isValid == true) popDetail.usedAt else null
                        break
                    }
                }
            }

            run {   //  お気に入りリストのデータ
                favoriteList.couponList?.let {
                    for (item in it) {
                        if (item?.id != userV2CouponId) {
                            continue
                        }

                        item?.isUsable = false
                        item?.usedAt = if (popDetail.isValid == true) popDetail.usedAt else null
                        break
                    }
                }
            }

            run {   //  期間限定リストのデータ
                limitedList.couponList?.let {
                    for (item in it) {
                        if (item?.id != userV2CouponId) {
                            continue
                        }

                        item?.isUsable = false
                        item?.usedAt = if (popDetail.isValid == true) popDetail.usedAt else null
                        break
                    }
                }
            }
        }
    }

    /**
     * インデックス位置のクーポンを取得
     *
     * @param index
     * @return
     */
    fun getCouponAt(index: Int): CouponData? {
        //  TODO 現在はソートされないデフォルトを取得
        return allList.couponList?.get(index)
    }

    /**
     * クーポンを追加
     *
     * @param top
     * @param couponV2Data
     */
    fun addCoupon(top: Boolean = false, couponV2Data: CouponData) {
        // Only allList grows. If allList is null, the coupon is dropped.
        if (top) {
            allList.couponList?.add(0, couponV2Data)
        } else {
            allList.couponList?.add(couponV2Data)
        }
    }

    /**
     * ハイライトされたクーポンを検索しインデックス返す
     *
     * @return
     */
    fun findHighlightedIndex(): Int {
        // The -1 check avoids matching an entry whose v2CouponId happens to be -1.
        if (highlightedId == -1) {
            return -1
        }
        val list: MutableList<CouponData?> = allList.couponList ?: return -1

        // Returns -1 when no entry matches, as indexOfFirst does.
        return list.indexOfFirst { it?.v2CouponId == highlightedId }
    }

    /**
     * 選択されたクーポンを検索しインデックスを返す
     * @return
     */
    fun findSelectedIndex(): Int {
        if (selectedId == -1) {
            return -1
        }

        val list: MutableList<CouponData?> = allList.couponList ?: return -1

        return list.indexOfFirst { it?.id == selectedId }
    }


    /**
     * タブに対応するリスト取得
     *
     * @param tab
     * @return
     */
    fun getListForTab(tab: Int): MutableList<CouponData?>? {
        // Unknown tab values return null, the same as an unloaded tab.
        if (tab == CouponFilter.ALL.type) {
            return allList.couponList
        } else if (tab == CouponFilter.FAVORITE.type) {
            return favoriteList.couponList
        } else if (tab == CouponFilter.LIMITED.type) {
            return limitedList.couponList
        } else if (tab == CouponFilter.USED.type) {
            return usedList.couponList
        }
        return null
    }


    /**
     * タブに対応するリスト数取得
     *
     * @param tab
     * @return
     */
    fun getCountForTab(tab: Int): Int? {
        if (tab == CouponFilter.ALL.type) {
            // An unloaded tab counts as 0. Only an unknown tab value gives null.
            return allList.couponList?.size ?: 0
        } else if (tab == CouponFilter.FAVORITE.type) {
            return favoriteList.couponList?.size ?: 0
        } else if (tab == CouponFilter.LIMITED.type) {
            return limitedList.couponList?.size ?: 0
        } else if (tab == CouponFilter.USED.type) {
            return usedList.couponList?.size ?: 0
        }
        return null
    }


    /**
     * スクロール位置を保存
     *
     * @param position
     */
    fun saveScrollPosition(position: Int) {
        // Stored only in memory on this manager.
        scrollPosition = position
    }

    /**
     * スクロール位置を取得
     */
    fun restoreScrollPosition(): Int {
        return scrollPosition
    }

    /**
     * 状態をリセット
     */
    fun reset() {
        // Leaves all four lists and their paging fields untouched. Use clearAll or clearTab for
        // those.
        selectedId = -1
        highlightedId = -1
        isRefreshing = false
        scrollPosition = 0
    }

    /**
     * 選択済みかどうか
     *
     * @return
     */
    fun hasSelected(): Boolean {
        val list: MutableList<CouponData?>? = allList.couponList
        // Unlike findSelectedIndex there is no -1 short-circuit. With selectedId -1, this returns
        // true only if some entry has id -1.
        return list?.any { it?.id == selectedId } ?: false
    }

    /**
     * ハイライト済みかどうか
     *
     * @return
     */
    fun hasHighlighted(): Boolean {
        val list: MutableList<CouponData?>? = allList.couponList
        // Same as hasSelected, but matches v2CouponId against highlightedId.
        return list?.any { it?.v2CouponId == highlightedId } ?: false
    }

    /**
     * 続きの読み込み可否
     *
     * @return
     */
    fun canLoadMore(): Boolean {
        //  更新中
        if (isRefreshing) {
            // Blocks a second load while a refresh is running. The caller must set isRefreshing
            // itself.
            return false
        }
        //  未読み込み全てＩＤなし
        if (selection?.allCouponIdList == null) {
            // Checks only the id list on selection, not any tab's page state, so it can return
            // true for a tab already at its last page.
            return false
        }
        //  未読み込みデータあり
        return true
    }

    /**
     * タブがロード済みかどうか
     *
     * @param tab
     * @return
     */
    fun isTabLoaded(tab: Int): Boolean {
        if (tab == CouponFilter.ALL.type) {
            // -1 is the value clearTab and clearAll write, so a cleared tab reads as not loaded.
            return allList.currentPage != -1
        } else if (tab == CouponFilter.FAVORITE.type) {
            return favoriteList.currentPage != -1
        } else if (tab == CouponFilter.LIMITED.type) {
            return limitedList.currentPage != -1
        } else if (tab == CouponFilter.USED.type) {
            return usedList.currentPage != -1
        }
        return false
    }

    fun isTabAtCapacity(tab: Int): Boolean {
        if (tab == CouponFilter.ALL.type) {
            // A cleared tab has currentPage and lastPage both at -1, so it also reads as at
            // capacity. For example, page 3 of 3 gives true and page 2 of 3 gives false.
            return allList.currentPage == allList.lastPage
        } else if (tab == CouponFilter.FAVORITE.type) {
            return favoriteList.currentPage == favoriteList.lastPage
        } else if (tab == CouponFilter.LIMITED.type) {
            return limitedList.currentPage == limitedList.lastPage
        } else if (tab == CouponFilter.USED.type) {
            return usedList.currentPage == usedList.lastPage
        }
        return false
    }

    fun isTabComplete(tab: Int): Boolean {
        if (tab == CouponFilter.ALL.type) {
            allList.couponList?.let {
                // Example: total 25 with 20 entries loaded gives false. A null list, including any
                // cleared tab, falls through to false.
                return allList.total == it.size
            }
        } else if (tab == CouponFilter.FAVORITE.type) {
            favoriteList.couponList?.let {
                return favoriteList.total == it.size
            }
        } else if (tab == CouponFilter.LIMITED.type) {
            limitedList.couponList?.let {
                return limitedList.total == it.size
            }
        } else if (tab == CouponFilter.USED.type) {
            usedList.couponList?.let {
                return usedList.total == it.size
            }
        }
        return false
    }

    /**
     * Each list is emptied before being nulled. Any list reference handed out earlier by
     * getListForTab ends up empty rather than keeping stale coupons.
     */
    fun clearAll(){
        allList.currentPage = -1
        allList.lastPage = -1
        allList.total = 0
        allList.couponList?.clear()
        allList.couponList = null

        favoriteList.currentPage = -1
        favoriteList.lastPage = -1
        favoriteList.total = 0
        favoriteList.couponList?.clear()
        favoriteList.couponList = null

        limitedList.currentPage = -1
        limitedList.lastPage = -1
        limitedList.total = 0
        limitedList.couponList?.clear()
        limitedList.couponList = null

        usedList.currentPage = -1
        usedList.lastPage = -1
        usedList.total = 0
        usedList.couponList?.clear()
        usedList.couponList = null
    }

    /**
     * Same reset as clearAll, for one tab. An unknown tab value changes nothing.
     */
    fun clearTab(tab: Int){
        if (tab == CouponFilter.ALL.type) {
            allList.currentPage = -1
            allList.lastPage = -1
            allList.total = 0
            allList.couponList?.clear()
            allList.couponList = null
        }
        else if (tab == CouponFilter.FAVORITE.type) {
            favoriteList.currentPage = -1
            favoriteList.lastPage = -1
            favoriteList.total = 0
            favoriteList.couponList?.clear()
            favoriteList.couponList = null
        }
        else if (tab == CouponFilter.LIMITED.type) {
            limitedList.currentPage = -1
            limitedList.lastPage = -1
            limitedList.total = 0
            limitedList.couponList?.clear()
            limitedList.couponList = null
        }
        else if (tab == CouponFilter.USED.type) {
            usedList.currentPage = -1
            usedList.lastPage = -1
            usedList.total = 0
            usedList.couponList?.clear()
            usedList.couponList = null
        }
    }

    /*
    * 第一keyに使用するソート比較クラス
    */
    internal class CouponFirstKeyComparator : Comparator<CouponData?> {
        override fun compare(o: CouponData?, o1: CouponData?): Int {
            // compareValues orders a null key before any non-null one. updateFavorite only passes
            // items whose key is present, so that case does not arise there.
            return compareValues(o?.firstSortKey, o1?.firstSortKey)
        }
    }

    /*
     * 第二keyに使用するソート比較クラス
     */
    internal class CouponSecondKeyComparator : Comparator<CouponData?> {
        override fun compare(o: CouponData?, o1: CouponData?): Int {
            // Used for items that lack a first key but have a second key.
            return compareValues(o?.secondSortKey, o1?.secondSortKey)
        }
    }

    /*
     * 第三keyに使用するソート比較クラス
     */
    internal class CouponThirdKeyComparator : Comparator<CouponData?> {
        override fun compare(o: CouponData?, o1: CouponData?): Int {
            // Used for items that lack the first two keys. Items with no key at all are never
            // compared and are appended last.
            return compareValues(o?.thirdSortKey, o1?.thirdSortKey)
        }
    }
}
