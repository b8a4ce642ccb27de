/*
 * Keeps a local SQLite table of shops and answers searches against it, storing each result in one
 * shared list that callers then read. queryShops builds a SELECT over all 21 columns, with an
 * optional keyword filter and an order by a rough squared distance. It then filters the rows by
 * category IDs and re-sorts them by real distance from the given point. searchNearby,
 * searchNearbyPaid, loadShops and loadShopsByCodes each refill that list, and getShops and getPage
 * read whatever the last call left there. onCreate and onUpgrade keep the table schema in line
 * with the column-name fields.
 */
package shop.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import app.settings.ShopInfo;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.gartador.rakuen.RootActivityImpl;

/**
 * データベースマネージャ
 *
 */
public class ShopDatabase extends SQLiteOpenHelper {

    // データベースとテーブルの定数の定義
    private static int DB_VERSION = 4;							// DBバージョン
    /**
     * These column-name fields are used both in the CREATE TABLE statement and in every SELECT, so
     * the two stay in step. Some SQL fragments, however, write "shops", "shop_code", "shop_name",
     * "address" and "keyword" as literal text, so renaming a field alone does not update those
     * fragments.
     */
    private String idColumn							= "id";							// id列名
    private String shopNameColumn					= "shop_name";					// 店舗名列名
    private String addressColumn					= "address";						// 住所列名
    private String latitudeColumn					= "latitude";					// 住所緯度列名
    private String longitudeColumn					= "longitude";					// 住所経度列名
    private String companyNameColumn				= "company_name";				// 会社名列名
    private String categoryIdColumn				    = "id_category";				// カテゴリーID
    private String textExplainColumn				= "text_explain";				// 紹介文列名
    private String urlColumn						= "url";							// URL列名
    private String phoneNumberColumn				= "phone_number";				// 電話番号列名
    private String workTimeColumn					= "work_time";					// 営業時間列名
    private String dayOffColumn					    = "day_off";					// 定休日列名
    private String image1Column					    = "image1";						// 画像１列名
    private String image2Column					    = "image2";						// 画像２列名
    private String image3Column					    = "image3";						// 画像３列名
    private String image4Column					    = "image4";						// 画像４列名
    private String appIconColumn					= "app_icon";					// アイコン画像列名
    private String appIdColumn                      = "app_id";                     // App ID
    private String shopCodeColumn                   = "shop_code";                  // Shop Code
    private String keywordColumn                    = "keyword";                    // キーワード
    private String demoAppColumn                    = "demo_app";                   // デモアカウント

    private Context context;
    RootActivityImpl activity;

    /**
     * Shared result list. queryShops and loadShopsByCodes fill it, searchNearbyPaid narrows it,
     * and getPage and getShops read it. Each search replaces its previous contents.
     */
    private ArrayList<ShopInfo> shops = new ArrayList<>();

    /**
     * The context must be a RootActivityImpl, because the cast below throws ClassCastException for
     * any other Context. The helper opens the database file "shop_db" at version DB_VERSION.
     */
    public ShopDatabase(Context context) {
        super(context, "shop_db", null, DB_VERSION);
        this.context = context;
        this.activity = (RootActivityImpl)context;
    }

