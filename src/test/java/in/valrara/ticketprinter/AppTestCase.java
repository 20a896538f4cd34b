/*
 * Shared base for the Robolectric tests. setUp writes the route file and settings, then reloads
 * RouteData and TicketList. pairPrinter fakes a bonded Bluetooth printer and collects the bytes
 * the app sends to it. waitFor pumps the main looper while polling a condition. After each test,
 * finishAppThreads waits for the app's threads, runs pending main-thread work, then clears the
 * singletons.
 */
package in.valrara.ticketprinter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.remote.RouteData;
import app.remote.TicketList;

/**
 * Shared set-up of the tests: the app's singletons outlive a test in Robolectric's sandbox, so
 * they are dropped after each one; helpers give routes, settings and a paired printer.
 */
public abstract class AppTestCase {
    /**
     * Payments, a note and an expense come first. R1 follows with stages at fares 0, 10 and 25 and
     * passes Student (5, 8) and Staff (0, 0), then R2 in direction 1 with two stages. Rows
     * appended by tests therefore belong to R2.
     */
    public static final String ROUTES = "payment,Cash\npayment,Card\nnote,Driver,both\nexpense,Fuel,0,0\n"
            + "route,R1,City - Airport,0\nstage,City,0\nstage,Market,10\nstage,Airport,25\npass,Student,5,8\npass,Staff,0,0\n"
            + "route,R2,Airport - City,1\nstage,Airport,0\nstage,City,25\n";

    @After
    public void finishAppThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only non-daemon threads with Java's default "Thread-" names are joined, up to 5 s
            // each; the daemon reader from pairPrinter is skipped.
            if (!thread.isDaemon() && thread.getName().startsWith("Thread-")) {
                thread.join(5000);
            }
        }
        // Runs main-thread work posted by those threads before the singletons go. The method is
        // public, so a test can also call it partway through.
        shadowOf(Looper.getMainLooper()).idle();
        dropSingletons();
    }

    public void dropSingletons() {
        // A dropped printer's finalizer stops its link, which would report to the next printer.
        Object printer = ReflectionHelpers.getStaticField(app.remote.BluetoothPrinter.class, "instance");
        if (printer != null) {
            // The printer gets a fresh PrinterConnection, so its finalizer stops that one and not
            // the link in use.
            ReflectionHelpers.setField(printer, "connection", ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(), "app.remote.PrinterConnection")));
        }
        ReflectionHelpers.setStaticField(TicketList.class, "ticketListSingleton", null);
        ReflectionHelpers.setStaticField(RouteData.class, "instance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), "app.remote.TicketDatabase"), "instance", null);
        ReflectionHelpers.setStaticField(app.remote.BluetoothPrinter.class, "instance", null);
    }

    /** Writes the route data file and settings as a user would leave them, then reloads both. */
    public static void setUp(String routes, String... settings) throws Exception {
        Files.write(RouteData.getRouteFile().toPath(), routes.getBytes(StandardCharsets.UTF_8));
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Settings come in key/value pairs; "true" or "false" is stored as a boolean and any other
        // value as a string, so numbers are strings.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1].equals("true") || settings[i + 1].equals("false")) {
                editor.putBoolean(settings[i], Boolean.parseBoolean(settings[i + 1]));
            } else {
                editor.putString(settings[i], settings[i + 1]);
            }
        }
        // commit is synchronous, so loadPreferences below sees the new values.
        editor.commit();
        RouteData.loadPreferences();
        RouteData.getInstance().load();
        // TicketList is created last, after preferences and routes have been loaded.
        TicketList.create();
    }

    /** Pairs a printer with the Bluetooth adapter and returns what arrives at it. */
    public static ByteArrayOutputStream pairPrinter() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Clears the socket kept in the shadow's static field, so the socket made next is new and
        // not one left from an earlier test.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // An input stream that delivers whatever the app writes to the socket.
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Copies each byte into received under its lock, and stops at end of stream or on any
        // error.
        Thread reader = new Thread(() -> {
            try {
                int b;
                while ((b = sink.read()) >= 0) {
                    synchronized (received) {
                        received.write(b);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // As a daemon, the reader is skipped by finishAppThreads and does not keep the JVM
        // running.
        reader.setDaemon(true);
        reader.start();
        return received;
    }

    public static String text(ByteArrayOutputStream received) {
        synchronized (received) {
            // Takes the same lock as the reader. ISO-8859-1 maps each byte to exactly one char, so
            // printer bytes come through one for one.
            return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Runs the main looper and waits, up to 10 s, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            // The looper is idled before each check so posted work can meet the condition, and
            // waitFor(() -> true) simply idles once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Polls every 50 ms and throws after 10 s without success.
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not met in time");
    }
}
