/*
 * A Spinner that opens a SettingsDialog fragment, titled and cancelable as configured, when
 * clicked. Its host context must be a FragmentActivity. setSelection also reports every call to a
 * separately stored listener, including selections that do not change the position.
 */
package navigation;

import android.content.Context;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.rakuen.R;

public class SettingsSpinner extends Spinner {
    private Context context = null;
    SettingsDialog dialog = null;
    private String title = null;
    private boolean cancelable = true;
    AdapterView.OnItemSelectedListener itemSelectedListener;

    public SettingsSpinner(Context context) {
        super(context);
        this.context = context;
        title = context.getString(R.string.menu_settings);
    }

    public void release() {
        context = null;
        if (dialog != null) {
            dialog = null;
        }
        itemSelectedListener = null;
    }

    @Override
    public boolean performClick() {
        Bundle args = new Bundle();
        args.putString("title", title);

        dialog = new SettingsDialog();
        dialog.setArguments(args);
        dialog.setDialogTitle(title);
        dialog.setSpinner(this);
        dialog.setCancelable(cancelable);
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "spinner");

        return true;
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position) {
        // Calls the stored listener even for the current position, passing null parent and view
        // and id 0.
        super.setSelection(position);
        if (itemSelectedListener != null)
            itemSelectedListener.onItemSelected(null, null, position, 0);

    }

    public void set_cancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void set_title(String title) {
        this.title = title;
    }
}
