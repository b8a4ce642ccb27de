/*
 * Turns parsed XML records into NewsItem objects, then filters, dates, splits and sorts them for
 * display. XmlHandler drives the two callbacks: each element start under root appends a new item,
 * and each value under root fills the most recent one. The post-parse steps depend on order.
 * sortLists needs displayDate and displayHour, and computeDisplayDates fills these only for items
 * still in newsList, so it must run before splitFavoriteItems moves items out. The filter, split
 * and sort steps replace the list objects rather than editing them in place, and the old instances
 * are cleared.
 */
package app.settings;

import app.xml.XmlHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import jp.gartador.rakuen.common.method.CommonMethod;

public class ShopNewsDataParser extends XmlHandler {
    /**
     * One news record. Reference fields start as null and ints as 0, except in three cases. The
     * audience fields default to empty strings, which filterNewsList reads as no restriction.
     * target and targetUrl also default to empty. usersNewsId stays -1 when absent.
     */
    public class NewsItem {
        public int id;
        private String title;
        private boolean deleted;
        private int imageId;
        private int imageId2;
        private int imageId3;
        private int imageId4;
        /**
         * A non-empty set marks the item as favorite-shop news for splitFavoriteItems.
         */
        private Set favoriteShopIds;
        private String content;
        /**
         * Date parts kept as raw strings, taken from reserve_* elements or back-filled from
         * created_* elements. They are neither padded nor validated here.
         */
        private String reserveYear;
        private String reserveMonth;
        private String reserveDay;
        private String reserveHour;
        private String createdAt;
        /**
         * Set only by computeReserveTimes.
         */
        private Date parsedCreated;
        private String displayHour;
        /**
         * Year-first date string used as the primary sort key; displayHour is the secondary key.
         */
        private String displayDate;
        private String displayDateLocalized;
        private int total;
        private String target = "";
        private String targetUrl = "";
        private String age = "";
        private String gender = "";
        private String userParam1 = "";
        private String userParam2 = "";
        private int usersNewsId = -1;
        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getTargetUrl() {
            return targetUrl;
        }

        public String getTarget() {
            return target;
        }

        public String getReserveYear() {
            return reserveYear;
        }

        public String getReserveMonth() {
            return reserveMonth;
        }

        public String getReserveDay() {
            return reserveDay;
        }

        public String getDisplayDateLocalized() {
            return displayDateLocalized;
        }

        public String getDisplayHour() {
            return displayHour;
        }

        public String getDisplayDate() {
            return displayDate;
        }

        public int getId() {
            return id;
        }

        public int getTopImageId() {
            return imageId;
        }

        public int getSecondImageId() {
            return imageId2;
        }

        public int getThirdImageId() {
            return imageId3;
        }

        public int getFourthImageId() {
            return imageId4;
        }

        public int getTotal() {
            return total;
        }
    }

    private int pageNumber;
    private String tag = "ShopNewsDataList";
    /**
     * Becomes true when any reserve_date lacks a hyphen, and gates filterNewsList. Neither reset
     * nor release sets it back to false.
     */
    private boolean hasDateOnlyReserve = false;
    private ArrayList<NewsItem> newsList = new ArrayList<>();
    private ArrayList<NewsItem> favoriteNewsList = new ArrayList<>();

