/*
 * Shows a screen where the user types a four-digit SMS code into four one-character numeric
 * fields, and sends the code once all four are filled. onCreateView inflates the layout once and
 * starts a thread (run) that waits 400 ms, builds the title, text, digit row and re-input button
 * on the main thread, and hides the loading dialog. Each field's watcher moves focus forward and
 * calls onDigitsChanged, which hands the joined code and the zero-padded mobile number to
 * callback.navigateTo. handleSmsResult routes the answer by comeFromWeb and store, and
 * onDialogResult opens a web page after an OK dialog.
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
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentTransaction;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * Serves as the Runnable for its own delayed view build and as the DialogListener for the result
 * dialogs it opens, while reading and writing public fields of RootActivityImpl such as
 * isStampPending, homeFragment and callCount.
 */
public class TeltaLorSmsCodeFragment extends AbstractCommonFragment implements Runnable, DialogListener {
    LinearLayout contentView;
    RootActivityImpl activity;
    Resources resources;
    /**
     * Self-reference passed to ResultDialogFragment.newInstance, so the dialog receives this
     * fragment, which implements DialogListener.
     */
    TeltaLorSmsCodeFragment fragment;
    public EditText digit1, digit2, digit3, digit4;
    /**
     * Recomputed on every digit change by onDigitsChanged, and true only when each of the four
     * fields holds exactly one character.
     */
    boolean allDigitsFilled;
    ReInputTelButton reInputTelButton;
    ResultDialogFragment smsDialog;
    DisplayMetrics displayMetrics;
    /**
     * Read from IS_COME_FROM_WEB in onActivityCreated; in handleSmsResult it decides whether an OK
     * with store set shows a dialog that leads back to the web or goes straight to the completion
     * screen.
     */
    boolean comeFromWeb;
    /**
     * Read from API_SMS_PARAM with "" as the default, so it stays non-null; only the value "0"
     * changes the URL chosen in onDialogResult.
     */
    String apiSmsParam = "";

