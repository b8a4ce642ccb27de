/*
 * Holds app-wide settings read from an XML document, and fills them through two parser callbacks:
 * onElementStart appends an empty TopImage or QrStamp when a top_images or qr_stamps element
 * opens, and onElementValue sets flags and strings from root children or fills the most recently
 * appended entry. Callers read the results through getters. Top images can then be sorted by their
 * sort order, and extra entries can be inserted at chosen positions. loadAppendUrls lazily reads
 * extra URLs from an asset file, one per line. reset returns every field to its default and drops
 * the context and activity references, while clearImageLists empties only the image and QR lists.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;
import app.storage.AppSettings;
import app.xml.XmlHandler;

/**
 * The same instance is both the parser callback target and the store that getters read, so values
 * parsed earlier stay until reset or until a later element overwrites them.
 */
public class AppConfig extends XmlHandler {
    AppConfig2 subConfig = null;
    private boolean necFlag;
    private boolean beaconStamp;
    private String necCode;
    private String necStamps;
    private int necStampImage;
    private String headerImageFilesId;

    public String dataFileName = "AppData";
    private String appName = "";
    private String reserveUrl = "";
    private String reserveTel = "";
    private String introductionUrl = "";
    private boolean usersPropertyOn = false;
    private String usersPropertyParam1Name = "";
    private String usersPropertyParam2Name = "";
    private ArrayList usersPropertyParam1Values = null;
    private ArrayList usersPropertyParam2Values = null;
    private boolean paymentOn = false;
    private String firstShopLogo = "";
    private String firstShopLink = "";
    private String paymentUrl = "";
    private String paymentClientId = "";
    private String paymentClientSecret = "";
    private String bizPaletteStoreOn = "";
    private String themeId = "";
    private boolean ticketFlag;
    private String ticketBarcodeFormat = "";
    private boolean orixSolvaRenOn;
    private boolean menuPhoneFlag;
    private String buttonId1 = "";
    private String buttonId2 = "";
    /**
     * These lists are public and mutable, so code outside the class may read or replace them
     * directly; during parsing, the last element of topImages and of qrStamps is the entry
     * currently being filled.
     */
    public ArrayList qrStamps = new ArrayList();
    public ArrayList topImages = new ArrayList();
    public ArrayList appendUrls = new ArrayList();
    private boolean qrStampOn;
    private boolean rankupStampOn = false;
    private boolean usersPropertyRequire = false;
    private boolean reserveFlag = false;
    private boolean pointFlag = false;
    private String pointNumber = "";
    private boolean introduction = false;
    private boolean introduceCoupon = false;
    private boolean favoriteShopFlag = false;
    private boolean favoriteShopCategoryFlag = false;
    RootActivityImpl rootActivity;
    private boolean couponFlag = false;
    private boolean unusedFlag = false;
    ShopInfo appState = new ShopInfo();
    Context appContext;
    private boolean shakeMotionFlag = false;
    private String shakeMotionUrl;
    private boolean rankupMultiple = false;

    /**
     * The activity must be a RootActivityImpl or the cast throws ClassCastException; the
     * application context is stored for AppSettings, and the activity is kept as rootActivity for
     * its appId during parsing.
     */
    public AppConfig(Activity activity) {
        super();
        appContext = activity.getApplicationContext();
        rootActivity = (RootActivityImpl) activity;
        appContext.getResources();
    }

    public int getNecStampImage() {
        return necStampImage;
    }

    public boolean isNecFlag() {
        return necFlag;
    }

    public String getAppName() {
        return appName;
    }

    public String getPaymentClientId() {
        return paymentClientId;
    }

    public String getPaymentClientSecret() {
        return paymentClientSecret;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }


    public boolean isPaymentOn() {
        return paymentOn;
    }

    public ArrayList getUsersPropertyParam1Values() {
        return usersPropertyParam1Values;
    }

    public ArrayList getUsersPropertyParam2Values() {
        return usersPropertyParam2Values;
    }

    public String getUsersPropertyParam1Name() {
        return usersPropertyParam1Name;
    }

