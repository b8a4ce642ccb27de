/*
 * Binds the image picker layout, fragment_image_picker, to typed fields for its list and two text
 * views, with a LinearLayout root. Both inflate overloads end in bind. bind resolves the three
 * children in order and throws naming the first one absent, so a returned binding has no null
 * fields.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.gartador.rakuen.R;

public final class ImagePickerBinding implements ViewBinding {
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    private final LinearLayout root;
    @NonNull
    public final TextView selectImageText;
    @NonNull
    public final TextView selectedImageText;

    private ImagePickerBinding(@NonNull LinearLayout root, @NonNull RecyclerView recyclerView, @NonNull TextView selectImageText, @NonNull TextView selectedImageText) {
        this.root = root;
        this.recyclerView = recyclerView;
        this.selectImageText = selectImageText;
        this.selectedImageText = selectedImageText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.root;
    }

    @NonNull
    public static ImagePickerBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent, so the root is unattached and has no container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ImagePickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is added manually when requested, which needs a non-null parent. Passing false
        // here makes the inflater return the layout root, not parent.
        View root = inflater.inflate(R.layout.fragment_image_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImagePickerBinding bind(@NonNull View rootView) {
        // id follows the lookups. If recycler_view is found but tvSelectImage is not, the
        // exception names tvSelectImage.
        int id = R.id.recycler_view;
        RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recycler_view);
        if (recyclerView != null) {
            id = R.id.tvSelectImage;
            TextView selectImageText = ViewBindings.findChildViewById(rootView, R.id.tvSelectImage);
            if (selectImageText != null) {
                id = R.id.tvSelectedImage;
                TextView selectedImageText = ViewBindings.findChildViewById(rootView, R.id.tvSelectedImage);
                if (selectedImageText != null) {
                    // The cast requires the layout root to be a LinearLayout; otherwise
                    // ClassCastException is thrown.
                    return new ImagePickerBinding((LinearLayout) rootView, recyclerView, selectImageText, selectedImageText);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
