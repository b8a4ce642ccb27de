/*
 * Reads the shop list, the favourite ids and the app flags straight from static state on
 * RootActivityImpl, so each call sees that state as it is at that moment and nothing is cached
 * here. Row lookups subtract start from the adapter position and use getOrNull, so a position
 * before start or past the end gives the empty fallback instead of throwing. Favourite rows index
 * the list built by mapNotNull. An ids entry that findShop cannot resolve is dropped, and every
 * later favourite moves up one row.
 */
package app.shop

import app.settings.ShopItem2
import jp.gartador.rakuen.RootActivityImpl

/**
 * The shops that favourites are chosen from (the app's shop list, RootActivityImpl.categoryData)
 * and the user's favourite shops (RootActivityImpl.adCache), for the favourite-shop rows of the
 * settings screens. A row's shop is the shop at (position - start) of the list.
 */
object ShopListHelper {

    /** Favourites are picked from the shops of the app's categories (favorite_shop_category_flag). */
    fun isExclusiveShopMode(): Boolean =
        RootActivityImpl.appInfo != null && RootActivityImpl.appInfo.isFavoriteShopCategoryFlag()

    /** Favourites are picked from the app's shop list (favorite_shop_flag). */
    fun isShopListMode(): Boolean =
        RootActivityImpl.appInfo != null && RootActivityImpl.appInfo.isFavoriteShopFlag()

    /** Every shop a favourite can be chosen from. */
    fun getShopList(): List<ShopItem2> = RootActivityImpl.categoryData.getShopList()

    /** The user's favourite shops that the shop list holds, in the order they were added. */
    fun getFavoriteShops(): List<ShopItem2> =
        RootActivityImpl.adCache.getFavoriteIds().mapNotNull { RootActivityImpl.categoryData.findShop(it) }

    /** The shop id of the shop-list row, -1 when the row holds no shop. */
    fun getShopId(position: Int, start: Int): Int =
        getShopList().getOrNull(position - start)?.getShopId() ?: -1

    /** The name of the favourite-shop row, "" when the row holds no favourite. */
    fun getShopName(position: Int, start: Int): String =
        getFavoriteShops().getOrNull(position - start)?.getName() ?: ""

    /** The name of the shop-list row and whether that shop is a favourite. */
    fun getShopListItem(activity: RootActivityImpl, position: Int, start: Int): Pair<String, Boolean> {
        // For example, position 7 with start 2 reads index 5 of the shop list, and position 1 with
        // start 2 gives index -1, which returns ("", false).
        val shop = getShopList().getOrNull(position - start) ?: return Pair("", false)
        // A null name becomes "". The favourite test looks the shop id up in the stored id list
        // itself, so it does not depend on which ids findShop can resolve.
        return Pair(shop.getName() ?: "", RootActivityImpl.adCache.getFavoriteIds().contains(shop.getShopId()))
    }

    /** The name of the shop-list row and whether it is chosen in this sign-up (omiseViewModel). */
    fun checkState(activity: RootActivityImpl, position: Int, start: Int): Pair<String, Boolean> {
        // Rows map to the shop list the same way as in getShopListItem, with the same empty result
        // outside the list.
        val shop = getShopList().getOrNull(position - start) ?: return Pair("", false)
        // The flag comes from the activity's omiseViewModel selection, not from the stored
        // favourite ids, so it changes as the user picks shops in this flow.
        return Pair(shop.getName() ?: "", activity.omiseViewModel.isSelected(shop.getShopId()))
    }
}
