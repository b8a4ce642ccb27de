/*
 * Taps a view and drives its running animation to the end by hand, so code waiting on the
 * animation's end runs within the test.
 */
package jp.gartador.rakuen.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/** The app's buttons act when their tap animation ends; this taps and runs the animation to its end. */
final class Taps {
    private Taps() {
    }

    static void tap(View view) {
        view.performClick();
        Animation animation = view.getAnimation();
        if (animation == null) {
            return;
        }
        Transformation t = new Transformation();
        long now = AnimationUtils.currentAnimationTimeMillis();
        animation.getTransformation(now, t);
        // Jumps 10 s per step and at most ten times, so an animation that never ends cannot hang
        // the test.
        for (int i = 0; i < 10 && !animation.hasEnded(); i++) {
            now += 10_000;
            animation.getTransformation(now, t);
        }
    }
}
