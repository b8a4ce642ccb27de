/*
 * Copies the point balance, expiring points and point expiry date from a JSON response with a
 * top-level "code" and a "result" object into public fields. The expiry is kept in its raw form,
 * while year, month and a day part are split out into separate fields. A JSONException is logged
 * and leaves the remaining fields as they were.
 */
package app.settings;

import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.gartador.rakuen.common.method.CommonMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class PointInfo {

    /**
     * All fields start empty, so the getters do not return null before parse.
     */
    public String resultCode = "";
    public String currentPoint = "";
    public String limitDateRaw = "";
    public String expirePoint = "";
    public String limitYear = "";
    public String limitMonth = "";
    public String limitHour = "";

    public void parse( JSONObject response ) {

        try {

            resultCode = response.getString("code");

            JSONObject result = response.getJSONObject("result");
            currentPoint = result.getString("current_point");

            // 日付は有れば分解
            if ( ! result.isNull("limit_date") ) {

                limitDateRaw = result.getString("limit_date");

                // After reformatting as yyyy/MM/dd/HH and splitting, index 2 is the day of month,
                // which limitHour receives. limitDateRaw keeps the original yyyy-MM-dd text.
                Date limitDateTime = CommonMethod.parseDate(limitDateRaw, "yyyy-MM-dd");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd/HH");
                String limitYMDArry[] = simpleDateFormat.format(limitDateTime).split("/");
                limitYear = limitYMDArry[0];
                limitMonth = limitYMDArry[1];
                limitHour = limitYMDArry[2];
            }
            else {

                // When limit_date is missing or null, the split parts are not cleared and keep any
                // earlier values.
                limitDateRaw = "";
            }

            expirePoint = result.getString("expire_point");

        } catch (JSONException e) {
            SentryLogcatAdapter.e("PointDataUniva", "JSONException occurred:", e);
        }
    }

    public String getCurrentPoint() {
        return currentPoint;
    }
    public String getExpirePoint() {
        return expirePoint;
    }
    public String getLimitDate() {
        return limitDateRaw;
    }
    public String getLimitYear() {
        return limitYear;
    }
    public String getLimitMonth() {
        return limitMonth;
    }
    public String getLimitHour() {
        return limitHour;
    }
}
