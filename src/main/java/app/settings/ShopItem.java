package app.settings;

/**
 * A registered shop app (an entry of the shop list kept in AppSettings).
 */
public class ShopItem {
}