    /**
     * Sets isStampPending before onActivityCreated reads it as the back callback's initial enabled
     * state; the loading dialog shown here is hidden by the task that run posts after the delayed
     * build.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.tag = "TeltaLorSmsCodeFragment";
        this.activity = (RootActivityImpl) getActivity();
        if (this.activity != null) {
            this.activity.isStampPending = true;
        }
        this.resources = getActivity().getResources();
        this.activity.setLoadingDialog(true);
        this.displayMetrics = getActivity().getResources().getDisplayMetrics();
        this.fragment = this;
    }

    /**
     * Reuses the same view tree when the fragment's view is recreated, so the digits and the
     * button are built once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (this.contentView != null) {
            // A view can have only one parent, so detaching it from its previous container avoids
            // the IllegalStateException that adding an attached view again would cause.
            ViewGroup parent = (ViewGroup) this.contentView.getParent();
            if (parent != null) {
                parent.removeView(this.contentView);
            }
        } else {
            this.contentView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_teltalor_sms_code, null);
            this.contentView.setBackgroundColor(Color.rgb(255, 255, 255));
            // The delayed build starts only on the first inflation, because a reused view already
            // holds its children.
            new Thread(this).start();
        }
        return this.contentView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Both values are reset before the arguments are read, so a missing bundle leaves them at
        // false and "".
        this.comeFromWeb = false;
        this.apiSmsParam = "";
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.comeFromWeb = arguments.getBoolean("IS_COME_FROM_WEB", false);
            this.apiSmsParam = arguments.getString("API_SMS_PARAM", "");
        }
        // Swallows the back key while the callback is enabled
        this.activity.getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(this.activity.isStampPending) {
                    // The enabled state is taken once from isStampPending, which onCreate set to
                    // true. Because the callback is registered with this fragment as lifecycle
                    // owner, it gets back presses only while the fragment is started and is
                    // removed when the fragment is destroyed.
                    @Override
                    public void handleOnBackPressed() {
                    }
                });
    }

    /**
     * Clears isStampPending and the title, then empties and drops contentView; with contentView
     * null, a build still pending from run skips populateViews but still hides the loading dialog.
     */
    @Override
    public void onDestroy() {
        if (this.activity != null) {
            this.activity.isStampPending = false;
            this.activity.homeFragment.clearTitle();
        }
        if (this.contentView != null) {
            this.contentView.removeAllViews();
            this.contentView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Each resume sets up the shared header again (icon states, click listeners and title) and
     * hides the content fragment; the title size is the zoom scale times 18 truncated to an int,
     * so zoom 1.5 gives 27.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.activity != null) {
            this.activity.clearPendingFlag();
            this.activity.callCount = 0;
            if (this.activity.homeFragment != null) {
                this.activity.homeFragment.setLeftIconState(3);
                this.activity.homeFragment.setLeftClickListener(3);
                this.activity.homeFragment.setRightIconState(2);
                this.activity.homeFragment.setRightClickListener(2);
                this.activity.homeFragment.showTitle(this.resources.getString(R.string.teltalor_sms_title), (int) (this.activity.getZoomScale() * 18.0f), Color.rgb(77, 128, 255), true);
            }
            if (this.activity.contentFragment != null) {
                this.activity.setContentFragmentVisible(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Waits briefly, then builds the views on the main thread
    @Override
    public void run() {
        try {
            // Runs on the worker thread started in onCreateView; views may be changed only on the
            // main thread, so the build is posted to the main looper instead of being done here.
            Thread.sleep(400L);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Covers the case where onDestroy ran during the 400 ms wait and contentView
                    // is already null.
                    if (TeltaLorSmsCodeFragment.this.contentView != null) {
                        TeltaLorSmsCodeFragment.this.populateViews();
                    }
                    TeltaLorSmsCodeFragment.this.activity.setLoadingDialog(false);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Builds the screen from top to bottom into container_view: a bold title, the explanation
     * text, then a centered row of four digit boxes; the re-input button goes into button_view.
     * All four fields are created in this one main-thread pass, so when a watcher fires on user
     * input, the next field it focuses is already assigned.
     */
    private void populateViews() {
        LinearLayout containerView = this.contentView.findViewById(R.id.scroll_view).findViewById(R.id.container_view);
        LinearLayout buttonView = this.contentView.findViewById(R.id.button_view);
        // For example, 30 dp at a density of 3.0 gives 90 px.
        int titleTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, this.displayMetrics);
        TextView titleView = new TextView(getActivity());
        titleView.setText(this.resources.getString(R.string.teltalor_sms_title));
        // The text size in sp is the zoom scale times 18, truncated to an int; zoom 1.2 gives 21.
        titleView.setTextSize((int) (this.activity.getZoomScale() * 18.0f));
        titleView.setTextColor(Color.rgb(34, 34, 34));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleParams.topMargin = titleTopMargin;
        titleView.setLayoutParams(titleParams);
        containerView.addView(titleView);
        int explainTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, this.displayMetrics);
        TextView explainView = new TextView(getActivity());
        explainView.setText(this.resources.getString(R.string.teltalor_sms_code_explain_text));
        explainView.setTextSize((int) (this.activity.getZoomScale() * 13.0f));
        explainView.setTextColor(Color.rgb(34, 34, 34));
        explainView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        explainParams.gravity = Gravity.CENTER_HORIZONTAL;
        explainParams.topMargin = explainTopMargin;
        explainView.setLayoutParams(explainParams);
        containerView.addView(explainView);
        int rowTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, this.displayMetrics);
        LinearLayout digitRow = new LinearLayout(getActivity());
        digitRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.gravity = Gravity.CENTER;
        rowParams.topMargin = rowTopMargin;
        digitRow.setLayoutParams(rowParams);
        containerView.addView(digitRow);
        // The row runs box, spacer, box, spacer, box, spacer, box; at density 2.0 each box is 96
        // px wide and each spacer 20 px, 444 px in all.
        addDigitField1(digitRow);
        digitRow.addView(createSpacer(10.0f));
        addDigitField2(digitRow);
        digitRow.addView(createSpacer(10.0f));
        addDigitField3(digitRow);
        digitRow.addView(createSpacer(10.0f));
        addDigitField4(digitRow);
        this.reInputTelButton = new ReInputTelButton(getActivity());
        // Action 0 is the only value setAction handles, and it navigates to move_teltalor_sms_tel.
        this.reInputTelButton.setAction(0);
        this.reInputTelButton.setLabel(this.resources.getString(R.string.teltalor_sms_re_input_tel_text));
        buttonView.addView(this.reInputTelButton);
    }

    /**
     * The width is fixed in dp, while the MATCH_PARENT height stretches the spacer to the row's
     * height, so it adds only a horizontal gap; 10 dp at density 3.0 is 30 px.
     */
    private LinearLayout createSpacer(float widthDp) {
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, this.displayMetrics);
        LinearLayout spacer = new LinearLayout(getActivity());
        spacer.setOrientation(LinearLayout.HORIZONTAL);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        return spacer;
    }

    /**
     * Adds one bordered 48 by 68 dp box holding the first numeric field; the four addDigitField
     * methods differ only in the field they assign and the field that gets focus next.
     */
    private void addDigitField1(LinearLayout row) {
        int boxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, this.displayMetrics);
        int boxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68.0f, this.displayMetrics);
        LinearLayout box = new LinearLayout(getActivity());
        box.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(boxWidth, boxHeight);
        boxParams.gravity = Gravity.CENTER;
        box.setLayoutParams(boxParams);
        row.addView(box);
        this.digit1 = new EditText(getActivity());
        this.digit1.setBackground(null);
        this.digit1.bringToFront();
        this.digit1.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.digit1.setGravity(Gravity.CENTER);
        this.digit1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        // The zoomed size of 32 is truncated to an int first and then divided by scaleFactor2, so
        // zoom 1.0 gives 32 before the division.
        this.digit1.setTextSize((int) (this.activity.getZoomScale() * 32.0f) / this.activity.scaleFactor2);
        this.digit1.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        this.digit1.setSingleLine();
        this.digit1.setEnabled(true);
        this.digit1.setMaxLines(1);
        // A faint "0" hint marks an empty box.
        this.digit1.setHint("0");
        this.digit1.setHintTextColor(Color.rgb(242, 242, 242));
        // The length filter caps the field at one character, so typing "45" into an empty field
        // keeps only "4"; this is what lets onDigitsChanged test each length for exactly 1.
        this.digit1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        this.digit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text moves focus to the second field, while deleting the digit
                // leaves focus here and still re-checks the code through onDigitsChanged.
                if (editable.toString().length() >= 1) {
                    TeltaLorSmsCodeFragment.this.digit2.requestFocus();
                }
                TeltaLorSmsCodeFragment.this.onDigitsChanged();
            }
        });
        // Centers the field horizontally inside its bordered box once measured
        this.digit1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so it runs once, because the setLayoutParams call below triggers
                // another layout pass that would call it again.
                TeltaLorSmsCodeFragment.this.digit1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int measuredWidth = TeltaLorSmsCodeFragment.this.digit1.getMeasuredWidth();
                TeltaLorSmsCodeFragment.this.digit1.getMeasuredHeight();
                // Centers the field by its left margin: a 96 px box with a 60 px measured field
                // gives (96 - 60) / 2 = 18 px, and a field wider than its box yields a negative
                // margin.
                int leftMargin = (boxWidth - measuredWidth) / 2;
                LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                fieldParams.gravity = Gravity.CENTER;
                fieldParams.leftMargin = leftMargin;
                TeltaLorSmsCodeFragment.this.digit1.setLayoutParams(fieldParams);
            }
        });
        box.addView(this.digit1);
    }

    /**
     * Same construction as addDigitField1 for the second field; its watcher hands focus to the
     * third field.
     */
    private void addDigitField2(LinearLayout row) {
        int boxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, this.displayMetrics);
        int boxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68.0f, this.displayMetrics);
        LinearLayout box = new LinearLayout(getActivity());
        box.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(boxWidth, boxHeight);
        boxParams.gravity = Gravity.CENTER;
        box.setLayoutParams(boxParams);
        row.addView(box);
        this.digit2 = new EditText(getActivity());
        this.digit2.setBackground(null);
        this.digit2.bringToFront();
        this.digit2.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.digit2.setGravity(Gravity.CENTER);
        this.digit2.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        this.digit2.setTextSize((int) (this.activity.getZoomScale() * 32.0f) / this.activity.scaleFactor2);
        this.digit2.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        this.digit2.setSingleLine();
        this.digit2.setEnabled(true);
        this.digit2.setMaxLines(1);
        this.digit2.setHint("0");
        this.digit2.setHintTextColor(Color.rgb(242, 242, 242));
        this.digit2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        this.digit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() >= 1) {
                    TeltaLorSmsCodeFragment.this.digit3.requestFocus();
                }
                TeltaLorSmsCodeFragment.this.onDigitsChanged();
            }
        });
        this.digit2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                TeltaLorSmsCodeFragment.this.digit2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int measuredWidth = TeltaLorSmsCodeFragment.this.digit2.getMeasuredWidth();
                TeltaLorSmsCodeFragment.this.digit2.getMeasuredHeight();
                int leftMargin = (boxWidth - measuredWidth) / 2;
                LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                fieldParams.gravity = Gravity.CENTER;
                fieldParams.leftMargin = leftMargin;
                TeltaLorSmsCodeFragment.this.digit2.setLayoutParams(fieldParams);
            }
        });
        box.addView(this.digit2);
    }

    /**
     * Same construction for the third field; its watcher hands focus to the fourth field.
     */
    private void addDigitField3(LinearLayout row) {
        int boxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, this.displayMetrics);
        int boxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68.0f, this.displayMetrics);
        LinearLayout box = new LinearLayout(getActivity());
        box.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(boxWidth, boxHeight);
        boxParams.gravity = Gravity.CENTER;
        box.setLayoutParams(boxParams);
        row.addView(box);
        this.digit3 = new EditText(getActivity());
        this.digit3.setBackground(null);
        this.digit3.bringToFront();
        this.digit3.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.digit3.setGravity(Gravity.CENTER);
        this.digit3.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        this.digit3.setTextSize((int) (this.activity.getZoomScale() * 32.0f) / this.activity.scaleFactor2);
        this.digit3.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        this.digit3.setSingleLine();
        this.digit3.setEnabled(true);
        this.digit3.setMaxLines(1);
        this.digit3.setHint("0");
        this.digit3.setHintTextColor(Color.rgb(242, 242, 242));
        this.digit3.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        this.digit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() >= 1) {
                    TeltaLorSmsCodeFragment.this.digit4.requestFocus();
                }
                TeltaLorSmsCodeFragment.this.onDigitsChanged();
            }
        });
        this.digit3.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                TeltaLorSmsCodeFragment.this.digit3.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int measuredWidth = TeltaLorSmsCodeFragment.this.digit3.getMeasuredWidth();
                TeltaLorSmsCodeFragment.this.digit3.getMeasuredHeight();
                int leftMargin = (boxWidth - measuredWidth) / 2;
                LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                fieldParams.gravity = Gravity.CENTER;
                fieldParams.leftMargin = leftMargin;
                TeltaLorSmsCodeFragment.this.digit3.setLayoutParams(fieldParams);
            }
        });
        box.addView(this.digit3);
    }

    /**
     * Same construction for the last field; its watcher only re-checks the code and moves focus
     * nowhere, since no field follows.
     */
    private void addDigitField4(LinearLayout row) {
        int boxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, this.displayMetrics);
        int boxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68.0f, this.displayMetrics);
        LinearLayout box = new LinearLayout(getActivity());
        box.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(boxWidth, boxHeight);
        boxParams.gravity = Gravity.CENTER;
        box.setLayoutParams(boxParams);
        row.addView(box);
        this.digit4 = new EditText(getActivity());
        this.digit4.setBackground(null);
        this.digit4.bringToFront();
        this.digit4.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.digit4.setGravity(Gravity.CENTER);
        this.digit4.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        this.digit4.setTextSize((int) (this.activity.getZoomScale() * 32.0f) / this.activity.scaleFactor2);
        this.digit4.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        this.digit4.setSingleLine();
        this.digit4.setEnabled(true);
        this.digit4.setMaxLines(1);
        this.digit4.setHint("0");
        this.digit4.setHintTextColor(Color.rgb(242, 242, 242));
        this.digit4.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        this.digit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing the last digit here starts the send when the first three fields are
                // already filled.
                TeltaLorSmsCodeFragment.this.onDigitsChanged();
            }
        });
        this.digit4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                TeltaLorSmsCodeFragment.this.digit4.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int measuredWidth = TeltaLorSmsCodeFragment.this.digit4.getMeasuredWidth();
                TeltaLorSmsCodeFragment.this.digit4.getMeasuredHeight();
                int leftMargin = (boxWidth - measuredWidth) / 2;
                LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                fieldParams.gravity = Gravity.CENTER;
                fieldParams.leftMargin = leftMargin;
                TeltaLorSmsCodeFragment.this.digit4.setLayoutParams(fieldParams);
            }
        });
        box.addView(this.digit4);
    }

    /**
     * A non-static inner class that reads the fragment's displayMetrics and activity, so it can be
     * created only through a fragment instance; setLabel builds its content and setAction installs
     * its click behavior.
     */
    public class ReInputTelButton extends LinearLayout {
        LinearLayout buttonStripe;
        int borderColor = Color.rgb(212, 212, 212);
        int accentColor = Color.rgb(77, 128, 255);

        public ReInputTelButton(Context context) {
            super(context);
        }

        public void setLabel(String label) {
            // The button fills its parent, while the stripe inside it is 50 dp high with 20 dp
            // margins on the left, right and bottom (100 px and 40 px at density 2.0); each call
            // adds another stripe.
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            this.buttonStripe = new LinearLayout(getContext());
            this.buttonStripe.setBackgroundColor(Color.rgb(255, 255, 255));
            // The drawable replaces the white color set on the line before, since both calls set
            // the same background.
            this.buttonStripe.setBackgroundResource(R.drawable.shape_stroke_2dp_teltalor_code);
            this.buttonStripe.setOrientation(LinearLayout.VERTICAL);
            int stripeHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, TeltaLorSmsCodeFragment.this.displayMetrics);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, TeltaLorSmsCodeFragment.this.displayMetrics);
            TeltaLorSmsCodeFragment.this.activity.getScaleFactor();
            LinearLayout.LayoutParams stripeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, stripeHeight);
            stripeParams.leftMargin = margin;
            stripeParams.rightMargin = margin;
            stripeParams.bottomMargin = margin;
            this.buttonStripe.setLayoutParams(stripeParams);
            TextView labelView = new TextView(getContext());
            labelView.setTypeface(null, Typeface.BOLD);
            labelView.setTextColor(this.accentColor);
            // Label size is the zoom scale times 15, truncated to an int; zoom 1.0 gives 15.
            labelView.setTextSize((int) (TeltaLorSmsCodeFragment.this.activity.getZoomScale() * 15.0f));
            labelView.setText(label);
            labelView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            labelParams.gravity = Gravity.CENTER;
            labelView.setLayoutParams(labelParams);
            this.buttonStripe.addView(labelView);
            addView(this.buttonStripe);
        }

        /**
         * The listener sits on the whole button, not only on the label; any action value other
         * than 0 gives a click that does nothing, and action 0 sends IS_MOVE_SLIDE_RIGHT with the
         * navigation.
         */
        public void setAction(final int action) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (action == 0) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IS_MOVE_SLIDE_RIGHT", true);
                        TeltaLorSmsCodeFragment.this.callback.navigateTo(TeltaLorSmsCodeFragment.this.tag, "move_teltalor_sms_tel", bundle);
                    }
                }
            });
        }
    }

    // Sends the code as soon as all four digits are entered
    private void onDigitsChanged() {
        // Because every field's watcher calls this, whichever field completes the set triggers the
        // send, in any typing order. Deleting a digit and typing a new one sends again.
        // clearDigits empties digit1 first, which makes this false at once, so clearing never
        // sends.
        this.allDigitsFilled = this.digit1.getText().length() == 1 && this.digit2.getText().length() == 1 && this.digit3.getText().length() == 1 && this.digit4.getText().length() == 1;
        if (this.allDigitsFilled) {
            sendSmsCode();
        }
    }

    private void sendSmsCode() {
        // Digits 1, 2, 3 and 4 give "1234"; when reached from onDigitsChanged the code is always
        // four characters.
        String code = this.digit1.getText().toString() + this.digit2.getText().toString() + this.digit3.getText().toString() + this.digit4.getText().toString();
        Bundle bundle = new Bundle();
        bundle.putString("code", code);
        // %1$07d left-pads with zeros to at least seven digits, so 12345 becomes "0012345" and
        // longer numbers print unchanged.
        bundle.putString("mobile_number", String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMobileNumber())));
        this.callback.navigateTo(this.tag, "request_teltalor_api_sms_code", bundle);
    }

    /**
     * Any result other than exactly "OK" shows the NG dialog. An OK with store false requests the
     * user status whether or not the user came from the web. An OK with store true shows the OK
     * dialog when comeFromWeb is set, and otherwise navigates to move_teltalor_sms_complete with
     * no bundle.
     */
    public void handleSmsResult(String result, boolean store) {
        if (result.equals("OK")) {
            if (this.comeFromWeb) {
                if (store) {
                    showSmsDialog(ResultDialogFragment.DialogType.DialogTypeSmsSendOK);
                } else {
                    sendUserStatusRequest();
                }
            } else if (store) {
                this.callback.navigateTo(this.tag, "move_teltalor_sms_complete", null);
            } else {
                sendUserStatusRequest();
            }
        } else {
            showSmsDialog(ResultDialogFragment.DialogType.DialogTypeSmsSendNG);
        }
    }

    private void sendUserStatusRequest() {
        // Shows the loading dialog again before the request; the bundle carries the same
        // zero-padded mobile number as sendSmsCode plus a fixed response_tag string, and the
        // navigation uses an empty source tag.
        this.activity.setLoadingDialog(true);
        Bundle bundle = new Bundle();
        bundle.putString("mobile_number", String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMobileNumber())));
        bundle.putString("response_tag", "request_teltalor_api_user_status_success_set_store");
        this.callback.navigateTo("", "request_teltalor_api_user_status", bundle);
    }

    /**
     * Each setText fires that field's watcher with empty text, which neither moves focus nor sends
     * a code.
     */
    public void clearDigits() {
        this.digit1.setText("");
        this.digit2.setText("");
        this.digit3.setText("");
        this.digit4.setText("");
    }

    /**
     * The dialog is not cancelable, so back presses and outside touches don't dismiss it; its type
     * is set on the instance before show, and the fragment's tag doubles as the dialog's fragment
     * tag.
     */
    private void showSmsDialog(ResultDialogFragment.DialogType dialogType) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        this.smsDialog = ResultDialogFragment.newInstance(this.fragment);
        this.smsDialog.dialogType = dialogType;
        this.smsDialog.setCancelable(false);
        this.smsDialog.show(transaction, this.tag);
    }

    /**
     * Only SmsSendOK is handled, so an NG dialog returns here with no action. The URL joins the
     * base with the mypage path, or with the login path when apiSmsParam is "0", and is passed to
     * move_web with IS_OVERRIDE_BACKKEY_EVENT set.
     */
    @Override
    public void onDialogResult(ResultDialogFragment.DialogType dialogType) {
        if (dialogType == ResultDialogFragment.DialogType.DialogTypeSmsSendOK) {
            this.activity.homeFragment.clearTitle();
            String url = CommonMethod.concatStrings(this.activity.getString(R.string.teltalor_web_base_url), this.activity.getString(R.string.teltalor_url_mypage));
            if (this.apiSmsParam.equals("0")) {
                url = CommonMethod.concatStrings(this.activity.getString(R.string.teltalor_web_base_url), this.activity.getString(R.string.teltalor_url_login));
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
            bundle.putString("MOVE_URL", url);
            this.callback.navigateTo(this.tag, "move_web", bundle);
        }
    }
}
