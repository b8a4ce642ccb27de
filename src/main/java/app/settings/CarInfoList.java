/*
 * Parses a car-list XML response through XmlHandler callbacks into a list of per-car records; the
 * same class serves as the parser that holds the list and as the record type for each car.
 * onElementValue must receive the car count under cars before any per-car entries. It allocates
 * that many empty records, then advances currentIndex on each car_ key, so the fields that follow
 * land in that record. After parsing, resolveLatestResources picks each car's latest id and
 * sortByInspectionDate puts the latest inspection first. reset prepares the list for another
 * parse.
 */
package app.settings;

import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.xml.XmlHandler;
import jp.gartador.rakuen.common.method.CommonMethod;

public class CarInfoList extends XmlHandler{
    /**
     * Value of the result_code element found directly under root; reset leaves it as is.
     */
    private String result_code;
    private String listName = "MycarInfoCarDataList";
    private String userCarId = "";
    private String carMaker = "";
    private String carName = "";
    private String car_regist_first_date = "";
    private String carNumber = "";
    private String inspectionExpirationDate = "";
    /**
     * inspectionYear, inspectionMonth and inspectionDay are filled only by the
     * inspection_expiration_date branch, by splitting the parsed date, and have no setters.
     */
    private String inspectionYear = "";
    private String inspectionMonth = "";
    private String inspectionDay = "";
    private String userRank = "";
    /**
     * Index into cars of the record being filled; starts at -1 so the first car_ key under cars
     * moves it to 0, and reset puts it back to -1.
     */
    private int currentIndex = -1;
    /**
     * Set only by resolveLatestResources: the last carIdHistory entry, or userCarId when the
     * history is empty.
     */
    private String latest_resource;

    /**
     * Per-car records, each a separate CarInfoList; onElementValue writes car fields only to these
     * records, never to the parsing instance itself.
     */
    public ArrayList cars = new ArrayList();
    /**
     * Orders records with the latest inspection first; dates are parsed again on every comparison
     * rather than cached.
     */
    class InspectionDateComparator implements Comparator{
        @Override
        public int compare(final Object obj1, final Object obj2) {
            return compareInspectionDates((CarInfoList)obj1, (CarInfoList)obj2);
        }

        /**
         * obj1, obj2日付の比較
         *
         * @param obj1
         * @param obj2
         * @return int
         */
        public int compareInspectionDates(CarInfoList obj1, CarInfoList obj2){
            // 車検日の日付差分を取る
            Date baseDate1 = CommonMethod
                    .parseDate(obj1.getInspectionExpirationDate(), "yyyy-MM-dd");
            Date baseDate2 = CommonMethod
                    .parseDate(obj2.getInspectionExpirationDate(), "yyyy-MM-dd");
            // A null parse result counts as 0, so such records sort after every record with a
            // positive timestamp.
            long bunkiTime1 = baseDate1 == null ? 0:baseDate1.getTime();
            // Example: times 100 and 200 give 1, so the first record is placed after the second;
            // equal times give 0 and keep their relative order, as Collections.sort is stable.
            long bunkiTime2 = baseDate2 == null ? 0:baseDate2.getTime();
            // ソートの結果、後日がlistの先頭、先日が末尾に来る
            if(bunkiTime1 < bunkiTime2){
                // 先日である場合
                return 1;
            }else if(bunkiTime1 > bunkiTime2){
                // 後日である場合
                return -1;
            }else{
                // 同じ場合
                return 0;
            }
        }
    }
    /**
     * Resource values from users_car_ids_history, kept in document order; only the last one is
     * used, by resolveLatestResources.
     */
    public ArrayList carIdHistory = new ArrayList();

    /**
     * Sorts cars in place; latest_resource and each history list move with their records, so this
     * can run before or after resolveLatestResources.
     */
    public void sortByInspectionDate(){

        Collections.sort(this.cars, new CarInfoList.InspectionDateComparator());
    }


    @Override
    protected void onElementStart(String currentTagName)
    {
        super.onElementStart(currentTagName);
    }

