/*
 * Validates the serial number entered for remote management and switches remote mode on or off in
 * the shared app state. An empty value disables remote mode and unchecks and disables the strict
 * geofence checkbox. A six-character value enables remote mode, opens a non-cancelable two-step
 * progress dialog, and starts SyncProgressTask on a new thread. The preferences kept in the fields
 * are used later by SyncProgressUpdateTask and SyncDoneTask.
 */
package in.valrara.ticketprinter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

class RemoteManagementChangeListener implements Preference.OnPreferenceChangeListener {

    final SettingsActivity.SettingsFragment fragment;
    final CheckBoxPreference strictGeofencePreference;
    final PreferenceCategory ticketCategory, printCategory;
    final CheckBoxPreference printDeviceNamePreference;

    RemoteManagementChangeListener(SettingsActivity.SettingsFragment fragment, CheckBoxPreference strictGeofencePref, PreferenceCategory ticketCategory, PreferenceCategory printCategory, CheckBoxPreference printDeviceNameCheckBox) {
        this.fragment = fragment;
        this.strictGeofencePreference = strictGeofencePref;
        this.ticketCategory = ticketCategory;
        this.printCategory = printCategory;
        this.printDeviceNamePreference = printDeviceNameCheckBox;
    }

    /**
     * Returning true lets the preference store the typed value, and returning false discards it.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String serialNumber = (String) newValue;
        // Only lengths 0 and 6 pass. For example, "ABC123" enables remote mode and "" disables it,
        // while "12345" shows the invalid-serial snackbar and is rejected.
        if (serialNumber.length() == 6 || serialNumber.length() == 0) {
            // When there is no app state, a valid value is still accepted and saved, but remote
            // mode is neither enabled nor disabled.
            if (App.getInstance().state != null) {
                if (serialNumber.length() == 0) {
                    App.getInstance().state.disableRemote();
                    SettingsActivity.showSnackbar(this.fragment.getActivity(), R.string.msg_disabled);
                    this.strictGeofencePreference.setChecked(false);
                    this.strictGeofencePreference.setEnabled(false);
                    return true;
                }
                // Remote mode is enabled before the dialog and the polling thread start, because
                // SyncProgressTask watches remoteEnabled.
                App.getInstance().state.enableRemote(serialNumber);
                ProgressDialog syncProgressDialog = new ProgressDialog(this.fragment.getActivity());
                syncProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                syncProgressDialog.setTitle(this.fragment.getString(R.string.label_remote));
                syncProgressDialog.setMessage(this.fragment.getString(R.string.msg_syncing) + this.fragment.getString(R.string.msg_sync_initiated));
                // Two steps: SyncProgressUpdateTask sets progress 1 once remote mode is active,
                // and SyncDoneTask sets 2 when the sync failed.
                syncProgressDialog.setMax(2);
                syncProgressDialog.setProgress(0);
                syncProgressDialog.setIcon(R.drawable.ic_cloud);
                // Back and outside taps do not close the dialog, so the user closes it through the
                // negative button, which also clears syncRunning.
                syncProgressDialog.setCancelable(false);
                syncProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.fragment.getString(R.string.text_cancel), new CancelSyncClickListener(this));
                syncProgressDialog.show();
                // Polling runs on a plain thread and keeps going until syncRunning is cleared or
                // the thread is interrupted.
                new Thread(new SyncProgressTask(this, syncProgressDialog)).start();
            }
            return true;
        }
        // Any length other than 0 or 6 ends here, and the old value stays stored.
        SettingsActivity.showSnackbar(this.fragment.getActivity(), R.string.msg_invalid_serial);
        return false;
    }
}