    @Override
    protected void onElementValue(String parentKey, String keyString, String valueString) {

        // With no item started yet, values are ignored.
        if (parentKey.equals("root")) {

            if(newsList.size() <= 0){
                return;
            }
            NewsItem newsItem = newsList.get(newsList.size() - 1);

            if(keyString.equals("id")){
                // Integer.valueOf throws NumberFormatException on empty or non-numeric text, and
                // the same holds for the other numeric fields.
                newsItem.id = Integer.valueOf(valueString);
            }
            else if(keyString.equals("title")){
                newsItem.title = valueString;
            }
            else if(keyString.equals("delete_flag")){
                newsItem.deleted = valueString.equals("1");
            }
            else if(keyString.equals("image_id")){
                newsItem.imageId = Integer.valueOf(valueString);
            }
            else if(keyString.equals("image_id2")){
                newsItem.imageId2 = Integer.valueOf(valueString);
            }
            else if(keyString.equals("image_id3")){
                newsItem.imageId3 = Integer.valueOf(valueString);
            }
            else if(keyString.equals("image_id4")){
                newsItem.imageId4 = Integer.valueOf(valueString);
            }
            else if(keyString.equals("favorite_shops_id")){

                // A comma list becomes a set, so duplicates collapse: "3,5,3" gives {"3","5"}.
                // Spaces are kept, so "3, 5" gives "3" and " 5". Any other value, empty included,
                // becomes a one-element set.
                if(valueString != null && valueString.contains(",")){
                    String[] favIds = valueString.split(",");

                    newsItem.favoriteShopIds = new HashSet<>(Arrays.asList(favIds));
                }
                else {

                    newsItem.favoriteShopIds = new HashSet<>(); // clear old favorite ids
                    newsItem.favoriteShopIds.add(valueString);
                }
            }
            else if(keyString.equals("content")){
                newsItem.content = valueString;
            }
            else if(keyString.equals("gender")){
                newsItem.gender = valueString;
            }
            else if(keyString.equals("age")){
                newsItem.age = valueString;
            }
            else if(keyString.equals("users_property_param1")){
                newsItem.userParam1 = valueString;
            }
            else if(keyString.equals("users_property_param2")){
                newsItem.userParam2 = valueString;
            }
            else if(keyString.equals("reserve_year")){
                newsItem.reserveYear = valueString;
            }
            else if(keyString.equals("reserve_month")){
                newsItem.reserveMonth = valueString;
            }
            else if (keyString.equals("reserve_date")){
                // A full timestamp in yyyy-MM-dd HH:mm:ss form is reformatted as yyyy/MM/dd/HH and
                // split on slashes, which fills all four parts zero-padded. For example, a time of
                // 09:30:00 yields hour "09".
                if(valueString.contains("-")){
                    Date reserveTime = CommonMethod.parseDate(valueString, "yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH");
                    String[] reserveTimeStr = sdf.format(reserveTime).split("/");
                    newsItem.reserveYear = reserveTimeStr[0];
                    newsItem.reserveMonth = reserveTimeStr[1];
                    newsItem.reserveDay = reserveTimeStr[2];
                    newsItem.reserveHour = reserveTimeStr[3];
                }
                else {

                    // Any other text is stored as the day alone and turns on filtering.
                    hasDateOnlyReserve = true;
                    newsItem.reserveDay = valueString;
                }

            }
            else if(keyString.equals("reserve_hour")){

                // reserve_hour only fills a gap, so an hour already taken from a full reserve_date
                // wins whichever element comes first.
                if(newsItem.reserveHour == null || newsItem.reserveHour.equals("")){
                    newsItem.reserveHour = valueString;
                }
            }
            else if(keyString.equals("created_year")){
                // The created_* parts only fill empty reserve parts. reserve_year, reserve_month
                // and reserve_date overwrite unconditionally, so reserve values win in either
                // element order.
                if(newsItem.reserveYear == null || newsItem.reserveYear.equals(""))
                    newsItem.reserveYear = valueString;
            }
            else if(keyString.equals("created_month")){
                if(newsItem.reserveMonth == null || newsItem.reserveMonth.equals(""))
                    newsItem.reserveMonth = valueString;
            }
            else if(keyString.equals("created_date")){
                if(newsItem.reserveDay == null || newsItem.reserveDay.equals(""))
                    newsItem.reserveDay = valueString;
            }
            else if(keyString.equals("created")){
                newsItem.createdAt = valueString;
            }
            else if(keyString.equals("target")){
                newsItem.target = valueString;
            }
            else if(keyString.equals("target_url")){
                newsItem.targetUrl = valueString;
            }
            else if(keyString.equals("total")){
                newsItem.total = Integer.valueOf(valueString);
            } else if (keyString.equals("users_news_id")) {
                newsItem.usersNewsId = Integer.parseInt(valueString);
            }
        }
    }

    @Override
    protected void onElementStart(String parentKey) {

        if (parentKey.equals("root")) newsList.add(new NewsItem());
    }

