/*
 * Reads the card type and point balance from the direct children of root in the login answer; a
 * later value replaces an earlier one, and callers read both through the getters once parsing is
 * done.
 */
package app.settings;

import app.xml.XmlHandler;

/**
 * 白寿のポイントカード (RootActivityImpl.pointParser)。ログインの応答の root 直下の card_type
 * (1 一般、2 ファミリー、3 シルバー、4 ゴールド、5 プラチナ、6 ダイアモンド) と point を読む。
 */
public class HakujuPointParser extends XmlHandler {

    private String cardType = "";
    private int point;

    @Override
    protected void onElementValue(String parent, String name, String value) {
        if (!parent.equals("root")) {
            return;
        }
        if (name.equals("card_type")) {
            cardType = value.trim();
        } else if (name.equals("point")) {
            try {
                point = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // A missing point element leaves the previous value, but a non-number overwrites
                // it with 0: "abc" gives 0.
                point = 0;
            }
        }
    }

    public String getCardType() {
        return cardType;
    }

    public int getPoint() {
        return point;
    }
}
