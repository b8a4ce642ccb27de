/*
 * Shows a screen for entering a phone number in three digit fields (3, 4 and 4 digits) and enables
 * a send button only when all three are full. A tap on the button hands the joined number, the
 * member's mobile number and the arguments the fragment was opened with to the host callback. The
 * layout is not built in onCreateView: a background thread waits 400 ms, then posts buildLayout to
 * the main thread and hides the loading dialog that onCreate showed. The send result comes back
 * through onSmsResult, which opens a result dialog, and onDialogResult moves on to the code screen
 * only after a successful send. The activity's isStampPending flag is set in onCreate, decides
 * whether back presses are swallowed, and is cleared in onDestroy.
 */
package app.teltalor.sms;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;

/**
 * Runnable supplies the delayed layout build started from onCreateView, and DialogListener
 * receives the result dialog's answer in onDialogResult.
 */
public class SmsTelFragment extends AbstractCommonFragment implements Runnable, DialogListener {

    Resources resources;
    DisplayMetrics metrics;
    RootActivityImpl activity;
    /**
     * Points at this instance. It is set in onCreate and passed to
     * ResultDialogFragment.newInstance when a result dialog is created.
     */
    SmsTelFragment fragment;
    /**
     * Holds the most recently shown result dialog and is replaced on every showResultDialog call.
     */
    ResultDialogFragment dialog;

    public boolean isBusy = false;
    RelativeLayout rootView;
    public EditText phoneFirst;
    public EditText phoneMiddle;
    public EditText phoneLast;
    SendButton sendButton;
    /**
     * Mirrors the outcome of the last updateSendState call. It is reset to false at the start of
     * every check.
     */
    boolean inputComplete;
    /**
     * Read from the arguments in onActivityCreated and forwarded unchanged, together with
     * apiSmsParam, in both the send bundle and the move to the code screen.
     */
    boolean isFromWeb;
    String apiSmsParam = "";

    /**
     * Needs exact lengths of 3, 4 and 4. For example "090", "1234", "567" fails on the last field
     * and leaves the button inactive. The length filters cap each field, so these lengths are
     * reached only when a field is full. buildLayout must have run first, because this method
     * dereferences the fields and sendButton.
     */
    private void updateSendState() {
        inputComplete = false;
        if (phoneFirst.getText().length() == 3 && phoneMiddle.getText().length() == 4 && phoneLast.getText().length() == 4) {
            inputComplete = true;
            sendButton.setState(true);
        } else {
            sendButton.setState(false);
        }
    }

    /**
     * Returns a new 15 x 3 dp dark bar on every call, because one view can have only one parent
     * and the input row needs two dividers.
     */
    private LinearLayout createDivider() {
        // applyDimension turns dp into pixels using the screen density, and the cast truncates. At
        // density 2.0 this gives a 30 px by 6 px bar.
        int dividerWidth = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
        int dividerHeight = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
        LinearLayout dividerLayout = new LinearLayout(getActivity());
        dividerLayout.setOrientation(LinearLayout.HORIZONTAL);
        dividerLayout.setBackgroundColor(Color.rgb(0x22, 0x22, 0x22));
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(dividerWidth, dividerHeight);
        dividerLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        dividerLayout.setLayoutParams(dividerLayoutParams);
        return dividerLayout;
    }

    /**
     * Appends, in order, the heading, the explanation, the label row, the bordered input frame and
     * the send button to container_view inside scroll_view. It runs on the main thread from run(),
     * and it needs rootView, metrics, resources and activity to be set already.
     */
    private void buildLayout() {

        ScrollView scrollView = rootView.findViewById(R.id.scroll_view);
        LinearLayout container = scrollView.findViewById(R.id.container_view);

        //マージン
        int marginLarge = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 30, metrics);

        //電話番号見出しTextView
        TextView textView = new TextView(getActivity());
        textView.setText(resources.getString(R.string.teltalor_sms_tel_text));
        // The size is 18 sp times the activity's zoom scale, truncated to int. A zoom of 1.5 gives
        // 27.
        textView.setTextSize((int)(18 * activity.getZoomScale()));
        textView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        textViewParams.topMargin = marginLarge;
        textView.setLayoutParams(textViewParams);
        container.addView(textView);

        //説明文TextView
        int marginSmall = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        TextView explainTextView = new TextView(getActivity());
        explainTextView.setText(resources.getString(R.string.teltalor_sms_tel_explain_text));
        explainTextView.setTextSize((int)(13 * activity.getZoomScale()));
        explainTextView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        explainTextView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams explainTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        explainTextViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        explainTextViewParams.topMargin = marginSmall;
        explainTextView.setLayoutParams(explainTextViewParams);
        container.addView(explainTextView);

