/*
 * Holds the top screen's custom layout settings as public mutable fields whose defaults mean the
 * standard layout is used. Only overrideUrl is private, and its setter makes getOverrideUrl return
 * either null or a non-empty URL.
 */
package jp.gartador.rakuen;

import org.json.JSONObject;

/**
 * トップ画面の独自レイアウトの設定。RootActivityImpl.customLayout。
 * 無効 (既定) のときトップ画面は標準のレイアウトを使う。
 */
public class TopLayoutConfig {

    public boolean enabled = false;
    /** "free" なら自由配置 */
    public String layoutType = "";
    public boolean hasTopRoom = true;
    public boolean useWideLayout = false;
    public boolean showButtons = true;
    public double imageScale = 1.0;
    public double imageRatio = 1.0;
    public double imageOffset = 0.0;
    public double itemOffset = 0.0;
    public boolean isLandscapeLike = true;
    public boolean showPageControl = true;
    public double webWidthScale = 1.0;
    public double webHeightScale = 1.0;
    public double webLeftRatio = 0.0;
    public double webTopRatio = 0.0;
    /** 自由配置のボタン ("button1", ...) */
    public JSONObject buttonJson = new JSONObject();

    private String overrideUrl = null;

    /** トップに表示する URL の指定。なければ null。 */
    public String getOverrideUrl() {
        return overrideUrl;
    }

    public void setOverrideUrl(String url) {
        // An empty string counts as no URL: setOverrideUrl("") makes getOverrideUrl return null.
        overrideUrl = url == null || url.isEmpty() ? null : url;
    }
}
