package app.settings;

import java.util.ArrayList;

/**
 * ビーコン広告の一覧 (RootActivityImpl.beaconAdData)。
 */
public class BeaconAdList {

    private final ArrayList<BeaconItem> beaconItems = new ArrayList<>();

    public ArrayList<BeaconItem> getBeaconItems() {
        return beaconItems;
    }
}
