/*
 * Shows one of four fixed result messages in an alert and reports the shown type to the listener
 * when the user presses OK. Callers get an instance from newInstance, which stores the listener,
 * and must then assign dialogType before the dialog is built, because onCreateDialog reads that
 * field once to pick the message.
 */
package app.teltalor.sms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.gartador.rakuen.R;

/**
 * SMS 送信・認証コード確認の結果ダイアログ。閉じるとリスナーへ dialogType を返す。
 */
public class ResultDialogFragment extends DialogFragment {

    public enum DialogType {
        DialogTypeTelSendOK,
        DialogTypeTelSendNG,
        DialogTypeSmsSendOK,
        DialogTypeSmsSendNG
    }

    public DialogType dialogType;
    private DialogListener listener;

    public static ResultDialogFragment newInstance(DialogListener listener) {
        ResultDialogFragment fragment = new ResultDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null dialogType falls through to the last branch, as DialogTypeSmsSendNG does, and so
        // shows the SMS failure message.
        int message;
        if (dialogType == DialogType.DialogTypeTelSendOK) {
            message = R.string.teltalor_dialog_tel_send_ok;
        } else if (dialogType == DialogType.DialogTypeTelSendNG) {
            message = R.string.teltalor_dialog_tel_send_ng;
        } else if (dialogType == DialogType.DialogTypeSmsSendOK) {
            message = R.string.teltalor_dialog_sms_send_ok;
        } else {
            message = R.string.teltalor_dialog_sms_send_ng;
        }
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onDialogResult(dialogType);
                    }
                })
                .create();
    }
}