    /**
     * Does nothing unless some reserve_date was date-only. userFilters holds gender, age, param1
     * and param2 at indexes 0 to 3, and needs those entries once an item has a non-empty field
     * there. An item is kept when each of its non-empty audience fields equals the matching
     * filter. For example, gender "f" against filter "m" drops the item, while an empty gender
     * passes.
     */
    public void filterNewsList(String[] userFilters){

        if(!hasDateOnlyReserve){
            return;
        }
        ArrayList<NewsItem> newFilteredList = new ArrayList<NewsItem>();

        for(NewsItem item: newsList){

            if(!(item.gender.isEmpty()) && !(item.gender.equals(userFilters[0]))){
                continue;
            }
            else if(!(item.age.isEmpty()) && !(item.age.equals(userFilters[1]))){
                continue;
            }
            else if(!(item.userParam1.isEmpty()) && !(item.userParam1.equals(userFilters[2]))){
                continue;
            }
            else if(!(item.userParam2.isEmpty()) && !(item.userParam2.equals(userFilters[3]))){
                continue;
            }
            newFilteredList.add(item);
        }
        // The old list is cleared before it is replaced, so a list obtained earlier from
        // getNewsList ends up empty.
        newsList.clear();
        newsList = newFilteredList;

    }

    /**
     * Moves items with a non-empty favoriteShopIds set to the end of favoriteNewsList and keeps
     * the rest in newsList, preserving relative order in both. favoriteNewsList is appended to,
     * never emptied here.
     */
    public void splitFavoriteItems(){

        ArrayList<NewsItem> newFilteredList = new ArrayList<NewsItem>();

        for(NewsItem item: newsList){

            if(item.favoriteShopIds != null && item.favoriteShopIds.size() != 0){
                favoriteNewsList.add(item);
            }else{
                newFilteredList.add(item);
            }
        }
        newsList.clear();
        newsList = newFilteredList;

    }
    /**
     * Sorts each list newest first by displayDate, then displayHour, then id, all descending.
     * Lists of zero or one item are left alone. Keys are compared as strings, so the order is
     * chronological only when parts have equal width: hour "9" ranks above "10". A null
     * displayDate or displayHour throws NullPointerException during the sort.
     */
    public void sortLists(){

        if(newsList.size() > 1){
            Comparator<NewsItem> comparator = Comparator.comparing(NewsItem::getDisplayDate, Comparator.reverseOrder())
                    .thenComparing( NewsItem::getDisplayHour, Comparator.reverseOrder())
                    .thenComparing(NewsItem::getId, Comparator.reverseOrder());
            List<NewsItem> newList = newsList.stream()
                    .sorted(comparator)
                    .collect(Collectors.toList());
                    newsList.clear();
                    newsList = new ArrayList<>(newList);

        }
        if(favoriteNewsList.size() > 1){

            Comparator<NewsItem> comparator = Comparator.comparing(NewsItem::getDisplayDate, Comparator.reverseOrder())
                    .thenComparing( NewsItem::getDisplayHour, Comparator.reverseOrder())
                    .thenComparing(NewsItem::getId, Comparator.reverseOrder());
            List<NewsItem> newList = favoriteNewsList.stream()
                    .sorted(comparator)
                    .collect(Collectors.toList());
            favoriteNewsList.clear();
            favoriteNewsList = new ArrayList<>(newList);
        }
    }
    public int getPageNumber() {
        return pageNumber;
    }

    public ArrayList<NewsItem> getFavoriteNewsList() {
        return this.favoriteNewsList;
    }
    public ArrayList<NewsItem> getNewsList() {
        return this.newsList;
    }

    /**
     * Empties both lists, including instances returned earlier by the getters, installs fresh ones
     * and zeroes pageNumber. It also works after release, because the null checks skip the clear.
     */
    public void reset(){
        if(this.newsList != null && this.newsList.size() != 0){
            this.newsList.clear();
        }
        this.newsList = new ArrayList<>();

        if(this.favoriteNewsList != null && this.favoriteNewsList.size() != 0){
            this.favoriteNewsList.clear();
        }
        this.pageNumber = 0;

        this.favoriteNewsList = new ArrayList<>();

    }

