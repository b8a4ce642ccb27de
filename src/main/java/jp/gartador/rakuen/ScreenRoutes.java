/*
 * Two fixed lookup tables map a navigation key to the class-name string of the screen to open.
 * ACTIONS is keyed by action strings and MOVES by move-type names, and the static block fills both
 * once, when the class is first initialized. The private helpers action and move only call put, so
 * a repeated key silently replaces the earlier screen. Callers read the maps with get, which
 * yields null for any key not listed. The two tables are separate, so "move_home" and "MOVE_HOME"
 * are looked up in different maps. Values are stored exactly as written, and entries not built
 * from F keep their short form.
 */
package jp.gartador.rakuen;

import java.util.HashMap;
import java.util.Map;

/**
 * 遷移先の表。navigateTo のアクション文字列と NavigationButton の遷移種別 (MoveType の名前) から、
 * 開く画面の完全修飾クラス名を引く。画面はリフレクションで生成するので、まだビルドに入っていない
 * 画面は RootActivityImpl がログを出して何もしない。
 */
final class ScreenRoutes {

    /**
     * Package prefix shared by most screen names. Every entry written as F + "X" expands to
     * "jp.gartador.rakuen.fragment.X", so changing this one string moves all of them at once.
     */
    private static final String F = "jp.gartador.rakuen.fragment.";
    /**
     * Sub-prefix for the user account screens. For example, "move_user_account_login" resolves to
     * "jp.gartador.rakuen.fragment.user.UserAccountLoginFragment".
     */
    private static final String USER = F + "user.";
    /**
     * Package-visible so other code can compare a looked-up screen name against the web screen,
     * which many keys in both tables share.
     */
    static final String WEB = F + "WebFragment";
    /**
     * Home screen, reached both by "move_home" in ACTIONS and by "MOVE_HOME" in MOVES.
     */
    static final String TOP = F + "TopFragment";

    /** アクション文字列 → 画面 */
    static final Map<String, String> ACTIONS = new HashMap<>();
    /** MoveType の名前 → 画面 */
    static final Map<String, String> MOVES = new HashMap<>();

    /**
     * No instance can be created from outside this class; it holds only static tables.
     */
    private ScreenRoutes() {
    }

    /**
     * Records one action-string route. A second call with the same action overwrites the first,
     * since HashMap.put replaces the value.
     */
    private static void action(String action, String screen) {
        ACTIONS.put(action, screen);
    }

    /**
     * Same as action, but for the MOVES table, keyed by the move-type name exactly as spelled,
     * including upper case.
     */
    private static void move(String moveType, String screen) {
        MOVES.put(moveType, screen);
    }

