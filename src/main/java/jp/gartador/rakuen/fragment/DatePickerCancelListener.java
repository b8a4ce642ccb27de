/*
 * Clears the fragment's birthdayPicking flag when "No" is tapped in the birthday date picker.
 * BirthdayDateSetListener reads this flag before opening its confirm dialog.
 */
package jp.gartador.rakuen.fragment;

import android.content.DialogInterface;

class DatePickerCancelListener implements DialogInterface.OnClickListener{
    final BirthdayPickerClickListener pickerListener;

    DatePickerCancelListener(BirthdayPickerClickListener listener){pickerListener =listener;}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.pickerListener.memberFragment.birthdayPicking = false;
    }
}
