/*
 * Runs on the main thread once SyncProgressTask's loop has ended, and writes the final outcome
 * into the progress dialog. The negative button is relabelled OK. The message then reports failure
 * (with the bar set to 2 of 2), cancellation when remote mode is off, or readiness; the last two
 * are followed by the app state's status text.
 */
package in.valrara.ticketprinter;

import android.content.DialogInterface;

class SyncDoneTask implements Runnable {

    final SyncProgressTask task;

    SyncDoneTask(SyncProgressTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(this.task.owner.fragment.getString(R.string.text_ok));
        // syncFailed is checked first, so a failed sync reports failure even if remote mode has
        // also been turned off.
        if (App.getInstance().state.syncFailed) {
            this.task.progressDialog.setProgress(2);
            this.task.progressDialog.setMessage(this.task.owner.fragment.getString(R.string.msg_syncing) + this.task.owner.fragment.getString(R.string.msg_sync_failed));
        } else if (!App.getInstance().state.remoteEnabled) {
            this.task.progressDialog.setMessage(this.task.owner.fragment.getString(R.string.msg_syncing) + this.task.owner.fragment.getString(R.string.msg_sync_cancelled) + App.getInstance().state.status);
        } else {
            this.task.progressDialog.setMessage(this.task.owner.fragment.getString(R.string.msg_syncing) + this.task.owner.fragment.getString(R.string.msg_ready) + App.getInstance().state.status);
        }
    }
}
