/*
 * Checks the parsing helpers without launching any screen. ShopNewsDataParser, FavoriteStore,
 * KeyValueCache and BluetoothHelper.isPastDate are each fed inline XML or plain strings, and their
 * results are read back. The news case calls the parser's steps in a fixed order: reset, parseXml,
 * computeDisplayDates, splitFavoriteItems, then sortLists. Its assertions on dates, split and
 * order rely on every step having run.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.BluetoothHelper;

/** The rules the news and menu screens rest on: parsing, the favourite split, the order, the menu. */
@RunWith(RobolectricTestRunner.class)
public class NewsMenuParsersTest {

    /**
     * Three items, and only the third carries favorite_shops_id. That item is expected in the
     * favourite list, which leaves two plain items to sort.
     */
    private static final String NEWS = "<response>"
            + "<root><id>1</id><title>古いお知らせ</title><content>a</content><created>2026-05-01 09:00:00</created></root>"
            + "<root><id>2</id><title>新しいお知らせ</title><content>b</content><created>2026-06-01 18:30:00</created></root>"
            + "<root><id>3</id><title>お気に入り店</title><content>c</content><created>2026-06-02 10:00:00</created>"
            + "<favorite_shops_id>4,9</favorite_shops_id></root></response>";

    @Test
    public void newsIsSplitIntoFavouritesAndSortedNewestFirst() {
        // The default locale is set first because the localized display date is asserted in a
        // fixed year/month/day form.
        Locale.setDefault(Locale.JAPAN);
        ShopNewsDataParser parser = new ShopNewsDataParser();
        parser.reset();
        parser.parseXml(NEWS);
        parser.computeDisplayDates();
        parser.splitFavoriteItems();
        parser.sortLists();
        // Two, not three: the favourite item is moved out of the plain list, not copied into both.
        assertEquals(2, parser.getNewsList().size());
        // Newest first: the later of the two plain items comes out at index 0.
        assertEquals("新しいお知らせ", parser.getNewsList().get(0).getTitle());
        assertEquals("2026/06/01", parser.getNewsList().get(0).getDisplayDateLocalized());
        assertEquals(1, parser.getFavoriteNewsList().size());
        assertEquals(3, parser.getFavoriteNewsList().get(0).getId());
    }

    @Test
    public void aNewsAnswerWithABadIdLeavesTheParserNotReady() {
        ShopNewsDataParser parser = new ShopNewsDataParser();
        parser.reset();
        // A non-numeric id makes parsing fail. The parser shows this by leaving ready false; it
        // does not throw, or the case would error.
        parser.parseXml("<response><root><id>abc</id><title>x</title></root></response>");
        assertFalse(parser.ready);
    }

    @Test
    public void theMenuKeepsItsCategoriesAndItems() {
        FavoriteStore menu = new FavoriteStore();
        menu.parseXml("<response><root><name>ドリンク</name><image_id>12</image_id>"
                + "<menus><menu_id>501</menu_id><title>コーヒー</title><tel>0312345678</tel><detail_flag>1</detail_flag></menus>"
                + "<menus><menu_id>502</menu_id><title>紅茶</title><detail_flag>0</detail_flag></menus></root>"
                + "<root><name>フード</name></root></response>");
        assertTrue(menu.ready);
        // The second root has no menus but still counts as a category.
        assertEquals(2, menu.getCategoryList().size());
        assertEquals("フード", menu.getName(1));
        // getIds holds each category's image_id as an Integer.
        assertEquals(Integer.valueOf(12), menu.getIds().get(0));
        assertEquals(2, menu.getMenuList(0).size());
        assertTrue(menu.getMenuList(0).get(0).hasDetail());
        assertFalse(menu.getMenuList(0).get(1).hasDetail());
        assertEquals("0312345678", menu.getMenuList(0).get(0).getPhoneNumbers());
        // An index past the last category gives an empty list, not an exception.
        assertEquals(0, menu.getMenuList(5).size());
    }

    @Test
    public void aForcedKeyValueLoadKeepsOnlyTheNewerOfRecordsMadeTogether() {
        Locale.setDefault(Locale.JAPAN);
        String xml = "<response>"
                + "<root><id>1</id><name>a</name><value>old</value><created>2026-06-01 10:00:00</created><modified>2026-06-01 10:00:00</modified></root>"
                + "<root><id>2</id><name>a</name><value>new</value><created>2026-06-01 10:00:10</created><modified>2026-06-01 10:00:10</modified></root></response>";
        KeyValueCache forced = new KeyValueCache();
        // With the forced flag, the two records share a name and were made ten seconds apart, so
        // only the newer id 2 is kept. Without the flag, both stay.
        forced.load(xml, true);
        assertEquals("[2]", forced.getValuesById().keySet().toString());
        KeyValueCache plain = new KeyValueCache();
        plain.load(xml, false);
        assertEquals(2, plain.getValuesById().size());
    }

    @Test
    public void aDialogAdDateCountsAsPassedOnlyBeforeToday() {
        // A date before today counts as past and a far-future one does not. Text that cannot be
        // parsed also counts as past.
        assertTrue(BluetoothHelper.isPastDate("2000/01/01"));
        assertFalse(BluetoothHelper.isPastDate("2999/12/31"));
        assertTrue(BluetoothHelper.isPastDate("not a date"));
    }
}