    @Override
    protected void onElementValue(String parentTagName, String key, String value){
        try {
            // The branch is chosen by the enclosing tag name; keys under any other parent are
            // ignored.
            if (parentTagName.equals("root")) {
                if(key.equals("result_code")){
                    this.result_code = value;
                }
            } else if (parentTagName.equals("cars")) {//各車両情報
                // Pre-allocates one empty record per counted car, so a count of 3 gives indexes 0
                // to 2; a non-numeric count throws NumberFormatException, which the catch below
                // logs. Without reset, new records are appended after those of an earlier parse
                // while currentIndex keeps counting.
                if(key.equals("car_number") && value != null){
                    for (int i=0; i < Integer.parseInt(value); i++) {
                        cars.add(new CarInfoList());
                    }
                }else if (key.startsWith("car_")) {//各車両情報
                    // Each car_ entry under cars advances to the next pre-allocated record; the
                    // number in the tag name is not read, so records fill in document order. The
                    // car_number check above must stay first, since that key also starts with
                    // car_.
                    this.currentIndex++;
                }
            } else if (parentTagName.startsWith("car_")){
                // Fields go to the record at currentIndex; if no car_ key came first, index -1
                // makes get throw and the catch logs it.
                if(key.equals("users_car_id")){
                    ((CarInfoList)cars.get(currentIndex)).setUserCarId(value);
                }else if(key.equals("car_maker")){
                    ((CarInfoList)cars.get(currentIndex)).setCarMaker(value);
                }else if(key.equals("car_name")){
                    ((CarInfoList)cars.get(currentIndex)).setCarName(value);
                }else if(key.equals("car_number")){
                    ((CarInfoList)cars.get(currentIndex)).setCarNumber(value);
                }else if(key.equals("car_regist_first_date")){
                    ((CarInfoList)cars.get(currentIndex)).setCarRegistFirstDate(value);
                }else if(key.equals("inspection_expiration_date")){
                    ((CarInfoList)cars.get(currentIndex)).setInspectionExpirationDate(value);

                    // 分解して保持する
                    Date baseDate = CommonMethod
                            .parseDate(value, "yyyy-MM-dd");
                    // The trailing slash in the pattern yields year/month/day/, and String.split
                    // drops the trailing empty piece, leaving exactly three parts.
                    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd/");

                    String strYear = dateformat.format(baseDate);
                    String[] date = strYear.split("/");

                    ((CarInfoList)cars.get(currentIndex)).inspectionYear = date[0];
                    ((CarInfoList)cars.get(currentIndex)).inspectionMonth = date[1];
                    ((CarInfoList)cars.get(currentIndex)).inspectionDay = date[2];
                }else if(key.equals("user_rank")){
                    ((CarInfoList)cars.get(currentIndex)).setUserRank(value);
                }
            } else if (parentTagName.equals("users_car_ids_history")){
                // History entries go to the record at currentIndex, so a users_car_ids_history
                // block must come after that car's car_ key.
                if(key.equals("resource") && value != null){
                    ((CarInfoList)cars.get(currentIndex)).carIdHistory.add(value);
                }
            }
        }catch (Exception e){
            // A failure on one value is logged with the key as tag and parsing continues with the
            // next value; a failure after setInspectionExpirationDate leaves the date string set
            // but the three split fields unchanged.
            SentryLogcatAdapter.e(key, "Exception occurred:", e);
        }
    }

    @Override
    protected void onElementEnd(String currentTagName)
    {
    }
    public ArrayList getCars() {
        return cars;
    }

    public String getCarMaker() {
        return carMaker;
    }

    public String getCarName() {
        return carName;
    }

    public String getCarNumber() {
        return carNumber;
    }


    public String getCarRegistFirstDate() {
        return car_regist_first_date;
    }
    public String getLatestResource() {
        return latest_resource;
    }

    public String getInspectionExpirationDate() {
        return inspectionExpirationDate;
    }

    public String getInspectionDay(){
        return inspectionDay;
    }

    public String getInspectionMonth(){
        return inspectionMonth;
    }

    public String getInspectionYear(){
        return inspectionYear;
    }

    public String getResultCode(){
        return result_code;
    }

    public String getUserCarId(){
        return userCarId;
    }

    public String getUserRank() {
        return userRank;
    }

    /**
     * Run after parsing. Example: a history of [a, b] gives b, and an empty history gives the
     * record's userCarId.
     */
    public void resolveLatestResources(){
        int size = cars.size();
        if(size > 0) {
            for (int i = 0; i < size; i++) {
                List history = ((CarInfoList) this.cars.get(i)).carIdHistory;
                if(history != null && history.size() > 0) {
                    ((CarInfoList) this.cars.get(i)).latest_resource = (String) history.get(history.size() - 1);
                }else{
                    ((CarInfoList) this.cars.get(i)).latest_resource = ((CarInfoList) this.cars.get(i)).userCarId;
                }
            }
        }
    }

    /**
     * Clears the old list before replacing it, so a list obtained earlier from getCars is emptied
     * as well; result_code is not reset.
     */
    public void reset(){
        if(cars != null && cars.size() != 0){
            cars.clear();
        }
        cars = new ArrayList();
        currentIndex = -1;
    }
    public void setCarMaker(String s) {
        this.carMaker = s;
    }

    public void setCarName(String s) {
        this.carName = s;
    }

    public void setCarNumber(String s) {
        this.carNumber = s;
    }

    public void setCarRegistFirstDate(String s) {
        this.car_regist_first_date = s;
    }
    public void setInspectionExpirationDate(String s) {
        this.inspectionExpirationDate = s;
    }

    public void setUserCarId(String s){
        this.userCarId = s;
    }

    public void setUserRank(String s) {
        this.userRank = s;
    }}
