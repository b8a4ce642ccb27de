/*
 * A plain holder for one map pin, filled through setters; until they are called, name and label
 * are null and category and coordinates are 0.
 */
package app.settings;

/**
 * 地図のピン1件（名前・番号ラベル・カテゴリ・緯度経度）。
 */
public class Place {
    private String name;
    private String label;
    private int category;
    private double latitude;
    private double longitude;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public int getCategory() { return category; }
    public void setCategory(int category) { this.category = category; }
    /**
     * Latitude and longitude are separate doubles with no range check, so whatever a caller sets
     * is kept as it is.
     */
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
}