    static {
        // This key and "move_mycar_login" further down lead to the same screen. Keys are
        // case-sensitive, so each spelling needs its own entry.
        action("MYCAR_LOGIN", "app.mycar.MycarLoginFragment");
        // The access keys here and "move_access_branch" all open ShopAccessFragment, so the screen
        // class alone does not tell which key was used.
        action("move_access", F + "ShopAccessFragment");
        action("move_branch", F + "ShopAccessFragment");
        action("move_shop", F + "ShopListFragment");
        action("move_shop_member", F + "ShopCategoryFragment");
        action("move_access_branch", F + "ShopAccessFragment");
        // Search keys come in per-app pairs, and the "_apple_car" variant points at a screen in a
        // different package. Adding a key for one app does not cover the other.
        action("move_advanced_search", "app.fensanor.OmiseAdvancedSearchFragment");
        action("move_advanced_search_apple_car", "app.rennenia.RenneNiaAdvancedSearchFragment");
        action("move_amount_comfirm", F + "memberpoint.AmountConfirmationFragment");
        action("move_app_omise", "app.myshop.MyListShopFragment");
        action("move_barcode", F + "codescanner.BarcodeCameraFragment");
        action("move_category", F + "CategoryFragment");
        action("move_changetrans", "app.transfer.TransferCodeFragment");
        action("move_confirm_register_hakuju", "app.history.ConfirmRegisterHakujuFragment");
        action("move_coupon_cart_plus", F + "CouponListFragment");
        action("move_coupon_detail", F + "CouponDetailFragment");
        // Both the new-list key and the v2 key open the same class, written out in full rather
        // than built from F because it lies outside the fragment package.
        action("move_coupon_list_new", "jp.gartador.rakuen.omiseapp.view.couponv2.CouponFragment");
        action("move_v2coupon_list", "jp.gartador.rakuen.omiseapp.view.couponv2.CouponFragment");
        action("move_edit_shop", "app.myshop.EditShopFragment");
        action("move_edit_shop_apple_car", "app.rennenia.RenneNiaEditShopFragment");
        action("move_edit_shop_omise_search", "app.fensanor.EditShopFragment");
        // Eight action keys open the shared web screen. Whatever page it shows has to come from
        // the bundle passed along, not from the route.
        action("move_faq", WEB);
        action("move_howto", WEB);
        action("move_privacy", WEB);
        action("move_rule", WEB);
        action("move_license", WEB);
        action("move_web", WEB);
        action("move_web_pdf", WEB);
        action("move_top_image", WEB);
        action("move_guide_apple_car_fragment", "app.rennenia.RenneNiaGuideFragment");
        action("move_guide_omise_search_fragment", "app.fensanor.GuideFragment");
        action("move_history", "app.history.HistoryHakujuFragment");
        action("move_history_car", "app.mycar.MyCarMaintenanceHistoryFragment");
        action("move_history_point", F + "memberpoint.PointHistoryFragment");
        action("move_point_input", F + "memberpoint.MemberPointFragment");
        action("move_member_point_card", F + "memberpoint.MemberPointFragment2");
        action("move_home", TOP);
        action("move_housepay_login", F + "housepay.HousePayFragment");
        action("move_introduction_guide", F + "onboarding.OnboardingFragment");
        // These three look alike but differ. The first two go to the LoadServiceFragment in
        // app.roadservice, while the "_common" one goes to the class of the same simple name in
        // app.loadservice; merging them would change which class is created.
        action("move_loadservice", "app.roadservice.LoadServiceFragment");
        action("move_loadservice_bikeshop", "app.roadservice.LoadServiceFragment");
        action("move_loadservice_common", "app.loadservice.LoadServiceFragment");
        action("move_login_cart_plus", "app.point.CartPlusLoginFragment");
        action("move_login_hakuju", "app.history.LoginHakujuFragment");
        action("move_member", F + "MemberFragment");
        action("move_member_barcode", F + "MemberCardNewFragment");
        // "move_menu" opens NewsListFragment2, while MOVE_MENU in MOVES opens NewsListFragment;
        // the two tables do not mirror each other.
        action("move_menu", F + "NewsListFragment2");
        action("move_menu_detail", F + "MenuDetailFragment");
        action("move_mycar_login", "app.mycar.MycarLoginFragment");
        action("move_news", F + "NewsFragment");
        action("move_news_detail", F + "NewsDetailFragment");
        action("move_timeline_editor", F + "TimelineEditFragment");
        // One of the few keys without the "move_" prefix. Lookups match the whole string, so the
        // prefix carries no meaning to the table.
        action("update_timeline", F + "TimelineDetailFragment");
        action("move_omise_search_app", "app.fensanor.FensaNorTopFragment");
        action("move_point", F + "PointFragment");
        action("move_qrcode", F + "codescanner.QrCodeCameraFragment");
        action("move_qr_point_scanner", F + "codescanner.QrCodeCameraFragment");
        action("move_register_hakuju", "app.history.RegisterHakujuFragment");
        // Stored without a package prefix, exactly as written.
        action("move_registration", "registration.RegistrationFragment");
        action("move_road_service", "app.roadservice.RoadServiceMapFragment");
        action("move_road_service_common", "app.loadservice.RoadServiceMapFragment");
        action("move_road_service_input", "app.roadservice.RoadServiceInputFragment");
        action("move_road_service_input_common", "app.loadservice.RoadServiceInputFragment");
        action("move_setting_detail", F + "SettingDetailFragment");
        action("move_settingtrans", "calrobex.CalroBexFragment");
        action("move_shop_details", "app.fensanor.ShopDetailsRegisteredFragment");
        action("move_shop_details_not_registered", "app.fensanor.ShopDetailsFragment");
        action("move_shop_details_apple_car", "app.rennenia.ShopDetailFragment");
        action("move_shop_details_not_registered_apple_car", "app.rennenia.ShopDetailFragment");
        action("move_solvaren_carduser", "solvaren.SolvaRenDetailFragment");
        action("move_solvaren_detail", "solvaren.SolvaRenDetailFragment");
        action("move_solvaren_history", "solvaren.SolvaRenHistoryFragment");
        action("move_solvaren_regist", "solvaren.SolvaRenRegistFragment");
        action("move_stamp", F + "StampFragment");
        action("move_stamp_cart_plus", F + "StampFragment");
        action("move_stamp_rally", F + "stamp_rally.StampRallyFragment2");
        action("move_stamp_rally_list", F + "stamp_rally.StampRallyListFragment");
        action("move_teltalor_sms_complete", "app.teltalor.sms.SmsCompleteFragment");
        action("move_teltalor_sms_tel", "app.teltalor.sms.SmsTelFragment");
        action("move_teltalor_tutorial", "app.teltalor.sms.TeltaLorTutorialFragment");
        action("move_teltalor_sms_code", "app.teltalor.sms.TeltaLorSmsCodeFragment");
        action("move_ticket_detail", "app.ticket.TicketDetailFragment");
        action("move_transfer", "transfer.TransferFragment");
        action("move_user_account_authentication", USER + "AuthenticationCodeFragment");
        action("move_user_account_change", USER + "UserAccountFragment");
        action("move_user_account_change_complete", USER + "AccountCompleteFragment");
        action("move_user_account_delete", USER + "DeleteAccountFragment");
        action("move_user_account_edit", USER + "UserAccountEditFragment");
        action("move_user_account_email_change", USER + "EmailChangeFragment");
        action("move_user_account_login", USER + "UserAccountLoginFragment");
        action("move_user_account_password_change", USER + "PasswordChangeFragment");
        action("move_user_account_password_reset", USER + "UserAccountPasswordResetFragment");
        action("move_user_account_register", USER + "UserAccountRegistrationFragment");
        action("move_user_birthday_registration", USER + "BirthdayRegistrationFragment");
        action("move_user_favorite_shop", USER + "FavoriteShopFragment");
        action("move_user_info_edit", USER + "UserInfoEditFragment");
        action("move_user_register_confirm", USER + "RegisterConfirmFragment");
        action("move_user_register_favorite_shop", USER + "UserRegisterFavoriteShopFragment");
        // A second class named WebFragment, in app.roadservice, distinct from the shared WEB
        // screen.
        action("move_web_zuttoride", "app.roadservice.WebFragment");
        action("move_zuttoride_login", "app.garage.ZuttorideMarketLoginFragment");
        action("move_zuttoride_member_login", "app.roadservice.MemberLoginFragment");
        // Three search keys share each list screen below and differ only by which key the caller
        // passes.
        action("search_all_app_omise_search", "app.fensanor.ShopSearchListFragment");
        action("search_app_omise_search", "app.fensanor.ShopSearchListFragment");
        action("search_app_shop_omise_search", "app.fensanor.ShopSearchListFragment");
        action("search_all_app_omise_search_map", "app.fensanor.FensaNorMapFragment");
        action("search_all_app_apple_car_map", "app.rennenia.RenneNiaMapFragment");
        action("search_all_app_apple_car", "app.rennenia.RenneNiaListShopFragment");
        action("search_app_apple_car", "app.rennenia.RenneNiaListShopFragment");
        action("search_app_shop_apple_car", "app.rennenia.RenneNiaListShopFragment");
        action("search_all_app_omise", "app.myshop.ShopListFragment");
        action("search_app_omise", "app.myshop.ShopListFragment");
        action("search_app_shop", "app.myshop.ShopListFragment");
        // New action routes can go anywhere in this block, since a HashMap keeps no order.
        action("search_all_app_wagamachi", "app.alert.AppSearchOmiseListFragment");

        // Move-type routes follow. Keys must match move-type names exactly, in upper case as
        // listed.
        move("MOVE_HOME", TOP);
        move("MOVE_MEMBER", F + "MemberFragment");
        move("MOVE_MEACA", F + "MemberCardFragment2");
        move("MOVE_STAMP", F + "StampFragment");
        move("MOVE_M3M", F + "StampFragment");
        // MOVE_HISTORY opens the timeline detail screen, the same class as "update_timeline" in
        // ACTIONS, not the screen that "move_history" opens.
        move("MOVE_HISTORY", F + "TimelineDetailFragment");
        move("MOVE_NEWS", F + "NewsFragment");
        move("MOVE_M5M", F + "NewsFragment");
        // Eight move types share the web screen, as in ACTIONS.
        move("MOVE_WEB", WEB);
        move("MOVE_A2W", WEB);
        move("MOVE_M2W", WEB);
        move("MOVE_C2W", WEB);
        move("MOVE_S2W", WEB);
        move("MOVE_W2S", WEB);
        move("MOVE_APILINK", WEB);
        move("MOVE_WEB_SELECTED", WEB);
        move("MOVE_FRIENDS", F + "IntroduceFragment");
        move("MOVE_COUPON", F + "CouponListFragment");
        move("MOVE_ACCESS", F + "ShopAccessFragment");
        move("MOVE_ACCESS_SELECTED", F + "ShopAccessFragment");
        move("MOVE_MENU", F + "NewsListFragment");
        move("MOVE_SETTING", F + "SettingFragment");
        move("MOVE_POINT", F + "PointFragment");
        move("MOVE_SEARCH", F + "MainSearchShopFragment");
        move("MOVE_TICKET", "app.ticket.TicketListFragment");
        move("MOVE_SOLVAREN", "solvaren.SolvaRenTopFragment");
        move("MOVE_SHOPCODE", "app.myshop.SearchOmiseFragment");
        move("MOVE_OMISEAPP", "app.myshop.MyListShopFragment");
        move("MOVE_WAGAMACHIAPP", "app.alert.AppSearchOmiseFragment");
        move("MOVE_AD", "app.ctc.CtcFavoriteFragment");
        // Same screen as "move_menu" in ACTIONS, not the one MOVE_MENU opens.
        move("MOVE_SHOPNEWS", F + "NewsListFragment2");
        move("MOVE_MYPAGE", "app.ctc.CtcMypageFragment");
        move("MOVE_OMISE_SEARCH", "app.fensanor.FensaNorTopFragment");
        move("MOVE_MYCARDATA", "app.mycar.MyCarDataFragment");
        move("MOVE_APPLE_CAR", "app.rennenia.RenneNiaTopFragment");
        move("MOVE_ROADSERVICE", "app.loadservice.LoadServiceFragment");
        // MOVE_OFURO_SEARCH and MOVE_OMISE_SEARCH open the same top screen, as does
        // "move_omise_search_app".
        move("MOVE_OFURO_SEARCH", "app.fensanor.FensaNorTopFragment");
        move("MOVE_POINT_UNIVA", "app.point.univa.PointUnivaFragment");
        move("MOVE_ZRMARKET", "app.garage.ZuttorideMarketLoginFragment");
        move("MOVE_ZUTTORIDE", "app.roadservice.MemberLoginFragment");
        move("MOVE_H2HAKUJU", "app.history.LoginHakujuFragment");
        // Uses the app.roadservice class, while MOVE_ROADSERVICE above uses the app.loadservice
        // one.
        move("MOVE_UMEDIA_LOAD_SERVICE", "app.roadservice.LoadServiceFragment");
        move("MOVE_DOGGYS_NAVI", "app.location.NaviFragment");
        move("MOVE_HOUSEPAY_LOGIN", F + "housepay.HousePayFragment");
    }
}
