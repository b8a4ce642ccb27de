package jp.gartador.rakuen;

/**
 * スタンプ画面。スタンプ獲得の演出を閉じたあと、RootActivityImpl がこの画面の表示を更新する
 * (RootActivityImpl$OverlayCloseListener$OverlayCloseTask)。
 */
public interface StampPage {

    /** スタンプの表示を読み込み直す */
    void refresh();

    /** スタンプカード target を表示する */
    void showPage(boolean animated, String target);
}
