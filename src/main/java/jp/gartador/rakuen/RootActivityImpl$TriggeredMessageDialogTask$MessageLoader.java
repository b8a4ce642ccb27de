/*
 * Observes the MessageDialog that RootActivityImpl$TriggeredMessageDialogTask creates and
 * registers before showing it. When the dialog resumes, it hands the task's trigger list to
 * loadTriggeredMessage.
 */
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
class RootActivityImpl$TriggeredMessageDialogTask$MessageLoader implements LifecycleObserver
{
    final RootActivityImpl$TriggeredMessageDialogTask task;
    final MessageDialog dialog;
    
    RootActivityImpl$TriggeredMessageDialogTask$MessageLoader(final RootActivityImpl$TriggeredMessageDialogTask task, final MessageDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume(final LifecycleOwner owner) {
        // Runs on every ON_RESUME, so each resume queries the messages again with the current
        // stored user id.
        this.dialog.loadTriggeredMessage(this.task.activity, this.task.activity.appId, AppSettings.getInstance(this.task.activity).getUserId(this.task.activity.appId), this.task.triggers);
    }
}
