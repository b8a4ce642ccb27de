/*
 * Keeps the stamp card to show when no destination is given, as a string.
 */
package jp.gartador.rakuen;

/**
 * スタンプ画面で表示中のカード。スタンプ獲得の演出を閉じたとき、行き先の指定がなければこのカードを
 * 表示する (RootActivityImpl.sharedState)。
 */
public class StampPageState {

    private String defaultTarget = "";

    public String getDefaultTarget() {
        return defaultTarget;
    }

    public void setDefaultTarget(String target) {
        // Null is stored as an empty string, so the getter never returns null.
        defaultTarget = target == null ? "" : target;
    }
}
