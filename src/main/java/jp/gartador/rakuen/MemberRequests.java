/*
 * Turns a member-update action from the screens into one USER_UPDATE_REQUEST and applies the reply
 * to the shared member info. handle maps each known action name and its params to a query
 * fragment, shows the loading dialog and starts the request with the action name as its last
 * argument; onResult branches on its extra argument against the same action names. On success
 * onResult reloads RootActivityImpl.memberInfo from the XML reply, saves its transfer code in
 * AppSettings and moves the screen as the action needs. Both return false for input that is not
 * theirs, so a caller can pass it on.
 */
package jp.gartador.rakuen;

import android.os.Bundle;
import android.text.Editable;

import app.storage.AppSettings;
import app.transfer.TransferCodeFragment;

/**
 * 会員情報の更新の要求 (RootActivityImpl から呼ぶ)。会員登録 (member_regist)、引き継ぎ (member_transfer)、
 * 会員証番号 (update_card_number)、引き継ぎコードの変更 (change_transcode)、会員カードの追加と削除
 * (insert_membership_number / delete_membership_number)、会員証の名前 (update_name)、誕生日
 * (setting_regist_birth) を USER_UPDATE_REQUEST で送り、応答の会員情報を memberInfo に読み直す。
 */
final class MemberRequests {

    /**
     * Passed as the source name to navigateTo when a reply sends the user back a page.
     */
    private static final String TAG = "MemberRequests";

    private MemberRequests() {
    }

    /** 会員情報の更新の通知なら要求を送って true */
    static boolean handle(RootActivityImpl activity, String tag, String action, Object params) {
        // Each case sets a fragment starting with "&", which goes after the apps_id and users_id
        // that userQuery supplies.
        String query;
        switch (action) {
            case "member_regist":
                // Registration still runs when params is not a Bundle; the empty Bundle makes
                // registQuery leave out TRANSFER and INVITE.
                query = registQuery(activity, params instanceof Bundle ? (Bundle) params : new Bundle());
                break;
            case "member_transfer":
                // Returning true with no request claims the action, so no other handler takes it,
                // yet nothing is sent.
                if (!(params instanceof Bundle)) {
                    return true;
                }
                query = "&TRANSFER=" + ((Bundle) params).getString("TRANSFER", "");
                break;
            case "update_card_number":
                // "InputText" sends the number as typed into activity.memberNumber; any other
                // params reads the number back from memberInfo through cardNumber.
                query = "&membership_number=" + ("InputText".equals(params) ? activity.memberNumber : cardNumber(activity, params));
                break;
            case "change_transcode":
                // The code is read from the transfer-code screen's edit box, so the action is
                // dropped unless that screen is current.
                if (!(activity.currentFragment instanceof TransferCodeFragment)) {
                    return true;
                }
                Editable code = ((TransferCodeFragment) activity.currentFragment).getEditor().getEditBox().getText();
                query = "&TRANSFER_CODE=" + code.toString().trim();
                break;
            case "insert_membership_number":
                // 「番号,店舗ID,店舗名」
                String[] parts = String.valueOf(params).split(",", 3);
                // The split limit of 3 keeps any further commas inside the shop name:
                // "123,45,Mori, East" gives "123", "45" and "Mori, East". With no comma only the
                // number is set, and shops_id and shops_name go empty.
                query = "&insert_membership_number=" + parts[0]
                        + "&shops_id=" + (parts.length > 1 ? parts[1] : "")
                        + "&shops_name=" + (parts.length > 2 ? parts[2] : "");
                break;
            case "delete_membership_number":
                query = "&delete_membership_number=" + params;
                break;
            case "update_name":
                if (!(params instanceof Bundle)) {
                    return true;
                }
                query = "&name=" + ((Bundle) params).getString("NAME", "");
                break;
            case "update_mail_address":
                // 設定の画面 (SettingFragment) のメールアドレス。画面は NAME に入れて送る
                if (!(params instanceof Bundle)) {
                    return true;
                }
                query = "&mail_address=" + ((Bundle) params).getString("NAME", "");
                break;
            case "setting_regist_birth":
                // The value comes from memberInfo, not params, so the birthday must be stored
                // there before this action is sent.
                query = "&birthday=" + RootActivityImpl.memberInfo.getUserBirthday();
                break;
            case "PUBLISH_UPDATE":
                // 設定の画面のお知らせの配信 (NEWS_PUBLISH 1 / 0)
                if (!(params instanceof Bundle)) {
                    return true;
                }
                // A Bundle without NEWS_PUBLISH sends 1.
                query = "&push_message_on_flag=" + ((Bundle) params).getInt("NEWS_PUBLISH", 1);
                break;
            case "update_gender":
            case "update_work":
            case "update_age":
            case "update_attr1":
            case "update_attr2":
                // 設定の画面の属性 (GENDER, WORK, AGE, ATTR1, ATTR2)
                if (!(params instanceof Bundle)) {
                    return true;
                }
                Bundle attr = (Bundle) params;
                // The first key found decides, not the action name: a Bundle holding both GENDER
                // and AGE sends only gender. With none of the first four keys, property_param2 is
                // sent, empty when ATTR2 is missing too.
                query = attr.containsKey("GENDER") ? "&gender=" + attr.getString("GENDER")
                        : attr.containsKey("WORK") ? "&jobs=" + attr.getString("WORK")
                        : attr.containsKey("AGE") ? "&age=" + attr.getString("AGE")
                        : attr.containsKey("ATTR1") ? "&property_param1=" + attr.getString("ATTR1")
                        : "&property_param2=" + attr.getString("ATTR2", "");
                break;
            default:
                // Not a member update; the caller can try other handlers.
                return false;
        }
        // onResult hides this dialog again when the reply arrives.
        activity.setLoadingDialog(true);
        activity.networkAccessor.startRequest("USER_UPDATE_REQUEST", activity, userQuery(activity) + query, action);
        return true;
    }

