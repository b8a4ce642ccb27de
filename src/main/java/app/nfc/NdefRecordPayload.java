/*
 * Holds one NdefRecord and decodes its payload to a String on every asText call; the result is not
 * cached.
 */
package app.nfc;

import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One record of an NDEF message with its payload read as text. A well-known Text record (RTD_T)
 * drops its status byte and language code and is decoded as UTF-8 or UTF-16 as the status byte
 * says; any other record is its payload read as UTF-8.
 */
public class NdefRecordPayload {

    private final NdefRecord record;

    public NdefRecordPayload(NdefRecord record) {
        this.record = record;
    }

    public String asText() {
        byte[] payload = record.getPayload();
        if (payload == null || payload.length == 0) {
            return "";
        }
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            // Example: status 0x02 with the payload bytes 02 'e' 'n' 'H' 'i' gives language length
            // 2 and start 3, and bit 7 is clear, so "Hi" is decoded as UTF-8.
            int status = payload[0] & 0xff;
            int languageLength = status & 0x3f;
            // Clamping to the payload length means a language length that runs past the payload
            // yields an empty string, not an exception.
            int start = Math.min(1 + languageLength, payload.length);
            return new String(payload, start, payload.length - start,
                    (status & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
        }
        return new String(payload, StandardCharsets.UTF_8);
    }
}
