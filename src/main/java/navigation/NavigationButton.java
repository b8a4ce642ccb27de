/*
 * Configures an AppCompatButton from a comma-separated setting string that picks a destination, an
 * optional url, an optional page-key override, a fixed-target flag and left and right header
 * button types. configure drives the path: parseMove turns the first field into move, remapMove
 * may swap it for feature-specific destinations, the url is taken from the string or derived by
 * updateUrl, applyMove turns move into pageKey and, when hasTutorial is true, remaps the key,
 * loads scaled images and installs a state-based background, and finally the button types are
 * parsed or derived. The methods share move, pageKey, badge, url and fixedTarget, so fixedTarget
 * must be set before any remapping and move must be final before applyMove reads it. reset clears
 * this state, and setImages replaces the background with pressed-state drawables.
 */
package navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.File;

import app.settings.DisplayConfig;
import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * 設定文字列から遷移先と画像を決めるナビゲーションボタンです。
 */

public class NavigationButton extends androidx.appcompat.widget.AppCompatButton {

    // ボタンの配置場所
    public enum NavigationArea {
        /**
         * With NAVIGATION_NONE, applyMove stops after deciding the page key, so no image path is
         * built and no background is set.
         */
        NAVIGATION_NONE,
        NAVIGATION_TOP,
        NAVIGATION_DRAWER,
        NAVIGATION_FOOTER
    }
    // Move の行き先の種類
    public enum MoveType {
        /**
         * These int values are what fromValue matches when parseMove gets a purely numeric key; -1
         * can never be reached that way, because the digit-only pattern allows no minus sign.
         */
        MOVE_NONE(-1),
        MOVE_HOME(0),
        MOVE_MEMBER(1),
        MOVE_STAMP(2),
        MOVE_HISTORY(3),
        MOVE_NEWS(4),
        MOVE_WEB(5),
        MOVE_FRIENDS(6),
        MOVE_COUPON(7),
        MOVE_ACCESS(8),
        MOVE_MENU(9),
        MOVE_SETTING(10),
        MOVE_MAIL(11),
        MOVE_TEL(12),
        MOVE_POINT(13),
        MOVE_SEARCH(14),
        MOVE_TICKET(15),
        MOVE_SOLVAREN(16),
        MOVE_CODE(17),
        MOVE_APPHOME(18),
        MOVE_CODELIST(19),
        MOVE_OPENAPP(20),
        MOVE_SHOPCODE(21),
        MOVE_OMISEAPP(22),
        MOVE_OPENWEB(23),
        MOVE_A2W(24),
        MOVE_M2W(25),
        MOVE_M1M(26),
        MOVE_M2M(27),
        MOVE_M5M(28),
        MOVE_M4M(29),
        MOVE_M3M(30),
        MOVE_C2M(31),
        MOVE_C2W(32),
        MOVE_WAGAMACHIAPP(33),
        MOVE_DRAWER(34),
        /**
         * Values jump from 34 to 100 here, so numeric keys 35 through 99 match nothing, and
         * parseMove falls back to MOVE_HOME for them.
         */
        MOVE_WEB_SELECTED(100),
        MOVE_ACCESS_SELECTED(101),
        MOVE_MEACA(102),
        MOVE_AD(103),
        MOVE_SHOPNEWS(104),
        MOVE_MYPAGE(105),
        MOVE_APILINK(106),
        MOVE_OMISE_SEARCH(107),
        MOVE_MYCARDATA(108),
        MOVE_APPLE_CAR(109),
        MOVE_ROADSERVICE(110),
        MOVE_OFURO_SEARCH(111),
        MOVE_POINT_UNIVA(112),
        MOVE_ZRMARKET(113),
        MOVE_ZUTTORIDE(114),
        MOVE_S2W(115),
        MOVE_H2HAKUJU(116),
        MOVE_W2S(117),
        MOVE_MAIL_HAKUJU(118),
        MOVE_GNOTE(119),
        MOVE_LOGOUT_GNOTE(120),
        MOVE_UMEDIA_LOAD_SERVICE(121),
        MOVE_UMEDIA_LOGIN(122),
        MOVE_DOGGYS_NAVI(123),
        MOVE_TEL_CUSTOMIZE(124),
        MOVE_CONTACT(125),
        MOVE_HOUSEPAY_LOGIN(126);
        private int value;

        private MoveType(int value) {
            this.value = value;
        }

