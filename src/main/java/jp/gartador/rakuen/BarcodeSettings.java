/*
 * Stores the member barcode type as a string code; the setter maps null to empty, so the getter
 * never returns null.
 */
package jp.gartador.rakuen;

/**
 * 会員バーコードの種類 ("1" = EAN-13 など)。RootActivityImpl.barcodeConfig。
 */
public class BarcodeSettings {

    private String barcodeType = "";

    public String getBarcodeType() {
        return barcodeType;
    }

    public void setBarcodeType(String type) {
        barcodeType = type == null ? "" : type;
    }
}
