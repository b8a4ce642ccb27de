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
     * Binds the context, the dialog theme, the binding inflater and the bind and dialog set-up callbacks.
     */
    <T extends ViewBinding> void attach(Context context, Integer themeResId, Function1<? super LayoutInflater, ? extends T> inflater, Function1<? super T, Unit> onBindView, Function1<? super Dialog, Unit> configureDialog);
}
