package app.dialog;

import android.content.Context;

import app.callback.Callback;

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
    void attach(Context context, Integer button, Callback positive, Callback negative, Callback dismiss);
}
