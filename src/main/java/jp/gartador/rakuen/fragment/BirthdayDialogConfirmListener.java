/*
 * Handles "Yes" on the birthday confirm dialog. It restyles the birthday text view and places it
 * in a fixed-size box on the right, then hides the fragment's arrow icon. It saves the date as
 * YYYY/MM/DD to RootActivityImpl.memberInfo and shows it in an order chosen by the default locale.
 * Finally it disables the view and navigates to "setting_regist_birth" with the same YYYY/MM/DD
 * string in a Bundle. All values come from the padded strings that BirthdayDateSetListener stored
 * on the fragment, so its onDateSet must have run first.
 */
package jp.gartador.rakuen.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Locale;

import jp.gartador.rakuen.RootActivityImpl;

/** 生年月日入力時に引用される選択肢ダイアログの決定ボタンイベントリスナ*/
class BirthdayDialogConfirmListener implements DialogInterface.OnClickListener{
    final BirthdayDateSetListener dateSetListener;

    BirthdayDialogConfirmListener(BirthdayDateSetListener listener){dateSetListener =listener;}
    public void onClick(DialogInterface dialog, int which) {

        // 文言色
        this.dateSetListener.dateView.setTextColor(Color.BLACK);

        // 文字サイズ
        this.dateSetListener.dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

        // Typeface.BOLDを追加
        this.dateSetListener.dateView.setTypeface(null, Typeface.BOLD);

        // 位置設定
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams((int)(400* this.dateSetListener.pickerListener.density), (int)(90* this.dateSetListener.pickerListener.density));
        // The box is 400 by 90 dp converted with the picker listener's density. At density 2.0
        // that is 800 by 180 px, pushed to the right edge.
        llp.gravity = Gravity.RIGHT;
        // The top margin is a fraction of activity.getScale(). If getScale() gave 1000, this is
        // 550 px, and 560 px on the Nexus 6 branch below.
        llp.topMargin = (int) (0.55 * this.dateSetListener.pickerListener.memberFragment.activity.getScale());

        // Nexus6対応
        if (this.dateSetListener.pickerListener.memberFragment.deviceModel.contains("Google Nexus 6")) {
            //"Google Nexus 6"の場合
            llp.topMargin = (int) (0.56 * this.dateSetListener.pickerListener.memberFragment.activity.getScale());
        }

        // At density 2.0 this is 110 px from the right edge.
        llp.rightMargin = (int)(55* this.dateSetListener.pickerListener.density);
        this.dateSetListener.dateView.setLayoutParams(llp);

        this.dateSetListener.pickerListener.memberFragment.arrowIcon.setVisibility(View.INVISIBLE);

        // サーバに登録用（YYYY/MM/DD）
        RootActivityImpl.memberInfo.setUserBirthday(this.dateSetListener.pickerListener.memberFragment.genderValue + "/" + this.dateSetListener.pickerListener.memberFragment.monthValue + "/" + this.dateSetListener.pickerListener.memberFragment.workValue);

        Bundle birthdayBundle = new Bundle();
        String dateString = this.dateSetListener.pickerListener.memberFragment.genderValue + "/" + this.dateSetListener.pickerListener.memberFragment.monthValue + "/" + this.dateSetListener.pickerListener.memberFragment.workValue;
        // The Bundle is keyed by the fragment's tag and carries the YYYY/MM/DD string, not the
        // locale-formatted text.
        birthdayBundle.putString(this.dateSetListener.pickerListener.memberFragment.tag, dateString);

		// 画面表示用
        // 日本語、台湾語、yo（YYYY/MM/DD）
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
            // The "ja" test is a substring match on Locale.toString(), so "ja_JP" passes. "zh_TW"
            // and "yo" must match exactly, so "yo_NG" falls to the last branch. With "1990", "01",
            // "05" this shows "1990/01/05".
            this.dateSetListener.dateView.setText(this.dateSetListener.pickerListener.memberFragment.genderValue + "/" + this.dateSetListener.pickerListener.memberFragment.monthValue + "/" + this.dateSetListener.pickerListener.memberFragment.workValue);
        // タイ語、ベトナム語（DD/MM/YYYY）
        }else if(Locale.getDefault().toString().contains("th")  || Locale.getDefault().toString().contains("vi")){

            // Same example here shows "05/01/1990". The final branch shows "01/05/1990".
            this.dateSetListener.dateView.setText(this.dateSetListener.pickerListener.memberFragment.workValue + "/" + this.dateSetListener.pickerListener.memberFragment.monthValue + "/" + this.dateSetListener.pickerListener.memberFragment.genderValue);

        }
        else {
            // その他（MM/DD/YYYY）

            this.dateSetListener.dateView.setText(this.dateSetListener.pickerListener.memberFragment.monthValue + "/" + this.dateSetListener.pickerListener.memberFragment.workValue + "/" + this.dateSetListener.pickerListener.memberFragment.genderValue);
        }

        // 再選択不可
        this.dateSetListener.dateView.setEnabled(false);

        // Runs last, after the view, memberInfo and Bundle are all updated.
        this.dateSetListener.pickerListener.memberFragment.callback.navigateTo(this.dateSetListener.pickerListener.memberFragment.tag, "setting_regist_birth", birthdayBundle);
    }
}
