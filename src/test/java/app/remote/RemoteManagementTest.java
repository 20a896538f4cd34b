/*
 * Runs remote management end to end against a local RemoteServer. Each test starts a server seeded
 * with settings and ROUTES, then points the app's server URL preference at it. The feature is
 * switched on or off by passing a serial to the Settings preference listener, as the preference
 * screen would. Outgoing data is checked through the server's received list of forms, picked out
 * by their "fun" field. Most tests start from enableFromTheMainScreen, and JUnit runs stopServer
 * before the inherited finishAppThreads.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.AppTestCase;
import in.valrara.ticketprinter.MainActivity;
import in.valrara.ticketprinter.R;
import in.valrara.ticketprinter.SettingsActivity;
import remote.RemoteServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteManagementTest extends AppTestCase {
    /**
     * A fresh server for each test, created in startServer and stopped in stopServer.
     */
    private RemoteServer server;

    @Before
    public void startServer() throws Exception {
        File data = File.createTempFile("server", ".csv");
        // The key/value lines are what theServersRoutesAndSettingsReachTheMainScreen later expects
        // on the device: width 40, name "Bus 7" and prefix "B7-". ROUTES follows them, so the
        // server offers the same two routes the local tests use.
        Files.write(data.toPath(), ("pref_print_width,40\napp_state_device_name,Bus 7\napp_state_ticket_prefix,B7-\n"
                + "pref_ticket_stats_count,2\n" + ROUTES).getBytes());
        // The server accepts "ABC123", the serial enableFromTheMainScreen enters. Its URL is
        // always read back through getUrl rather than built from the port argument.
        server = new RemoteServer(0, "ABC123", data);
        pointAt(server);
        // lastUpdateTime is static, so it outlives a test in the sandbox; resetting it keeps one
        // test's location timing out of the next.
        ReflectionHelpers.setStaticField(GPSTracker.class, "lastUpdateTime", 0L);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void pointAt(RemoteServer server) {
        // commit writes synchronously, so the new URL is in place before the next request reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_server_url", server.getUrl()).commit();
    }

    /** Enters the serial in Settings > Remote management, as the user does, and waits for the sync. */
    private static boolean enter(SettingsActivity settings, String serial) throws Exception {
        // The preferences live in a PreferenceFragment that sits in the activity's content view.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference("pref_remote_management");
        // The listener is called directly with the typed serial; its result says whether the
        // preference takes the new value.
        boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, serial);
        // Accepting a serial can start a sync, so this waits for it to end before anything is
        // checked.
        waitFor(() -> !App.getInstance().state.syncRunning);
        return accepted;
    }

    /**
     * Searches the view tree depth first for any TextView whose text contains the given text; used
     * to find messages shown in the settings window.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Map<String, String> received(String fun) throws Exception {
        // Returns only once the server has recorded a form with this function; if none arrives
        // within 10 s, waitFor throws.
        waitFor(() -> server.received.stream().anyMatch(form -> fun.equals(form.get("fun"))));
        // The first matching form is returned, so a later form with the same function is not seen
        // here.
        return server.received.stream().filter(form -> fun.equals(form.get("fun"))).findFirst().get();
    }

    private MainActivity enableFromTheMainScreen() throws Exception {
        // The device starts with an empty route file, so the routes and settings asserted
        // afterwards can only have come from the server.
        setUp("");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The intent is kept so its result can be delivered back to main once settings closes.
        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        assertTrue(enter(settings, "ABC123"));
        // Polls until the latest dialog reads "Sync ready.", then checks the full text, which also
        // carries TicketList's routes-modified value.
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Sync ready."));
        assertEquals("Sync ready. " + TicketList.getInstance().getRoutesModified(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        settings.onBackPressed();
        // Hands the settings result to main as if the user had come back from settings.
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        return main;
    }

    @Test
    public void aShortSerialIsRefused() throws Exception {
        setUp("");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Five characters where six are required: the listener refuses the value, a message is
        // shown and remote management stays off.
        assertFalse(enter(settings, "ABC12"));
        assertTrue(shows(settings.getWindow().getDecorView(), "The serial has 6 characters"));
        assertFalse(App.getInstance().state.remoteEnabled);
    }

    @Test
    public void theServersRoutesAndSettingsReachTheMainScreen() throws Exception {
        MainActivity main = enableFromTheMainScreen();
        assertTrue(App.getInstance().state.remoteEnabled);
        assertEquals(40, RouteData.printWidth);
        assertEquals("Bus 7", TicketList.getInstance().getDeviceName());
        assertEquals("B7-", TicketList.getInstance().getTicketPrefix());
        // Three spinner entries for the two routes; RouteDataTest shows the second route at
        // position 2.
        assertEquals(3, ((Spinner) main.findViewById(R.id.route_spinner)).getCount());
        // Shows the server's prefix "B7-" followed by ticket number 1 padded to six digits.
        assertEquals("Next Ticket B7-000001", ((TextView) main.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void ticketStatsReachTheServerAndTheSentSalesAreDeleted() throws Exception {
        pairPrinter();
        MainActivity main = enableFromTheMainScreen();
        ((Spinner) main.findViewById(R.id.route_spinner)).setSelection(1);
        // Runs the main looper once, so the selection is handled before the first click; position
        // 1 is route R1, as the "tro" value below confirms.
        waitFor(() -> true);
        for (int ticket = 1; ticket <= 2; ticket++) {
            // A copy is needed because the lambda can only capture an effectively final variable.
            int issued = ticket;
            main.findViewById(R.id.print_button).performClick();
            // Waits for each ticket to be counted before the next click. Two tickets match the
            // pref_ticket_stats_count of 2 in the server's data.
            waitFor(() -> TicketList.getInstance().getTotalIssued() == issued);
        }
        Map<String, String> stats = received("ticket-stats");
        assertEquals("1", stats.get("tic"));
        assertTrue(stats.get("sal").startsWith("City - Airport\n1\nCity\n"));
        assertEquals("R1 City - Airport", stats.get("tro"));
        assertEquals("0", stats.get("tdi"));
        // Waits for a second form and an idle client, so the sent sales have been deleted before
        // the nulls below are checked.
        waitFor(() -> server.received.size() >= 2 && !App.getInstance().state.client.busy);
        assertNull(TicketDatabase.getInstance().getLastSales());
        assertNull(TicketDatabase.getInstance().getLastTripSales());
    }

    @Test
    public void aLocationFixReachesTheServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Permission and the GPS provider are already in place when remote management is enabled.
        enableFromTheMainScreen();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        Map<String, String> location = received("location");
        // Coordinates arrive as the text of the doubles set on the fix.
        assertEquals("12.97", location.get("lat"));
        assertEquals("77.59", location.get("lon"));
    }

    @Test
    public void clearingTheSerialDisablesRemoteManagement() throws Exception {
        pairPrinter();
        MainActivity main = enableFromTheMainScreen();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // An empty serial is accepted and turns the feature off, clearing the device uid.
        assertTrue(enter(settings, ""));
        assertFalse(App.getInstance().state.remoteEnabled);
        assertEquals("", TicketList.getInstance().getDeviceUid());
        assertTrue(shows(settings.getWindow().getDecorView(), "Remote management disabled"));
        // Counts the stats forms already received, so the later comparison sees only forms caused
        // by the print below.
        long statsBefore = server.received.stream().filter(form -> "ticket-stats".equals(form.get("fun"))).count();
        ((Spinner) main.findViewById(R.id.route_spinner)).setSelection(1);
        waitFor(() -> true);
        main.findViewById(R.id.print_button).performClick();
        waitFor(() -> TicketList.getInstance().getTotalIssued() == 1);
        // Joins the app's threads so any send the print starts has finished before counting. This
        // also drops the singletons, which is why nothing of TicketList is read afterwards.
        finishAppThreads();
        assertEquals(statsBefore, server.received.stream().filter(form -> "ticket-stats".equals(form.get("fun"))).count());
    }

    @Test
    public void anUnknownDeviceIsReset() throws Exception {
        enableFromTheMainScreen();
        // This server accepts a different serial and starts from an empty file, so it does not
        // know the registered device.
        RemoteServer other = new RemoteServer(0, "XYZ789", File.createTempFile("other", ".csv"));
        try {
            pointAt(other);
            // Sends a request to the other server; the wait below ends once the client is no
            // longer registered.
            App.getInstance().state.client.fetchRoutes("");
            waitFor(() -> !App.getInstance().state.client.registered);
            assertEquals("", TicketList.getInstance().getDeviceUid());
        } finally {
            // Stops the second server even if the wait above throws.
            other.stop();
        }
    }
}