        /**
         * Linear search over values() comparing the stored int; no match returns null, which
         * parseMove turns into MOVE_HOME.
         */
        public static MoveType fromValue(int value) {
            for (MoveType moveType : MoveType.values()) {
                if (value == moveType.getValue()) {
                    return moveType;
                }
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }

    // ボタンタイプの種類
    public enum ButtonType {
        /**
         * parseButtonType accepts either the bare name after the prefix, such as "BACK", or the
         * matching number as a string, such as "2".
         */
        NAVIGATION_BUTTON_NONE(0),
        NAVIGATION_BUTTON_MENU(1),
        NAVIGATION_BUTTON_BACK(2),
        NAVIGATION_BUTTON_CANCEL(3),
        NAVIGATION_BUTTON_MEMBER(4),
        NAVIGATION_BUTTON_CLOSE(5),
        NAVIGATION_BUTTON_ADD(6),
        NAVIGATION_BUTTON_DONE(7),
        NAVIGATION_BUTTON_TRANSPARENT(8),
        NAVIGATION_BUTTON_SETTING(9),
        NAVIGATION_BUTTON_MYPAGE(10);

        private int value;

        private ButtonType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };

    /**
     * configure resets the badge to BADGE_NONE, remapMove also clears it when it swaps a
     * destination, and applyMove runs last, so a remapped HISTORY that became TICKET still ends
     * with BADGE_TICKET.
     */
    public enum BadgeType {
        BADGE_NONE,
        BADGE_STAMP,
        BADGE_NEWS,
        BADGE_COUPON,
        BADGE_TIMELINE,
        BADGE_TICKET,
    };

    /**
     * Set by configure before applyMove reads it to choose the image file prefix and the drawable
     * state used.
     */
    public NavigationArea navigationArea;

    /**
     * Parsed from the first setting field and possibly remapped; reset sets it to null.
     */
    public MoveType move = MoveType.MOVE_NONE;

    public ButtonType leftButtonType = ButtonType.NAVIGATION_BUTTON_NONE;

    public ButtonType rightButtonType = ButtonType.NAVIGATION_BUTTON_NONE;

    public BadgeType badge;

    /**
     * Either the second comma field of the setting or, when that is empty, what updateUrl derives;
     * when updateUrl returns early the field keeps its previous value.
     */
    public String url;

    /**
     * Short key used both by remapTarget's comparisons and as the middle part of image file names,
     * e.g. "coupon" in top_btn_coupon.png.
     */
    private String pageKey;

    /**
     * Path of the image wrapped into imageOn; for footer buttons this is the _selected file.
     */
    private String imagePath;

    /**
     * Stays null for top buttons, which makes applyMove set a single drawable instead of a state
     * list.
     */
    private String selectedImagePath;

    /**
     * imageOn is the default-state drawable and imageOff the pressed or selected one; imageOff is
     * only assigned when a selected image was loaded or setImages was called.
     */
    private Drawable imageOn = null;
    private Drawable imageOff = null;

    /**
     * Assigned by casting the constructor's Context, so the button can only be built with a
     * RootActivityImpl context; reset sets it to null.
     */
    private RootActivityImpl activity;

    /**
     * True whenever the setting string has a fourth field, whatever its text; it makes remapMove,
     * remapTarget and updateUrl return without changing anything. A trailing empty field does not
     * count, because String.split drops trailing empty strings.
     */
    boolean fixedTarget = false;

    /**
     * 遷移先に応じてページキーとボタン画像を設定します。
     *
     * @param url         空でなければページキーをこの値で置き換える
     * @param hasTutorial false の場合はページキーの決定のみ行う
     */
    private void applyMove(String url, boolean hasTutorial) {
        // The case without a break falls through: MOVE_APILINK ends with
        // "a2w". The badge is only set here, never cleared,
        // so it keeps the value configure reset.
        switch (move) {
            case MOVE_HOME:
                pageKey = "home";   //ホーム
                break;
            case MOVE_MEMBER:
                pageKey = "member";     //会員情報
                break;
            case MOVE_STAMP:
                pageKey = "stamp";      //スタンプ
                badge = BadgeType.BADGE_STAMP;
                break;
            case MOVE_HISTORY:
                pageKey = "history";    //履歴
                badge = BadgeType.BADGE_TIMELINE;
                break;
            case MOVE_NEWS:
                pageKey = "news";       //お知らせ
                badge = BadgeType.BADGE_NEWS;
                break;
            case MOVE_WEB:
                pageKey = "homepage";   //ホームページ
                break;
            case MOVE_FRIENDS:
                pageKey = "friends";    //友だち一覧
                break;
            case MOVE_COUPON:
                pageKey = "coupon";     //クーポン
                badge = BadgeType.BADGE_COUPON;
                break;
            case MOVE_ACCESS:
                pageKey = "access";     //アクセス
                break;
            case MOVE_MENU:
                pageKey = "menu";       //メニュー
                break;
            case MOVE_SETTING:
                pageKey = "setting";    //設定
                break;
            case MOVE_MAIL:
                pageKey = "";           //メール
                break;
            case MOVE_TEL:
                pageKey = "homepage";           //電話
                break;
            case MOVE_TEL_CUSTOMIZE:
                pageKey = "";
                break;
            case MOVE_POINT://ポイントカード
                pageKey = "s2p";
                break;
            case MOVE_SEARCH://店舗検索
                pageKey = "search";
                break;
            case MOVE_TICKET:
                pageKey = "h2t";
                badge = BadgeType.BADGE_TICKET;
                break;
            case MOVE_SOLVAREN:
                pageKey = "s2orix";
                break;
            case MOVE_OPENAPP:
                pageKey = "";
                break;
            case MOVE_SHOPCODE:
                pageKey = "shopcode";
               break;
            case MOVE_OMISEAPP: //店舗アプリ
                pageKey = "omiseapp";
                break;
            case MOVE_OPENWEB:
                pageKey = "";
                break;
            case MOVE_DRAWER:
                pageKey = "menu";
                break;
            case MOVE_WEB_SELECTED:
                pageKey = "";
                break;
            case MOVE_ACCESS_SELECTED:
                pageKey = "";
                break;
            case MOVE_MEACA:
                pageKey = "member";
                break;
            case MOVE_AD:
                pageKey = "fav_flyer";
                break;
            case MOVE_SHOPNEWS:
                pageKey = "fav_news";
                break;
            case MOVE_MYPAGE:
                pageKey = "mypage";
                break;
            case MOVE_APILINK:
                pageKey = "";
            case MOVE_A2W:
                pageKey = "a2w";
                break;
            case MOVE_M2W:
                pageKey = "m2w";
                break;
            case MOVE_M2M:
                pageKey = "m-2_member"; //会員情報
                break;
            case MOVE_M1M:
                pageKey = "m-1_service";
                break;
            case MOVE_M5M:
                pageKey = "m-5_news"; //お知らせ
                badge = BadgeType.BADGE_NEWS;
                break;
            case MOVE_M4M:
                pageKey = "m-4_column";   //コラム一覧
                break;
            case MOVE_M3M:
                pageKey = "m-3_stamp";    //スタンプ
                badge = BadgeType.BADGE_STAMP;
                break;
            case MOVE_C2M:
                pageKey = "c2m";
                break;
            case MOVE_C2W:
                pageKey = "c2w";
                break;
            case MOVE_WAGAMACHIAPP:
                pageKey = "wagamachi";
                break;
            case MOVE_OMISE_SEARCH:
                pageKey = "omiseapp";
                break;
            case MOVE_MYCARDATA:
                pageKey = "p-1";
                break;
            case MOVE_APPLE_CAR:
                pageKey = "omiseapp";
                break;
            case MOVE_ROADSERVICE:
                pageKey = "dial";
                break;
            case MOVE_ZRMARKET:
                pageKey = "friends";
                break;
            case MOVE_OFURO_SEARCH:
                pageKey = "omiseapp";
                break;
            case MOVE_POINT_UNIVA:
                pageKey = "s2p";
                break;
            case MOVE_ZUTTORIDE:
                pageKey = "w-5";
                break;
            case MOVE_S2W:
                pageKey = "s2w";
                break;
            case MOVE_H2HAKUJU:
                pageKey = "h2hakuju";
                break;
            case MOVE_W2S:
                pageKey = "w2s";
                break;
            case MOVE_MAIL_HAKUJU:
                pageKey = "sendmail";
                break;
            case MOVE_GNOTE:
                pageKey = "h2t";
                break;
            case MOVE_LOGOUT_GNOTE:
                pageKey = "logout";
                break;
            case MOVE_UMEDIA_LOAD_SERVICE:
                pageKey = "friends";
                break;
            case MOVE_UMEDIA_LOGIN:
                pageKey = "member";
                break;
            case MOVE_DOGGYS_NAVI:
                pageKey = "";
                break;
            case MOVE_CONTACT:
                pageKey = "";
                break;
            case MOVE_HOUSEPAY_LOGIN:
                pageKey = "";
                break;
            case MOVE_NONE:
                pageKey = "";
                break;
            default:
                break;
        }

        // Returning here leaves pageKey set but skips remapTarget, the override, the image paths
        // and the background, so those keep whatever they held before.
        if (!hasTutorial) {
            return;
        }

        // Remap the target based on current authentication and feature flags
        remapTarget();

        // Explicit value overrides page key
        if (url != null && !url.equals("")) {
            // The override is applied after remapTarget, so it is used verbatim: a third field of
            // "history" stays "history" even where remapTarget would have changed it to "h2t".
            pageKey = url;
        }

        // Clearing both paths first means a top button, which only sets imagePath, is left with a
        // null selectedImagePath and takes the single-drawable branch further down.
        imagePath = null;
        selectedImagePath = null;

        if (navigationArea == NavigationArea.NAVIGATION_NONE) {
            return;
        }

        if (navigationArea == NavigationArea.NAVIGATION_TOP) {
            // Example: with page key "coupon", a top button loads top_btn_coupon.png from the
            // configured image directory.
            imagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "top_btn_" + pageKey + ".png";
        } else if (navigationArea == NavigationArea.NAVIGATION_DRAWER) {
            // Drawer buttons get a plain and a _selected image, e.g. drawer_menu_news.png and
            // drawer_menu_news_selected.png.
            imagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "drawer_menu_" + pageKey + ".png";
            selectedImagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "drawer_menu_" + pageKey + "_selected.png";
        } else if (navigationArea == NavigationArea.NAVIGATION_FOOTER) {
            // Footer names are assigned the other way round: imagePath points at the _selected
            // file and selectedImagePath at the plain one.
            imagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "tab_bar_icon_"  + pageKey + "_selected.png";
            selectedImagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "tab_bar_icon_"  + pageKey + ".png";
        }

        // While install checking, the method stops before reading any bitmap, so the paths are
        // updated but the drawables, background and size are left unchanged.
        if (activity.isInstallChecking) {
            return;
        }

        // A null result skips the scaling step below.
        Bitmap bitmap = BitmapLoader.loadBitmap(new File(imagePath).getAbsolutePath());

        // Both dimensions are multiplied by the zoom scale, e.g. a 40x30 image at scale 1.5
        // becomes 60x45; at exactly 1 the bitmap is used as loaded.
        if(bitmap != null && activity.getZoomScale() != 1){
            bitmap = CommonMethod.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getZoomScale(),
                    bitmap.getHeight() * activity.getZoomScale());
        }

        imageOn = new BitmapDrawable(activity.getResources(), bitmap);

        // Only drawer and footer buttons reach this branch, since top buttons never set
        // selectedImagePath.
        if (selectedImagePath != null) {

            bitmap = BitmapLoader.loadBitmap(new File(selectedImagePath).getAbsolutePath());

            // A missing selected image returns before any background or size is set, so the button
            // keeps its previous background even though imageOn was just replaced.
            if( bitmap == null ){
                return;
            }

            if(activity.getZoomScale() != 1) {
                bitmap = CommonMethod.scaleBitmap(bitmap,
                        bitmap.getWidth() * activity.getZoomScale(),
                        bitmap.getHeight() * activity.getZoomScale());
            }

            imageOff = new BitmapDrawable(activity.getResources(), bitmap);
            StateListDrawable state = new StateListDrawable();
            if (navigationArea == NavigationArea.NAVIGATION_FOOTER) {
                // SelectedとON/OFFが逆向きなので逆転
                state.addState(new int[] { android.R.attr.state_selected }, imageOff);
                state.addState(new int[] { -android.R.attr.state_selected }, imageOn);
                // Only footer buttons have their padding cleared before the background is set.
                setPadding(0, 0, 0, 0);
                setBackground(state);
            } else {
                // Only drawer buttons reach this branch, and they switch images on the pressed
                // state rather than the selected state.
                state.addState(new int[] { android.R.attr.state_pressed }, imageOff);
                state.addState(new int[] { -android.R.attr.state_pressed }, imageOn);
                setBackground(state);
            }

        } else {
            // Top buttons get the single image with no state switching.
            setBackground(imageOn);
        }
        // Here bitmap is the selected image when one was loaded, otherwise the main image, so the
        // button is sized to the last bitmap read; a null main image leaves the size unchanged.
        if (bitmap != null) {
            setWidth(bitmap.getWidth());
            setHeight(bitmap.getHeight());
        }
    }

