/*
 * Parses a JSON settings string and records whether it held any button entries.
 */
package app.settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 独自のボタン配置の設定 (RootActivityImpl.customizeStore)。
 * buttonSettings は "button1", "button2", ... に {"type": 遷移種別, "drawer_index": ドロワーでの位置}
 * を持つ。有効で読み込み済みのとき、NavigationButton は遷移先の置き換えをしない。
 */
public class DisplayConfig {

    /** 独自の配置を使う */
    public boolean enabled = false;

    /** 設定を読み込んだ */
    public boolean loaded = false;

    /** ボタンの設定 */
    public JSONObject buttonSettings = new JSONObject();

    /** 設定の JSON 文字列を読み込む。読めなければ無効のままにする。 */
    public void load(String json) {
        try {
            buttonSettings = new JSONObject(json);
            // A valid but empty object such as "{}" leaves the layout disabled yet marks it
            // loaded.
            enabled = buttonSettings.length() > 0;
            loaded = true;
        } catch (JSONException e) {
            // The settings are reset to an empty object, so a failed load also drops settings kept
            // from an earlier successful one.
            buttonSettings = new JSONObject();
            enabled = false;
            loaded = false;
        }
    }
}
