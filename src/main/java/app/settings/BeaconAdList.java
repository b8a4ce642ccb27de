package app.settings;

import java.util.ArrayList;
import java.util.HashMap;

import app.xml.XmlHandler;

/**
 * ビーコン広告の一覧 (RootActivityImpl.beaconAdData、BEACON_AD_REQUEST の応答)。
 * 応答は広告一つにつき root 要素一つ: id, image_id, title, body, description, footer。
 */
public class BeaconAdList extends XmlHandler {

    private final ArrayList<BeaconItem> beaconItems = new ArrayList<>();
    /** 読んでいる root 要素の値 */
    private HashMap<String, String> reading;

    public ArrayList<BeaconItem> getBeaconItems() {
        return beaconItems;
    }

    public void reset() {
        beaconItems.clear();
    }

    @Override
    protected void onElementStart(String name) {
        if (name.equals("root")) {
            reading = new HashMap<>();
        }
    }

    @Override
    protected void onElementValue(String parent, String name, String value) {
        if (parent.equals("root") && reading != null) {
            reading.put(name, value);
        }
    }

    @Override
    protected void onElementEnd(String name) {
        if (name.equals("root") && reading != null) {
            beaconItems.add(new BeaconItem(number("id"), number("image_id"), text("title"), text("body"),
                    text("description"), text("footer")));
            reading = null;
        }
    }

    private String text(String name) {
        String value = reading.get(name);
        return value == null ? "" : value;
    }

    private int number(String name) {
        try {
            return Integer.parseInt(text(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
