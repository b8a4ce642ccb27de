/*
 * Compares a slash-separated date with midnight today in the device's default time zone. Only the
 * first space-separated token of the trimmed text is parsed.
 */
package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helper of the dialog advert (DialogAdParser): tells whether a stored display date has
 * passed.
 */
public class BluetoothHelper {

    /**
     * True when the day of strDate ("yyyy/MM/dd", a time part after it is ignored) lies before
     * today; a text that cannot be read counts as passed.
     */
    public static boolean isPastDate(String strDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        // With non-lenient parsing, a month 13 or a day 32 fails to parse and so counts as passed,
        // rather than rolling over into the next month or year.
        format.setLenient(false);
        Date date;
        try {
            date = format.parse(strDate.trim().split(" ")[0]);
        } catch (ParseException e) {
            return true;
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // A date equal to today is not before today's midnight, so today itself is not past; only
        // yesterday and earlier return true.
        return date.before(today.getTime());
    }
}
