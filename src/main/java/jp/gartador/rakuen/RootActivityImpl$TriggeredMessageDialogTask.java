/*
 * Shows a MessageDialog for the stored messages whose trigger matches the given list. At start-up,
 * showStartMessages posts it with the start trigger, and only after it has found a match. The
 * observer loads the matching messages when the dialog resumes. The action listener routes the
 * tapped destination: content ids and URLs go through ContentNavigationService, and stamp and
 * setting go through a NavigationButton that is handed to handleMove on the UI thread. A positive
 * message id is then marked clicked before the dialog is dismissed.
 */
package jp.gartador.rakuen;

import java.util.List;

import jp.gartador.rakuen.omiseapp.data.repository.MessageRepository;
import jp.gartador.rakuen.omiseapp.service.ContentNavigationService;
import app.messagedialog.MessageDialog;
import navigation.NavigationButton;
import kotlin.Unit;
import app.storage.AppSettings;

/**
 * Shows a MessageDialog for a list of messages and handles the chosen destination.
 */
class RootActivityImpl$TriggeredMessageDialogTask implements Runnable
{
    final RootActivityImpl activity;
    /**
     * A raw List of trigger keys, passed unchanged to loadTriggeredMessage.
     */
    final List triggers;
    
    RootActivityImpl$TriggeredMessageDialogTask(final RootActivityImpl activity, final List triggers) {
        this.activity = activity;
        this.triggers = triggers;
    }
    
    @Override
    public void run() {
        final MessageDialog dialog = new MessageDialog();
        // Added before show, so loading waits for ON_RESUME.
        dialog.getLifecycle().addObserver(new RootActivityImpl$TriggeredMessageDialogTask$MessageLoader(this, dialog));
        // messageId is the clicked message id. Values of 0 or less mean there is no message to mark,
        // and the dialog just closes.
        dialog.actionListener = (destinationData, messageId) -> {
            // The service and the button are created new for every tap, so taps share no state.
            final ContentNavigationService contentNavigationService = new ContentNavigationService(this.activity);
            // The NavigationButton is always created, so handleMove runs even for NEWS, COUPON and
            // WEB, where setup was never called.
            final NavigationButton navigationButton = new NavigationButton(this.activity);
            switch (destinationData.getContentType()) {
                case NEWS: {
                    if (destinationData.getContentId() != null) {
                        contentNavigationService.checkNews(destinationData.getContentId());
                        break;
                    }
                    break;
                }
                case V2COUPON: {
                    if (destinationData.getContentId() != null) {
                        contentNavigationService.showV2Coupon(destinationData.getContentId(), false);
                        break;
                    }
                    break;
                }
                case COUPON: {
                    if (destinationData.getContentId() != null) {
                        contentNavigationService.checkCoupon(destinationData.getContentId());
                        break;
                    }
                    break;
                }
                case WEB: {
                    if (destinationData.getUrl() != null) {
                        contentNavigationService.openWebUrl(destinationData.getUrl());
                        break;
                    }
                    break;
                }
                case STAMP: {
                    // Resets the stamp-shown flag for this app before the stamp screen opens.
                    AppSettings.getInstance(this.activity.appContext).setStampShown(this.activity.appId, false);
                    navigationButton.setup("stamp", NavigationButton.NavigationArea.NAVIGATION_NONE);
                    break;
                }
                case SETTING: {
                    navigationButton.setup("setting", NavigationButton.NavigationArea.NAVIGATION_NONE);
                    break;
                }
                // An unknown content type goes straight on to the move and the dismissal below.
                default: {
                    break;
                }
            }
            // runOnUiThread runs at once on the UI thread and otherwise queues the task.
            // handleMove returns without doing anything when the button's move is null.
            this.activity.runOnUiThread(() -> {
                this.activity.handleMove("", navigationButton);
                return;
            });
            if (messageId <= 0) {
                dialog.dismiss();
                return Unit.INSTANCE;
            }
            else {
                // The click is marked on the UI thread after the move is queued. dismiss() runs
                // right away, before either posted task.
                this.activity.runOnUiThread(() -> {
                    // The user id is read when the posted task runs.
                    final String storedValue = AppSettings.getInstance(this.activity).getUserId(this.activity.appId);
                    MessageRepository.INSTANCE.markMessageClicked(this.activity, this.activity.appId, storedValue, messageId.toString());
                    return;
                });
                dialog.dismiss();
                return Unit.INSTANCE;
            }
        };
        dialog.show(this.activity.getSupportFragmentManager(), "simple");
    }
}
