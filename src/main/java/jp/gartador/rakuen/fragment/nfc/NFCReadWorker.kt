/*
 * Runs as a WorkManager background job that rebuilds an NDEF message from the byte array under the
 * input key "message". It joins the text of every parsed record into one string and sends that
 * string in a local broadcast. doWork builds the message, readMessage parses and concatenates the
 * records, and broadcastResult sends the intent. Any exception on this path is logged and becomes
 * a failure result.
 */
package jp.gartador.rakuen.fragment.nfc

import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.sentry.android.core.SentryLogcatAdapter
import app.nfc.NdefMessageParser
import app.nfc.NdefRecordPayload

/**
 * NFC読み取り結果を非同期に処理する [Worker] クラス。
 *
 * NFC タグから読み取った [NdefMessage] をバックグラウンドで解析し、
 * 解析結果をローカルブロードキャストとして送信する。
 *
 * 処理フロー:
 * 1. [doWork] で入力データからメッセージを取得
 * 2. [readMessage] で全ペイロードを連結して文字列化
 * 3. [broadcastResult] でローカルブロードキャストに結果を送信
 */
class NFCReadWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * NDEFメッセージの全レコードのペイロードを連結し、結果として送信する。
     *
     * [NdefMessageParser] でレコードをパースし、各ペイロードの文字列を連結する。
     * メッセージが null の場合は空文字列を送信する。
     *
     * @param message パース対象の [NdefMessage]（nullの場合あり）
     */
    private fun readMessage(message: NdefMessage?) {
        val sb = StringBuilder()
        if (message != null) {
            val records = NdefMessageParser.parse(message)
            for (record in records) {
                // Each parsed record is cast to NdefRecordPayload; a record of another type throws
                // here, doWork catches it, and no broadcast is sent.
                val str = (record as NdefRecordPayload).asText()
                sb.append(str)
            }
        }
        // Records whose text is "ab" and "c" give the result "abc".
        val str = sb.toString()
        this.broadcastResult(str)
    }

    /**
     * NFC読み取り結果をローカルブロードキャストとして送信する。
     *
     * @param result NFC読み取り結果の文字列
     */
    private fun broadcastResult(result: String) {
        // Receivers must register for this exact action with LocalBroadcastManager in the same
        // process, and read the text under the extra key "result".
        val intent = Intent("android.biz.action.FINISH_READ_NFC")
        intent.putExtra("result", result)
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(intent)
    }

    /**
     * バックグラウンドスレッドでNFCメッセージを解析する。
     *
     * 入力データ "message" から [NdefMessage] を復元し、
     * [readMessage] を呼び出して解析・ブロードキャスト送信を行う。
     *
     * @return 処理成功時は [Result.success]、失敗時は [Result.failure]
     */
    override fun doWork(): Result {
        return try {
            val message = NdefMessage(
                this.getInputData().getByteArray("message")
            )
            this.readMessage(message)
            // Success is returned only after readMessage has sent the broadcast synchronously, so
            // a failure while sending also ends in the catch branch.
            Result.success()
        } catch (e: Exception) {
            SentryLogcatAdapter.e("NFCReadWorker", "Error handling NFC message", e)
            Result.failure()
        }
    }

    companion object {
    }
}
