/*
 * Keeps a session's ticket and trip counters in memory, mirrors each change into the app's
 * SharedPreferences, and records tickets, trips and payments in TicketDatabase. The constructor
 * reloads those counters, the selected route, the note and expense values held by RouteData, and
 * recent payments. issueTicket drives the main path: incrementTicketNumber advances the counters
 * and returns the ticket number, then the ticket, the trip on its first ticket, and the payment
 * are saved. selectRoute parks or restores the current trip's count, cancelTicket backs out the
 * last ticket's totals, and reset clears stored state and drops the singleton.
 */
package app.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.R;

import java.util.ArrayList;

public class TicketList {
    private static TicketList ticketListSingleton;

    /**
     * Raw list of Payment objects, newest last; findPayment and deleteLastPayment rely on that
     * order.
     */
    public ArrayList payments = new ArrayList<>();

    /**
     * One issued ticket; the counts, stages, pass and payment type are narrowed to byte, so values
     * above 127 wrap to negatives.
     */
    static class Ticket {
        byte route, fromStage, toStage, adultCount, childCount, pass, paymentIndex;
        boolean combined, cancelled;
        int number;
        String barcode;
        long time;
        float price, paid;
    }
    /**
     * The cancelled field works as a 0/1 flag: deleteLastPayment sets 1 and findPayment only
     * returns payments still at 0.
     */
    public static class Payment{
        public Payment() {
            ticketNumber = 0;
            paymentType = 0;
            amount = 0;
            cancelled = 0;
            cardNo = "";
            reference = "";
            time = 0;
        }

        public Payment(int ticketNumber, int paymentType, double amount, int cancelled, String cardNo, String reference, long time) {
            this.ticketNumber = ticketNumber;
            this.paymentType = paymentType;
            this.amount = amount;
            this.cancelled = cancelled;
            this.cardNo = cardNo;
            this.reference = reference;
            this.time = time;
        }

        public int ticketNumber, paymentType, cancelled;
        public double amount;
        public String cardNo, reference;
        public long time;
    }
    static class Session {int routeIndex, trips, tickets, cancelled, adults, children,
            luggage, passes;
        long dateTime;
        String notes, expenses, dailyReport, passStats, paymentStats;
        double sales, totalExpenses;};

    static class Totals{
        int tripNumber, tickets, cancelled, adults, children, luggage, passes;
        double sales;
        String tripReport, passStats, paymentStats;
        long dateTime;
    };

    /**
     * Trip number, raised on the first ticket after ticketsIssued has dropped to 0; 1 marks the
     * first trip of a session.
     */
    private int issueCount = 0;
    private int lastIssued = 0;
    /**
     * Tickets since the session began, reset only when issueCount reaches 1.
     */
    private int ticketInSession = 0;
    private int sessionTicketNo = 0;
    private int sumOfItems = 0;
    /**
     * Tickets in the current trip; selectRoute moves this into pendingCount when the route
     * changes.
     */
    private int ticketsIssued = 0;
    private int pendingCount = 0;

    private int lastRoute = -1;
    private String routeDisplayName = "";
    private int direction = 0;
    private int lastFromStage = 0;
    private String deviceUid = "";
    private String routesModified = "";
    private boolean hintHidden = true;
    private String deviceName = "";
    private String ticketPrefix = "";
    private long sessionStart = 0;

    private int lastCount;
    private float amount;
    private float total;

    private final RouteData    store;
    /**
     * Running count that becomes each new ticket's number.
     */
    private int totalIssued;
    private final TicketDatabase database;
    private SharedPreferences prefs;
    private Ticket lastTicket;