    public String getUsersPropertyParam2Name() {
        return usersPropertyParam2Name;
    }

    public boolean isQrStampOn() {

        return qrStampOn;
    }

    public boolean isReserveFlag() {
        return reserveFlag;
    }

    public String getReserveTel() {
        return reserveTel;
    }

    public String getReserveUrl() {
        return reserveUrl;
    }


    public boolean isRankupStampOn() {
        return rankupStampOn;
    }

    private ArrayList pendingList = null;
    private boolean ibeaconFlag = false;
    private int ibeaconStamps = 0;

    public int getIbeaconStamps() {
        return ibeaconStamps;
    }

    public boolean isIbeaconFlag() {
        return ibeaconFlag;
    }


    /**
     * Fills appendUrls from the asset file only when the list is null or empty; a non-empty list
     * is returned as is. Each line becomes one entry. A file ending in a newline adds no empty
     * entry, because String.split drops trailing empty strings. If the read fails, the fresh empty
     * list is returned and the next call tries again.
     */
    public ArrayList loadAppendUrls(Context c) {
        if (appendUrls == null || appendUrls.size() == 0) {

            // Assigned before the read, so a failed read still leaves a non-null list; this also
            // rebuilds the list after reset set it to null.
            appendUrls = new ArrayList();
            try {
                String content = CommonMethod.readAssetFile(c, "pointsystem", "appendUrl");//asettsから取得
                String[] lines = (content.split("\n"));

                for (int i = 0; i < lines.length; i++) {
                    appendUrls.add(lines[i]);
                }
            } catch (IOException ioEx) {

            }
        }
        return appendUrls;
    }


    public ArrayList getQrStamps() {
        return qrStamps;
    }

    public String getHeaderImageFilesId() {
        return headerImageFilesId;
    }


    public String getButtonId2() {
        return buttonId2;
    }

    public ArrayList getTopImages() {
        return topImages;
    }

    public String getButtonId1() {
        return buttonId1;
    }


    /**
     * clear() runs before each field is replaced, so a caller still holding a list from
     * getTopImages or getQrStamps sees it emptied. Unlike reset, this leaves new empty lists
     * behind, which onElementStart needs before it can append again.
     */
    public void clearImageLists() {
        if (topImages != null) {
            topImages.clear();
            topImages = null;
        }
        topImages = new ArrayList();
        if (qrStamps != null) {
            qrStamps.clear();
            qrStamps = null;
        }
        qrStamps = new ArrayList();
        headerImageFilesId = "";
    }

    public boolean isOrixSolvaRenOn() {
        return orixSolvaRenOn;
    }

    public boolean isMenuPhoneFlag() {
        return menuPhoneFlag;
    }


    /**
     * Returns every setting to its default, but leaves topImages, qrStamps, appendUrls, appState,
     * appContext and rootActivity null rather than empty. loadAppendUrls rebuilds appendUrls on
     * its own, whereas the image lists become usable again only after clearImageLists.
     */
    public void reset() {
        subConfig = null;
        appContext = null;
        rootActivity = null;
        appName = "";
        couponFlag = false;
        reserveFlag = false;//オーダー利用フラグ
        reserveUrl = "";//オーダーURL
        reserveTel = "";//オーダー電話番号
        introductionUrl = "";
        usersPropertyRequire = false;
        usersPropertyOn = false;//会員機能の利用設定
        usersPropertyParam1Name = "";
        usersPropertyParam2Name = "";
        // Each list is cleared before it is dropped, so any caller still holding it sees it empty.
        if (usersPropertyParam1Values != null) {
            usersPropertyParam1Values.clear();
            usersPropertyParam1Values = null;
        }
        if (usersPropertyParam2Values != null) {
            usersPropertyParam2Values.clear();
            usersPropertyParam2Values = null;
        }
        if (pendingList != null) {
            pendingList.clear();
            pendingList = null;
        }
        paymentOn = false;
        favoriteShopCategoryFlag = false;
        firstShopLogo = "";
        firstShopLink = "";
        paymentUrl = "";
        paymentClientId = "";
        paymentClientSecret = "";
        bizPaletteStoreOn = "";
        pointFlag = false;  // メンバーズポイント表示フラグ
        pointNumber = ""; //メンバーズポイントのポイント事業者番号
        introduceCoupon = false;
        favoriteShopFlag = false;
        unusedFlag = false;
        introduction = false;
        ibeaconFlag = false;
        ibeaconStamps = 0;
        themeId = "";
        buttonId1 = "";
        buttonId2 = "";
        rankupStampOn = false;
        shakeMotionFlag = false;
        shakeMotionUrl = "";
        necFlag = false;
        beaconStamp = false;
        necCode = "";
        necStamps = "";
        necStampImage = 0;
        headerImageFilesId = "";
        appState = null;

        qrStampOn = false;

        ticketFlag = false; //チケットボタン表示フラグ
        ticketBarcodeFormat = "";
        menuPhoneFlag = false; //コールボタン表示フラグ"menu_phone_flag"

        if (qrStamps != null) {
            qrStamps.clear();
            qrStamps = null;
        }
        orixSolvaRenOn = false;

        if (topImages != null) {
            topImages.clear();
            topImages = null;
        }
        if (appendUrls != null) {
            appendUrls.clear();
            appendUrls = null;
        }
        rankupMultiple = false;
    }


