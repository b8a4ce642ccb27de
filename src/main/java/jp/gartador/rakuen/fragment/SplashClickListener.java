/*
 * Calls CommonMethod.setMaxBrightnessEnabled with true for the top fragment's root activity each
 * time the attached view is tapped.
 */
package jp.gartador.rakuen.fragment;

import android.view.View;

import jp.gartador.rakuen.common.method.CommonMethod;

/** 画面クリックイベントリスナ*/
class SplashClickListener implements View.OnClickListener{
    final TopFragment topFragment;

    SplashClickListener(TopFragment fragment){ topFragment = fragment;}

    @Override
    public void onClick(View v) {
        //ユーザー操作フラグ
        CommonMethod.setMaxBrightnessEnabled(this.topFragment.rootActivity, true);
    }
}
