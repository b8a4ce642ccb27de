/*
 * Immutable record of one beacon advert: the constructor fixes all six values and the getters only
 * read them.
 */
package app.settings;

/**
 * ビーコン広告一件 (RootActivityImpl.beaconAdData の要素)。AdDialogFragment が NEWS_ID で引いて表示する。
 */
public class BeaconItem {
    private final int id;
    private final int imageId;
    private final String title;
    private final String body;
    private final String description;
    private final String footer;

    /**
     * The parameter order matches the call in BeaconAdList.addRow: the two numbers, then title,
     * body, description and footer. Strings are stored as passed, null included.
     */
    public BeaconItem(int id, int imageId, String title, String body, String description, String footer) {
        this.id = id;
        this.imageId = imageId;
        this.title = title;
        this.body = body;
        this.description = description;
        this.footer = footer;
    }

    public int getId() {
        return id;
    }

    public int getImageId() {
        return imageId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDescription() {
        return description;
    }

    public String getFooter() {
        return footer;
    }
}
