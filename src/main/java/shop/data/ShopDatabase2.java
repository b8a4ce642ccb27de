/*
 * Keeps a local SQLite table of shop records and turns its rows into ShopInfo objects. The query
 * methods (queryNearby and its two public wrappers, and queryByShopCodes) fill one shared results
 * list, which callers then read through getResults or takeFirst. Each query therefore replaces
 * what the previous one left, and a read must follow the query that filled the list. queryNearby
 * builds its SQL from a keyword and the caller's coordinates, filters by category in memory, then
 * re-sorts by real distance. insertShop, updateShop, hasShop and findShop work on single rows, and
 * every method opens and closes the database itself.
 */
package shop.data;

import android.content.ContentValues;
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
 * SQLiteOpenHelper opens the database named shop_db at DB_VERSION, calling onCreate when the file
 * has no table yet and onUpgrade when its stored version is lower.
 */
public class ShopDatabase2 extends SQLiteOpenHelper {
    private static final String TABLE_NAME = "shops";
    /**
     * onUpgrade passes newVersion equal to this value, and only 4 takes the add-column path; any
     * other value makes onUpgrade drop and rebuild the table.
     */
    private static int DB_VERSION=4;

    /**
     * These names feed the SELECT lists, ContentValues keys and cursor lookups below. findShop and
     * the LIKE clauses in queryNearby spell several of the same names literally, so a rename has
     * to reach those strings too.
     */
    private String idColumn="id";
    private String shopNameColumn="shop_name";

    /**
     * Holds the ShopInfo objects from the most recent query. Most paths clear and refill this same
     * list in place, so a list obtained from getResults sees later queries.
     */
    private ArrayList results = new ArrayList();

    private Context context;
    /**
     * Refers to the same object as context, set by the cast in the constructor.
     */
    RootActivityImpl activity;

    /**
     * The context must be a RootActivityImpl, or this cast throws. The activity is kept in the
     * activity field.
     */
    public ShopDatabase2(Context context) {
        super(context,  "shop_db", null, DB_VERSION);
        this.context = context;

        activity=(RootActivityImpl)context;
    }

    private String addressColumn="address";
    private String latitudeColumn="latitude";
    private String longitudeColumn="longitude";

    private String companyNameColumn="company_name";
    private String categoryIdColumn="id_category";
    private String textExplainColumn="text_explain";
    private String urlColumn="url";
    private String phoneNumberColumn="phone_number";
    private String workTimeColumn="work_time";
    private String dayOffColumn="day_off";
    private String image1Column="image1";
    private String image2Column="image2";
    private String image3Column="image3";
    private String image4Column="image4";
    private String appIconColumn="app_icon";
    private String appIdColumn="app_id";
    private String shopCodeColumn="shop_code";
    private String keywordColumn="keyword";
    /**
     * demo_app is "0" or empty for ordinary shops. The keyword clauses in queryNearby and the
     * filter in queryNearbyVisible treat any other value as a demo entry.
     */
    private String demoAppColumn = "demo_app";

