/*
 * Holds one shop from the shop-search features as a flat bean of text, numbers and coordinates,
 * filled through setters from search results or the shop table. It is Serializable so a detail
 * screen can receive it as an argument, and Gson writes and reads its fields by name when
 * favourites are saved. Text fields start as "" and numbers as 0, and Gson builds the object with
 * the implicit no-argument constructor, so a favourites JSON that lacks some key reads back with
 * that field's default.
 */
package app.settings;

import java.io.Serializable;

/**
 * お店検索 (お店検索・お風呂検索: app.fensanor、アップルカー: app.rennenia、バイクショップ: app.menu、
 * お店アプリ検索: app.myshop、わがまち: app.alert) の店舗。検索結果の一覧・地図・詳細 (引数 "SHOP") と、お気に入り (AppSettings の JSON、Gson) に使う。
 * フィールド名が JSON のキーになる。項目は店舗の表 (shop.data.ShopDatabase2 の列) と同じ (text_explain は remarks、
 * work_time は businessTime、app_icon は imageUrl、image1..4 は imageUrl1..4)。
 */
public class ShopInfo implements Serializable {
    /**
     * id, shopId and appId are three separate ints, each 0 until set.
     */
    private int id;
    private int shopId;
    private int appId;
    /** お店アプリのキー (コンテナで開くアプリ) */
    private String appKey = "";
    /**
     * Renaming any of these fields changes its JSON key, so favourites stored under the old name
     * would read back with the default value.
     */
    private String shopCode = "";
    private String name = "";
    private String company = "";
    private String address = "";
    private String phone = "";
    private String businessTime = "";
    private String dayOff = "";
    /** 備考 */
    private String remarks = "";
    private String keyword = "";
    /** カテゴリ番号 ("+" 区切り) */
    private String categoryIds = "";
    /** カテゴリ名 */
    private String category = "";
    /**
     * The coordinates are doubles that stay 0 when unset, so a shop without a position reads as 0,
     * 0.
     */
    private double latitude;
    private double longitude;
    /** 予約のページ */
    private String url = "";
    /** お店の画像 (一覧・地図のアイコン) */
    private String imageUrl = "";
    /** 詳細の画像 (4 枚まで) */
    private String imageUrl1 = "";
    private String imageUrl2 = "";
    private String imageUrl3 = "";
    private String imageUrl4 = "";
    /** お店アプリ検索 (app.myshop, app.alert) の結果の項目: アプリ名、説明、現在地からの距離 (km)、画像、お店の Web ページ */
    private String appName = "";
    private String detail = "";
    /**
     * Distance is kept as text rather than as a number and starts as "0".
     */
    private String distance = "0";
    /**
     * imageId is an int, unlike the text image URLs above it.
     */
    private int imageId;
    private String nodeId = "";
    /** デモのアプリのお店: "0" と "" のほかはデモ (店舗の表の demo_app) */
    private String demoApp = "";

    /**
     * Gson reads and writes the fields themselves, so these accessors play no part in the JSON,
     * and logic added here would not change stored favourites.
     */
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getShopId() { return shopId; }
    public void setShopId(int shopId) { this.shopId = shopId; }
    public int getAppId() { return appId; }
    public void setAppId(int appId) { this.appId = appId; }
    public String getAppKey() { return appKey; }
    public void setAppKey(String appKey) { this.appKey = appKey; }
    public String getShopCode() { return shopCode; }
    public void setShopCode(String shopCode) { this.shopCode = shopCode; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getBusinessTime() { return businessTime; }
    public void setBusinessTime(String businessTime) { this.businessTime = businessTime; }
    public String getDayOff() { return dayOff; }
    public void setDayOff(String dayOff) { this.dayOff = dayOff; }
    public String getRemarks() { return remarks; }
    public void setRemarks(String remarks) { this.remarks = remarks; }
    public String getKeyword() { return keyword; }
    public void setKeyword(String keyword) { this.keyword = keyword; }
    public String getCategoryIds() { return categoryIds; }
    public void setCategoryIds(String categoryIds) { this.categoryIds = categoryIds; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getImageUrl1() { return imageUrl1; }
    public void setImageUrl1(String imageUrl1) { this.imageUrl1 = imageUrl1; }
    public String getImageUrl2() { return imageUrl2; }
    public void setImageUrl2(String imageUrl2) { this.imageUrl2 = imageUrl2; }
    public String getImageUrl3() { return imageUrl3; }
    public void setImageUrl3(String imageUrl3) { this.imageUrl3 = imageUrl3; }
    public String getImageUrl4() { return imageUrl4; }
    public void setImageUrl4(String imageUrl4) { this.imageUrl4 = imageUrl4; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getDetail() { return detail; }
    /**
     * Returns the same field as getDetail; both read whatever setDetail stored last.
     */
    public String getDetailText() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
    public String getDistance() { return distance; }
    public void setDistance(String distance) { this.distance = distance; }
    public int getImageId() { return imageId; }
    public void setImageId(int imageId) { this.imageId = imageId; }
    public String getNodeId() { return nodeId; }
    public void setNodeId(String nodeId) { this.nodeId = nodeId; }
    /**
     * Stored and returned as text; no parsing happens here, so callers compare strings.
     */
    public String getDemoApp() { return demoApp; }
    public void setDemoApp(String demoApp) { this.demoApp = demoApp; }
}
