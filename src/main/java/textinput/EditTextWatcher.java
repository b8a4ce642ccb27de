/*
 * Reduces TextWatcher to a single abstract hook. The two earlier callbacks do nothing, and
 * afterTextChanged forwards the edited text together with the view given at construction, so one
 * subclass instance knows which field changed.
 */
package textinput;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * 入力欄の変更を、変更された入力欄と一緒に afterTextEdited に渡す TextWatcher。
 */
public abstract class EditTextWatcher implements TextWatcher {

    protected final Context context;
    protected final View view;

    public EditTextWatcher(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        afterTextEdited(view, s);
    }

    public abstract void afterTextEdited(View v, Editable editable);
}
