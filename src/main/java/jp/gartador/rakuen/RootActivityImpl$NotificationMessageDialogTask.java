/*
 * Shows a MessageDialog for a message that came with a notification.
 * RootActivityImpl.updateDataAsync posts this task to the main thread only after that message has
 * been synced. A lifecycle observer loads the message when the dialog resumes. The action listener
 * turns the tapped destination into a move: news, coupons and web pages go through
 * ContentNavigationService, and stamp and setting go through the activity's handleMove. Afterwards
 * a positive message id is marked clicked with the stored user id, and the dialog is closed.
 */
package jp.gartador.rakuen;

import jp.gartador.rakuen.omiseapp.data.repository.MessageRepository;
import jp.gartador.rakuen.omiseapp.service.ContentNavigationService;
import app.messagedialog.MessageDialog;
import navigation.NavigationButton;
import kotlin.Unit;
import app.storage.AppSettings;

/**
 * Shows a MessageDialog for one message id.
 */
class RootActivityImpl$NotificationMessageDialogTask implements Runnable
{
    final RootActivityImpl activity;
    final String notificationId;
    
    RootActivityImpl$NotificationMessageDialogTask(final RootActivityImpl activity, final String notificationId) {
        this.activity = activity;
        this.notificationId = notificationId;
    }
    
    @Override
    public void run() {
        final MessageDialog dialog = new MessageDialog();
        // The observer has to be added before show, because the load starts on ON_RESUME.
        dialog.getLifecycle().addObserver(new RootActivityImpl$NotificationMessageDialogTask$MessageLoader(this, dialog));
        dialog.actionListener = (destinationData, messageId) -> {
            // A new ContentNavigationService is built for each tap, so two taps share no state.
            final ContentNavigationService contentNavigationService = new ContentNavigationService(this.activity);
            // Stays null unless STAMP or SETTING was chosen, so handleMove runs only for those two
            // cases.
            NavigationButton navigationButton = null;
            switch (destinationData.getContentType()) {
                case NEWS: {
                    // A destination without an id, or without a URL, does nothing here. It still
                    // reaches the click record and the dismissal below.
                    if (destinationData.getContentId() != null) {
                        contentNavigationService.checkNews(destinationData.getContentId());
                    }
                    break;
                }
                case V2COUPON: {
                    if (destinationData.getContentId() != null) {
                        contentNavigationService.showV2Coupon(destinationData.getContentId(), false);
                    }
                    break;
                }
                case COUPON: {
                    if (destinationData.getContentId() != null) {
                        contentNavigationService.checkCoupon(destinationData.getContentId());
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
                    navigationButton = new NavigationButton(this.activity);
                    // The button uses the "stamp" key with NAVIGATION_NONE. Unlike the triggered
                    // dialog, this path leaves the stamp-shown flag as it is.
                    navigationButton.setup("stamp", NavigationButton.NavigationArea.NAVIGATION_NONE);
                    break;
                }
                case SETTING: {
                    navigationButton = new NavigationButton(this.activity);
                    navigationButton.setup("setting", NavigationButton.NavigationArea.NAVIGATION_NONE);
                    break;
                }
            }
            if (navigationButton != null) {
                // navigationButton is reassigned inside the switch, so a final copy is needed
                // before the lambda can capture it.
                final NavigationButton button = navigationButton;
                // runOnUiThread runs the move at once when already on the UI thread, and otherwise
                // queues it.
                this.activity.runOnUiThread(() -> {
                    this.activity.handleMove("", button);
                    return;
                });
            }
            // Ids of 0 or less skip markMessageClicked.
            if (messageId <= 0) {
                dialog.dismiss();
                return Unit.INSTANCE;
            }
            else {
                this.activity.runOnUiThread(() -> {
                    // The user id is read when the posted task runs, not at the moment of the tap.
                    final String storedValue = AppSettings.getInstance(this.activity).getUserId(this.activity.appId);
                    MessageRepository.INSTANCE.markMessageClicked(this.activity, this.activity.appId, storedValue, messageId.toString());
                    return;
                });
                // dismiss is called directly from the listener, whether or not the posted mark has
                // run yet.
                dialog.dismiss();
                return Unit.INSTANCE;
            }
        };
        dialog.show(this.activity.getSupportFragmentManager(), "simple");
    }
}