    /**
     * RouteData must be set first, since the selected route and readNotesAndExpenses both write
     * into it. Payments are loaded from a window twice RouteData.paymentSmsTimeoutSeconds.
     */
    private TicketList() {
        store = RouteData.getInstance();
        prefs = App.getContext().getApplicationContext().
                getSharedPreferences(App.getContext().getApplicationContext().getString(R.string.settings), Context.MODE_PRIVATE);

        lastRoute = prefs.getInt(App.getContext().getApplicationContext().getString(R.string.last_number), -1);
        store.setSelectedRoute(lastRoute);

        routeDisplayName = prefs.getString(App.getContext().getApplicationContext().getString(R.string.prefix), "");
        direction = prefs.getInt(App.getContext().getApplicationContext().getString(R.string.type), 0);
        lastFromStage = prefs.getInt(App.getContext().getApplicationContext().getString(R.string.ticket_kind), 0);

        issueCount = prefs.getInt(App.getContext().getApplicationContext().getString(R.string.issue_no), 0);
        lastIssued = prefs.getInt(App.getContext().getApplicationContext().getString(R.string.last_issue_no), 0);
        ticketInSession = prefs.getInt(App.getContext().getApplicationContext().getString(R.string.ticket_no), 0);
        sessionTicketNo = prefs.getInt(App.getContext().getApplicationContext().getString(R.string.session_ticket_no), 0);
        sumOfItems = prefs.getInt(App.getContext().getApplicationContext().getString(R.string.item_count), 0);
        ticketsIssued = prefs.getInt(App.getContext().getApplicationContext().getString(R.string.tickets_issued), 0);
        pendingCount = prefs.getInt(App.getContext().getApplicationContext().getString(R.string.pending_count), 0);

        deviceUid = prefs.getString(App.getContext().getApplicationContext().getString(R.string.header), "").trim();
        routesModified = prefs.getString(App.getContext().getApplicationContext().getString(R.string.footer), "").trim();
        hintHidden = prefs.getBoolean(App.getContext().getApplicationContext().getString(R.string.hint_hidden), true);
        deviceName = prefs.getString(App.getContext().getApplicationContext().getString(R.string.currency), "").trim();
        ticketPrefix = prefs.getString(App.getContext().getApplicationContext().getString(R.string.cashier), "").trim();
        sessionStart = prefs.getLong(App.getContext().getApplicationContext().getString(R.string.session_start), 0);

        amount = prefs.getFloat(App.getContext().getApplicationContext().getString(R.string.amount), 0);
        lastCount = prefs.getInt(App.getContext().getApplicationContext().getString(R.string.last_count), 0);
        total = prefs.getFloat(App.getContext().getApplicationContext().getString(R.string.total), 0);

        totalIssued = prefs.getInt(App.getContext().getApplicationContext().getString(R.string.total_issued), 0);

        readNotesAndExpenses();

        database = TicketDatabase.getInstance();
        payments = database.getRecentPayments(RouteData.paymentSmsTimeoutSeconds * 2);



    }

    /**
     * Always builds a new instance, so counters are reread from preferences even when one already
     * exists.
     */
    public static TicketList create() {
        ticketListSingleton = new TicketList();
        return ticketListSingleton;
    }

