/*
 * Single callback that receives which of the four DialogType results was confirmed.
 */
package app.teltalor.sms;

/**
 * ResultDialogFragment を閉じたときの通知先（電話番号入力画面と認証コード入力画面）。
 */
public interface DialogListener {
    void onDialogResult(ResultDialogFragment.DialogType type);
}
