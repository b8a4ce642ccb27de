/*
 * Handles "No" on the birthday confirm dialog by clearing the fragment's confirmDialog. This lets
 * BirthdayDateSetListener open a fresh confirm dialog on the next date set.
 */
package jp.gartador.rakuen.fragment;

import android.content.DialogInterface;

/** 生年月日入力時に引用される選択肢ダイアログのキャンセルボタンイベントリスナ*/
class BirthdayDialogCancelListener implements DialogInterface.OnClickListener{
    final BirthdayDateSetListener dateSetListener;

    BirthdayDialogCancelListener(BirthdayDateSetListener listener){dateSetListener = listener;}

    // 「いいえ」時の処理
    public void onClick(DialogInterface dialog, int which) {
        this.dateSetListener.pickerListener.memberFragment.confirmDialog = null;    // 破棄
    }
}