        //電話番号ラベルと補足ラベルのレイアウト
        int marginMediumLarge = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
        LinearLayout numLayout = new LinearLayout(getActivity());
        numLayout.setOrientation(LinearLayout.HORIZONTAL);
        numLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams numLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        numLayoutParams.topMargin = marginMediumLarge;
        numLayoutParams.leftMargin = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
        numLayout.setLayoutParams(numLayoutParams);
        TextView phoneLabel = new TextView(getActivity());
        phoneLabel.setText(resources.getString(R.string.teltalor_sms_tel_num_text));
        phoneLabel.setTextSize((float)(16 * activity.getZoomScale()));
        phoneLabel.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        phoneLabel.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams phoneLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneLabel.setLayoutParams(phoneLabelParams);
        numLayout.addView(phoneLabel);
        TextView numLabel = new TextView(getActivity());
        numLabel.setText(resources.getString(R.string.teltalor_sms_tel_only_text));
        numLabel.setTextSize((float)(13 * activity.getZoomScale()));
        numLabel.setTextColor(Color.rgb(0xb7, 0xb7, 0xb7));
        LinearLayout.LayoutParams numLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        numLabelParams.leftMargin = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        numLabel.setLayoutParams(numLabelParams);
        numLayout.addView(numLabel);
        container.addView(numLayout);