    /** USER_UPDATE_REQUEST の応答なら処理して true */
    static boolean onResult(RootActivityImpl activity, String requestType, String response, String extra) {
        if (!requestType.equals("USER_UPDATE_REQUEST")) {
            return false;
        }
        // The dialog is hidden before the error check, so a failed reply also clears it.
        activity.setLoadingDialog(false);
        // Any reply containing "<error>" counts as failed: memberInfo and the stored transfer code
        // stay as they were and the screen does not move.
        if (response.contains("<error>")) {
            activity.showAlertDialog(activity.getString(R.string.dialog_error_title),
                    activity.getString(R.string.dialog_error_input), activity.getString(R.string.dialog_button_close));
            return true;
        }
        // Success reloads the shared memberInfo, then copies its transfer code into the settings
        // under this app's id, so the stored code follows what the server returned, as after
        // change_transcode.
        RootActivityImpl.memberInfo.clearUnreadLists();
        RootActivityImpl.memberInfo.parseXml(response);
        AppSettings.getInstance(activity).setTransferCode(activity.appId, RootActivityImpl.memberInfo.getTransferCode());
        if ("member_regist".equals(extra)) {
            // 登録した会員の会員証を出す
            Bundle bundle = new Bundle();
            // The member card screen is opened with MEMBER_ID 1.
            bundle.putInt("MEMBER_ID", 1);
            activity.openScreen(ScreenRoutes.ACTIONS.get("move_member"), bundle, false);
        } else if ("member_transfer".equals(extra) || "change_transcode".equals(extra)) {
            activity.navigateTo(TAG, "page_back", null);
            // Back one page first, then the message: the transfer-complete text for
            // member_transfer, the code-changed text for change_transcode.
            activity.showAlertDialog(activity.getString(R.string.dialog_confirm_title),
                    activity.getString("member_transfer".equals(extra) ? R.string.member_transfer_complete : R.string.member_transcode_changed),
                    activity.getString(R.string.dialog_button_close));
        } else if ("insert_membership_number".equals(extra) || ("update_card_number".equals(extra)
                && activity.currentFragment != null && activity.currentFragment.getClass().getName().endsWith(".MemberCardNewFragment"))) {
            // カードを登録した画面から会員証へ戻る
            activity.navigateTo(TAG, "page_back", null);
        }
        // Every USER_UPDATE_REQUEST reply is claimed; actions with no branch above, such as
        // update_name, only reload memberInfo and stay put, and update_card_number goes back only
        // from a screen whose class name ends in .MemberCardNewFragment.
        return true;
    }

