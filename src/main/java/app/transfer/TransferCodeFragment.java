/*
 * Builds the transfer-code screen: a dark title bar, an input box pre-filled with the member's
 * transfer code, a red explanation and a button that navigates to "change_transcode". onCreateView
 * inflates fragment_transfer once and keeps it in a field; on later calls the same layout is
 * detached from its old parent and returned. Only the first inflation starts a worker thread, and
 * its run method posts buildView to the main looper, so the child views are added once and on the
 * UI thread. onResume sets the header icons and content visibility on the host activity, and
 * onPause hides the keyboard.
 */
package app.transfer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;

import navigation.RegistrationBox;

public class TransferCodeFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Root view kept across view recreation; null until the first onCreateView.
     */
    RelativeLayout layout;

    RootActivityImpl activity;
    DisplayMetrics metrics;

    /**
     * Created in buildView and null before it runs, which onPause checks for.
     */
    RegistrationBox editor;
    Button confirmButton;

    public void buildView(){
        // Every view below is appended in order to this container from the inflated layout, so
        // buildView must run after onCreateView.
        LinearLayout transferView = (LinearLayout) layout.findViewById(R.id.transferView);

        //タイトル取得
        String title = getResources().getString(R.string.change_code_title);
        TextView titleText = new TextView(getActivity());
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setBackgroundColor(Color.rgb(48, 35, 34));
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(18.0f * activity.getZoomScale());
        titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        titleText.setText(title);
        // 40 dp scaled by zoom: at density 2 and zoom 1.5 this is 40 * 2 * 1.5 = 120 px.
        int titleHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics) * activity.getZoomScale());
        LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleHeight);
        titleText.setLayoutParams(titleParam);
        transferView.addView(titleText);

        editor = new RegistrationBox(getActivity());
        editor.addEditBox("", "");
        editor.setTextFilter(RegistrationBox.FilterType.BOX_FILTER_TYPE_TRANSFER);
        editor.getEditBox().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        editor.getEditBox().setTextSize((int) (32 * (activity.getZoomScale())));
        editor.getEditBox().setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allerta-Regular.ttf"));
        // The box starts with the member's current transfer code, shown in the bundled Allerta
        // font at 32 times zoom.
        editor.getEditBox().setText(RootActivityImpl.memberInfo.getTransferCode());

        int editPadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics) * activity.getZoomScale()); // テキストのパディング

        // layout.paramsにパディングを追加する
        FrameLayout.LayoutParams editboxParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Only a left margin is set, so the text is inset from the box's left edge by 20 dp times
        // zoom.
        editboxParams.leftMargin = editPadding;
        editor.getEditBox().setLayoutParams(editboxParams);

        int editHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics) * (activity.getZoomScale()));
        int verticalmargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics) * (activity.getZoomScale()));
        // The box is 95 percent of the activity scale wide and 60 dp times zoom high, placed 30 dp
        // times zoom below the title.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (activity.getScale() * 0.95), editHeight);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = verticalmargin;
        editor.setLayoutParams(params);

        transferView.addView(editor);

        // COMPLEX_UNIT_PX returns the value unchanged, so these are simply 0.02 em letter spacing
        // and a 1.1 line-spacing multiplier.
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, metrics);
        float lineSpacingMult = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, metrics);

        //説明文
        String explainText = getResources().getString(R.string.change_code_explain);
        TextView explain = new TextView(getContext());
        explain.setTypeface(null, Typeface.BOLD);
        explain.setLetterSpacing(letterSpacing);
        explain.setLineSpacing(0.0f, lineSpacingMult);

        explain.setTextColor(Color.rgb(239, 59, 50));
        explain.setTextSize(12.0f * activity.getZoomScale());

        explain.setText(explainText);

        int explainMarginTop = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics) * (activity.getZoomScale()));
        int explainMarginLeft = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics) * (activity.getZoomScale()));
        int explainMarginRight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics) * (activity.getZoomScale()));
        int explainMarginBottom = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics) * (activity.getZoomScale()));

        // A fresh params object is made here, so the editor's params set above stay as they are.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = explainMarginTop;
        params.leftMargin = explainMarginLeft;
        params.rightMargin = explainMarginRight;
        params.bottomMargin = explainMarginBottom;
        explain.setLayoutParams(params);
        transferView.addView(explain);

        // ----------変更ボタン生成
        String buttonText = getResources().getString(R.string.change_code_button);
        confirmButton = new Button(getActivity());
        confirmButton.setBackgroundResource(R.drawable.changetrans_button);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setTypeface(null, Typeface.BOLD);
        confirmButton.setText(buttonText);

        int btnWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics) * activity.getZoomScale());
        int btnHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics) * activity.getZoomScale());

        // The button is 80 percent of the scale wide, with a bottom margin of 30 dp times zoom.
        LinearLayout.LayoutParams confirmButtonParams = new LinearLayout.LayoutParams((int) (activity.getScale() * 0.80), LinearLayout.LayoutParams.WRAP_CONTENT);
        confirmButtonParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        confirmButtonParams.leftMargin = 0;
        confirmButtonParams.bottomMargin = btnHeight;
        confirmButton.setLayoutParams(confirmButtonParams);
        transferView.addView(confirmButton);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button) v;
                Bundle bundle = new Bundle();
                // Clickable is switched off and back on within this one handler, around the
                // navigation call and the flag set on the activity.
                button.setClickable(false);
                // tag, set in onCreate, is passed as the source of the navigation.
                callback.navigateTo(tag, "change_transcode", null);
                activity.isCarFlag = true;
                button.setClickable(true);
            }
        });
        // EditBox(transCode)にフォーカス
        editor.getEditBox().post(new Runnable() {
            @Override
            public void run() {
                // Posted so that it runs after the edit box is attached and has a window token; it
                // forces the soft keyboard open and focuses the box.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(editor.getEditBox().getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                editor.getEditBox().requestFocus();
            }
        });
    }

    public RegistrationBox getEditor() {
        return editor;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any view exists, so the confirm handler always passes this value.
        tag = "CalroBexFragment";
        activity = (RootActivityImpl) getActivity();
        metrics = getActivity().getResources().getDisplayMetrics();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is made, and since the thread is not started, buildView does
        // not run.
        if (container == null) {
            return null;
        }

        if (layout != null) {
            // リターン時、まだあったら返す
            ViewParent parent = layout.getParent();
            // A view can have only one parent, so the kept layout is removed from the old one
            // before it is returned for reattachment.
            if (parent != null) {
                ViewGroup group = (ViewGroup) parent;
                group.removeView(layout);
            }
            return layout; // 早期リターン
        }

        // With no kept layout one is built, on a state restore too.
        layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_transfer, null);
        layout.setBackgroundColor(Color.rgb(242, 240, 235));

        // The thread only posts buildView back to the main thread, and it starts only here, so the
        // views are not added twice.
        new Thread(this).start();

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // キーボードを閉じる
        if (editor != null) {
            // The box takes focus before its window token is used to hide the soft keyboard.
            editor.getEditBox().requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editor.getEditBox().getApplicationWindowToken(), 0);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            // Resets the activity's pending flag and call counter each time this screen resumes.
            activity.clearPendingFlag();
            activity.callCount = 0;

            if (null != activity.homeFragment) {
                // Header icons and click handlers use state 1 on the left and 2 on the right.
                activity.homeFragment.setLeftIconState(1);
                activity.homeFragment.setLeftClickListener(1);
                activity.homeFragment.setRightIconState(2);
                activity.homeFragment.setRightClickListener(2);
            }

            // The content fragment is hidden only when one exists and the activity is not busy;
            // otherwise it is shown.
            if (activity.contentFragment != null && !activity.isBusy) {
                activity.setContentFragmentVisible(false);
            } else {
                activity.setContentFragmentVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void run() {

        try {
            // The handler is bound to the main looper because views may only be changed on the UI
            // thread; any exception here is discarded.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    buildView();
                }
            });
        } catch (Exception ex) {
        }
    }
}
