/*
 * Drives the countdown on the top fragment's popup. Each tick writes the whole seconds left into
 * txtTimer. On finish it calls finishCountdown, then either hands a launch data URI from the
 * activity's intent to handleLaunchUri or shows welcomeDialog. A fromQr flag raised during the
 * countdown takes priority over the intent check.
 */
package jp.gartador.rakuen.fragment;

import android.os.CountDownTimer;

import app.binding.PointTopPopupBinding;

class SplashCountdownTimer extends CountDownTimer {
    final TopFragment topFragment;
    final PointTopPopupBinding binding;

    SplashCountdownTimer(TopFragment fragment, long millisInFuture, long countDownInterval, PointTopPopupBinding popupBinding) {
        super(millisInFuture, countDownInterval);

        this.topFragment = fragment;
        binding = popupBinding;
    }
    @Override
    public void onTick(long millisUntilFinished) {
        // 残り秒数を表示
        this.binding.txtTimer.setText(String.valueOf(millisUntilFinished/1000));
    }
    @Override
    public void onFinish() {
        // finishCountdown runs before any branch, so it runs on all three paths.
        this.topFragment.finishCountdown();

        // カウントダウン途中でフラグが立った場合
        if(this.topFragment.fromQr){
            // The flag is reset before showing the dialog, so it affects only this one finish.
            this.topFragment.fromQr = false;
            this.topFragment.welcomeDialog.show();
            return;
        }

        // インテントにデータが入っているか確認
        topFragment.launchUri = topFragment.rootActivity.getIntent().getData();
        // The URI is stored on the fragment first, so handleLaunchUri can read it from there.
        if (topFragment.launchUri != null) {
            topFragment.handleLaunchUri();
        }else{
            // WelcomeDialogの表示
            this.topFragment.welcomeDialog.show();
        }
    }
}
