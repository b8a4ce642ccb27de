package listener

import app.messagedialog.MessageDialog

/**
 * メッセージダイアログのボタン押下時に、遷移先と表示記録ID(user_message_id、なければ0)を通知する
 * (Java のラムダからも代入できるよう、戻り値は kotlin.Unit)
 */
fun interface DialogActionListener {
    fun onDestinationSelected(destinationData: MessageDialog.DestinationData, ContentId: Int?): Unit?
}
