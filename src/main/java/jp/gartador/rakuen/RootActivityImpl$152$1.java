package jp.gartador.rakuen;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import app.messagedialog.MessageDialog;
import app.storage.AppSettings;

/**
 * When the dialog resumes, it loads the single message given by messageId.
 */
class RootActivityImpl$152$1 implements LifecycleObserver
{
    final RootActivityImpl$152 this$1;
    final MessageDialog val$dialog;
    
    RootActivityImpl$152$1(final RootActivityImpl$152 this$1, final MessageDialog val$dialog) {
        this.this$1 = this$1;
        this.val$dialog = val$dialog;
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume(final LifecycleOwner owner) {
        this.val$dialog.loadMessageById(this.this$1.this$0, this.this$1.this$0.appId, AppSettings.getInstance(this.this$1.this$0).getUserId(this.this$1.this$0.appId), this.this$1.val$messageId);
    }
}
