/*
 * Tests ticket handling in TicketList and TicketDatabase: issuing, cancelling, trips, reports and
 * payments. Each test loads ROUTES through setUp, selects a route and issues tickets with the
 * issue helper. TicketList.create stands in for a restart, since the new list must rebuild its
 * totals from what was stored. Notes and expenses round-trip through preferences, and payments are
 * loaded only if they are recent enough.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.AppTestCase;

@RunWith(RobolectricTestRunner.class)
public class TicketListTest extends AppTestCase {

    private static TicketList.Payment payment(int method, double amount) {
        TicketList.Payment payment = new TicketList.Payment();
        payment.paymentType = method;
        payment.amount = amount;
        // Stamped with the current time, so the payment counts as recent.
        payment.time = System.currentTimeMillis();
        return payment;
    }

    private static boolean issue(int adults, boolean luggage, double fare) {
        // Every ticket runs from stage 0 to stage 2 with no pass (-1) and is paid by method 1 for
        // fare + 5, e.g. fare 25 pays 30. The fixed argument 1 adds one item to getSumOfItems.
        return TicketList.getInstance().issueTicket(System.currentTimeMillis(), 0, 2, adults, 1, luggage, -1, fare, payment(1, fare + 5), "bag 2");
    }

    @Test
    public void anIssuedTicketIsStoredAndSurvivesARestart() throws Exception {
        setUp(ROUTES);
        TicketList.getInstance().selectRoute(0);
        assertTrue(issue(2, false, 25));
        ArrayList<TicketList.Ticket> tickets = TicketDatabase.getInstance().getTickets(0);
        assertEquals(1, tickets.size());
        TicketList.Ticket ticket = tickets.get(0);
        assertEquals(1, ticket.number);
        assertEquals(1, ticket.route);
        assertEquals(2, ticket.toStage);
        assertEquals(2, ticket.adultCount);
        assertEquals(-1, ticket.pass);
        assertEquals("bag 2", ticket.barcode);
        assertEquals(25, ticket.price, 0);
        // Paid is the payment amount, 25 + 5 = 30.
        assertEquals(30, ticket.paid, 0);
        assertEquals(1, ticket.paymentIndex);
        assertEquals("[0]", TicketDatabase.getInstance().getTripRouteIndexes().toString());
        // The new list reads back one issued ticket, total 25, and 3 items (2 adults plus the
        // fixed 1).
        TicketList restarted = TicketList.create();
        assertEquals(1, restarted.getTotalIssued());
        assertEquals(1, restarted.getIssueCount());
        assertEquals(25, restarted.getTotal(), 0);
        assertEquals(3, restarted.getSumOfItems());
        assertEquals(30, restarted.findPayment(1).amount, 0);
    }

    @Test
    public void aTicketIsStoredInADatabaseFromBeforeThePaymentColumns() throws Exception {
        setUp(ROUTES);
        SQLiteDatabase db = TicketDatabase.getInstance().getWritableDatabase();
        db.execSQL("drop table tickets");
        // Recreates the tickets table without any payment columns; the ticket below still reads
        // back with paid 30.
        db.execSQL("create table tickets (ticketnumber integer primary key, datetime integer, tripnumber integer, fromindex integer, "
                + "toindex integer, full integer, half integer, passindex integer, luggage boolean, luggagenote text, fare real, cancelled boolean)");
        TicketList.getInstance().selectRoute(0);
        issue(2, false, 25);
        assertEquals(30, TicketDatabase.getInstance().getTickets(0).get(0).paid, 0);
    }

    @Test
    public void cancelTakesTheLastTicketOffTheTotalsOnce() throws Exception {
        setUp(ROUTES);
        TicketList.getInstance().selectRoute(0);
        issue(1, false, 10);
        issue(2, false, 25);
        // Totals after the first cancel: 35 - 25 = 10 and 5 - 3 = 2 items; the second cancel of
        // the same ticket changes nothing.
        TicketList.getInstance().cancelTicket(2);
        // Removes the second ticket's payment, leaving one recent payment and no payment 2.
        TicketList.getInstance().deleteLastPayment();
        TicketList.getInstance().cancelTicket(2);
        assertEquals(10, TicketList.getInstance().getTotal(), 0);
        assertEquals(2, TicketList.getInstance().getSumOfItems());
        assertTrue(TicketDatabase.getInstance().getTickets(0).get(0).cancelled);
        assertEquals(1, TicketDatabase.getInstance().getRecentPayments(60).size());
        assertNull(TicketList.getInstance().findPayment(2));
        // An earlier ticket leaves the totals of the last one alone.
        issue(1, false, 10);
        // The third ticket brings the total to 20; cancelling ticket 1 leaves it at 20.
        TicketList.getInstance().cancelTicket(1);
        assertEquals(20, TicketList.getInstance().getTotal(), 0);
    }

    @Test
    public void reportsSaveTheSalesForTheServerAndCloseDayKeepsThem() throws Exception {
        setUp(ROUTES);
        // Remote management is switched on directly, so building reports also saves the sales for
        // the server.
        App.getInstance().state.remoteEnabled = true;
        TicketList.getInstance().selectRoute(0);
        issue(2, false, 25);
        String day = ReportBuilder.buildReportText(RuntimeEnvironment.getApplication(), "Day", 0);
        ReportBuilder.buildReportText(RuntimeEnvironment.getApplication(), "Trip", TicketList.getInstance().getIssueCount());
        TicketList.Session sales = TicketDatabase.getInstance().getLastSales();
        assertNotNull(sales);
        assertEquals(25, sales.sales, 0);
        assertEquals(1, sales.tickets);
        // The saved daily report is the report text with printer escapes removed.
        assertEquals(BluetoothPrinter.stripEscapes(day), sales.dailyReport);
        TicketList.Totals trip = TicketDatabase.getInstance().getLastTripSales();
        assertEquals(1, trip.tripNumber);
        assertEquals(TicketList.getInstance().getSessionStart() + 1, trip.dateTime);
        // Payment stats start with the method name, count and amount: method 1 is Card, one
        // payment of 30.0.
        assertTrue(trip.paymentStats.startsWith("Card\n1\n30.0"));

        // reset clears tickets, trips, selected route and issue count, but the saved sales stay
        // until deleteSales is called with their time.
        TicketList.getInstance().reset();
        assertEquals(0, TicketDatabase.getInstance().getTickets(0).size());
        assertEquals(0, TicketDatabase.getInstance().getTripRouteIndexes().size());
        assertEquals(-1, TicketList.getInstance().getLastRoute());
        assertEquals(-1, RouteData.getInstance().getSelectedRoute());
        assertEquals(0, TicketList.getInstance().getIssueCount());
        assertNotNull(TicketDatabase.getInstance().getLastSales());
        assertTrue(TicketDatabase.getInstance().deleteSales(sales.dateTime));
        assertNull(TicketDatabase.getInstance().getLastSales());
    }

    @Test
    public void tripsAdvanceOnARouteChangeAndResumeOnReturn() throws Exception {
        setUp(ROUTES);
        TicketList list = TicketList.getInstance();
        list.selectRoute(0);
        issue(1, false, 10);
        list.selectRoute(1);
        list.selectRoute(0);
        // Leaving route 0 and returning without issuing anything keeps the trip count at 1.
        issue(1, false, 10);
        assertEquals(1, list.getIssueCount());
        list.selectRoute(1);
        issue(1, false, 10);
        assertEquals(2, list.getIssueCount());
        // After a ticket on route 1 the count is 2, the trip list holds route indexes 0 and 1, and
        // the route-1 ticket is under getTickets(2).
        assertEquals("[0, 1]", TicketDatabase.getInstance().getTripRouteIndexes().toString());
        assertEquals(1, TicketDatabase.getInstance().getTickets(2).size());
        assertEquals("R2 Airport - City", list.getRouteDisplayName());
        assertEquals(1, list.getDirection());
    }

    @Test
    public void luggageIsNotCountedAsPassengers() throws Exception {
        setUp(ROUTES);
        TicketList.getInstance().selectRoute(0);
        issue(3, true, 30);
        // Three adults with luggage add no items, though the fare still counts toward the total.
        assertEquals(0, TicketList.getInstance().getSumOfItems());
        assertEquals(30, TicketList.getInstance().getTotal(), 0);
        TicketList.getInstance().cancelTicket(1);
        // Cancelling the luggage ticket also leaves the items at 0.
        assertEquals(0, TicketList.getInstance().getSumOfItems());
    }

    @Test
    public void notesAndExpensesRoundTripThroughPreferences() throws Exception {
        // Toll is the second expense, after Fuel from ROUTES.
        setUp(ROUTES + "expense,Toll,0,0\n");
        RouteData.getInstance().getNotes().get(0).suffix = "Ravi|A";
        RouteData.getInstance().getNotes().get(0).sequence = 7;
        RouteData.getInstance().getExpenses().get(1).amount = 12.5;
        RouteData.getInstance().getExpenses().get(1).counter = 99;
        TicketList.getInstance().saveNotesAndExpenses();
        // Reloading the route file resets notes and expenses to their file values. create then
        // restores the saved values over them, as the checks below show.
        RouteData.getInstance().load();
        TicketList.create();
        assertEquals("Ravi|A", RouteData.getInstance().getNotes().get(0).suffix);
        assertEquals(7, RouteData.getInstance().getNotes().get(0).sequence);
        assertEquals(0, RouteData.getInstance().getExpenses().get(0).amount, 0);
        assertEquals(12.5, RouteData.getInstance().getExpenses().get(1).amount, 0);
        assertEquals(99, RouteData.getInstance().getExpenses().get(1).counter);
        // Sum of expenses: Fuel 0 + Toll 12.5.
        assertEquals(12.5, TicketList.getInstance().sumExpenses(), 0);
    }

    @Test
    public void onlyRecentPaymentsAreLoaded() throws Exception {
        // The payments are 200 s and 60 s old against a 60 s setting, and only the 200 s one is
        // left out. The first constructor argument is the number findPayment looks up, and the
        // third is the amount.
        setUp(ROUTES, "pref_payment_sms_timeout_seconds", "60");
        TicketDatabase.getInstance().savePayment(new TicketList.Payment(1, 1, 10, 0, "", "", System.currentTimeMillis() - 200000));
        TicketDatabase.getInstance().savePayment(new TicketList.Payment(2, 1, 20, 0, "", "", System.currentTimeMillis() - 60000));
        TicketList list = TicketList.create();
        assertEquals(1, list.payments.size());
        assertNull(list.findPayment(1));
        assertEquals(20, list.findPayment(2).amount, 0);
    }
}