    /**
     * 店舗一覧を取得する
     *
     * @param selectLatitude		位置情報緯度
     * @param selectLongitude		位置情報経度
     * @param keyword				キーワード
     * @param categoryId			カテゴリID（"-"区切り）
     * @param startLimit			ページ数
     * @param limit					1ページの取得件数
     */
    private void queryShops(double selectLatitude, double selectLongitude,
                            String keyword, String categoryId,
                            int startLimit, int limit) {

        // The query string is built piece by piece: a fixed column list, an optional keyword WHERE
        // clause, and an ORDER BY on squared degree distance. An optional LIMIT follows. The rows
        // then go through the category filter and the metre-distance sort in Java. The database is
        // opened here and closed once the cursor has been read.
        SQLiteDatabase db = this.getReadableDatabase();

        StringBuilder buf = new StringBuilder();
        buf.append("select");
        buf.append(" ");
        buf.append(idColumn);
        buf.append(",");
        buf.append(shopNameColumn);
        buf.append(",");
        buf.append(addressColumn);
        buf.append(",");
        buf.append(latitudeColumn);
        buf.append(",");
        buf.append(longitudeColumn);
        buf.append(",");
        buf.append(companyNameColumn);
        buf.append(",");
        buf.append(categoryIdColumn);
        buf.append(",");
        buf.append(textExplainColumn);
        buf.append(",");
        buf.append(urlColumn);
        buf.append(",");
        buf.append(phoneNumberColumn);
        buf.append(",");
        buf.append(workTimeColumn);
        buf.append(",");
        buf.append(dayOffColumn);
        buf.append(",");
        buf.append(image1Column);
        buf.append(",");
        buf.append(image2Column);
        buf.append(",");
        buf.append(image3Column);
        buf.append(",");
        buf.append(image4Column);
        buf.append(",");
        buf.append(appIconColumn);
        buf.append(",");
        buf.append(appIdColumn);
        buf.append(",");
        buf.append(shopCodeColumn);
        buf.append(",");
        buf.append(keywordColumn);
        buf.append(",");
        buf.append(demoAppColumn);
        buf.append(" ");
        buf.append("from");
        buf.append(" ");
        buf.append("shops");
        buf.append(" ");

        // Stays null when there is no keyword, because the query then has no placeholders to bind.
        String[] args = null;

        // WHERE is only added when a keyword is given. Without one, every row is read and only the
        // category filter below narrows the result.
        if (keyword != null) {
            buf.append(" ");
            buf.append("where");
            buf.append(" ");
        }

        if (keyword != null) {

            // %を含むキーワードでは検索しない
            if (keyword.startsWith("%") || keyword.endsWith("%") || keyword.contains("%")) {
                // A keyword containing '%' returns at once with an empty list. Here `shops` is
                // given a new list object rather than cleared, so a list that a caller obtained
                // earlier from getShops keeps its old contents.
                shops = new ArrayList<>();
                return;
            }

            // キーワードはバインド引数として渡す
            String pattern = "%" + keyword + "%";
            // The five values bind to the five '?' placeholders in order. Four of them are the
            // '%keyword%' pattern, for shop_code, shop_name, address and keyword. The second is
            // the bare keyword, used for the exact shop_code match. For keyword "abc" the pattern
            // is "%abc%".
            args = new String[]{pattern, keyword, pattern, pattern, pattern};

            // shop codeはデモアカウントに関わらず表示
            buf.append("(");
            // The resulting clause is ((shop_code like P and not-demo) or shop_code like K) or
            // (shop_name like P and not-demo) or (address like P and not-demo) or (keyword like P
            // and not-demo). Here "not-demo" means demo_app is '0' or empty. Only an exact
            // shop-code match can return a demo row.
            buf.append("(shop_code like ?");
            buf.append(" and (" + demoAppColumn + " like '0' or " + demoAppColumn + " like '')" + ")");
            buf.append(" ");
            buf.append("or");
            buf.append(" ");
            buf.append("shop_code like ?");
            buf.append(")");
            buf.append(" ");
            buf.append("or");
            buf.append(" ");

            buf.append("(");
            buf.append("shop_name like ?");
            buf.append(" and (" + demoAppColumn + " like '0' or " + demoAppColumn + " like '')" + ")");
            buf.append(" ");
            buf.append("or");
            buf.append(" ");

            buf.append("(");
            buf.append("address like ?");
            buf.append(" and (" + demoAppColumn + " like '0' or " + demoAppColumn + " like '')" + ")");
            buf.append(" ");
            buf.append("or");
            buf.append(" ");

            buf.append("(");
            buf.append("keyword like ?");
            buf.append(" and (" + demoAppColumn + " like '0' or " + demoAppColumn + " like '')" + ")");
            buf.append(" ");
        }

        // 距離が近い順に並び替える
        buf.append("order by");
        buf.append(" ");
        // Orders by (lat-(x))²+(lng-(y))² in plain degrees. For example, a search at 35.0,139.4
        // and a row at 35.3,139.0 give 0.09+0.16=0.25. This ordering only matters when a LIMIT is
        // added, because it chooses which rows survive. The final order comes from the Java sort
        // below.
        buf.append("(((");
        buf.append(latitudeColumn);
        buf.append("-");
        buf.append("(");
        // The coordinate is wrapped in parentheses so that a negative value produces
        // "latitude-(-0.5)" rather than "latitude--0.5". In SQL, "--" would begin a comment.
        buf.append(selectLatitude);
        buf.append(")");
        buf.append(")");
        buf.append("*(");
        buf.append(latitudeColumn);
        buf.append("-");
        buf.append("(");
        buf.append(selectLatitude);
        buf.append(")");
        buf.append("))");
        buf.append("+");
        buf.append("((");
        buf.append(longitudeColumn);
        buf.append("-");
        buf.append("(");
        buf.append(selectLongitude);
        buf.append(")");
        buf.append(")");
        buf.append("*(");
        buf.append(longitudeColumn);
        buf.append("-");
        buf.append("(");
        buf.append(selectLongitude);
        buf.append(")");
        buf.append("))");
        buf.append(")");
        buf.append(" ");
        buf.append("asc");

        // 表示件数 0をlimitに指定すると全件データを返す
        if (limit > 0 && startLimit > 0) {
            buf.append(" ");
            buf.append("limit");
            buf.append(" ");
            // The LIMIT covers every page up to startLimit, not a single page. With limit 20 and
            // startLimit 3 it appends "limit 60". If either value is 0 or less, no LIMIT is
            // written and all matching rows come back.
            buf.append(limit * startLimit);
        }

        // args is null when there is no keyword, and the query then has no placeholders to bind.
        Cursor c = db.rawQuery(buf.toString(), args);

        // Earlier results are cleared in place, so the list object a caller holds from getShops
        // shows the new rows.
        if (shops.size() > 0) shops.clear();

        if (c != null && c.moveToFirst()) {
            do {
                // Each row becomes one new ShopInfo. The 21 column values are passed to its
                // methods by column name, so the order of columns in the SELECT does not matter
                // here.
                shops.add(new ShopInfo());

                shops.get(shops.size() - 1).C(c.getInt(c.getColumnIndex(this.idColumn)));
                shops.get(shops.size() - 1).N(c.getString(c.getColumnIndex(this.shopNameColumn)));
                shops.get(shops.size() - 1).v(c.getString(c.getColumnIndex(this.addressColumn)));
                shops.get(shops.size() - 1).J(c.getFloat(c.getColumnIndex(this.latitudeColumn)));
                shops.get(shops.size() - 1).K(c.getFloat(c.getColumnIndex(this.longitudeColumn)));
                shops.get(shops.size() - 1).y(c.getString(c.getColumnIndex(this.companyNameColumn)));
                shops.get(shops.size() - 1).D(c.getString(c.getColumnIndex(this.categoryIdColumn)));
                shops.get(shops.size() - 1).O(c.getString(c.getColumnIndex(this.textExplainColumn)));
                shops.get(shops.size() - 1).P(c.getString(c.getColumnIndex(this.urlColumn)));
                shops.get(shops.size() - 1).L(c.getString(c.getColumnIndex(this.phoneNumberColumn)));
                shops.get(shops.size() - 1).Q(c.getString(c.getColumnIndex(this.workTimeColumn)));
                shops.get(shops.size() - 1).A(c.getString(c.getColumnIndex(this.dayOffColumn)));
                shops.get(shops.size() - 1).E(c.getString(c.getColumnIndex(this.image1Column)));
                shops.get(shops.size() - 1).F(c.getString(c.getColumnIndex(this.image2Column)));
                shops.get(shops.size() - 1).G(c.getString(c.getColumnIndex(this.image3Column)));
                shops.get(shops.size() - 1).H(c.getString(c.getColumnIndex(this.image4Column)));
                shops.get(shops.size() - 1).w(c.getString(c.getColumnIndex(this.appIconColumn)));
                shops.get(shops.size() - 1).x(c.getInt(c.getColumnIndex(this.appIdColumn)));
                shops.get(shops.size() - 1).M(c.getString(c.getColumnIndex(this.shopCodeColumn)));
                shops.get(shops.size() - 1).I(c.getString(c.getColumnIndex(this.keywordColumn)));
                shops.get(shops.size() - 1).B(c.getString(c.getColumnIndex(this.demoAppColumn)));

            } while (c.moveToNext());
        }

        // The cursor and the database are closed before filtering, and everything after this point
        // works only on the in-memory list.
        if (c != null) c.close();
        db.close();

        // 検索キーからカテゴリを判断し絞り込みを行う
        if (categoryId != null) {

            ArrayList<ShopInfo> targetShops = new ArrayList<>();

            // categoryId holds the wanted IDs separated by "-". For example, "3-7" gives the
            // targets {"3","7"}. A null categoryId skips this filter and keeps every row.
            String[] targetIDArray = categoryId.split("-");
            List targetIDList = Arrays.asList(targetIDArray);

            for (ShopInfo shop: shops) {

                // split takes a regular expression, so '+' must be escaped. A value of "1+7"
                // splits into {"1","7"}, which matches target "7" in the example above.
                String[] categoryIDArray = shop.i().split("\\+");

                for (String categoryID: categoryIDArray) {
                    if (targetIDList.contains(categoryID)) {
                        targetShops.add(shop);
                        // break stops at the first matching ID, so a shop that matches several
                        // target IDs is still added only once.
                        break;
                    }
                }
            }

            // The list is cleared and refilled rather than replaced, so the shared list object
            // keeps its identity.
            shops.clear();
            shops.addAll(targetShops);
        }

        // 距離に寄って並べ替える
        Collections.sort(shops, new Comparator() {
            // Sorts the filtered shops by distance in metres from the search point to the
            // coordinates that n() and o() return. Collections.sort is stable, so shops at equal
            // distances keep the order the SQL gave them.
            @Override
            public int compare(Object o1, Object o2) {

                ShopInfo shop01 = (ShopInfo) o1;
                ShopInfo shop02 = (ShopInfo) o2;

                return compareByDistance(shop01, shop02);
            }

            public int compareByDistance(ShopInfo shop01, ShopInfo shop02) {
                int result = 0;

                float[] results01 = new float[1];
                float[] results02 = new float[1];

                // Location.distanceBetween writes the distance in metres into element 0 of the
                // results array, and that is why one-element arrays are used.
                Location.distanceBetween(selectLatitude, selectLongitude, shop01.n(), shop01.o(), results01);
                Location.distanceBetween(selectLatitude, selectLongitude, shop02.n(), shop02.o(), results02);

                float distance01 = results01[0];
                float distance02 = results02[0];

                // Returns 1 or -1 by distance and leaves 0 when the distances are equal.
                if (distance01 > distance02) result = 1;
                else if (distance01 < distance02) result = -1;

                return result;
            }
        });
    }

