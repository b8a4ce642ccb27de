/*
 * Reads a JSON response with a top-level "code" and a "result" object, and copies the point
 * balance, expiry, class id, mobile number and up to three comma-separated members into public
 * string fields. parse fills the fields in the order it reads the keys. If a JSONException occurs
 * midway, it is logged: fields already read keep their new values, and later ones keep what they
 * held before. The getters only return those fields.
 */
package app.settings;

import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.gartador.rakuen.common.method.CommonMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class CartPlusData {

    /**
     * Log tag passed to the Sentry logcat adapter when parsing fails.
     */
    private final String tag = "CartPlusData";

    /**
     * Every field starts as an empty string, so a getter returns "" rather than null before parse,
     * or for a field parse never reaches.
     */
    public String code = "";
    public String currentPoint = "";
    public String limitDate = "";
    public String expirePoint = "";
    public String limitYear = "";
    public String limitMonth = "";
    public String limitHour = "";
    public String classId = "";
    public String spareText6 = "";
    public String firstMobileNumber = "";
    public String memberText = "";
    public String member1 = "";
    public String member2 = "";
    public String member3 = "";

    public String getCode() {
        return code;
    }

    public void parse( JSONObject response ) {

        try {

            code = response.getString("code");

            JSONObject result = response.getJSONObject("result");
            currentPoint = result.getString("current_point");

            // 日付は有れば分解
            if ( ! result.isNull("limit_date") ) {

                limitDate = result.getString("limit_date");

                // The "yyyy-MM-dd" value is reformatted as "yyyy/MM/dd/HH" and split on "/",
                // giving year, two-digit month, two-digit day and hour "00". Index 2 is therefore
                // the day of month, which limitHour receives, and limitDate is then rebuilt as
                // year年month月day日.
                Date limitDateTime = CommonMethod.parseDate(limitDate, "yyyy-MM-dd");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd/HH");
                String limitYMDArry[] = simpleDateFormat.format(limitDateTime).split("/");
                limitYear = limitYMDArry[0];
                limitMonth = limitYMDArry[1];
                limitHour = limitYMDArry[2];
                limitDate = limitYear + "年" + limitMonth + "月" + limitHour + "日";
            }
            else {

                limitDate = "";
            }

            expirePoint = result.getString("expire_point");

            // クラスIDが有れば取得 無ければ1と見なす
            if ( ! result.isNull("class_id") ) {

                classId = result.getString("class_id");
            }
            else {

                // A class_id that is missing or JSON null defaults to "1"; isNull is true in both
                // cases.
                classId = "1";
            }

            firstMobileNumber = result.getString("first_mobile_number");
            memberText = result.getString("member_text");

            // The literal text "null" counts as empty, just like "", and all three members are
            // cleared.
            if (memberText == null || memberText.equals("") || memberText.equals("null")) {

                member1 = "";
                member2 = "";
                member3 = "";
            }
            else {

                // Members are split on commas without trimming, and only the first three parts are
                // kept, so "a,b,c,d" gives a, b and c. With fewer than three parts, the unfilled
                // member fields keep their previous values.
                String[] memberArray = memberText.split(",");
                for (int i = 0; i < memberArray.length; i++) {

                    if (memberArray.length == 1) {

                        member1 = memberArray[0];
                    }
                    else if (memberArray.length == 2) {

                        member1 = memberArray[0];
                        member2 = memberArray[1];
                    }
                    else if (memberArray.length == 3) {

                        member1 = memberArray[0];
                        member2 = memberArray[1];
                        member3 = memberArray[2];
                    }
                    else{

                        member1 = memberArray[0];
                        member2 = memberArray[1];
                        member3 = memberArray[2];
                    }

                }
            }

        } catch (JSONException e) {
            SentryLogcatAdapter.e(tag, "JSONException occurred:", e);
        }
    }

    public String getCurrentPoint() {
        return currentPoint;
    }
    public String getLimitDate() {
        return limitDate;
    }
    public String getClassId() {
        return classId;
    }
    public String getFirstMobileNumber() {
        return firstMobileNumber;
    }
    public String getMember1() {
        return member1;
    }
    public String getMember2() {
        return member2;
    }
    public String getMember3() {
        return member3;
    }
}
