/*
 * Shows a date picker for one maintenance entry. The chosen date is saved through AppSettings
 * under the key given in the arguments, and the host's maintenance history fragment is then asked
 * to refresh that entry. onCreate parses the stored date string into year, zero-based month and
 * day, using the field order of the current locale, or falls back to today when no date is stored.
 * formatMaintenanceDate writes dates back in that same locale order, so the parsing and formatting
 * rules must change together. newInstance sets the host activity and makes the dialog
 * non-cancelable.
 */
package app.mycar

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import app.storage.AppSettings
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import java.util.Calendar
import java.util.Locale

class MaintenanceDateDialog : DialogFragment(), DatePickerDialog.OnDateSetListener {
    private lateinit var keyValue: String
    private lateinit var maintenanceDate: String

    /**
     * month is zero-based, as in Calendar and DatePicker, so 0 means January.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0

    private lateinit var dayText: String
    private lateinit var monthText: String

    private lateinit var rootActivity: RootActivityImpl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog made anew from saved state does not come through newInstance.
        if (!::rootActivity.isInitialized) rootActivity = requireActivity() as RootActivityImpl
        // Without arguments, keyValue and maintenanceDate are empty, and year, month and day keep
        // their initial value of 0 when the picker opens.
        val bundle = arguments
        if (bundle != null) {
            keyValue = bundle.getString(KEY_KEY_VALUE, "")
            maintenanceDate = bundle.getString(KEY_MAINTENANCE_DAY, "")
            // 現在時刻
            val c = Calendar.getInstance()
            if (maintenanceDate.isNotEmpty()){
                // Stored dates are split on "/" and read in the field order that
                // formatMaintenanceDate writes for the locale, as year/month/day. A value with fewer
                // than three parts throws here.
                val dateTime = maintenanceDate.split("/").let { when {
                    // Japanese and zh_TW keep Y/MM/DD as split. Thai and Vietnamese reverse
                    // DD/MM/Y into Y, MM, DD. Every other locale takes [MM, DD, Y] by index and
                    // rebuilds it as [Y, MM, DD].
                    Locale.getDefault().language.startsWith("ja") || Locale.getDefault().toString() == "zh_TW" -> it
                    Locale.getDefault().language.startsWith("th") || Locale.getDefault().language.startsWith("vi") -> it.reversed()
                    else -> listOf(it[2], it[0], it[1])
                } }
                year = dateTime[0].toInt()
                // Stored months run from 1 to 12, so subtracting one gives the picker's zero-based
                // month: 03 becomes 2.
                month = dateTime[1].toInt() - 1
                day = dateTime[2].toInt()
            }else{
                year = c.get(Calendar.YEAR)
                month = c.get(Calendar.MONTH)
                day = c.get(Calendar.DATE)
            }
        } else {
            keyValue = ""
            maintenanceDate = ""
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The Holo light theme is passed to the DatePickerDialog constructor. context!! throws if
        // the fragment is not attached.
        val datePickerDialog: AlertDialog = DatePickerDialog(
            context!!, AlertDialog.THEME_HOLO_LIGHT, this, year, month, day)

        // Cancel clears the history fragment's dialogOpen flag; picking a date goes through
        // onDateSet instead, which does not touch that flag.
        datePickerDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel),
            { dialog, which ->
                if(which == AlertDialog.BUTTON_NEGATIVE) {
                    rootActivity.maintenanceHistoryFragment.dialogOpen = false
                }
            })

        return datePickerDialog
    }

    /**
     * The picker passes a zero-based month. These values go into the fields so that
     * formatMaintenanceDate can build the string, which is saved under keyValue before the
     * fragment refreshes that key.
     */
    override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, day: Int) {
        this.year = year
        this.month = month
        this.day = day
        maintenanceDate = formatMaintenanceDate()
        val globalVariable = AppSettings.getInstance(context)
        globalVariable.saveMaintenanceDate(keyValue, maintenanceDate)
        this.rootActivity.maintenanceHistoryFragment?.refreshItem(keyValue)
    }

    fun formatMaintenanceDate():String{

        // Pads to two digits. Day 5 becomes "05". Month 8 is shown as 9, giving "09", while month
        // 9 is shown as "10" with no padding, which is why the test is below 9 and not below 10.
        dayText = if(this.day < 10) "0" + this.day else this.day.toString()
        monthText = if(this.month < 9) "0" + (this.month + 1) else (this.month + 1).toString()
        // Thai and Vietnamese both write day/month/year, and any locale not matched here falls to
        // month/day/year. The result is also stored in maintenanceDate.
        maintenanceDate = when {
            Locale.getDefault().language.startsWith("ja") || Locale.getDefault().toString() == "zh_TW" -> "${this.year}/$monthText/$dayText"
            Locale.getDefault().language.startsWith("th") -> "$dayText/$monthText/${this.year}"
            Locale.getDefault().language.startsWith("vi") -> "$dayText/$monthText/${this.year}"
            else -> "$monthText/$dayText/${this.year}"
        }
        return maintenanceDate
    }


    companion object {
        private const val KEY_KEY_VALUE = "KEY_VALUE"
        private const val KEY_MAINTENANCE_DAY = "MAINTENANCE_DAY"

        @JvmStatic
        fun newInstance(rootActivityImpl: RootActivityImpl): MaintenanceDateDialog {
            val dialog = MaintenanceDateDialog()
            // rootActivity is set here, or in onCreate from the host activity when the dialog is
            // made anew from saved state.
            dialog.rootActivity = rootActivityImpl
            // Back presses and outside taps do not close the dialog, so without picking a date it
            // closes only through the cancel button, whose handler resets dialogOpen.
            dialog.isCancelable = false
            return dialog
        }
    }
}