    /**
     * 全ての店舗一覧を取得する
     *
     * @param selectLatitude	位置情報緯度
     * @param selectLongitude	位置情報経度
     * @param keyword			キーワード
     * @param categoryId		カテゴリID
     */
    public void searchNearby(double selectLatitude, double selectLongitude, String keyword,
                             String categoryId) {

        // Passing 0 for both paging arguments suppresses LIMIT, so every matching shop is loaded.
        // Callers page through the result with getPage.
        this.queryShops(selectLatitude, selectLongitude, keyword, categoryId, 0, 0);
    }

    /**
     * アプリIDと店舗コードを指定して店舗情報を取得する
     *
     * @param adId   アプリID
     * @param shopId 店舗コード
     *
     * @return shopInfo;		店舗情報データ
     *
     */
    public ShopInfo getShop(int adId, String shopId) {

        // Looks up one shop by app ID and shop code. The method opens and closes its own database
        // connection and does not touch the shared list.
        SQLiteDatabase db = this.getReadableDatabase();

        StringBuilder buf = new StringBuilder();
        buf.append("select");
        buf.append(" ");
        buf.append(this.idColumn);
        buf.append(",");
        buf.append(this.shopNameColumn);
        buf.append(",");
        buf.append(this.addressColumn);
        buf.append(",");
        buf.append(this.latitudeColumn);
        buf.append(",");
        buf.append(this.longitudeColumn);
        buf.append(",");
        buf.append(this.companyNameColumn);
        buf.append(",");
        buf.append(this.categoryIdColumn);
        buf.append(",");
        buf.append(this.textExplainColumn);
        buf.append(",");
        buf.append(this.urlColumn);
        buf.append(",");
        buf.append(this.phoneNumberColumn);
        buf.append(",");
        buf.append(this.workTimeColumn);
        buf.append(",");
        buf.append(this.dayOffColumn);
        buf.append(",");
        buf.append(this.image1Column);
        buf.append(",");
        buf.append(this.image2Column);
        buf.append(",");
        buf.append(this.image3Column);
        buf.append(",");
        buf.append(this.image4Column);
        buf.append(",");
        buf.append(this.appIconColumn);
        buf.append(",");
        buf.append(this.appIdColumn);
        buf.append(",");
        buf.append(this.shopCodeColumn);
        buf.append(",");
        buf.append(this.keywordColumn);
        buf.append(",");
        buf.append(this.demoAppColumn);
        buf.append(" ");
        buf.append("from");
        buf.append(" ");
        buf.append("shops");
        buf.append(" ");
        buf.append(" ");
        buf.append("where");
        buf.append(" ");
        // adId is an int, so it is written straight into the SQL as a quoted literal, for example
        // app_id = '12'. SQLite applies the column's integer affinity to the text before comparing
        // it.
        buf.append(this.appIdColumn + " = '" + adId + "'");
        buf.append(" ");
        buf.append("and");
        buf.append(" ");
        buf.append(this.shopCodeColumn + " = ?");

        // The shop code is bound as an argument. String.valueOf turns a null code into the text
        // "null", which is then compared like any other code.
        Cursor c = db.rawQuery(buf.toString(), new String[]{String.valueOf(shopId)});

        // An empty ShopInfo is returned when no row matches, so callers never get null and must
        // check its contents instead.
        ShopInfo shopInfo = new ShopInfo();

        // Only the first matching row is read, and any further matches are ignored.
        if (c.moveToFirst()) {
            shopInfo.C(c.getInt(c.getColumnIndex(this.idColumn)));
            shopInfo.N(c.getString(c.getColumnIndex(this.shopNameColumn)));
            shopInfo.v(c.getString(c.getColumnIndex(this.addressColumn)));
            shopInfo.J(c.getFloat(c.getColumnIndex(this.latitudeColumn)));
            shopInfo.K(c.getFloat(c.getColumnIndex(this.longitudeColumn)));
            shopInfo.y(c.getString(c.getColumnIndex(this.companyNameColumn)));
            shopInfo.D(c.getString(c.getColumnIndex(this.categoryIdColumn)));
            shopInfo.O(c.getString(c.getColumnIndex(this.textExplainColumn)));
            shopInfo.P(c.getString(c.getColumnIndex(this.urlColumn)));
            shopInfo.L(c.getString(c.getColumnIndex(this.phoneNumberColumn)));
            shopInfo.Q(c.getString(c.getColumnIndex(this.workTimeColumn)));
            shopInfo.A(c.getString(c.getColumnIndex(this.dayOffColumn)));
            shopInfo.E(c.getString(c.getColumnIndex(this.image1Column)));
            shopInfo.F(c.getString(c.getColumnIndex(this.image2Column)));
            shopInfo.G(c.getString(c.getColumnIndex(this.image3Column)));
            shopInfo.H(c.getString(c.getColumnIndex(this.image4Column)));
            shopInfo.w(c.getString(c.getColumnIndex(this.appIconColumn)));
            shopInfo.x(c.getInt(c.getColumnIndex(this.appIdColumn)));
            shopInfo.M(c.getString(c.getColumnIndex(this.shopCodeColumn)));
            shopInfo.I(c.getString(c.getColumnIndex(this.keywordColumn)));
            shopInfo.B(c.getString(c.getColumnIndex(this.demoAppColumn)));

        }
        c.close();
        db.close();

        return shopInfo;
    }


