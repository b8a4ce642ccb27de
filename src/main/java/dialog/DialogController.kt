/*
 * Wraps an AlertDialog so a screen can build, show, hide and drop it through one controller.
 * create hands a DialogBuilder to a build block, and when that block calls show, the returned
 * ShownDialog looks up views in the live dialog and fills them with text, bitmaps or click
 * handlers.
 */
package dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.network.accessor.PalletImageLoader

/**
 * One dialog of a screen: create builds it (build runs setView and show() and binds the views of
 * the shown dialog), show shows it again, dismiss closes it, reset forgets it.
 */
interface DialogController {
    fun create(context: Context, themeResId: Int, onCancel: () -> Unit, build: DialogBuilder.() -> Unit, onDismiss: () -> Unit)
    fun show()
    fun dismiss()
    fun reset()
}

/** The builder that create hands to its build block. */
class DialogBuilder(private val context: Context, themeResId: Int) {
    /**
     * Internal so DialogControllerImpl can attach its cancel and dismiss listeners before the
     * build block runs.
     */
    internal val builder: AlertDialog.Builder = AlertDialog.Builder(context, themeResId)
    /**
     * Set by show; stays null if the build block never shows the dialog.
     */
    internal var shown: ShownDialog? = null

    fun setView(layoutResId: Int) {
        builder.setView(layoutResId)
    }

    /** Shows the dialog; its views can then be bound. */
    fun show(): ShownDialog {
        val dialog = ShownDialog(context, builder.show())
        shown = dialog
        return dialog
    }
}

/** A shown dialog and the views of its layout. */
class ShownDialog(private val context: Context, val dialog: AlertDialog) {

    fun dismiss() {
        dialog.dismiss()
    }

    fun setButtonClick(viewId: Int, onClick: () -> Unit) {
        // An unknown view id is skipped silently, because findViewById returns null and the ?.
        // call stops there.
        dialog.findViewById<View>(viewId)?.setOnClickListener { onClick() }
    }

    fun setTextView(viewId: Int, text: String?) {
        dialog.findViewById<TextView>(viewId)?.text = text
    }

    fun setImageView(viewId: Int, bitmap: Bitmap?) {
        dialog.findViewById<ImageView>(viewId)?.setImageBitmap(bitmap)
    }

    /** Downloads the image of that id from the image server into the view. */
    fun setImageViewByURL(viewId: Int, imageId: String?) {
        // Loading needs a FragmentActivity, so any other context, like a null or empty image id,
        // makes this do nothing.
        val activity = context as? FragmentActivity ?: return
        if (imageId.isNullOrEmpty()) return
        val loader = PalletImageLoader(activity)
        // The bitmap arrives later through the callback and is then set on the view.
        loader.setCallback { bitmap, _ -> setImageView(viewId, bitmap) }
        loader.loadImage(activity, imageId, imageId)
    }

    /** Shows the image already downloaded and stored under that key. */
    fun setImageViewByStorage(viewId: Int, key: String) {
        val activity = context as? RootActivityImpl ?: return
        // Works only from a RootActivityImpl that has a cache manager; a missing key leaves the
        // view unchanged.
        activity.cacheManager?.get(key)?.let { setImageView(viewId, it) }
    }
}
