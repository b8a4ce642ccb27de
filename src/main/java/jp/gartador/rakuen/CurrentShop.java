/*
 * Holds the selected shop's two IDs and top-page URL, all replaced together by set, which stores a
 * null URL as an empty string.
 */
package jp.gartador.rakuen;

/**
 * 選んでいる店舗。RootActivityImpl.currentShop。
 */
public class CurrentShop {

    private int id = 0;
    private int shopId = 0;
    private String topUrl = "";

    public int getId() {
        return id;
    }

    public int getShopId() {
        return shopId;
    }

    /** 店舗のトップページ */
    public String getTopUrl() {
        return topUrl;
    }

    public void set(int id, int shopId, String topUrl) {
        this.id = id;
        this.shopId = shopId;
        this.topUrl = topUrl == null ? "" : topUrl;
    }
}
