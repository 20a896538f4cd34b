/*
 * Stores trips, tickets, sales and trip-sales summaries, and payments in one SQLite file through a
 * single shared helper from getInstance. onCreate makes all five tables. The save methods for
 * sales, trip sales and tickets also add missing columns with ALTER TABLE before writing, so files
 * made with fewer columns still accept new rows. Summary and payment saves insert first and
 * replace on a key clash; the key is datetime for summaries and ticket number for payments.
 * salesCount and tripSalesCount cache row counts, which the save, read and delete methods keep in
 * step.
 */
package app.remote;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.valrara.ticketprinter.App;

import java.util.ArrayList;
import java.util.Date;

/**
 * Database layer that reads/writes tickets.
 * This is a singleton, call getInstance() to get the db.
 */
class TicketDatabase extends SQLiteOpenHelper {
    /**
     * Row count of the sales table, -1 until first known. saveSales, getLastSales and deleteSales
     * set it, and getSalesCount reports it, still -1 if none of them has run.
     */
    private volatile int salesCount = -1;
    /**
     * Same as salesCount, for the tripsales table.
     */
    private volatile int tripSalesCount = -1;
    private volatile int paymentCount = -1;

    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static TicketDatabase instance;

    private TicketDatabase() {
        // Schema version 1 in a file named ticket.db; the context comes from App, not from
        // callers.
        super(App.getInstance().getApplicationContext(), "ticket.db", null, 1);
    }

