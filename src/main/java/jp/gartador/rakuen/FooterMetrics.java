package jp.gartador.rakuen;

/**
 * フッターのタブの配置 (dp)。RootActivityImpl.screenInfo。
 */
public class FooterMetrics {

    /** タブのアイコンの間隔 */
    public float footerIconSpace = 0;

    /** タブのアイコンの上余白。0 なら画像の高さに合わせる。 */
    public float footerTopMargin = 0;
}
