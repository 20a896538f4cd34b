/*
 * Syncs this device with a remote server over HTTP POST: it registers the device to get a UID,
 * uploads sales and trip stats with an optional GPS position, and downloads route data together
 * with settings pushed by the server. fetchRoutes, postLocation and postTicketStats check their
 * guards, build a key/value payload with buildPayload on the caller's thread, set busy and start a
 * worker thread that posts and reads the response. registerDevice builds its own smaller payload.
 * The synchronized methods hold the lock only while checking guards and starting the thread, so
 * the busy flag is what makes later calls return early while a request is running. After a
 * successful upload, the trip and daily records that were sent are deleted from TicketDatabase by
 * their timestamps, and postTicketStats is called again while more records remain. A 401 on a
 * route fetch calls resetDevice, which empties the UID, so every request except registerDevice
 * returns early until a new UID is stored.
 */
package app.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds one device's sync state. The volatile flags below are written by worker threads and read
 * by other threads without taking the object lock.
 */
public class RemoteClient {

    /**
     * Sent as the ver field with every request. The constructor sets it to the string form of a
     * fixed integer.
     */
    private String appVersion;
    /**
     * Set to true just before a worker thread starts and back to false when it ends. fetchRoutes,
     * postLocation, postTicketStats and registerDevice each return early while it is true.
     * Follow-up uploads clear it before calling postTicketStats from inside a running worker.
     */
    public volatile boolean busy = false;
    /**
     * True after construction when a UID is stored. The registerDevice worker sets it to false at
     * its start and back to true only on a 200 response. resetDevice clears it.
     */
    public volatile boolean registered = false;
    /**
     * Goes false at the start of every route fetch and on registration or reset. It becomes true
     * only after the route file has been written and the modified value stored.
     */
    public volatile boolean routeUpdated = false;
    /**
     * Holds the localized text of the last notable outcome, such as a day still open, a device
     * change or a registration error. registerDevice empties it on every call.
     */
    public volatile String statusMessage = "";
    public volatile boolean enabled = true;
    private Context context;

    /**
     * Null when the client was built without initGps, until initLocationTracker runs. While it is
     * null, postLocation returns early and buildPayload sends no location fields.
     */
    private GPSTracker gps;
    /**
     * Default shared preferences. They hold the server URL, the stored device-enable state and
     * every setting pushed by a route fetch.
     */
    private SharedPreferences prefs;
    /**
     * Server-issued device UID, mirrored in TicketList. An empty value means the device is not
     * registered. Every request except registerDevice checks it first. registerDevice replaces it
     * and resetDevice empties it.
     */
    private String deviceUid;
    /**
     * Route file in the app's private route-data directory. Each successful route fetch overwrites
     * it whole.
     */
    private File routeFile;


