/*
 * Reads the favourites answer by collecting every shop_id value into one list in document order.
 * Values are only ever appended, so reset must run before each new answer.
 */
package app.settings;

import java.util.ArrayList;

import app.xml.XmlHandler;

/**
 * The user's favourite shops (answer of FAVORITE_REQUEST, RootActivityImpl.adCache): the shop
 * ids in the order they were added. A favourite is one shop element with its shop id.
 */
public class AdCache extends XmlHandler {

    private final ArrayList<Integer> favoriteIds = new ArrayList<>();

    /** Empties the list before a new answer is read. */
    public void reset() {
        ready = false;
        favoriteIds.clear();
    }

    /** The favourite shop ids, oldest first. */
    public ArrayList<Integer> getFavoriteIds() {
        // getFavoriteIds and getFavorites return the same live list, so a change made by a caller
        // shows up in both and in later getEntries results.
        return favoriteIds;
    }

    /** One favourite shop. */
    public static class ShopEntry {
        private final int shopId;

        ShopEntry(int shopId) {
            this.shopId = shopId;
        }

        public int getShopId() {
            return shopId;
        }
    }

    /** The favourites as entries, oldest first. */
    public ArrayList<ShopEntry> getEntries() {
        ArrayList<ShopEntry> entries = new ArrayList<>();
        // Builds fresh entries on each call, so they are a snapshot of the ids at that moment.
        for (int id : favoriteIds) {
            entries.add(new ShopEntry(id));
        }
        return entries;
    }

    /** The favourites (their shop ids). */
    public ArrayList<Integer> getFavorites() {
        return favoriteIds;
    }

    @Override
    protected void onElementValue(String parent, String name, String value) {
        // Matches on the element name alone, whatever its parent; a duplicate id is added twice,
        // and for example " 42 " adds 42 while "abc" is skipped.
        if (name.equals("shop_id")) {
            try {
                favoriteIds.add(Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                // not a shop id
            }
        }
    }
}
