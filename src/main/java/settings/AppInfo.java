/*
 * Turns the settings that AppConfig loads into the flags and strings callers ask for, so they get
 * answers rather than raw fields. Some answers pass a getter straight through, some compare a
 * setting with "1", and some read per-app values stored in AppSettings under the app id. Several
 * are fixed constants because the settings have no such item. The activity given to the
 * constructor must be a RootActivityImpl, because the app id is read from it by a cast.
 */
package settings;

import android.app.Activity;

import app.settings.AppConfig;
import app.storage.AppSettings;
import jp.gartador.rakuen.RootActivityImpl;

/**
 * アプリ設定 (RootActivityImpl.appInfo)。設定 XML の読み込みは AppConfig が行い、ここでは
 * メニューのボタン (NavigationButton) とフッターが使う値を、読み込んだ設定から求める。
 * TopImage は AppConfig.TopImage (AppInfo.TopImage として参照される)。
 */
public class AppInfo extends AppConfig {

    /**
     * Kept for the app id cast and for the AppSettings lookups.
     */
    private final Activity activity;

    public AppInfo(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    private String appId() {
        // Throws ClassCastException for any other activity type; the field is read on each call
        // rather than copied.
        return ((RootActivityImpl) activity).appId;
    }

    /** このアプリのコード (apps_id) */
    public String getAppCode() {
        return appId();
    }

    /** 同期データ (バイクショップのトップが設定へ写す)。設定 XML にこの項目はなく、AppConfig は読まないので空 */
    public String getSyncData() {
        return "";
    }

    /** 電話のメニュー (menu_phone_flag) があり、電話番号が設定されている */
    public boolean isTelEnabled() {
        // Both parts must hold: with the flag on and reserve_tel "", this gives false.
        return isMenuPhoneFlag() && !getReserveTel().isEmpty();
    }

    /** 電話のメニューの番号 (reserve_tel) */
    public String getTelUrl() {
        return getReserveTel();
    }

    /** 予約の Web ページを使う ("1") か (reserve) */
    public String getWebMode() {
        // Maps the flag to the string form callers compare: true gives "1", false gives "0".
        return isReserveFlag() ? "1" : "0";
    }

    /** 予約の Web ページ (reserve_url) */
    public String getWebUrl() {
        return getReserveUrl();
    }

    /** Biz パレットの店舗ページを使う (biz_palette_store_on) */
    public boolean isPalletEnabled() {
        // The literal comes first, so a null setting gives false instead of throwing.
        return "1".equals(getBizPaletteStoreOn());
    }

    /** Biz パレットの店舗ページ (payment_url) */
    public String getPalletUrl() {
        return getPaymentUrl();
    }

    /** お店を探すページ (first_shop の link) がある */
    public boolean isShopSearchEnabled() {
        // Treats null and "" alike as no page; the getter is called once for each check.
        return getFirstShopLink() != null && !getFirstShopLink().isEmpty();
    }

    /** お店を探すページ */
    public String getShopSearchUrl() {
        return getFirstShopLink();
    }

    /** 履歴をチケットとして出す (ticket_flag) */
    public boolean isTicketHistory() {
        return isTicketFlag();
    }

    /** 保存された履歴画面の種類 */
    public String getHistoryType() {
        // The saved value is looked up under this app's id, so each app id keeps its own history
        // type.
        return AppSettings.getInstance(activity).getSavedHistoryType(appId());
    }

    /** 保存されたホームページの種類 */
    public String getHomepageType() {
        // Keyed by the same app id as the history type.
        return AppSettings.getInstance(activity).getSavedHomepageType(appId());
    }

    /** 会員登録済み (会員 ID がある) */
    public boolean isMember() {
        // Reads the static memberInfo that the whole app shares; a null memberInfo or an empty
        // member id both mean not a member.
        return RootActivityImpl.memberInfo != null && !RootActivityImpl.memberInfo.getMemberId().isEmpty();
    }

    /** 段階的に変わるスタンプ特典 (rankup_multiple) */
    public boolean isMultipleCoupon() {
        return isRankupMultiple();
    }

    /** 同じスタンプ特典を重ねて持てる。設定に項目がないので持てない。 */
    public boolean allowsDuplicateStampCoupons() {
        return false;
    }

    /** 明るい配色 (白い背景) のテーマ (theme_id 1) */
    public boolean isLightTheme() {
        // Only the exact string "1" counts; a null or any other theme id gives false.
        return "1".equals(getThemeId());
    }

    /** 会員登録でお気に入りのお店を選ぶ (favorite_shop_flag) */
    public boolean isFavoriteShopRegisterEnabled() {
        return isFavoriteShopFlag();
    }

    /** お気に入りのお店の一覧にお店の名前を出す。設定に項目がないので出す。 */
    public boolean isShopNameVisible() {
        return true;
    }

    /** 会員登録の後に使い方のガイドを出す。設定に項目がないので出さない。 */
    public boolean isIntroductionGuideEnabled() {
        return false;
    }

    /** 会員登録を外部のページで行う。設定に項目がないので行わない。 */
    public boolean useExternalRegistration() {
        return false;
    }

    /** Cart-Plus のカードの種類 ("3" ポイントカード, "2" メンバーズカード)。設定に項目がないのでポイントカード。 */
    public String getCardType() {
        return "3";
    }
}
