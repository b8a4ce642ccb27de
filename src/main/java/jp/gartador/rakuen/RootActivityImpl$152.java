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
class RootActivityImpl$152 implements Runnable
{
    final RootActivityImpl this$0;
    final String val$messageId;
    
    RootActivityImpl$152(final RootActivityImpl this$0, final String val$messageId) {
        this.this$0 = this$0;
        this.val$messageId = val$messageId;
    }
    
    @Override
    public void run() {
        final MessageDialog d = new MessageDialog();
        d.getLifecycle().addObserver(new RootActivityImpl$152$1(this, d));
        d.actionListener = (destinationData, integer) -> {
            final ContentNavigationService contentNavigationService = new ContentNavigationService(this.this$0);
            // Stays null unless STAMP or SETTING was chosen, so handleMove runs only for those two
            // cases.
            NavigationButton navigationButton = null;
            switch (destinationData.getContentType()) {
                case NEWS: {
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
                    navigationButton = new NavigationButton(this.this$0);
                    navigationButton.setup("stamp", NavigationButton.NavigationArea.NAVIGATION_NONE);
                    break;
                }
                case SETTING: {
                    navigationButton = new NavigationButton(this.this$0);
                    navigationButton.setup("setting", NavigationButton.NavigationArea.NAVIGATION_NONE);
                    break;
                }
            }
            if (navigationButton != null) {
                final NavigationButton button = navigationButton;
                this.this$0.runOnUiThread(() -> {
                    this.this$0.handleMove("", button);
                    return;
                });
            }
            // Ids of 0 or less skip markMessageClicked.
            if (integer <= 0) {
                d.dismiss();
                return Unit.INSTANCE;
            }
            else {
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
