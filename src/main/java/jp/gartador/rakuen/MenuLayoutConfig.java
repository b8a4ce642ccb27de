/*
 * Plain mutable fields whose defaults mean: member entry unmoved, built-in menu, default button
 * layout at scale 1.0 and no shadows. Readers use the fields directly.
 */
package jp.gartador.rakuen;

/**
 * ドロワーメニューとトップのボタン配置の設定。RootActivityImpl.menuLayoutConfig。
 */
public class MenuLayoutConfig {

    /** ドロワーメニューで「会員」を置く位置。1 以下 (既定 -1) なら動かさない。 */
    public int memberPosition = -1;

    /** 設定のメニュー項目 (RootActivityImpl のメニュー文字列) を使う */
    public boolean useCustomMenu = false;

    /** トップのボタン配置を独自の大きさにする */
    public boolean enabled = false;
    public float widthScale = 1.0f;
    public float heightScale = 1.0f;
    public boolean showShadows = false;
}
