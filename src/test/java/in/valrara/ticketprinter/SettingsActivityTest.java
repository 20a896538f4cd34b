/*
 * Robolectric tests of SettingsActivity: PIN gating, where a PinHasher hash in pref_pin and the
 * PrintCooldown state decide whether a PIN dialog shows; preference changes reaching RouteData
 * statics when leaving the screen; the PIN preference storing a hash; and migration of the old
 * pref_pin_enable switch. openWithPin does the set-up the PIN tests share, in the order the
 * activity needs: the stored hash, the device ANDROID_ID and a reset cooldown are all in place
 * before setup() builds the activity and shows the dialog, which is then answered.
 */
package in.valrara.ticketprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.remote.PinHasher;
import app.remote.PrintCooldown;
import app.remote.RouteData;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestCase {

    private static SharedPreferences prefs() {
        // Default shared preferences of the test application, the same store the activity reads
        // and writes.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens Settings with the PIN set and the cooldown over, and answers the PIN dialog. */
    private static ActivityController<SettingsActivity> openWithPin(String typed) {
        prefs().edit().putString("pref_pin", PinHasher.hash("4321")).commit();
        // Fixes the ANDROID_ID that the serial-derived value in aWrongPinIsRefused is made from.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Resetting the cooldown makes the activity ask for the PIN; noPinIsAskedWithinTheCooldown
        // shows the dialog is skipped otherwise.
        PrintCooldown.getInstance().reset();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // setup() shows the PIN dialog while creating the activity, so it is the latest one; its
        // view is the entry field.
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pin).getView()).setText(typed);
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return settings;
    }

    @Test
    public void aChangedSettingIsUsedInTheNextTicket() throws Exception {
        setUp(ROUTES);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // No dialog appears in this set-up, so the preference edits below are made without a PIN.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        prefs().edit().putString("pref_print_width", "40").putString("pref_currency_decimal_places", "0")
                .putString("pref_currency_rounding", "5").putString("pref_child_rate", "100").commit();
        // Leaving with back applies the edited values to the RouteData statics read straight
        // after.
        settings.get().onBackPressed();
        assertEquals(40, RouteData.printWidth);
        // A child rate of 100 becomes the factor 1.0.
        assertEquals(1.0, RouteData.childRate, 0);
        // With zero decimal places and rounding 5, 13 is shown as 15, a multiple of 5 with no
        // decimal part.
        assertEquals("15", RouteData.format(13));
    }

    @Test
    public void theRightPinOpensSettings() {
        SettingsActivity settings = openWithPin("4321").get();
        // The correct PIN closes both the entry dialog and the error dialog.
        assertFalse(SettingsActivity.getPinEntryDialog(settings).isShowing());
        assertFalse(SettingsActivity.getPinErrorDialog(settings).isShowing());
    }

    @Test
    public void aWrongPinIsRefused() {
        // The second is a number made from the device serial, which opens nothing either.
        for (String typed : new String[] {"1111", String.format("%05d", 0xA1B2)}) {
            SettingsActivity settings = openWithPin(typed).get();
            // A wrong PIN keeps the entry dialog open and shows the error dialog on top with the
            // message Wrong PIN.
            assertTrue(SettingsActivity.getPinEntryDialog(settings).isShowing());
            assertTrue(SettingsActivity.getPinErrorDialog(settings).isShowing());
            assertEquals("Wrong PIN", shadowOf(SettingsActivity.getPinErrorDialog(settings)).getMessage().toString());
        }
    }

    @Test
    public void noPinIsAskedWithinTheCooldown() {
        ActivityController<SettingsActivity> settings = openWithPin("4321");
        settings.pause().stop().destroy();
        // Clearing the recorded dialogs makes the null check below apply only to the reopened
        // activity.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cancelLeavesSettings() throws Exception {
        prefs().edit().putString("pref_pin", PinHasher.hash("4321")).commit();
        PrintCooldown.getInstance().reset();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Cancelling the PIN dialog finishes the activity; waitFor polls isFinishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(settings::isFinishing);
    }

    @Test
    public void aNewPinIsStoredHashedAndAnEmptyOneClearsIt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference pin = (EditTextPreference) fragment.findPreference("pref_pin");
        // The change listener is called directly with the new value; it stores the hash instead of
        // the typed digits.
        pin.getOnPreferenceChangeListener().onPreferenceChange(pin, "2468");
        assertEquals(PinHasher.hash("2468"), prefs().getString("pref_pin", ""));
        pin.getOnPreferenceChangeListener().onPreferenceChange(pin, "");
        // The default x proves the key holds an empty string rather than being absent.
        assertEquals("", prefs().getString("pref_pin", "x"));
    }

    @Test
    public void theOldPinSwitchIsMigrated() {
        // Each pass stores a PIN hash together with the old switch and opens the screen once, then
        // checks what the migration kept.
        prefs().edit().putString("pref_pin", PinHasher.hash("12345")).putBoolean("pref_pin_enable", true).commit();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals("", prefs().getString("pref_pin", "x"));
        // The old switch key is removed after migration.
        assertFalse(prefs().contains("pref_pin_enable"));
        prefs().edit().putString("pref_pin", PinHasher.hash("4321")).putBoolean("pref_pin_enable", false).commit();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // With the switch false, the PIN is cleared as well.
        assertEquals("", prefs().getString("pref_pin", "x"));
        prefs().edit().putString("pref_pin", PinHasher.hash("4321")).putBoolean("pref_pin_enable", true).commit();
        PrintCooldown.getInstance().markPrinted();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // After markPrinted, a switch set to true keeps the stored hash.
        assertEquals(PinHasher.hash("4321"), prefs().getString("pref_pin", "x"));
    }
}
