package app.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The routes with their stages, passes, notes, expenses and payment methods, read from the route
 * data file, and the settings, read from the default shared preferences.
 *
 * The route data file has one comma-separated row each; stage and pass rows belong to the route
 * row above them:
 * route,code,name,direction / stage,name,fare from the first stage / pass,label,lowerLimit,upperLimit
 * note,title,kind (ticket, both or report) / expense,name,fixedAmount,percent of sales / payment,name
 */
public class RouteData {
    public static int printWidth = 32;
    public static String printHeader = "";
    public static String printFooter = "";
    public static String printCharset = "ISO-8859-1";
    public static String ticketHeadingStart = "", ticketHeadingEnd = "";
    public static String busNameStart = "", busNameEnd = "";
    public static String ticketNumberStart = "", ticketNumberEnd = "";
    public static String fareTotalStart = "", fareTotalEnd = "";
    public static String passStart = "", passEnd = "";
    public static boolean printId, printDeviceName, groupTicketsEnable, cancelLastEnable, printIgnoreError,
            usbPrinter, beepEnable, showTicketsOnboard, hideTotalsFromCheckReport, checkReportBoardingOnly,
            printExpenseTime, tripReportsEnabled, printPassOriginDestination, geofenceStrict;
    public static boolean appStateDeviceEnable = true;
    public static double childRate = 0.5;
    public static int ticketStatsCount = 10;
    public static int ticketBatchSize = 10;
    public static int paymentSmsTimeoutSeconds = 60;
    private static int decimalPlaces = 2;
    private static double rounding = 0;

    private static RouteData instance;

    private final ArrayList<Route> routes = new ArrayList<>();
    private final ArrayList<Note> notes = new ArrayList<>();
    private final ArrayList<Expense> expenses = new ArrayList<>();
    private final ArrayList<PaymentMethod> payments = new ArrayList<>();
    private int selectedRoute = -1;

    static class Route {
        String code, name;
        int direction;
        final ArrayList<String> stages = new ArrayList<>();
        final ArrayList<Double> fares = new ArrayList<>();
        final ArrayList<Pass> passes = new ArrayList<>();
    }

    public static class Pass {
        public String label;
        public double lowerLimit, upperLimit;
    }

    public static class Note {
        public String title, kind;
        public String suffix = "";
        public long sequence;
    }

    public static class Expense {
        public String name;
        public double fixedAmount, percentRate, amount;
        public long counter;
    }

    public static class PaymentMethod {
        public String name;
    }

    public static RouteData getInstance() {
        if (instance == null) {
            instance = new RouteData();
            instance.load();
        }
        return instance;
    }

    public static File getRouteFile() {
        Context context = App.getContext();
        return new File(context.getDir(context.getString(R.string.ROUTE_DATA_DIR), Context.MODE_PRIVATE), context.getString(R.string.ROUTE_DATA_FILE));
    }

