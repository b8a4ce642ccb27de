/*
 * Each stamp action sends one request tagged with an extra, and onResult reads that extra to
 * decide what follows, so one user action can run through two or three requests. A QR or NFC stamp
 * goes QRCODE_STAMP_REQUEST, then STAMP_REQUEST tagged "added". A full card goes
 * STAMP_COUPON_REQUEST, then STAMP_REQUEST tagged "complete_stamp". A STAMP_REQUEST with any other
 * extra is left to the caller. The loading dialog raised in handle stays up across a chain and is
 * lowered on an error, on the ticket reply, or when the "added" reload arrives.
 */
package jp.gartador.rakuen;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.qrcode.QrCodeResultHandler;
import app.storage.AppSettings;
import jp.gartador.rakuen.fragment.StampFragment;

/**
 * 旧 API のスタンプカードの要求 (RootActivityImpl から呼ぶ)。
 * スタンプカード (StampFragment) を開く前に STAMP_REQUEST で保有スタンプを dataStoreI に読む。
 * QR コードと NFC で読んだスタンプ (qrcode_stamp, nfc_stamp) は QRCODE_STAMP_REQUEST、タッチスタンプ
 * (nec_stamp_add) は STAMP_ADD_REQUEST で送り、受け付けられたらスタンプを読み直してカードを描き直す。
 * QR スタンプの応答の結果コード (QrCodeResultHandler) が断った理由ならその理由を知らせる。
 * カードが埋まったら (complete_stamp) 満了の特典を STAMP_COUPON_REQUEST で受け取り、空になったカードを描き直す。
 * 読み取り画面のチケットモードで読んだコード (qrcode_ticket) は QRCODE_TICKET_REQUEST で送り、チケット一覧へ戻って
 * 読み直す。
 */
final class StampRequests {

    /**
     * Sender tag used when this class asks RootActivityImpl to navigate.
     */
    private static final String TAG = "StampRequests";

    /** スタンプを読み込んでから開く画面 */
    static final String CARD = "jp.gartador.rakuen.fragment.StampFragment";

    /** スタンプを足した後の読み直し */
    private static final String ADDED = "added";

    /** 満了の特典を受けた後の読み直し */
    private static final String COMPLETED = "complete_stamp";

    private StampRequests() {
    }

    private static String userQuery(RootActivityImpl activity) {
        return "apps_id=" + activity.appId + "&users_id=" + AppSettings.getInstance(activity).getUserId(activity.appId);
    }

    /** スタンプの要求なら送って true */
    static boolean handle(RootActivityImpl activity, String tag, String action, Object params) {
        // Any params that is not a Bundle, including null, becomes an empty Bundle, so the
        // getString defaults below are what gets sent.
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
            case "complete_stamp":
                // 最後のスタンプの演出が終わった: 操作の止めを解き、満了の特典を求める
                activity.dismissOverlay();
                activity.networkAccessor.startRequest("STAMP_COUPON_REQUEST", activity, userQuery(activity), COMPLETED);
                return true;
            case "qrcode_ticket":
                // 読み取り画面 (チケットモード) が読んだコードのチケットを受け取る
                activity.setLoadingDialog(true);
                activity.networkAccessor.startRequest("QRCODE_TICKET_REQUEST", activity, "users_id="
                        + AppSettings.getInstance(activity).getUserId(activity.appId) + "&qr_code_hash=" + bundle.getString("QRCODE_ID", ""), action);
                return true;
            case "open_nfc_dialog":
                Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                if (shown instanceof StampFragment) {
                    ((StampFragment) shown).dismissNfcDialog();
                }
                // Returns true even when the shown screen is not a StampFragment, so the action
                // counts as handled either way.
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
                // Lists are reset before parsing so the reply replaces the stamps held.
                RootActivityImpl.dataStoreI.resetLists(true);
                RootActivityImpl.dataStoreI.parseXml(response);
                if (COMPLETED.equals(extra)) {
                    Fragment card = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                    if (card instanceof StampFragment) {
                        // 満了したカードのスタンプを消し、新しいカードを描き直す (引き下げての更新も戻る)
                        ((StampFragment) card).restoreCountView();
                        ((StampFragment) card).refreshStamps(true);
                    }
                    return true;
                }
                // Any extra other than ADDED or COMPLETED, such as null, falls through to the
                // caller.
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
            case "STAMP_COUPON_REQUEST":
                // 特典を受けたカードは空になる (まだ埋まっていなければそのまま): 読み直す
                activity.networkAccessor.startRequest("STAMP_REQUEST", activity, userQuery(activity), COMPLETED);
                return true;
            case "QRCODE_STAMP_REQUEST":
                QrCodeResultHandler result = new QrCodeResultHandler(activity);
                result.parseXml(response);
                // Any code other than SUCCESS ends the chain here, and the dialog is lowered
                // because no ADDED reload will follow.
                if (result.getResultCode() != QrCodeResultHandler.ResultCode.SUCCESS) {
                    activity.setLoadingDialog(false);
                    activity.showAlertDialog(activity.getString(R.string.dialog_error_title),
                            activity.getString(qrStampError(result.getResultCode())), activity.getString(R.string.dialog_button_close));
                    return true;
                }
                // 読んだ QR スタンプの設定 (名前・枚数・画像) を応答のものにする
                RootActivityImpl.appInfo.updateQrStamp(result.getStamp());
                activity.networkAccessor.startRequest("STAMP_REQUEST", activity, userQuery(activity), ADDED);
                return true;
            case "STAMP_ADD_REQUEST":
                // Any "<error>" substring in the raw text counts as a failure; the text is not
                // parsed.
                if (response.contains("<error>")) {
                    activity.setLoadingDialog(false);
                    activity.showAlertDialog(activity.getString(R.string.dialog_error_title),
                            activity.getString(R.string.dialog_necstamp_authorize_error),
                            activity.getString(R.string.dialog_button_close));
                    return true;
                }
                activity.networkAccessor.startRequest("STAMP_REQUEST", activity, userQuery(activity), ADDED);
                return true;
            case "QRCODE_TICKET_REQUEST":
                // Lowered first, since both outcomes end here without a further request.
                activity.setLoadingDialog(false);
                if (response.contains("<error>")) {
                    activity.showAlertDialog(activity.getString(R.string.dialog_error_title),
                            activity.getString(R.string.dialog_qrcode_exist_error), activity.getString(R.string.dialog_button_close));
                    return true;
                }
                // チケット一覧へ戻り、受け取ったチケットを含めて読み直す
                activity.navigateTo(TAG, "page_back", null);
                activity.navigateTo(TAG, "update_ticket", null);
                return true;
            default:
                return false;
        }
    }

    /** QR スタンプを断った理由の文言。結果コードのない応答は読み取れないコードとする。 */
    private static int qrStampError(QrCodeResultHandler.ResultCode code) {
        switch (code) {
            case NOT_EXIST:
                return R.string.dialog_qrcode_stamp_not_exist;
            case ALREADY_USED:
                return R.string.dialog_qrcode_stamp_used;
            case EXPIRED:
                return R.string.dialog_qrcode_stamp_expired;
            default:
                return R.string.dialog_qrcode_exist_error;
        }
    }
}
