package jp.gartador.rakuen;

import java.util.ArrayList;

/**
 * ホームページ・お気に入りのリンクとヘッダーのタイトル。RootActivityImpl.dataStoreM。
 */
public class HomepageStore {

    private String homepageUrl = "";
    private String titleText = "";
    private String titleImageId = "";
    private String currentInfoId = "";
    private final ArrayList items = new ArrayList();
    private final ArrayList favoriteItems = new ArrayList();

    public String getHomepageUrl() {
        return homepageUrl;
    }

    public void setHomepageUrl(String url) {
        homepageUrl = url == null ? "" : url;
    }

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

    public String getCurrentInfoId() {
        return currentInfoId;
    }

    public void setCurrentInfoId(String id) {
        currentInfoId = id == null ? "" : id;
    }

    public ArrayList getItems() {
        return items;
    }

    public ArrayList getFavoriteItems() {
        return favoriteItems;
    }
}