    /**
     * Reads the route data file again; a missing file gives no routes.
     */
    public void load() {
        String text = "";
        try {
            text = new String(Files.readAllBytes(getRouteFile().toPath()), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
        routes.clear();
        notes.clear();
        expenses.clear();
        payments.clear();
        Route route = null;
        for (String line : text.split("\n")) {
            String[] field = line.split(",", -1);
            if (field.length < 2) {
                continue;
            }
            switch (field[0].trim()) {
                case "route":
                    route = new Route();
                    route.code = field[1].trim();
                    route.name = text(field, 2);
                    route.direction = (int) number(field, 3);
                    routes.add(route);
                    break;
                case "stage":
                    if (route != null) {
                        route.stages.add(field[1].trim());
                        route.fares.add(number(field, 2));
                    }
                    break;
                case "pass":
                    if (route != null) {
                        Pass pass = new Pass();
                        pass.label = field[1].trim();
                        pass.lowerLimit = number(field, 2);
                        pass.upperLimit = number(field, 3);
                        route.passes.add(pass);
                    }
                    break;
                case "note":
                    Note note = new Note();
                    note.title = field[1].trim();
                    note.kind = text(field, 2).isEmpty() ? "both" : text(field, 2);
                    notes.add(note);
                    break;
                case "expense":
                    Expense expense = new Expense();
                    expense.name = field[1].trim();
                    expense.fixedAmount = number(field, 2);
                    expense.percentRate = number(field, 3) / 100;
                    expenses.add(expense);
                    break;
                case "payment":
                    PaymentMethod payment = new PaymentMethod();
                    payment.name = field[1].trim();
                    payments.add(payment);
                    break;
            }
        }
        if (payments.isEmpty()) {
            PaymentMethod cash = new PaymentMethod();
            cash.name = App.getContext().getString(R.string.cash);
            payments.add(cash);
        }
    }

    private static String text(String[] field, int index) {
        return index < field.length ? field[index].trim() : "";
    }

    /**
     * A missing or malformed number reads as 0.
     */
    private static double number(String[] field, int index) {
        try {
            return Double.parseDouble(text(field, index));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        printWidth = (int) number(prefs, "pref_print_width", 32);
        printHeader = prefs.getString("pref_print_header", "");
        printFooter = prefs.getString("pref_print_footer", "");
        printCharset = prefs.getString("pref_print_charset", "ISO-8859-1");
        ticketHeadingStart = prefs.getString("pref_ticketheading_start", "");
        ticketHeadingEnd = prefs.getString("pref_ticketheading_end", "");
        busNameStart = prefs.getString("pref_busname_start", "");
        busNameEnd = prefs.getString("pref_busname_end", "");
        ticketNumberStart = prefs.getString("pref_ticketnumber_start", "");
        ticketNumberEnd = prefs.getString("pref_ticketnumber_end", "");
        fareTotalStart = prefs.getString("pref_faretotal_start", "");
        fareTotalEnd = prefs.getString("pref_faretotal_end", "");
        passStart = prefs.getString("pref_pass_start", "");
        passEnd = prefs.getString("pref_pass_end", "");
        printId = prefs.getBoolean("pref_print_id", false);
        printDeviceName = prefs.getBoolean("pref_print_device_name", false);
        groupTicketsEnable = prefs.getBoolean("pref_group_tickets_enable", false);
        cancelLastEnable = prefs.getBoolean("pref_cancel_last_enable", true);
        printIgnoreError = prefs.getBoolean("pref_print_ignore_error", false);
        usbPrinter = prefs.getBoolean("pref_usb_printer", false);
        beepEnable = prefs.getBoolean("pref_beep_enable", true);
        showTicketsOnboard = prefs.getBoolean("pref_show_tickets_onboard", false);
        hideTotalsFromCheckReport = prefs.getBoolean("pref_hide_totals_from_check_report", false);
        checkReportBoardingOnly = prefs.getBoolean("pref_show_current_stage_only", false);
        printExpenseTime = prefs.getBoolean("pref_print_expense_time", false);
        tripReportsEnabled = prefs.getBoolean("pref_print_all_trip_reports_on_day_close", false);
        printPassOriginDestination = prefs.getBoolean("pref_print_pass_origin_destination", false);
        geofenceStrict = prefs.getBoolean("pref_geofence_strict", false);
        appStateDeviceEnable = prefs.getBoolean("app_state_device_enable", true);
        childRate = number(prefs, "pref_child_rate", 50) / 100;
        ticketStatsCount = Math.max(1, (int) number(prefs, "pref_ticket_stats_count", 10));
        ticketBatchSize = (int) number(prefs, "pref_ticket_batch_size", 10);
        paymentSmsTimeoutSeconds = (int) number(prefs, "pref_payment_sms_timeout_seconds", 60);
        decimalPlaces = Math.max(0, (int) number(prefs, "pref_currency_decimal_places", 2));
        rounding = number(prefs, "pref_currency_rounding", 0);
    }

    /**
     * Number settings are kept as text; a missing or malformed one gives the default.
     */
    private static double number(SharedPreferences prefs, String key, double defaultValue) {
        try {
            return Double.parseDouble(prefs.getString(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Money rounded to the nearest multiple of the rounding setting (none when 0), with the
     * configured decimal places.
     */
    public static String format(double value) {
        if (rounding > 0) {
            value = Math.round(value / rounding) * rounding;
        }
        return String.format(Locale.getDefault(), "%." + decimalPlaces + "f", value);
    }

    /**
     * format(value) right-aligned in width characters.
     */
    public static String formatDecimals(double value, int width) {
        return width < 1 ? format(value) : String.format("%" + width + "s", format(value));
    }

    private Route route(int index) {
        return index >= 0 && index < routes.size() ? routes.get(index) : null;
    }

    public int getRouteCount() {
        return routes.size();
    }

    public int getSelectedRoute() {
        return selectedRoute;
    }

    /**
     * -1 means that no route is chosen: the day is closed.
     */
    public void setSelectedRoute(int route) {
        selectedRoute = route;
    }

    public String getRouteName(int index) {
        return route(index) == null ? "" : route(index).name;
    }

    public String getRouteDisplayName(int index) {
        return route(index) == null ? "" : (route(index).code + " " + route(index).name).trim();
    }

    public Integer getDirection(int index) {
        return route(index) == null ? 0 : route(index).direction;
    }

    public String getRouteCode() {
        return route(selectedRoute) == null ? "" : route(selectedRoute).code;
    }

    public String getStageNameAt(int stage) {
        return getStageNameOnRoute(stage, selectedRoute);
    }

    public Pass[] getPasses() {
        return route(selectedRoute) == null ? new Pass[0] : route(selectedRoute).passes.toArray(new Pass[0]);
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }

    public ArrayList<Expense> getExpenses() {
        return expenses;
    }

    public ArrayList<PaymentMethod> getPayments() {
        return payments;
    }

    public static String getStageNameOnRoute(int stage, int route) {
        ArrayList<String> stages = getStageNames(route);
        return stage >= 0 && stage < stages.size() ? stages.get(stage) : "";
    }

    public static ArrayList<String> getStageNames(int route) {
        Route found = getInstance().route(route);
        return found == null ? new ArrayList<String>() : found.stages;
    }

    public static Pass getPass(int route, int pass) {
        return getInstance().route(route).passes.get(pass);
    }

    /**
     * The fare of one passenger of the selected route: the difference of the two stages' fares,
     * clamped to the pass's limits when a pass (index >= 0) is chosen; a 0/0 pass is free.
     */
    public double getFare(int fromStage, int toStage, int pass) {
        Route found = route(selectedRoute);
        if (found == null || fromStage < 0 || toStage < 0 || fromStage >= found.fares.size() || toStage >= found.fares.size()) {
            return 0;
        }
        double fare = Math.abs(found.fares.get(toStage) - found.fares.get(fromStage));
        if (pass >= 0 && pass < found.passes.size()) {
            fare = Math.min(Math.max(fare, found.passes.get(pass).lowerLimit), found.passes.get(pass).upperLimit);
        }
        return fare;
    }
}