    /**
     * Dispatches on the parent element. Root children set scalar settings, top_images and
     * qr_stamps children fill the entry last appended by onElementStart, and first_shop children
     * set the logo and link. Every exception is caught at the end, so a bad value, such as "abc"
     * for an integer element, leaves that field unchanged and parsing goes on with the next value.
     */
    @Override
    protected void onElementValue(String parent, String element, String value) {
        try {
            if (parent.equals("root")) {
                if (element.equals("app_name")) {
                    appName = value;
                }
                // クーポン表示フラグの設定
                else if (element.equals("coupon")) {
                    // Any non-zero integer enables the flag, so "2" gives true; a non-numeric
                    // value throws, and the flag keeps its previous value.
                    couponFlag = Integer.valueOf(value) != 0;
                } else if (element.equals("reserve")) {
                    reserveFlag = !(Integer.valueOf(value) == 0);
                } else if (element.equals("reserve_url")) {
                    if (value.contains("http")) {
                        reserveUrl = value;
                    } else {
                        reserveUrl = "https://" + value;
                    }

                } else if (element.equals("reserve_tel")) {
                    reserveTel = value;
                } else if (element.equals("introduction_url")) {
                    introductionUrl = value;
                } else if (element.equals("users_property_on")) {
                    // Only exactly "0" disables this setting; any other text, such as "2" or
                    // "yes", enables it. Most flags below instead require exactly "1".
                    if (value.equals("0")) {
                        usersPropertyOn = false;
                    } else {
                        usersPropertyOn = true;
                    }
                } else if (element.equals("users_property_require")) {
                    if (value.equals("1")) {
                        usersPropertyRequire = true;
                    } else {
                        usersPropertyRequire = false;
                    }
                } else if (element.equals("users_property_param1_name")) {
                    usersPropertyParam1Name = value;
                } else if (element.equals("users_property_param2_name")) {
                    usersPropertyParam2Name = value;
                } else if (element.equals("users_property_param1_values")) {
                    // Only a comma-separated value replaces the list; a single value without a
                    // comma leaves the previous list, or null, in place. split keeps empty inner
                    // items, so "a,,b" yields three entries, but it drops trailing ones, so "a,b,"
                    // yields two.
                    if (value.contains(",")) {
                        String splits[] = value.split(",");
                        usersPropertyParam1Values = new ArrayList<String>(Arrays.asList(splits));
                    }
                } else if (element.equals("users_property_param2_values")) {
                    // Unlike param1, a value without a comma becomes a one-element list, so "x"
                    // gives the list ["x"].
                    if (value.contains(",")) {
                        String splits[] = value.split(",");
                        usersPropertyParam2Values = new ArrayList<String>(Arrays.asList(splits));
                    } else {
                        usersPropertyParam2Values = new ArrayList();
                        usersPropertyParam2Values.add(value);
                    }
                } else if (element.equals("payment_on")) {
                    if (value.equals("1")) {
                        paymentOn = true;
                    } else {
                        paymentOn = false;
                    }
                } else if (element.equals("payment_url")) {
                    if (value.contains("http")) {
                        paymentUrl = value;
                    } else {
                        paymentUrl = "https://" + value;

                    }
                } else if (element.equals("payment_client_id")) {
                    paymentClientId = value;
                } else if (element.equals("payment_client_secret")) {
                    paymentClientSecret = value;
                } else if (element.equals("favorite_shop_flag")) {
                    if (value.equals("1")) {
                        favoriteShopFlag = true;
                    } else {
                        favoriteShopFlag = false;
                    }
                } else if (element.equals("favorite_shop_category_flag")) {
                    if (value.equals("1")) {
                        favoriteShopCategoryFlag = true;
                    } else {
                        favoriteShopCategoryFlag = false;
                    }
                } else if (element.equals("introduction")) {
                    if (value.equals("1")) {
                        introduction = true;
                    } else {
                        introduction = false;
                    }
                } else if (element.equals("ibeacon_flag")) {
                    // Calling equals on the literal yields false for a null value instead of
                    // throwing.
                    ibeaconFlag = "1".equals(value);
                } else if (element.equals("theme_id")) {
                    themeId = value;
                } else if (element.equals("button_id1")) {
                    buttonId1 = value;
                } else if (element.equals("button_id2")) {
                    buttonId2 = value;
                } else if (element.equals("ibeacon_stamps")) {
                    // A non-integer value throws NumberFormatException, which the catch below
                    // absorbs, so the count keeps its previous value.
                    ibeaconStamps = Integer.valueOf(value);
                }

                //ポイントランク
                else if (element.equals("rankup_stamp_on")) {
                    // Only "1" changes this flag; any other value leaves it as it was, so it reads
                    // false only because of the initializer or reset.
                    if (value.equals("1")) {
                        rankupStampOn = true;
                    }
                } else if (element.equals("biz_palette_store_on")) {
                    bizPaletteStoreOn = value;
                }
                //ポイントフラグ
                else if (element.equals("point_flag")) {
                    if (value.equals("1")) {
                        pointFlag = true;
                    } else {
                        pointFlag = false;
                    }
                }
                //ポイント事業者番号
                else if (element.equals("point_number")) {
                    pointNumber = value;
                } else if (element.equals("nec_flag")) {
                    if (value.equals("1")) {
                        necFlag = true;
                    } else {
                        necFlag = false;
                    }
                } else if (element.equals("beacon_stamp")) {
                    if (value.equals("1")) {
                        beaconStamp = true;
                    } else {
                        beaconStamp = false;
                    }
                } else if (element.equals("nec_code")) {
                    necCode = value;
                } else if (element.equals("nec_stamp_image")) {
                    necStampImage = Integer.valueOf(value);
                } else if (element.equals("nec_stamps")) {
                    necStamps = value;
                }
                //QRコードボタン表示フラグ
                else if (element.equals("qr_stamp_on")) {
                    if (value.equals("1")) {
                        qrStampOn = true;
                    } else {
                        qrStampOn = false;
                    }
                }
                //ヘッダーイメージファイルID
                else if (element.equals("setting_header_image_files_id")) {
                    // Besides storing the id in the field, this persists it through AppSettings
                    // under rootActivity.appId, so this element needs the appContext and
                    // rootActivity that the constructor set.
                    headerImageFilesId = value;
                    AppSettings settings = AppSettings.getInstance(appContext);
                    settings.saveHeaderImageFilesId(rootActivity.appId, headerImageFilesId);

                } else if (element.equals("ticket_flag")) { //チケットボタン表示フラグ
                    if (value.equals("1")) {
                        ticketFlag = true;
                    } else {
                        ticketFlag = false;
                    }
                } else if (element.equals("ticket_barcode_format")) {
                    ticketBarcodeFormat = value;
                } else if (element.equals("menu_phone_flag")) {//コールボタン表示フラグ
                    if (value.equals("1")) {
                        menuPhoneFlag = true;
                    } else {
                        menuPhoneFlag = false;
                    }
                } else if (element.equals("orix_future_pay_on")) {//orix_future_pay_on
                    if (value.equals("1")) {
                        orixSolvaRenOn = true;
                    } else {
                        orixSolvaRenOn = false;
                    }
                } else if (element.equals("introduce_coupon")) {//クーポン詳細画面の紹介する
                    if (value.equals("1")) {
                        introduceCoupon = true;
                    } else {
                        introduceCoupon = false;
                    }
                }
                //シェイクモーションフラグ
                else if (element.equals("is_shake_motion")) {
                    if (value.equals("1")) {
                        shakeMotionFlag = true;
                    } else {
                        shakeMotionFlag = false;
                    }
                }
                //シェイクモーションURL
                else if (element.equals("shake_motion_url")) {
                    shakeMotionUrl = value;
                }
                //複数ランクアップフラグ
                else if (element.equals("rankup_multiple")) {
                    if (value.equals("1")) {
                        rankupMultiple = true;
                    } else {
                        rankupMultiple = false;
                    }
                }
            }
            // TOP画像
            else if (parent.equals("top_images")) {

                // Values that arrive before any top_images start tag have no entry to fill and are
                // dropped.
                if (topImages.size() <= 0) {
                    return;
                }
                // The last entry is the one onElementStart appended for the current top_images
                // element, so child values must follow their start tag.
                TopImage topImage = (TopImage) topImages.get(topImages.size() - 1);

                if (element.equals("image_id")) {
                    topImage.setImageId(Integer.valueOf(value));
                } else if (element.equals("content")) {
                    topImage.setContent(value);
                } else if (element.equals("target")) {
                    topImage.setTarget(value);
                } else if (element.equals("target_url")) {
                    topImage.setTargetUrl(value);
                } else if (element.equals("sort_order")) {
                    // Stored as text; sortTopImages later parses it as an integer.
                    topImage.setSortOrder(value);
                }
            }
            // 図の店舗ロゴ、リンク
            else if (parent.equals("first_shop")) {

                if (element.equals("logo")) {
                    firstShopLogo = value;

                } else if (element.equals("link")) {
                    firstShopLink = value;

                }
            }
            // QRスタンプ
            else if (parent.equals("qr_stamps")) {

                if (qrStamps.size() <= 0) {
                    return;

                }
                // As with top images, the target is the entry appended by the latest qr_stamps
                // start tag.
                QrStamp qrStamp = (QrStamp) qrStamps.get(qrStamps.size() - 1);

                if (element.equals("id")) {
                    qrStamp.setId(Integer.valueOf(value));
                } else if (element.equals("apps_id")) {
                    qrStamp.setAppsId(Integer.valueOf(value));
                } else if (element.equals("title")) {
                    qrStamp.setTitle(value);
                } else if (element.equals("quantity")) {
                    qrStamp.setQuantity(value);
                } else if (element.equals("onetime_flag")) {
                    // onetime_flag and enabled both write the same enabled field, so whichever of
                    // the two appears later in the element decides its value.
                    if (value.equals("1")) {
                        qrStamp.setEnabled(true);
                    } else {
                        qrStamp.setEnabled(false);
                    }
                } else if (element.equals("expiration_date_from")) {
                    // The date pattern follows the device's default locale, not the data. A
                    // Locale.toString() of "ja_JP" contains "ja" and selects yyyy-MM-dd, "th_TH"
                    // selects dd-MM-yyyy, and "en_US" falls through to MM-dd-yyyy. "zh_TW" and
                    // "yo" must match exactly, so a locale string with a script or variant suffix
                    // falls to the last branch. The Date fields are assigned directly, bypassing
                    // the copying setters.
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        qrStamp.expirationDateFrom = CommonMethod.parseDate(value, "yyyy-MM-dd");
                    } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        qrStamp.expirationDateFrom = CommonMethod.parseDate(value, "dd-MM-yyyy");
                    } else {
                        qrStamp.expirationDateFrom = CommonMethod.parseDate(value, "MM-dd-yyyy");
                    }


                } else if (element.equals("expiration_date_to")) {
                    // Same locale-based choice of pattern as expiration_date_from.
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        qrStamp.expirationDateTo = CommonMethod.parseDate(value, "yyyy-MM-dd");
                    } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        qrStamp.expirationDateTo = CommonMethod.parseDate(value, "dd-MM-yyyy");
                    } else {
                        qrStamp.expirationDateTo = CommonMethod.parseDate(value, "MM-dd-yyyy");
                    }

                } else if (element.equals("image_id")) {
                    qrStamp.setImageId(Integer.valueOf(value));
                } else if (element.equals("enabled")) {
                    if (value.equals("1")) {
                        qrStamp.setEnabled(true);
                    } else {
                        qrStamp.setEnabled(false);
                    }
                } else if (element.equals("created")) {
                    // Same locale rule with a time part added; for "ja_JP" the pattern is
                    // yyyy-MM-dd HH:mm:ss.
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        qrStamp.created = CommonMethod.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                    } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        qrStamp.created = CommonMethod.parseDate(value, "dd-MM-yyyy HH:mm:ss");
                    } else {
                        qrStamp.created = CommonMethod.parseDate(value, "MM-dd-yyyy HH:mm:ss");
                    }

                } else if (element.equals("modified")) {
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        qrStamp.modified = CommonMethod.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                    } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        qrStamp.modified = CommonMethod.parseDate(value, "dd-MM-yyyy HH:mm:ss");
                    } else {
                        qrStamp.modified = CommonMethod.parseDate(value, "MM-dd-yyyy HH:mm:ss");
                    }

                } else if (element.equals("expiration_date_from_year")) {
                    // The separate year, month and day parts are kept as raw strings alongside the
                    // parsed Date fields; nothing here checks that the two agree.
                    qrStamp.setExpirationDateFromYear(value);
                } else if (element.equals("expiration_date_from_month")) {
                    qrStamp.setExpirationDateFromMonth(value);
                } else if (element.equals("expiration_date_from_day")) {
                    qrStamp.setExpirationDateFromDay(value);
                } else if (element.equals("expiration_date_to_year")) {
                    qrStamp.setExpirationDateToYear(value);
                } else if (element.equals("expiration_date_to_month")) {
                    qrStamp.setExpirationDateToMonth(value);
                } else if (element.equals("expiration_date_to_day")) {
                    qrStamp.setExpirationDateToDay(value);
                }
            }
        } catch (Exception e) {

        }
    }


    /**
     * Finds the first stored stamp with the same id and copies only title, quantity and imageId
     * into it; dates, flags and the stamp's list position stay as they were. If no id matches,
     * nothing changes, and the passed stamp is never added to the list.
     */
    public void updateQrStamp(QrStamp qrStamp) {
        // The unchecked cast assumes qrStamps holds only QrStamp entries, as onElementStart adds
        // them; any other element type throws ClassCastException.
        for (QrStamp qr : (ArrayList<QrStamp>) qrStamps) {
            if (qrStamp.id == qr.id) {
                qr.title = qrStamp.title;
                qr.quantity = qrStamp.quantity;
                qr.imageId = qrStamp.imageId;
                break;
            }
        }
    }


    /**
     * Appends one empty entry for each opening top_images or qr_stamps tag, which gives
     * onElementValue a target for the child values that follow; each repeated element therefore
     * becomes its own entry, in document order.
     */
    @Override
    protected void onElementStart(String name) {
        if (name.equals("top_images")) {
            TopImage topImage = new TopImage();
            topImages.add(topImage);
        } else if (name.equals("qr_stamps")) { // QRスタンプ
            qrStamps.add(new QrStamp());
        }
    }


    // 該当するショップのロゴとリンクを保持する
    public void setFirstShop(ShopItem2 item2) {
        // Takes the logo and link from the first shop, in list order, whose isFirstShop() is true,
        // then stops. If no shop qualifies, the values from the XML first_shop element or from an
        // earlier call stay.
        ArrayList<ShopItem2> shopItems = item2.getShopList();
        for (ShopItem2 item : shopItems) {
            if (item.isFirstShop()) {
                firstShopLogo = item.getLogo();
                firstShopLink = item.getLink();
                break;
            }
        }
    }


    /**
     * Sorts in place by ascending numeric sort order. Collections.sort is stable, so entries with
     * equal sort orders keep their current relative order. Lists of zero or one entry skip the
     * comparator; otherwise a sort order that is not an integer makes this method throw
     * NumberFormatException.
     */
    public void sortTopImages() {
        if (topImages.size() > 1) {
            SortOrderComparator comparator = new SortOrderComparator(topImages);
            Collections.sort(topImages, comparator);
        }
    }

    /**
     * The setters are private, yet AppConfig calls them, which Java permits for a nested class;
     * outside code can only read. As a non-static inner class, every instance holds a reference to
     * its AppConfig.
     */
    public class TopImage {
        private String target;
        private String targetUrl;
        private String content;
        private String sortOrder;
        private int imageId;

        private void setSortOrder(String s) {
            sortOrder = s;
        }

        private void setTargetUrl(String s) {
            targetUrl = s;
        }

        private void setTarget(String s) {
            target = s;
        }

        private void setContent(String s) {
            content = s;
        }

        private void setImageId(int i) {
            imageId = i;
        }

        public String getTarget() {
            return target;
        }

        public String getTargetUrl() {
            return targetUrl;
        }

        public String getContent() {
            return content;
        }

        public int getImageId() {
            return imageId;
        }
    }

    /**
     * AppConfig writes this class's private fields directly in onElementValue and updateQrStamp;
     * only id and imageId have getters.
     */
    public class QrStamp {
        private int id;
        private int appsId;
        private String title;
        private String quantity;
        private boolean enabled;
        private Date expirationDateFrom;
        private Date expirationDateTo;
        private int imageId;
        private Date created;
        private Date modified;
        private String expirationDateFromYear;
        private String expirationDateFromMonth;
        private String expirationDateFromDay;
        private String expirationDateToYear;
        private String expirationDateToMonth;
        private String expirationDateToDay;

        public void setExpirationDateToYear(String expirationDateToYear) {
            this.expirationDateToYear = expirationDateToYear;
        }

        public void setExpirationDateToMonth(String expirationDateToMonth) {
            this.expirationDateToMonth = expirationDateToMonth;
        }

        public void setExpirationDateToDay(String expirationDateToDay) {
            this.expirationDateToDay = expirationDateToDay;
        }

        public void setExpirationDateFromYear(String expirationDateFromYear) {
            this.expirationDateFromYear = expirationDateFromYear;
        }

        public void setExpirationDateFromMonth(String expirationDateFromMonth) {
            this.expirationDateFromMonth = expirationDateFromMonth;
        }

        public void setExpirationDateFromDay(String expirationDateFromDay) {
            this.expirationDateFromDay = expirationDateFromDay;
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }

        /**
         * Stores a copy, so later changes to the caller's Date do not alter the stamp; a null
         * argument throws NullPointerException.
         */
        public void setModified(Date modified) {
            this.modified = new Date(modified.getTime());
        }

        public void setCreated(Date created) {
            this.created = new Date(created.getTime());
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setExpirationDateTo(Date expirationDateTo) {
            this.expirationDateTo = new Date(expirationDateTo.getTime());
        }

        public void setExpirationDateFrom(Date expirationDateFrom) {
            this.expirationDateFrom = new Date(expirationDateFrom.getTime());
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setQuantity(String quantity) {
            this.quantity = quantity;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setAppsId(int appsId) {
            this.appsId = appsId;
        }

        public int getId() {
            return id;
        }

        public int getImageId() {
            return imageId;
        }
    }




    /**
     * The list passed to the constructor is stored, but compare never reads it.
     */
    class SortOrderComparator implements Comparator {
        ArrayList topImages;

        public SortOrderComparator(ArrayList topImages) {
            this.topImages = topImages;
        }

        public int compareSortOrder(TopImage item1, TopImage item2) {
            // -(b - a) equals a - b, so the order is ascending. Sort orders "1" and "3" give -(3 -
            // 1) = -2, which places "1" first. Both strings are parsed again on every comparison.
            return -(Integer.valueOf(item2.sortOrder) - Integer.valueOf(item1.sortOrder));
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSortOrder((TopImage) lhs, (TopImage) rhs);
        }
    }



    /**
     * Builds an entry with the activity's lastKey as content and detailText parsed as the insert
     * index. An index at or past the end appends: index 5 with 3 entries lands at position 3. A
     * smaller index inserts there and shifts later entries right. A negative index makes List.add
     * throw IndexOutOfBoundsException, and a non-integer detailText throws NumberFormatException;
     * both propagate to the caller.
     */
    public void insertGmoCheckIn(FragmentActivity activity) {
        activity.getResources();
        // This local variable shadows the rootActivity field; the activity passed in must be a
        // RootActivityImpl.
        RootActivityImpl rootActivity = (RootActivityImpl) activity;
        String code = rootActivity.lastKey;
        int index = Integer.valueOf(rootActivity.detailText);
        TopImage topImage = new TopImage();
        topImage.setImageId(-1);
        topImage.setContent(code);
        topImage.setTarget("GMOCheckIn");
        // With sort order -1, a later sortTopImages moves this entry ahead of every entry whose
        // sort order is 0 or more.
        topImage.setSortOrder("-1");

        if (topImages.size() <= index) {
            topImages.add(topImage);
        } else {
            topImages.add(index, topImage);
        }

    }

    public String getBizPaletteStoreOn() {
        return bizPaletteStoreOn;
    }

    /**
     * Always inserts at index 0, ahead of existing entries. The image id comes from a string
     * resource that must parse as an integer, or NumberFormatException reaches the caller.
     */
    public void insertOricoCardTop(FragmentActivity activity) {
        TopImage topImage = new TopImage();
        topImage.setImageId(Integer.parseInt(activity.getString(R.string.orico_card_top_image_id)));
        topImage.setContent("");
        topImage.setTarget("");
        topImage.setSortOrder("-1");
        topImages.add(0, topImage);

    }

    public boolean isFavoriteShopCategoryFlag() {
        return favoriteShopCategoryFlag;
    }


    public boolean isFavoriteShopFlag() {
        return favoriteShopFlag;
    }


    public boolean isFavoriteShopAvailable() {
        // Favorite shops count as available only when both the membership setting and the
        // favorite-shop flag are on.
        if (usersPropertyOn == false) {
            return false;
        }
        return favoriteShopFlag;
    }


    public String getFirstShopLink() {
        return firstShopLink;
    }

    public String getPointNumber() {
        return pointNumber;
    }

    public boolean isPointFlag() {
        return pointFlag;
    }

    public boolean isRankupMultiple() {
        return rankupMultiple;
    }

    public boolean isShakeMotion() {
        return shakeMotionFlag;
    }

    public String getShakeMotionUrl() {
        return shakeMotionUrl;
    }


    public String getTicketBarcodeFormat() {
        return ticketBarcodeFormat;
    }



    public boolean isTicketFlag() {
        return ticketFlag;
    }


    public boolean isUsersPropertyRequire() {
        return usersPropertyRequire;
    }

    public boolean isUsersPropertyOn() {
        return usersPropertyOn;
    }

    public String getThemeId() {
        return themeId;
    }


    public boolean isPaymentAvailable() {
        // The category flag alone is enough; without it, the result matches
        // isFavoriteShopAvailable. For example, category false, usersPropertyOn true and
        // favoriteShopFlag true gives true, while category false with usersPropertyOn false gives
        // false whatever favoriteShopFlag is.
        if (favoriteShopCategoryFlag == true) {
            return true;
        }
        if(usersPropertyOn == false){
            return false;
        }
        return favoriteShopFlag;
    }

    public String getIntroductionUrl() {
        return introductionUrl;
    }
    public boolean isIntroduction() {
        return introduction;
    }

    public boolean isBeaconStamp() {
        return beaconStamp;
    }

    public String getNecCode() {
        return necCode;
    }

    public String getNecStamps() {
        return necStamps;
    }
}
