/*
 * Handles the date picked in the birthday picker. It stores the zero-padded year, month and day on
 * the member fragment in genderValue, monthValue and workValue. It then opens a yes/no dialog that
 * cannot be cancelled, whose buttons are handled by the confirm and cancel listeners that share
 * this instance. The fragment's birthdayPicking flag and confirmDialog field gate this step. If
 * picking is off or a confirm dialog is already held, the call only sets birthdayPicking to true.
 */
package jp.gartador.rakuen.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import jp.gartador.rakuen.R;

class BirthdayDateSetListener implements DatePickerDialog.OnDateSetListener{
    final BirthdayPickerClickListener pickerListener;
    final TextView dateView;

    BirthdayDateSetListener(BirthdayPickerClickListener listener, TextView view){
        pickerListener =listener;
        dateView = view;
    }

    public void onDateSet(DatePicker view, int year, int month, int day){

        // 二重表示判定用
        if(this.pickerListener.memberFragment.birthdayPicking && this.pickerListener.memberFragment.confirmDialog == null) {

            // 選択肢をゼロ埋め
            this.pickerListener.memberFragment.genderValue = String.format("%1$04d", year);
            // Worked example: year 1990, month 0, day 5 gives "1990", "01" and "05". Year 987
            // would give "0987".
            this.pickerListener.memberFragment.monthValue = String.format("%1$02d", month + 1);  //月は0から
            this.pickerListener.memberFragment.workValue = String.format("%1$02d", day);

            String confirmTitle = this.pickerListener.memberFragment.resources.getString(R.string.dialog_confirm_title);
            String confirmMessage = this.pickerListener.memberFragment.resources.getString(R.string.setting_birthday_attention);
            String confirmPositive = this.pickerListener.memberFragment.resources.getString(R.string.dialog_button_yes);
            String confirmNegative = this.pickerListener.memberFragment.resources.getString(R.string.dialog_button_no);

            // 確定確認ダイアログの表示
            this.pickerListener.memberFragment.confirmDialog = new AlertDialog.Builder(this.pickerListener.memberFragment.getActivity())
                    .setTitle(confirmTitle)
                    .setMessage(confirmMessage)
                    // 設定における選択肢ダイアログの決定ボタンイベントリスナ生成
                    .setPositiveButton(confirmPositive, new BirthdayDialogConfirmListener(this))
                    // 設定における選択肢ダイアログのキャンセルボタンイベントリスナ生成
                    .setNegativeButton(confirmNegative, new BirthdayDialogCancelListener(this))
                    .show();
            // The dialog can then close only through Yes or No. No clears confirmDialog. Yes
            // leaves it set, so later date sets fall to the else branch.
            this.pickerListener.memberFragment.confirmDialog.setCancelable(false);
        }else{
            // This call opens no dialog. It only re-arms the flag, so the next date set can reach
            // the confirm dialog if confirmDialog is null.
            this.pickerListener.memberFragment.birthdayPicking = true;
        }
    }
}
