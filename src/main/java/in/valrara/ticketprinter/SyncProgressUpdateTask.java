/*
 * Runs on the main thread once remote mode is active. It moves the sync dialog to step 1 of 2 with
 * a completed message, flags the settings as changed for the caller, and re-enables and re-adds
 * the strict geofence and device-name preferences that SettingsFragment removed without remote
 * mode.
 */
package in.valrara.ticketprinter;

class SyncProgressUpdateTask implements Runnable {

    final SyncProgressTask task;

    SyncProgressUpdateTask(SyncProgressTask task) {
        this.task = task;
    }

    public void run() {
        this.task.progressDialog.setProgress(1);
        this.task.progressDialog.setMessage(this.task.owner.fragment.getString(R.string.msg_syncing) + this.task.owner.fragment.getString(R.string.msg_sync_completed));
        SettingsActivity.setSettingsChanged(true);
        this.task.owner.strictGeofencePreference.setEnabled(true);
        this.task.owner.ticketCategory.addPreference(this.task.owner.strictGeofencePreference);
        this.task.owner.printCategory.addPreference(this.task.owner.printDeviceNamePreference);
    }
}
