/*
 * Shows a spinner-style date picker for a birthday, capped at today and preset to the stored
 * birthday or to today, then routes the chosen date by the "type" argument read in onCreate. For
 * "HAKUJU" the date goes straight into the address form as display text and as an eight-digit
 * parameter. For any other type a yes/no confirmation follows, and yes stores the date on the
 * member info, reports a navigation event, then shows the locale-formatted date in the settings
 * screen or, when that is null, in the barcode helper's birthday field. The fields year, month and
 * day are written by onCreateDialog and the picker callback and read by formatDate, so formatDate
 * must run after they are set.
 */
package jp.gartador.rakuen.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import io.sentry.android.core.SentryLogcatAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;

/**
 * 生年月日を選択するダイアログ
 */
public class BirthdayDatePickerFragment extends DialogFragment {
    /**
     * Routing key from the arguments; it stays "" when there are no arguments, which takes the
     * confirmation path in onDateSet.
     */
    String type = "";
    private RootActivityImpl activity;
    DatePickerDialog datePickerDialog;
    int pickerMode = 0;
    public String dateText;
    int year;
    /**
     * The month is zero-based as Calendar and DatePicker give it, so 0 is January; formatDate and
     * both callbacks add 1 before showing or storing it.
     */
    int month;
    int day;
    public String dayText;
    public String monthText;
    Resources resources;
    AlertDialog dialog;

    /**
     * The dialog is made non-cancelable, so it closes only through its own buttons; no arguments
     * are set here.
     */
    public static BirthdayDatePickerFragment newInstance() {
        BirthdayDatePickerFragment birthdayDatePickerFragment = new BirthdayDatePickerFragment();
        birthdayDatePickerFragment.setCancelable(false);
        return birthdayDatePickerFragment;
    }

    /**
     * 生年月日を言語・配列に合わせて表記する。
     **/
    public String formatDate() {

        //月、日は2桁で表示する。
        if(day < 10) {
            dayText = "0" + day;
        }else {
            dayText = String.valueOf(day);
        }

        // Because month is zero-based, the test is month < 9: month 8 (September) becomes "09" and
        // month 9 becomes "10".
        if(month < 9) {
            monthText = "0" + (month+1);
        }else {
            monthText = String.valueOf(month + 1);
        }


        //日本語、台湾はyyyy/MM/dd、タイ、ベトナムはdd/MM/yyyy、それ以外はMM/dd/yyyyと表記する。
        if(Locale.getDefault().getLanguage().contains("ja") || Locale.getDefault().toString().equals("zh_TW")) {
            dateText = year +"/"+ monthText + "/" + dayText;
        }else if(Locale.getDefault().getLanguage().contains("th") || Locale.getDefault().getLanguage().contains("vi")){
            dateText = dayText + "/" + monthText + "/" + year;
        }else {
            dateText = monthText + "/" + dayText + "/" + year;
        }
        return dateText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();
        // バンドルから
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getString("type");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        // 保存された生年月日がある場合はそれを設定
        if (!TextUtils.isEmpty(RootActivityImpl.memberInfo.getUserBirthday()) ) {
            // The pattern is fixed to yyyy/MM/dd with a fixed locale; parsing also accepts the
            // unpadded yyyy/M/d form the confirm button stores. On ParseException, cal keeps
            // today's date, so the reads below give today again.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
            Date date = null;
            try {
                date = format.parse(RootActivityImpl.memberInfo.getUserBirthday());
                cal.setTime(date);
            } catch (ParseException e) {
                SentryLogcatAdapter.e("DatePickerDialogFragment", "ParseException occurred:",e);
            }
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
        }
        // 今日より後の日付は選択できないようにする
        Calendar todayCal = Calendar.getInstance();
        // The listener is passed as null here and set below. The Holo light theme gives the
        // spinner layout, and setCalendarViewShown(false) hides the calendar beside it.
        datePickerDialog = new DatePickerDialog(activity, AlertDialog.THEME_HOLO_LIGHT,
                null, year, month, day);
        // The maximum is the current moment, so today can be picked but later days cannot.
        datePickerDialog.getDatePicker().setMaxDate(todayCal.getTimeInMillis());

        datePickerDialog.setTitle("");
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        datePickerDialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                year = selectedYear;
                month = selectedMonth;
                day = selectedDay;


                // For HAKUJU, 5 March 1990 gives the display text 1990/03/05 and the parameter
                // 19900305; nothing is written when the address form is null.
                if(type.equals("HAKUJU")) {
                    if(activity.addressFormView!= null) {
                        dateText = year + "/" + String.format("%1$02d", month + 1) + "/" + String.format("%1$02d", day);
                        activity.addressFormView.setBirthday(dateText);
                        activity.addressFormView.birthdayParam =  String.valueOf(year) + String.format("%1$02d", month + 1) + String.format("%1$02d", day);
                    }
                }else {
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String message = resources.getString(R.string.setting_birthday_attention);
                    String positiveButtonText = resources.getString(R.string.dialog_button_yes);
                    String negativeButtonText = resources.getString(R.string.dialog_button_no);
                    // The confirmation dialog is kept in the field so the negative button can
                    // dismiss it through BirthdayDatePickerFragment.this.dialog, because the click
                    // parameter of the same name shadows the field.
                    dialog = new AlertDialog.Builder(getContext())
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // yyyy/M/d形式で保存する
                                    dateText = year + "/" + (month + 1) + "/" + day;
                                    // Stored without padding, e.g. 1990/3/5, which onCreateDialog
                                    // parses the next time the picker opens.
                                    RootActivityImpl.memberInfo.setUserBirthday(dateText);

                                    Bundle params = new Bundle();
                                    params.putString("Birthday", dateText);
                                    // 生年月日登録イベント
                                    activity.navigateTo("DatePickerDialog", "setting_regist_birth", params);

                                    //表記調節
                                    dateText = formatDate();

                                    // By now formatDate has replaced dateText with the locale
                                    // form, e.g. 03/05/1990 in English, while the event above
                                    // received the stored yyyy/M/d form.
                                    if (activity.settingFragment != null) {
                                        activity.settingFragment.setBirthday(dateText);
                                    }else{
                                        activity.barcodeHelper.birthField.setSendDate(dateText);
                                    }
                                }
                            })
                            .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // 閉じるだけ
                                    BirthdayDatePickerFragment.this.dialog.dismiss();
                                }
                            })
                            .show();
                    // ダイアログの範囲外をタッチしても閉じないようにする
                    dialog.setCancelable(false);
                }
            }
        });

        return datePickerDialog;
    }


}
