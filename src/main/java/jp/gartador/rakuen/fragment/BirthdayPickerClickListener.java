/*
 * Opens the birthday date picker when the birthday text view is tapped. The picker cannot be
 * cancelled and starts from the current date. A BirthdayDateSetListener bound to the tapped view
 * receives the chosen date, and on newer SDKs a "No" button goes to DatePickerCancelListener. The
 * fragment and density are kept for those listeners to read.
 */
package jp.gartador.rakuen.fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import jp.gartador.rakuen.R;

/** 生年月日の選択ダイアログのイベントリスナ*/
class BirthdayPickerClickListener implements View.OnClickListener{
    final MemberFragment memberFragment;
    final float density;

    BirthdayPickerClickListener(MemberFragment fragment, float densityValue){
        memberFragment = fragment;
        density = densityValue;
    }

    @Override
    public void onClick(View v) {
        // The cast requires the clicked view to be a TextView. It is passed on so the confirm step
        // can restyle it.
        TextView dateView = (TextView) v;
        final Calendar calendar = Calendar.getInstance();
        int yearPicker = calendar.get(Calendar.YEAR);   // 年
        int monthPicker = calendar.get(Calendar.MONTH); // 月
        // The initial day is one past today, e.g. the 15th opens on the 16th.
        int dayPicker = calendar.get(Calendar.DATE) + 1;        // 日
        DatePickerDialog dateSetDig =  new DatePickerDialog(memberFragment.getActivity(),new BirthdayDateSetListener(this, dateView),yearPicker, monthPicker, dayPicker);

        // 「いいえ」ボタンを追加
        int sdk = Build.VERSION.SDK_INT;
        // The "No" button is added only on API levels above JELLY_BEAN (16).
        if(sdk > Build.VERSION_CODES.JELLY_BEAN){
            dateSetDig.setButton(DialogInterface.BUTTON_NEGATIVE, memberFragment.resources.getString(R.string.dialog_button_no), new DatePickerCancelListener(this));
        }
        dateSetDig.setCancelable(false);
        dateSetDig.show();
    }
}
