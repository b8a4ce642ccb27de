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
class RootActivityImpl$151 implements Runnable
{
    final RootActivityImpl this$0;
    final List val$messages;
    
    RootActivityImpl$151(final RootActivityImpl this$0, final List val$messages) {
        this.this$0 = this$0;
        this.val$messages = val$messages;
    }
    
    @Override
    public void run() {
        final MessageDialog d = new MessageDialog();
        d.getLifecycle().addObserver(new RootActivityImpl$151$1(this, d));
        // integer is the clicked message id. Values of 0 or less mean there is no message to mark,
        // and the dialog just closes.
        d.actionListener = (destinationData, integer) -> {
            final ContentNavigationService contentNavigationService = new ContentNavigationService(this.this$0);
            // The NavigationButton is always created, so handleMove runs even for NEWS, COUPON and
            // WEB, where setup was never called.
            final NavigationButton navigationButton = new NavigationButton(this.this$0);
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
                    AppSettings.getInstance(this.this$0.appContext).setStampShown(this.this$0.appId, false);
                    navigationButton.setup("stamp", NavigationButton.NavigationArea.NAVIGATION_NONE);
                    break;
                }
                case SETTING: {
                    navigationButton.setup("setting", NavigationButton.NavigationArea.NAVIGATION_NONE);
                    break;
                }
                default: {
                    break;
                }
            }
            this.this$0.runOnUiThread(() -> {
                this.this$0.handleMove("", navigationButton);
                return;
            });
            if (integer <= 0) {
                d.dismiss();
                return Unit.INSTANCE;
            }
            else {
                // The click is marked on the UI thread after the move is queued. dismiss() runs
                // right away, before either posted task.
                this.this$0.runOnUiThread(() -> {
                    final String storedValue = AppSettings.getInstance(this.this$0).getUserId(this.this$0.appId);
                    MessageRepository.INSTANCE.markMessageClicked(this.this$0, this.this$0.appId, storedValue, integer.toString());
                    return;
                });
                d.dismiss();
                return Unit.INSTANCE;
            }
        };
        d.show(this.this$0.getSupportFragmentManager(), "simple");
    }
}
