/*
 * Chooses between the free and standard home layouts by reading the static custom layout on every
 * call, so the single shared instance keeps no state of its own and sees a layout loaded later.
 */
package app.settings;

import android.content.Context;

import jp.gartador.rakuen.RootActivityImpl;

/**
 * ホーム画面のレイアウトの種類。カスタムレイアウト (RootActivityImpl.customLayout) の種類が "free" なら
 * 自由配置 (ボタンやウェブの位置を画面の高さに対する比率で置く)、それ以外は標準。
 */
public class LayoutStyleManager {

    public enum LayoutStyle {
        LAYOUT_STYLE_DEFAULT,
        LAYOUT_STYLE_FREE
    }

    private static LayoutStyleManager instance;

    private LayoutStyleManager() {
    }

    public static synchronized LayoutStyleManager getInstance(Context context) {
        if (instance == null) {
            instance = new LayoutStyleManager();
        }
        return instance;
    }

    public LayoutStyle getLayoutStyle() {
        // Free needs all three: a layout present, enabled, and a type exactly "free"; "Free", or a
        // free layout that is disabled, gives the default.
        if (RootActivityImpl.customLayout != null && RootActivityImpl.customLayout.enabled
                && "free".equals(RootActivityImpl.customLayout.layoutType)) {
            return LayoutStyle.LAYOUT_STYLE_FREE;
        }
        return LayoutStyle.LAYOUT_STYLE_DEFAULT;
    }
}