    /**
     * 店舗コードを指定して店舗一覧を取得する
     *
     * @param shopCodes 店舗コード一覧
     *
     */
    public void loadShopsByCodes(ArrayList shopCodes) {

        // Loads the shops whose shop_code appears in the given list into the shared list,
        // replacing its previous contents.
        SQLiteDatabase db = this.getReadableDatabase();

        StringBuilder buf = new StringBuilder();
        buf.append("select");
        buf.append(" ");
        buf.append(this.idColumn);
        buf.append(",");
        buf.append(this.shopNameColumn);
        buf.append(",");
        buf.append(this.addressColumn);
        buf.append(",");
        buf.append(this.latitudeColumn);
        buf.append(",");
        buf.append(this.longitudeColumn);
        buf.append(",");
        buf.append(this.companyNameColumn);
        buf.append(",");
        buf.append(this.categoryIdColumn);
        buf.append(",");
        buf.append(this.textExplainColumn);
        buf.append(",");
        buf.append(this.urlColumn);
        buf.append(",");
        buf.append(this.phoneNumberColumn);
        buf.append(",");
        buf.append(this.workTimeColumn);
        buf.append(",");
        buf.append(this.dayOffColumn);
        buf.append(",");
        buf.append(this.image1Column);
        buf.append(",");
        buf.append(this.image2Column);
        buf.append(",");
        buf.append(this.image3Column);
        buf.append(",");
        buf.append(this.image4Column);
        buf.append(",");
        buf.append(this.appIconColumn);
        buf.append(",");
        buf.append(this.appIdColumn);
        buf.append(",");
        buf.append(this.shopCodeColumn);
        buf.append(",");
        buf.append(this.keywordColumn);
        buf.append(",");
        buf.append(demoAppColumn);
        buf.append(" ");
        buf.append("from");
        buf.append(" ");
        buf.append("shops");
        buf.append(" ");

        String[] args = null;

        // 店舗コードが指定されたら絞り込む
        if (shopCodes != null) {
            // A null or empty list adds no WHERE clause, so every shop in the table is loaded.
            if(shopCodes.size() > 0){
                buf.append(" ");
                buf.append("where");
                buf.append(" ");
                buf.append("shop_code in (");
                args = new String[shopCodes.size()];
                String code;
                for(int i=0; i<shopCodes.size(); i++){
                    // Each element is cast to String, so a list holding any other type throws
                    // ClassCastException here.
                    code = (String)shopCodes.get(i);
                    args[i] = code;
                    // One placeholder is written per code, separated by commas. Three codes
                    // produce "shop_code in (?,?,?)", bound in list order.
                    if( i == shopCodes.size()-1) buf.append("?");
                    else buf.append("?").append(",");
                }
                buf.append(")");
            }
        }

        // There is no ORDER BY, so rows come back in whatever order SQLite returns them. Unlike
        // queryShops, this method does not sort by distance afterwards.
        Cursor c = db.rawQuery(buf.toString(), args);

        // The list is cleared in place, as queryShops does, so references obtained from getShops
        // see the new rows.
        if (shops.size() > 0) shops.clear();

        if (c != null && c.moveToFirst()) {
            do {
                ShopInfo shopInfo = new ShopInfo();
                shopInfo.C(c.getInt(c.getColumnIndex(this.idColumn)));
                shopInfo.N(c.getString(c.getColumnIndex(this.shopNameColumn)));
                shopInfo.v(c.getString(c.getColumnIndex(this.addressColumn)));
                shopInfo.J(c.getFloat(c.getColumnIndex(this.latitudeColumn)));
                shopInfo.K(c.getFloat(c.getColumnIndex(this.longitudeColumn)));
                shopInfo.y(c.getString(c.getColumnIndex(this.companyNameColumn)));
                shopInfo.D(c.getString(c.getColumnIndex(this.categoryIdColumn)));
                shopInfo.O(c.getString(c.getColumnIndex(this.textExplainColumn)));
                shopInfo.P(c.getString(c.getColumnIndex(this.urlColumn)));
                shopInfo.L(c.getString(c.getColumnIndex(this.phoneNumberColumn)));
                shopInfo.Q(c.getString(c.getColumnIndex(this.workTimeColumn)));
                shopInfo.A(c.getString(c.getColumnIndex(this.dayOffColumn)));
                shopInfo.E(c.getString(c.getColumnIndex(this.image1Column)));
                shopInfo.F(c.getString(c.getColumnIndex(this.image2Column)));
                shopInfo.G(c.getString(c.getColumnIndex(this.image3Column)));
                shopInfo.H(c.getString(c.getColumnIndex(this.image4Column)));
                shopInfo.w(c.getString(c.getColumnIndex(this.appIconColumn)));
                shopInfo.x(c.getInt(c.getColumnIndex(this.appIdColumn)));
                shopInfo.M(c.getString(c.getColumnIndex(this.shopCodeColumn)));
                shopInfo.I(c.getString(c.getColumnIndex(this.keywordColumn)));
                shopInfo.B(c.getString(c.getColumnIndex(this.demoAppColumn)));

                shops.add(shopInfo);
            } while (c.moveToNext());
        }

        c.close();
        db.close();
    }

