/*
 * Hosts the preference screen and guards it with an optional PIN that is stored only as a
 * PinHasher hash under pref_pin. onResume asks for the PIN when a hash is stored and the
 * PrintCooldown singleton reports its cooldown elapsed. onPause marks or resets that cooldown
 * depending on whether the last entered hash matched. Static fields hold the hashes, a UI handler
 * and a settings-changed flag, so that listeners and the sync tasks in this package can reach
 * them; onBackPressed reports the flag to the caller as result code 1. SettingsFragment wires the
 * individual preferences.
 */
package in.valrara.ticketprinter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import app.remote.PinHasher;
import app.remote.PrintCooldown;
import app.remote.RouteData;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Shared singleton whose isCooldownElapsed decides in onResume whether to prompt; it is reset
     * on a mismatch or a wrong entry and marked on a match.
     */
    private static final PrintCooldown pinManager = PrintCooldown.getInstance();
    /**
     * Hash of the saved PIN, or empty when no PIN is set; it is reloaded from pref_pin in onCreate
     * and onResume.
     */
    private static String storedPinHash = "";
    /**
     * Hash of the most recently typed PIN. Being static, it outlives a single activity instance
     * and is compared with storedPinHash in onPause.
     */
    private static String enteredPinHash = "";
    /**
     * Handler bound to the main looper, through which background threads such as SyncProgressTask
     * post UI work via postOnUiThread.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned in onCreate; onResume reads it, so it depends on onCreate having run first.
     */
    private static SharedPreferences prefs = null;
    /**
     * Set after a completed remote sync, or when route editing opens without remote mode;
     * onBackPressed consumes it and clears it.
     */
    private static boolean settingsChanged = false;
    /**
     * Both dialogs are built in onResume, and onPause dismisses whichever is still showing.
     */
    private AlertDialog pinErrorDialog = null, pinEntryDialog = null;

    /**
     * Shows a long snackbar over the activity's content view, using the secondary color as its
     * background.
     */
    public static void showSnackbar(Activity activity, int msgResId) {
        Snackbar
                .make(activity.findViewById(android.R.id.content), activity.getString(msgResId), Snackbar.LENGTH_LONG)
                .setBackgroundTint(activity.getResources().getColor(R.color.colorSecondary))
                .show();
    }

    /**
     * These static accessors and setters give the anonymous listeners and the sync classes in this
     * package access to the private PIN and dialog state.
     */
    static AlertDialog getPinErrorDialog(SettingsActivity activity) {
        return activity.pinErrorDialog;
    }

    static AlertDialog getPinEntryDialog(SettingsActivity activity) {
        return activity.pinEntryDialog;
    }

    static String getStoredPinHash() {
        return storedPinHash;
    }

    static String getEnteredPinHash() {
        return enteredPinHash;
    }

    static PrintCooldown getPinManager() {
        return pinManager;
    }

    static void setEnteredPinHash(String value) {
        enteredPinHash = value;
    }

    static void setSettingsChanged(boolean changed) {
        settingsChanged = changed;
    }

    /**
     * Can be called from any thread; the task runs later on the main thread in posting order.
     */
    static void postOnUiThread(Runnable task) {
        postToHandler(task);
    }

    private static void postToHandler(Runnable task) {
        uiHandler.post(task);
    }

    /**
     * Handles the action bar's up arrow by running the same back logic and then finishing;
     * returning null means no parent intent is launched from here.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        onBackPressed();
        finish();
        return null;
    }

    public void onBackPressed() {
        // Route preferences are reloaded before leaving, so values changed on this screen are in
        // effect when the caller resumes.
        RouteData.loadPreferences();
        Intent resultIntent = new Intent(this, getIntent().getClass());
        // Result code 1 signals changed settings; when nothing changed, no result is set here.
        if (settingsChanged) {
            setResult(1, resultIntent);
        }
        // Cleared so that the next visit to settings starts without a stale change flag.
        settingsChanged = false;
        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment replaces the whole content view, which is also the view that showSnackbar
        // anchors to.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        storedPinHash = prefs.getString("pref_pin", "");
        // One-time migration of the legacy pref_pin_enable flag. If that flag turned the PIN off,
        // or the stored hash equals the hash of "12345", the PIN is cleared. The flag is then
        // removed, so this block does not run again.
        if (prefs.contains("pref_pin_enable")) {
            if (!prefs.getBoolean("pref_pin_enable", true) || storedPinHash.equals(PinHasher.hash("12345"))) {
                prefs.edit().putString("pref_pin", "").apply();
                storedPinHash = "";
            }
            prefs.edit().remove("pref_pin_enable").apply();
        }
    }

    public void onPause() {
        super.onPause();
        // With no PIN stored, both hashes are empty and count as a match, so markPrinted is
        // called. Any other mismatch, including never having entered a PIN, calls reset.
        if (!enteredPinHash.equals(storedPinHash)) {
            pinManager.reset();
        } else {
            pinManager.markPrinted();
        }
        // A dialog still open at pause means the PIN was not verified, so the cooldown is reset
        // even if the match check above marked it.
        if (pinErrorDialog != null && pinErrorDialog.isShowing()) {
            pinErrorDialog.dismiss();
            pinManager.reset();
        }
        if (pinEntryDialog != null && pinEntryDialog.isShowing()) {
            pinEntryDialog.dismiss();
            pinManager.reset();
        }
    }

    public void onResume() {
        super.onResume();
        // Reloaded on each resume, because the PIN preference may have changed or cleared the
        // stored hash.
        storedPinHash = prefs.getString("pref_pin", "");
        // The prompt appears only when a PIN hash is stored and PrintCooldown reports the cooldown
        // has elapsed.
        if (pinManager.isCooldownElapsed() && !storedPinHash.isEmpty()) {
            // Shown on top of the still-open prompt after each wrong entry.
            pinErrorDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.msg_pin_not_set)).setNeutralButton(getString(R.string.text_ok), null).create();
            final AlertDialog.Builder pinEntryBuilder = new AlertDialog.Builder(this);
            pinEntryBuilder.setTitle(getString(R.string.label_pin));
            pinEntryBuilder.setIcon(R.drawable.ic_warning);
            final EditText pinField = new EditText(this);
            // Numeric keyboard with the typed digits masked.
            pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // Pressing Done on the keyboard clicks the prompt's OK button, so the same check runs.
            pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        getPinEntryDialog(SettingsActivity.this).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    }
                    return false;
                }
            });
            pinEntryBuilder.setMessage(getString(R.string.msg_enter_pin));
            // Back cannot dismiss the prompt; the only ways out are a correct PIN or Cancel, which
            // finishes the activity.
            pinEntryBuilder.setCancelable(false);
            pinEntryBuilder.setView(pinField);
            // Cancel resets the cooldown and clears the entered hash, so the next visit prompts
            // again.
            pinEntryBuilder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getPinManager().reset();
                    setEnteredPinHash("");
                    SettingsActivity.this.finish();
                }
            });
            // An empty listener just makes the OK button exist. The real handler is attached after
            // show, so that a wrong PIN does not close the dialog.
            pinEntryBuilder.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            pinEntryDialog = pinEntryBuilder.create();
            Window window = pinEntryDialog.getWindow();
            if (window != null) {
                // Opens the keyboard together with the dialog.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            pinEntryDialog.show();
            pinField.requestFocus();
            // getButton returns the button only after show, so this step must follow show.
            pinEntryDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The typed text is hashed and kept statically. A wrong entry clears the
                    // field, resets the cooldown and shows the error dialog, while the prompt
                    // stays open.
                    setEnteredPinHash(PinHasher.hash(pinField.getText().toString()));
                    if (!getEnteredPinHash().equals(getStoredPinHash())) {
                        pinField.setText("");
                        getPinManager().reset();
                        getPinErrorDialog(SettingsActivity.this).show();
                        return;
                    }
                    // On a match the prompt closes, and onPause later sees equal hashes and marks
                    // the cooldown.
                    getPinEntryDialog(SettingsActivity.this).dismiss();
                }
            });
        }
    }

    /**
     * Loads the preference XML and attaches listeners. Most EditTextPreferences get the same click
     * handler, which makes the keyboard's Done key press the dialog's OK button.
     */
    public static class SettingsFragment extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            final PreferenceCategory ticketCategory = (PreferenceCategory) findPreference("Ticket");
            final PreferenceCategory printCategory = (PreferenceCategory) findPreference("Print");
            final CheckBoxPreference strictGeofencePreference = (CheckBoxPreference) findPreference("pref_geofence_strict");
            final CheckBoxPreference printDeviceNamePreference = (CheckBoxPreference) findPreference("pref_print_device_name");
            // Without remote mode, strict geofence is unchecked, and both it and the device-name
            // option are removed; SyncProgressUpdateTask adds them back after a sync.
            if (!App.getInstance().state.remoteEnabled) {
                strictGeofencePreference.setChecked(false);
                ticketCategory.removePreference(strictGeofencePreference);
                printCategory.removePreference(printDeviceNamePreference);
            }
            final EditTextPreference pinPreference = (EditTextPreference) findPreference("pref_pin");
            pinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // The listener is attached on each click, to the EditText the preference
                    // dialog is about to show.
                    EditText inputField = pinPreference.getEditText();
                    inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                AlertDialog dialog = (AlertDialog) pinPreference.getDialog();
                                try {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                                } catch (Exception e) {
                                }
                            }
                            return false;
                        }
                    });
                    // The field starts empty, so the stored hash is never shown as if it were the
                    // PIN.
                    inputField.setText("");
                    inputField.requestFocus();
                    return true;
                }
            });
            pinPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A non-empty PIN is replaced by its hash. An empty entry is stored as an
                    // empty string, which removes the PIN, and a snackbar is shown.
                    if (!newValue.toString().isEmpty()) {
                        newValue = PinHasher.hash(newValue.toString());
                    } else {
                        SettingsActivity.showSnackbar(SettingsFragment.this.getActivity(), R.string.msg_pin_empty);
                    }
                    // The value is written here directly, and returning false stops the preference
                    // from also saving the raw typed PIN.
                    pinPreference.getEditor().putString("pref_pin", newValue.toString()).apply();
                    return false;
                }
            });
            final EditTextPreference remoteManagementPreference = (EditTextPreference) findPreference("pref_remote_management");
            // Turns recognizable patterns in the dialog message, such as web addresses, into
            // clickable links.
            SpannableString dialogMessage = new SpannableString(remoteManagementPreference.getDialogMessage());
            Linkify.addLinks(dialogMessage, Linkify.ALL);
            remoteManagementPreference.setDialogMessage(dialogMessage);
            remoteManagementPreference.setPositiveButtonText(getString(R.string.text_enter));
            remoteManagementPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    EditText inputField = remoteManagementPreference.getEditText();
                    inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                ((AlertDialog) remoteManagementPreference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                            }
                            return false;
                        }
                    });
                    // Selecting all lets the user overwrite the current serial by typing.
                    inputField.selectAll();
                    inputField.requestFocus();
                    return true;
                }
            });
            // Serial validation, enabling or disabling remote mode, and the sync dialog are all
            // handled by RemoteManagementChangeListener.
            remoteManagementPreference.setOnPreferenceChangeListener(new RemoteManagementChangeListener(this, strictGeofencePreference, ticketCategory, printCategory, printDeviceNamePreference));
            findPreference("pref_route_edit").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Without remote mode, opening route editing sets the changed flag, so
                    // onBackPressed later returns result code 1.
                    if (!App.getInstance().state.remoteEnabled) {
                        SettingsActivity.setSettingsChanged(true);
                    }
                    try {
                        // isAdded ensures the fragment is attached before getActivity is used to
                        // build the intent.
                        if (SettingsFragment.this.isAdded()) {
                            Intent editRoutesIntent = new Intent(SettingsFragment.this.getActivity(), EditRoutesActivity.class);
                            SettingsFragment.this.startActivity(editRoutesIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            // Same Done-to-OK wiring as the remote management field; selectAll lets a new number
            // replace the old one.
            final EditTextPreference ticketBatchSizePreference = (EditTextPreference) findPreference("pref_ticket_batch_size");
            ticketBatchSizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    EditText inputField = ticketBatchSizePreference.getEditText();
                    inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                ((AlertDialog) ticketBatchSizePreference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                            }
                            return false;
                        }
                    });
                    inputField.selectAll();
                    inputField.requestFocus();
                    return true;
                }
            });
            // The batch size preference is removed from the ticket category right after setup, so
            // it does not appear on the screen.
            ticketCategory.removePreference(ticketBatchSizePreference);
            // Child rate uses the same Done-to-OK and select-all wiring.
            final EditTextPreference childRatePreference = (EditTextPreference) findPreference("pref_child_rate");
            childRatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    EditText inputField = childRatePreference.getEditText();
                    inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                ((AlertDialog) childRatePreference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                            }
                            return false;
                        }
                    });
                    inputField.selectAll();
                    inputField.requestFocus();
                    return true;
                }
            });
            // Print width uses the same Done-to-OK and select-all wiring.
            final EditTextPreference printWidthPreference = (EditTextPreference) findPreference("pref_print_width");
            printWidthPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    EditText inputField = printWidthPreference.getEditText();
                    inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                ((AlertDialog) printWidthPreference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                            }
                            return false;
                        }
                    });
                    inputField.selectAll();
                    inputField.requestFocus();
                    return true;
                }
            });
            // Currency decimal places use the same Done-to-OK and select-all wiring.
            final EditTextPreference decimalPlacesPreference = (EditTextPreference) findPreference("pref_currency_decimal_places");
            decimalPlacesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    EditText inputField = decimalPlacesPreference.getEditText();
                    inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                ((AlertDialog) decimalPlacesPreference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                            }
                            return false;
                        }
                    });
                    inputField.selectAll();
                    inputField.requestFocus();
                    return true;
                }
            });
            // Currency rounding uses the same Done-to-OK and select-all wiring, as the last such
            // field on the screen.
            final EditTextPreference roundingPreference = (EditTextPreference) findPreference("pref_currency_rounding");
            roundingPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    EditText inputField = roundingPreference.getEditText();
                    inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                ((AlertDialog) roundingPreference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                            }
                            return false;
                        }
                    });
                    inputField.selectAll();
                    inputField.requestFocus();
                    return true;
                }
            });
        }
    }
}
