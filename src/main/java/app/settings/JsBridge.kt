/*
 * Turns the outcome of native actions, barcode and QR scans and biometric prompts, into
 * javascript: URL strings that call callbacks on the page, and stores the latest one in
 * pendingScript instead of running it. createJsInterface chooses which bridge object to expose,
 * depending on RootActivityImpl.useWebAppBridge(). The companion object holds the message keys
 * that handleMessage matches on. It also holds one BridgeListener that every JsBridge instance
 * shares.
 */
package app.settings

import android.text.TextUtils
import jp.gartador.rakuen.RootActivityImpl

class JsBridge {
    /**
     * Null until createJsInterface runs, and only that method can set it because the setter is
     * private. Both branches store into this WebBridge? field, so WebAppBridge has to be a
     * WebBridge subtype.
     */
    var jsInterface: WebBridge?=null
        private set
    /**
     * Holds only the latest script. Each matched message overwrites it, and an empty or
     * unrecognised message leaves the previous value in place.
     */
    var pendingScript: String?=null
    fun createJsInterface() {
        if (RootActivityImpl.useWebAppBridge()) {
            jsInterface = WebAppBridge()
        } else {
            jsInterface = WebBridge()
        }
    }
    /**
     * Only builds the script; nothing here evaluates it, so the caller must read pendingScript
     * afterwards. resultObj is read only for the two scanner messages, and there it must be a
     * String or the cast throws ClassCastException.
     */
    fun handleMessage(message: String, resultObj:Any) {
        if (!TextUtils.isEmpty(message)) {
            if (message == MESSAGE_BARCODE_SCANNER) {
                // An empty scan result selects the failed callback. Otherwise the value is escaped
                // and quoted, so a barcode 12'34 yields barcodeScanCompleted('12\'34').
                val barcode = resultObj as String
                pendingScript = ""
                if (TextUtils.isEmpty(barcode))
                    pendingScript = "javascript:window.omise.barcodeScanFailed()"
                else
                    pendingScript = "javascript:window.omise.barcodeScanCompleted('${escapeJs(barcode)}')"
            } else if (message == MESSAGE_QRCODE_SCANNER) {
                val qrCode = resultObj as String
                pendingScript = ""
                if (TextUtils.isEmpty(qrCode))
                    pendingScript = "javascript:window.omise.qrcodeScanFailed()"
                else
                    pendingScript = "javascript:window.omise.qrcodeScanCompleted('${escapeJs(qrCode)}')"
            } else if (message == MESSAGE_BIOMETRICS_SUCCESS) {
                // The four biometric outcomes share one callback and differ only in its argument:
                // success 0, error 1, failed 2, cancel 3.
                pendingScript = "javascript:window.omise.biometricsAuthCompleted('" + "0" + "')"
            } else if (message == MESSAGE_BIOMETRICS_ERROR) {
                pendingScript = "javascript:window.omise.biometricsAuthCompleted('" + "1" + "')"
            } else if (message == MESSAGE_BIOMETRICS_FAILED) {
                pendingScript = "javascript:window.omise.biometricsAuthCompleted('" + "2" + "')"
            } else if (message == MESSAGE_BIOMETRICS_CANCEL) {
                pendingScript = "javascript:window.omise.biometricsAuthCompleted('" + "3" + "')"
            }
        }
    }

    // Escapes a scanned value so it stays inside a single-quoted JavaScript string literal
    private fun escapeJs(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    companion object{
        private val MESSAGE_SAVE_AUTH_TOKEN = "omise_message_save_auth_token"

        const val MESSAGE_BARCODE_SCANNER = "omise_message_launch_barcode_scanner"
        const val MESSAGE_QRCODE_SCANNER = "omise_message_launch_qrcode_scanner"

        private val MESSAGE_BIOMETRICS_SUCCESS = "omise_message_launch_biometrics_success"
        val successMessage: String
            get() = MESSAGE_BIOMETRICS_SUCCESS

        private val MESSAGE_BIOMETRICS_ERROR = "omise_message_launch_biometrics_error"
        val errorMessage: String
            get() = MESSAGE_BIOMETRICS_ERROR

        private val MESSAGE_BIOMETRICS_FAILED = "omise_message_launch_biometrics_failed"
        val failedMessage: String
            get() = MESSAGE_BIOMETRICS_FAILED

        private val MESSAGE_BIOMETRICS_CANCEL = "omise_message_launch_biometrics_cancel"
        val cancelMessage: String
            get() = MESSAGE_BIOMETRICS_CANCEL
        // Lives in the companion, so there is a single listener for every JsBridge instance, and
        // setListener on any instance replaces it for all of them.
        var listener: BridgeListener? = null
            private set
    }
    fun setListener(bridgeListener: BridgeListener?) { listener = bridgeListener }

    /**
     * Callbacks registered through setListener and held in the shared listener field;
     * handleMessage itself calls none of them.
     */
    interface BridgeListener {
        fun onLaunchBarcodeScanner()
        fun onLaunchBiometricsAuth()
        fun onLaunchQRcodeScanner()
        fun onMoveHome()
        fun onMovePointMember()
        fun onMoveSmsTel(sendTo: String?)
        fun onMoveTutorial()
        fun onSaveAuthToken(authToken: String?)
        fun onSiteChange(sessionCode: String?)
    }
}