    // 指定ページまでの店舗一覧を取得する
    public ArrayList getPage(int numPage, int numListParPage) {
        // Returns the first numPage × numListParPage shops, stopping early when the list runs out.
        // Page 2 with 10 per page gives up to 20 items. A product of zero or less gives an empty
        // list.
        ArrayList arr = new ArrayList();
        int end = numPage * numListParPage;

        for (int i = 0; i < end; ++i) {
            // アイテムがなかったら
            if (i < this.shops.size()) arr.add((ShopInfo) this.shops.get(i));
            else break;
        }

        return arr;
    }

    // 店舗一覧を取得する
    public ArrayList getShops() {
        // Returns the internal list itself, not a copy. Later searches therefore change what the
        // caller holds, and changes the caller makes alter this object's results.
        return this.shops;
    }

    /**
     * デモアプリ以外の店舗情報の取得を行う
     *
     * @param selectLatitude		位置情報緯度
     * @param selectLongitude		位置情報経度
     * @param keyword				キーワード
     * @param categoryId			カテゴリID
     *
     */
    public void searchNearbyPaid(double selectLatitude, double selectLongitude,
                                 String keyword, String categoryId) {

        // データベースから全ての店舗を取得
        this.queryShops(selectLatitude, selectLongitude, keyword, categoryId, 0, 0);

        // Runs the full, unlimited search and then keeps only the shops whose g() value is "0" or
        // empty. This also removes demo rows that the exact shop_code match in queryShops lets
        // through.
        ArrayList<ShopInfo> targetShops = new ArrayList<>();

        // デモアプリ以外を抽出
        for (ShopInfo shop: shops) {

            // Both "0" and the empty string count as not-demo, matching the SQL filter in
            // queryShops.
            if (shop.g().equals("0") || shop.g().equals("")) {
                targetShops.add(shop);
            }
        }

        shops.clear();
        shops.addAll(targetShops);
    }