    /**
     * Adjusts pageKey for three keys, "history", "homepage" and "access", using saved settings and
     * app info; it is only called from applyMove after the switch and before the explicit
     * override.
     */
    private void remapTarget() {

        if (fixedTarget) {
            return;
        }

        if (pageKey.equals("history")) {
            // A saved type for this app takes precedence; only when it is null or empty does the
            // code fall back to the type name resolved from appInfo.
            String appType = AppSettings.getInstance(getContext().getApplicationContext()).getSavedHistoryType(activity.appId);
            if (appType == null || appType.length() == 0) {
                appType = RootActivityImpl.authManager.resolveTypeName(RootActivityImpl.appInfo.getHistoryType());
            }
            // Lowercased so the comparisons below ignore case, e.g. a saved "Hospital" still
            // matches "hospital".
            appType = appType.toLowerCase();
            // Ticket history wins over the type check, giving "h2t" whatever appType holds.
            if (RootActivityImpl.appInfo.isTicketHistory()) {
                pageKey = "h2t";
            } else {
                if (appType.equals("hospital")) {
                    pageKey = "hospital";
                }
            }
        } else if (pageKey.equals("homepage")) {
            String appType = AppSettings.getInstance(getContext().getApplicationContext()).getSavedHomepageType(activity.appId);
            if (appType == null || appType.length() == 0) {
                appType = RootActivityImpl.authManager.resolveTypeName(RootActivityImpl.appInfo.getHomepageType());
            }
            appType = appType.toLowerCase();
            // Either the pallet flag or a "payment" type gives "pallet", and this is checked
            // before the reservation and cart types.
            if (RootActivityImpl.appInfo.isPalletEnabled() || appType.equals("payment")) {
                pageKey = "pallet";
            } else {
                if (appType.equals("reservation")) {
                    pageKey = "reservation";
                } else if (appType.equals("cart")) {
                    pageKey = "shop";
                }
            }
        } else if (pageKey.equals("access")) {
            // With shop search enabled, "access" becomes "search"; otherwise it stays "access".
            if (RootActivityImpl.appInfo.isShopSearchEnabled()) {
                pageKey = "search";
            }
        }
    }