    /**
     * Clears and nulls both lists. Afterwards the getters return null and onElementStart throws
     * until reset builds new lists.
     */
    public void release(){
        if(newsList != null){
            newsList.clear();
            newsList = null;
        }
        if(favoriteNewsList != null){
            favoriteNewsList.clear();
            favoriteNewsList = null;
        }
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * Fills the three display fields for items in newsList only. Items with all four reserve parts
     * non-null use them as stored, even if some are empty. Other items fall back to createdAt,
     * which must then be non-null and parse in one of the two formats.
     */
    public void computeDisplayDates(){

        for(NewsItem item: newsList){
            String reserveYear = item.reserveYear;
            String reserveMonth = item.reserveMonth;
            String reserveDay = item.reserveDay;
            String reserveHour = item.reserveHour;
            if(reserveYear != null && reserveMonth != null && reserveDay != null && reserveHour != null){

                // The layout is chosen from Locale.getDefault().toString(). A string containing
                // ja, or exactly zh_TW or yo, gives year/month/day. One containing th or vi gives
                // day/month/year. Anything else gives month/day/year; for example, en_US with
                // month 4 and day 5 shows 4/5/ followed by the year.
                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                    item.displayDateLocalized = reserveYear + "/" + reserveMonth + "/" + reserveDay;
                }
                else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                    item.displayDateLocalized = reserveDay + "/" + reserveMonth + "/" + reserveYear;
                }
                else {
                    item.displayDateLocalized = reserveMonth + "/" +  reserveDay + "/" + reserveYear;
                }

                // displayDate stays year-first whatever the locale, because sortLists compares it.
                item.displayDate = reserveYear + "/" + reserveMonth + "/" + reserveDay;
                item.displayHour = reserveHour;
            }
            else{
                // A createdAt containing a hyphen is read as yyyy-MM-dd HH:mm:ss, and anything
                // else as yyyy/MM/dd H:m:s, which also accepts unpadded parts. Reformatting pads
                // them, so a time of 9:5:0 yields hour "09".
                item.displayDate = item.createdAt;
                Date reserveTime = null;
                if(item.displayDate.contains("-")){
                    reserveTime  = CommonMethod.parseDate(item.displayDate, "yyyy-MM-dd HH:mm:ss");
                }
                else {
                    reserveTime = CommonMethod.parseDate(item.displayDate, "yyyy/MM/dd H:m:s");
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH");
                String[] reserveTimeStr = sdf.format(reserveTime).split("/");

                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
                    item.displayDateLocalized = reserveTimeStr[0] + "/" + reserveTimeStr[1] + "/" + reserveTimeStr[2];
                }
                else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                    item.displayDateLocalized = reserveTimeStr[2] + "/" + reserveTimeStr[1] + "/" + reserveTimeStr[0];
                }
                else {
                    item.displayDateLocalized = reserveTimeStr[1] + "/" +  reserveTimeStr[2] + "/" + reserveTimeStr[0];
                }

                item.displayDate = reserveTimeStr[0] + "/" + reserveTimeStr[1] + "/" + reserveTimeStr[2];
                item.displayHour = reserveTimeStr[3];
            }
        }

    }
    /**
     * Only items whose four reserve parts are all non-empty get parsedCreated. Their parts are
     * joined as year/month/day hour:00:00, so hour 9 gives 9:00:00. Other items keep whatever
     * parsedCreated they had.
     */
    public void computeReserveTimes(){

        for(NewsItem item: newsList){
            if(item.reserveYear != null  && !item.reserveYear.equals("") && item.reserveMonth != null  && !item.reserveMonth.equals("") && item.reserveDay != null  && !item.reserveDay.equals("") && item.reserveHour != null  && !item.reserveHour.equals("")) {

                String reserveDate = item.reserveYear + "/" + item.reserveMonth + "/" + item.reserveDay + " " + item.reserveHour + ":00:00";
                if(reserveDate != null && !reserveDate.equals("")){
                    item.parsedCreated = CommonMethod.parseDate(reserveDate, "yyyy/MM/dd HH:mm:ss");
                }
                else if(item.createdAt != null && !reserveDate.equals("")){
                    item.parsedCreated = CommonMethod.parseDate(item.createdAt, "yyyy-MM-dd HH:mm:ss");
                }
            }
        }
    }
}
