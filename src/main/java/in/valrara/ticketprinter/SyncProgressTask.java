/*
 * Background loop started by RemoteManagementChangeListener that checks the shared app state every
 * 500 ms. The first time remote mode is on, it creates a ticket session if a route is selected and
 * no session exists, stores the routes-modified status, and posts SyncProgressUpdateTask to the
 * UI. It stops when syncRunning is cleared, for instance by the cancel button, or when the thread
 * is interrupted, and then posts SyncDoneTask.
 */
package in.valrara.ticketprinter;

import android.app.ProgressDialog;

import app.remote.RouteData;
import app.remote.TicketList;

class SyncProgressTask implements Runnable {

    final RemoteManagementChangeListener owner;
    final ProgressDialog progressDialog;

    SyncProgressTask(RemoteManagementChangeListener remoteManagementChangeListener, ProgressDialog syncProgressDialog) {
        this.owner = remoteManagementChangeListener;
        this.progressDialog = syncProgressDialog;
    }

    public void run() {
        // Guards the one-time update, so the session creation and the dialog step 1 happen at most
        // once per run.
        boolean isUpdated = false;
        // Poll until the sync ends or is cancelled; update the dialog once remote mode is active
        while (true) {
            try {
                Thread.sleep(500);
                if (App.getInstance().state.remoteEnabled && !isUpdated) {
                    isUpdated = true;
                    // A session is created only when a route index of 0 or more is selected and
                    // the session count is zero.
                    if (RouteData.getInstance().getSelectedRoute() >= 0 && TicketList.getInstance().getSessionCount() == 0) {
                        TicketList.getInstance().create();
                    }
                    App.getInstance().state.setStatus(TicketList.getInstance().getRoutesModified());
                    SettingsActivity.postOnUiThread(new SyncProgressUpdateTask(this));
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Thread.interrupted() || !App.getInstance().state.syncRunning) {
                break;
            }
        }
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SettingsActivity.postOnUiThread(new SyncDoneTask(this));
    }
}
