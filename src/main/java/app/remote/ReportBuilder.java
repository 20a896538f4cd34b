/*
 * Turns a session's stored tickets into fixed-width text reports and either prints them or shows
 * them in a dialog. buildReportText reads the tickets from TicketDatabase in one pass. It folds
 * each ticket into segment totals keyed by packed route and stage numbers, into pass and payment
 * tallies, and into running counts, then lays out a header, a summary, tables and ticket lines
 * sized to RouteData.printWidth. Its tripFilter picks the report: null gives an on-board summary
 * of combined tickets, zero the day report, a positive number one trip, and a negative number a
 * check report. showReport and showTripReports call it and pass non-empty text to
 * printOrShowReport, whose watcher thread polls the shared printer and reports errors on the UI
 * thread.
 */
package app.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.MainActivity;
import in.valrara.ticketprinter.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public abstract class ReportBuilder
{
    /**
     * Shared by all report methods and created once with the device's default locale; "HH:mm"
     * gives 24-hour times such as 07:05, and "EEE" gives a short weekday name.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    /**
     * Formats whole counts with the default locale's grouping, so 1234 would print as 1,234 in an
     * English locale.
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Adds one ticket to the tally of its payment method and returns that tally, creating it when
     * null, so the caller must store the result back in the map. For methods after the first
     * (paymentIndex > 0), the paid amount is added and any difference from the price goes to a
     * side tally. Price 50 paid 60 adds 60 here and -10 to overpaidTally; price 50 paid 40 adds 40
     * here and 10 to underpaidTally. buildReportText creates those side tallies up front; for the
     * first method they are never touched and may be null.
     */
    private static Tally accumulatePassAmount(Tally tally, Tally overpaidTally, Tally underpaidTally, TicketList.Ticket ticket)
    {
        if (tally == null)
            tally = new Tally();

        if (ticket.paymentIndex > 0)
        {
            tally.total += ticket.paid;

            if (ticket.paid > ticket.price)
            {
                overpaidTally.total -= (ticket.paid - ticket.price);
                overpaidTally.count++;
            } else if (ticket.paid < ticket.price)
            {
                underpaidTally.total += (ticket.price - ticket.paid);
                underpaidTally.count++;
            }
        }
        else
        {
            // For the first payment method the fare is counted as received, whatever ticket.paid
            // holds.
            tally.total += ticket.price;
        }

        // The count rises for every ticket, whether or not it was over- or underpaid.
        tally.count++;

        return tally;
    }

    /**
     * Adds one ticket's fare to a pass or ticket-type tally. The tally is created on the first
     * ticket of its key, so that ticket yields count 1 and a total equal to its price; the caller
     * stores the returned tally back.
     */
    private static Tally accumulateAmount(Tally tally, TicketList.Ticket ticket)
    {
        if (tally == null)
            tally = new Tally();

        tally.total += ticket.price;
        tally.count++;

        return tally;
    }

    /**
     * Folds one ticket into the TicketTotals of a segment key and returns it; a null argument
     * starts a new total from this ticket alone. Combined tickets put all their passengers into
     * combinedCount, and other tickets split adults into firstCount and children into secondCount.
     * Tickets with a pass (pass >= 0) also add all passengers to linkedCount. Example: 2 adults
     * and 1 child, not combined, pass 0, price 30 gives count 1, firstCount 2, secondCount 1,
     * combinedCount 0, linkedCount 3, amount 30. The short fields wrap if a sum passes 32767.
     */
    static TicketTotals accumulateSeatStats(TicketTotals ticketTotals, TicketList.Ticket ticket)
    {
        if (ticketTotals == null)
        {
            ticketTotals = new TicketTotals();
            ticketTotals.count = 1;
            // Passengers on the ticket, adults plus children; for a combined ticket this whole
            // number is what the report shows in the luggage column.
            short totalCount = (short)(ticket.adultCount + ticket.childCount);
            if (ticket.combined)
            {
                // Combined ticket
                ticketTotals.firstCount = 0;
                ticketTotals.secondCount = 0;
                ticketTotals.combinedCount = totalCount;
            }
            else
            {
                // Individual ticket
                ticketTotals.firstCount = ticket.adultCount;
                ticketTotals.secondCount = ticket.childCount;
                ticketTotals.combinedCount = 0;
            }

            // Starts at zero, so tickets without a pass (pass < 0) leave it empty.
            ticketTotals.linkedCount = 0;
            if (ticket.pass >= 0)
                ticketTotals.linkedCount = totalCount;

            // amount is a float, so fares are summed in single precision even though prices may be
            // wider.
            ticketTotals.amount = ticket.price;
        }
        else
        {
            // Later tickets of the same key add onto the totals in the same way the first ticket
            // set them.
            ticketTotals.count++;
            short totalCount = (short)(ticket.adultCount + ticket.childCount);
            if (ticket.combined)
            {
                // Combined ticket
                ticketTotals.combinedCount += totalCount;
            }
            else
            {
                // Individual ticket
                ticketTotals.firstCount += ticket.adultCount;
                ticketTotals.secondCount += ticket.childCount;
            }
            if (ticket.pass >= 0)
                ticketTotals.linkedCount += totalCount;

            ticketTotals.amount += ticket.price;
        }

        return ticketTotals;
    }

    /**
     * Builds the text of one report and returns it, or an empty string when the filter yields no
     * tickets at all, cancelled ones included. tripFilter is passed to getTickets as given, with
     * null mapped to 0, so the day report and the on-board summary read the same tickets and
     * differ only in layout. Any exception is printed and the text built so far is returned, which
     * is at least RouteData.printHeader.
     */
    public static String buildReportText(Context context, String tripTitle, Integer tripFilter)
    {
        RouteData routeData = RouteData.getInstance();

        // Width of each stage name in the trip and check tables, whose stage column is routeLen *
        // 2 + 1 wide. With printWidth 32 this is (32 - 21) / 2 = 5, giving an 11-character column
        // that leaves 21 characters for four 3-wide counts and a 9-wide amount. Narrow printers
        // still get at least 3 characters per name.
        int routeLen = (RouteData.printWidth - 21) / 2;
        if (routeLen < 3)
            routeLen = 3;

        // Width of each stage name in the on-board segment list, whose column is stageLen * 2 + 1
        // wide; with printWidth 32 this is (32 - 12) / 2 = 10, with a floor of 3.
        int stageLen = (RouteData.printWidth - 12) / 2;
        if (stageLen < 3)
            stageLen = 3;

        TicketDatabase db = TicketDatabase.getInstance();

        // Starting from the header means the exception path still returns something printable.
        String reportText = RouteData.printHeader;
        // These Date objects are reused through setTime for each ticket rather than created per
        // ticket; all three start at the current time.
        Date currentTicketTime = new Date();
        Date lastTicketTime = new Date();
        Date firstTicketTime = new Date();

        try
        {
            // TreeMaps keep keys in ascending order. The packed integer keys therefore sort by
            // route, then boarding stage, then alighting stage, which the per-route grouping
            // further down relies on. Pass and payment names come out in alphabetical order.
            Map<Integer, TicketTotals> routeStats = new TreeMap<Integer, TicketTotals>();
            Map<Integer, TicketTotals> reverseStats = new TreeMap<Integer, TicketTotals>();
            Map<String, Tally> passStats = new TreeMap<String, Tally>();
            Map<String, Tally> paymentStats = new TreeMap<String, Tally>();

            // Every payment method but the first gets entries for over- and underpayments
            int paymentIndex = 0;
            // Keys are the method name, a space and the localised overpaid or underpaid label, the
            // same strings built at the payment tally update below. They start with count 0, so
            // the payments table skips them unless some ticket was over- or underpaid.
            for (RouteData.PaymentMethod paymentMethod : routeData.getPayments())
            {
                if (paymentIndex > 0)
                {
                    paymentStats.put(paymentMethod.name + " " + context.getString(R.string.report_overpaid), new Tally());
                    paymentStats.put(paymentMethod.name + " " + context.getString(R.string.report_underpaid), new Tally());
                }
                paymentIndex++;
            }

            // Maps each trip's 1-based route number, as stored in ticket.route, to a route index,
            // which is why every lookup uses route - 1.
            ArrayList<Integer> tripRoutes = db.getTripRouteIndexes();

            // Joins the parts of one ticket entry and some summary pairs. On printers at least 48
            // characters wide a space keeps them on one line, while BluetoothPrinter.lineSeparator
            // is used where a break is always wanted.
            String lineSeparator = BluetoothPrinter.lineSeparator;
            if (RouteData.printWidth >= 48)
                lineSeparator = " ";

            String ticketLines = "";
            // -1 matches no route, so the first ticket always counts as a new trip and routeCount
            // is at least 1 whenever there are tickets.
            byte lastRoute = -1;
            // routeNumber and fromStage come from the first ticket seen and serve as the reference
            // route and stage for the check report and its on-board listing.
            byte routeNumber = 0;
            byte fromStage = 0;
            // Payment details of the current ticket; they live outside the loop, so each ticket
            // either refills or clears them.
            String payeeReference = "";
            String payeeAuthCode = "";
            String payeePaidAt = "";
            String payeeMethodName = "";
            String payeeAmount = "";
            int firstTicketNumber = 0;
            int lastTicketNumber = 0;
            int ticketCount = 0;
            // Report-wide money sums are doubles, while the per-key totals in TicketTotals and
            // Tally are floats.
            double reportTotal = 0;
            double combinedTotal = 0;
            int routeCount = 0;
            int adultCount = 0;
            int childCount = 0;
            int combinedCount = 0;
            int linkedCount = 0;
            int cancelledCount = 0;

            for (TicketList.Ticket ticket : db.getTickets(tripFilter == null ? 0 : tripFilter))
            {
                // The first ticket fixes the reference route, stage, number and time; later
                // tickets only move the "last" values at the bottom of the loop.
                if (ticketCount == 0)
                {
                    routeNumber = ticket.route;
                    fromStage = ticket.fromStage;
                    firstTicketNumber = ticket.number;
                    firstTicketTime.setTime(ticket.time);
                }
                currentTicketTime.setTime(ticket.time);

                // Payment details
                TicketList.Payment payment;
                // Payment records are looked up by ticket number only for methods after the first;
                // the assignment inside the condition keeps the record for the block below.
                if (ticket.paymentIndex > 0 && (payment = TicketList.getInstance().findPayment(ticket.number)) != null)
                {
                    // paymentIndex also indexes the configured payment list here and in the
                    // payment tally below, so it must lie within that list.
                    RouteData.PaymentMethod paymentMethod = routeData.getPayments().get(ticket.paymentIndex);
                    payeeMethodName = paymentMethod.name;
                    payeeAmount = RouteData.format(payment.amount);
                    payeeReference = payment.reference;
                    payeeAuthCode = payment.cardNo;
                    payeePaidAt = timeFormat.format(new Date(payment.time));
                }
                else
                {
                    // Clearing matters because these variables outlive one ticket; without it, a
                    // ticket with no payment record would print the previous ticket's payment
                    // details.
                    payeeReference = "";
                    payeePaidAt = "";
                    payeeMethodName = "";
                    payeeAuthCode = "";
                    payeeAmount = "";
                }

                // Ticket details
                if (tripFilter != null && tripFilter < 0)
                {
                    // A negative filter is the check report. With showTicketsOnboard it lists
                    // tickets on the reference route whose ride spans the reference stage,
                    // boarding at or before it and alighting after it. Otherwise it lists the
                    // first -tripFilter tickets in the order getTickets returns them, so -5 lists
                    // those seen while ticketCount runs from 0 to 4.
                    if (RouteData.showTicketsOnboard)
                    {
                        // List the tickets still on board at the first stage
                        if (ticket.route == routeNumber && ticket.fromStage <= fromStage && ticket.toStage > fromStage)
                        {
                            // Every listed ticket starts on a new printer line, even on wide
                            // printers.
                            ticketLines += BluetoothPrinter.lineSeparator;
                            // Cancelled tickets get an "X " prefix and a stage field two
                            // characters shorter, so both forms take 32 characters before the next
                            // part.
                            if (ticket.cancelled)
                                ticketLines += "X " + String.format(Locale.getDefault(), "%-29s ", RouteData.getStageNameOnRoute(ticket.fromStage, tripRoutes.get(ticket.route - 1)) + "-" + RouteData.getStageNameOnRoute(ticket.toStage, tripRoutes.get(ticket.route - 1)));
                            else
                                ticketLines += String.format(Locale.getDefault(), "%-31s ", RouteData.getStageNameOnRoute(ticket.fromStage, tripRoutes.get(ticket.route - 1)) + "-" + RouteData.getStageNameOnRoute(ticket.toStage, tripRoutes.get(ticket.route - 1)));
                            // The payment line, with fields separated by "|", appears only for
                            // tickets with a payment record and only when more than one payment
                            // method is configured.
                            if (!payeeMethodName.isEmpty() && routeData.getPayments().size() != 1)
                                ticketLines += lineSeparator + String.format(Locale.getDefault(), "%s|%s|%s|%s|%s", payeeMethodName, payeeAmount, payeeReference, payeeAuthCode, payeePaidAt);
                            // Ticket line: number zero-padded to 6 digits, route, HH:mm time, then
                            // adult, child and luggage counts, the 1-based pass number or "-"
                            // without a pass, the fare and any barcode. For a combined ticket the
                            // adult column shows 0 and its adultCount moves to the luggage column,
                            // while childCount stays in the child column. Ticket 42 on route 1
                            // thus starts "000042  1 ".
                            ticketLines += lineSeparator + String.format(Locale.getDefault(), "%06d", ticket.number) + " " + String.format(Locale.getDefault(), "%2d", ticket.route) + " " + timeFormat.format(currentTicketTime) + String.format(Locale.getDefault(), "%3d", ticket.combined ? (byte) 0 : ticket.adultCount) + String.format(Locale.getDefault(), "%2d", ticket.childCount) + String.format(Locale.getDefault(), "%2d", ticket.combined ? ticket.adultCount : (byte) 0) + (ticket.pass < 0 ? " -" : String.format(Locale.getDefault(), "%2d", ticket.pass + 1)) + RouteData.formatDecimals(ticket.price, 8) + (ticket.barcode.length() > 0 ? " " + ticket.barcode : "");
                        }
                    }
                    else if (ticketCount < -tripFilter)
                    {
                        // List the last tickets only
                        ticketLines += BluetoothPrinter.lineSeparator;
                        // Same layout as the on-board listing above, chosen by position in the
                        // ticket order rather than by stage.
                        if (ticket.cancelled)
                            ticketLines += "X " + String.format(Locale.getDefault(), "%-29s ", RouteData.getStageNameOnRoute(ticket.fromStage, tripRoutes.get(ticket.route - 1)) + "-" + RouteData.getStageNameOnRoute(ticket.toStage, tripRoutes.get(ticket.route - 1)));
                        else
                            ticketLines += String.format(Locale.getDefault(), "%-31s ", RouteData.getStageNameOnRoute(ticket.fromStage, tripRoutes.get(ticket.route - 1)) + "-" + RouteData.getStageNameOnRoute(ticket.toStage, tripRoutes.get(ticket.route - 1)));
                        if (!payeeMethodName.isEmpty() && routeData.getPayments().size() != 1)
                            ticketLines += lineSeparator + String.format(Locale.getDefault(), "%s|%s|%s|%s|%s", payeeMethodName, payeeAmount, payeeReference, payeeAuthCode, payeePaidAt);
                        ticketLines += lineSeparator + String.format(Locale.getDefault(), "%06d", ticket.number) + " " + String.format(Locale.getDefault(), "%2d", ticket.route) + " " + timeFormat.format(currentTicketTime) + String.format(Locale.getDefault(), "%3d", ticket.combined ? (byte) 0 : ticket.adultCount) + String.format(Locale.getDefault(), "%2d", ticket.childCount) + String.format(Locale.getDefault(), "%2d", ticket.combined ? ticket.adultCount : (byte) 0) + (ticket.pass < 0 ? " -" : String.format(Locale.getDefault(), "%2d", ticket.pass + 1)) + RouteData.formatDecimals(ticket.price, 8) + (ticket.barcode.length() > 0 ? " " + ticket.barcode : "");
                    }
                }
                else if (tripFilter != null && tripFilter > 0)
                {
                    // Trip report lists the newest ticket first
                    String ticketLine = BluetoothPrinter.lineSeparator;
                    // This ticket's entry is built separately so it can be placed in front of the
                    // entries already collected.
                    if (ticket.cancelled)
                        ticketLine += "X " + String.format(Locale.getDefault(), "%-29s ", RouteData.getStageNameOnRoute(ticket.fromStage, tripRoutes.get(ticket.route - 1)) + "-" + RouteData.getStageNameOnRoute(ticket.toStage, tripRoutes.get(ticket.route - 1)));
                    else
                        ticketLine += String.format(Locale.getDefault(), "%-31s ", RouteData.getStageNameOnRoute(ticket.fromStage, tripRoutes.get(ticket.route - 1)) + "-" + RouteData.getStageNameOnRoute(ticket.toStage, tripRoutes.get(ticket.route - 1)));
                    // Unlike the check listing, the trip listing always has a payment line, and
                    // tickets without a payment record show "Cash" with four empty fields.
                    ticketLine += lineSeparator;
                    if (payeeMethodName.isEmpty())
                        ticketLine += "Cash||||";
                    else
                        ticketLine += String.format(Locale.getDefault(), "%s|%s|%s|%s|%s", payeeMethodName, payeeAmount, payeeReference, payeeAuthCode, payeePaidAt);
                    // Prepending reverses the order from getTickets in the finished listing.
                    ticketLines = ticketLine + lineSeparator + String.format(Locale.getDefault(), "%06d", ticket.number) + " " + String.format(Locale.getDefault(), "%2d", ticket.route) + " " + timeFormat.format(currentTicketTime) + String.format(Locale.getDefault(), "%3d", ticket.combined ? (byte) 0 : ticket.adultCount) + String.format(Locale.getDefault(), "%2d", ticket.childCount) + String.format(Locale.getDefault(), "%2d", ticket.combined ? ticket.adultCount : (byte) 0) + (ticket.pass < 0 ? " -" : String.format(Locale.getDefault(), "%2d", ticket.pass + 1)) + RouteData.formatDecimals(ticket.price, 8) + (ticket.barcode.length() > 0 ? " " + ticket.barcode : "") + ticketLines;
                }

                // Cancelled tickets stay out of the segment, payment and type totals, but they are
                // still counted as tickets, trips and cancellations below.
                if (!ticket.cancelled)
                {
                    // Update total by climbed segment
                    int routeKey = (ticket.route << 16) + (ticket.fromStage << 8);
                    // routeKey packs the route into bits 16 to 23 and the boarding stage into bits
                    // 8 to 15; only the on-board summary and trip reports add the alighting stage
                    // in bits 0 to 7. Route 2 from stage 3 to 7 gives 131072 + 768 + 7 = 131847
                    // for a trip report. Day and check reports use 131840, which merges every
                    // ticket boarding at that stage.
                    if (tripFilter == null || tripFilter > 0)
                        routeKey += ticket.toStage;
                    // The on-board summary (null filter) collects combined tickets only; every
                    // other report collects all uncancelled tickets.
                    if (tripFilter != null || ticket.combined)
                        routeStats.put(routeKey, accumulateSeatStats(routeStats.get(routeKey), ticket));
                    // Update totals by alighting stage on the first route
                    if (ticket.route == routeNumber)
                    {
                        // The reverse key swaps the stage fields, putting the alighting stage in
                        // bits 8 to 15 and the boarding stage in bits 0 to 7. This lets the check
                        // report find who left at a stage by where they boarded. Only tickets on
                        // the reference route are stored.
                        int reverseKey = (ticket.route << 16) + (ticket.toStage << 8) + ticket.fromStage;
                        reverseStats.put(reverseKey, accumulateSeatStats(reverseStats.get(reverseKey), ticket));
                    }
                }
                ticketCount++;
                // A trip is counted each time the route changes between consecutive tickets, so
                // routes 1, 1, 2, 1 count as 3.
                if (lastRoute != ticket.route)
                {
                    routeCount++;
                    lastRoute = ticket.route;
                }
                if (ticket.cancelled)
                {
                    cancelledCount++;
                }
                else
                {
                    // Update total by payment type
                    String paymentMethodName = routeData.getPayments().get(ticket.paymentIndex).name;
                    // The over- and underpaid lookups return null for the first payment method,
                    // and accumulatePassAmount does not use them in that case.
                    paymentStats.put(paymentMethodName, accumulatePassAmount(paymentStats.get(paymentMethodName), paymentStats.get(paymentMethodName + " " + context.getString(R.string.report_overpaid)), paymentStats.get(paymentMethodName + " " + context.getString(R.string.report_underpaid)), ticket));
                    // Update totals
                    reportTotal += ticket.price;
                    if (ticket.combined)
                    {
                        // Combined tickets count all their passengers as luggage and add their
                        // fare to combinedTotal, the figure the on-board summary totals.
                        combinedCount += ticket.adultCount + ticket.childCount;
                        combinedTotal += ticket.price;
                    }
                    else
                    {
                        adultCount += ticket.adultCount;
                        childCount += ticket.childCount;
                    }
                    // Update total by pass or ticket type
                    String ticketType = context.getString(R.string.report_adult);
                    // Each ticket lands in exactly one type: its pass label first, then luggage
                    // for combined tickets, then the group split when enabled, and otherwise adult
                    // or child.
                    if (ticket.pass >= 0)
                    {
                        linkedCount += ticket.adultCount + ticket.childCount;
                        // lastRoute was set to this ticket's route just above, so the pass label
                        // comes from the ticket's own route.
                        String passName = RouteData.getPass(tripRoutes.get(lastRoute - 1), ticket.pass).label;
                        passStats.put(passName, accumulateAmount(passStats.get(passName), ticket));
                    }
                    else if (ticket.combined)
                    {
                        String combinedType = context.getString(R.string.report_luggage);
                        passStats.put(combinedType, accumulateAmount(passStats.get(combinedType), ticket));
                    }
                    else if (RouteData.groupTicketsEnable)
                    {
                        String groupType;
                        // Only single-passenger tickets count as child or adult: 0 adults with 1
                        // child is child, 1 adult with 0 children is adult, and anything else,
                        // including 2 adults or no passengers, is group.
                        if (ticket.adultCount == 0 && ticket.childCount == 1)
                            groupType = context.getString(R.string.report_child);
                        else if (ticket.adultCount == 1 && ticket.childCount == 0)
                            groupType = context.getString(R.string.report_adult);
                        else
                            groupType = context.getString(R.string.report_group);
                        passStats.put(groupType, accumulateAmount(passStats.get(groupType), ticket));
                    }
                    else
                    {
                        // Any child makes the whole ticket a child ticket, so 2 adults and 1 child
                        // are counted once under child.
                        if (ticket.childCount > 0)
                            ticketType = context.getString(R.string.report_child);
                        passStats.put(ticketType, accumulateAmount(passStats.get(ticketType), ticket));
                    }
                }
                // After the loop these hold the number and time of the last ticket seen.
                lastTicketNumber = ticket.number;
                lastTicketTime.setTime(ticket.time);
            }

            // Callers treat the empty string as "no tickets" and show a toast instead of a report.
            if (ticketCount == 0)
                return "";

            Date reportTime = new Date();
            // Replaces the initial header text with the full heading. It holds the route code,
            // centred with a blank line after it when set, then the upper-cased title, a dashed
            // rule, and the current date, weekday and time. The device id and name follow when
            // their print options are on.
            reportText = RouteData.ticketHeadingStart
                    + (routeData.getRouteCode().isEmpty() ? "" : BluetoothPrinter.padCenter(routeData.getRouteCode(), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator)
                    + BluetoothPrinter.padCenter(tripTitle.toUpperCase(), RouteData.printWidth, ' ') + BluetoothPrinter.lineSeparator
                    + RouteData.ticketHeadingEnd
                    + BluetoothPrinter.padCenter("", RouteData.printWidth, '-') + BluetoothPrinter.lineSeparator
                    + DateFormat.getDateFormat(context).format(reportTime) + " " + dayFormat.format(reportTime) + " " + timeFormat.format(reportTime)
                    + (RouteData.printId ? BluetoothPrinter.lineSeparator + context.getString(R.string.report_device) + context.getString(R.string.report_device_space) + context.getString(R.string.report_id) + context.getString(R.string.report_colon) + context.getString(R.string.report_space) + DeviceInfo.getDeviceId() : "")
                    + BluetoothPrinter.lineSeparator
                    + (RouteData.printDeviceName ? context.getString(R.string.report_device) + context.getString(R.string.report_device_space) + context.getString(R.string.report_name) + context.getString(R.string.report_colon) + context.getString(R.string.report_space) + TicketList.getInstance().getDeviceName() + BluetoothPrinter.lineSeparator : "");

            // Notes are printed on the day report only
            ArrayList<RouteData.Note> notes = routeData.getNotes();
            String summaryText = "";
            if (tripFilter != null && tripFilter == 0 && notes != null && !notes.isEmpty())
            {
                for (RouteData.Note note : notes)
                {
                    // Notes with an empty suffix and notes of kind "ticket" are left out.
                    if (!note.suffix.isEmpty() && !note.kind.equals("ticket"))
                        summaryText += BluetoothPrinter.lineSeparator + note.title + ": " + note.suffix;
                }
            }
            // The check report has its own summary further down, so it skips this block.
            if (tripFilter == null || tripFilter >= 0)
            {
                // A trip report names the reference route; the day report and the on-board summary
                // give the number of trips counted above instead.
                summaryText += tripFilter != null && tripFilter != 0 ? BluetoothPrinter.lineSeparator + context.getString(R.string.report_route).toUpperCase() + context.getString(R.string.report_colon) + context.getString(R.string.report_space) + routeData.getRouteName(tripRoutes.get(routeNumber - 1)) : "";
                summaryText += tripFilter != null && tripFilter != 0 ? "" : BluetoothPrinter.lineSeparator + context.getString(R.string.report_trips).toUpperCase() + context.getString(R.string.report_colon) + context.getString(R.string.report_space) + numberFormat.format(routeCount) + " ";
                // With group tickets on, the adult, child, luggage and pass counts are listed;
                // otherwise only the on-board summary shows the luggage count.
                if (RouteData.groupTicketsEnable)
                {
                    summaryText += BluetoothPrinter.lineSeparator + context.getString(R.string.report_adults).toUpperCase() + context.getString(R.string.report_colon) + context.getString(R.string.report_space) + numberFormat.format(adultCount) + " " + context.getString(R.string.report_children).toUpperCase() + context.getString(R.string.report_colon) + context.getString(R.string.report_space) + numberFormat.format(childCount);
                    summaryText += lineSeparator + context.getString(R.string.report_luggage).toUpperCase() + context.getString(R.string.report_colon) + context.getString(R.string.report_space) + numberFormat.format(combinedCount) + " " + context.getString(R.string.report_passes).toUpperCase() + context.getString(R.string.report_colon) + context.getString(R.string.report_space) + numberFormat.format(linkedCount);
                }
                else if (tripFilter == null)
                    summaryText += lineSeparator + context.getString(R.string.report_luggage).toUpperCase() + context.getString(R.string.report_colon) + context.getString(R.string.report_space) + numberFormat.format(combinedCount);
                // The ticket count includes cancelled tickets, which are also shown separately.
                summaryText += BluetoothPrinter.lineSeparator + context.getString(R.string.report_tickets).toUpperCase() + context.getString(R.string.report_colon) + context.getString(R.string.report_space) + numberFormat.format(ticketCount) + " " + context.getString(R.string.report_cancelled).toUpperCase() + context.getString(R.string.report_colon) + context.getString(R.string.report_space) + numberFormat.format(cancelledCount);
                // The range is printed as last number, then first number, each zero-padded to 6
                // digits after the ticket prefix.
                summaryText += lineSeparator + context.getString(R.string.report_numbers).toUpperCase() + context.getString(R.string.report_colon) + context.getString(R.string.report_space) + String.format(Locale.getDefault(), TicketList.getInstance().getTicketPrefix() + "%06d-" + TicketList.getInstance().getTicketPrefix() + "%06d", lastTicketNumber, firstTicketNumber);
                // The first label is paired with lastTicketTime and the last label with
                // firstTicketTime, the same order as the number range above.
                summaryText += BluetoothPrinter.lineSeparator + context.getString(R.string.report_first).toUpperCase() + context.getString(R.string.report_colon) + context.getString(R.string.report_space) + timeFormat.format(lastTicketTime) + " " + DateFormat.getDateFormat(context).format(lastTicketTime) + " " + dayFormat.format(lastTicketTime);
                summaryText += BluetoothPrinter.lineSeparator + context.getString(R.string.report_last).toUpperCase() + context.getString(R.string.report_colon) + context.getString(R.string.report_space) + timeFormat.format(firstTicketTime) + " " + DateFormat.getDateFormat(context).format(firstTicketTime) + " " + dayFormat.format(firstTicketTime);
            }
            reportText += summaryText;

            // Fill passStats with ticket details
            String serialisedPassStats = "";
            // The pass table appears in day and trip reports. Its heading is added before the
            // first entry, so an empty map prints no table. Columns are the name in printWidth -
            // 15 characters, a 6-wide count and a 9-wide amount, for example 17 + 6 + 9 = 32;
            // longer names are cut to fit.
            if (tripFilter != null && tripFilter >= 0)
            {
                int index = 0;
                for (String pass : passStats.keySet())
                {
                    if (index == 0)
                    {
                        reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter(context.getString(R.string.report_ticket_types).toUpperCase(), RouteData.printWidth, ' ');
                        reportText += BluetoothPrinter.lineSeparator + String.format("%-" + (RouteData.printWidth - 15) + "s%6s%9s", context.getString(R.string.report_tickets).toUpperCase(), context.getString(R.string.report_count).toUpperCase(), context.getString(R.string.report_amount).toUpperCase());
                    }
                    index++;
                    Tally passTally = passStats.get(pass);
                    if (pass.length() > (RouteData.printWidth - 15))
                        reportText += (BluetoothPrinter.lineSeparator + pass.substring(0, (RouteData.printWidth - 15)));
                    else
                        reportText += (BluetoothPrinter.lineSeparator + String.format("%-" + (RouteData.printWidth - 15) + "s", pass));
                    reportText += String.format(Locale.getDefault(), "%6d", passTally.count);
                    reportText += RouteData.formatDecimals(passTally.total, 9);
                    // Build serialised table_pass_stats record
                    serialisedPassStats += pass + "\n" + passTally.count + "\n" + passTally.total + "\n";
                    Log.d("Reports", "serialisedPassStats: " + pass + ", " + passTally.count + ", " + passTally.total);
                }
            }

            String serialisedPaymentStats = "";
            // Same layout as the pass table. Entries with count 0 are skipped only after the
            // heading check, so the heading appears whenever the map has keys, even if no row
            // follows.
            if (tripFilter != null && tripFilter >= 0)
            {
                int index = 0;
                for (String paymentMethodName : paymentStats.keySet())
                {
                    if (index == 0)
                    {
                        reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter(context.getString(R.string.report_payments).toUpperCase(), RouteData.printWidth, ' ');
                        reportText += BluetoothPrinter.lineSeparator + String.format("%-" + (RouteData.printWidth - 15) + "s%6s%9s", context.getString(R.string.report_payment).toUpperCase(), context.getString(R.string.report_count).toUpperCase(), context.getString(R.string.report_amount).toUpperCase());
                    }
                    index++;
                    // Skip if payment type not used
                    Tally paymentMethodStats = paymentStats.get(paymentMethodName);
                    if (paymentMethodStats.count == 0)
                        continue;
                    if (paymentMethodName.length() > (RouteData.printWidth - 15))
                        reportText += BluetoothPrinter.lineSeparator + paymentMethodName.substring(0, RouteData.printWidth - 15);
                    else
                        reportText += BluetoothPrinter.lineSeparator + String.format("%-" + (RouteData.printWidth - 15) + "s", paymentMethodName);
                    reportText += String.format(Locale.getDefault(), "%6d", paymentMethodStats.count);
                    reportText += RouteData.formatDecimals(paymentMethodStats.total, 9);
                    // Build serialised table_payment_stats record
                    serialisedPaymentStats += paymentMethodName + "\n" + paymentMethodStats.count + "\n" + paymentMethodStats.total + "\n";
                    Log.d("Reports", "serialisedPaymentStats: " + paymentMethodName + ", " + paymentMethodStats.count + ", " + paymentMethodStats.total);
                }
            }

            // Non-null filters get the trip, day or check sections; null falls through to the
            // on-board summary below.
            if (tripFilter != null)
            {
                if (tripFilter >= 0)
                {
                    // The heading carries the trip number only for a trip report.
                    reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter(" " + context.getString(R.string.report_trip_label).toUpperCase() + (tripFilter > 0 ? " " + tripFilter : "") + " " + context.getString(R.string.report_summary).toUpperCase() + " ", RouteData.printWidth, ' ');
                    reportText += tripFilter > 0 ? BluetoothPrinter.lineSeparator + context.getString(R.string.report_legend) : "";
                    if (tripFilter > 0)
                    {
                        // This is a summary report for the current trip
                        reportText += BluetoothPrinter.lineSeparator + String.format("%-" + (routeLen * 2 + 1) + "s%3s%3s%3s%3s%9s", context.getString(R.string.report_stages).toUpperCase(), context.getString(R.string.report_col_adult).toUpperCase(), context.getString(R.string.report_col_child).toUpperCase(), context.getString(R.string.report_col_luggage).toUpperCase(), context.getString(R.string.report_col_pass).toUpperCase(), context.getString(R.string.report_amount).toUpperCase());
                    }
                    // Display route summary report
                    int index = 0;
                    // Day report state: reportRoute is the route whose amount is being summed, and
                    // reportAmount is its running total.
                    int reportRoute = 1;
                    double reportAmount = 0;
                    short reportAdultCount = 0;
                    // Keys arrive in ascending order, so all segments of one route are contiguous.
                    for (Integer routeKey : routeStats.keySet())
                    {
                        index++;
                        // Unpacks the route, boarding and alighting parts of the key, laid out as
                        // routeKey is built above.
                        int routeId = (routeKey & 0xff0000) >> 16;
                        // Key 131847, for example, yields route 2 with stages 3 and 7; the route
                        // number is then mapped to its route index through tripRoutes.
                        int route = tripRoutes.get(routeId - 1);
                        int routeStageFrom = (routeKey & 0xff00) >> 8;
                        int routeStageTo = routeKey & 0xff;
                        TicketTotals segmentTotals = routeStats.get(routeKey);
                        // The day report prints one line per route rather than per segment. A
                        // route's amounts add up until a key of another route arrives or the last
                        // key is reached; then the finished route's line is printed and the sum
                        // restarts from the current key. Keys route 1 (10), route 1 (20), route 2
                        // (5) print "1: ..." with 30 and then, as the last key, "2: ..." with 5.
                        if (tripFilter == 0)
                        {
                            if (routeId == reportRoute)
                            {
                                reportAdultCount = segmentTotals.firstCount;
                                reportAmount += segmentTotals.amount;
                            }

                            // Printing waits while the same route continues; on the last key the
                            // route's line is printed with that key included.
                            if (routeId == reportRoute && index != routeStats.size())
                                continue;
                            // Add route summary
                            String routeAmount = RouteData.formatDecimals(reportAmount, 7);
                            String routeDesc = reportRoute + ": " + routeData.getRouteName(tripRoutes.get(reportRoute - 1));
                            // When the description and amount together exceed printWidth, the
                            // description is cut so the amount still ends the line; otherwise the
                            // amount is right-aligned in the remaining width. With printWidth 32
                            // and a 7-character amount, a description is cut to 25 characters.
                            if (routeAmount.length() + routeDesc.length() > RouteData.printWidth)
                                reportText += BluetoothPrinter.lineSeparator + routeDesc.substring(0, RouteData.printWidth - routeAmount.length()) + routeAmount;
                            else
                                reportText += BluetoothPrinter.lineSeparator + String.format("%s%" + (RouteData.printWidth - routeDesc.length()) + "s", routeDesc, routeAmount);
                            reportAdultCount = segmentTotals.firstCount;
                            reportAmount = segmentTotals.amount;
                            // A last key on a new route would otherwise never get its own line,
                            // since the loop ends here.
                            if (routeId != reportRoute && index == routeStats.size())
                            {
                                // Add summary of the last route
                                String lastRouteAmount = RouteData.formatDecimals(reportAmount, 7);
                                String lastRouteDesc = routeId + ": " + routeData.getRouteName(tripRoutes.get(routeId - 1));
                                if (lastRouteAmount.length() + lastRouteDesc.length() > RouteData.printWidth)
                                    reportText += BluetoothPrinter.lineSeparator + lastRouteDesc.substring(0, RouteData.printWidth - lastRouteAmount.length()) + lastRouteAmount;
                                else
                                    reportText += BluetoothPrinter.lineSeparator + String.format("%s%" + (RouteData.printWidth - lastRouteDesc.length()) + "s", lastRouteDesc, lastRouteAmount);
                            }
                            // Marks the current key's route as the one now being summed.
                            reportRoute = routeId;
                        }
                        else if (tripFilter > 0)
                        {
                            // Stage names are looked up by route index, not by the trip's route
                            // number.
                            String payeeFromStage = RouteData.getStageNameOnRoute(routeStageFrom, route);
                            String payeeToStage = RouteData.getStageNameOnRoute(routeStageTo, route);

                            // A stage name longer than routeLen may use space the other name
                            // leaves free. With routeLen 5, "Central" (7) and "Bay" (3) allow 5 -
                            // 3 + 5 = 7 characters, so "Central-Bay" fills the 11-character column
                            // whole; two long names are each cut to 5. The to-name limit is
                            // computed from the already trimmed from-name.
                            if (payeeFromStage.length() > routeLen)
                            {
                                int maxFromStageLength = payeeToStage.length() < routeLen ? routeLen - payeeToStage.length() + routeLen : routeLen;
                                if (maxFromStageLength > payeeFromStage.length())
                                    maxFromStageLength = payeeFromStage.length();
                                payeeFromStage = payeeFromStage.substring(0, maxFromStageLength);
                            }
                            if (payeeToStage.length() > routeLen)
                            {
                                int maxToStageLength = payeeFromStage.length() < routeLen ? routeLen - payeeFromStage.length() + routeLen : routeLen;
                                if (maxToStageLength > payeeToStage.length())
                                    maxToStageLength = payeeToStage.length();
                                payeeToStage = payeeToStage.substring(0, maxToStageLength);
                            }

                            // One row per segment: stage pair, adults, children, luggage
                            // passengers and pass passengers, then the segment amount.
                            reportText += BluetoothPrinter.lineSeparator + String.format("%-" + (routeLen * 2 + 1) + "s%3d%3d%3d%3d", payeeFromStage + "-" + payeeToStage, segmentTotals.firstCount, segmentTotals.secondCount, segmentTotals.combinedCount, segmentTotals.linkedCount) + RouteData.formatDecimals(segmentTotals.amount, 9);
                        }
                    }
                    reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter("", RouteData.printWidth, '-');
                    // The day report's line says total and a trip report's says trip total; both
                    // show reportTotal, the sum of uncancelled fares.
                    String reportTitle = (tripFilter == 0 ? context.getString(R.string.report_total) : context.getString(R.string.report_trip_total)).toUpperCase();
                    reportText += BluetoothPrinter.lineSeparator + reportTitle + RouteData.formatDecimals(reportTotal, RouteData.printWidth - reportTitle.length());
                    ArrayList<RouteData.Expense> expenses = routeData.getExpenses();
                    // Expenses are listed on the day report only, and only when some are
                    // configured.
                    if (tripFilter == 0 && expenses.size() != 0)
                    {
                        String expenseList = BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter(" " + context.getString(R.string.report_expenses).toUpperCase() + " ", RouteData.printWidth, ' ');
                        double totalExpense = 0;
                        for (RouteData.Expense expense : expenses)
                        {
                            // A fixed amount wins, then a rate applied to TicketList's total, so
                            // 0.1 times 500 gives 50; with neither, the amount already stored is
                            // kept. The result is written back into the expense object.
                            if (expense.fixedAmount != 0.0)
                                expense.amount = expense.fixedAmount;
                            else if (expense.percentRate != 0.0)
                                expense.amount = expense.percentRate * TicketList.getInstance().getTotal();
                            if (expense.amount != 0.0)
                            {
                                // expense.counter is read as a time in milliseconds and printed as
                                // HH:mm when printExpenseTime is on and the counter is positive.
                                String expenseTitle = expense.name + (RouteData.printExpenseTime && expense.counter > 0L ? " " + timeFormat.format(new Date(expense.counter)) : "");
                                expenseList += BluetoothPrinter.lineSeparator + expenseTitle + RouteData.formatDecimals(expense.amount, RouteData.printWidth - expenseTitle.length());
                                totalExpense += expense.amount;
                            }
                        }
                        // The expense list, its total and the net appear only when the expenses
                        // sum to non-zero. The net is reportTotal minus that sum, while rate-based
                        // expenses were computed from TicketList's total.
                        if (totalExpense != 0)
                        {
                            reportText += expenseList;
                            String totalExpenseString = RouteData.format(totalExpense);
                            reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter("", RouteData.printWidth, '-');
                            String expensesTitle = context.getString(R.string.report_total_expenses).toUpperCase();
                            reportText += BluetoothPrinter.lineSeparator + String.format("%s%" + (RouteData.printWidth - expensesTitle.length()) + "s", expensesTitle, totalExpenseString);
                            reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter("", RouteData.printWidth, '-');
                            String netTitle = context.getString(R.string.report_net).toUpperCase();
                            reportText += BluetoothPrinter.lineSeparator + netTitle + RouteData.formatDecimals(reportTotal - totalExpense, RouteData.printWidth - netTitle.length());
                        }
                    }
                }
                else
                {
                    // Check report: passengers boarding and alighting at each stage of the first route
                    reportText += BluetoothPrinter.lineSeparator + context.getString(R.string.report_trip_label).toUpperCase() + " " + numberFormat.format(routeCount) + ": " + routeData.getRouteName(tripRoutes.get(routeCount - 1));
                    // hideTotalsFromCheckReport removes the money figures from the check report's
                    // heading, totals and rows.
                    if (!RouteData.hideTotalsFromCheckReport)
                        reportText += BluetoothPrinter.lineSeparator + context.getString(R.string.report_total).toUpperCase() + ": " + RouteData.formatDecimals(reportTotal, 8);
                    int columnWidth = routeLen * 2 + 1;
                    // Stage rows are gathered in stageLines and appended after the loop, so the
                    // on-board summary written into reportText during the loop appears above the
                    // alighting table.
                    String stageLines = BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter(" " + context.getString(R.string.report_alighting).toUpperCase() + " ", RouteData.printWidth, ' ')
                            + BluetoothPrinter.lineSeparator + String.format("%-" + columnWidth + "s%4s%3s%3s%3s%8s", context.getString(R.string.report_stages).toUpperCase(), context.getString(R.string.report_col_adult).toUpperCase(), context.getString(R.string.report_col_child).toUpperCase(), context.getString(R.string.report_col_luggage).toUpperCase(), context.getString(R.string.report_col_pass).toUpperCase(), RouteData.hideTotalsFromCheckReport ? "" : context.getString(R.string.report_amount).toUpperCase());
                    // Stages of the reference route, walked in order.
                    ArrayList<String> stageNames = RouteData.getStageNames(tripRoutes.get(routeNumber - 1));
                    double boardedAmount = 0;
                    double fromStageAmount = 0;
                    int onboardAdultCount = 0;
                    int onboardChildCount = 0;
                    int onboardCombinedCount = 0;
                    int onboardLinkedCount = 0;
                    int onboardCount = 0;
                    int boardedCount = 0;
                    int fromStageCount = 0;
                    // Walks the stages in order while keeping running counts of who is on board.
                    // Each stage adds the tickets boarding there, then subtracts those alighting
                    // there from every boarding stage up to it. If 3 tickets board at stage 0, 2
                    // board at stage 1, and 1 of the first leaves at stage 1, then 4 tickets are
                    // on board after stage 1.
                    for (int stageIndex = 0; stageIndex < stageNames.size(); stageIndex++)
                    {
                        // Same layout as the check report's routeKey, whose alighting field is 0,
                        // so it finds boardings at this stage; adding a boarding index turns it
                        // into a reverseKey.
                        int stageKey = (routeNumber << 16) + (stageIndex << 8);
                        TicketTotals boardingTotals = routeStats.get(stageKey);
                        if (boardingTotals != null)
                        {
                            onboardAdultCount += boardingTotals.firstCount;
                            onboardChildCount += boardingTotals.secondCount;
                            onboardCombinedCount += boardingTotals.combinedCount;
                            onboardLinkedCount += boardingTotals.linkedCount;
                            onboardCount += boardingTotals.count;
                            boardedCount += boardingTotals.count;
                            boardedAmount += boardingTotals.amount;
                        }
                        // Only boarding stages up to the current one are looked up, since a ticket
                        // alights after it boards.
                        for (int boardingIndex = 0; boardingIndex <= stageIndex; boardingIndex++)
                        {
                            TicketTotals alightingTotals = reverseStats.get(stageKey + boardingIndex);
                            short alightedAdultCount;
                            short alightedChildCount;
                            short alightedCombinedCount;
                            short alightedLinkedCount;
                            short alightedCount;
                            double alightedAmount;
                            // No one left here from this boarding stage, so every figure is zero
                            // and the on-board counts stay as they are.
                            if (alightingTotals == null)
                            {
                                alightedAmount = 0;
                                alightedCount = 0;
                                alightedAdultCount = 0;
                                alightedChildCount = 0;
                                alightedCombinedCount = 0;
                                alightedLinkedCount = 0;
                            }
                            else
                            {
                                alightedAdultCount = alightingTotals.firstCount;
                                onboardAdultCount -= alightedAdultCount;
                                alightedChildCount = alightingTotals.secondCount;
                                onboardChildCount -= alightedChildCount;
                                alightedCombinedCount = alightingTotals.combinedCount;
                                onboardCombinedCount -= alightedCombinedCount;
                                alightedLinkedCount = alightingTotals.linkedCount;
                                onboardLinkedCount -= alightedLinkedCount;
                                alightedCount = alightingTotals.count;
                                onboardCount -= alightedCount;
                                alightedAmount = alightingTotals.amount;
                            }
                            // Adds this stage's boardings once per stage from the reference stage
                            // onwards. When the summary prints at the reference stage, it
                            // therefore holds only the tickets boarding there.
                            if (boardingIndex == fromStage && boardingTotals != null)
                            {
                                fromStageAmount += boardingTotals.amount;
                                fromStageCount += boardingTotals.count;
                            }
                            String boardingName = stageNames.get(boardingIndex);
                            String stageName = stageNames.get(stageIndex);
                            // Rows alighting at the reference stage get "*" before the boarding
                            // name.
                            if (stageIndex == fromStage)
                            {
                                boardingName = "*" + boardingName;
                                // This is the last inner pass at the reference stage. Every
                                // alighting there has been subtracted, so the on-board counts
                                // printed below show who is still aboard after it.
                                if (boardingIndex == stageIndex)
                                {
                                    // Totals at the current stage
                                    if (!RouteData.hideTotalsFromCheckReport)
                                        reportText += lineSeparator + context.getString(R.string.report_trip_total).toUpperCase() + ": " + RouteData.formatDecimals(boardedAmount, 8);
                                    reportText += BluetoothPrinter.lineSeparator + context.getString(R.string.report_ticket_count).toUpperCase() + ": " + numberFormat.format(ticketCount);
                                    reportText += lineSeparator + context.getString(R.string.report_boarded).toUpperCase() + ": " + numberFormat.format(boardedCount);
                                    reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator;
                                    // With checkReportBoardingOnly, the amount and count boarded
                                    // at the reference stage are printed, and only rows boarding
                                    // there are listed below.
                                    if (RouteData.checkReportBoardingOnly)
                                    {
                                        reportText += context.getString(R.string.report_boarded_here).toUpperCase() + ": " + RouteData.formatDecimals(fromStageAmount, 7);
                                        reportText += lineSeparator + context.getString(R.string.report_boarded_here_count).toUpperCase() + ": " + numberFormat.format(fromStageCount);
                                        reportText += BluetoothPrinter.lineSeparator;
                                    }
                                    reportText += context.getString(R.string.report_stage).toUpperCase() + ": *" + RouteData.getStageNameOnRoute(fromStage, tripRoutes.get(routeCount - 1));
                                    reportText += BluetoothPrinter.lineSeparator + " " + context.getString(R.string.report_adults).toUpperCase() + ":" + String.format(Locale.getDefault(), "%3d", onboardAdultCount) + " " + context.getString(R.string.report_children).toUpperCase() + ":" + String.format(Locale.getDefault(), "%3d", onboardChildCount);
                                    reportText += lineSeparator + " " + context.getString(R.string.report_luggage).toUpperCase() + ":" + String.format(Locale.getDefault(), "%3d", onboardCombinedCount) + " " + context.getString(R.string.report_passes).toUpperCase() + ":" + String.format(Locale.getDefault(), "%3d", onboardLinkedCount);
                                    reportText += BluetoothPrinter.lineSeparator + " " + context.getString(R.string.report_tickets).toUpperCase() + ":" + String.format(Locale.getDefault(), "%3d", onboardCount);
                                }
                            }

                            // Same trimming as in the trip table, with the "*" counted in the
                            // boarding name.
                            if (boardingName.length() > routeLen)
                            {
                                int maxBoardingLength = stageName.length() < routeLen ? routeLen - stageName.length() + routeLen : routeLen;
                                if (maxBoardingLength > boardingName.length())
                                    maxBoardingLength = boardingName.length();
                                boardingName = boardingName.substring(0, maxBoardingLength);
                            }
                            if (stageName.length() > routeLen)
                            {
                                int maxStageLength = boardingName.length() < routeLen ? routeLen - boardingName.length() + routeLen : routeLen;
                                if (maxStageLength > stageName.length())
                                    maxStageLength = stageName.length();
                                stageName = stageName.substring(0, maxStageLength);
                            }
                            // Empty rows are skipped only after the on-board counts were updated,
                            // so the running totals still include them.
                            if (alightedCount == 0)
                                continue;
                            // In boarding-only mode, rows from other boarding stages still affect
                            // the on-board counts but are not printed.
                            if (boardingIndex != fromStage && RouteData.checkReportBoardingOnly)
                                continue;
                            stageLines += BluetoothPrinter.lineSeparator + String.format("%-" + columnWidth + "s%4d%3d%3d%3d", boardingName + "-" + stageName, alightedAdultCount, alightedChildCount, alightedCombinedCount, alightedLinkedCount) + (RouteData.hideTotalsFromCheckReport ? "" : RouteData.formatDecimals(alightedAmount, 8));
                        }
                    }
                    reportText += stageLines;
                    reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator + context.getString(R.string.report_legend);
                }
            }
            else
            {
                // On board summary of the combined tickets
                reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter(" " + context.getString(R.string.report_on_board) + " ", RouteData.printWidth, ' ');
                // Same per-route summing as the day report, but route lines go straight into
                // reportText while segment rows gather in reportLines. reportLines is appended
                // after the total, so the route lines appear above the segment list.
                int index = 0;
                int reportRoute = 1;
                double reportAmount = 0;
                short reportAdultCount = 0;

                String reportLines = "";
                for (Integer routeKey : routeStats.keySet())
                {
                    index++;
                    int routeId = (routeKey & 0xff0000) >> 16;
                    int route = tripRoutes.get(routeId - 1);
                    int routeStageFrom = (routeKey & 0xff00) >> 8;
                    int routeStageTo = routeKey & 0xff;
                    TicketTotals segmentTotals = routeStats.get(routeKey);
                    if (routeId == reportRoute)
                    {
                        reportAdultCount = segmentTotals.firstCount;
                        reportAmount += segmentTotals.amount;
                    }

                    // Prints the finished route when the route changes, or the current route,
                    // including this key, on the last key.
                    if (routeId != reportRoute || index == routeStats.size())
                    {
                        // Add route summary
                        String routeAmount = RouteData.formatDecimals(reportAmount, 7);
                        String routeDesc = reportRoute + ": " + routeData.getRouteName(tripRoutes.get(reportRoute - 1));
                        if (routeAmount.length() + routeDesc.length() > RouteData.printWidth)
                            reportText += BluetoothPrinter.lineSeparator + routeDesc.substring(0, RouteData.printWidth - routeAmount.length()) + routeAmount;
                        else
                            reportText += BluetoothPrinter.lineSeparator + String.format("%s%" + (RouteData.printWidth - routeDesc.length()) + "s", routeDesc, routeAmount);
                        reportAdultCount = segmentTotals.firstCount;
                        reportAmount = segmentTotals.amount;
                        if (routeId != reportRoute && index == routeStats.size())
                        {
                            // Add summary of the last route
                            String lastRouteAmount = RouteData.formatDecimals(reportAmount, 7);
                            String lastRouteDesc = routeId + ": " + routeData.getRouteName(tripRoutes.get(routeId - 1));
                            if (lastRouteAmount.length() + lastRouteDesc.length() > RouteData.printWidth)
                                reportText += BluetoothPrinter.lineSeparator + lastRouteDesc.substring(0, RouteData.printWidth - lastRouteAmount.length()) + lastRouteAmount;
                            else
                                reportText += BluetoothPrinter.lineSeparator + String.format("%s%" + (RouteData.printWidth - lastRouteDesc.length()) + "s", lastRouteDesc, lastRouteAmount);
                        }
                    }

                    String payeeFromStage = RouteData.getStageNameOnRoute(routeStageFrom, route);
                    String payeeToStage = RouteData.getStageNameOnRoute(routeStageTo, route);

                    if (payeeFromStage.length() > routeLen)
                    {
                        int maxFromStageLength = payeeToStage.length() < stageLen ? stageLen - payeeToStage.length() + stageLen : stageLen;
                        if (maxFromStageLength > payeeFromStage.length())
                            maxFromStageLength = payeeFromStage.length();
                        payeeFromStage = payeeFromStage.substring(0, maxFromStageLength);
                    }
                    // The to-name may take width the from-name leaves within stageLen, as in the
                    // trip table.
                    if (payeeToStage.length() > stageLen)
                    {
                        int maxToStageLength = payeeFromStage.length() < stageLen ? stageLen - payeeFromStage.length() + stageLen : stageLen;
                        if (maxToStageLength > payeeToStage.length())
                            maxToStageLength = payeeToStage.length();
                        payeeToStage = payeeToStage.substring(0, maxToStageLength);
                    }
                    // Rows show only the luggage count, since this summary collects combined
                    // tickets only, followed by the segment amount.
                    reportLines += BluetoothPrinter.lineSeparator + String.format("%-" + (stageLen * 2 + 1) + "s%3d", payeeFromStage + "-" + payeeToStage, segmentTotals.combinedCount) + RouteData.formatDecimals(segmentTotals.amount, 9);
                    reportRoute = routeId;
                }

                reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter("", RouteData.printWidth, '-');

                String labelStep = context.getString(R.string.report_total).toUpperCase();
                // The total here is combinedTotal, the fares of uncancelled combined tickets.
                reportText += BluetoothPrinter.lineSeparator + labelStep + RouteData.formatDecimals(combinedTotal, RouteData.printWidth - labelStep.length());
                reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter("", RouteData.printWidth, '-');
                reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter(" " + context.getString(R.string.report_segments) + " ", RouteData.printWidth, ' ');
                reportText += reportLines;
            }

            // Ticket list of the trip or check report
            String tripTicketText;
            // Trip and check reports get a ticket listing with a two-line column heading; the day
            // report and the on-board summary have none.
            if (tripFilter != null && tripFilter != 0)
            {
                tripTicketText = BluetoothPrinter.lineSeparator + String.format("%-24s%8s", context.getString(R.string.report_stages).toUpperCase(), context.getString(R.string.report_payment).toUpperCase()) + lineSeparator
                        + String.format("%-6s%3s%5s%4s%2s%2s%2s%8s", context.getString(R.string.report_number).toUpperCase(), context.getString(R.string.report_col_trip), context.getString(R.string.report_time).toUpperCase(), context.getString(R.string.report_col_adult), context.getString(R.string.report_col_child), context.getString(R.string.report_col_luggage), context.getString(R.string.report_col_pass), context.getString(R.string.report_fare).toUpperCase());
                // ticketLines was built in the loop in the layout these headings describe, and it
                // is followed by the mark that explains cancelled entries.
                tripTicketText = tripTicketText + ticketLines + BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator + context.getString(R.string.report_cancelled_mark);
                // A check report prints the listing under its own heading. A trip report keeps it
                // out of the returned text and only adds it to the record saved below.
                if (tripFilter < 0)
                {
                    if (RouteData.showTicketsOnboard)
                        reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter(" " + context.getString(R.string.report_tickets_on_board).toUpperCase() + " ", RouteData.printWidth, ' ');
                    else
                        reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter(" " + context.getString(R.string.report_last).toUpperCase() + " " + numberFormat.format(-tripFilter) + " " + context.getString(R.string.report_tickets).toUpperCase() + " ", RouteData.printWidth, ' ');
                    reportText += tripTicketText;
                }
                else
                {
                    tripTicketText = BluetoothPrinter.lineSeparator + BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter(" " + context.getString(R.string.report_tickets).toUpperCase() + " ", RouteData.printWidth, '-') + tripTicketText;
                }
            }
            else
            {
                tripTicketText = "";
            }
            // Closes every report with a dashed rule and the configured footer.
            reportText += BluetoothPrinter.lineSeparator + BluetoothPrinter.padCenter("", RouteData.printWidth, '-');
            reportText += RouteData.printFooter;

            // Store the day report and the report of the current trip
            if (App.getInstance().state != null && App.getInstance().state.remoteEnabled)
            {
                if (tripFilter != null && tripFilter == 0)
                {
                    // The day record is stamped with the last ticket's time and the first trip's
                    // route index, together with the serialised pass and payment records.
                    db.saveSales(lastTicketTime.getTime(), tripRoutes.get(0), routeCount, reportTotal, ticketCount, cancelledCount, adultCount, childCount, linkedCount, combinedCount, TicketList.getInstance().sumExpenses(), TicketList.getInstance().serializeNotes(), TicketList.getInstance().serializeExpenses(), BluetoothPrinter.stripEscapes(reportText), serialisedPassStats, serialisedPaymentStats);
                }
                else if (tripFilter != null && tripFilter > 0)
                {
                    // A trip report is saved only for the trip whose number equals TicketList's
                    // issue count; the record key is the session start plus the trip number.
                    if (tripFilter == TicketList.getInstance().getIssueCount())
                        db.saveTripSales(TicketList.getInstance().getSessionStart() + tripFilter, tripFilter, reportTotal, ticketCount, cancelledCount, adultCount, childCount, linkedCount, combinedCount, BluetoothPrinter.stripEscapes(reportText + tripTicketText), serialisedPassStats, serialisedPaymentStats);
                }
            }
            return reportText;
        }
        catch (Exception e)
        {
            // The exception is logged and reportText is returned as far as it was built.
            e.printStackTrace();
        }
        return reportText;
    }

    /**
     * Prints the report at once when printNow is set; otherwise shows it in a dialog whose print
     * button does the same. context must be a MainActivity, as the casts show. Both paths refuse
     * with a toast while the printer is busy, then send the text to the USB or Bluetooth printer.
     * They then start a thread that waits for the result and, on failure, shows an error dialog on
     * the UI thread.
     */
    private static void printOrShowReport(Context context, String title, String reportText, boolean printNow)
    {
        BluetoothPrinter printer = App.getInstance().printer;
        LogoLoader externalPrinter = App.getInstance().externalPrinter;
        if (printNow)
        {
            if (printer.printing)
            {
                ((MainActivity) context).showToast(R.string.printer_busy);
            }
            else
            {
                // The USB printer reports success directly, so its result is copied into the
                // Bluetooth printer's error fields, which the watcher thread reads for both
                // printers.
                if (RouteData.usbPrinter)
                {
                    printer.hasError = false;
                    printer.errorMessage = "";
                    if (!externalPrinter.print(reportText))
                    {
                        printer.hasError = true;
                        printer.errorMessage = externalPrinter.getLastError();
                    }
                }
                else
                {
                    printer.printData(reportText);
                }
                // The error dialog is prepared here but shown only from the UI thread, and only if
                // printing fails.
                final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context);
                errorBuilder.setIcon(R.drawable.ic_action_print);
                errorBuilder.setTitle(context.getString(R.string.printer));
                errorBuilder.setNeutralButton(context.getString(R.string.ok_upper_case), null);
                errorBuilder.setCancelable(false);
                // Polls every 250 ms, and the do-while always sleeps at least once. It stops when
                // printing ends, when an error is flagged, or when the thread is interrupted.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Wait until printing is done or failed
                        do
                        {
                            try
                            {
                                Thread.sleep(250L);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        } while (!Thread.interrupted() && printer.printing && !printer.hasError);
                        // Reached when an error was flagged or the loop ended while still
                        // printing. Printing is stopped after a short pause, and a failure with no
                        // error message yet is reported as no signal.
                        if (printer.printing || printer.hasError)
                        {
                            Log.wtf("printReport", "ERROR");
                            try
                            {
                                Thread.sleep(250L);
                                printer.stopPrinting();
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            if (!printer.hasError)
                            {
                                printer.hasError = true;
                                printer.errorMessage = context.getString(R.string.printer_no_signal);
                            }
                        }
                        // A further pause before the result is checked on the UI thread.
                        try
                        {
                            Thread.sleep(250L);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        ((Activity) context).runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Errors are shown unless printIgnoreError is set. The dialog is
                                // widened to the full screen width and, when beeps are on, an
                                // alarm tone sounds for 200 ms.
                                if (printer.hasError && !RouteData.printIgnoreError)
                                {
                                    errorBuilder.setMessage(context.getString(R.string.Err) + context.getString(R.string.report_space) + printer.errorMessage);
                                    errorBuilder.show().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    if (RouteData.beepEnable)
                                        new ToneGenerator(AudioManager.STREAM_ALARM, 100).startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                                }
                            }
                        });
                    }
                }).start();
            }
            return;
        }
        // Preview path: shows the report without escape codes, with print and OK buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_action_print);
        // The button gets its real handler once the dialog is shown
        builder.setPositiveButton(context.getString(R.string.report_print), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
            }
        });
        // OK simply closes the dialog.
        builder.setNegativeButton(context.getString(R.string.ok_upper_case), null);
        builder.setTitle(title);
        builder.setMessage(BluetoothPrinter.stripEscapes(reportText));
        final AlertDialog dialog = builder.show();
        // The message view gets a monospaced font so columns line up; the average width and the
        // height of the 26 lowercase letters are measured at the current text size.
        final TextView view = dialog.findViewById(android.R.id.message);
        if (view != null)
        {
            view.setTypeface(Typeface.MONOSPACE);
            Rect rect = new Rect();
            view.getPaint().getTextBounds("abcdefghijklmnopqrstuvwxyz", 0, 26, rect);
            final float charWidth = rect.width() / 26.0F;
            final float charHeight = rect.height();
            // Posted so it runs after layout, when the view's width is known.
            view.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Scale the text so that a full print line fits the dialog width
                    float width = view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
                    // With 600 px available, printWidth 32, and letters twice as tall as wide, the
                    // size becomes floor(600 / 34 * 2) = 35 px; the extra 2 characters leave a
                    // margin.
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(width / (RouteData.printWidth + 2.0F) * charHeight / charWidth));
                }
            });
        }
        // Setting a click listener on the shown button replaces the builder's handler, which would
        // close the dialog on any click. This listener starts printing first and then dismisses
        // the dialog itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View clickedView)
            {
                // Same steps as the printNow path above, with the preview closed once printing has
                // started.
                if (printer.printing)
                {
                    ((MainActivity) context).showToast(R.string.printer_busy);
                }
                else
                {
                    if (RouteData.usbPrinter)
                    {
                        printer.hasError = false;
                        printer.errorMessage = "";
                        if (!externalPrinter.print(reportText))
                        {
                            printer.hasError = true;
                            printer.errorMessage = externalPrinter.getLastError();
                        }
                    }
                    else
                    {
                        printer.printData(reportText);
                    }
                    dialog.dismiss();
                    final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context);
                    errorBuilder.setIcon(R.drawable.ic_action_print);
                    errorBuilder.setTitle(context.getString(R.string.printer));
                    errorBuilder.setNeutralButton(context.getString(R.string.ok_upper_case), null);
                    errorBuilder.setCancelable(false);
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Wait until printing is done or failed
                            do
                            {
                                try
                                {
                                    Thread.sleep(250L);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            } while (!Thread.interrupted() && printer.printing && !printer.hasError);
                            if (printer.printing || printer.hasError)
                            {
                                Log.wtf("printReport", "ERROR");
                                try
                                {
                                    Thread.sleep(250L);
                                    printer.stopPrinting();
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                if (!printer.hasError)
                                {
                                    printer.hasError = true;
                                    printer.errorMessage = context.getString(R.string.printer_no_signal);
                                }
                            }
                            try
                            {
                                Thread.sleep(250L);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            ((Activity) context).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (printer.hasError && !RouteData.printIgnoreError)
                                    {
                                        errorBuilder.setMessage(context.getString(R.string.Err) + context.getString(R.string.report_space) + printer.errorMessage);
                                        errorBuilder.show().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        if (RouteData.beepEnable)
                                            new ToneGenerator(AudioManager.STREAM_ALARM, 100).startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Builds a report for each trip from tripCount down to 1 and prepends each, so the joined text
     * runs from trip 1 to tripCount; trips without tickets add nothing. When trip reports are
     * disabled or tripCount is 0, nothing is built and the no-tickets toast appears. The combined
     * text goes to printOrShowReport under a fixed title.
     */
    public static void showTripReports(Context context, Integer tripCount, boolean printNow)
    {
        String reports = "";
        for (; RouteData.tripReportsEnabled && tripCount > 0; tripCount--)
        {
            // The title comes from a format resource with the trip number. Building the current
            // trip's report also saves its record when remote mode is on.
            reports = buildReportText(context, context.getString(R.string.report_title_format, context.getString(R.string.report_trip), context.getString(R.string.report_space), numberFormat.format(tripCount), " ", context.getString(R.string.report_report).toLowerCase()), tripCount).concat(reports);
        }
        Log.d("Reports", reports);
        if (reports.isEmpty())
            ((MainActivity) context).showToast(R.string.no_tickets);
        else
            printOrShowReport(context, "Trip Reports", reports, printNow);
    }

    /**
     * Builds one report for the given filter and logs it. It then prints or shows the report, or
     * shows a toast when there were no tickets.
     */
    public static void showReport(Context context, String title, Integer tripFilter, boolean printNow)
    {
        String reportText = buildReportText(context, title, tripFilter);
        Log.d("Reports", reportText);
        if (reportText.isEmpty())
            ((MainActivity) context).showToast(R.string.no_tickets);
        else
            printOrShowReport(context, title, reportText, printNow);
    }

    /**
     * Per-key ticket totals filled by accumulateSeatStats; count counts tickets, while the other
     * counts are passengers.
     */
    static class TicketTotals
    {
        short count;
        /**
         * Adults on individual tickets.
         */
        short firstCount;
        /**
         * Children on individual tickets.
         */
        short secondCount;
        /**
         * All passengers on combined tickets.
         */
        short combinedCount;
        /**
         * Passengers on tickets with a pass, who are also counted in one of the fields above.
         */
        short linkedCount;
        /**
         * Sum of fares.
         */
        float amount;
    }

    /**
     * Ticket count and amount for one pass, ticket type or payment method.
     */
    static class Tally
    {
        int count = 0;
        /**
         * Holds fares, amounts paid, or, for the over- and underpaid entries, the differences,
         * which are negative for overpayments.
         */
        float total = 0.0F;
    }
}
