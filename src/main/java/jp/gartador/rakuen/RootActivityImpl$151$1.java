package jp.gartador.rakuen;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import app.messagedialog.MessageDialog;
import app.storage.AppSettings;

/**
 * When the dialog resumes, it loads the triggered messages for the app id and stored value.
 */
class RootActivityImpl$151$1 implements LifecycleObserver
{
    final RootActivityImpl$151 this$1;
    final MessageDialog val$dialog;
    
    RootActivityImpl$151$1(final RootActivityImpl$151 this$1, final MessageDialog val$dialog) {
        this.this$1 = this$1;
        this.val$dialog = val$dialog;
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume(final LifecycleOwner owner) {
        this.val$dialog.loadTriggeredMessage(this.this$1.this$0, this.this$1.this$0.appId, AppSettings.getInstance(this.this$1.this$0).getUserId(this.this$1.this$0.appId), this.this$1.val$messages);
    }
}
