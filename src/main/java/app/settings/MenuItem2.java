/*
 * Holds one row of the map slide menu: a title, whether the row is a category heading or a content
 * row, a colour and an icon path.
 */
package app.settings;

/**
 * 地図のスライドメニューの1行（カテゴリ見出し、またはアイコン付きの項目）。
 */
public class MenuItem2 {
    public enum MenuItemType { CATEGORY, CONTENT }

    private String title;
    private MenuItemType type;
    private int color;
    private String imagePath;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public MenuItemType getType() { return type; }
    public void setType(MenuItemType type) { this.type = type; }
    /**
     * setColor and getBackgroundColor share one field, as setImagePath and getIconPath do.
     */
    public void setColor(int color) { this.color = color; }
    public int getBackgroundColor() { return color; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public String getIconPath() { return imagePath; }
}
