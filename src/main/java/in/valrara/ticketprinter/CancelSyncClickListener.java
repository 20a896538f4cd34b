/*
 * Dismisses the sync progress dialog and clears the shared syncRunning flag, which lets
 * SyncProgressTask leave its polling loop and post its final summary.
 */
package in.valrara.ticketprinter;

import android.content.DialogInterface;

class CancelSyncClickListener implements DialogInterface.OnClickListener {

    final RemoteManagementChangeListener owner;

    CancelSyncClickListener(RemoteManagementChangeListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        App.getInstance().state.syncRunning = false;
    }
}
