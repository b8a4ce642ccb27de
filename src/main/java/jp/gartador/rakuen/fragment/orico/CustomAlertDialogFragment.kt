package jp.gartador.rakuen.fragment.orico

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl

/**
 * The dialog takes the activity and its data through the constructor, and keeps the texts in the
 * arguments as well, so a dialog re-created from saved state shows them again (without the
 * listener, which cannot be saved).
 */
class CustomAlertDialogFragment(
    private var activity: RootActivityImpl? = null,
    private val dialogData: CustomDialogData = CustomDialogData(),
) : DialogFragment() {

    init {
        arguments = Bundle().apply {
            putString("title", dialogData.title)
            putString("message", dialogData.message)
            putString("buttonTitle", dialogData.buttonTitle)
        }
    }

    companion object {
        fun create(
            impl: RootActivityImpl?,
            customDialogData: CustomDialogData,
        ): CustomAlertDialogFragment {
            return CustomAlertDialogFragment(
                activity = impl,
                dialogData = customDialogData
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity == null) {
            activity = getActivity() as RootActivityImpl?
            dialogData.title = requireArguments().getString("title")
            dialogData.message = requireArguments().getString("message")
            dialogData.buttonTitle = requireArguments().getString("buttonTitle")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without an activity there is no themed context for the builder, so creation fails with
        // IllegalStateException instead of showing an empty dialog.
        return activity?.let {
            // Use the Builder class for convenient dialog construction
            val builder = AlertDialog.Builder(it, R.style.CustomAlertDialog)
            val inflater = layoutInflater;
            val view = inflater.inflate(R.layout.custom_alert_dialog, null)

            view.findViewById<TextView>(R.id.title_textView).apply {
                this.text = dialogData.title
            }

            view.findViewById<TextView>(R.id.message_textView).apply {
                this.text = dialogData.message
            }

            view.findViewById<Button>(R.id.action_button).apply {
                this.text = dialogData.buttonTitle
                this.setOnClickListener {
                    // The button only notifies the listener; it dismisses the dialog itself only
                    // when no listener is set (as after a re-creation from saved state).
                    dialogData.listener?.onFragmentChanged(this@CustomAlertDialogFragment) ?: dismiss()
                }
            }

            builder.setView(view)
            // Back presses and outside taps cannot close the dialog, so the action button is the
            // only exit.
            this.isCancelable = false

            // Create the AlertDialog object and return it
            builder.create()

        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
