/*
 * Single callback with no arguments, so implementers read the checkbox state themselves.
 */
package app.teltalor.sms;

/**
 * 同意チェックボックスが切り替わるたびに呼ばれる（TeltaLorTutorialFragment の同意ボタンの状態更新）。
 */
public interface AgreeStateListener {
    void updateAgreeButton();
}
