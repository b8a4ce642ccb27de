/*
 * Base fragment that reads left and right navigation settings from its arguments and reports to a
 * host through FragmentCallback. showMessagesAsync checks stored messages on a background thread.
 * When a message is found, it opens a MessageDialog on the main thread, and the dialog loads the
 * triggered messages once it resumes. Tapping a message routes through ContentNavigationService or
 * a NavigationButton, passes the button to callback.handleMove, records the click and closes the
 * dialog. checkAndShowError waits for an XmlHandler to become ready and shows an error alert when
 * it does not. setCallback must be called before logError, log, notify or a message tap, because
 * callback is used without a null check.
 */
package jp.gartador.rakuen.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import app.messagedialog.MessageDialog;
import app.storage.AppSettings;
import app.xml.XmlHandler;

import kotlin.Unit;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.omiseapp.OmiseAppApplication;
import jp.gartador.rakuen.omiseapp.data.repository.MessageRepository;
import jp.gartador.rakuen.omiseapp.service.ContentNavigationService;

import navigation.NavigationButton;

//抽象クラス
public abstract class AbstractCommonFragment extends Fragment {

    /**
     * Set to "AbstractCommonFragment" in onCreate; used as the log tag and as the tag passed by
     * logError.
     */
    public String tag;
    /**
     * These navigation values are read from the arguments in onCreate; each stays -1 when its key
     * is absent.
     */
    protected int leftNavigation = -1;
    protected int rightNavigation = -1;
    protected int leftNavigationAction = -1;
    protected int rightNavigationAction = -1;
    public FragmentCallback callback;

    // 画面遷移を要求するインターフェース
    public interface FragmentCallback {
        void navigateTo(String tag, String action, Object escapeParams);

        void handleMove(String key, NavigationButton button);
        void notify(String tag, String action, Object params);
    }

