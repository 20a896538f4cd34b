/*
 * Keeps one shared link to a Bluetooth printer and reports each print job's outcome through flags
 * that other threads poll. obtainInstance builds the single object, which loads the saved printer
 * address and can power-cycle Bluetooth; a state receiver then opens a chooser of bonded devices,
 * whose test button prints a sample page and shows the result. printData finds the target device
 * and either writes at once or connects and leaves the write to MessageHandler, which reacts to
 * connection state messages. escapeToBytes turns text with backslash escapes into printer bytes,
 * while padCenter and stripEscapes lay out and measure text without counting escape codes. The
 * pending payload, the device name and the flags printing, hasError and errorMessage are shared
 * between the UI thread, the handler and the polling thread.
 */
package app.remote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import in.valrara.ticketprinter.App;
import in.valrara.ticketprinter.MainActivity;
import in.valrara.ticketprinter.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

public class BluetoothPrinter {
    /**
     * Line break used when building the test page; starts as CR LF and is switched by
     * setLineSeparator, and is volatile so other threads see a change.
     */
    public static volatile String lineSeparator = "\r\n";
    /**
     * Static and created with the class, so every connection message acts on the singleton held in
     * instance. The no-argument Handler constructor binds it to the looper of the thread that
     * first loads this class.
     */
    static final Handler handler = new MessageHandler();
    private static BluetoothPrinter instance = null;
    /**
     * Name of the device printData last tried to connect to; used only in error messages.
     */
    private static String deviceName = "";
    /**
     * Prepared text of the pending print; static so MessageHandler can send it once the link is
     * up.
     */
    private static String printString = "";
    /**
     * Encoded bytes from setPrintData; kept until replaced and sent along with the text on every
     * print.
     */
    private static byte[] printBytes = null;

    /**
     * true selects CR LF, false a bare LF.
     */
    static void setLineSeparator(boolean useDOS) {
        if (useDOS) {
            lineSeparator = "\r\n";
        } else {
            lineSeparator = "\n";
        }
    }

    /**
     * Encodes at once with escapeToBytes; a null argument stores null.
     */
    public static synchronized void setPrintData(String data) {
        printBytes = escapeToBytes(data);
    }

    /**
     * Drives the chooser from adapter power changes: once Bluetooth reports on, the device dialog
     * opens; if it reports off, it is switched back on. With selectDevice's direct switch this
     * turns a scan into an off-then-on cycle that ends in the dialog. The intermediate turning-on
     * and turning-off states are ignored.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("BluetoothPrinter", "BroadcastReceiver action = " + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The ERROR default means a missing extra matches neither branch.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    selectDevice(context, false);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    adapter.enable();
                }
            }
        }
    };
    /**
     * Raw list of BluetoothDevice whose order matches the chooser's items, so a clicked index maps
     * straight to a device.
     */
    private ArrayList devices = new ArrayList();
    private BluetoothAdapter adapter;
    /**
     * Saved printer address; empty means none chosen yet, which makes findTargetDevice fall back
     * to the first bonded device.
     */
    private String address = "";
    private SharedPreferences prefs;
    private boolean scanOnStart = false;
    private ProgressDialog progressDialog;
    /**
     * Job status written by printData, MessageHandler and the test cancel button and read by the
     * polling thread; volatile so those threads see each other's writes.
     */
    public volatile boolean hasError = false;
    public volatile String errorMessage = "";
    public volatile boolean printing = false;
    /**
     * Set only by MessageHandler on connect, lost link or failure; printData uses it to choose
     * between writing now and connecting first.
     */
    private volatile boolean connected = false;
    private PrinterConnection connection = new PrinterConnection();