    /**
     * Fills results with shops ordered nearest first to (lat, lon), optionally narrowed by keyword
     * and category. page and pagesize only cap how many rows SQL returns (page*pagesize), and both
     * callers here pass 0, so no cap applies. The final sort uses real distances, so the list ends
     * in ascending metres whatever order SQL produced.
     */
    private void queryNearby(double lat,double lon,String keyword,String categories,int page,int pagesize) {



        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();
        // The cursor loop reads each column by name, so adding a column needs both an entry here
        // and a setter call there.
        sb.append("select" + " ");
        sb.append(idColumn + ",");
        sb.append(shopNameColumn + ",");
        sb.append(addressColumn + ",");
        sb.append(latitudeColumn + ",");
        sb.append(longitudeColumn + ",");

        sb.append(companyNameColumn + ",");
        sb.append(categoryIdColumn + ",");
        sb.append(textExplainColumn + ",");
        sb.append(urlColumn + ",");
        sb.append(phoneNumberColumn + ",");
        sb.append(workTimeColumn + ",");
        sb.append(dayOffColumn + ",");
        sb.append(image1Column + ",");
        sb.append(image2Column + ",");
        sb.append(image3Column + ",");
        sb.append(image4Column + ",");
        sb.append(appIconColumn + ",");
        sb.append(appIdColumn + ",");
        sb.append(shopCodeColumn + ",");
        sb.append(keywordColumn + ",");
        sb.append(demoAppColumn);

        sb.append(" ");
        sb.append("from");
        sb.append(" ");
        sb.append(TABLE_NAME);
        sb.append(" ");

        // WHERE is added only when a keyword will follow. Without a keyword the query goes
        // straight to ORDER BY and returns every row.
        if(keyword!=null) {
            sb.append(" ");
            sb.append("where");
            sb.append(" ");

        }

        // This return assigns a new empty list instead of clearing the old one. A list obtained
        // earlier from getResults therefore keeps its previous contents.
        if(keyword!=null) {
            if(keyword.startsWith("%") || keyword.endsWith("%") || keyword.contains("%")) {
                //検索キーワードには”%"の文字は禁止　LIKE文、特殊文字に利用の為
                results = new ArrayList();
                return;
            }

            // Four alternatives are ORed together: partial matches on shop_code, shop_name,
            // address and keyword, each limited to non-demo rows. A fifth, an exact shop_code
            // match, is not limited by demo_app. For keyword "ab" the bound values are "%ab%",
            // "ab", "%ab%", "%ab%", "%ab%". rawQuery binds by position, so each add must stay in
            // step with its placeholder.
            sb.append("((shop_code like ?");
            selectionArgs.add("%" + keyword + "%");
            sb.append(" and (" + demoAppColumn + " like '0' or " + demoAppColumn + " like '')" + ")");
            sb.append(" ");
            sb.append("or " + shopCodeColumn + " like ?");
            selectionArgs.add(keyword);
            sb.append(") ");
            sb.append("or (shop_name like ?");
            selectionArgs.add("%" + keyword + "%");
            sb.append(" and (" + demoAppColumn + " like '0' or " + demoAppColumn + " like '')" + ")");
            sb.append(" ");
            sb.append("or (address like ?");
            selectionArgs.add("%" + keyword + "%");
            sb.append(" and (" + demoAppColumn + " like '0' or " + demoAppColumn + " like '')" + ")");
            sb.append(" ");
            sb.append("or (keyword like ?");
            selectionArgs.add("%" + keyword + "%");
            sb.append(" and (" + demoAppColumn + " like '0' or " + demoAppColumn + " like '')" + ")");
            sb.append(" ");
        }

        // Orders by squared difference in degrees, (latitude-lat)^2 + (longitude-lon)^2, using
        // only subtraction and multiplication. For lat 35.0 and lon 139.0, a shop at 35.01, 139.02
        // scores 0.0001 + 0.0004 = 0.0005. The coordinates go in as literals, each wrapped in
        // parentheses, so a negative value such as -33.8 yields latitude-(-33.8).
        sb.append("order by ((");
        sb.append("(" + latitudeColumn + "-");
        sb.append("(");
        sb.append(lat);
        sb.append(")");
        sb.append(")");
        sb.append("*");
        sb.append("(" + latitudeColumn + "-");
        sb.append("(");
        sb.append(lat);
        sb.append(")");
        sb.append(")");
        sb.append(")" + "+" + "(");
        sb.append("(" + longitudeColumn + "-");
        sb.append("(");
        sb.append(lon);
        sb.append(")");
        sb.append(")");
        sb.append("*");
        sb.append("(" + longitudeColumn + "-");
        sb.append("(");
        sb.append(lon);
        sb.append(")");
        sb.append(")");
        sb.append(")");
        sb.append(")");
        sb.append(" ");
        sb.append("asc");

        // With page 2 and pagesize 20 the query keeps the 40 nearest rows by the degree measure. A
        // zero or negative value in either argument leaves the result uncapped.
        if(page>0 && pagesize>0) {
            sb.append(" ");
            sb.append("limit");
            sb.append(" ");
            sb.append(page*pagesize);
        }

        // With no keyword selectionArgs is empty, which matches a query that has no placeholders.
        Cursor cursor = db.rawQuery(sb.toString(), selectionArgs.toArray(new String[0]));

        // Cleared in place, and only after rawQuery has returned, so a query that throws leaves
        // the previous results untouched.
        if(results.size()>0) {
            results.clear();
        }

        if (cursor != null && cursor.moveToFirst()){
            do {
                // Each row appends a fresh ShopInfo, and the setters below reach it as the last
                // element of results.
                results.add(new ShopInfo());

                ((ShopInfo) results.get(results.size() - 1)).setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));

                ((ShopInfo) results.get(results.size() - 1)).setCompany(cursor.getString(cursor.getColumnIndex(companyNameColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setCategoryIds(cursor.getString(cursor.getColumnIndex(categoryIdColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setRemarks(cursor.getString(cursor.getColumnIndex(textExplainColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setPhone(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setBusinessTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setImageUrl1(cursor.getString(cursor.getColumnIndex(image1Column)));
                ((ShopInfo) results.get(results.size() - 1)).setImageUrl2(cursor.getString(cursor.getColumnIndex(image2Column)));
                ((ShopInfo) results.get(results.size() - 1)).setImageUrl3(cursor.getString(cursor.getColumnIndex(image3Column)));
                ((ShopInfo) results.get(results.size() - 1)).setImageUrl4(cursor.getString(cursor.getColumnIndex(image4Column)));
                ((ShopInfo) results.get(results.size() - 1)).setImageUrl(cursor.getString(cursor.getColumnIndex(appIconColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));
                ((ShopInfo) results.get(results.size() - 1)).setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));

            } while (cursor.moveToNext());
        }

        // After the cursor and the database close, every later step works only on the in-memory
        // list.
        if(cursor!=null){
            cursor.close();
        }
        db.close();


        // categories is a '-' separated list, and each shop stores its ids joined by '+'. A shop
        // is kept when any one of its ids appears in the list. For categories "3-7", a shop with
        // "1+7" is kept and one with "2+4" is dropped. Matching is exact string equality, so "07"
        // does not match "7".
        if(categories!=null) {
            ArrayList narrowresults = new ArrayList();
            List catlist = Arrays.asList(categories.split("-"));

            for(ShopInfo shop:(ArrayList<ShopInfo>) results) {
                // The plus sign is escaped because String.split takes a regular expression, where
                // a bare + would be a quantifier.
                String[] catcomps = shop.getCategoryIds().split("\\+");
                // The labelled break stops at the first matching id, so a shop is added at most
                // once even when several of its ids match.
                FILTER_BREAK:
                for(String catcomp:catcomps) {
                    if(catlist.contains(catcomp)) {
                        narrowresults.add(shop);
                        break FILTER_BREAK;
                    }
                }
            }
            // Copies the kept shops back into the same list object rather than replacing the
            // field, so existing getResults references stay current.
            results.clear();
            results.addAll(narrowresults);
        }

        // Re-sorts with Location.distanceBetween, which writes the distance in metres into index 0
        // of each array. The final order follows distance over the earth's surface rather than the
        // squared-degree measure used in SQL. Equal distances compare as 0, and Collections.sort
        // is stable, so such shops keep their SQL order.
        Collections.sort(results, new Comparator<ShopInfo>() {
            @Override
            public int compare(ShopInfo s1, ShopInfo s2) {
                float[] result1 = new float[1];
                float[] result2 = new float[1];

                Location.distanceBetween(lat, lon, s1.getLatitude(), s1.getLongitude(), result1);
                Location.distanceBetween(lat, lon, s2.getLatitude(), s2.getLongitude(), result2);

                if(result1[0]>result2[0]) {
                    return 1;
                }else if(result1[0]<result2[0]) {
                    return -1;
                }else {
                    return 0;
                }
            }
        });

    }

    /**
     * Runs the uncapped nearby query, then removes every shop whose demo_app is neither "0" nor
     * empty. Unlike the keyword clauses, this filter applies even when keyword is null, and it
     * also drops demo rows reached through an exact shop_code match.
     */
    public void queryNearbyVisible(double lat,double lon,String keyword,String categories){
        queryNearby(lat,lon,keyword,categories,0,0);

        List visibleList=new ArrayList();
        for(ShopInfo shop: (ArrayList<ShopInfo>) results){
            String demoFlag=shop.getDemoApp();
            if(!demoFlag.equals("0") && !demoFlag.equals("")){
                //0 又は 空白 以外はデモアプリなので除く
                continue;
            }
            visibleList.add(shop);
        }

        // Refills the same list object so earlier getResults references see the filtered shops.
        results.clear();
        results.addAll(visibleList);
    }

    /**
     * Behaves as queryByShopCodes, including loading every row when the list is null or empty.
     */
    public void loadByShopCodes(ArrayList shopCodes) {

        //引数である店舗コードリストからshopテーブルデータを取得しresultsに格納する
        queryByShopCodes(shopCodes);

    }

    //デモアプリも含めて取得
    public void queryNearbyAll(double lat,double lon,String keyword,String categories){
        // Passes page 0, so no LIMIT is added. With a null keyword, demo rows stay in results.
        // With a keyword, the SQL clauses still exclude demo rows except on an exact shop_code
        // match.
        queryNearby(lat,lon,keyword,categories,0,0);
    }

    /**
     * Overwrites every column except id on the row whose id equals s.getId(). Returns the count
     * SQLite reports as changed: 0 when no such id exists, and at most 1 because id is the primary
     * key.
     */
    public int updateShop(ShopInfo s) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(shopNameColumn, s.getName());
        values.put(addressColumn, s.getAddress());
        values.put(latitudeColumn, s.getLatitude());
        values.put(longitudeColumn, s.getLongitude());

        values.put(companyNameColumn, s.getCompany());
        values.put(categoryIdColumn, s.getCategoryIds());
        values.put(textExplainColumn, s.getRemarks());
        values.put(urlColumn, s.getUrl());
        values.put(phoneNumberColumn, s.getPhone());
        values.put(workTimeColumn, s.getBusinessTime());
        values.put(dayOffColumn, s.getDayOff());
        values.put(image1Column, s.getImageUrl1());
        values.put(image2Column, s.getImageUrl2());
        values.put(image3Column, s.getImageUrl3());
        values.put(image4Column, s.getImageUrl4());
        values.put(appIconColumn, s.getImageUrl());
        values.put(appIdColumn, s.getAppId());
        values.put(shopCodeColumn, s.getShopCode());
        values.put(keywordColumn, s.getKeyword());
        values.put(demoAppColumn, s.getDemoApp());

        int result = db.update(TABLE_NAME, values, idColumn + "=?", new String[]{ String.valueOf(s.getId())});
        db.close();
        return result;
    }

    /**
     * Writes s as a new row with s.getId() as the primary key. If that id already exists,
     * SQLiteDatabase.insert rejects the row and returns -1 without throwing, leaving the table
     * unchanged. hasShop can tell beforehand whether updateShop or insertShop applies.
     */
    public void insertShop(ShopInfo s) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(idColumn, s.getId());
        values.put(shopNameColumn, s.getName());
        values.put(addressColumn, s.getAddress());
        values.put(latitudeColumn, s.getLatitude());
        values.put(longitudeColumn, s.getLongitude());

        values.put(companyNameColumn, s.getCompany());
        values.put(categoryIdColumn, s.getCategoryIds());
        values.put(textExplainColumn, s.getRemarks());
        values.put(urlColumn, s.getUrl());
        values.put(phoneNumberColumn, s.getPhone());
        values.put(workTimeColumn, s.getBusinessTime());
        values.put(dayOffColumn, s.getDayOff());
        values.put(image1Column, s.getImageUrl1());
        values.put(image2Column, s.getImageUrl2());
        values.put(image3Column, s.getImageUrl3());
        values.put(image4Column, s.getImageUrl4());
        values.put(appIconColumn, s.getImageUrl());
        values.put(appIdColumn, s.getAppId());
        values.put(shopCodeColumn, s.getShopCode());
        values.put(keywordColumn, s.getKeyword());
        values.put(demoAppColumn, s.getDemoApp());

        db.insert(TABLE_NAME, null, values);
        db.close();
    }


    /**
     * Returns true when the cursor has at least one row, that is, when a row with this id exists.
     */
    public boolean hasShop(int shopId) {
        boolean ret = false;

        SQLiteDatabase db = getReadableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + idColumn + "='" + shopId + "'";

        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            ret = true; // ID that already exists is set
        }
        db.close();
        c.close();

        return ret;
    }
    /**
     * Looks up one row by app_id and shop_code and copies it into a ShopInfo. When nothing
     * matches, it still returns a new ShopInfo on which no setter was called, never null. If
     * several rows match, only the first is copied.
     */
    public ShopInfo findShop(int appId,String myShopCode) {
        //指定されたアプリIDと店舗コードの店舗を検索し返す
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("select id,shop_name,address,latitude,longitude,company_name,");
        sb.append("id_category");
        sb.append(",");
        sb.append("text_explain,url,phone_number,work_time,day_off,");
        sb.append("image1,image2,image3,image4,app_icon,app_id,shop_code,keyword,demo_app");
        sb.append(" ");
        sb.append("from");
        sb.append(" ");
        sb.append(TABLE_NAME);
        sb.append(" ");
        sb.append(" where app_id = ?");
        sb.append(" and shop_code = ?");

        // String.valueOf turns a null myShopCode into the text "null", so a null code is compared
        // as that four-letter string.
        Cursor cursor = db.rawQuery(sb.toString(), new String[]{ String.valueOf(appId), String.valueOf(myShopCode)});

        ShopInfo shop=new ShopInfo();

        if (cursor.moveToFirst()){
            shop.setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
            shop.setName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));
            shop.setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));
            shop.setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));
            shop.setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));

            shop.setCompany(cursor.getString(cursor.getColumnIndex(companyNameColumn)));
            shop.setCategoryIds(cursor.getString(cursor.getColumnIndex(categoryIdColumn)));
            shop.setRemarks(cursor.getString(cursor.getColumnIndex(textExplainColumn)));
            shop.setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));
            shop.setPhone(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));
            shop.setBusinessTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));
            shop.setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));
            shop.setImageUrl1(cursor.getString(cursor.getColumnIndex(image1Column)));
            shop.setImageUrl2(cursor.getString(cursor.getColumnIndex(image2Column)));
            shop.setImageUrl3(cursor.getString(cursor.getColumnIndex(image3Column)));
            shop.setImageUrl4(cursor.getString(cursor.getColumnIndex(image4Column)));
            shop.setImageUrl(cursor.getString(cursor.getColumnIndex(appIconColumn)));
            shop.setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));
            shop.setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));
            shop.setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));
            shop.setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));
        }

        cursor.close();
        db.close();

        return shop;
    }

    /**
     * Replaces results with the rows whose shop_code is in shopCodes, in whatever order SQLite
     * returns them, since there is no ORDER BY. A null or empty list adds no WHERE clause, so
     * every row is loaded. Each element must be a String, or the cast throws ClassCastException.
     */
    public void queryByShopCodes(ArrayList shopCodes) {
        //店舗コードリストで指定される店舗を取り出す

        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("select" + " ");
        sb.append(idColumn + ",");
        sb.append(shopNameColumn + ",");
        sb.append(addressColumn + ",");
        sb.append(latitudeColumn + ",");
        sb.append(longitudeColumn + ",");

        sb.append(companyNameColumn + ",");
        sb.append(categoryIdColumn + ",");
        sb.append(textExplainColumn + ",");
        sb.append(urlColumn + ",");
        sb.append(phoneNumberColumn + ",");
        sb.append(workTimeColumn + ",");
        sb.append(dayOffColumn + ",");
        sb.append(image1Column + ",");
        sb.append(image2Column + ",");
        sb.append(image3Column + ",");
        sb.append(image4Column + ",");
        sb.append(appIconColumn + ",");
        sb.append(appIdColumn + ",");
        sb.append(shopCodeColumn + ",");
        sb.append(keywordColumn + ",");
        sb.append(demoAppColumn);

        sb.append(" ");
        sb.append("from");
        sb.append(" ");
        sb.append(TABLE_NAME);
        sb.append(" ");

        List<String> selectionArgs = new ArrayList<>();

        if (shopCodes != null && shopCodes.size() > 0) {

            sb.append(" ");
            sb.append("where");
            sb.append(" ");
            sb.append(shopCodeColumn);
            sb.append(" in (");

            // Emits one placeholder per code, separated by commas. For ["A1", "B2"] the clause is
            // shop_code in (?,?), with A1 and B2 bound in that order. A repeated code just repeats
            // a placeholder, and each matching row still comes back once.
            for (int i = 0; i < shopCodes.size(); i++) {
                String shopCode = (String)shopCodes.get(i) ;
                selectionArgs.add(shopCode);
                if(i == shopCodes.size() -1 ) {
                    sb.append("?");
                }else {
                    sb.append("?");
                    sb.append(",");
                }

            }

            sb.append(")");
        }

        Cursor cursor = db.rawQuery(sb.toString(), selectionArgs.toArray(new String[0]));

        // Cleared in place only after the query has run, so a query that throws leaves the
        // previous results untouched.
        if(results.size()>0) {
            results.clear();
        }

        if (cursor != null && cursor.moveToFirst()){
            do {
                ShopInfo shop = new ShopInfo();

                shop.setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
                shop.setName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));
                shop.setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));
                shop.setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));
                shop.setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));

                shop.setCompany(cursor.getString(cursor.getColumnIndex(companyNameColumn)));
                shop.setCategoryIds(cursor.getString(cursor.getColumnIndex(categoryIdColumn)));
                shop.setRemarks(cursor.getString(cursor.getColumnIndex(textExplainColumn)));
                shop.setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));
                shop.setPhone(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));
                shop.setBusinessTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));
                shop.setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));
                shop.setImageUrl1(cursor.getString(cursor.getColumnIndex(image1Column)));
                shop.setImageUrl2(cursor.getString(cursor.getColumnIndex(image2Column)));
                shop.setImageUrl3(cursor.getString(cursor.getColumnIndex(image3Column)));
                shop.setImageUrl4(cursor.getString(cursor.getColumnIndex(image4Column)));
                shop.setImageUrl(cursor.getString(cursor.getColumnIndex(appIconColumn)));
                shop.setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));
                shop.setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));
                shop.setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));
                shop.setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));

                results.add(shop);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
    }

    /**
     * Returns a new list holding at most the first page*pagesize entries of results. Page 2 and
     * pagesize 10 give up to 20 entries, and a zero or negative product gives an empty list. The
     * list is new, but its ShopInfo objects are the same ones held in results.
     */
    public ArrayList takeFirst(int page,int pagesize) {
        ArrayList retresults = new ArrayList();

        for (int i = 0; i < pagesize * page && i < results.size(); i++) {
            retresults.add((ShopInfo) results.get(i));
        }

        return retresults;
    }

    /**
     * Returns the field itself, not a copy. Queries that clear and refill in place change what the
     * caller holds, while the keyword '%' path in queryNearby swaps in a new list the caller does
     * not see.
     */
    public ArrayList getResults() {
        return results;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first means onCreate, when called from onUpgrade, always builds the table from
        // empty, whether or not the table already exists.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME); // drop table

        // create table
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE");
        sb.append(" ");
        sb.append(TABLE_NAME);
        sb.append(" (");
        // Column order here does not matter to the reads, which look each column up by name
        // through getColumnIndex. In SQLite an integer primary key is an alias for the rowid.
        sb.append(idColumn + " integer primary key, ");
        sb.append(shopNameColumn + " TEXT, ");
        sb.append(addressColumn + " TEXT, ");
        sb.append(latitudeColumn + " FLOAT, ");
        sb.append(longitudeColumn + " FLOAT, ");

        sb.append(companyNameColumn + " TEXT, ");
        sb.append(categoryIdColumn + " TEXT, ");
        sb.append(textExplainColumn + " TEXT, ");
        sb.append(urlColumn + " TEXT, ");
        sb.append(phoneNumberColumn + " TEXT, ");
        sb.append(workTimeColumn + " TEXT, ");
        sb.append(dayOffColumn + " TEXT, ");
        sb.append(image1Column + " TEXT, ");
        sb.append(image2Column + " TEXT,");
        sb.append(image3Column + " TEXT, ");
        sb.append(image4Column + " TEXT, ");
        sb.append(appIconColumn + " TEXT, ");
        sb.append(appIdColumn + " integer, ");
        sb.append(shopCodeColumn + " TEXT, ");
        sb.append(keywordColumn + " TEXT, ");
        // Here demo_app gets no default, while the version-4 upgrade path gives it default '0'.
        // insertShop always sets the column explicitly either way.
        sb.append(demoAppColumn + " TEXT");

        sb.append(")");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {

            // Going to version 4 only adds demo_app, defaulting to '0', and keeps the existing
            // rows. Any other target version drops and recreates the table, losing
            // its rows.
            if (newVersion == 4) {
                //addColumn
                db.execSQL("alter table " + TABLE_NAME + " add column " + demoAppColumn +" text default '0'");
            } else {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
            }
        } catch (
                SQLiteException e) {
            // SQLiteException is logged through the Sentry logcat adapter and not rethrown, so
            // onUpgrade returns normally and opening the database carries on.
            SentryLogcatAdapter.e("FensaNorDatabaseManager", "SQLiteException occurred:", e);
        }
    }
}
