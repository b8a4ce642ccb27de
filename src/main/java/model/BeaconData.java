package model;

/**
 * One iBeacon advertisement: proximity UUID, major and minor (decimal text) and the calibrated
 * TX power at 1 m in dBm. Fields are "" and 0 when the record was not an iBeacon advertisement.
 */
public class BeaconData {
    private final String uuid;
    private final String major;
    private final String minor;
    private final int txPower;

    public BeaconData(String uuid, String major, String minor, int txPower) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }
}
