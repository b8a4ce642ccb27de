/*
 * Turns an NDEF message into a list of NdefRecordPayload wrappers, one per record. No payload is
 * decoded here; each wrapper decodes its text only when asText is called.
 */
package app.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an NDEF message into its records, each as an NdefRecordPayload, in message order.
 */
public final class NdefMessageParser {

    /**
     * The class offers only a static method, so the private constructor keeps it from being
     * instantiated.
     */
    private NdefMessageParser() {
    }

    public static List<NdefRecordPayload> parse(NdefMessage message) {
        List<NdefRecordPayload> records = new ArrayList<>();
        for (NdefRecord record : message.getRecords()) {
            records.add(new NdefRecordPayload(record));
        }
        return records;
    }
}