    // 店舗コードを指定して店舗一覧を取得する
    public void loadShops(ArrayList list) {

        // データをロードする
        this.loadShopsByCodes(list);
    }

    ////////////////////////////////////////////////
    // NOTE SQLiteOpenHelperのメソッド
    ////////////////////////////////////////////////

    /**
     * データベースの新規作成を行う（SQLiteOpenHelperのメソッドをオーバライドしている）
     *
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Any existing shops table is dropped first, so the new table always starts empty with the
        // current schema. onUpgrade also relies on this.
        String shopsql = "DROP TABLE IF EXISTS shops";
        db.execSQL(shopsql);

        // Creates 21 columns in the same set that the SELECT statements read. The id column is the
        // integer primary key, latitude and longitude are FLOAT, and app_id is an integer.
        String sql =
                "CREATE TABLE " + "shops" +
                        " (" + idColumn 						+ " integer primary key, " +
                        shopNameColumn 					+ " TEXT, " +
                        addressColumn 					+ " TEXT, " +
                        latitudeColumn 					+ " FLOAT, " +
                        longitudeColumn 				+ " FLOAT, " +
                        companyNameColumn 				+ " TEXT, " +
                        categoryIdColumn 				+ " TEXT, " +
                        textExplainColumn 				+ " TEXT, " +
                        urlColumn 						+ " TEXT, " +
                        phoneNumberColumn 				+ " TEXT, " +
                        workTimeColumn 					+ " TEXT, " +
                        dayOffColumn 					+ " TEXT, " +
                        image1Column 					+ " TEXT, " +
                        image2Column 					+ " TEXT," +
                        image3Column 					+ " TEXT, " +
                        image4Column 					+ " TEXT, " +
                        appIconColumn 					+ " TEXT, " +
                        appIdColumn 					+ " integer, " +
                        shopCodeColumn 					+ " TEXT, " +
                        keywordColumn 					+ " TEXT, " +
                        demoAppColumn                   + " TEXT" +
                        ")";


        db.execSQL(sql);
    }

    /**
     * データベースの更新を行う（SQLiteOpenHelperのメソッドをオーバライドしている）
     *
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // バージョン4への更新ではテーブルを作り直さない
        if( newVersion == 4 ){
            // An upgrade to version 4 only adds the demo_app column, defaulting to '0', and keeps
            // the existing rows. Without that default, old rows would hold null in demo_app and
            // fail both the '0' and empty checks.
            db.execSQL("alter table shops add column " + demoAppColumn + " text default '0'");
            return;
        }

        // Any other target version drops the table and rebuilds it through onCreate, which
        // discards every stored shop.
        try {
            String sql = "DROP TABLE IF EXISTS shops";
            db.execSQL(sql);
            onCreate(db);
        } catch (SQLiteException e) {
            // An SQLiteException during the rebuild is logged rather than rethrown, so the upgrade
            // goes on even if the table was not recreated.
            SentryLogcatAdapter.e("RenneNiaDatabaseManager", "JSONException occurred:", e);
        }
    }

}
