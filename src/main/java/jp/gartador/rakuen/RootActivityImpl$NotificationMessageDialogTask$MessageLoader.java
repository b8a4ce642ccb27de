/*
 * Observes the MessageDialog that RootActivityImpl$NotificationMessageDialogTask creates. It is
 * registered before the dialog is shown, so the load starts only once the dialog is resumed. The
 * activity and the notification id are read through the task.
 */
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
class RootActivityImpl$NotificationMessageDialogTask$MessageLoader implements LifecycleObserver
{
    final RootActivityImpl$NotificationMessageDialogTask task;
    final MessageDialog dialog;
    
    RootActivityImpl$NotificationMessageDialogTask$MessageLoader(final RootActivityImpl$NotificationMessageDialogTask task, final MessageDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume(final LifecycleOwner owner) {
        // Runs on every ON_RESUME, so a dialog that is paused and then resumed requests the
        // message again. The user id is looked up fresh each time.
        this.dialog.loadMessageById(this.task.activity, this.task.activity.appId, AppSettings.getInstance(this.task.activity).getUserId(this.task.activity.appId), this.task.notificationId);
    }
}