    /**
     * Returns the one shared helper, creating it on the first call. SQLiteOpenHelper opens the
     * file only when a readable or writable database is first requested.
     */
    public static TicketDatabase getInstance() {
        if (instance == null)
            instance = new TicketDatabase();
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(
                "create table if not exists trips " +
                        "(tripnumber integer primary key, datetime integer, routeindex integer)");
        // Booleans such as luggage and cancelled are stored as integers and read back by
        // readTicket with a != 0 test.
        database.execSQL(
                "create table if not exists tickets " +
                        "(ticketnumber integer primary key, datetime integer, " +
                        "tripnumber integer, " +
                        "fromindex integer, " +
                        "toindex integer, " +
                        "full integer, " +
                        "half integer, " +
                        "passindex integer, " +
                        "luggage boolean, " +
                        "luggagenote text, " +
                        "fare real, " +
                        "cancelled boolean, " +
                        "paymentindex integer, " +
                        "paymentamount float)");
        // One row per session summary, keyed by its datetime; the text columns hold strings
        // supplied by the caller.
        database.execSQL(
                "create table if not exists sales " +
                        "(datetime integer primary key, " +
                        "routeindex integer, " +
                        "trips integer, " +
                        "sales real, " +
                        "tickets integer," +
                        "cancelled integer," +
                        "adults integer, " +
                        "children integer, " +
                        "passes integer, " +
                        "luggage integer," +
                        "totalexpenses real, " +
                        "notes text," +
                        "expenses text," +
                        "dailyreport text," +
                        "passstats text," +
                        "paymentstats text" +
                        ")");
        database.execSQL(
                "create table if not exists tripsales " +
                        "(datetime integer primary key, " +
                        "tripnumber integer, " +
                        "sales real, " +
                        "tickets integer," +
                        "cancelled integer," +
                        "adults integer, " +
                        "children integer, " +
                        "passes integer, " +
                        "luggage integer," +
                        "tripreport text," +
                        "passstats text," +
                        "paymentstats text" +
                        ")");
        // One payment per ticket, since ticketnumber is the key; savePayment shows which field
        // fills each column.
        database.execSQL(
                "create table if not exists payment " +
                        "(ticketnumber integer primary key, " +
                        "providerid integer, " +
                        "amount real, " +
                        "smsid integer, " +
                        "smspayername text, " +
                        "paymentid text, " +
                        "smsdate integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Runs the create statements again, and these skip tables that already exist, so an
        // upgrade keeps old tables and their data. Missing columns are added later by the ALTER
        // statements in the save methods.
        onCreate(database);
    }

    /**
     * Builds a Ticket from the current cursor row. Most values are narrowed to byte, so a stored
     * 200 reads back as -56. tripnumber goes into route, luggage into combined and luggagenote
     * into barcode. fare and paymentamount are read as float.
     */
    private static TicketList.Ticket readTicket(Cursor cursor) {
        TicketList.Ticket result = new TicketList.Ticket();

        result.number = cursor.getInt(cursor.getColumnIndex("ticketnumber"));
        result.time = cursor.getLong(cursor.getColumnIndex("datetime"));

        result.route = (byte)cursor.getInt(cursor.getColumnIndex("tripnumber"));
        result.fromStage = (byte)cursor.getInt(cursor.getColumnIndex("fromindex"));
        result.toStage = (byte)cursor.getInt(cursor.getColumnIndex("toindex"));
        result.adultCount = (byte)cursor.getInt(cursor.getColumnIndex("full"));
        result.childCount = (byte)cursor.getInt(cursor.getColumnIndex("half"));
        result.pass = (byte)cursor.getInt(cursor.getColumnIndex("passindex"));
        result.combined = cursor.getInt(cursor.getColumnIndex("luggage")) != 0;
        result.barcode = cursor.getString(cursor.getColumnIndex("luggagenote"));
        result.price = cursor.getFloat(cursor.getColumnIndex("fare"));
        result.cancelled = cursor.getInt(cursor.getColumnIndex("cancelled")) != 0;
        result.paymentIndex = (byte)cursor.getInt(cursor.getColumnIndex("paymentindex"));
        result.paid = cursor.getFloat(cursor.getColumnIndex("paymentamount"));

        return result;
    }

    /**
     * Passes the row to the Payment constructor in the column order ticketnumber, providerid,
     * amount, smsid, smspayername, paymentid, smsdate.
     */
    private static TicketList.Payment readPayment(Cursor cursor) {
        TicketList.Payment payment = new TicketList.Payment(
                cursor.getInt(cursor.getColumnIndex("ticketnumber")),
                cursor.getInt(cursor.getColumnIndex("providerid")),
                cursor.getDouble(cursor.getColumnIndex("amount")),
                cursor.getInt(cursor.getColumnIndex("smsid")),
                cursor.getString(cursor.getColumnIndex("smspayername")),
                cursor.getString(cursor.getColumnIndex("paymentid")),
                cursor.getLong(cursor.getColumnIndex("smsdate")));

        return payment;
    }

    /**
     * Returns each trip's route index as an Integer, ordered by trip number. An empty table gives
     * an empty list, because isAfterLast is already true after moveToFirst on no rows.
     */
    ArrayList getTripRouteIndexes() {
        ArrayList result = new ArrayList();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from trips order by tripnumber asc", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(cursor.getInt(cursor.getColumnIndex("routeindex")));
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * @param tripNumber 0 for all trips
     */
    ArrayList<TicketList.Ticket> getTickets(int tripNumber) {
        ArrayList<TicketList.Ticket> result = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        String q = "select * from tickets";
        String[] args = null;
        // Any value of 0 or less selects every ticket. A positive trip number is bound as a query
        // argument, not joined into the SQL text. Results come with the highest ticket number
        // first.
        if (tripNumber > 0) {
            q = q + " where tripnumber = ?";
            args = new String[] {Integer.toString(tripNumber)};
        }
        Cursor cursor = db.rawQuery(q + " order by ticketnumber desc", args);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(readTicket(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Empties trips and tickets only. Sales, tripsales and payment rows stay, so the cached counts
     * still match their tables.
     */
    void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("trips", null, null);
        db.delete("tickets", null, null);
    }

    int getSalesCount() {
        return salesCount;
    }

    int getTripSalesCount() {
        return tripSalesCount;
    }

    /**
     * Writes one session summary keyed by dateTime and returns true when the row was inserted or
     * replaced. Saving again with the same dateTime overwrites the earlier row instead of adding a
     * second one.
     */
    boolean saveSales(long dateTime,
                             int routeIndex,
                             int trips,
                             double sales,
                             int tickets,
                             int cancelled,
                             int adults,
                             int children,
                             int passes,
                             int luggage,
                             double totalExpenses,
                             String notes,
                             String expenses,
                             String dailyReport,
                             String passStats,
                             String paymentStats) {

        SQLiteDatabase db = getWritableDatabase();

        // create table and columns if required
        try {
            // if the table already exists, it won't be created and no exception will be thrown
            db.execSQL(
                    "create table if not exists sales " +
                            "(datetime integer primary key, " +
                            "routeindex integer, " +
                            "trips integer, " +
                            "sales real, " +
                            "tickets integer," +
                            "cancelled integer," +
                            "adults integer, " +
                            "children integer, " +
                            "passes integer, " +
                            "luggage integer," +
                            "totalexpenses real, " +
                            "notes text," +
                            "expenses text," +
                            "dailyreport text," +
                            "passstats text," +
                            "paymentstats text" +
                            ")");

            // an ALTER throws if the column already exists, so each one is tried on its own
            try { db.execSQL("ALTER TABLE sales ADD COLUMN paymentstats text"); } catch (Exception ex) {}
            try { db.execSQL("ALTER TABLE sales ADD COLUMN passstats text"); } catch (Exception ex) {}
            try { db.execSQL("ALTER TABLE sales ADD COLUMN dailyreport text"); } catch (Exception ex) {}
            try { db.execSQL("ALTER TABLE sales ADD COLUMN totalexpenses real"); } catch (Exception ex) {}
            try { db.execSQL("ALTER TABLE sales ADD COLUMN notes text"); } catch (Exception ex) {}
            try { db.execSQL("ALTER TABLE sales ADD COLUMN expenses text"); } catch (Exception ex) {}
        } catch (Exception ex) {}

        // All sixteen columns are set, so a replaced row carries only the new values.
        ContentValues values = new ContentValues();
        values.put("datetime", dateTime);
        values.put("routeindex", routeIndex);
        values.put("trips", trips);
        values.put("sales", sales);
        values.put("tickets", tickets);
        values.put("cancelled", cancelled);
        values.put("adults", adults);
        values.put("children", children);
        values.put("passes", passes);
        values.put("luggage", luggage);
        values.put("totalexpenses", totalExpenses);
        values.put("notes", notes);
        values.put("expenses", expenses);
        values.put("dailyreport", dailyReport);
        values.put("passstats", passStats);
        values.put("paymentstats", paymentStats);
        // Stays -1, and the method returns false, only if both the insert and the replace throw.
        long count = -1;
        try {
            // After a fresh start the count is not yet known, so the table is counted.
            count = db.insertOrThrow("sales", null, values);
            // Example: with salesCount at -1 and three rows on disk, the insert makes four and the
            // count query returns 4. A later insert only adds one, giving 5.
            if (salesCount < 0)
                salesCount = (int) DatabaseUtils.queryNumEntries(db, "sales");
            else
                salesCount++;
        } catch (Exception ex) {
            // insert fails if the row already exists
            try {
                // replace instead
                count = db.replaceOrThrow("sales", null, values);
                // A replace leaves the number of rows unchanged, so a known count is kept as it
                // is.
                if (salesCount < 0)
                    salesCount = (int) DatabaseUtils.queryNumEntries(db, "sales");
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }

        return count >= 0;
    }

    /**
     * Returns the summary with the greatest datetime, or null when the table is empty or the read
     * throws.
     */
    TicketList.Session getLastSales() {
        TicketList.Session result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // newest first
            cursor = db.rawQuery("select * from sales order by datetime desc", null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = new TicketList.Session();
                result.dateTime = cursor.getLong(cursor.getColumnIndex("datetime"));
                result.routeIndex = cursor.getInt(cursor.getColumnIndex("routeindex"));
                result.trips = cursor.getInt(cursor.getColumnIndex("trips"));
                // The real columns sales and totalexpenses are read as float.
                result.sales = cursor.getFloat(cursor.getColumnIndex("sales"));
                result.tickets = cursor.getInt(cursor.getColumnIndex("tickets"));
                result.cancelled = cursor.getInt(cursor.getColumnIndex("cancelled"));
                result.adults = cursor.getInt(cursor.getColumnIndex("adults"));
                result.children = cursor.getInt(cursor.getColumnIndex("children"));
                result.luggage = cursor.getInt(cursor.getColumnIndex("luggage"));
                result.passes = cursor.getInt(cursor.getColumnIndex("passes"));
                result.totalExpenses = cursor.getFloat(cursor.getColumnIndex("totalexpenses"));
                result.notes = cursor.getString(cursor.getColumnIndex("notes"));
                result.expenses = cursor.getString(cursor.getColumnIndex("expenses"));
                result.dailyReport = cursor.getString(cursor.getColumnIndex("dailyreport"));
                result.passStats = cursor.getString(cursor.getColumnIndex("passstats"));
                result.paymentStats = cursor.getString(cursor.getColumnIndex("paymentstats"));
            }
            // The query selects every row, so the cursor size is the full table count and
            // refreshes salesCount.
            salesCount = cursor.getCount();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    boolean deleteSales(long dateTime) {
        boolean retValue = false;
        try {
            // The long is written into the where clause as digits, for example datetime=12345. If
            // the delete throws, the result stays false and salesCount keeps its old value.
            long count = getReadableDatabase().delete("sales",
                    "datetime=" + dateTime, null);
            // The counter is taken from the table, so a date that matched no row leaves it right.
            salesCount = (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "sales");
            retValue = count > 0;
        } catch (Exception ex) {}
        return retValue;
    }

    /**
     * Uses the same insert-then-replace scheme as saveSales, for a per-trip summary keyed by
     * dateTime. Returns true when either write succeeds.
     */
    boolean saveTripSales(long dateTime,
                                 int tripNumber,
                                 double sales,
                                 int tickets,
                                 int cancelled,
                                 int adults,
                                 int children,
                                 int passes,
                                 int luggage,
                                 String tripReport,
                                 String passStats,
                                 String paymentStats) {
        SQLiteDatabase db = getWritableDatabase();

        // create table and columns if required
        try {
            // if the table already exists, it won't be created and no exception will be thrown
            db.execSQL(
                    "create table if not exists tripsales " +
                            "(datetime integer primary key, " +
                            "tripnumber integer, " +
                            "sales real, " +
                            "tickets integer," +
                            "cancelled integer," +
                            "adults integer, " +
                            "children integer, " +
                            "passes integer, " +
                            "luggage integer," +
                            "tripreport text," +
                            "passstats text," +
                            "paymentstats text" +
                            ")");
            // an ALTER throws if the column already exists, so each one is tried on its own
            try { db.execSQL("ALTER TABLE tripsales ADD COLUMN paymentstats text"); } catch (Exception ex) {}
            try { db.execSQL("ALTER TABLE tripsales ADD COLUMN passstats text"); } catch (Exception ex) {}
        } catch (Exception ex) {}

        // All twelve columns are set, so a replace keeps nothing from the old row.
        ContentValues values = new ContentValues();
        values.put("datetime", dateTime);
        values.put("tripnumber", tripNumber);
        values.put("sales", sales);
        values.put("tickets", tickets);
        values.put("cancelled", cancelled);
        values.put("adults", adults);
        values.put("children", children);
        values.put("passes", passes);
        values.put("luggage", luggage);
        values.put("tripreport", tripReport);
        values.put("passstats", passStats);
        values.put("paymentstats", paymentStats);
        long count = -1;
        try {
            count = db.insertOrThrow("tripsales", null, values);
            // Counted from the table on the first successful save after start, then incremented. A
            // replace below leaves a known count alone.
            if (tripSalesCount < 0)
                tripSalesCount = (int) DatabaseUtils.queryNumEntries(db, "tripsales");
            else
                tripSalesCount++;
        } catch (Exception ex) {
            // insert fails if the row already exists
            try {
                // replace instead
                count = db.replaceOrThrow("tripsales", null, values);
                if (tripSalesCount < 0)
                    tripSalesCount = (int) DatabaseUtils.queryNumEntries(db, "tripsales");
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }

        return count >= 0;
    }

    /**
     * Returns the trip summary with the greatest datetime, or null when there is none or the read
     * throws. Like getLastSales, it also resets tripSalesCount to the number of rows.
     */
    TicketList.Totals getLastTripSales() {
        TicketList.Totals result = null;
        Cursor cursor = null;
        try {

            SQLiteDatabase db = getReadableDatabase();
            // newest first
            cursor = db.rawQuery("select * from tripsales order by datetime desc", null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = new TicketList.Totals();
                result.dateTime = cursor.getLong(cursor.getColumnIndex("datetime"));
                result.tripNumber = cursor.getInt(cursor.getColumnIndex("tripnumber"));
                result.sales = cursor.getFloat(cursor.getColumnIndex("sales"));
                result.tickets = cursor.getInt(cursor.getColumnIndex("tickets"));
                result.cancelled = cursor.getInt(cursor.getColumnIndex("cancelled"));
                result.adults = cursor.getInt(cursor.getColumnIndex("adults"));
                result.children = cursor.getInt(cursor.getColumnIndex("children"));
                result.luggage = cursor.getInt(cursor.getColumnIndex("luggage"));
                result.passes = cursor.getInt(cursor.getColumnIndex("passes"));
                result.tripReport = cursor.getString(cursor.getColumnIndex("tripreport"));
                result.passStats = cursor.getString(cursor.getColumnIndex("passstats"));
                result.paymentStats = cursor.getString(cursor.getColumnIndex("paymentstats"));
            }
            tripSalesCount = cursor.getCount();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Deletes the trip summary stored under this datetime. Returns false when no row matched or
     * the delete threw.
     */
    boolean deleteTripSales(long dateTime) {
        boolean retValue = false;
        try {
            long count = getReadableDatabase().delete("tripsales",
                    "datetime=" + dateTime, null);
            // Taken from the table, like salesCount.
            tripSalesCount = (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "tripsales");
            retValue = count > 0;
        } catch (Exception ex) {}
        return retValue;
    }

    /**
     * A plain insert returns -1 instead of throwing when the trip number already exists. So a
     * duplicate trip returns false, and the first row stays.
     */
    boolean saveTrip(int tripNumber,
                           long dateTime,
                           int routeIndex) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("tripnumber", tripNumber);
        values.put("datetime", dateTime);
        values.put("routeindex", routeIndex);
        long count = db.insert("trips", null, values);

        return count >= 0;
    }

    /**
     * Adds a ticket; a duplicate ticketNumber makes insert return -1, so the method returns false.
     * cancelled is not set here; cancelTicket sets it later.
     */
    boolean saveTicket(int ticketNumber,
                              long dateTime,
                              int tripNumber,
                              int fromIndex,
                              int toIndex,
                              int full,
                              int half,
                              int passIndex,
                              boolean luggage,
                              double fare,
                              int paymentIndex,
                              double paymentAmount,
                              String luggageNote) {
		SQLiteDatabase db = getWritableDatabase();

		// add columns if required; an ALTER throws if the column already exists, so each one is
		// tried on its own
		try { db.execSQL("ALTER TABLE tickets ADD COLUMN luggagenote text"); } catch (Exception ex) {}
		try { db.execSQL("ALTER TABLE tickets ADD COLUMN paymentindex integer"); } catch (Exception ex) {}
		try { db.execSQL("ALTER TABLE tickets ADD COLUMN paymentamount real"); } catch (Exception ex) {}

        ContentValues values = new ContentValues();
        values.put("ticketnumber", ticketNumber);
        values.put("datetime", dateTime);
        values.put("tripnumber", tripNumber);
        values.put("fromindex", fromIndex);
        values.put("toindex", toIndex);
        values.put("full", full);
        values.put("half", half);
        values.put("passindex", passIndex);
        // The boolean is written as 1 or 0, which readTicket turns back into a boolean with a != 0
        // test.
        values.put("luggage", luggage);
		values.put("luggagenote", luggageNote);
        values.put("fare", fare);
		values.put("paymentindex", paymentIndex);
		values.put("paymentamount", paymentAmount);
        long count = db.insert("tickets", null, values);

        return count >= 0;
    }

    /**
     * Marks a ticket as cancelled without deleting it. Returns false when no ticket has that
     * number.
     */
    boolean cancelTicket(int ticketNumber) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
		values.put("cancelled", true);
        long count = db.update("tickets", values,
                "ticketnumber = ? ",
                new String[] {Integer.toString(ticketNumber)
        });
        return count > 0;
    }

    /**
     * Stores a payment keyed by its ticket number, replacing any row already held for that ticket.
     * Column names differ from the field names: paymentType goes to providerid, cancelled to
     * smsid, cardNo to smspayername, reference to paymentid and time to smsdate.
     */
    boolean savePayment(TicketList.Payment payment) {
        ContentValues values = new ContentValues();
        values.put("ticketnumber", payment.ticketNumber);
        values.put("providerid", payment.paymentType);
        values.put("amount", payment.amount);
        values.put("smsid", payment.cancelled);
        values.put("smspayername", payment.cardNo);
        values.put("paymentid", payment.reference);
        values.put("smsdate", payment.time);
        SQLiteDatabase db = getReadableDatabase();
        long count = -1;
        try {
            count = db.insertOrThrow("payment", null, values);
            if (paymentCount < 0)
                paymentCount = 1;
            else
                paymentCount++;
        } catch (Exception ex) {
            // insert fails if the row already exists, replace it instead
            try {
                count = db.replaceOrThrow("payment", null, values);
                if (paymentCount < 0)
                    paymentCount = 1;
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }

        // False only when both the insert and the replace threw.
        return count >= 0;
    }

    /**
     * Lists the payments whose smsdate falls within the last sinceSeconds seconds, ordered by the
     * smsid column. The table is created first, so the query also works on a file that never
     * stored a payment.
     */
    ArrayList getRecentPayments(long sinceSeconds) {
        SQLiteDatabase db = getWritableDatabase();

        // create table if required
        try {
			// if the table already exists, it won't be created and no exception will be thrown
            db.execSQL("create table if not exists payment " +
                            "(ticketnumber integer primary key, " +
                            "providerid integer, " +
                            "amount real, " +
							"smsid integer, " +
							"smspayername text, " +
							"paymentid text, " +
							"smsdate integer)");
        } catch (Exception ex) {}

        ArrayList result = new ArrayList();
        // smsdate is compared in milliseconds, so the seconds are scaled by 1000. For example,
        // sinceSeconds 3600 gives a cutoff of the current time minus 3600000, and only rows with a
        // later smsdate are returned.
        long retrieveTimestamp = new Date().getTime() - sinceSeconds * 1000;
        String q = "select * from payment where smsdate > " + retrieveTimestamp;
        Cursor cursor = db.rawQuery(q + " order by smsid asc", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(readPayment(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

	/**
	 * Removes the payment for one ticket; returns false when none was stored.
	 */
	boolean deletePayment(int ticketNumber) {
        SQLiteDatabase db = getWritableDatabase();
        long count = db.delete("payment", "ticketnumber = ? ",
                new String[] {Integer.toString(ticketNumber)
                });
        return count > 0;
    }
}