    /**
     * Builds the route file path, loads the stored UID, marks the client registered when that UID
     * is non-empty, and can start location tracking. The tracker receives this client before prefs
     * is assigned at the end.
     */
    public RemoteClient(Context context_, boolean initGps) {
        context = context_;

        // Context.getDir returns the private directory with the name from the resource and creates
        // it if it is missing. The file name from a second resource is appended to that path.
        String path =  context.getDir(App.getContext().getString(R.string.ROUTE_DATA_DIR), Context.MODE_PRIVATE).getPath();
        path += "/" + App.getContext().getString(R.string.ROUTE_DATA_FILE);
        routeFile = new File(path);

        // The UID comes from TicketList, so a UID stored by an earlier registration is reused
        // without any request.
        deviceUid = TicketList.getInstance().getDeviceUid();
        appVersion = Integer.toString(62);
        Log.d("RemoteClient", "Constructor: mDeviceUid = " + deviceUid);
        // Registration is judged only by a non-empty stored UID.
        if (!deviceUid.isEmpty()) registered = true;

        // With initGps false, no tracker exists until initLocationTracker is called.
        if(initGps) gps = new GPSTracker(context_, this);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * Reads the preference on every call, so a changed server URL takes effect on the next request
     * without rebuilding the client. The built-in URL is used only when the key is unset.
     */
    private String serverUrl() {
        return prefs.getString("pref_server_url", "https://remote-server.example/server");
    }


    /**
     * Clears the static flag that postLocation and postTicketStats check, then stores false under
     * app_state_device_enable. The flag changes at once, while apply writes the preference in the
     * background.
     */
    private synchronized void disableDevice() {
        RouteData.appStateDeviceEnable = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("app_state_device_enable", false);
        editor.apply();
    }


    /**
     * Mirror of disableDevice: it sets the static flag to true and stores true under the same key,
     * so uploads are allowed again on the next call.
     */
    private synchronized  void enableDevice() {
        RouteData.appStateDeviceEnable = true;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("app_state_device_enable", true);
        editor.apply();
    }


    /**
     * Collects the state to upload as a map of three-letter field names to strings. sal, rid and
     * dir are always present. The session fields appear only when getLastSales returns a record,
     * the trip fields only when getLastTripSales returns one, and the location fields only when
     * the tracker has an accurate fix. Callers read tdt and dat back from this map after sending,
     * to know which stored records the server received.
     */
    private HashMap buildPayload() {
        HashMap payload = new HashMap();
        RouteData rd = RouteData.getInstance();
        TicketList tl = TicketList.getInstance();
        String report;

        // The report text is built only when a route is selected and at least one ticket has been
        // issued. Otherwise a single newline keeps the line layout of sal. The report is built
        // with the negated ticket batch size, and printer escape codes are stripped from it.
        if(rd.getSelectedRoute() >= 0 && tl.getIssueCount() > 0) {
            report = BluetoothPrinter.stripEscapes(ReportBuilder.buildReportText(context,
                    context.getString(R.string.print_route_report), -RouteData.ticketBatchSize));
        }
        else {
            report = "\n";
        }

        // sal is one value per line in this order: route name, last issued number, stage name,
        // session ticket number, sum of items, total, then the report. With no selected route, the
        // first and third lines become "(Day Closed)" and "-". The route and stage names are
        // looked up from TicketList's last route and last from-stage, not from the selected route.
        String dataString = ((rd.getSelectedRoute() < 0) ?
                        "(Day Closed)" : rd.getRouteName(tl.getLastRoute())) + "\n"
                + tl.getLastIssuedNumber() + "\n"
                + ((rd.getSelectedRoute() < 0) ?
                            "-" : rd.getStageNameAt(tl.getLastFromStage())) + "\n"
                + tl.getSessionTicketNo() + "\n"
                + tl.getSumOfItems() + "\n"
                + tl.getTotal() + "\n" + report;

        payload.put("sal", dataString);
        payload.put("rid", tl.getRouteDisplayName());
        // Sends the direction as its decimal string.
        payload.put("dir", "" + Integer.valueOf(tl.getDirection()).toString());

        // Session fields come from the latest stored daily sales record. They are skipped entirely
        // when getLastSales returns null.
        TicketList.Session session = TicketDatabase.getInstance().getLastSales();
        if(session != null) {
            // dat is parsed back with Long.parseLong after sending and used as the key for
            // deleteSales, so it must stay the plain decimal form of the stored dateTime.
            payload.put("dat", Long.valueOf(session.dateTime).toString());
            payload.put("rou", rd.getRouteName(session.routeIndex));
            payload.put("tri",Integer.valueOf(session.trips).toString());
            payload.put("tot", Double.valueOf(session.sales).toString());
            payload.put("tic", Integer.valueOf(session.tickets).toString());
            payload.put("can", Integer.valueOf(session.cancelled).toString());
            payload.put("adu", Integer.valueOf(session.adults).toString());
            payload.put("chi", Integer.valueOf(session.children).toString());
            payload.put("lug", Integer.valueOf(session.luggage).toString());
            payload.put("pas", Integer.valueOf(session.passes).toString());
            payload.put("exp",Double.valueOf(session.totalExpenses).toString());
            payload.put("nol", session.notes);
            payload.put("exl", session.expenses);
            payload.put("rep",  session.dailyReport);
            payload.put("sps", session.passStats);
            payload.put("sys",  session.paymentStats);
        }

        // Trip fields come from the latest stored trip tally. They are skipped entirely when
        // getLastTripSales returns null.
        TicketList.Totals tally = TicketDatabase.getInstance().getLastTripSales();
        if(tally != null) {
            // tdt is parsed back the same way and used as the key for deleteTripSales once the
            // server accepts the upload.
            payload.put("tdt", Long.valueOf(tally.dateTime).toString());
            payload.put("trn", Integer.valueOf(tally.tripNumber).toString());
            payload.put("tto", Double.valueOf(tally.sales).toString());
            payload.put("tti", Integer.valueOf(tally.tickets).toString());
            payload.put("tca", Integer.valueOf(tally.cancelled).toString());
            payload.put("tad", Integer.valueOf(tally.adults).toString());
            payload.put("tch", Integer.valueOf(tally.children).toString());
            payload.put("tlu", Integer.valueOf(tally.luggage).toString());
            payload.put("tpa", Integer.valueOf(tally.passes).toString());
            payload.put("tre", tally.tripReport);
            payload.put("tps", tally.passStats);
            payload.put("tys", tally.paymentStats);
            // Trip N ran on the route at index N-1 of the trips table; a closed day's trips are gone.
            ArrayList<Integer> tripRoutes = TicketDatabase.getInstance().getTripRouteIndexes();
            // For example, with tripNumber 3 and five recorded trip routes, this reads
            // tripRoutes.get(2). With only two recorded, it yields -1, which is passed on to
            // getRouteDisplayName and getDirection.
            int tripRoute = tally.tripNumber <= tripRoutes.size() ? tripRoutes.get(tally.tripNumber - 1) : -1;
            payload.put("tro", rd.getRouteDisplayName(tripRoute));
            payload.put("tdi",  rd.getDirection(tripRoute).toString());
        }

        if(gps != null) {
            try {
                Location loc = gps.getLocation();
                // A fix whose accuracy is 1000 metres or worse sends no time, position, speed or
                // bearing at all, rather than sending imprecise values.
                if (loc != null && loc.getAccuracy() < 1000.0) { // accuracy in metres
                    payload.put("tim", Long.toString(loc.getTime()));
                    payload.put("lat", Double.toString(loc.getLatitude()));
                    payload.put("lon", Double.toString(loc.getLongitude()));
                    payload.put("spe", Double.toString(loc.getSpeed())); // metres / sec
                    // Bearing is rounded to the nearest whole degree, so 271.6 is sent as "272".
                    payload.put("bea", Integer.toString(Math.round(loc.getBearing()))); // direction
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return payload;
    }


    /**
     * Creates the tracker when the constructor skipped it. Later calls keep the existing tracker.
     */
    public synchronized void initLocationTracker() {
        if(gps == null)  gps = new GPSTracker(context, this);

    }


    /**
     * Requests route data and settings with the fun value get-routes, passing iterator as the mod
     * field. On a 200 response the worker applies the settings rows, writes the remaining rows to
     * routeFile, then deletes the uploaded stats the same way postTicketStats does.
     */
    public synchronized void fetchRoutes(final String iterator) {

        try {
            // While unregistered or busy, it only logs and returns. statusMessage is left
            // unchanged.
            if(deviceUid == null || deviceUid.isEmpty() || busy) {
                Log.d("RemoteClient", "getRouteFile: UID = " + deviceUid + ", isBusy = " + busy);
                return;
            }

            // While a route is selected, no routes are fetched. The stats are uploaded instead and
            // statusMessage gets the day-open text, even if postTicketStats itself returns early.
            if(RouteData.getInstance().getSelectedRoute() >= 0) {
                Log.d("RemoteClient", "getRouteFile: Day still open. Calling postTicketStats() ...");
                postTicketStats();
                statusMessage = App.getContext().getString(R.string.day_open);
                return;
            }

            // The payload is built here, on the caller's thread under the lock, so it holds the
            // state at the time of the call. The worker only sends it.
            final HashMap payload = buildPayload();
            payload.put("fun", "get-routes");
            payload.put("uid", deviceUid);
            payload.put("ver", appVersion);
            payload.put("mod", iterator);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Cleared first, so readers see false until this run has written the route
                    // file.
                    routeUpdated = false;
                    StringBuilder routeText = new StringBuilder();
                    StringBuilder modifiedHeader = new StringBuilder("Route-Modified");

                    try {
                        StringBuffer text = new StringBuffer();

                        // The response body goes into text and modifiedHeader carries the name of
                        // the response header to read. Whatever the call leaves in modifiedHeader
                        // is later stored with setRoutesModified, so the literal "Route-Modified"
                        // is stored if the call does not replace it.
                        int code = HttpPoster.postAndReadHeader(serverUrl(),
                                payload, text, modifiedHeader);
                        // A 401 means the server no longer accepts this UID. resetDevice empties
                        // it, and the 200/410 check below is then false, so no stored stats are
                        // deleted.
                        if(code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            resetDevice();
                        }
                        else if(code != HttpURLConnection.HTTP_OK) {
                            Log.d("RemoteClient", "HTTP CODE: " + code + "\n" + text);
                            // A 410 only sets the message here. Below, it still counts as
                            // delivered, so lastSync is updated and the sent records are deleted.
                            if(code == HttpURLConnection.HTTP_GONE) {
                                statusMessage = App.getContext().getString(R.string.device_changed);
                            }
                        }
                        else {
                            // Each line of the response body is one row: either a key,value
                            // setting or a line of route data.
                            String array[] = new String(text).split("\n");
                            boolean updatePrefs = false;
                            SharedPreferences.Editor editor = prefs.edit();

                            for (String row : array) {
                                // For example, "pref_pin," becomes "pref_pin, " and splits into
                                // ["pref_pin", " "]. Without the added space, split drops the
                                // trailing empty string and kv[1] would not exist. Only the text
                                // up to the next comma is the value, so "key,a,b" yields "a".
                                String kv[] = (row + " ").split(","); // protection against index out of bounds exception
                                // A row with no comma stays route text.
                                if(kv.length < 2) {
                                    routeText.append(row);
                                    routeText.append('\n');
                                    continue;
                                }

                                // The key is trimmed, so spaces before a setting name still match.
                                // Every matched case ends with continue, which keeps the row out
                                // of the route text.
                                String key = kv[0].trim();
                                switch(key) {
                                    case "app_state_device_name":
                                        // Device name and ticket prefix go straight to TicketList
                                        // instead of through the editor, so they apply even if no
                                        // preference changes.
                                        TicketList.getInstance().setDeviceName(kv[1].trim());
                                        continue;

                                    case "app_state_device_enable":
                                        // Only the exact text "true" enables the device. Any other
                                        // value, including "TRUE" or an empty one, disables it.
                                        if(kv[1].trim().equals("true")) enableDevice();
                                        else disableDevice();
                                        continue;

                                    case "app_state_ticket_prefix":
                                        TicketList.getInstance().setTicketPrefix(kv[1].trim());
                                        continue;

                                    case "pref_print_ignore_error":
                                        // Boolean settings store true only for the trimmed text
                                        // "true". Any other value stores false rather than being
                                        // skipped.
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_pin":
                                        // The PIN is stored as the output of PinHasher.hash, not
                                        // as the text received.
                                        editor.putString(key, PinHasher.hash(kv[1].trim()));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_hide_settings":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_beep_enable":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_proximity_off":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_stage_lock_enable":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_group_tickets_enable":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_child_tickets_enable":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_child_rate":
                                        try {
                                            // Integer settings are parsed and stored back as a
                                            // string, so " 07 " becomes "7". A value that is not a
                                            // number leaves the stored setting as it was and logs
                                            // the exception.
                                            editor.putString(key, Integer.valueOf(kv[1].trim()).toString());
                                            updatePrefs = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        continue;

                                    case "pref_pass_enable":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_luggage_enable":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_luggage_custom_enable":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_luggage_print_copy_enable":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_cancel_last_enable":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_print_confirmation":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_print_memo":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_show_tickets_onboard":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_show_current_stage_only":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_hide_totals_from_check_report":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_print_hide_reports":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_print_all_trip_reports_on_day_close":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_print_auto_trip_report":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_print_auto_sales_report":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_print_expense_time":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_print_pass_origin_destination":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_print_cancel":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_print_id":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_print_device_name":
                                        editor.putBoolean(key, kv[1].trim().equals("true"));
                                        updatePrefs = true;
                                        continue;

                                    case "pref_print_width":
                                        try {
                                            editor.putString(key, Integer.valueOf(kv[1].trim()).toString());
                                            updatePrefs = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        continue;

                                    case "pref_print_header":
                                        // Header and footer are stored untrimmed, so
                                        // "pref_print_header,Fare Receipt" stores "Fare Receipt "
                                        // with the space added before the split.
                                        editor.putString(key, kv[1]);
                                        updatePrefs = true;
                                        continue;

                                    case "pref_print_footer":
                                        editor.putString(key, kv[1]);
                                        updatePrefs = true;
                                        continue;

                                    case "pref_ticket_batch_size":
                                        try {
                                            editor.putString(key, Integer.valueOf(kv[1].trim()).toString());
                                            updatePrefs = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        continue;

                                    case "pref_ticket_stats_count":
                                        try {
                                            editor.putString(key, Integer.valueOf(kv[1].trim()).toString());
                                            updatePrefs = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        continue;

                                    case "pref_currency_decimal_places":
                                        try {
                                            editor.putString(key, Integer.valueOf(kv[1].trim()).toString());
                                            updatePrefs = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        continue;

                                    case "pref_currency_rounding":
                                        try {
                                            // Rounding is parsed as a double and stored in its
                                            // string form, so "1" is stored as "1.0". A non-number
                                            // leaves the old value.
                                            editor.putString(key, Double.valueOf(kv[1].trim()).toString());
                                            updatePrefs = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        continue;

                                    case "pref_geofence_strict":
                                        try {
                                            editor.putBoolean(key, kv[1].trim().equals("true"));
                                            updatePrefs = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        continue;

                                    case "pref_usb_printer":
                                        try {
                                            editor.putBoolean(key, kv[1].trim().equals("true"));
                                            updatePrefs = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        continue;

                                    case "pref_notes_on_open":
                                        try {
                                            editor.putBoolean(key, kv[1].trim().equals("true"));
                                            updatePrefs = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        continue;

                                    case "pref_print_charset":
                                        // Charset and the start and end marker settings are stored
                                        // trimmed, exactly as received, without any check.
                                        editor.putString(key, kv[1].trim());
                                        updatePrefs = true;
                                        continue;

                                    case "pref_ticketheading_start" :
                                        editor.putString(key, kv[1].trim());
                                        updatePrefs = true;
                                        continue;

                                    case "pref_ticketheading_end" :
                                        editor.putString(key, kv[1].trim());
                                        updatePrefs = true;
                                        continue;

                                    case "pref_busname_start" :
                                        editor.putString(key, kv[1].trim());
                                        updatePrefs = true;
                                        continue;

                                    case "pref_busname_end" :
                                        editor.putString(key, kv[1].trim());
                                        updatePrefs = true;
                                        continue;

                                    case "pref_ticketnumber_start" :
                                        editor.putString(key, kv[1].trim());
                                        updatePrefs = true;
                                        continue;

                                    case "pref_ticketnumber_end" :
                                        editor.putString(key, kv[1].trim());
                                        updatePrefs = true;
                                        continue;

                                    case "pref_routeinfo_start" :
                                        editor.putString(key, kv[1].trim());
                                        updatePrefs = true;
                                        continue;

                                    case "pref_routeinfo_end" :
                                        editor.putString(key, kv[1].trim());
                                        updatePrefs = true;
                                        continue;

                                    case "pref_faretotal_start" :
                                        editor.putString(key, kv[1].trim());
                                        updatePrefs = true;
                                        continue;

                                    case "pref_faretotal_end" :
                                        editor.putString(key, kv[1].trim());
                                        updatePrefs = true;
                                        continue;

                                    case "pref_pass_start" :
                                        editor.putString(key, kv[1].trim());
                                        updatePrefs = true;
                                        continue;

                                    case "pref_pass_end" :
                                        editor.putString(key, kv[1].trim());
                                        updatePrefs = true;
                                        continue;

                                    case "pref_logo" :
                                        editor.putString(key, kv[1].trim());
                                        // The logo value is saved and also handed at once to
                                        // BluetoothPrinter.setPrintData and LogoLoader.load, so it
                                        // takes effect without waiting for a preference reload.
                                        BluetoothPrinter.setPrintData(kv[1].trim());
                                        LogoLoader.load(kv[1].trim());
                                        updatePrefs = true;
                                        continue;

                                    case "pref_payment_sms_timeout_seconds" :
                                        try {
                                            editor.putString(key, Integer.valueOf(kv[1].trim()).toString());
                                            updatePrefs = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        continue;

                                    default:
                                        // Unknown keys that start with pref_, or that are
                                        // commented out with a leading apostrophe and optional
                                        // spaces such as "' pref_x", are dropped. Any other comma
                                        // row, such as route data, falls through and is appended.
                                        if(kv[0].trim().startsWith("pref_") ||
                                                kv[0].trim().matches("^' *pref_.*$")) {
                                            Log.d("RemoteClient", "Unknown/commented preference ignored: " + kv[0].trim());
                                            continue;
                                        }
                                }

                                // Reached only from the default case for rows that are not
                                // settings, so route lines keep their original text, commas
                                // included.
                                routeText.append(row);
                                routeText.append('\n');

                            }

                            // All accepted settings are written with a single apply. When no row
                            // was valid, the editor is dropped unused.
                            if(updatePrefs) editor.apply();

                            // The whole route file is replaced by the trimmed route text. A
                            // response made only of settings rows therefore leaves the file empty.
                            try (FileOutputStream fos = new FileOutputStream(routeFile)) {
                                fos.write(routeText.toString().trim().getBytes());
                                fos.close();
                                // The modified value is stored and routeUpdated is set only after
                                // the write succeeds. A write failure leaves both at their earlier
                                // values.
                                TicketList.getInstance().setRoutesModified(modifiedHeader.toString());
                                routeUpdated = true;
                            } catch (Exception e) {
                                Log.wtf("getRoutesFile", e.getMessage());
                                e.printStackTrace();
                            }
                        }

                        // 200 = success, 410 = device changed
                        if(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_GONE) {
                            // lastSync records the time of the last exchange the server accepted,
                            // for both 200 and 410.
                            ClockState.lastSync = new Date();

                            // delete the uploaded sales stats
                            boolean deleted, backUpSuccessful = true;

                            // backUpSuccessful stays true only when the trip record was sent,
                            // deleted, and more trip records remain. For example, if deletion
                            // leaves two trip tallies stored, another upload follows. If it leaves
                            // none, or tdt was not sent, no trip follow-up is started.
                            if(payload.get("tdt") != null) {
                                long tdt = Long.parseLong((String) payload.get("tdt"));
                                deleted = TicketDatabase.getInstance().deleteTripSales(tdt);
                                if(!deleted)  {
                                    Log.d("RemoteClient", "getRouteFile() failed to delete trip sales stats for date = " + tdt);
                                    backUpSuccessful = false;
                                }
                                else if (TicketDatabase.getInstance().getTripSalesCount() <= 0) {
                                    backUpSuccessful = false;
                                }
                            }
                            else {
                                backUpSuccessful = false;
                            }

                            // Deletes the daily record that was sent. When more daily records
                            // remain, the next upload starts at once and backUpSuccessful is
                            // cleared, so the trip branch below does not start a second one.
                            if(payload.get("dat") != null) {
                                long dat = Long.parseLong((String) payload.get("dat"));
                                deleted = TicketDatabase.getInstance().deleteSales(dat);
                                if(!deleted)  {
                                    Log.d("RemoteClient", "getRouteFile() failed to delete daily sales stats for date = " + dat);
                                }
                                else if(TicketDatabase.getInstance().getSalesCount() > 0) {
                                    // post the remaining records
                                    backUpSuccessful = false;
                                    // busy is cleared first because postTicketStats returns at
                                    // once while busy is true. The follow-up then runs on its own
                                    // thread while this one finishes.
                                    busy = false;
                                    postTicketStats();
                                }
                            }

                            // Reached only when trip records remain and no daily follow-up was
                            // started above. The follow-up builds a fresh payload from the records
                            // still stored.
                            if(backUpSuccessful) {
                                busy = false;
                                postTicketStats(); // backup previous date's sales data if more dats exist in db
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.wtf("getRoutesFile", e.getMessage());
                    }

                    // Runs after every outcome, including exceptions, so a failed fetch does not
                    // block later requests.
                    busy = false;
                }
            });

            // busy is set before the thread starts. It marks the network work as running, and the
            // synchronized entry checks test it before starting another run.
            busy = true;
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Posts the current location together with the sales stats.
    synchronized void postLocation() {
        try {
            // Unlike postTicketStats, it also needs a tracker with a current location. The log
            // line shows which condition stopped the call.
            if(deviceUid == null || deviceUid.isEmpty() || gps == null || gps.getLocation() == null
                    || busy || !RouteData.appStateDeviceEnable) {
                Log.d("RemoteClient", "postLocation: mDeviceEnabled = " +
                        RouteData.appStateDeviceEnable + ", DeviceID = "  + deviceUid + ((gps != null) ?
                        ", Location = " + gps.getLocation() : ", GPS not available/disabled") +
                        ", isBusy = " + busy);
                return;
            }

            // Uses the same payload as a stats upload, with fun set to location. The position
            // fields are present only if buildPayload found an accurate fix.
            final HashMap payload = buildPayload();
            payload.put("fun", "location");
            payload.put("uid", deviceUid);
            payload.put("ver", appVersion);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StringBuffer text = new StringBuffer();
                        // HttpPoster.post writes the response body into text and returns the HTTP
                        // status code.
                        int code = HttpPoster.post(serverUrl(), payload, text);
                        if (code != HttpURLConnection.HTTP_OK) {
                            // On any other status nothing is deleted and lastSync is left alone,
                            // so the same records are sent again on the next upload.
                            text = new StringBuffer("Error: " + code + "\n" + text);

                        }
                        else {
                            ClockState.lastSync = new Date();
                            // Same deletion and follow-up rules as after a route fetch: a
                            // follow-up starts only when a deletion leaves more records of its
                            // kind.
                            boolean deleted, backUpSuccessful = true;
                            if(payload.get("tdt") != null) {
                                long tdt = Long.parseLong((String) payload.get("tdt"));
                                deleted = TicketDatabase.getInstance().deleteTripSales(tdt);
                                if(!deleted)  {
                                    Log.d("RemoteClient", "postLocation() failed to delete trip sales stats for date = " + tdt);
                                    backUpSuccessful = false;
                                }
                                else if (TicketDatabase.getInstance().getTripSalesCount() <= 0) {
                                    backUpSuccessful = false;
                                }
                            }
                            else {
                                backUpSuccessful = false;
                            }

                            if(payload.get("dat") != null) {
                                long dat = Long.parseLong((String) payload.get("dat"));
                                deleted = TicketDatabase.getInstance().deleteSales(dat);
                                if(!deleted)  {
                                    Log.d("RemoteClient", "postLocation() failed to delete daily sales stats for date = " + dat);
                                }
                                else if(TicketDatabase.getInstance().getSalesCount() > 0) {
                                    // post the remaining records
                                    backUpSuccessful = false;
                                    busy = false;
                                    postTicketStats();
                                }
                            }

                            if(backUpSuccessful) {
                                busy = false;
                                postTicketStats(); // backup previous date's sales data if more dats exist in db
                            }
                        }

                        Log.d("RemoteClient", text.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cleared after every outcome, including exceptions.
                    busy = false;
                }
            });
            busy = true;
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uploads the latest daily and trip stats with fun set to ticket-stats. Every follow-up upload
     * also comes back here. A run that gets 200 starts the next one only when one of its deletions
     * succeeds and leaves more records of that kind, so the chain ends on a non-200 response, a
     * failed delete, when no records remain, or at a guard return.
     */
    public synchronized void postTicketStats() {
        try {
            // Unlike fetchRoutes, it also refuses while the device is disabled by the server.
            if(deviceUid == null || deviceUid.isEmpty() || busy || !RouteData.appStateDeviceEnable) {
                Log.d("RemoteClient", "postTicketStats: mDeviceEnabled = " + RouteData.appStateDeviceEnable +
                        ", UID = "  + deviceUid + ", isBusy = " + busy);
                return;
            }

            // If a tracker with an accurate fix exists, location fields are included even though
            // this is a stats upload.
            final HashMap payload = buildPayload();
            payload.put("fun", "ticket-stats");
            payload.put("uid", deviceUid);
            payload.put("ver", appVersion);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StringBuffer text = new StringBuffer();
                        int code = HttpPoster.post(serverUrl(), payload, text);
                        if (code != HttpURLConnection.HTTP_OK) {
                            // On a non-200 response the records stay stored and are sent again on
                            // a later call.
                            text = new StringBuffer("Error: " + code + "\n" + text);
                        }
                        else {
                            ClockState.lastSync = new Date();
                            // Deleting by the sent timestamps removes only the records this
                            // payload carried, even if newer ones were stored while the request
                            // was running.
                            boolean deleted, backUpSuccessful = true;
                            if(payload.get("tdt") != null) {
                                long tdt = Long.parseLong((String) payload.get("tdt"));
                                deleted =  TicketDatabase.getInstance().deleteTripSales(tdt);
                                if(!deleted)  {
                                    Log.d("RemoteClient", "postTicketStats() failed to delete trip sales stats for date = " + tdt);
                                    backUpSuccessful = false;
                                }
                                else if (TicketDatabase.getInstance().getTripSalesCount() <= 0) {
                                    backUpSuccessful = false;
                                }
                            }
                            else {
                                backUpSuccessful = false;
                            }

                            if(payload.get("dat") != null) {
                                long dat = Long.parseLong((String) payload.get("dat"));
                                deleted =  TicketDatabase.getInstance().deleteSales(dat);
                                if(!deleted)  {
                                    Log.d("RemoteClient", "postTicketStats() failed to delete daily sales stats for date = " + dat);
                                }
                                else if (TicketDatabase.getInstance().getSalesCount() > 0) {
                                    // post the remaining records
                                    backUpSuccessful = false;
                                    busy = false;
                                    postTicketStats();
                                }
                            }

                            if(backUpSuccessful) {
                                busy = false;
                                postTicketStats(); // backup previous date's sales data if more dats exist in db
                            }
                        }

                        Log.d("RemoteClient", text.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cleared after every outcome, including exceptions.
                    busy = false;
                }
            });

            busy = true;
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the server for a UID with fun set to register-device. It sends an empty uid along with
     * the key and device details, and it has no UID guard because its purpose is to obtain one.
     */
    public synchronized void registerDevice(final String key) {
        // The message is cleared before the busy check, so even a call that is refused starts with
        // no old message.
        statusMessage = ""; //clear previous status message if any
        if(busy) {
            Log.d("RemoteClient", "isBusy = " + busy);
            return;
        }

        // The payload is built before the key is checked. The length check on the worker decides
        // whether anything is sent.
        final HashMap payload = new HashMap();
        payload.put("fun", "register-device");
        payload.put("uid", "");
        payload.put("ver", appVersion);
        payload.put("key", key);
        payload.put("dev", DeviceInfo.getDevice());
        payload.put("not", DeviceInfo.getNotificationId());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                registered = false;
                routeUpdated = false;

                try {
                    // A key that is not exactly six characters sends nothing. busy is cleared here
                    // because this return skips the line at the end of the run.
                    if(key.length() != 6) {
                        Log.d("RemoteClient", "Invalid DeviceKey in Shared Preferences.");
                        statusMessage = App.getContext().getString(R.string.invalid_device_key);
                        busy = false;
                        return;
                    }

                    // The key itself is never logged.
                    Log.d("RemoteClient", "Device Key = ******");
                    StringBuffer text = new StringBuffer();
                    int code = HttpPoster.post(serverUrl(), payload, text);

                    if (code != HttpURLConnection.HTTP_OK) {
                        text = new StringBuffer(code + "\n" + text);
                        switch (code) {
                            case HttpURLConnection.HTTP_BAD_REQUEST:
                                statusMessage = App.getContext().getString(R.string.bad_request);
                                break;
                            case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                                statusMessage = App.getContext().getString(R.string.payment_required);
                                break;
                            // 201 falls among the non-200 codes. It shows the registered text, but
                            // registered stays false and the UID is not replaced.
                            case HttpURLConnection.HTTP_CREATED:
                                statusMessage = App.getContext().getString(R.string.registered);
                                break;
                            default:
                                statusMessage =  App.getContext().getString(R.string.error_occurred);
                        }
                    }
                    else { // HttpURLConnection.HTTP_OK
                        // A 200 body, once trimmed, is the UID. It is written to TicketList only
                        // when it differs from the current one.
                        if(deviceUid.equals(text.toString().trim()))
                            Log.d("RemoteClient", "No change in UID: " + text.toString());
                        else {
                            deviceUid = text.toString().trim();
                            TicketList.getInstance().setDeviceUid(deviceUid);
                        }

                        // Set for any 200 response, whether or not the UID changed.
                        registered = true;
                    }
                    Log.d("RemoteClient", text.toString());
                }
                catch (Exception e) {
                    Log.d("RemoteClient", e.getMessage());
                }
                // Cleared after every outcome, including exceptions.
                busy = false;
            }
        });
        busy = true;
        thread.start();
    }


    /**
     * Passes the update interval and minimum distance to the tracker. It does nothing when no
     * tracker exists, and it does not take the lock.
     */
    public void updateLocation(long time, float minDistance) {
        if(gps != null) gps.setUpdateFrequency(time, minDistance);
    }

    /**
     * Puts the client back in the unregistered state: empty UID, flags cleared and server-driven
     * settings reset. busy is true while this runs and always false at the end. When called from
     * the fetchRoutes worker on a 401, busy is therefore already false before that worker
     * finishes.
     */
    public synchronized void resetDevice() {
        busy = true;
        registered = false;
        routeUpdated = false;
        // With an empty UID, fetchRoutes, postLocation and postTicketStats return at their guards
        // until registerDevice stores a new one.
        deviceUid = "";

        try {
            TicketList.getInstance().setDeviceUid("");
            // Both the static flag and the stored preference are set to false, so the in-memory
            // and saved values agree.
            RouteData.geofenceStrict = false;
            // This changes the shared lastSync object to time 0 rather than replacing it. If it is
            // null, the exception is caught and the preference, device name and ticket prefix
            // resets after it are skipped.
            ClockState.lastSync.setTime(0);
            prefs.edit().putBoolean("pref_geofence_strict", false).apply();
            TicketList.getInstance().setDeviceName("");
            // Device name and ticket prefix are emptied, so values the server pushed for this
            // device do not carry over to a new registration.
            TicketList.getInstance().setTicketPrefix("");
        } catch (Exception e) {
            Log.d("RemoteClient", e.getMessage());
        }

        busy = false;
    }
}
