/*
 * Serves as one record type for shops, their branches and information pages alike; ShopInfoStore
 * writes the package-private fields directly and everyone else reads them through getters.
 * Branches are ShopItem2 records in shopList, reachable through both getShopList and getBranches.
 * Distance has a value only after ShopInfoStore.sortByDistance has run over the list that holds
 * this record.
 */
package app.settings;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A shop (or branch) of the app from the configuration; getShopList() holds its branches.
 * The same record is one shop of the shop info answer (RootActivityImpl.categoryData) and one
 * shop information page (RootActivityImpl.dataStoreM and its items); ShopInfoStore fills it.
 */
public class ShopItem2 {
    /**
     * The one branch list: getShopList and getBranches return this same live list, so an addition
     * made through either is seen by both.
     */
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

    /**
     * Package-private so that ShopInfoStore.set can fill them without setters; ints and doubles
     * start at 0 and text at "".
     */
    int id;
    int shopId;
    int infoId;
    int categoryId;
    /**
     * Starts as "0", which is also what an answer without a type element leaves here.
     */
    String type = "0";
    String name = "";
    String subtitle = "";
    String description = "";
    String address = "";
    String postalCode = "";
    String phone = "";
    String email = "";
    String holiday = "";
    String officeHours = "";
    String homepageUrl = "";
    String blogUrl = "";
    String facebookUrl = "";
    String twitterUrl = "";
    String lineUrl = "";
    String reserveUrl = "";
    String imageId = "";
    double latitude;
    double longitude;
    /**
     * Parsing never sets this; it stays 0 until sortByDistance writes it.
     */
    double distance;
    /**
     * True only when reserve_flag was "1" after trimming.
     */
    boolean reserved;
    /**
     * Each record gets its own empty JSON object, which holds extension1 and extension2 as strings
     * when the answer gave them.
     */
    JSONObject extensions = new JSONObject();

    public int getId() {
        return id;
    }

    public int getShopId() {
        return shopId;
    }

    public int getInfoId() {
        return infoId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    /** "0" for a shop's information page. */
    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getHoliday() {
        return holiday;
    }

    public String getOfficeHours() {
        return officeHours;
    }

    public String getHomepageUrl() {
        return homepageUrl;
    }

    public String getBlogUrl() {
        return blogUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getLineUrl() {
        return lineUrl;
    }

    public String getReserveUrl() {
        return reserveUrl;
    }

    /** The image id of the shop's picture, "" when it has none. */
    public String getImageId() {
        return imageId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Kilometres from the device's last position, set by ShopInfoStore.sortByDistance. */
    public double getDistance() {
        return distance;
    }

    public boolean isReserved() {
        return reserved;
    }

    /** The shop's extra links by name (extension1, extension2). */
    public JSONObject getExtensions() {
        return extensions;
    }

    /** The branches of this shop (the same list as getShopList). */
    public ArrayList<ShopItem2> getBranches() {
        return shopList;
    }
}
