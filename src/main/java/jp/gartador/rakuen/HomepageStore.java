/*
 * Holds the header title, as text or an image ID, and two lists, while the current info ID comes
 * from the inherited getInfoId. Both setters turn null into an empty string, so the getters never
 * return null. The lists are final and handed out by reference, so callers fill and clear them in
 * place.
 */
package jp.gartador.rakuen;

import java.util.ArrayList;

/**
 * ホームページ・お気に入りのリンクとヘッダーのタイトル。RootActivityImpl.dataStoreM。
 * お店情報 (ShopInfoStore) の回答では、このアプリのお店の情報そのもので、items にお店情報の一覧を持つ。
 */
public class HomepageStore extends app.settings.ShopItem2 {

    private String titleText = "";
    private String titleImageId = "";
    private final ArrayList items = new ArrayList();
    private final ArrayList favoriteItems = new ArrayList();

    /** ヘッダーの文字のタイトル (画像がないとき) */
    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String text) {
        titleText = text == null ? "" : text;
    }

    /** ヘッダーのタイトル画像の ID。空なら文字のタイトル。 */
    public String getTitleImageId() {
        return titleImageId;
    }

    public void setTitleImageId(String id) {
        titleImageId = id == null ? "" : id;
    }

    /** お店情報の回答の最初の info (このアプリのお店) の ID */
    public int getCurrentInfoId() {
        return getInfoId();
    }

    /**
     * Returns the live list rather than a copy, so a change made by one caller is seen by every
     * later reader.
     */
    public ArrayList getItems() {
        return items;
    }

    public ArrayList getFavoriteItems() {
        return favoriteItems;
    }
}