    /**
     * When called through showMessagesAsync, this runs on a CompletableFuture worker thread, so
     * the database lookup stays off the UI thread; all dialog work is posted to the main looper.
     */
    private void showMessageDialogs(List messages, final FragmentActivity activity) {
        // preparation check
        if(OmiseAppApplication.database.getMessageListDao().fetchOne(messages) == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MessageDialog messageDialog = new MessageDialog();
                //watch lifecycle
                messageDialog.getLifecycle().addObserver(new LifecycleObserver() {
                    // The triggered messages are loaded only once the dialog reaches ON_RESUME, so
                    // loading follows the dialog's own lifecycle rather than the show call.
                    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                    void onResume(LifecycleOwner lifecycleOwner) {
                        //show a message dialog.
                        RootActivityImpl activity = (RootActivityImpl) getActivity();
                        if(activity == null){
                            return;
                        }
                        // storeId is the user id that AppSettings stores for the activity's appId.
                        String storeId = AppSettings.getInstance(getActivity()).getUserId(activity.appId);
                        Activity uiThreadActivity = getActivity();
                        uiThreadActivity.runOnUiThread(()->  showTriggeredMessage(messageDialog, activity, storeId, messages));
                    }

                    private void showTriggeredMessage(MessageDialog messageDialog, RootActivityImpl activity, String storeId, List messageList) {
                        messageDialog.loadTriggeredMessage(getActivity(), activity.appId, storeId, messageList);
                    }
                });
                // send the message click destination information to main screen.
                // set button action on main thread.
                messageDialog.actionListener = (actionData, messageId) -> handleAction(activity, messageDialog, (MessageDialog.DestinationData) actionData, (Integer) messageId);
                // show a message dialog mode
                messageDialog.show(activity.getSupportFragmentManager(), "message_dialog");
            }

            // Returns Unit.INSTANCE to satisfy the Kotlin function type of the listener. Content
            // types not listed do nothing, and NEWS, COUPON, V2COUPON and WEB do nothing when
            // their id or url is null.
            private Unit handleAction(final FragmentActivity activity, MessageDialog messageDialog, MessageDialog.DestinationData destinationData, Integer messageId) {
                RootActivityImpl rootActivity = (RootActivityImpl) activity;
                ContentNavigationService service = new ContentNavigationService(rootActivity);
                NavigationButton navButton = new NavigationButton(activity);;
                // contentIdが存在しない場合は画面遷移を行わない
                switch (destinationData.getContentType()){
                    case NEWS:
                        if(destinationData.getContentId() != null) {
                            service.checkNews(destinationData.getContentId());
                        }
                        break;
                    case COUPON:
                        if(destinationData.getContentId() != null) {
                            service.checkCoupon(destinationData.getContentId());
                        }
                        break;
                    case WEB:
                        if(destinationData.getUrl() != null) {
                            service.openWebUrl(destinationData.getUrl());
                        }
                        break;
                    // Clears the stamp-shown setting for this app before setting up navigation to
                    // "stamp".
                    case STAMP:
                        AppSettings.getInstance(getContext()).setStampShown(rootActivity.appId, false);
                        navButton.setup("stamp", NavigationButton.NavigationArea.NAVIGATION_NONE);
                        break;
                    case SETTING:
                        navButton.setup("setting", NavigationButton.NavigationArea.NAVIGATION_NONE);
                        break;
                    case V2COUPON:
                        if(destinationData.getContentId() != null) {
                            service.showV2Coupon(destinationData.getContentId(), false);
                        }
                        break;
                }

                // 遷移先をコールバックへ渡す
                activity.runOnUiThread((() -> sendNavigation(navButton)));

                // Only positive ids are reported as clicked; an id of 0 or below skips the
                // repository call.
                if(messageId > 0) {
                    activity.runOnUiThread((() -> markClicked(activity, messageId)));
                }
                // The dialog is dismissed at once, while the callback and the click report wait in
                // the UI thread's queue.
                messageDialog.dismiss();
                return Unit.INSTANCE;
            }

            private void sendNavigation(NavigationButton navButton) {
                // The host receives an empty string as the move key for every message tap.
                callback.handleMove("", navButton);
            }

            private void markClicked(final FragmentActivity activity, Integer messageId) {
                RootActivityImpl rootActivity = (RootActivityImpl) activity;
                if(rootActivity == null){
                    return;
                }
                String storeId = AppSettings.getInstance(rootActivity).getUserId(rootActivity.appId);
                MessageRepository.INSTANCE.markMessageClicked(rootActivity, rootActivity.appId, storeId, messageId.toString());
            }
        });
    }

    /**
     * Returns true as soon as the handler is ready. Otherwise it checks ready once a second for up
     * to 10 counted tries, which blocks the calling thread for about ten seconds, then posts an
     * error alert to the main thread and returns false. A null argument returns false with no
     * alert.
     */
    public boolean checkAndShowError(Object object) {
        XmlHandler xmlHandler = (XmlHandler) object;
        if(xmlHandler == null) return false;

        // 割り込まれた場合は回数に数えない
        for(int i = 0; i < 10; ) {
            if(xmlHandler.ready) return true;
            try{
                Thread.sleep(1000);
                i++;
            }catch (InterruptedException ie){
                SentryLogcatAdapter.e(tag, "InterruptedException occurred:", ie);
            }
        }

        new Handler(Looper.getMainLooper()).post(new Runnable(){
            public void run(){
                // If the fragment is no longer attached when this runs, no alert is shown.
                RootActivityImpl activity = (RootActivityImpl)getActivity();
                if(activity == null){
                    return;
                }
                activity.showAlertDialog(activity.getResources().getString(R.string.dialog_confirm_title), activity.getResources().getString(R.string.dialog_error_mes),
                        activity.getResources().getString(R.string.dialog_button_close));
            }
        });

        return false;
    }

    // エラーを通知する。
    public void logError(String mes) {
        // The error text travels as the action argument, with -1 as params.
        callback.navigateTo(tag, mes, -1);
    }

    public void log(String key, String value) {
        // Goes through this class's notify, which forwards to callback.notify with -1 as params.
        notify(key, value, -1);
    }

    public void setCallback(FragmentCallback value) {
        callback = value;
    }

    public void showMessagesAsync(final FragmentActivity activity, List messages) {
        final FragmentActivity fActive = activity;
        // Runs showMessageDialogs on a background thread and returns to the caller at once.
        CompletableFuture.runAsync(() -> showMessageDialogs(messages, fActive));
    }

    public void notify(String tag, String action, Object params) { callback.notify(tag, action, params); }

    //画面生成時に呼ばれる
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses that call super.onCreate get this value unless they set tag afterwards.
        tag = "AbstractCommonFragment";

        // Get Navigation Settings
        Bundle extras = this.getArguments();
        // With no arguments, all four navigation values stay at -1.
        if (extras != null) {
            if (extras.containsKey("LEFT_NAVIGATION")) leftNavigation = extras.getInt("LEFT_NAVIGATION");
            if (extras.containsKey("RIGHT_NAVIGATION")) rightNavigation = extras.getInt("RIGHT_NAVIGATION");
            if (extras.containsKey("LEFT_NAVIGATION_ACTION")) leftNavigationAction = extras.getInt("LEFT_NAVIGATION_ACTION");
            if (extras.containsKey("RIGHT_NAVIGATION_ACTION")) rightNavigationAction = extras.getInt("RIGHT_NAVIGATION_ACTION");
        }
    }
}
