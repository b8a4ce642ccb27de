/*
 * Parses the shop info answer in one pass into three lists: categories, shops with their branches,
 * and information pages kept in the HomepageStore passed in. Each element start creates a record
 * and makes it the target, and each value is routed by its parent element name to the newest
 * category, the current shop, that shop's newest branch or the current information page. After
 * parsing, callers look shops up by id, read their extension links, or set distances from a
 * position and sort nearest first. Call reset before reading another answer, because every list is
 * only appended to.
 */
package app.settings;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.xml.XmlHandler;
import jp.gartador.rakuen.HomepageStore;

/**
 * The shop info answer (SHOP_INFO_REQUEST / GET_SHOP, RootActivityImpl.categoryData): the shop
 * categories (category elements), the shops (shop elements, each with its branch elements) and
 * the shop information pages (info elements), which go to RootActivityImpl.dataStoreM; the first
 * info element is the app's own shop.
 */
public class ShopInfoStore extends XmlHandler {

    private final ArrayList<AnnouncementStore> categories = new ArrayList<>();
    private final ArrayList<ShopItem2> shops = new ArrayList<>();
    /**
     * Shared with the caller, so reset also empties the caller's information list.
     */
    private final HomepageStore infos;
    /**
     * current is the information page that receives values; shop is the shop that receives shop
     * values and whose newest branch receives branch values.
     */
    private ShopItem2 current;
    private ShopItem2 shop;

    public ShopInfoStore(HomepageStore infos) {
        this.infos = infos;
    }

    /** Empties the store before a new answer is read. */
    public void reset() {
        ready = false;
        categories.clear();
        shops.clear();
        // Emptying the items lets the next answer's first info element map onto infos itself
        // again.
        infos.getItems().clear();
        current = null;
        shop = null;
    }

    /** The shop categories in the order of the answer. */
    public ArrayList<AnnouncementStore> getCategoryList() {
        return categories;
    }

    /** Every shop in the order of the answer (or by distance after sortByDistance). */
    public ArrayList<ShopItem2> getShopList() {
        return shops;
    }

    /** The shop with this shop id, null when the answer has none. */
    public ShopItem2 findShop(int shopId) {
        // A linear scan in answer order: with duplicate shop ids the first match wins, and
        // branches are not searched.
        for (ShopItem2 s : shops) {
            if (s.shopId == shopId) {
                return s;
            }
        }
        return null;
    }

    /** The shop's extra link named key (extension1, extension2), "" when it has none. */
    public String getShopExtension(int shopId, String key) {
        for (ShopItem2 s : shops) {
            if (s.shopId == shopId) {
                // optString with a fallback gives "" when the key is absent, for example
                // extension2 asked of a shop that had only extension1.
                return s.extensions.optString(key, "");
            }
        }
        return "";
    }

    /**
     * Sets each shop's distance in km from the given point (great circle) and orders the shops
     * nearest first.
     */
    public void sortByDistance(double latitude, double longitude) {
        for (ShopItem2 s : shops) {
            // Only top-level shops get a distance, so branches keep 0; a shop without coordinates
            // is measured from 0, 0.
            s.distance = distanceKm(latitude, longitude, s.latitude, s.longitude);
        }
        // Collections.sort is stable, so shops at the same distance keep their answer order.
        Collections.sort(shops, new Comparator<ShopItem2>() {
            @Override
            public int compare(ShopItem2 a, ShopItem2 b) {
                return Double.compare(a.distance, b.distance);
            }
        });
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km. Example: from 35,139 to
     * 36,139, dp is 0.017453 rad and a is about 7.615e-5; atan2 then gives about 0.0087266, and 2
     * × 6371 × that is about 111.2 km.
     */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override
    protected void onElementStart(String name) {
        if (name.equals("category")) {
            // Categories have no current pointer; their values go to the one added last.
            categories.add(new AnnouncementStore());
        } else if (name.equals("shop")) {
            shop = new ShopItem2();
            shops.add(shop);
        } else if (name.equals("branch") && shop != null) {
            shop.getBranches().add(new ShopItem2());
        } else if (name.equals("info")) {
            // the first info is the app's own shop: dataStoreM itself, listed as its first item too
            current = infos.getItems().isEmpty() ? infos : new ShopItem2();
            infos.getItems().add(current);
        }
    }

    @Override
    protected void onElementValue(String parent, String name, String value) {
        if (parent.equals("category") && !categories.isEmpty()) {
            AnnouncementStore c = categories.get(categories.size() - 1);
            if (name.equals("category_id")) {
                c.categoryId = toInt(value);
            } else if (name.equals("category_name")) {
                c.categoryName = value;
            }
        } else if (parent.equals("shop") && shop != null) {
            // Extension links go into the shop's JSON object instead of through set, so
            // getShopExtension can read them back by name.
            if (name.equals("extension1") || name.equals("extension2")) {
                try {
                    shop.extensions.put(name, value);
                } catch (JSONException e) {
                    // a plain string value always fits
                }
            } else {
                set(shop, name, value);
            }
        } else if (parent.equals("branch") && shop != null && !shop.getBranches().isEmpty()) {
            set(shop.getBranches().get(shop.getBranches().size() - 1), name, value);
        } else if (parent.equals("info") && current != null) {
            set(current, name, value);
        }
    }

    /**
     * Copies one known child element into the record for shops, branches and information pages
     * alike; unknown names are ignored, so a new element in the answer needs a case here before it
     * shows up.
     */
    private static void set(ShopItem2 s, String name, String value) {
        switch (name) {
            case "id": s.id = toInt(value); break;
            case "shop_id": s.shopId = toInt(value); break;
            case "info_id": s.infoId = toInt(value); break;
            case "category_id": s.categoryId = toInt(value); break;
            case "type": s.type = value; break;
            case "name": s.name = value; break;
            case "subtitle": s.subtitle = value; break;
            case "description": s.description = value; break;
            case "address": s.address = value; break;
            case "postal_code": s.postalCode = value; break;
            case "tel": s.phone = value; break;
            case "email": s.email = value; break;
            case "holiday": s.holiday = value; break;
            case "office_hours": s.officeHours = value; break;
            case "homepage_url": s.homepageUrl = value; break;
            case "blog_url": s.blogUrl = value; break;
            case "facebook_url": s.facebookUrl = value; break;
            case "twitter_url": s.twitterUrl = value; break;
            case "line_url": s.lineUrl = value; break;
            case "reserve_url": s.reserveUrl = value; break;
            // Only "1" after trimming sets reserved; any other value, "" included, clears it.
            case "reserve_flag": s.reserved = value.trim().equals("1"); break;
            // Kept as trimmed text rather than as a number, so "" can still mean no image.
            case "image_id": s.imageId = value.trim(); break;
            case "latitude": s.latitude = toDouble(value); break;
            case "longitude": s.longitude = toDouble(value); break;
            default: break;
        }
    }

    private static int toInt(String value) {
        try {
            // " 12 " gives 12, while "", "1.5" and "abc" give 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double toDouble(String value) {
        try {
            // "35.68" gives 35.68, while "" and "abc" give 0.0.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
