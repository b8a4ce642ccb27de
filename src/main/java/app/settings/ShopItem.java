package app.settings;

import java.io.Serializable;

/**
 * A registered shop app (an entry of the shop list kept in AppSettings, and a row of the shop-app
 * search results). Stored in the preferences as JSON through Gson, so the field names are the
 * stored keys.
 */
public class ShopItem implements Serializable {
    private int id;
    private int shopId;
    private int appId;
    private String name = "";
    private String appName = "";
    private String category = "";
    private String detail = "";
    private String distance = "0";
    private int imageId;
    private String nodeId = "";
    private String shopCode = "";
    private String url = "";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getShopId() { return shopId; }
    public void setShopId(int shopId) { this.shopId = shopId; }
    public int getAppId() { return appId; }
    public void setAppId(int appId) { this.appId = appId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getDetail() { return detail; }
    public String getDetailText() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
    /** 現在地からの距離 (km) */
    public String getDistance() { return distance; }
    public void setDistance(String distance) { this.distance = distance; }
    public int getImageId() { return imageId; }
    public void setImageId(int imageId) { this.imageId = imageId; }
    /** お店の Web ページ */
    public String getNodeId() { return nodeId; }
    public void setNodeId(String nodeId) { this.nodeId = nodeId; }
    public String getShopCode() { return shopCode; }
    public void setShopCode(String shopCode) { this.shopCode = shopCode; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
