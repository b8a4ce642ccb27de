/*
 * Plain holder of a category id and name, set through package-level fields; the name starts as ""
 * rather than null.
 */
package app.settings;

/**
 * One shop category of the shop info answer (RootActivityImpl.categoryData.getCategoryList()).
 */
public class AnnouncementStore {
    int categoryId;
    String categoryName = "";

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