    /**
     * Example after reset: ticketsIssued 0 makes issueCount 0 to 1, which clears the session
     * totals and records sessionStart; ticketInSession and ticketsIssued become 1. All values go
     * out in one apply, and totalIssued is returned as the ticket number. Exceptions are logged
     * and rethrown for issueTicket to turn into false.
     */
    private int incrementTicketNumber(Ticket ticket) {
        try {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (ticketsIssued == 0) {
                issueCount++;
                lastIssued = issueCount;
                if (issueCount == 1) {
                    ticketInSession = 0;
                    sumOfItems = 0;
                    total = 0;
                    sessionStart = ticket.time;
                    prefsEditor.putLong(App.getContext().getApplicationContext().getString(R.string.session_start), sessionStart);
                }
            }

            ticketInSession++;
            sessionTicketNo = ticketInSession;
            // Combined tickets add no items, and lastCount 0 keeps cancelTicket from subtracting
            // any.
            if (!ticket.combined) {
                lastCount = ticket.adultCount + ticket.childCount;
                sumOfItems += lastCount;
            } else
                lastCount = 0;
            ticketsIssued++;
            totalIssued++;
            lastRoute = store.getSelectedRoute();
            lastFromStage = ticket.fromStage;
            amount = ticket.price;
            total += amount;


            prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.last_number), lastRoute);
            prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.ticket_kind), lastFromStage);
            prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.issue_no), issueCount);
            prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.last_issue_no), lastIssued);
            prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.ticket_no), ticketInSession);
            prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.session_ticket_no), sessionTicketNo);
            prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.last_count), lastCount);
            prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.item_count), sumOfItems);
            prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.tickets_issued), ticketsIssued);
            // pendingCount is unchanged here but saved so a value set earlier by selectRoute is
            // persisted.
            prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.pending_count), pendingCount);
            prefsEditor.putFloat(App.getContext().getApplicationContext().getString(R.string.amount), amount);
            prefsEditor.putFloat(App.getContext().getApplicationContext().getString(R.string.total), total);
            prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.total_issued), totalIssued);

            prefsEditor.apply();
        } catch (Exception e) {
            Log.wtf("incrementTicketNumber", e.getMessage());
            throw e;
        }
        return totalIssued;
    }

    /**
     * Stored text alternates a title line and a value line, matched by position against
     * RouteData's lists and applied only when the title agrees. An empty string splits to one
     * element, so (1/2)*2 gives no iterations; a trailing unpaired line is also skipped.
     */
    private void readNotesAndExpenses() {
        String str = prefs.getString(App.getContext().getApplicationContext().getString(R.string.notes), "").trim();
        Log.d("TicketList", "readNotesAndExpenses(): " + str);

        String[] noteArray = str.split("\n");
        ArrayList itemVector = store.getNotes();
        String[] noteAndTime;
        for (int i = 0; i < (noteArray.length / 2) * 2; i += 2) {
            if (i/2 >= itemVector.size())
                break;
            Log.d("TicketList", "readNotesAndExpenses() noteArray = " + noteArray[i] + " : " + noteArray[i+1]);
            // Example: "Driver" then "AB 12|7" sets suffix "AB 12" and sequence 7; "x|y" has no
            // trailing digits, so the whole text is the suffix.
            if (noteArray[i].equals(((RouteData.Note)itemVector.get(i/2)).title)) {
                Log.d("TicketList", "noteArray[i + 1].trim()=" + noteArray[i + 1].trim());
                // Only a "|" before the trailing digits starts the sequence; any other "|" is part
                // of the suffix.
                noteAndTime = noteArray[i + 1].trim().split("[|](?=\\d+$)");
                Log.d("TicketList", "noteAndTime[0]=" + noteAndTime[0] + " noteAndTime[1]="
                        + (noteAndTime.length > 1 ? noteAndTime[1] : ""));
                ((RouteData.Note)itemVector.get(i/2)).suffix = noteAndTime[0];
                if (noteAndTime.length > 1)
                    ((RouteData.Note)itemVector.get(i/2)).sequence = Long.valueOf(noteAndTime[1]);
            }
        }

        str = prefs.getString(App.getContext().getApplicationContext().getString(R.string.expenses), "").trim();
        noteArray = str.split("\n");
        itemVector = store.getExpenses();
        for (int i = 0; i < (noteArray.length / 2) * 2; i += 2) {
            if (i/2 >= itemVector.size())
                break;
            if (noteArray[i].equals(((RouteData.Expense)itemVector.get(i/2)).name)) {
                // Unlike notes, this splits on every "|", so "40.0|3" gives amount 40.0 and
                // counter 3.
                noteAndTime = noteArray[i + 1].split("[|]");
                ((RouteData.Expense)itemVector.get(i/2)).amount = Double.valueOf(noteAndTime[0]);
                if (noteAndTime.length > 1)
                    ((RouteData.Expense)itemVector.get(i/2)).counter = Long.valueOf(noteAndTime[1]);
            }
        }
    }

    /**
     * Blanks note suffixes that are plain numbers such as "12", "3.5" or ".5", keeps text
     * suffixes, and zeros every expense amount; sequences and counters are kept.
     */
    private void clearNumericNotes(){
        ArrayList itemVector = store.getNotes();
        for (int i = 0; i < itemVector.size(); i++) {
            if (((RouteData.Note)itemVector.get(i)).suffix.trim().matches("\\d*\\.?\\d+"))
                ((RouteData.Note)itemVector.get(i)).suffix = "";
        }
        itemVector = store.getExpenses();
        for (int i = 0; i < itemVector.size(); i++) {
            ((RouteData.Expense)itemVector.get(i)).amount = 0;
        }

    }

    /**
     * Lazily builds the instance; reset sets the field back to null so the next call rebuilds it
     * from preferences.
     */
    public static TicketList getInstance() {
        if (ticketListSingleton == null) {
            ticketListSingleton = new TicketList();
        }

        return ticketListSingleton;
    }

    /**
     * Changes only memory; the next incrementTicketNumber writes the new value to preferences.
     */
    public void resetIssued() {
        totalIssued = 0;
    }

    /**
     * This builds the format that readNotesAndExpenses parses. The "|counter" part is written
     * only when counter is above 0, so a counter of 0 round-trips as absent.
     */
    String serializeExpenses() {
        ArrayList expenses = store.getExpenses();
        String cs = "";
        // Example: name "Toll", amount 40.0, counter 3 produces "Toll\n40.0|3\n".
        for (int i = 0; i < expenses.size(); i++)
            cs += ((RouteData.Expense)expenses.get(i)).name + "\n" +
                    ((RouteData.Expense)expenses.get(i)).amount +
                    (((RouteData.Expense)expenses.get(i)).counter>0 ? "|" + ((RouteData.Expense)expenses.get(i)).counter : "") + "\n";
        return cs;
    }

    /**
     * Same layout as serializeExpenses; a note with suffix "" and sequence 0 yields its title
     * followed by an empty line.
     */
    String serializeNotes() {
        ArrayList notes = store.getNotes();
        String cs = "";
        for (int i = 0; i < notes.size(); i++)
            cs += ((RouteData.Note)notes.get(i)).title + "\n" +
                    ((RouteData.Note)notes.get(i)).suffix +
                    (((RouteData.Note)notes.get(i)).sequence>0 ? "|"
                    + ((RouteData.Note)notes.get(i)).sequence
                    : "") + "\n";
        return cs;
    }

    /**
     * Stored under the currency key, which the constructor reads back into deviceName.
     */
    void setDeviceName(String str) {
        deviceName = str;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(App.getContext().getApplicationContext().getString(R.string.currency), deviceName);
        prefsEditor.apply();
    }

    /**
     * Stored under the header key, which the constructor reads back into deviceUid.
     */
    void setDeviceUid(String str) {
        deviceUid = str;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(App.getContext().getApplicationContext().getString(R.string.header), deviceUid);
        prefsEditor.apply();
    }

    /**
     * Writes false to the preference only; hintHidden and getAutoPrint keep the old value until
     * the instance is rebuilt.
     */
    public void disableHint() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(App.getContext().getApplicationContext().getString(R.string.hint_hidden), false);
        prefsEditor.apply();
    }

    public void setRoutesModified(String str) {
        routesModified = str;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(App.getContext().getApplicationContext().getString(R.string.footer), routesModified);
        prefsEditor.apply();
    }

    void setTicketPrefix(String str) {
        ticketPrefix = str;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(App.getContext().getApplicationContext().getString(R.string.cashier), ticketPrefix);
        prefsEditor.apply();
    }

    /**
     * lastRoute changes only when a ticket is issued, so it names the route of the last trip that
     * had tickets.
     */
    public void selectRoute(int t) {
        routeDisplayName = store.getRouteDisplayName(t);
        direction = store.getDirection(t);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(App.getContext().getApplicationContext().getString(R.string.prefix), routeDisplayName);
        prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.type), direction);
        prefsEditor.apply();

        // Returning to that route before any ticket on another restores the parked count. Example:
        // 5 tickets on route 2, switch to 3 (pending 5, issued 0), back to 2 gives issued 5 and no
        // new trip.
        if (ticketsIssued == 0 && issueCount > 0 && t == lastRoute) {
            store.setSelectedRoute(t);
            ticketsIssued = pendingCount;

        } else {
            store.setSelectedRoute(t);
            // Zeroing ticketsIssued makes the next ticket open a new trip in
            // incrementTicketNumber. These two fields reach preferences only on that next ticket.
            if (ticketsIssued != 0) {
                pendingCount = ticketsIssued;
                ticketsIssued = 0;
            }
        }
    }

    public void saveNotesAndExpenses() {
        Log.d("TicketList", "writeNotesAndExpenses()");

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(App.getContext().getApplicationContext().getString(R.string.notes), serializeNotes());
        prefsEditor.putString(App.getContext().getApplicationContext().getString(R.string.expenses), serializeExpenses());
        prefsEditor.apply();
    }

    /**
     * Payment and note are dereferenced, so both must be non-null. Returns false only when the
     * counter update throws.
     */
    public boolean issueTicket(long time, int fromStage, int toStage, int adults, int children, boolean luggage, int passIndex,
                               double fare, Payment payment, String note) {
        Ticket ticket = new Ticket();
        ticket.time = time;
        ticket.fromStage = (byte) fromStage;
        ticket.toStage = (byte) toStage;
        ticket.adultCount = (byte) adults;
        ticket.childCount = (byte) children;
        ticket.combined = luggage;
        ticket.pass = (byte) passIndex;
        ticket.price = (float) fare;
        ticket.cancelled = false;

        ticket.paymentIndex = (byte)payment.paymentType;
        ticket.paid = (float)payment.amount;
        ticket.barcode = note.trim();

        // Updates the stored counters and yields the ticket number
        try {
            ticket.number = incrementTicketNumber(ticket);
        } catch (Exception e) {
            return false;
        }
        // route is also a byte, so trip 130 is stored as -126.
        ticket.route = (byte) issueCount;
        database.saveTicket(ticket.number, ticket.time, ticket.route, ticket.fromStage, ticket.toStage, ticket.adultCount, ticket.childCount,
                ticket.pass, ticket.combined, ticket.price, ticket.paymentIndex, ticket.paid, ticket.barcode);

        // A count of 1 means this ticket opened a new trip, so the trip row is written once.
        if (ticketsIssued == 1)
            database.saveTrip(ticket.route, ticket.time, store.getSelectedRoute());
        lastTicket = ticket;
        // The payment is linked to the ticket number only now, after it has been assigned.
        payment.ticketNumber = ticket.number;
        payments.add(payment);
        database.savePayment(payment);
        return true;
    }

    /**
     * Database records are cancelled for any number once a ticket exists, but totals change only
     * for the last ticket issued by this instance. lastTicket is not persisted, so after a rebuild
     * no totals change.
     */
    public void cancelTicket(int ticketNo) {
        if (totalIssued < 1)
            Log.wtf("TicketList", "cancelTicket() No tickets issued");
        else {
            database.cancelTicket(ticketNo);
            database.deletePayment(ticketNo);
                if (lastTicket != null && lastTicket.number == ticketNo) {
                // The flag stops a second cancel of the same ticket from subtracting its fare and
                // items again.
                if (!lastTicket.cancelled) {
                    // getAmount() is the fare of the most recently issued ticket, the one
                    // cancelled here.
                    total -= getAmount();
                    sumOfItems -= lastCount;
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putFloat(App.getContext().getApplicationContext().getString(R.string.total), total);
                    prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.item_count), sumOfItems);
                    prefsEditor.apply();
                }

                lastTicket.cancelled = true;
            } else
                return;
        }
    }
    /**
     * Zeros the counters and clears the note and expense text; total_issued, amount, last_count
     * and session_start keep their stored values. Callers still holding this instance keep its old
     * fields, so fetch a fresh one through getInstance.
     */
    public void reset() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.last_number), -1);
        prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.ticket_kind), 0);
        prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.issue_no), 0);
        prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.ticket_no), 0);
        prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.last_issue_no), 0);
        prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.session_ticket_no), 0);
        prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.item_count), 0);
        prefsEditor.putFloat(App.getContext().getApplicationContext().getString(R.string.total), 0);
        prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.tickets_issued), 0);
        prefsEditor.putInt(App.getContext().getApplicationContext().getString(R.string.pending_count), 0);

        prefsEditor.putString(App.getContext().getApplicationContext().getString(R.string.notes), "");
        prefsEditor.putString(App.getContext().getApplicationContext().getString(R.string.expenses), "");

        prefsEditor.apply();

        clearNumericNotes();
        database.clearAll();
        ticketListSingleton = null;
    }

    /**
     * Marks the newest in-memory payment so findPayment skips it and deletes it from the database
     * by its ticket number; an empty list is only logged.
     */
    public void deleteLastPayment() {
        if (payments.size() < 1)
            Log.wtf("TicketList", "deleteLastPayment(): mPaymentList is empty");
        else {
            ((Payment)payments.get(payments.size() - 1)).cancelled = 1;
            database.deletePayment(((Payment)payments.get(payments.size() - 1)).ticketNumber);
        }
    }

    /**
     * Sum of the amounts currently in RouteData's expense list.
     */
    double sumExpenses() {
        ArrayList expenses = store.getExpenses();
        double cs = 0;
        for (int i = 0; i < expenses.size(); i++)
            cs += ((RouteData.Expense)expenses.get(i)).amount;
        return cs;
    }

    /**
     * Searches from the newest payment backwards, so when a ticket number repeats, the latest
     * payment is returned. Returns null if there is no match or the payment was deleted.
     */
    Payment findPayment(int ticketNo) {
        for (int i = payments.size() - 1; i >= 0 ; i--)
            if (((Payment)payments.get(i)).ticketNumber == ticketNo && ((Payment)payments.get(i)).cancelled == 0) {
                Log.d("TicketList", "findPaymentTicketNumber found!");
                return ((Payment)payments.get(i));
            }
        return null;
    }

    long getSessionStart() {
        return sessionStart;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    /**
     * Returns hintHidden, which defaults to true when the preference is absent.
     */
    public boolean getAutoPrint() {
        return hintHidden;
    }

    int getSumOfItems() {
        return  sumOfItems;
    }

    public  int getLastRoute() {
        return lastRoute;
    }

    public int getDirection() {
        return direction;
    }

    public String getRouteDisplayName() {
        return routeDisplayName;
    }

    public int getLastFromStage() {
        return lastFromStage;
    }

    int getSessionTicketNo() {
        return sessionTicketNo;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Trip number recorded when the current trip started, equal to issueCount after each ticket.
     */
    int getLastIssuedNumber() {
        return lastIssued;
    }

    public String getRoutesModified() {
        return routesModified;
    }

    /**
     * Same value as getSessionTicketNo after each ticket, because both are set together.
     */
    public int getSessionCount() {
        return ticketInSession;
    }

    public int getTotalIssued() {
        return totalIssued;
    }

    public String getTicketPrefix() {
        return ticketPrefix;
    }

    public float getTotal() { return total; }

    public int getIssueCount() {
        return issueCount;
    }

    /**
     * Tickets in the current trip; 0 right after a route change with a parked count.
     */
    public int getTicketsIssued() {
        return ticketsIssued;
    }
}
