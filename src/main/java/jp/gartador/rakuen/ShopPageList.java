/*
 * Gathers shops over successive page loads, along with the last page loaded and the page total
 * reported with it, so a list screen can append pages and tell when none remain.
 */
package jp.gartador.rakuen;

import java.util.ArrayList;

/**
 * 何ページかに分けて読み込む店舗の一覧。RootActivityImpl.firstCacheHelper (お店検索)、
 * animationHelper (お店アプリ検索)、firstPrefHelper (Renne Nia)、firstNetHelper (マイバイク)、
 * navigationController (地図) がそれぞれ一つ持つ。
 */
public class ShopPageList {

    /**
     * All four list getters return this list itself by reference, so a caller that edits the
     * returned list changes this one.
     */
    private final ArrayList shops = new ArrayList();
    /**
     * Cleared here but never filled in this class; it changes only through the list the getter
     * returns.
     */
    private final ArrayList favouriteShops = new ArrayList();
    private int loadedPage = 0;
    private int totalPages = 0;

    /** 読み込んだ店舗 */
    public ArrayList getShopList() {
        return shops;
    }

    public ArrayList getShopItems() {
        return shops;
    }

    public ArrayList getShops() {
        return shops;
    }

    public ArrayList getItems() {
        return shops;
    }

    public int getShopCount() {
        return shops.size();
    }

    public ArrayList getFavouriteShops() {
        return favouriteShops;
    }

    /** 読み込んだ最後のページ */
    public int getLoadedPage() {
        return loadedPage;
    }

    public int getCurrentPage() {
        return loadedPage;
    }

    /** 全ページ数 */
    public int getTotalPages() {
        return totalPages;
    }

    public int getMaxPage() {
        return totalPages;
    }

    /** 1 ページ分を足す */
    public void addPage(int page, int total, java.util.Collection items) {
        // A page number of 1 or lower starts over. For example, addPage(1, 3, a) then addPage(2,
        // 3, b) leaves a followed by b, with loaded page 2 of 3.
        if (page <= 1) {
            shops.clear();
        }
        shops.addAll(items);
        loadedPage = page;
        totalPages = total;
    }

    public void clear() {
        shops.clear();
        favouriteShops.clear();
        loadedPage = 0;
        totalPages = 0;
    }
}
