/*
 * Turns each row the base handler completes into a BeaconItem and appends it in answer order. The
 * list is emptied only by reset, so reset must be called before a new answer is read or the old
 * adverts remain.
 */
package app.settings;

import java.util.ArrayList;

/**
 * ビーコン広告の一覧 (RootActivityImpl.beaconAdData、BEACON_AD_REQUEST の応答)。
 * 応答は広告一つにつき root 要素一つ: id, image_id, title, body, description, footer。
 */
public class BeaconAdList extends RootRowsHandler {

    private final ArrayList<BeaconItem> beaconItems = new ArrayList<>();

    public ArrayList<BeaconItem> getBeaconItems() {
        return beaconItems;
    }

    public void reset() {
        beaconItems.clear();
    }

    @Override
    protected void addRow() {
        beaconItems.add(new BeaconItem(number("id"), number("image_id"), text("title"), text("body"),
                text("description"), text("footer")));
    }
}
