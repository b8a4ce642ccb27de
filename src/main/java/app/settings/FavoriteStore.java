/*
 * Builds the menu while the XML is parsed. A root start appends a category, a menus start appends
 * an item to the newest category, and each element value fills a field of whichever category or
 * item was added last. Because values always go to the latest entry, an item's values must come
 * after its own menus tag. Lookups by index return "" or an empty list outside the range instead
 * of throwing. reset must run before a new answer, or categories from the old one remain.
 */
package app.settings;

import java.util.ArrayList;

import app.xml.XmlHandler;

/**
 * The menu of the app (answer of MENU_REQUEST): its categories in order, each with its items.
 * A category is a root element, an item a menus element inside it. Categories and items are
 * addressed by their position in the answer.
 */
public class FavoriteStore extends XmlHandler {

    /** One menu category: name, thumbnail image id and its items. */
    public static class Category {
        /**
         * The id and image id default to 0 and the name to "" until the matching value arrives.
         */
        private int categoryId;
        private String name = "";
        private int imageId;
        private final ArrayList<NewsItem> items = new ArrayList<>();

        public int getCategoryId() {
            return categoryId;
        }

        public String getName() {
            return name;
        }

        public int getImageId() {
            return imageId;
        }
    }

    /** One menu item. Text fields are never null. */
    public static class NewsItem {
        private int menuId;
        private String title = "";
        private String content = "";
        private String detail = "";
        private String allergy = "";
        private String topping = "";
        private String phoneNumbers = "";
        private String phoneNames = "";
        private int imageId;
        private boolean hasDetail;

        public int getMenuId() {
            return menuId;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getDetail() {
            return detail;
        }

        public String getAllergy() {
            return allergy;
        }

        public String getTopping() {
            return topping;
        }

        /** Comma-separated numbers, "" when the item has none. */
        public String getPhoneNumbers() {
            return phoneNumbers;
        }

        /** Comma-separated labels, one per number. */
        public String getPhoneNames() {
            return phoneNames;
        }

        public int getImageId() {
            return imageId;
        }

        public boolean hasDetail() {
            return hasDetail;
        }
    }

    private final ArrayList<Category> categories = new ArrayList<>();

    /** Empties the store before a new answer is read. */
    public void reset() {
        ready = false;
        categories.clear();
    }

    /** The categories in the order of the answer. */
    public ArrayList<Category> getCategoryList() {
        return categories;
    }

    /** The thumbnail image id of each category, in category order (0 = none). */
    public ArrayList<Integer> getIds() {
        // Example: categories with image ids 5, 0 and 8 give [5, 0, 8], one entry per category,
        // with zeros kept so positions line up with the categories.
        ArrayList<Integer> ids = new ArrayList<>();
        for (Category c : categories) {
            ids.add(c.imageId);
        }
        return ids;
    }

    /** The name of the category at index, "" outside the list. */
    public String getName(int index) {
        // Bounds are checked first, so -1 or size() return "" instead of throwing.
        return index >= 0 && index < categories.size() ? categories.get(index).name : "";
    }

    /** The items of the category at index, empty outside the list. */
    public ArrayList<NewsItem> getMenuList(int index) {
        // For a valid index this is the category's live list; outside the range it is a new empty
        // list, so adding to it changes nothing stored.
        return index >= 0 && index < categories.size() ? categories.get(index).items : new ArrayList<NewsItem>();
    }

    @Override
    protected void onElementStart(String name) {
        if (name.equals("root")) {
            categories.add(new Category());
        } else if (name.equals("menus") && !categories.isEmpty()) {
            categories.get(categories.size() - 1).items.add(new NewsItem());
        }
    }

    @Override
    protected void onElementValue(String parent, String name, String value) {
        // Values before the first root are dropped.
        if (categories.isEmpty()) {
            return;
        }
        Category category = categories.get(categories.size() - 1);
        // The parent decides the target: image_id under root sets the category thumbnail, and
        // under menus it sets the item's image.
        if (parent.equals("root")) {
            if (name.equals("category_id")) {
                category.categoryId = toInt(value);
            } else if (name.equals("name")) {
                category.name = value;
            } else if (name.equals("image_id")) {
                category.imageId = toInt(value);
            }
        } else if (parent.equals("menus") && !category.items.isEmpty()) {
            NewsItem item = category.items.get(category.items.size() - 1);
            if (name.equals("menu_id")) {
                item.menuId = toInt(value);
            } else if (name.equals("title")) {
                item.title = value;
            } else if (name.equals("content")) {
                item.content = value;
            } else if (name.equals("detail")) {
                item.detail = value;
            } else if (name.equals("allergy")) {
                item.allergy = value;
            } else if (name.equals("topping")) {
                item.topping = value;
            } else if (name.equals("tel")) {
                item.phoneNumbers = value;
            } else if (name.equals("tel_name")) {
                item.phoneNames = value;
            } else if (name.equals("image_id")) {
                item.imageId = toInt(value);
            } else if (name.equals("detail_flag")) {
                // Only the exact text "1" counts; "true" or " 1" give false.
                item.hasDetail = value.equals("1");
            }
        }
    }

    /**
     * Trims and parses; blank, non-numeric or out-of-int-range text gives 0. For example, " 12 "
     * gives 12 and "abc" gives 0.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
