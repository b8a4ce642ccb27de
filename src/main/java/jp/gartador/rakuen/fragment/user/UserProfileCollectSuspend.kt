/*
 * Collects the account-edit fragment's view-model state flow and turns each emission into UI.
 * Loading shows the loading dialog, SuccessWithData fills the fields or shows a success alert, and
 * Error shows an error dialog. Success and error payloads are cast to String and matched against
 * fixed tags. If viewModel or its state is null, nothing is collected and the function returns at
 * once.
 */
package jp.gartador.rakuen.fragment.user

import android.app.AlertDialog
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan

import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.omiseapp.viewmodel.UiState

internal suspend fun UserAccountEditFragment.collectUserProfileState() {
    viewModel?.state?.collect { state ->
        when (state) {
            is UiState.Loading -> rootActivity.setLoadingDialog(true)
            is UiState.SuccessWithData -> {
                // The payload must be a String; any other type makes this cast throw
                // ClassCastException. Tags other than the two below are ignored, and the loading
                // dialog then stays shown.
                val resultStr = state.data as String
                if (resultStr == "get_profile") {
                    // プロフィール取得成功時は各項目の
                    // 初期値としてViewModel値をセット
                    populateFields()
                    // The loading dialog is dismissed only after populateFields has copied the
                    // view-model values into the fields.
                    rootActivity.setLoadingDialog(false)
                } else if (resultStr == "update_profile") {
                    // プロフィール更新成功時はダイアログ表示
                    rootActivity.setLoadingDialog(false)
                    CommonMethod.showAlert(
                        rootActivity,
                        "",
                        getString(R.string.change_customer_update_success_text),
                        getString(R.string.dialog_button_ok))
                }
            }

            is UiState.Error -> {
                rootActivity.setLoadingDialog(false)
                val errorStr = state.error as String
                // The "403" tag gets a dedicated dialog whose OK pops the back stack. Any other
                // error string is shown as the alert message.
                if (errorStr == "403") {
                    val dialogTitle = getString(R.string.dialog_error_title)
                    val alertTitle = SpannableString(dialogTitle)
                    // The span covers the whole title, from 0 to its length, so the entire title
                    // is centered.
                    alertTitle.setSpan(
                        AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        0,
                        alertTitle.length,
                        0)
                    val builder = AlertDialog.Builder(rootActivity)
                        .setTitle(alertTitle)
                        .setMessage(getString(R.string.error_login_authentication))
                        .setPositiveButton(getString(R.string.dialog_button_ok)) { dialog, which ->
                            // 403:認証エラーの場合
                            rootActivity.supportFragmentManager.popBackStack()
                        }
                        .show()
                    // show() returns the displayed AlertDialog, so this makes the dialog itself
                    // non-cancelable. The user can then leave it only through OK.
                    builder.setCancelable(false)
                } else {
                    // ダイアログ表示
                    CommonMethod.showAlert(
                        rootActivity,
                        getString(R.string.dialog_error_title),
                        errorStr,
                        getString(R.string.dialog_button_ok)
                    )
                }
            }

            else -> {}
        }
    }
}