    private static String userQuery(RootActivityImpl activity) {
        // The user id is looked up per app id, so each app sends its own.
        return "apps_id=" + activity.appId + "&users_id=" + AppSettings.getInstance(activity).getUserId(activity.appId);
    }

    /** 会員情報の会員証番号 (4 つに分けて持つアプリとカメラの読み取りは card_number1..4、カンマでつなぐ。ほかは 1 つの会員証番号) */
    private static String cardNumber(RootActivityImpl activity, Object params) {
        // Apps that are not combined send their single membership number unless the number came
        // from a barcode ("InputBarcode").
        if (!activity.isCombinedApp && !"InputBarcode".equals(params)) {
            return RootActivityImpl.memberInfo.getMembershipNumber();
        }
        String number = RootActivityImpl.memberInfo.getCardNumber1();
        String rest = RootActivityImpl.memberInfo.getCardNumber2() + RootActivityImpl.memberInfo.getCardNumber3()
                + RootActivityImpl.memberInfo.getCardNumber4();
        // Parts 2 to 4 are added only if at least one is non-empty, keeping empty ones in place:
        // "1111", "2222", "", "4444" gives "1111,2222,,4444", while "1111", "", "", "" gives
        // "1111".
        if (!rest.isEmpty()) {
            number += "," + RootActivityImpl.memberInfo.getCardNumber2() + "," + RootActivityImpl.memberInfo.getCardNumber3()
                    + "," + RootActivityImpl.memberInfo.getCardNumber4();
        }
        return number;
    }

    /** 会員登録の画面が会員情報と設定に残した値 ("1" は未選択) */
    private static String registQuery(RootActivityImpl activity, Bundle bundle) {
        AppSettings settings = AppSettings.getInstance(activity);
        String appId = activity.appId;
        StringBuilder query = new StringBuilder();
        // The default " " trims to "", so a missing TRANSFER and a blank one are both left out.
        String transfer = bundle.getString("TRANSFER", " ").trim();
        if (!transfer.isEmpty()) {
            query.append("&TRANSFER=").append(transfer);
        }
        // "-" marks no invite; an empty INVITE is still sent as "&INVITE=".
        String invite = bundle.getString("INVITE", "-");
        if (!invite.equals("-")) {
            query.append("&INVITE=").append(invite);
        }
        append(query, "name", RootActivityImpl.memberInfo.getUserName());
        append(query, "birthday", RootActivityImpl.memberInfo.getUserBirthday());
        append(query, "gender", settings.getGenderValue(appId));
        // 忙しいフラグの日本語の画面では年代の欄で職業を選ぶ
        append(query, activity.isBusyFlag && "ja".equals(settings.getLanguage(appId)) ? "jobs" : "age", settings.getAgeValue(appId));
        append(query, "property_param1", settings.getInterestValue(appId));
        append(query, "property_param2", settings.getHobbyValue(appId));
        String card = settings.getCardPart1(appId);
        String rest = settings.getCardPart2(appId) + settings.getCardPart3(appId) + settings.getCardPart4(appId);
        // Same joining as cardNumber, here from the four parts the registration screen saved in
        // settings.
        if (!rest.isEmpty()) {
            card += "," + settings.getCardPart2(appId) + "," + settings.getCardPart3(appId) + "," + settings.getCardPart4(appId);
        }
        // Since append drops "1", a card number of exactly "1" is not sent.
        append(query, "membership_number", card);
        return query.toString();
    }

    private static void append(StringBuilder query, String name, String value) {
        // "1" is the pickers' unselected value, but the test applies to every key, so a name or
        // birthday equal to "1" is dropped too; null and empty values are dropped as well.
        if (value != null && !value.isEmpty() && !value.equals("1")) {
            query.append('&').append(name).append('=').append(value);
        }
    }
}
