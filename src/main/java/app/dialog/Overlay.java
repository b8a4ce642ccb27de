package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;

import androidx.viewbinding.ViewBinding;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Overlay that can be shown, hidden, reset and bound to callbacks.
 */
public interface Overlay {
    void reset();

    void show();

    void hide();

    /**
     * Binds context, button and the positive, negative and dismiss callbacks.
     */
    <T extends ViewBinding> void attach(Context context, Integer button, Function1<? super LayoutInflater, ? extends T> positive, Function1<? super T, Unit> negative, Function1<? super Dialog, Unit> dismiss);
}
