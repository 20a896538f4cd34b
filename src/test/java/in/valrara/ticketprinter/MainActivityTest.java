/*
 * Robolectric tests that drive MainActivity through its widgets and menu, then check the results
 * in the printer stream returned by pairPrinter, the TicketList and RouteData singletons,
 * ReportBuilder text, on-screen views and the latest AlertDialog. Most tests begin with
 * startTicket, which loads routes with the given preference pairs and fills in one journey, so the
 * fares and lines asserted below come from that same route, stop pair and passenger counts. The
 * ticket helper calls PrintClickListener.buildTicketText directly, so layout is checked without a
 * print click. After a print click, results are read only once waitFor sees the expected
 * TicketList count.
 */
package in.valrara.ticketprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import app.remote.ReportBuilder;
import app.remote.RouteData;
import app.remote.TicketList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestCase {

    /** Starts the screen with the test routes, route R1 chosen, and 2 adults + 1 child City to Market. */
    private MainActivity startTicket(String... settings) throws Exception {
        // The settings arrive as key and value strings in turn, such as
        // "pref_child_tickets_enable", "true".
        setUp(ROUTES, settings);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.route_spinner)).setSelection(1);
        // waitFor with a condition that already holds separates the route choice from the entries
        // below, which use stops of the chosen route.
        waitFor(() -> true);
        ((EditText) activity.findViewById(R.id.adult_count)).setText("2");
        ((EditText) activity.findViewById(R.id.child_count)).setText("1");
        ((Spinner) activity.findViewById(R.id.to_spinner)).setSelection(1);
        // Tests read fare_text and fare_note right after this, so the journey is complete here: 2
        // adults and 1 child from City to Market give 25.00 in these tests.
        waitFor(() -> true);
        return activity;
    }

    /**
     * Message text of a dialog as Robolectric's shadow recorded it, so assertions can search it.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static String ticket(MainActivity activity, String comment) {
        // Builds ticket text from the activity's current selection with fixed numeric arguments
        // and the fare_note view; a null comment leaves out the Comment line entirely, as
        // ticketLayoutWithAndWithoutGroupTickets checks.
        return PrintClickListener.buildTicketText(activity, new Date(), 0, 1, 2, 25, 10, 1, "", activity.findViewById(R.id.fare_note),
                RouteData.getInstance().getNotes(), comment);
    }

    @Test
    public void printsAndSavesATicketWithoutConfirmation() throws Exception {
        ByteArrayOutputStream printer = pairPrinter();
        MainActivity activity = startTicket("pref_child_tickets_enable", "true");
        assertEquals("25.00", ((TextView) activity.findViewById(R.id.fare_text)).getText().toString());
        activity.findViewById(R.id.print_button).performClick();
        // The printer stream is read only after TicketList counts one issued ticket.
        waitFor(() -> TicketList.getInstance().getTotalIssued() == 1);
        assertTrue(text(printer), text(printer).contains("City to Market"));
        // With group tickets off, the whole 25.00 is printed on one centred line labelled Child,
        // as in the layout test further down.
        assertTrue(text(printer), text(printer).contains("          Child : 25.00         "));
        assertEquals(25.0, TicketList.getInstance().getTotal(), 0.001);
        // After ticket 1 the status line shows the next number, 2, padded to six digits.
        assertEquals("Next Ticket 000002", ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void printsWithConfirmationAndItsComment() throws Exception {
        ByteArrayOutputStream printer = pairPrinter();
        MainActivity activity = startTicket("pref_child_tickets_enable", "true", "pref_print_confirmation", "true");
        activity.findViewById(R.id.print_button).performClick();
        // With pref_print_confirmation on, the click opens a dialog instead of printing; its
        // message holds the journey and its view is the comment field.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(confirm).contains("City to Market"));
        ((EditText) shadowOf(confirm).getView()).setText("window seat");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The comment typed in the dialog is printed as its own Comment line, so the wait covers
        // both the count and that line.
        waitFor(() -> TicketList.getInstance().getTotalIssued() == 1 && text(printer).contains("Comment: window seat"));
        assertEquals(25.0, TicketList.getInstance().getTotal(), 0.001);
    }

    @Test
    public void aPrintWithNoPairedPrinterShowsTheErrorAndSavesNothing() throws Exception {
        pairPrinter();
        // Replacing the bonded devices with an empty set after pairing leaves the adapter with no
        // paired printer, so the click fails with the dialog checked next.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>());
        MainActivity activity = startTicket();
        activity.findViewById(R.id.print_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()), message(ShadowAlertDialog.getLatestAlertDialog()).contains("No printer paired."));
        // The failed print issues nothing and leaves the print button enabled.
        assertEquals(0, TicketList.getInstance().getTotalIssued());
        assertTrue(activity.findViewById(R.id.print_button).isEnabled());
    }

    @Test
    public void cancelLastTakesTheTicketOffTheDayReport() throws Exception {
        pairPrinter();
        MainActivity activity = startTicket();
        activity.findViewById(R.id.print_button).performClick();
        waitFor(() -> TicketList.getInstance().getTotalIssued() == 1);
        // Before cancelling, the day report already counts the ticket with zero cancelled.
        assertTrue(ReportBuilder.buildReportText(activity, "Day", 0).contains("CANCELLED: 0"));
        activity.findViewById(R.id.cancel_last_button).performClick();
        // Cancel takes effect without waitFor: the total drops from 25.00 to 0 at once, while the
        // report still counts the ticket as issued, as TICKETS: 1 CANCELLED: 1.
        assertEquals(0.0, TicketList.getInstance().getTotal(), 0.001);
        String report = ReportBuilder.buildReportText(activity, "Day", 0);
        assertTrue(report, report.contains("TICKETS: 1 CANCELLED: 1"));
        assertTrue(report, report.contains("TOTAL                       0.00"));
    }

    @Test
    public void reportsShowAndCloseDayStartsANewDay() throws Exception {
        pairPrinter();
        // Batch size 2 limits the check report to the last two tickets; luggage is enabled so the
        // checkbox below can be ticked for tickets 2 and 3.
        MainActivity activity = startTicket("pref_luggage_enable", "true", "pref_ticket_batch_size", "2");
        activity.findViewById(R.id.print_button).performClick();
        waitFor(() -> TicketList.getInstance().getTotalIssued() == 1);
        ((CheckBox) activity.findViewById(R.id.luggage_check)).setChecked(true);
        // issued is a copy for each pass because the lambda passed to waitFor can only capture an
        // effectively final local.
        for (int ticket = 2; ticket <= 3; ticket++) {
            int issued = ticket;
            activity.findViewById(R.id.print_button).performClick();
            waitFor(() -> TicketList.getInstance().getTotalIssued() == issued);
        }
        int[] reports = {R.id.action_view_ticket, R.id.action_day_report, R.id.action_check_report, R.id.action_onboard_report};
        // Each of these menu reports opens a dialog whose message names the route R1.
        for (int report : reports) {
            shadowOf(activity).clickMenuItem(report);
            assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("R1"));
        }
        shadowOf(activity).clickMenuItem(R.id.action_check_report);
        String check = message(ShadowAlertDialog.getLatestAlertDialog());
        // Of tickets 1 to 3, a batch of 2 holds 000002 and 000003, so 000001 must be absent.
        assertTrue(check, check.contains("LAST 2 TICKETS") && check.contains("000002") && !check.contains("000001"));
        shadowOf(activity).clickMenuItem(R.id.action_close_day);
        waitFor(() -> true);
        // Close day clears the route choice to -1 and the issue count to 0, empties the day
        // report, and disables both print and cancel.
        assertEquals(-1, RouteData.getInstance().getSelectedRoute());
        assertEquals(0, TicketList.getInstance().getIssueCount());
        assertEquals("", ReportBuilder.buildReportText(activity, "Day", 0));
        assertFalse(activity.findViewById(R.id.print_button).isEnabled());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.route_spinner)).getSelectedItemPosition());
        assertFalse(activity.findViewById(R.id.cancel_last_button).isEnabled());
    }

    @Test
    public void notesAndExpensesSurviveARestart() throws Exception {
        MainActivity activity = startTicket();
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.pager);
        // The pager has three pages; pages 1 and 2 hold notes and expenses, and in each the first
        // child is a group whose second child is the entry field.
        assertEquals(3, pager.getAdapter().getCount());
        android.view.ViewGroup notes = (android.view.ViewGroup) ((android.view.ViewGroup) ((app.remote.ViewListPagerAdapter) pager.getAdapter()).getView(1)).getChildAt(0);
        ((EditText) notes.getChildAt(1)).setText("Ravi");
        android.view.ViewGroup expenses = (android.view.ViewGroup) ((android.view.ViewGroup) ((app.remote.ViewListPagerAdapter) pager.getAdapter()).getView(2)).getChildAt(0);
        ((EditText) expenses.getChildAt(1)).setText("120");
        // Dropping and recreating the RouteData and TicketList singletons mimics a restart, so the
        // note and expense must come back from storage rather than memory.
        dropSingletons();
        RouteData.getInstance();
        TicketList.create();
        // The typed note lands in the first note's suffix and the expense in the first expense's
        // amount.
        assertEquals("Ravi", RouteData.getInstance().getNotes().get(0).suffix);
        assertEquals(120.0, RouteData.getInstance().getExpenses().get(0).amount, 0.001);
    }

    @Test
    public void ticketLayoutWithAndWithoutGroupTickets() throws Exception {
        MainActivity activity = startTicket("pref_child_tickets_enable", "true");
        String single = ticket(activity, null);
        // Lines end in CRLF and are padded to a fixed width with the text centred; the route name
        // comes first.
        assertTrue(single, single.startsWith("               R1               \r\n"));
        assertTrue(single, single.contains("         City to Market         \r\n          Child : 25.00         \r\n"));
        assertFalse(single, single.contains("Comment"));
        // Setting the static flag directly switches the same journey to the group layout without
        // restarting the activity.
        RouteData.groupTicketsEnable = true;
        String group = ticket(activity, "late");
        // The group layout splits the 25.00: Adult x 2 at 20.00 (10.00 each), Child x 1 at 5.00,
        // then Total 25.00.
        assertTrue(group, group.contains("      Adult x 2 :   20.00       \r\n      Child x 1 :    5.00       \r\n          Total :   25.00       \r\n"));
        // A non-null comment is the last line, with no trailing CRLF.
        assertTrue(group, group.endsWith("         Comment: late          "));
    }

    @Test
    public void passLinesAndAFreePassLeavesOutTheStages() throws Exception {
        MainActivity activity = startTicket("pref_pass_enable", "true");
        ((Spinner) activity.findViewById(R.id.pass_spinner)).setSelection(1);
        waitFor(() -> true);
        // Pass position 1 is Student, which changes the fare to 16.00 and prints the pass name
        // under the stages.
        assertEquals("16.00", ((TextView) activity.findViewById(R.id.fare_text)).getText().toString());
        String student = ticket(activity, null);
        assertTrue(student, student.contains("City to Market") && student.contains("\r\n            Student             \r\n"));
        ((Spinner) activity.findViewById(R.id.pass_spinner)).setSelection(2);
        waitFor(() -> true);
        // Position 2 is Staff, a free pass: the fare shows 0.00 and the ticket leaves out the City
        // to Market stage line.
        assertEquals("0.00", ((TextView) activity.findViewById(R.id.fare_text)).getText().toString());
        String staff = ticket(activity, null);
        assertFalse(staff, staff.contains("City to Market"));
        assertTrue(staff, staff.contains("Staff"));
    }

    @Test
    public void overAndUnderpaymentLines() throws Exception {
        MainActivity activity = startTicket("pref_child_tickets_enable", "true", "pref_group_tickets_enable", "true");
        ((Spinner) activity.findViewById(R.id.payment_spinner)).setSelection(1);
        ((EditText) activity.findViewById(R.id.paid_amount)).setText("30");
        waitFor(() -> true);
        // Payment position 1 is Card; 30 paid against the 25.00 fare gives 5.00 change in
        // fare_note.
        assertEquals("Change: 5.00", ((TextView) activity.findViewById(R.id.fare_note)).getText().toString());
        String over = ticket(activity, null);
        // The ticket carries both its own Change line and the fare_note text, since ticket()
        // passes that view in.
        assertTrue(over, over.contains("Card Overpayment") && over.contains("Change : 5.00") && over.contains("Change: 5.00"));
        ((EditText) activity.findViewById(R.id.paid_amount)).setText("20");
        // 20 paid against 25.00 turns the same ticket into an underpayment with 5.00 due.
        String under = ticket(activity, null);
        assertTrue(under, under.contains("Card Underpayment") && under.contains("Due : 5.00") && !under.contains("Overpayment"));
    }

    @Test
    public void onlyTicketNotesWithTextArePrinted() throws Exception {
        // Adds notes after the Driver note, so they are notes 1 to 3; the last field marks where a
        // note is used: both, ticket or report.
        setUp(ROUTES.replace("note,Driver,both\n", "note,Driver,both\nnote,Route permit,ticket\nnote,Fuel slip,report\nnote,Empty,ticket\n"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.route_spinner)).setSelection(1);
        // Suffixes are set straight on the note objects; the fourth, Empty, is left without text.
        RouteData.getInstance().getNotes().get(0).suffix = "Ravi";
        RouteData.getInstance().getNotes().get(1).suffix = "P-77";
        RouteData.getInstance().getNotes().get(2).suffix = "S-1";
        String text = ticket(activity, null);
        assertTrue(text, text.contains("Ravi") && text.contains("P-77"));
        // The report-only note's text stays off the ticket, while the both and ticket notes are
        // printed.
        assertFalse(text, text.contains("S-1"));
    }
}