    // 遷移先に応じて左ボタンの種類を決めます。
    private void updateLeftButton() {

        // Compares enum names as strings; every branch, including the fallback, gives MENU except
        // MAIL, TEL and TEL_CUSTOMIZE, which give NONE.
        if (move.name().equals("MOVE_HOME")) {//0
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_MEMBER")) {//1
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_STAMP")) {//2
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_HISTORY")) {//3
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_NEWS")) {//4
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_WEB")) {//5
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_FRIENDS")) {//6
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_COUPON")) {//7
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_COUPON_DETAILS")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_ACCESS")) {//8
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_MENU")) {//9
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_SETTING")) {//10
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_MAIL")) {//11
            leftButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
        } else if (move.name().equals("MOVE_TEL")) {//12
            leftButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
        } else if (move.name().equals("MOVE_TEL_CUSTOMIZE")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
        } else if (move.name().equals("MOVE_POINT")) {//13
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_ZRMARKET")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_SEARCH")) {//14 店舗検索
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_TICKET")) {//15
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_OPENAPP")) {//20
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_WEB_SELECTED")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_ACCESS_SELECTED")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_MEACA")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_AD")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_SHOPNEWS")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_MYPAGE")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_APILINK")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_SHOPCODE")) {//21
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (move.name().equals("MOVE_OMISEAPP")) {//22
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        }
    }

    /**
     * Swaps move for a feature-specific destination before the url and pageKey are derived from
     * it; configure skips this call entirely when a custom button config is present.
     */
    private void remapMove() {

        if (fixedTarget) {
            return;
        }

        // Point card is checked before SolvaRen, so when both are enabled STAMP becomes POINT.
        if (AppSettings.getInstance(getContext().getApplicationContext()).isPointCardEnabled(activity.appId) && move == MoveType.MOVE_STAMP) {
            move = MoveType.MOVE_POINT;
            badge = BadgeType.BADGE_NONE;
        } else if (AppSettings.getInstance(getContext().getApplicationContext()).isSolvaRenEnabled(activity.appId) && move == MoveType.MOVE_STAMP){
            move = MoveType.MOVE_SOLVAREN;
            badge = BadgeType.BADGE_NONE;
        }

        // These are separate ifs, so each remap rule is checked regardless of whether the stamp
        // rule applied.
        if (AppSettings.getInstance(getContext().getApplicationContext()).isTicketEnabled(activity.appId) && move == MoveType.MOVE_HISTORY) {
            move = MoveType.MOVE_TICKET;
            badge = BadgeType.BADGE_NONE;
        }
        // WEB becomes TEL only when tel is enabled and the tel URL is non-empty; unlike the other
        // rules, this one leaves the badge alone.
        if (RootActivityImpl.appInfo.isTelEnabled() && !(RootActivityImpl.appInfo.getTelUrl() == null || RootActivityImpl.appInfo.getTelUrl().equals("")) &&
                move == MoveType.MOVE_WEB) {
            move = MoveType.MOVE_TEL;
        }
        if (RootActivityImpl.appInfo.isShopSearchEnabled() && move == MoveType.MOVE_ACCESS) {
            move = MoveType.MOVE_SEARCH;
            badge = BadgeType.BADGE_NONE;
        }
        // A card member's MEMBER destination becomes MEACA.
        if (activity.isCardMember && move == MoveType.MOVE_MEMBER) {
            move = MoveType.MOVE_MEACA;
            badge = BadgeType.BADGE_NONE;
        }
    }

    /**
     * Matching ignores case across the whole key; ROADSERVICE, ZRMARKET, ZUTTORIDE, GNOTE and
     * LOGOUT_GNOTE only match when written with the MOVE_ prefix, e.g. "move_gnote".
     */
    private void parseMove(String value) {
        String upperValue = value.toUpperCase();

        if (upperValue.equals("HOME")) {
            move = MoveType.MOVE_HOME;
        } else if (upperValue.equals("MEMBER")) {
            move = MoveType.MOVE_MEMBER;
        } else if (upperValue.equals("STAMP")) {
            move = MoveType.MOVE_STAMP;
        } else if (upperValue.equals("HISTORY")) {
            move = MoveType.MOVE_HISTORY;
        } else if (upperValue.equals("NEWS")) {
            move = MoveType.MOVE_NEWS;
        } else if (upperValue.equals("WEB")) {
            move = MoveType.MOVE_WEB;
        } else if (upperValue.equals("FRIENDS")) {
            move = MoveType.MOVE_FRIENDS;
        } else if (upperValue.equals("COUPON")) {
            move = MoveType.MOVE_COUPON;
        } else if (upperValue.equals("ACCESS")) {
            move = MoveType.MOVE_ACCESS;
        } else if (upperValue.equals("MENU")) {
            move = MoveType.MOVE_MENU;
        } else if (upperValue.equals("SETTING")) {
            move = MoveType.MOVE_SETTING;
        } else if (upperValue.equals("MAIL")) {
            move = MoveType.MOVE_MAIL;
        } else if (upperValue.equals("TEL")) {
            move = MoveType.MOVE_TEL;
        } else if (upperValue.equals("TEL_CUSTOMIZE")) {
            move = MoveType.MOVE_TEL_CUSTOMIZE;
        } else if (upperValue.equals("POINT")) {
            move = MoveType.MOVE_POINT;
        } else if (upperValue.equals("SEARCH")) {
            move = MoveType.MOVE_SEARCH;
        } else if (upperValue.equals("TICKET")) {
            move = MoveType.MOVE_TICKET;
        } else if (upperValue.equals("SOLVAREN")) {
            move = MoveType.MOVE_SOLVAREN;
        } else if (upperValue.equals("OPENAPP")) {
            move = MoveType.MOVE_OPENAPP;
        } else if (upperValue.equals("DRAWER")) {
            move = MoveType.MOVE_DRAWER;
        }else if (upperValue.equals("WEB_SELECTED")) {
            move = MoveType.MOVE_WEB_SELECTED;
        }else if (upperValue.equals("ACCESS_SELECTED")) {
            move = MoveType.MOVE_ACCESS_SELECTED;
        }else if (upperValue.equals("SHOPCODE")) {
            move = MoveType.MOVE_SHOPCODE;
        }else if (upperValue.equals("OMISEAPP")) {
            move = MoveType.MOVE_OMISEAPP;
        }else if (upperValue.equals("OPENWEB")) {
            move = MoveType.MOVE_OPENWEB;
        }else if (upperValue.equals("MEACA")) {
            move = MoveType.MOVE_MEACA;
        }else if (upperValue.equals("AD")) {
            move = MoveType.MOVE_AD;
        }else if (upperValue.equals("SHOPNEWS")) {
            move = MoveType.MOVE_SHOPNEWS;
        }else if (upperValue.equals("MYPAGE")) {
            move = MoveType.MOVE_MYPAGE;
        }else if (upperValue.equals("APILINK")) {
            move = MoveType.MOVE_APILINK;
        }else if (upperValue.equals("A2W")) {
            move = MoveType.MOVE_A2W;
        }else if (upperValue.equals("M2W")) {
            move = MoveType.MOVE_M2W;
        }else if (upperValue.equals("M2M")) {
            move = MoveType.MOVE_M2M;
        }else if (upperValue.equals("M1M")) {
            move = MoveType.MOVE_M1M;
        }else if (upperValue.equals("M5M")) {
            move = MoveType.MOVE_M5M;
        }else if (upperValue.equals("M4M")) {
            move = MoveType.MOVE_M4M;
        }else if (upperValue.equals("M3M")) {
            move = MoveType.MOVE_M3M;
        }else if (upperValue.equals("C2M")) {
            move = MoveType.MOVE_C2M;
        }else if (upperValue.equals("C2W")) {
            move = MoveType.MOVE_C2W;
        }else if (upperValue.equals("WAGAMACHIAPP")) {
            move = MoveType.MOVE_WAGAMACHIAPP;
        }else if (upperValue.equals("OMISE_SEARCH")) {
            move = MoveType.MOVE_OMISE_SEARCH;
        }else if (upperValue.equals("MYCARDATA")) {
            move = MoveType.MOVE_MYCARDATA;
        }else if (upperValue.equals("APPLE_CAR")) {
            move = MoveType.MOVE_APPLE_CAR;
        }else if (upperValue.equals("MOVE_ROADSERVICE")) {
            move = MoveType.MOVE_ROADSERVICE;
        }else if (upperValue.equals("MOVE_ZRMARKET")) {
            move = MoveType.MOVE_ZRMARKET;
        }else if (upperValue.equals("OFURO_SEARCH")) {
            move = MoveType.MOVE_OFURO_SEARCH;
        }else if (upperValue.equals("POINT_UNIVA")) {
            move = MoveType.MOVE_POINT_UNIVA;
        }else if (upperValue.equals("MOVE_ZUTTORIDE")) {
            move = MoveType.MOVE_ZUTTORIDE;
        }else if (upperValue.equals("S2W")) {
            move = MoveType.MOVE_S2W;
        }else if (upperValue.equals("H2HAKUJU")) {
            move = MoveType.MOVE_H2HAKUJU;
        }else if (upperValue.equals("W2S")) {
            move = MoveType.MOVE_W2S;
        }else if (upperValue.equals("MAIL_HAKUJU")) {
            move = MoveType.MOVE_MAIL_HAKUJU;
        }else if (upperValue.equals("MOVE_GNOTE")) {
            move = MoveType.MOVE_GNOTE;
        }else if (upperValue.equals("MOVE_LOGOUT_GNOTE")) {
            move = MoveType.MOVE_LOGOUT_GNOTE;
        }else if (upperValue.equals("UMEDIA_LOAD_SERVICE")) {
            move = MoveType.MOVE_UMEDIA_LOAD_SERVICE;
        }else if (upperValue.equals("UMEDIA_LOGIN")) {
            move = MoveType.MOVE_UMEDIA_LOGIN;
        }else if (upperValue.equals("DOGGYS_NAVI")) {
            move = MoveType.MOVE_DOGGYS_NAVI;
        }else if (upperValue.equals("CONTACT")) {
            move = MoveType.MOVE_CONTACT;
        }else if (upperValue.equals("HOUSEPAY_LOGIN")) {
            move = MoveType.MOVE_HOUSEPAY_LOGIN;
        }else if (upperValue.equals("NONE")) {
            move = MoveType.MOVE_NONE;
            // NONE is the only key that disables the button, and nothing in this class enables it
            // again.
            setEnabled(false);
        }else {
            // Purely numeric keys look up by enum value, e.g. "5" gives MOVE_WEB and "100" gives
            // MOVE_WEB_SELECTED; an unmatched number such as "50" falls back to home. Numbers too
            // large for int make Integer.valueOf throw.
            if (upperValue.matches("^[0-9]+$")) {
                move = MoveType.fromValue(Integer.valueOf(upperValue));
                if (move == null) {
                    move = MoveType.MOVE_HOME;
                }
            }
            else {
                // Any other non-numeric text, e.g. "unknown", also falls back to home.
                move = MoveType.MOVE_HOME;
            }
        }
    }

    /**
     * Unlike parseMove, this comparison is case-sensitive: "menu" in lowercase matches nothing and
     * returns NONE, as does any unknown text.
     */
    private ButtonType parseButtonType(String type) {
        ButtonType ret = ButtonType.NAVIGATION_BUTTON_NONE;
        if (type.equals("NONE") || type.equals("0")) {
            ret = ButtonType.NAVIGATION_BUTTON_NONE;
        } else if (type.equals("MENU") || type.equals("1")) {
            ret = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (type.equals("BACK") || type.equals("2")) {
            ret = ButtonType.NAVIGATION_BUTTON_BACK;
        } else if (type.equals("CANCEL") || type.equals("3")) {
            ret = ButtonType.NAVIGATION_BUTTON_CANCEL;
        } else if (type.equals("MEMBER") || type.equals("4")) {
            ret = ButtonType.NAVIGATION_BUTTON_MEMBER;
        } else if (type.equals("CLOSE") || type.equals("5")) {
            ret = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (type.equals("ADD") || type.equals("6")) {
            ret = ButtonType.NAVIGATION_BUTTON_ADD;
        } else if (type.equals("DONE") || type.equals("7")) {
            ret = ButtonType.NAVIGATION_BUTTON_DONE;
        } else if (type.equals("TRANSPARENT") || type.equals("8")) {
            ret = ButtonType.NAVIGATION_BUTTON_TRANSPARENT;
        } else if (type.equals("SETTING") || type.equals("9")) {
            ret = ButtonType.NAVIGATION_BUTTON_SETTING;
        } else if (type.equals("MYPAGE") || type.equals("10")) {
            ret = ButtonType.NAVIGATION_BUTTON_MYPAGE;
        }
        return ret;
    }

    // 遷移先に応じて右ボタンの種類を決めます。
    private void updateRightButton() {

        // HOME gives MEMBER and HISTORY gives ADD; most other moves, including the fallback, give
        // CLOSE.
        if (move.name().equals("MOVE_HOME")) {//0
            rightButtonType = ButtonType.NAVIGATION_BUTTON_MEMBER;
        } else if (move.name().equals("MOVE_MEMBER")) {//1
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_STAMP")) {//2
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_HISTORY")) {//3
            rightButtonType = ButtonType.NAVIGATION_BUTTON_ADD;
        } else if (move.name().equals("MOVE_NEWS")) {//4
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_WEB")) {//5
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_FRIENDS")) {//6
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_COUPON")) {//7
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_COUPON_DETAILS")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_ACCESS")) {//8
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_MENU")) {//9
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_SETTING")) {//10
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_MAIL")) {//11
            leftButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
        } else if (move.name().equals("MOVE_TEL")) {//12
            leftButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
        } else if (move.name().equals("MOVE_TEL_CUSTOMIZE")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
        } else if (move.name().equals("MOVE_POINT")) {//13
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_ZRMARKET")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_SEARCH")) {//14 店舗検索
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_TICKET")) {//15
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_OPENAPP")) {//20
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_WEB_SELECTED")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_ACCESS_SELECTED")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_MEACA")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_AD")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_SHOPNEWS")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_MYPAGE")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (move.name().equals("MOVE_APILINK")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        }
    }

    /**
     * True only when the customize store exists, is enabled and loaded, and its button settings
     * contain "button1"; in that case configure keeps the parsed move without remapping.
     */
    private boolean hasCustomButton() {
        DisplayConfig config = RootActivityImpl.customizeStore;
        if (config != null && config.enabled && config.loaded && config.buttonSettings != null) {
            return config.buttonSettings.has("button1");
        }
        return false;
    }

    /**
     * The cast fails with a ClassCastException for any context that is not a RootActivityImpl.
     */
    public NavigationButton(Context context) {
        super(context);
        activity = (RootActivityImpl) context;
    }

    /**
     * Shortcut for configure with hasTutorial true, the full path that also remaps the page key
     * and loads images.
     */
    public void setup(String value, NavigationArea area) {
        configure(value, area, true);
    }

    public void configure(String value, NavigationArea area, boolean hasTutorial) {
        // A null or empty value returns before any field is touched, so the button keeps its
        // earlier configuration.
        if (value == null || value.length() == 0) {
            //ボタン未定義の場合は何もしない
            return;
        }

        this.navigationArea = area;
        // Cleared before parsing so a badge from an earlier configuration does not carry over;
        // applyMove may set it again.
        this.badge = BadgeType.BADGE_NONE;
        String navi = value;

        // Example: "coupon,,news" splits into ["coupon", "", "news"], so the url comes from
        // updateUrl, move is COUPON, and the page key "coupon" is replaced by "news".
        String[] naviInfo = navi.split(",");

        String url = "";
        // String.split never yields null elements, so only the length decides whether each
        // optional field is read.
        if (naviInfo.length > 1 && naviInfo[1] != null) {
            url = naviInfo[1];
        }

        String moveType = "";
        if (naviInfo.length > 2 && naviInfo[2] != null) {
            moveType = naviInfo[2];
        }

        fixedTarget = naviInfo.length > 3 && naviInfo[3] != null;

        String image = "";
        if (naviInfo.length > 4 && naviInfo[4] != null) {
            image = naviInfo[4];
        }

        String alt = "";
        if (naviInfo.length > 5 && naviInfo[5] != null) {
            alt = naviInfo[5];
        }

        String key = naviInfo[0];

        // Order matters: move must be parsed and remapped before updateUrl and applyMove read it,
        // and the button types are derived from the final move.
        parseMove(key);
        if (!hasCustomButton()) {
            remapMove();
        }
        if (url.length() > 0) {
            this.url = url;
        } else {
            // Only reached with an empty second field; updateUrl may still leave url unchanged.
            updateUrl();
        }

        if (moveType.length() > 0) {
            // A non-empty third field becomes the page-key override passed to applyMove.
            applyMove(moveType, hasTutorial);
        } else {
            applyMove(null, hasTutorial);
        }

        if (image.length() > 0) {
            // The fifth field sets the left button type, e.g. "BACK" or "2"; when absent, the type
            // is derived from move.
            leftButtonType = parseButtonType(image);
        } else {
            updateLeftButton();
        }

        if (alt.length() > 0) {
            // The sixth field sets the right button type in the same way.
            rightButtonType = parseButtonType(alt);
        } else {
            updateRightButton();
        }
    }

    /**
     * Null until a selected image is loaded by applyMove or setImages is called.
     */
    public Drawable getImageOff() {
        return imageOff;
    }

    public Drawable getImageOn() {
        return imageOn;
    }

    /**
     * Derives the url for WEB, TEL and OPENWEB moves from saved settings and app info; any other
     * move keeps its current url.
     */
    public void updateUrl() {

        if (fixedTarget) {
            return;
        }

        if (move != MoveType.MOVE_WEB && move != MoveType.MOVE_TEL && move != MoveType.MOVE_OPENWEB) {
            return;
        }

        // As in remapTarget, a saved homepage type wins over the type resolved from appInfo.
        String appType = AppSettings.getInstance(getContext().getApplicationContext()).getSavedHomepageType(activity.appId);

        if (appType == null || appType.length() == 0) {
            appType = RootActivityImpl.authManager.resolveTypeName(RootActivityImpl.appInfo.getHomepageType());
        }

        // This comparison is case-sensitive; a pallet match takes precedence over every other url
        // source.
        if (RootActivityImpl.appInfo.isPalletEnabled() || appType.equals("Payment")) {

            url = RootActivityImpl.appInfo.getPalletUrl();

        } else {
            // The web url is used for WEB when web mode is "1" or tel is enabled.
            if ((RootActivityImpl.appInfo.getWebMode().equals("1") || RootActivityImpl.appInfo.isTelEnabled()) && move == MoveType.MOVE_WEB) {
                url = RootActivityImpl.appInfo.getWebUrl();
            } else if (RootActivityImpl.appInfo.isTelEnabled() && MoveType.MOVE_TEL == move) {
                url = RootActivityImpl.appInfo.getTelUrl();
            } else if (RootActivityImpl.appInfo.isShopSearchEnabled()) {
                url = RootActivityImpl.appInfo.getShopSearchUrl();

                if(url == null || url.equals("")){ // エラー回避用
                    url = RootActivityImpl.dataStoreM.getHomepageUrl();
                }
            } else {
                url = RootActivityImpl.dataStoreM.getHomepageUrl();
            }
        }
    }

    /**
     * Drops the activity reference, both drawables, the click listener and the background; every
     * enum field becomes null rather than its default.
     */
    public void reset() {

        activity = null;
        pageKey = "";
        imagePath = "";
        selectedImagePath = "";

        if (imageOn != null) {
            imageOn = null;
        }

        if (imageOff != null) {
            imageOff = null;
        }

        leftButtonType = null;
        rightButtonType = null;
        navigationArea = null;
        move = null;
        badge = null;

        setOnClickListener(null);
        setBackground(null);
    }

    /**
     * Each argument must be non-null and have a constant state; the button gets new drawable
     * instances built from them. Pressed-state switching is always used here, even for footer
     * buttons that applyMove set up with the selected state.
     */
    public void setImages(Drawable imageOn, Drawable imageOff) {

        this.imageOn = imageOn.getConstantState().newDrawable();
        this.imageOff = imageOff.getConstantState().newDrawable();

        StateListDrawable state = new StateListDrawable();
        state.addState(new int[] { android.R.attr.state_pressed }, this.imageOff);
        state.addState(new int[] { -android.R.attr.state_pressed }, this.imageOn);
        setBackground(state);
    }
}
