/*
 * Builds a login form where a member enters an ID and a phone number, then hands the login request
 * to the host activity. onCreate shows the loading dialog, and onCreateView inflates a template
 * once and starts a thread that runs this class's run. run waits 400 ms and then posts buildLayout
 * to the main thread, which creates every widget in code and closes the dialog. The login tap runs
 * validateInputs, blocks repeat requests through loginInProgress and passes the entries in a
 * Bundle to callback.navigateTo; showLoginError fills the error box above the form. onResume sets
 * up the host's header, footer and content area depending on activity.skipEnabled.
 */
package app.history;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

/**
 * Implements Runnable so the fragment itself can be the body of the delayed-build thread started
 * in onCreateView.
 */
public class LoginHakujuFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Holds the inflated template between onCreateView calls; it is null before the first inflate
     * and after onDestroy, and the posted build checks it before adding widgets.
     */
    RelativeLayout rootLayout;
    /**
     * Cast from getActivity in onCreate; every size here is a fraction of its getScale() or a
     * multiple of its getZoomScale().
     */
    RootActivityImpl activity;
    Resources resources;

    /**
     * Each of these keeps the last message written into the matching error view; validateInputs
     * overwrites them only when a field is empty, so an old value stays after the field is filled.
     */
    String memberIdErrorMessage = "";
    String memberPhoneErrorMessage = "";
    String loginErrorMessage = "";
    /**
     * Set to true when a login request is handed off; while it is true, further taps on the login
     * button stop after validation and send nothing.
     */
    public boolean loginInProgress = false;
    public EditText memberIdInput;
    public EditText memberPhoneInput;
    TextView memberIdError;
    TextView memberPhoneError;
    TextView loginError;
    /**
     * The three error frames are created with visibility GONE, so they take no space in the form
     * until a message is shown.
     */
    FrameLayout memberIdErrorFrame;
    FrameLayout memberPhoneErrorFrame;
    FrameLayout loginErrorFrame;
    //POPUP
    LoginPopupFragment dialog;

    /**
     * Must run on the main thread after rootLayout is inflated, and is called from the runnable
     * posted by run. Views are added to the scroll's LinearLayout in display order: title, three
     * error boxes, ID label and field, phone label and field, login button, contact link, ID help
     * text with a popup tap area, phone help text, new-entry button and an optional skip button.
     * Widths, heights and margins are fractions of getScale(); with getScale() at 1000, each input
     * box is 900 by 100 px with a 50 px left margin.
     */
    private void buildLayout() {
        //レイアウトテンプレートを準備
        ScrollView scroll = rootLayout.findViewById(R.id.scroll);
        LinearLayout parent = scroll.findViewById(R.id.linearLoginHakuju);

        //TITLE
        TextView titleView = new TextView(getActivity());
        titleView.setText(resources.getString(R.string.login_title));
        // The zoomed size is truncated to an int before it is applied, so a zoom of 1.5 gives 21
        // and a zoom of 1.1 gives 15 rather than 15.4.
        titleView.setTextSize((int) (14 * activity.getZoomScale()));
        titleView.setTextColor(Color.rgb(33,174,230));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lp8 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp8.gravity = Gravity.CENTER_HORIZONTAL;
        lp8.topMargin = (int) (0.05 * activity.getScale());
        titleView.setLayoutParams(lp8);
        parent.addView(titleView);

        //ACCOUNT ERROR
        memberIdErrorFrame = new FrameLayout(getActivity());
        memberIdErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        // The error boxes use the same 0.90 by 0.10 size as the input boxes. Because they are
        // added before the form, any visible message appears above the inputs.
        LinearLayout.LayoutParams lp21 = new LinearLayout.LayoutParams((int) (0.90 * activity.getScale()),
                (int) (activity.getScale() * 0.10)
        );
        lp21.leftMargin = (int) (activity.getScale() * 0.05);
        lp21.topMargin = (int) (activity.getScale() * 0.02);
        memberIdErrorFrame.setLayoutParams(lp21);
        //TEXT VIEW
        memberIdError = new TextView(getActivity());
        // Unlike the labels, the error text size is passed as a float without truncation.
        memberIdError.setTextSize(13 * activity.getZoomScale());
        memberIdError.setTextColor(Color.rgb(228,48,0));
        FrameLayout.LayoutParams lp22 = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp22.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
        lp22.leftMargin = (int) (activity.getScale() * 0.02);
        memberIdError.setLayoutParams(lp22);
        memberIdErrorFrame.addView(memberIdError);
        parent.addView(memberIdErrorFrame);
        memberIdErrorFrame.setVisibility(View.GONE);

        memberPhoneErrorFrame = new FrameLayout(getActivity());
        memberPhoneErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        LinearLayout.LayoutParams lp31 = new LinearLayout.LayoutParams((int) (0.90 * activity.getScale()),
                (int) (activity.getScale() * 0.10)
        );
        lp31.leftMargin = (int) (activity.getScale() * 0.05);
        lp31.topMargin = (int) (activity.getScale() * 0.02);
        memberPhoneErrorFrame.setLayoutParams(lp31);
        //TEXT VIEW
        memberPhoneError = new TextView(getActivity());
        memberPhoneError.setTextSize(13 * activity.getZoomScale());
        memberPhoneError.setTextColor(Color.rgb(228,48,0));
        FrameLayout.LayoutParams lp32 = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp32.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
        lp32.leftMargin = (int) (activity.getScale() * 0.02);
        memberPhoneError.setLayoutParams(lp32);
        memberPhoneErrorFrame.addView(memberPhoneError);
        parent.addView(memberPhoneErrorFrame);
        memberPhoneErrorFrame.setVisibility(View.GONE);

        loginErrorFrame = new FrameLayout(getActivity());
        loginErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        LinearLayout.LayoutParams lp41 = new LinearLayout.LayoutParams((int) (0.90 * activity.getScale()),
                (int) (activity.getScale() * 0.10)
        );
        lp41.leftMargin = (int) (activity.getScale() * 0.05);
        lp41.topMargin = (int) (activity.getScale() * 0.02);
        loginErrorFrame.setLayoutParams(lp41);
        //TEXT VIEW
        loginError = new TextView(getActivity());
        loginError.setTextSize(13 * activity.getZoomScale());
        loginError.setTextColor(Color.rgb(228,48,0));
        FrameLayout.LayoutParams lp42 = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp42.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
        lp42.leftMargin = (int) (activity.getScale() * 0.02);
        loginError.setLayoutParams(lp42);
        loginErrorFrame.addView(loginError);
        parent.addView(loginErrorFrame);
        loginErrorFrame.setVisibility(View.GONE);

        //MEMBER ID
        TextView memberId1 = new TextView(getActivity());
        memberId1.setText(resources.getString(R.string.login_member_id));
        memberId1.setTextSize((int) (13 * activity.getZoomScale()));
        memberId1.setTextColor(Color.rgb(34,34,34));
        memberId1.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp1.leftMargin = (int) (0.05 * activity.getScale());
        lp1.topMargin = (int) (0.02 * activity.getScale());
        memberId1.setLayoutParams(lp1);
        parent.addView(memberId1);
        //INPUT
        FrameLayout memberIdFrame = new FrameLayout(getActivity());
        memberIdFrame.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                (int) (0.90 * activity.getScale()),
                (int) (0.10 * activity.getScale())
        );
        lp2.leftMargin = (int) (0.05 * activity.getScale());
        lp2.topMargin = (int) (0.02 * activity.getScale());
        memberIdFrame.setLayoutParams(lp2);
        //ID INPUT
        this.memberIdInput = new EditText(getActivity());
        memberIdInput.setBackground(null);
        memberIdInput.bringToFront();
        memberIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        memberIdInput.setGravity( Gravity.CENTER_VERTICAL| Gravity.LEFT );
        // The product is cast to int before the division by scaleFactor2; with a zoom of 1.2 the
        // base is 15, not 15.6, before it is divided.
        memberIdInput.setTextSize( (int) (13 * activity.getZoomScale()) / activity.scaleFactor2 );
        memberIdInput.setSingleLine();
        memberIdInput.setHint(R.string.login_hint_member_id);
        memberIdInput.setHintTextColor(Color.rgb(174,174,174));
        memberIdInput.setPadding(0, 1, 0, 1);
        memberIdInput.setEnabled(true);
        memberIdInput.setMaxLines(1);
        //Set ID from Setting
        String idSaved = AppSettings.getInstance(getContext()).getString("hakuju_id_" + activity.appId);
        if (!idSaved.equals("")) {
            memberIdInput.setText(idSaved);

            // The larger size is set here by hand because the TextWatcher that switches sizes is
            // attached only after this setText, so it does not react to the prefilled text.
            memberIdInput.setTextSize((int) (18 * activity.getZoomScale()) / activity.scaleFactor2);
        }
        memberIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence c, int a, int b, int d) {
            }
            @Override
            public void onTextChanged(CharSequence c, int s, int r, int o) {

            }
            @Override
            public void afterTextChanged(Editable e) {
                // Runs after every edit. Non-empty text uses the 18 base size and empty text uses
                // the 13 base size, so the hint shows smaller than typed digits.
                String text = ((SpannableStringBuilder) memberIdInput.getText()).toString();
                if(text!=null && !text.equals("")){
                    memberIdInput.setTextSize( (int) (18 * activity.getZoomScale()) / activity.scaleFactor2 );
                }else {
                    memberIdInput.setTextSize( (int) (13 * activity.getZoomScale()) / activity.scaleFactor2 );
                }
            }
        });
        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // MATCH_PARENT makes the field fill its bordered frame, and the 0.03 left margin keeps the
        // text off the border.
        lp3.gravity = Gravity.RIGHT;
        lp3.leftMargin = (int) (0.03 * activity.getScale());
        memberIdInput.setLayoutParams(lp3);

        memberIdFrame.addView(memberIdInput);
        parent.addView(memberIdFrame);

        //MEMBER PHONE
        TextView memberPhoneView = new TextView(getActivity());
        memberPhoneView.setText(resources.getString(R.string.login_member_phone));
        memberPhoneView.setTextSize((int) (13 * activity.getZoomScale()));
        memberPhoneView.setTextColor(Color.rgb(34,34,34));
        memberPhoneView.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp5.leftMargin = (int) (0.05 * activity.getScale());
        lp5.topMargin = (int) (0.04 * activity.getScale());
        memberPhoneView.setLayoutParams(lp5);
        parent.addView(memberPhoneView);
        //INPUT
        FrameLayout memberPhoneFrame = new FrameLayout(getActivity());
        memberPhoneFrame.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(
                (int) (0.90 * activity.getScale()),
                (int) (0.10 * activity.getScale())
        );
        lp6.leftMargin = (int) (0.05 * activity.getScale());
        lp6.topMargin = (int) (0.02 * activity.getScale());
        memberPhoneFrame.setLayoutParams(lp6);
        //PHONE INPUT
        this.memberPhoneInput = new EditText(getActivity());
        memberPhoneInput.setBackground(null);
        memberPhoneInput.bringToFront();
        memberPhoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        memberPhoneInput.setGravity( Gravity.CENTER_VERTICAL|Gravity.LEFT );
        memberPhoneInput.setTextSize( (int) (13 * activity.getZoomScale()) / activity.scaleFactor2 );
        memberPhoneInput.setSingleLine();
        memberPhoneInput.setHint(R.string.login_hint_member_phone);
        memberPhoneInput.setHintTextColor(Color.rgb(174,174,174));
        memberPhoneInput.setPadding(0, 1, 0, 1);
        memberPhoneInput.setEnabled(true);
        memberPhoneInput.setMaxLines(1);
        // Same size switching as the ID field. No saved value is loaded for the phone field, so it
        // always starts empty with its hint.
        memberPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence c, int a, int b, int d) {
            }
            @Override
            public void onTextChanged(CharSequence c, int s, int r, int o) {

            }
            @Override
            public void afterTextChanged(Editable e) {
                String text = ((SpannableStringBuilder) memberPhoneInput.getText()).toString();
                if(text!=null && !text.equals("")){
                    memberPhoneInput.setTextSize( (int) (18 * activity.getZoomScale()) / activity.scaleFactor2 );
                }else {
                    memberPhoneInput.setTextSize( (int) (13 * activity.getZoomScale()) / activity.scaleFactor2 );
                }
            }
        });
        FrameLayout.LayoutParams lp7 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        lp7.gravity = Gravity.RIGHT;
        lp7.leftMargin = (int) (0.03 * activity.getScale());
        memberPhoneInput.setLayoutParams(lp7);

        memberPhoneFrame.addView(memberPhoneInput);
        parent.addView(memberPhoneFrame);

        //LOGIN BUTTON
        Bitmap loginBtnSrc = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/login_btn_login.png").getAbsolutePath());
        Bitmap loginBtnScl = loginBtnSrc;

        // At a zoom of exactly 1.0 the loaded bitmap is shown as is; otherwise a 200 by 80 image
        // at zoom 1.5 is scaled to 300 by 120.
        if(activity.getZoomScale() != 1.0f){
            loginBtnScl = CommonMethod.scaleBitmap(loginBtnSrc, loginBtnSrc.getWidth() * activity.getZoomScale(), loginBtnSrc.getHeight() * activity.getZoomScale());
        }

        ImageView btnView = new ImageView(getActivity());
        btnView.setImageBitmap(loginBtnScl);
        LinearLayout.LayoutParams lp9 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp9.gravity = Gravity.CENTER_HORIZONTAL;
        lp9.topMargin = (int) (0.05 * activity.getScale());
        btnView.setLayoutParams(lp9);
        parent.addView(btnView);

        btnView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A previous server error is hidden before the fields are checked again,
                        // so an old login message does not sit next to new field errors.
                        loginErrorFrame.setVisibility(View.GONE);
                        //INPUT CHECK
                        if(!validateInputs()){
                            return;
                        }
                        //Check being login
                        if(loginInProgress){
                            return;
                        }
                        // The flag and the loading dialog are set before navigateTo, so repeat
                        // taps are blocked from the moment the request leaves this fragment.
                        loginInProgress = true;
                        activity.setLoadingDialog(true);

                        Bundle bundle = new Bundle();
                        bundle.putString("hakuju_id", memberIdInput.getText().toString());

                        // The "password" entry carries the phone number the member typed.
                        bundle.putString("password", memberPhoneInput.getText().toString());

                        // mobile_number is not read from this form; it comes from the static
                        // RootActivityImpl.memberInfo, converted to text by String.valueOf.
                        bundle.putString("mobile_number", String.valueOf(RootActivityImpl.memberInfo.getMobileNumber()));

                        // The request goes out under this fragment's tag with the action
                        // "request_login_hakuju"; no result returns to this method.
                        callback.navigateTo(tag, "request_login_hakuju",bundle);
                    }
                }
        );

        //LINK
        LinearLayout linkView = new LinearLayout(getActivity());
        linkView.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp10 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp10.gravity = Gravity.CENTER_HORIZONTAL;
        lp10.topMargin = (int) (0.03 * activity.getScale());
        linkView.setLayoutParams(lp10);

        // The two text views sit side by side in a horizontal row, and only the second one
        // responds to taps.
        TextView forget = new TextView(getActivity());
        forget.setTextColor(Color.rgb(34,34,34));
        forget.setText(resources.getString(R.string.login_forgot_member));
        forget.setTextSize((int) (12 * activity.getZoomScale()));
        linkView.addView(forget);
        TextView forget2 = new TextView(getActivity());
        forget2.setTextColor(Color.rgb(33,174,230));
        forget2.setText(resources.getString(R.string.login_member_mail));
        forget2.setTextSize((int) (12 * activity.getZoomScale()));
        forget2.setOnClickListener(
            new View.OnClickListener() {
                public void onClick( View v ) {
                    // No Bundle is passed because this action takes no data from the form.
                    callback.navigateTo(tag, "move_contact_hakuju", null);
                }
            }
        );
        linkView.addView(forget2);
        parent.addView(linkView);

        //MEMBER INFO
        TextView memberInfo1 = new TextView(getActivity());
        memberInfo1.setText(resources.getString(R.string.login_member_id_title));
        memberInfo1.setTextColor(Color.rgb(34,34,34));
        memberInfo1.setTextSize(13 * activity.getZoomScale());
        memberInfo1.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lp11 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp11.leftMargin = (int) (0.05 * activity.getScale());
        lp11.topMargin = (int) (0.07 * activity.getScale());
        memberInfo1.setLayoutParams(lp11);
        parent.addView(memberInfo1);

        FrameLayout infoBtn = new FrameLayout(getActivity());
        LinearLayout.LayoutParams lp12 = new LinearLayout.LayoutParams(
                (int) (0.90 * activity.getScale()),
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp12.gravity = Gravity.CENTER_HORIZONTAL;
        lp12.topMargin = (int) (0.01 * activity.getScale());
        infoBtn.setLayoutParams(lp12);
        // The span in the next lines is applied to the joined text of these two resource strings,
        // not to either one alone.
        String text = resources.getString(R.string.login_member_detail_id) + resources.getString(R.string.login_member_detail_explain);
        Spannable spanText = new SpannableString(text);
        ForegroundColorSpan  fontColorSpan2 = new ForegroundColorSpan(Color.rgb(33,174,230));
        // Colors the characters from index 34 up to but not including 41 of the joined text.
        // SpannableString.setSpan throws IndexOutOfBoundsException if the text is shorter than 41
        // characters, so any edit to either string must keep these indexes in range.
        spanText.setSpan(fontColorSpan2, 34, 41, 0);
        TextView memberInfo2 = new TextView(getActivity());
        memberInfo2.setTextColor(Color.rgb(34,34,34));
        memberInfo2.setText(spanText);
        memberInfo2.setTextSize((int) (12 * activity.getZoomScale()));
        infoBtn.addView(memberInfo2);
        // Transparent tap area that opens the popup
        FrameLayout component = new FrameLayout(getActivity());
        // Despite their names, these hold pixel sizes from getScale(); at 1000 the tap strip is
        // 400 by 40 px, placed 100 px from the left at the bottom of the help text.
        int zoomScale = (int) (0.4 * activity.getScale());
        int zoomScale2 = (int) (0.04 * activity.getScale());
        FrameLayout.LayoutParams lp13 = new FrameLayout.LayoutParams(
                zoomScale,
                zoomScale2
        );
        // BOTTOM gravity puts the strip over the last line of the text. It is added after
        // memberInfo2 in the same FrameLayout, so it lies on top and takes taps in that area while
        // the rest of the text stays inert.
        lp13.gravity = Gravity.BOTTOM;
        lp13.leftMargin = (int) (0.1 * activity.getScale());
        component.setLayoutParams(lp13);
        component.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //POPUP
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // Each tap creates a new popup and replaces the reference held in dialog;
                    // "Tag" is the tag the fragment manager stores it under.
                    dialog = LoginPopupFragment.newInstance();
                    dialog.show(ft, "Tag");

                }
            }
        );
        infoBtn.addView(component);
        parent.addView(infoBtn);

        //MEMBER INFO
        TextView memberInfo3 = new TextView(getActivity());
        memberInfo3.setText(resources.getString(R.string.login_member_phone_title));
        memberInfo3.setTextColor(Color.rgb(34,34,34));
        memberInfo3.setTextSize(13 * activity.getZoomScale());
        memberInfo3.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lp14 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp14.leftMargin = (int) (0.05 * activity.getScale());
        lp14.topMargin = (int) (0.05 * activity.getScale());
        memberInfo3.setLayoutParams(lp14);
        parent.addView(memberInfo3);

        TextView memberDetail1 = new TextView(getActivity());
        memberDetail1.setText(resources.getString(R.string.login_member_detail_phone1));
        memberDetail1.setTextColor(Color.rgb(34,34,34));
        memberDetail1.setTextSize(13 * activity.getZoomScale());
        LinearLayout.LayoutParams lp15 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp15.leftMargin = (int) (0.05 * activity.getScale());
        lp15.topMargin = (int) (0.02 * activity.getScale());
        memberDetail1.setLayoutParams(lp15);
        parent.addView(memberDetail1);

        TextView memberDetail2 = new TextView(getActivity());
        memberDetail2.setText(resources.getString(R.string.login_member_detail_phone2));
        memberDetail2.setTextColor(Color.rgb(34,34,34));
        memberDetail2.setTextSize(13 * activity.getZoomScale());
        LinearLayout.LayoutParams lp16 = new LinearLayout.LayoutParams(
                (int) (0.90 * activity.getScale()),
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp16.leftMargin = (int) (0.05 * activity.getScale());
        memberDetail2.setLayoutParams(lp16);
        parent.addView(memberDetail2);

        //NEW REGISTER
        Bitmap newBtnSrc = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/login_btn_new-entry.png").getAbsolutePath());
        Bitmap newBtnScl = newBtnSrc;

        if(activity.getZoomScale() != 1.0f){
            newBtnScl = CommonMethod.scaleBitmap(newBtnSrc, newBtnSrc.getWidth() * activity.getZoomScale(), newBtnSrc.getHeight() * activity.getZoomScale());
        }

        ImageView newBtnView = new ImageView(getActivity());
        newBtnView.setImageBitmap(newBtnScl);
        LinearLayout.LayoutParams lp17 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp17.gravity = Gravity.CENTER_HORIZONTAL;
        lp17.topMargin = (int) (0.05 * activity.getScale());
        // The bottom margin goes on whichever button ends the form: this one when skipping is off,
        // and the skip button when it is on.
        if (!activity.skipEnabled) {
            lp17.bottomMargin = (int) (0.07 * activity.getScale());
        }

        newBtnView.setLayoutParams(lp17);
        newBtnView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Goes straight to activity.navigateTo, while the login and contact links go
                    // through callback.
                    activity.navigateTo(tag, "move_register_hakuju", null);
                }
            }
        );
        parent.addView(newBtnView);

        //SKIP
        if (activity.skipEnabled) {
            Bitmap skipBtnSrc = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/login_btn_skip.png").getAbsolutePath());
            Bitmap skipBtnScl = skipBtnSrc;
            if(activity.getZoomScale() != 1.0f){
                skipBtnScl = CommonMethod.scaleBitmap(skipBtnSrc, skipBtnSrc.getWidth() * activity.getZoomScale(), skipBtnSrc.getHeight() * activity.getZoomScale());
            }
            ImageView skipBtnView = new ImageView(getActivity());
            skipBtnView.setImageBitmap(skipBtnScl);
            LinearLayout.LayoutParams lp18 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp18.gravity = Gravity.CENTER_HORIZONTAL;
            lp18.topMargin = (int) (0.02 * activity.getScale());
            lp18.bottomMargin = (int) (0.07 * activity.getScale());
            skipBtnView.setLayoutParams(lp18);
            skipBtnView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.navigateTo(tag, "move_home", null);
                    }
                }
            );
            parent.addView(skipBtnView);
            // Set only when the skip button is built, so back-key behaviour changes only in skip
            // mode.
            activity.finishOnBack = true;
        }
    }

    /**
     * Both fields are checked independently, so both error boxes can appear at once; the result is
     * false if either is empty. Only an exact empty string fails, so a field holding spaces
     * passes. A filled field hides its box, but the stored message field keeps its old text.
     */
    public boolean validateInputs(){
        boolean ret =true;
        if(memberIdInput.getText().toString().equals("")){
            ret = false;
            memberIdErrorMessage = "会員IDを入力してください。";
            memberIdError.setText("会員IDを入力してください。");
            memberIdErrorFrame.setVisibility(View.VISIBLE);
        }else {
            memberIdErrorFrame.setVisibility(View.GONE);
        }
        if(memberPhoneInput.getText().toString().equals("")){
            ret = false;
            memberPhoneErrorMessage = "電話番号を入力してください。";
            memberPhoneError.setText("電話番号を入力してください。");
            memberPhoneErrorFrame.setVisibility(View.VISIBLE);
        }else {
            memberPhoneErrorFrame.setVisibility(View.GONE);
        }
        return ret;
    }

    /**
     * Replaces the login error text and shows its box; the next login tap hides it again. The
     * views are created in buildLayout, so this must run on the main thread after that build, or
     * loginError is still null.
     */
    public void showLoginError(String message){
        this.loginErrorMessage = message;
        loginError.setText(message);
        loginErrorFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The tag is passed with every navigateTo call to identify this screen as the sender.
        tag = "LoginHakujuFragment";

        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        // The loading dialog opened here stays up until the runnable posted from run has built the
        // form.
        activity.setLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        // A cached layout is reused as is, keeping its widgets and any typed text. It is first
        // removed from its old parent, because Android throws IllegalStateException when a view
        // that already has a parent is added to another.
        if(rootLayout != null){

            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if(parent != null){

                parent.removeView(rootLayout);
            }

            return rootLayout;
        }

        // A new layout is inflated and built when there is no cached layout, on a restore as well.
        if(rootLayout == null){

            // Inflated with a null root; the template is empty of form widgets until buildLayout
            // runs.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_login_hakuju, null);
            rootLayout.setBackgroundColor(Color.rgb(242, 246, 248));

            // The layout is returned empty now, and the thread fills it after its delay.
            new Thread(this).start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {

        // Clearing the views and nulling the field means a later onCreateView inflates afresh, and
        // a build still pending from run skips buildLayout.
        if(rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        if (activity != null) {
            activity.clearPendingFlag();
            // In skip mode the home fragment's buttons are hidden, isOmiseOpen is set and the
            // content fragment is hidden, leaving this form in view.
            if (activity.skipEnabled) {
                if (activity.homeFragment != null) {
                    activity.homeFragment.hideButtons();
                }
                activity.isOmiseOpen = true;
                activity.setContentFragmentVisible(false);
            } else {
                // Without skip, the home fragment's left icon and listener get state 0 and the
                // right ones get state 2, which is only done when homeFragment exists.
                if (activity.homeFragment != null) {
                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setLeftClickListener(0);

                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);

                }
                if (activity.contentFragment != null) {
                    // An empty label with a null argument is passed for the footer, and the
                    // content fragment is hidden, only when contentFragment exists.
                    activity.addNavigationFooter("", null);
                    activity.setContentFragmentVisible(false);
                }
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        try{

            // The sleep runs on the background thread, so onCreateView has already returned the
            // empty layout before the build starts.
            Thread.sleep(400);

            // A Handler on the main Looper is used because Android views may only be created and
            // changed on the UI thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // If onDestroy nulled rootLayout during the delay, the build is skipped, but
                    // the loading dialog is still closed.
                    if (rootLayout != null) {
                        buildLayout();
                    }
                    //CLOSE LOADING
                    activity.setLoadingDialog(false);
                }
            });

        }catch(Exception e){
        }
    }
}
