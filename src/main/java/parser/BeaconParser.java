package parser;

import java.util.Locale;

import model.BeaconData;

/**
 * Reads an iBeacon advertisement out of a BLE scan record: the manufacturer-specific AD structure
 * (type 0xFF) of Apple (company id 0x004C) with beacon type 0x02 and length 0x15, followed by the
 * 16-byte proximity UUID, the big-endian major and minor, and the signed TX power byte.
 */
public class BeaconParser {

    /** Never null: a record without an iBeacon structure gives empty fields. */
    public BeaconData parse(byte[] scanRecord) {
        if (scanRecord != null) {
            int i = 0;
            while (i < scanRecord.length) {
                int len = scanRecord[i] & 0xFF;
                if (len == 0 || i + len >= scanRecord.length) {
                    break;
                }
                int type = scanRecord[i + 1] & 0xFF;
                // AD structure: len bytes follow the length byte (type + data)
                if (type == 0xFF && len >= 26
                        && (scanRecord[i + 2] & 0xFF) == 0x4C && (scanRecord[i + 3] & 0xFF) == 0x00
                        && (scanRecord[i + 4] & 0xFF) == 0x02 && (scanRecord[i + 5] & 0xFF) == 0x15) {
                    int p = i + 6;
                    StringBuilder hex = new StringBuilder();
                    for (int k = 0; k < 16; k++) {
                        hex.append(String.format(Locale.US, "%02X", scanRecord[p + k] & 0xFF));
                    }
                    String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                            + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32);
                    int major = ((scanRecord[p + 16] & 0xFF) << 8) | (scanRecord[p + 17] & 0xFF);
                    int minor = ((scanRecord[p + 18] & 0xFF) << 8) | (scanRecord[p + 19] & 0xFF);
                    int tx = scanRecord[p + 20];
                    return new BeaconData(uuid, String.valueOf(major), String.valueOf(minor), tx);
                }
                i += len + 1;
            }
        }
        return new BeaconData("", "", "", 0);
    }
}