        //境界線
        int marginSmallVS = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 11, metrics);
        // The 68 dp height is used both for the border frame and for each EditText, so the fields
        // fill the frame vertically.
        int boderHeight = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 68, metrics);
        FrameLayout borderFrame = new FrameLayout(getActivity());
        borderFrame.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams borderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, boderHeight);
        borderLayoutParams.topMargin = marginSmallVS;
        borderLayoutParams.leftMargin = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        borderLayoutParams.rightMargin = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        // The bottom margin keeps the send button, which is added later, away from the input
        // frame.
        borderLayoutParams.bottomMargin = marginLarge;
        borderFrame.setLayoutParams(borderLayoutParams);

        container.addView(borderFrame);

        //入力レイアウト
        LinearLayout inputBaseLayout = new LinearLayout(getActivity());
        inputBaseLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams phoneLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        phoneLayoutParams.weight = 1;
        // This horizontal row inside the bordered frame holds, in order, field, divider, field,
        // divider, field.
        borderFrame.addView(inputBaseLayout);

        //発信先電話番号EditText
        phoneFirst = new EditText(getActivity());
        // Clearing the EditText background removes its default styling, so the frame's
        // layout_border drawable is the only outline.
        phoneFirst.setBackground(null);
        phoneFirst.bringToFront();
        phoneFirst.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneFirst.setGravity(Gravity.CENTER);
        phoneFirst.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // 32 sp is scaled by zoom and truncated to int, then divided by the activity's
        // scaleFactor2. The two other fields use the same size.
        phoneFirst.setTextSize(((int)(32 * activity.getZoomScale())) / activity.scaleFactor2);
        phoneFirst.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        phoneFirst.setSingleLine();
        phoneFirst.setEnabled(true);
        phoneFirst.setMaxLines(1);
        // This single-slot array is shared: phoneMiddle later swaps in a 4-character filter, and
        // phoneLast receives the same array.
        InputFilter[] filterArray = new InputFilter[1];
        int maxLength = 3;
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        phoneFirst.setFilters(filterArray);
        phoneFirst.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Moves focus to the middle field once three digits are present. Because of the
                // 3-character filter, this happens only at exactly three.
                if (editable.toString().length() >= 3) phoneMiddle.requestFocus();
                // Runs on every edit, deletions included, so removing a digit disables the button
                // again.
                updateSendState();
            }
        });

        // The first field has a fixed 87 dp width and no weight, so only the middle and last
        // fields share the leftover row width.
        int boderWidth = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 87, metrics);
        LinearLayout.LayoutParams phoneFirstParams = new LinearLayout.LayoutParams(boderWidth, boderHeight);
        phoneFirst.setLayoutParams(phoneFirstParams);
        inputBaseLayout.addView(phoneFirst);

        //境界線
        LinearLayout dividerLayout = createDivider();
        inputBaseLayout.addView(dividerLayout);

        //発信先電話番号
        phoneMiddle = new EditText(getActivity());
        phoneMiddle.setBackground(null);
        phoneMiddle.bringToFront();
        phoneMiddle.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneMiddle.setGravity(Gravity.CENTER);
        phoneMiddle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        phoneMiddle.setTextSize(((int)(32 * activity.getZoomScale())) / activity.scaleFactor2);
        phoneMiddle.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        phoneMiddle.setSingleLine();
        phoneMiddle.setEnabled(true);
        phoneMiddle.setMaxLines(1);
        filterArray[0] = new InputFilter.LengthFilter(4);
        phoneMiddle.setFilters(filterArray);
        phoneMiddle.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() >= 4) phoneLast.requestFocus();
                updateSendState();
            }
        });

        // The 97 dp base width with weight 1 lets the field grow into the free space in the row.
        int boderWidth2 = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 97, metrics);
        LinearLayout.LayoutParams phoneMiddleParams = new LinearLayout.LayoutParams(boderWidth2, boderHeight);
        phoneMiddleParams.weight = 1;
        phoneMiddle.setLayoutParams(phoneMiddleParams);
        inputBaseLayout.addView(phoneMiddle);

        //境界線
        LinearLayout dividerLayout2 = createDivider();
        inputBaseLayout.addView(dividerLayout2);

        //発信先電話番号EditText
        phoneLast = new EditText(getActivity());
        phoneLast.setBackground(null);
        phoneLast.bringToFront();
        phoneLast.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneLast.setGravity(Gravity.CENTER);
        phoneLast.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        phoneLast.setTextSize(((int)(32 * activity.getZoomScale())) / activity.scaleFactor2);
        phoneLast.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        phoneLast.setSingleLine();
        phoneLast.setEnabled(true);
        phoneLast.setMaxLines(1);
        // At this point the array holds the 4-character filter set for phoneMiddle, so the last
        // field is capped at 4.
        phoneLast.setFilters(filterArray);
        phoneLast.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The last field has no focus jump and only refreshes the button state.
                updateSendState();
            }
        });

        // Reuses phoneMiddle's params object, so both fields get 97 dp plus weight 1 and split the
        // extra width equally.
        phoneLast.setLayoutParams(phoneMiddleParams);
        inputBaseLayout.addView(phoneLast);

        //送るボタン
        sendButton = new SendButton(getActivity());
        // Action 0 is the only value the click listener acts on. setOnClickListener makes the view
        // clickable, but buildLabel's setState(false) on the next line switches that off again.
        sendButton.setAction(0);
        sendButton.buildLabel(resources.getString(R.string.teltalor_sms_send_text));
        container.addView(sendButton);
    }

    /**
     * The dialog is created with this fragment as its argument and marked non-cancelable, so it
     * closes only through its own buttons, whose outcome reaches onDialogResult. The fragment's
     * tag is reused as the dialog's tag.
     */
    private void showResultDialog(ResultDialogFragment.DialogType type) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        dialog = ResultDialogFragment.newInstance(fragment);
        dialog.dialogType = type;
        dialog.setCancelable(false);
        dialog.show(ft, this.tag);
    }

    /**
     * Only the exact string "OK" counts as success. Any other value, including an empty string,
     * shows the failure dialog, and result must be non-null for equals to be called.
     */
    public void onSmsResult(String result) {
        if (result.equals("OK")) showResultDialog(ResultDialogFragment.DialogType.DialogTypeTelSendOK);
        else showResultDialog(ResultDialogFragment.DialogType.DialogTypeTelSendNG);
    }

    /**
     * Each setText fires that field's watcher. Empty text never triggers a focus jump, and the
     * last call leaves the button inactive.
     */
    public void clearInputs() {
        phoneFirst.setText("");
        phoneMiddle.setText("");
        phoneLast.setText("");
        updateSendState();
    }

    /**
     * The button is a FrameLayout that wraps a colored LinearLayout holding a centered label. As
     * an inner class it reads the fragment's metrics, activity, fields and sendButton.
     */
    public class SendButton extends FrameLayout {

        //内容レイアウト
        LinearLayout content;
        boolean enabled = false;
        int activeColor = Color.rgb(0x4d, 0x80, 0xff);

        int inactiveColor = Color.rgb(0xd4, 0xd4, 0xd4);

        public SendButton(Context context) {
            super(context);
        }

        /**
         * Must run before any setState call, because setState recolors content, which this method
         * creates.
         */
        public void buildLabel(String titleText) {
            content = new LinearLayout(this.getContext());
            content.setBackgroundColor(inactiveColor);
            content.setOrientation(LinearLayout.VERTICAL);
            // The content is 50 dp tall with 20 dp side margins, matching the side margins of the
            // input frame.
            int boderHeight = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 50, metrics);
            int margin = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
            LinearLayout.LayoutParams borderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, boderHeight);
            borderLayoutParams.leftMargin = margin;
            borderLayoutParams.rightMargin = margin;
            content.setLayoutParams(borderLayoutParams);

            TextView label = new TextView(this.getContext());
            label.setTypeface(null, Typeface.BOLD);
            label.setTextColor(Color.rgb(255, 255, 255));
            label.setTextSize((int)(15 * activity.getZoomScale()));
            label.setText(titleText);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            labelParams.weight = 1;
            labelParams.gravity = Gravity.CENTER;
            label.setLayoutParams(labelParams);
            content.addView(label);

            addView(content);
            // Refers to the outer sendButton field, not this. That works only because the field is
            // assigned before buildLabel is called.
            sendButton.setState(false);

        }

        /**
         * The listener is attached once. Disabling the button relies on setState toggling
         * clickability, not on removing the listener.
         */
        public void setAction(final int action) {
            this.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (action == 0) {
                        // The loading dialog is shown before navigation and is not hidden anywhere
                        // in this class.
                        activity.setLoadingDialog(true);
                        // The parts are joined with no separators. For example "090" + "1234" +
                        // "5678" gives "09012345678".
                        String tel = phoneFirst.getText().toString() + phoneMiddle.getText().toString() + phoneLast.getText().toString();
                        Bundle bundle = new Bundle();
                        bundle.putString("telephone", tel);
                        // %1$07d zero-pads an integral value to at least seven digits, so 12345
                        // becomes "0012345" while longer numbers stay unchanged.
                        bundle.putString("mobile_number", String.format("%1$07d", RootActivityImpl.memberInfo.getMobileNumber()));
                        bundle.putBoolean("IS_COME_FROM_WEB", isFromWeb);
                        bundle.putString("API_SMS_PARAM", apiSmsParam);
                        // The fragment's tag and the "request_teltalor_api_sms_tel" key pick the
                        // host's next step, and the bundle keys must match what that step reads.
                        callback.navigateTo(tag, "request_teltalor_api_sms_tel", bundle);
                    }
                }
            });
        }

        /**
         * Clickability is set on the outer sendButton. A non-clickable button ignores taps, so its
         * listener fires only while all three fields are full.
         */
        public void setState(boolean inputComplete) {
            enabled = inputComplete;
            if (enabled) {
                sendButton.setClickable(true);
                content.setBackgroundColor(activeColor);
            } else {
                sendButton.setClickable(false);
                content.setBackgroundColor(inactiveColor);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isFromWeb = false;
        apiSmsParam = "";
        Bundle args = getArguments();
        if (args != null) {
            isFromWeb = args.getBoolean("IS_COME_FROM_WEB", false);
            apiSmsParam = args.getString("API_SMS_PARAM", "");
        }
        // The callback's enabled state comes from isStampPending at registration, which onCreate
        // has set to true. The empty handler then swallows back presses, and passing this as the
        // owner ties the callback to the fragment's lifecycle.
        activity.getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(activity.isStampPending) {
            @Override
            public void handleOnBackPressed() {}
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "TeltaLorSmsTelFragment";
        activity = (RootActivityImpl)getActivity();
        if (activity != null) {
            activity.isStampPending = true;
        }
        //リソース取得
        resources = getActivity().getResources();
        activity.setLoadingDialog(true);
        //DPI取得
        metrics = getActivity().getResources().getDisplayMetrics();
        fragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        } else {
            // The view is inflated and built whenever there is no retained view.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_teltalor_sms_tel, null);
            rootView.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
            // The EditTexts and sendButton stay null until the posted buildLayout runs, so nothing
            // that touches them may run earlier.
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (activity != null) {
            activity.isStampPending = false;
            activity.homeFragment.clearTitle();
        }
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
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
            activity.callCount = 0;
            if (activity.homeFragment != null) {
                activity.homeFragment.setLeftIconState(3);
                activity.homeFragment.setLeftClickListener(3);
                activity.homeFragment.setRightIconState(2);
                activity.homeFragment.setRightClickListener(2);
                int titleTextSize = (int) (18 * activity.getZoomScale());
                activity.homeFragment.showTitle(resources.getString(R.string.teltalor_sms_title), titleTextSize, Color.rgb(0x4d, 0x80, 0xff), true);
            }
            if (activity.contentFragment != null) activity.setContentFragmentVisible(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDialogResult(ResultDialogFragment.DialogType type) {
        if (type == ResultDialogFragment.DialogType.DialogTypeTelSendOK) {
            Bundle args = new Bundle();
            args.putBoolean("IS_COME_FROM_WEB", isFromWeb);
            args.putString("API_SMS_PARAM", apiSmsParam);
            // The same web flag and API parameter received in the arguments are passed on to the
            // code screen.
            callback.navigateTo(tag, "move_teltalor_sms_code", args);
        }
    }

    @Override
    public void run() {
        try {
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (rootView != null) buildLayout();
                    // Runs even when rootView is null, so the loading dialog from onCreate is
                    // still dismissed after the fragment has been destroyed.
                    activity.setLoadingDialog(false);
                }
            });
        } catch (Exception e) {
        }
    }
}
