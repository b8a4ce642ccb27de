// Stand-in (not project code): androidx.databinding:viewbinding is not served by the registry
// here; this replaces its ViewBinding interface with the one member the app's binding classes use.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