    /**
     * The saved address is read before the permission check, so it is known even when an early
     * return leaves adapter null; printData then reports the adapter error.
     */
    private BluetoothPrinter(Context context, boolean scan) {
        prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        address = prefs.getString(context.getString(R.string.printer_address_key), "");
        // Without BLUETOOTH_SCAN nothing else is set up, yet obtainInstance still caches the
        // object.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            Log.wtf("BluetoothPrinter", "App needs bluetooth permission.");
            return;
        }
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.wtf("BluetoothPrinter", "Bluetooth not available.");
            showSnackbar(context, context.getString(R.string.not_available));
            return;
        }

        adapter.cancelDiscovery();
        scanOnStart = scan;
        // With scan, selectDevice toggles the adapter; the dialog then comes from the state
        // receiver once Bluetooth is back on.
        if (scan) {
            selectDevice(context, true);
        }
    }

    /**
     * The context must be a MainActivity, since the cast is used to reach its content view.
     */
    private void showSnackbar(Context context, String text) {
        Snackbar
                .make(((MainActivity) context).findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG)
                .setTextColor(context.getResources().getColor(R.color.snackbar))
                .show();
    }

    private static byte[] escapeToBytes(String input) {
        if (input == null) return null;

        int length = input.length();
        // Each input char gives at most one byte (a surrogate pair gives two for its two chars),
        // so a buffer twice the length is never overrun; it is trimmed on return.
        byte[] result = new byte[length * 2];
        int ptr = 0;
        boolean isEsc = false;

        // Code points above 255 are written as their UTF-16 chars cut to bytes;
        // backslash escapes (t, n, f, r, backslash, x with 2 hex digits,
        // u with 4 hex digits) each become a single byte.

        for (int offset = 0; offset < input.length(); ) {
            int cp = input.codePointAt(offset);
            // Casting keeps the low 8 bits of each UTF-16 char, so for example U+20AC becomes the
            // single byte 0xAC.
            if (cp > 255) {
                try {
                    char[] chars = Character.toChars(cp);
                    result[ptr] = (byte) chars[0];
                    ptr++;
                    if (chars.length == 2) {
                        result[ptr] = (byte) chars[1];
                        ptr++;
                    }
                    offset += chars.length;
                    continue;
                } catch (java.lang.Exception ex) {
                }
            }

            if (!isEsc) {
                if (cp == '\\') {
                    // The backslash itself writes nothing; offset moves past it and the next
                    // character picks the escape.
                    isEsc = true;
                } else {
                    result[ptr++] = (byte) cp;
                }
                ++offset;
            } else {
                isEsc = false;
                // Only lowercase t, n, f and r name control characters; an uppercase letter falls
                // to the default case.
                switch (cp) {
                    case 't':
                        result[ptr++] = '\t';
                        break;
                    case 'n':
                        result[ptr++] = '\n';
                        break;
                    case 'f':
                        result[ptr++] = '\f';
                        break;
                    case 'r':
                        result[ptr++] = '\r';
                        break;
                    case '\\':
                        result[ptr++] = '\\';
                        break;
                    case 'u':
                    case 'U':
                        if (offset + 4 < input.length()) {
                            offset++;
                            for (int i = 0; i < 4; i++) {
                                cp = input.codePointAt(offset + i);
                                if (!(((cp >= '0') && (cp <= '9')) || ((cp >= 'a') && (cp <= 'f')) || ((cp >= 'A') && (cp <= 'F')))) {
                                    // A non-hex digit ends the whole conversion here, not just
                                    // this escape.
                                    return Arrays.copyOfRange(result, 0, ptr);
                                }
                            }
                            int val = 0;
                            try {
                                val = Integer.parseInt(input.substring(offset, offset + 4), 16);
                            } catch (NumberFormatException ex) {
                                return Arrays.copyOfRange(result, 0, ptr);
                            }
                            result[ptr++] = (byte) val;
                            // With the increment after the switch this moves offset past the
                            // fourth digit: in the example 2 + 3 + 1 = 6.
                            offset += 3;
                            break;
                        } else {
                            return Arrays.copyOfRange(result, 0, ptr);
                        }

                    case 'x':
                    case 'X':
                        // Same layout with two digits: "\x1b" has 'x' at 1, 1 + 2 = 3 < 4, and
                        // yields the byte 0x1B.
                        if (offset + 2 < input.length()) {
                            offset++;
                            for (int i = 0; i < 2; i++) {
                                cp = input.codePointAt(offset + i);
                                if (!(((cp >= '0') && (cp <= '9')) || ((cp >= 'a') && (cp <= 'f')) || ((cp >= 'A') && (cp <= 'F')))) {
                                    return Arrays.copyOfRange(result, 0, ptr);
                                }
                            }
                            int val = 0;
                            try {
                                val = Integer.parseInt(input.substring(offset, offset + 2), 16);
                            } catch (NumberFormatException ex) {
                                return result;
                            }
                            result[ptr++] = (byte) val;
                            // offset moves from the first digit to the second; the increment below
                            // steps past it.
                            offset += 1;
                            break;
                        } else {
                            return Arrays.copyOfRange(result, 0, ptr);
                        }

                    default:
                        // an unknown escape leaves a zero byte
                        ptr++;
                        break;
                }
                // Steps past the escape letter for the single-letter escapes.
                ++offset;
            }

        }
        return Arrays.copyOfRange(result, 0, ptr);
    }

    /**
     * Plays a 200 ms alert on the alarm stream at volume 100, only when RouteData.beepEnable is
     * set; used after a failed test.
     */
    private void playTone() {
        if (RouteData.beepEnable) {
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
        }
    }

    /**
     * Centers each line within length columns using padChar, counting only the visible characters
     * that stripEscapes leaves. Multi-line input is split on LF, each line centered recursively
     * and the lines rejoined; String.split drops trailing empty strings, so a trailing LF is not
     * kept. A line already at or beyond length comes back unchanged.
     */
    public static String padCenter(String string, int length, char padChar) {
        StringBuilder stringBuilder = new StringBuilder();
        if (string.contains("\n")) {
            String[] lines = string.split("\n");
            for (int i = 0; i < lines.length; i++) {
                stringBuilder.append(padCenter(lines[i], length, padChar));
                if (i < lines.length - 1) {
                    stringBuilder.append('\n');
                }
            }
            return stringBuilder.toString();
        }
        if (length <= BluetoothPrinter.stripEscapes(string).length()) {
            return string;
        }
        // Left padding is half the free visible width, rounded down. Example: " END OF TEST " (13
        // chars) at width 32 gets (32 - 13) / 2 = 9 pad chars, then 10 on the right to reach 32.
        for (int i = 0; i < (length - BluetoothPrinter.stripEscapes(string).length()) / 2; i++) {
            stringBuilder.append(padChar);
        }
        stringBuilder.append(string);
        // Right padding counts the builder's raw length, escape text included, so a line with
        // escapes gets less right padding than its visible width suggests.
        while (stringBuilder.length() < length) {
            stringBuilder.append(padChar);
        }
        return stringBuilder.toString();
    }

    public static String stripEscapes(String data) {
        return data.replaceAll("(?i)" + "\u001B" + "@", "")
                .replaceAll("(?i)" + "\u001B" + "." + "[^ 0-9a-z-]", "")
                .replaceAll("(?i)" + "\u001D" + "." + "[^ 0-9a-z-]", "")
                .replaceAll("(?i)" + "\\\\[u]" + "001B" + "@", "")
                .replaceAll("(?i)" + "\\\\[u]" + "001B" + "." + "\\\\[u]" + "[0-9a-f][0-9a-f][0-9a-f][0-9a-f]", "")
                .replaceAll("(?i)" + "\\\\[u]" + "001D" + "." + "\\\\[u]" + "[0-9a-f][0-9a-f][0-9a-f][0-9a-f]", "")
                .replaceAll("(?i)" + "\\\\[u]" + "001B" + "\\\\[u]" + "[0-9a-f][0-9a-f][0-9a-f][0-9a-f]" + "\\\\[u][0-9a-f][0-9a-f][0-9a-f][0-9a-f]", "")
                .replaceAll("(?i)" + "\\\\[u]" + "001D" + "\\\\[u]" + "[0-9a-f][0-9a-f][0-9a-f][0-9a-f]" + "\\\\[u][0-9a-f][0-9a-f][0-9a-f][0-9a-f]", "")
                .replaceAll("(?i)" + "\\\\[u][0-9a-f][0-9a-f][0-9a-f][0-9a-f]", "")
                .replaceAll("(?i)" + "\\\\[x][0-9a-f][0-9a-f]", "")
                .replaceAll("(?i)" + "\\\\[n]", "\n")
                .replaceAll("(?i)" + "\\\\[r]", "\r")
                .replaceAll("(?i)" + "\\\\[t]", "\t")
                .replaceAll("(?i)" + "\\\\[f]", "\f");
    }

    /**
     * Returns null when there is no adapter or no bonded device. With no saved address, or exactly
     * one bonded device, it takes the first from the bonded set, whose order the set does not fix;
     * otherwise it asks the adapter for the saved address without checking that it is still
     * bonded.
     */
    private BluetoothDevice findTargetDevice() {
        if (adapter == null) {
            return null;
        }
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        if (pairedDevices.size() == 0) {
            return null;
        }
        BluetoothDevice device = null;
        if (address.isEmpty() || pairedDevices.size() == 1) {
            device = pairedDevices.iterator().next();
        } else {
            device = adapter.getRemoteDevice(address);
        }
        return device;
    }

    /**
     * Creates the single instance on the first call; later calls ignore context unless scan is
     * true, which re-runs the Bluetooth power cycle and chooser on the existing object.
     */
    public static BluetoothPrinter obtainInstance(Context context, boolean scan) {
        if (instance == null) {
            instance = new BluetoothPrinter(context, scan);
        } else if (scan) {
            instance.scanOnStart = scan;
            instance.selectDevice(context, true);
        }
        return instance;
    }

    /**
     * Opens the printer chooser, or with directSwitch toggles the adapter and lets the state
     * receiver call back with directSwitch false once Bluetooth is on. Example: adapter on, so it
     * is disabled; the receiver sees OFF and enables it, then sees ON and the chooser appears.
     */
    private void selectDevice(Context context, boolean directSwitch) {
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
            // Unregistering first keeps the receiver from being registered twice; the exception
            // when it was not registered is ignored.
            context.unregisterReceiver(stateReceiver);
        } catch (Exception ignored) {
        }
        if (adapter == null) {
            showSnackbar(context, context.getString(R.string.not_available));
            return;
        }
        // Any running print is stopped before the adapter is toggled or a device chosen.
        stopPrinting();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
        if (directSwitch) {
            if (adapter.isEnabled()) {
                showSnackbar(context, context.getString(R.string.this_device_bt_is_turning_off));
                adapter.disable();
            } else {
                showSnackbar(context, context.getString(R.string.this_device_bt_is_turning_on));
                adapter.enable();
            }
            return;
        }
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(context.getString(R.string.alert_dialog_title));
            dialog.setIcon(R.drawable.print);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        context.unregisterReceiver(stateReceiver);
                    } catch (Exception ignored) {
                    }
                }
            });
            // These null listeners are replaced in onShow below.
            dialog.setPositiveButton(context.getString(R.string.rescan), null);
            dialog.setNegativeButton(context.getString(R.string.cancel), null);

            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                // Replaces the cancel label on the negative button; its click still only closes
                // the dialog.
                dialog.setNegativeButton(context.getString(R.string.alert_dialog_bluetooth), null);
                dialog.setNeutralButton(context.getString(R.string.test), null);
                devices = new ArrayList();
                devices.addAll(pairedDevices);
                String[] item = new String[devices.size()];
                // Stays 0 when the saved address is not among the bonded devices, so the first
                // entry appears selected.
                int checkedItem = 0;
                for (int x = 0; x < devices.size(); x++) {
                    // Each entry reads like " 1. name (address)", numbered from 1 in a width of 2.
                    item[x] = String.format(Locale.getDefault(), "%2d", (x + 1)) + ". " + ((BluetoothDevice) devices.get(x)).getName() + " (" + ((BluetoothDevice) devices.get(x)).getAddress() + ")";
                    if (((BluetoothDevice) devices.get(x)).getAddress().equals(address)) {
                        checkedItem = x;
                    }
                }
                dialog.setSingleChoiceItems(item, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is saved at once with apply and the current connection
                        // stopped; the dialog stays open.
                        address = ((BluetoothDevice) devices.get(which)).getAddress();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(context.getString(R.string.printer_address_key), address);
                        editor.apply();
                        connection.stop();
                    }
                });
            } else {
                dialog.setMessage(context.getString(R.string.no_binded_devices));
            }
            final AlertDialog alertDialog = dialog.create();
            // Button listeners are replaced after show, so a click does not dismiss the dialog by
            // itself. This lets the test button do nothing while a print is running and leave the
            // dialog open.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    // The button labelled rescan opens the system Bluetooth settings, where the
                    // user may switch Bluetooth off, so the state receiver is removed first.
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                context.unregisterReceiver(stateReceiver);
                            } catch (Exception ignored) {
                            }
                            alertDialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            ((Activity) context).startActivityForResult(intent, 159);
                        }
                    });
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (printing) return;
                            alertDialog.dismiss();
                            // The device named on the test page is found the same way printData
                            // finds its target.
                            BluetoothDevice bluetoothPrinterDevice = findTargetDevice();
                            // Builds the test page: header, centered start banner, current time,
                            // printer name and address, the last ticket as the prefix plus a
                            // six-digit zero-padded count (42 gives the prefix then 000042),
                            // device id and an optional device name, a 60-digit ruler, the
                            // letters, a punctuation set with a backslash and quotes, then the end
                            // banner and footer.
                            String textTest = RouteData.printHeader + BluetoothPrinter.padCenter(" START OF TEST ", RouteData.printWidth, '-') +
                                    lineSeparator +
                                    Calendar.getInstance().getTime() +
                                    lineSeparator +
                                    "Printer: " +
                                    bluetoothPrinterDevice.getName() +
                                    lineSeparator +
                                    "Address: " +
                                    bluetoothPrinterDevice.getAddress() +
                                    lineSeparator +
                                    "Last Ticket: " +
                                    String.format(Locale.getDefault(), TicketList.getInstance().getTicketPrefix() + "%06d", TicketList.getInstance().getTotalIssued()) +
                                    lineSeparator +
                                    "Device ID: " +
                                    DeviceInfo.getDeviceId() +
                                    (TicketList.getInstance().getDeviceName().isEmpty() ? "" :
                                            lineSeparator +
                                                    "Device Name: " +
                                                    TicketList.getInstance().getDeviceName()
                                    ) +
                                    lineSeparator +
                                    "123456789012345678901234567890123456789012345678901234567890" +
                                    lineSeparator +
                                    "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                                    lineSeparator +
                                    "`~!@#$%^&*()-_=+[]{}|;:,./<>?" + "\\" + "\"'" +
                                    lineSeparator +
                                    BluetoothPrinter.padCenter(" END OF TEST ", RouteData.printWidth, '-') + RouteData.printFooter;
                            // Starts the job before the progress dialog appears; the flags it
                            // resets are what the polling thread below waits on.
                            printData(textTest);
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setTitle(context.getString(R.string.test_in_progress) + context.getString(R.string.on) + bluetoothPrinterDevice.getName());
                            progressDialog.setMessage(context.getString(R.string.please_wait));
                            progressDialog.setIcon(R.drawable.settings);
                            // Back and outside touches do not close it; the Cancel button is the
                            // only way out.
                            progressDialog.setCancelable(false);
                            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // Stopping clears printing, and the error flag set
                                            // next also ends the wait loop below.
                                            stopPrinting();
                                            hasError = true;
                                            errorMessage = "";
                                        }
                                    }
                            );
                            progressDialog.show();

                            // Waits off the UI thread so the progress dialog stays responsive.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Polls every 250 ms until the write clears printing, an
                                    // error is set, or the thread is interrupted.
                                    do {
                                        try {
                                            Thread.sleep(250);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    while (!Thread.interrupted() && printing && !hasError);

                                    // After the wait the connection is closed between two short
                                    // pauses, so each test ends with the link shut.
                                    try {
                                        Thread.sleep(250);
                                        stopPrinting();
                                        Thread.sleep(250);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The chooser is reopened before the result dialog is
                                            // built, so the result shows over it.
                                            progressDialog.dismiss();
                                            selectDevice(context, false);
                                            // a cancelled test (error without message) shows no result
                                            if (!hasError || !errorMessage.isEmpty()) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                builder.setIcon(R.drawable.settings);
                                                builder.setNeutralButton(context.getString(R.string.ok), null);
                                                if (hasError) {
                                                    builder.setTitle(context.getString(R.string.test_failed));
                                                    // The failure report shows the message from
                                                    // whichever step failed, followed by the raw test
                                                    // text.
                                                    builder.setMessage(context.getString(R.string.test_string_failure) + context.getString(R.string.on) + instance.errorMessage + context.getString(R.string.lf) + context.getString(R.string.lf) + textTest);
                                                    TextView textView = builder.show().findViewById(android.R.id.message);
                                                    if (textView != null) {
                                                        textView.setTypeface(Typeface.MONOSPACE);
                                                        Rect bounds = new Rect();
                                                        Paint textPaint = textView.getPaint();
                                                        String refStr = "abcdefghijklmnopqrstuvwxyz";
                                                        textPaint.getTextBounds(refStr, 0, refStr.length(), bounds);
                                                        // Average width and height of one letter at the
                                                        // current size, used only as a ratio below.
                                                        final float refCharWidth = bounds.width() / (float) refStr.length();
                                                        final float refCharHeight = bounds.height();
                                                        textView.post(new Runnable() {
                                                            public void run() {
                                                                float currWidth = textView.getWidth() - textView.getTotalPaddingLeft() - textView.getTotalPaddingRight();
                                                                // Runs after layout so the view width is known, and
                                                                // fits printWidth + 2 characters across it: 720 px
                                                                // and printWidth 32 give 720 / 34 ≈ 21.2 px per
                                                                // char; with letters measuring 13 px wide and 18
                                                                // tall the size is 21.2 × 18 / 13 ≈ 29.3, floored to
                                                                // 29 px.
                                                                float currFontSize = currWidth / (RouteData.printWidth + 2.0F) * refCharHeight / refCharWidth;
                                                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(currFontSize));
                                                            }

                                                        });
                                                    }
                                                    // The alert sounds only for a failed test.
                                                    playTone();
                                                } else {
                                                    builder.setTitle(context.getString(R.string.test_passed) + context.getString(R.string.on) + bluetoothPrinterDevice.getName());
                                                    // Escapes are stripped so the screen shows the text
                                                    // as printed rather than the codes.
                                                    builder.setMessage(context.getString(R.string.test_string_success) + stripEscapes(textTest));
                                                    TextView textView = builder.show().findViewById(android.R.id.message);
                                                    if (textView != null) {
                                                        textView.setTypeface(Typeface.MONOSPACE);
                                                        Rect bounds = new Rect();
                                                        Paint textPaint = textView.getPaint();
                                                        String refStr = "abcdefghijklmnopqrstuvwxyz";
                                                        textPaint.getTextBounds(refStr, 0, refStr.length(), bounds);
                                                        final float refCharWidth = bounds.width() / (float) refStr.length();
                                                        final float refCharHeight = bounds.height();
                                                        textView.post(new Runnable() {
                                                            public void run() {
                                                                float currWidth = textView.getWidth() - textView.getTotalPaddingLeft() - textView.getTotalPaddingRight();
                                                                // Same fit as in the failure dialog.
                                                                float currFontSize = currWidth / (RouteData.printWidth + 2.0F) * refCharHeight / refCharWidth;
                                                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(currFontSize));
                                                            }

                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    });

                                }
                            }).start();
                        }
                    });
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel also stops discovery and removes the state receiver, so later
                            // Bluetooth changes do not reopen the chooser.
                            adapter.cancelDiscovery();
                            try {
                                context.unregisterReceiver(stateReceiver);
                            } catch (Exception ignored) {

                            }
                            alertDialog.dismiss();
                        }
                    });

                }
            });
            alertDialog.show();
            // Widens the shown dialog to the full screen width with height fitted to content.
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception ex) {
            // Any failure while building the dialog is only logged; the receiver registered above
            // stays registered.
            ex.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs when the collector finalizes the object; the receiver is removed through the
        // application context and a failure there is ignored.
        adapter.cancelDiscovery();
        try {
            App.getInstance().getApplicationContext().unregisterReceiver(stateReceiver);
        } catch (Exception ignored) {
        }
        connection.stop();
        super.finalize();
    }

    /**
     * Closing the connection and clearing the flag together ends the polling loops that wait
     * for a print.
     */
    public void stopPrinting() {
        connection.stop();
        printing = false;
    }

    /**
     * Does nothing without an adapter or when Bluetooth is already on. Without BLUETOOTH_CONNECT
     * the system is asked to enable Bluetooth with request code 178; with it, the adapter is
     * enabled directly.
     */
    public void enableBluetooth(Context context) {
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                Intent turnBTon = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    ((Activity) context).startActivityForResult(turnBTon, 178);
                } else {
                    adapter.enable();
                    showSnackbar(context, context.getString(R.string.this_device_bt_is_turning_on));
                }
            }
        }
    }

    /**
     * Resets printing, hasError and errorMessage at the start of every print, so the flags
     * always describe the latest job. When already connected the bytes are written at once.
     * Otherwise the write waits for the connected message in MessageHandler. The bytes sent are
     * the static printBytes set by setPrintData, together with the encoded string.
     */
    public synchronized void printData(String printString) {
        // Reset first, so a poller never sees the outcome of the previous job.
        printing = true;
        hasError = false;
        errorMessage = "";
        try {
            // On this and the other error paths printing stays true; waiting code stops on
            // hasError instead.
            if (adapter == null || !adapter.isEnabled()) {
                Log.wtf("BluetoothPrinter", "Bluetooth Disabled or NO BLUETOOTH ADAPTER!");
                errorMessage = App.getInstance().getApplicationContext().getString(R.string.about_printer_problem) + " ";
                hasError = true;
                return;
            }
            BluetoothDevice bluetoothPrinterDevice = findTargetDevice();
            if (bluetoothPrinterDevice != null) {
                // The parameter shadows the static field, so the field is reached through
                // instance.
                instance.printString = App.prepareForPrint(printString);
                Log.d("BTSERVICE", "state = " + connection.getState());
                // Not yet connected: the name is kept for error messages and the write waits for
                // MessageHandler's connected message.
                if (!connected) {
                    instance.deviceName = bluetoothPrinterDevice.getName();
                    connection.connect(bluetoothPrinterDevice);
                } else {
                    connection.write(printBytes, instance.printString);
                    // The write has returned, so the job counts as done.
                    instance.printing = false;
                }
            } else {
                errorMessage = App.getInstance().getApplicationContext().getString(R.string.about_no_printer_paired) + " ";
                hasError = true;
            }
        } catch (Exception ex) {
            // deviceName holds the name from the latest connect attempt, or is empty if none was
            // made.
            errorMessage = App.getInstance().getApplicationContext().getString(R.string.unable_to_connect) + " " + deviceName;
            hasError = true;
            ex.printStackTrace();
        }
    }

    /**
     * Dispatches connection messages by what: 1 is a state change with the new state in arg1, 5 a
     * lost link and 6 a failed connect; other values are ignored. Every case works on the static
     * instance.
     */
    private static class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // connection state changed
                    switch (msg.arg1) {
                        // Connected: the pending bytes and text are written now, completing a
                        // print that printData started while disconnected.
                        case 3:
                            Log.d("BLUETOOTH", "State Connected Begin...");
                            instance.connected = true;
                            try {
                                instance.connection.write(printBytes, instance.printString);
                                instance.printing = false;
                            } catch (Exception ex) {
                                instance.errorMessage = App.getInstance().getApplicationContext().getString(R.string.printer_not_connected) + " ";
                                instance.hasError = true;
                                ex.printStackTrace();
                            }
                            Log.d("BLUETOOTH", "State Connected End...");
                            break;
                        case 2:
                            Log.d("BLUETOOTH", "State Connecting...");
                            break;
                        // Idle states are only logged.
                        case 1:
                        case 0:
                            Log.d("BLUETOOTH", "State Idle...");
                            break;
                    }
                    break;
                case 5: // connection lost
                    Log.d("BLUETOOTH", "State disconnected...");
                    instance.connected = false;
                    // A drop counts as an error only while a job is still running; after a
                    // finished write printing is false and the loss passes silently.
                    if (instance.printing) {
                        instance.errorMessage = App.getInstance().getApplicationContext().getString(R.string.device_connection_was_lost) + " " + deviceName + " " + App.getInstance().getApplicationContext().getString(R.string.app_termination_error) + " ";
                        instance.hasError = true;
                    }
                    break;
                case 6: // unable to connect
                    Log.d("BLUETOOTH", "State unable to connect...");
                    instance.connected = false;
                    // Unlike a lost link, a failed connect sets the error whether or not a job is
                    // running.
                    instance.errorMessage = App.getInstance().getApplicationContext().getString(R.string.unable_to_connect) + " " + deviceName;
                    instance.hasError = true;
                    break;
            }
        }
    }
}
