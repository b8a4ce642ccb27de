package app.settings;

import java.util.ArrayList;

/**
 * A shop (or branch) of the app from the configuration; getShopList() holds its branches.
 */
public class ShopItem2 {
    private ArrayList<ShopItem2> shopList = new ArrayList<>();
    private boolean firstShop;
    private String logo = "";
    private String link = "";

    public ArrayList<ShopItem2> getShopList() {
        return shopList;
    }

    public boolean isFirstShop() {
        return firstShop;
    }

    public String getLogo() {
        return logo;
    }

    public String getLink() {
        return link;
    }
}
