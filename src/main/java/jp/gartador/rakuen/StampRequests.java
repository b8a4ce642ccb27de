package jp.gartador.rakuen;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.storage.AppSettings;
import jp.gartador.rakuen.fragment.StampFragment;

/**
 * 旧 API のスタンプカードの要求 (RootActivityImpl から呼ぶ)。
 * スタンプカード (StampFragment) を開く前に STAMP_REQUEST で保有スタンプを dataStoreI に読む。
 * QR コードと NFC で読んだスタンプ (qrcode_stamp, nfc_stamp) は QRCODE_STAMP_REQUEST、タッチスタンプ
 * (nec_stamp_add) は STAMP_ADD_REQUEST で送り、受け付けられたらスタンプを読み直してカードを描き直す。
 */
final class StampRequests {

    private static final String TAG = "StampRequests";

    /** スタンプを読み込んでから開く画面 */
    static final String CARD = "jp.gartador.rakuen.fragment.StampFragment";

    /** スタンプを足した後の読み直し */
    private static final String ADDED = "added";

    private StampRequests() {
    }

    private static String userQuery(RootActivityImpl activity) {
        return "apps_id=" + activity.appId + "&users_id=" + AppSettings.getInstance(activity).getUserId(activity.appId);
    }

    /** スタンプの要求なら送って true */
    static boolean handle(RootActivityImpl activity, String tag, String action, Object params) {
        Bundle bundle = params instanceof Bundle ? (Bundle) params : new Bundle();
        switch (action) {
            case "qrcode_stamp":
            case "nfc_stamp":
                // 読み取ったコードの "アプリ ID." より後ろ (QR スタンプの ID)
                activity.setLoadingDialog(true);
                activity.networkAccessor.startRequest("QRCODE_STAMP_REQUEST", activity,
                        userQuery(activity) + "&qr_stamps_id=" + bundle.getString("QRCODE_ID", "-1"), action);
                return true;
            case "nec_stamp_add":
                activity.setLoadingDialog(true);
                activity.networkAccessor.startRequest("STAMP_ADD_REQUEST", activity,
                        userQuery(activity) + "&author=StampPlus", action);
                return true;
            case "open_nfc_dialog":
                Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                if (shown instanceof StampFragment) {
                    ((StampFragment) shown).dismissNfcDialog();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * スタンプの応答なら処理して true。カードを開く前の STAMP_REQUEST は false を返し、呼び出し側が
     * 待っている画面を開く。
     */
    static boolean onResult(RootActivityImpl activity, String requestType, String response, String extra) {
        switch (requestType) {
            case "STAMP_REQUEST":
                RootActivityImpl.dataStoreI.resetLists(true);
                RootActivityImpl.dataStoreI.parseXml(response);
                if (!ADDED.equals(extra)) {
                    return false;
                }
                activity.setLoadingDialog(false);
                Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                if (shown instanceof StampFragment) {
                    // カードの上で足した (NFC・タッチスタンプ): その場で描き直す
                    new Thread((StampFragment) shown).start();
                } else {
                    // 読み取り画面から足した: カードへ戻ると描き直される
                    activity.navigateTo(TAG, "page_back", null);
                }
                return true;
            case "QRCODE_STAMP_REQUEST":
            case "STAMP_ADD_REQUEST":
                if (response.contains("<error>")) {
                    activity.setLoadingDialog(false);
                    activity.showAlertDialog(activity.getString(R.string.dialog_error_title),
                            activity.getString(requestType.equals("STAMP_ADD_REQUEST") ? R.string.dialog_necstamp_authorize_error : R.string.dialog_qrcode_exist_error),
                            activity.getString(R.string.dialog_button_close));
                    return true;
                }
                activity.networkAccessor.startRequest("STAMP_REQUEST", activity, userQuery(activity), ADDED);
                return true;
            default:
                return false;
        }
    }
}
