/*
 * Tests how RouteData parses the route file, works out fares, formats money and reads settings.
 * Each test calls AppTestCase.setUp, which writes the file and preferences and reloads RouteData
 * and TicketList, then reads values back. The first test goes through the screens instead:
 * Settings, then the route editor, whose text is saved to the route file. It then checks that main
 * shows the routes after settings returns.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

import in.valrara.ticketprinter.AppTestCase;
import in.valrara.ticketprinter.EditRoutesActivity;
import in.valrara.ticketprinter.MainActivity;
import in.valrara.ticketprinter.R;
import in.valrara.ticketprinter.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class RouteDataTest extends AppTestCase {

    @Test
    public void routesEnteredInEditRoutesReachTheMainScreen() throws Exception {
        setUp("");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        android.content.Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The click listener is called directly; the editor activity it starts is picked up
        // through getNextStartedActivity.
        fragment.findPreference("pref_route_edit").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("pref_route_edit"));
        // The editor's focused view is its text box, found through the root view, and ROUTES is
        // typed into it.
        ActivityController<EditRoutesActivity> editor = Robolectric.buildActivity(EditRoutesActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        ((EditText) editor.get().findViewById(android.R.id.content).getRootView().findFocus()).setText(ROUTES);
        // Takes the editor through pause, stop and destroy; the file check right after shows the
        // text is on disk by then.
        editor.pause().stop().destroy();
        assertEquals(ROUTES, new String(Files.readAllBytes(RouteData.getRouteFile().toPath())));
        settings.onBackPressed();
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Spinner routes = main.findViewById(R.id.route_spinner);
        assertEquals(3, routes.getCount());
        assertEquals("Airport - City", routes.getItemAtPosition(2));
        // ROUTES has two payment lines, Cash and Card.
        assertEquals(2, RouteData.getInstance().getPayments().size());
    }

    @Test
    public void rowsBelongToTheRouteAboveThem() throws Exception {
        // The extra rows follow R2, so "Depot" becomes R2's third stage, with an unreadable fare
        // "x". "Bad" becomes R2's first pass, with no limits given.
        setUp(ROUTES + "stage,Depot,x\npass,Bad\n");
        RouteData data = RouteData.getInstance();
        assertEquals(2, data.getRouteCount());
        assertEquals("R1 City - Airport", data.getRouteDisplayName(0));
        // R2's direction comes from the last field of its route line.
        assertEquals(1, (int) data.getDirection(1));
        assertEquals("[City, Market, Airport]", RouteData.getStageNames(0).toString());
        assertEquals("[Airport, City, Depot]", RouteData.getStageNames(1).toString());
        assertEquals("Staff", RouteData.getPass(0, 1).label);
        assertEquals(0, RouteData.getPass(1, 0).upperLimit, 0);
        // A route index past the end gives an empty name rather than an error.
        assertEquals("", RouteData.getStageNameOnRoute(5, 0));
        data.setSelectedRoute(1);
        assertEquals("R2", data.getRouteCode());
        assertEquals("Depot", data.getStageNameAt(2));
        // From stage 0 to stage 1 on R2: 25 - 0 = 25.
        assertEquals(25, data.getFare(0, 1, -1), 0);
        // Depot's fare "x" is read as 0, so City to Depot costs nothing.
        assertEquals(0, data.getFare(0, 2, -1), 0);
        // Note and expense lines come before the routes and are shared by all of them.
        assertEquals("Driver", data.getNotes().get(0).title);
        assertEquals("both", data.getNotes().get(0).kind);
        assertEquals("Fuel", data.getExpenses().get(0).name);
    }

    @Test
    public void anEmptyOrMissingFileGivesNoRoutesAndCashOnly() throws Exception {
        setUp("");
        assertEquals(0, RouteData.getInstance().getRouteCount());
        assertEquals("Cash", RouteData.getInstance().getPayments().get(0).name);
        // A deleted file loads like an empty one: no routes and just the default Cash payment.
        Files.delete(RouteData.getRouteFile().toPath());
        RouteData.getInstance().load();
        assertEquals(0, RouteData.getInstance().getRouteCount());
        assertEquals(1, RouteData.getInstance().getPayments().size());
        assertEquals("", RouteData.getInstance().getRouteName(0));
    }

    @Test
    public void fareIsTheStageDifferenceClampedByThePass() throws Exception {
        // The Toll expense's last field of 10 turns into a rate of 0.1, as checked below.
        setUp(ROUTES + "expense,Toll,0,10\n");
        RouteData data = RouteData.getInstance();
        data.setSelectedRoute(0);
        // Stages at 10 and 25 give 15 whichever way the trip runs; -1 means no pass.
        assertEquals(15, data.getFare(2, 1, -1), 0);
        // Student pass (5, 8): a difference of 0 is raised to the lower limit, 5.
        assertEquals(5, data.getFare(0, 0, 0), 0);
        // A difference of 25 is capped at the Student upper limit, 8.
        assertEquals(8, data.getFare(0, 2, 0), 0);
        // Staff's limits are both 0, so every fare becomes 0.
        assertEquals(0, data.getFare(0, 2, 1), 0);
        assertEquals(0.1, data.getExpenses().get(1).percentRate, 1e-9);
        data.setSelectedRoute(-1);
        // With no route selected, every fare is 0.
        assertEquals(0, data.getFare(0, 1, -1), 0);
    }

    @Test
    public void moneyFollowsDecimalPlacesAndRounding() throws Exception {
        // One decimal place and rounding to 0.5: 12.26 is nearer 12.5 than 12.0, so it prints as
        // "12.5".
        setUp("", "pref_currency_decimal_places", "1", "pref_currency_rounding", "0.5");
        assertEquals("12.5", RouteData.format(12.26));
        // 12.8 rounds to 13.0 and is right-aligned in a width of 7.
        assertEquals("   13.0", RouteData.formatDecimals(12.8, 7));
        setUp("", "pref_currency_decimal_places", "0", "pref_currency_rounding", "0");
        // Zero places with rounding 0: 12.6 prints as "13", and width 0 adds no padding.
        assertEquals("13", RouteData.format(12.6));
        assertEquals("13", RouteData.formatDecimals(12.6, 0));
    }

    @Test
    public void loadPreferencesReadsTheServerSetKeys() throws Exception {
        // setUp stores "true" as a boolean and everything else as a string. A child rate of "40"
        // becomes 0.4, and an unreadable stats count "x" falls back to 10.
        setUp("", "pref_print_width", "48", "pref_child_rate", "40", "pref_ticket_stats_count", "x",
                "pref_print_header", " HEAD ", "pref_show_current_stage_only", "true",
                "pref_print_all_trip_reports_on_day_close", "true", "pref_usb_printer", "true");
        assertEquals(48, RouteData.printWidth);
        assertEquals(0.4, RouteData.childRate, 1e-9);
        assertEquals(10, RouteData.ticketStatsCount);
        assertEquals(" HEAD ", RouteData.printHeader);
        assertTrue(RouteData.checkReportBoardingOnly && RouteData.tripReportsEnabled && RouteData.usbPrinter);
        // loadPreferences rereads app_state_device_enable, so a change made after setUp takes
        // effect.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("app_state_device_enable", false).commit();
        RouteData.loadPreferences();
        assertEquals(false, RouteData.appStateDeviceEnable);
    }
}
